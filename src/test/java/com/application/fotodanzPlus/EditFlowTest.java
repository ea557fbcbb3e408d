/*
 * Robolectric tests drive the edit screen through intents, synthetic touches and dialogs, and
 * check what it shows and what it passes on. seed or seedMoving first loads frames into
 * ImageManager's static store. open then builds EditActivity and waits until it is ready or has
 * finished. trace, click and tap build MotionEvents from view or window coordinates, and views
 * gathers widgets of a type in child order, so the tests can pick controls by index. setUp deletes
 * the "edit" file that two tests expect the activity to write. PreviewFlowTest reuses the size
 * constants and helpers.
 */
package com.application.fotodanzPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.application.common.AppPaths;
import com.application.common.FrameBuffer;
import com.application.common.ImageManager;
import com.application.common.PlayMode;
import com.application.widgets.FrameEditor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The edit screen: tracing regions, the frame editor, anti-shake, album edits, OK, cancel and back. */
@RunWith(RobolectricTestRunner.class)
public class EditFlowTest {
    /**
     * Frame width and height in pixels, and the number of frames seedMoving makes.
     */
    static final int W = 160, H = 120, N = 6;

    /** A coloured texture moved by dx, dy, with a small square that moves from frame to frame. */
    static int[] frame(int dx, int dy, int square) {
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Pixel (x, y) takes the texture value at (x - dx, y - dy), so the whole texture
                // appears moved dx right and dy down.
                int sx = x - dx, sy = y - dy;
                // Two sines of amplitude 60 around 128 keep v within 8..248, so it always fits one
                // colour byte.
                int v = (int) (128 + 60 * Math.sin(sx * 0.21 + sy * 0.05) + 60 * Math.sin(sy * 0.17 - sx * 0.07));
                // The white square is 10x10 at rows 50..59, starting at column 60 and moving 4 px
                // per step: square 5 covers columns 80..89. A negative value draws no square.
                boolean inSquare = square >= 0 && x >= 60 + square * 4 && x < 70 + square * 4 && y >= 50 && y < 60;
                // Red is v, green is 255 - v and blue is the low byte of the shifted x. Shifted
                // copies of the texture therefore match pixel for pixel only once they are
                // realigned.
                px[y * W + x] = inSquare ? 0xFFFFFFFF : 0xFF000000 | v << 16 | (255 - v) << 8 | (sx & 0xFF);
            }
        return px;
    }

    /** Seeds ImageManager with frames as the capture does. */
    static void seed(int[]... frames) {
        ImageManager.load();
        ImageManager.destroy();
        ImageManager.init(0);
        ImageManager.alloc(100);
        // Frame i goes in under index i, and endAddFrames then gets the total count.
        for (int i = 0; i < frames.length; i++) ImageManager.addImageRGBA(i, frames[i], W, H);
        ImageManager.endAddFrames(frames.length);
    }

    /**
     * The background stays still and only the square moves: from columns 60..69 in frame 0 to
     * 80..89 in frame 5.
     */
    static void seedMoving() {
        int[][] frames = new int[N][];
        for (int i = 0; i < N; i++) frames[i] = frame(0, 0, i);
        seed(frames);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 400 times. Each pass advances the main looper by 20 ms and sleeps 10 ms of
        // real time so that background threads can progress. The final assert fails if the
        // condition never became true.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Intent captureIntent() {
        // Extras as the capture screen sends them: N frames, a 66 ms delay, anti-shake requested
        // and brightness good enough.
        return new Intent().putExtra("FrameCount", N).putExtra("FrameDelay", 66)
                .putExtra("AntishakeRequired", true).putExtra("FrameBrightnessOK", true);
    }

    static EditActivity open(Intent intent) throws InterruptedException {
        EditActivity a = Robolectric.buildActivity(EditActivity.class, intent.setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), EditActivity.class)).setup().get();
        // A cancelled start finishes without ever enabling OK, so finishing also ends the wait.
        waitFor(() -> a.findViewById(R.id.Edit_Btn_OK).isEnabled() || a.isFinishing());
        return a;
    }

    static void touch(View v, int action, float x, float y, long down, long t) {
        // The meta state is 0. Each event is recycled once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Traces a square of side 2*half frame pixels, dx frame pixels right of the view's centre. */
    static void trace(EditView v, int dx, int half) {
        // m_fScale converts frame pixels to view pixels. The square's centre sits dx frame pixels
        // from the view's centre.
        float s = v.m_fScale, cx = v.getWidth() / 2f + dx * s, cy = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, cx - half * s, cy - half * s, t, t);
        int[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        float x = cx - half * s, y = cy - half * s;
        // The trace walks the four sides clockwise from the top-left corner in 5-frame-pixel
        // steps, with 2*half/5 steps per side. For half 20 that is 8 steps of 5, so each side is
        // 40 px long. For half 2 it is 0 steps, so only the down and up points are sent.
        for (int[] d : dirs)
            for (int k = 0; k < 2 * half / 5; k++) {
                x += d[0] * 5 * s;
                y += d[1] * 5 * s;
                // Each move comes 10 ms after the one before it.
                touch(v, MotionEvent.ACTION_MOVE, x, y, t, t += 10);
            }
        touch(v, MotionEvent.ACTION_UP, x, y, t, t + 10);
    }

    static void click(View v) {
        long t = SystemClock.uptimeMillis();
        // Touches at (2, 2) fall inside any view of at least that size. Idling the looper
        // afterwards runs anything the click posted.
        touch(v, MotionEvent.ACTION_DOWN, 2, 2, t, t);
        touch(v, MotionEvent.ACTION_UP, 2, 2, t, t + 20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the screen at a fraction of the view's width, through the window's views. */
    static void tap(View root, View v, float fx) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() * fx, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events go to the window's root view, so they reach the control only through normal
        // hit testing. This is how the test checks that the control can actually be touched.
        touch(root, MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(root, MotionEvent.ACTION_UP, x, y, t, t + 20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void views(View v, Class<?> type, ArrayList<View> out) {
        // The walk is depth-first and pre-order, so the list keeps the layout's child order. The
        // tests depend on that order when they use indices such as bars.get(3).
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
    }

    @Before
    public void setUp() {
        new File(AppPaths.workFolder + "edit").delete();
    }

    @Test
    public void regionsAreTracedAndRemovedByDoubleTap() throws Exception {
        seedMoving();
        EditActivity a = open(captureIntent());
        EditView v = a.m_EditView;
        // Two 40x40 squares, centred 40 frame pixels left and right of the middle.
        trace(v, -40, 20);
        trace(v, 40, 20);
        assertEquals(2, v.getSelectionCount());
        // the regions are kept in frame pixels
        short[] xs = v.getSelectionsX().get(0), ys = v.getSelectionsY().get(0);
        // The first point is the left square's top-left corner: x = 80 - 40 - 20 = 20 and y = 60 -
        // 20 = 40, within 2 px.
        assertEquals(W / 2 - 60, xs[0], 2);
        assertEquals(H / 2 - 20, ys[0], 2);
        // With half 2 no moves are sent, so the trace has only its down and up points.
        trace(v, 0, 2);
        assertEquals("a trace of few points is dropped", 2, v.getSelectionCount());
        // a double tap removes the region under it (near its lower edge, as the frame is letterboxed)
        long t = SystemClock.uptimeMillis();
        // The point is 15 frame pixels below the centre, still inside the left square, which spans
        // ±20 px.
        float cx = v.getWidth() / 2f - 40 * v.m_fScale, cy = v.getHeight() / 2f + 15 * v.m_fScale;
        touch(v, MotionEvent.ACTION_DOWN, cx, cy, t, t);
        touch(v, MotionEvent.ACTION_UP, cx, cy, t, t + 30);
        // A second tap 120 ms after the first makes the pair a double tap.
        touch(v, MotionEvent.ACTION_DOWN, cx, cy, t + 120, t + 120);
        touch(v, MotionEvent.ACTION_UP, cx, cy, t + 120, t + 150);
        assertEquals(1, v.getSelectionCount());
        // The right square remains, and its left edge is 80 + 40 - 20 = 100.
        assertEquals(W / 2 + 20, v.getSelectionsX().get(0)[0], 2);
    }

    @Test
    public void frameEditorChangesTheReplayAndOkOpensThePreview() throws Exception {
        seedMoving();
        EditActivity a = open(captureIntent());
        assertEquals(N, a.m_AnimationPlayer.getFramesCount());
        click(a.findViewById(R.id.Edit_Btn_EditFrames));
        ArrayList<View> found = new ArrayList<>();
        views(a.getWindow().getDecorView(), FrameEditor.class, found);
        FrameEditor editor = (FrameEditor) found.get(0);
        assertEquals(View.VISIBLE, editor.getVisibility());
        ArrayList<View> bars = new ArrayList<>(), modes = new ArrayList<>();
        views(editor, SeekBar.class, bars);
        views(editor, RadioButton.class, modes);
        ((SeekBar) bars.get(0)).setProgress(1);
        ((SeekBar) bars.get(1)).setProgress(4);
        // setProgress does not run the listener's stop-tracking callback, so the test calls it
        // directly, as the end of a drag would.
        editor.onStopTrackingTouch((SeekBar) bars.get(1));
        ((SeekBar) bars.get(3)).setProgress(150 - 20);
        // The third mode button is the one that yields MODE_BACKWARD, as the intent check below
        // shows.
        modes.get(2).performClick();
        assertEquals(150, a.m_AnimationPlayer.getFrameDelay());
        assertEquals(1, a.m_FrameStart);
        assertEquals(4, a.m_FrameEnd);
        // The reference frame follows the new start frame, 1.
        assertEquals(1, a.m_RefFrameIndex);

        // One 60x60 region at the centre, which is why the intent reports one area and FullFrame
        // 0.
        trace(a.m_EditView, 0, 30);
        click(a.findViewById(R.id.Edit_Btn_OK));
        Intent preview = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("SelectionAreasCount", 0));
        assertEquals(0, preview.getIntExtra("FullFrame", -1));
        assertNotNull(preview.getShortArrayExtra("SelectionPointsX_0"));
        assertEquals(1, preview.getIntExtra("FrameStart", -1));
        assertEquals(4, preview.getIntExtra("FrameEnd", -1));
        assertEquals(150, preview.getIntExtra("FrameDelay", -1));
        assertEquals(PlayMode.MODE_BACKWARD, preview.getSerializableExtra("AnimationMode"));

        // the preview's Back brings its play mode back; its save closes the editor
        shadowOf(a).receiveResult(preview, Activity.RESULT_CANCELED, new Intent().putExtra("AnimationMode", PlayMode.MODE_YOYO));
        assertEquals(PlayMode.MODE_YOYO, a.m_AnimationMode);
        // The same action that the preview broadcasts when it saves.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.application.fotodanz.FINISH_EDIT_ACTIVITY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void frameEditorControlsAreOnTheScreenAndTakeTouches() throws Exception {
        seedMoving();
        EditActivity a = open(captureIntent());
        View root = a.getWindow().getDecorView();
        tap(root, a.findViewById(R.id.Edit_Btn_EditFrames), 0.5f);
        ArrayList<View> editor = new ArrayList<>(), bars = new ArrayList<>(), modes = new ArrayList<>();
        views(root, FrameEditor.class, editor);
        views(editor.get(0), SeekBar.class, bars);
        views(editor.get(0), RadioButton.class, modes);
        ArrayList<View> controls = new ArrayList<>(bars);
        controls.addAll(modes);
        // each control shows whole, within the 1080x1920 screen
        for (View c : controls) {
            Rect r = new Rect();
            assertTrue(c.getGlobalVisibleRect(r));
            // A visible height equal to the full height means the control is not clipped
            // vertically.
            assertEquals(c.getHeight(), r.height());
            assertTrue(r.toString(), r.top >= 0 && r.bottom <= 1920 && r.right <= 1080);
        }
        // touches at the delay bar's three quarters and on Backward reach them
        tap(root, bars.get(3), 0.75f);
        // Three quarters along the delay bar gives a delay above 250 ms.
        assertTrue(a.m_AnimationPlayer.getFrameDelay() > 250);
        tap(root, modes.get(2), 0.5f);
        assertEquals(PlayMode.MODE_BACKWARD, a.m_AnimationMode);
    }

    @Test
    public void lowLightWarningShowsAndTheEditorAnimates() throws Exception {
        seedMoving();
        // Brightness is flagged as too low, while anti-shake is still requested.
        EditActivity a = open(captureIntent().putExtra("FrameBrightnessOK", false));
        assertEquals("Light level too low.\nAnti-shake is NOT applied.", ShadowToast.getTextOfLatestToast());
        assertEquals(N, a.m_AnimationPlayer.getFramesCount());
    }

    @Test
    public void antiShakeAlignsTheFramesToTheReference() throws Exception {
        // Three copies of the texture with no square, shifted by (0,0), (4,2) and (-3,1).
        seed(frame(0, 0, -1), frame(4, 2, -1), frame(-3, 1, -1));
        EditActivity a = open(captureIntent().putExtra("FrameCount", 3));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CancellableProgressDialog));
        int[] ref = new int[W * H], moved = new int[W * H];
        ImageManager.getDisplayBuffer(0, ref);
        ImageManager.getDisplayBuffer(1, moved);
        // The samples are taken every 7 px, keeping 10 px from each edge. That margin is larger
        // than any shift (at most 4 px), so border pixels that have no source data are skipped.
        for (int y = 10; y < H - 10; y += 7)
            for (int x = 10; x < W - 10; x += 7) assertEquals(ref[y * W + x], moved[y * W + x]);
        // The aligned result is written to the work folder's "edit" file, which setUp deleted.
        assertTrue(new File(AppPaths.workFolder + "edit").exists());
        assertEquals(3, a.m_AnimationPlayer.getFramesCount());
    }

    @Test
    public void anAlbumAnimationIsOpenedForEditing() throws Exception {
        seedMoving();
        String album = AppPaths.animationsDir + "FDtest.png";
        // The 80 passed here is the frame delay that the editor reads back, per m_FrameDelay
        // below.
        assertTrue(ImageManager.generateAnimation(album, "id", "1", null, new int[1], 1, 2, 0, null, 0, 80, true, false));
        // The store is emptied, so the frames checked below must come from the album file.
        ImageManager.destroy();
        EditActivity a = open(new Intent().putExtra("EditAnimationPath", album)
                .putExtra("FrameRefPath", album).putExtra("AnimationIndex", 3));
        assertEquals(N, a.m_FrameCount);
        // The end index is inclusive, so N frames end at N - 1.
        assertEquals(N - 1, a.m_FrameEnd);
        assertEquals(N, a.m_AnimationPlayer.getFramesCount());
        assertEquals(80, a.m_FrameDelay);
        assertTrue(new File(AppPaths.basePath + "edit").exists());
        // Back and Yes return to the album at the same animation
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent album2 = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album2.getComponent().getClassName());
        // The animation index passed in comes back unchanged, so the album reopens at the same
        // animation.
        assertEquals(3, album2.getIntExtra("AnimationIndex", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelAndBackLeaveTheEditor() throws Exception {
        seedMoving();
        // a capture that was cancelled leaves at once
        EditActivity cancelled = open(captureIntent().putExtra("Canceled", true));
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        EditActivity a = open(captureIntent());
        // The new String equals "Capture" but is a different object from the literal, so the
        // editor must compare the text, not object identity.
        a.m_SourceMode = new String("Capture"); // as if read from an extra
        // Back, then a touch outside its dialog; Back, then No: the editor stays and Back asks again
        a.onBackPressed();
        // Cancelling the dialog stands for a touch outside it.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        a.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // Going back to the capture screen only finishes the editor; it starts no new activity.
        assertNull("back to the capture, not the album", shadowOf(a).getNextStartedActivity());

        EditActivity b = open(captureIntent());
        click(b.findViewById(R.id.Edit_Btn_Capture));
        assertTrue(b.isFinishing());
        // Result code 0 is Activity.RESULT_CANCELED.
        assertEquals(0, shadowOf(b).getResultCode());
    }

    @Test
    public void aFrameIsCentredInTheViewWhereverItsParentPlacesIt() {
        EditView v = new EditView(RuntimeEnvironment.getApplication());
        FrameBuffer f = new FrameBuffer();
        f.width = 640;
        f.height = 480;
        v.setFrame(f);
        // a 1080x1200 view 100 px right of and below its parent's corner: scale 1.6875, bands of 195 px
        v.layout(100, 100, 1180, 1300);
        assertEquals(0, v.m_ClipLeft);
        assertEquals(115, v.m_ClipTop);
        assertEquals(640, v.m_ClipRight);
        assertEquals(595, v.m_ClipBottom);
    }
}
