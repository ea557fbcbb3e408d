/*
 * Robolectric tests drive PreviewActivity and AnimationPlayer. setUp seeds the moving frames and
 * writes the edit animation, named "edit", that the preview plays until its own render is ready.
 * open sets ImageManager's frame range and starts the preview with one traced square covering
 * 50..110 x 30..90. For a region preview it then waits until a new render has replaced "edit" and
 * the player has loaded it. The filter tests check colours in the player's base bitmap. The last
 * two tests load small APNGs into a standalone player.
 */
package com.application.fotodanzPlus;

import static com.application.common.WallpaperTest.BLUE;
import static com.application.common.WallpaperTest.GREEN;
import static com.application.common.WallpaperTest.RED;
import static com.application.common.WallpaperTest.apng;
import static com.application.fotodanzPlus.EditFlowTest.H;
import static com.application.fotodanzPlus.EditFlowTest.N;
import static com.application.fotodanzPlus.EditFlowTest.W;
import static com.application.fotodanzPlus.EditFlowTest.click;
import static com.application.fotodanzPlus.EditFlowTest.seedMoving;
import static com.application.fotodanzPlus.EditFlowTest.touch;
import static com.application.fotodanzPlus.EditFlowTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.application.common.APNGDecoder;
import com.application.common.AppPaths;
import com.application.common.ImageManager;
import com.application.common.PlayMode;
import com.application.common.WallpaperTest.FrameCanvas;
import com.application.widgets.AnimationPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The preview: the render with the regions, the loop modes, the filters, save and Back. */
@RunWith(RobolectricTestRunner.class)
public class PreviewFlowTest {
    /**
     * Set by open and used by every check after it.
     */
    PreviewActivity a;

    @Before
    public void setUp() throws Exception {
        // the editor has left its edit animation and the native frames behind
        seedMoving();
        // The "id" written here is the guid the player reports while this file plays, which the
        // save test checks.
        assertTrue(ImageManager.generateAnimation(AppPaths.workFolder + "edit", "id", "1", null, new int[1], 1, 2, 0,
                null, 0, 66, true, false));
    }

    void open(int fullFrame, int start, int end) throws InterruptedException {
        ImageManager.setFramesRange(start, end); // as the editor leaves it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("FrameCount", N).putExtra("FrameWidth", W).putExtra("FrameHeight", H)
                .putExtra("FrameDelay", 66).putExtra("RefFrameIndex", 0).putExtra("SelectionAreasCount", 1)
                .putExtra("SelectionPointsX_0", new short[] {50, 110, 110, 50, 50})
                .putExtra("SelectionPointsY_0", new short[] {30, 30, 90, 90, 30})
                .putExtra("FullFrame", fullFrame).putExtra("FrameStart", start).putExtra("FrameEnd", end)
                .putExtra("AnimationMode", PlayMode.MODE_FORWARD);
        a = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Only a region render is awaited. With a full frame, the edit animation keeps playing
        // until Save.
        if (fullFrame == 0) waitRendered("edit");
    }

    void waitRendered(String before) throws InterruptedException {
        // A render counts as done when the current file name has changed from before and the
        // player's guid matches it, meaning the player has loaded the new file.
        waitFor(() -> !before.equals(a.currentFileName) && a.currentFileName.equals(a.animationPlayer.getGuid()));
    }

    int basePixel(int x, int y) {
        return a.animationPlayer.getBaseBitmap().getPixel(x, y);
    }

    static boolean grey(int c) {
        // Equal channels mean black and white output.
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }

    /** Taps the item above the current one. */
    static void turnUp(WheelView wheel) {
        long t = SystemClock.uptimeMillis();
        float y = wheel.getHeight() / 6f;
        touch(wheel, MotionEvent.ACTION_DOWN, 5, y, t, t);
        touch(wheel, MotionEvent.ACTION_UP, 5, y, t, t + 20);
    }

    @Test
    public void rendersTheRegionsAndLoopsInEachModeAndBackReturnsIt() throws Exception {
        // Frames 0..N-1 with a traced region.
        open(0, 0, N - 1);
        assertTrue(new File(AppPaths.tempDir + a.currentFileName).exists());
        assertEquals(N, a.animationPlayer.getFramesCount());
        // the load task starts its render from its background thread
        String before = a.currentFileName;
        // The current name is recorded before the task runs, so the wait below needs a fresh
        // render started from the task's thread.
        new PreviewLoadTask(a).execute();
        waitRendered(before);
        View loop = a.findViewById(R.id.Preview_YoYoButton);
        // Each press moves to the next mode: FORWARD from the intent, then YOYO, then BACKWARD.
        loop.performClick();
        assertEquals(PlayMode.MODE_YOYO, a.animationMode);
        loop.performClick();
        assertEquals(PlayMode.MODE_BACKWARD, a.animationMode);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // The mode comes back with the cancel so the editor can restore it, as EditFlowTest
        // checks.
        assertEquals(PlayMode.MODE_BACKWARD, shadowOf(a).getResultIntent().getSerializableExtra("AnimationMode"));
    }

    @Test
    public void aFilterChosenOnTheWheelsReachesTheRender() throws Exception {
        open(0, 0, N - 1);
        // Before any filter the centre pixel has red different from green, so it is not grey.
        assertFalse(grey(basePixel(W / 2, H / 2)));
        click(a.findViewById(R.id.Wheels_Btn_ShowWheels));
        waitFor(() -> !a.wheelUpdating.get());
        WheelView regular = (WheelView) a.findViewById(R.id.Wheel_RegularFilter);
        turnUp(regular);
        assertEquals(1, a.selectedFilter.get());
        waitFor(() -> !a.wheelUpdating.get());
        // (5, 5) lies outside the traced region, yet it turns grey, so the whole still frame is
        // filtered.
        assertTrue("the still preview is black and white", grey(basePixel(5, 5)));
        String before = a.currentFileName;
        // Hiding the wheels starts a render with the chosen filter.
        a.findViewById(R.id.Wheels_Btn_HideWheels).performClick();
        waitRendered(before);
        assertEquals(View.GONE, a.findViewById(R.id.Wheels_Layout_Panel).getVisibility());
        assertTrue(grey(basePixel(W / 2, H / 2)));
    }

    @Test
    public void theSettingsDialogChoiceReachesTheRender() throws Exception {
        open(0, 0, N - 1);
        View settings = a.findViewById(R.id.Preview_Btn_FilterSettings);
        assertFalse(settings.isEnabled());
        WheelView premium = (WheelView) a.findViewById(R.id.Wheel_PremiumFilter);
        premium.setCurrentItem(7);
        // Called directly in place of the end of a user's scroll.
        a.onScrollingFinished(premium);
        assertEquals("Oil Paint", 16, a.selectedPremiumFilter.get());
        premium.setCurrentItem(0);
        a.onScrollingFinished(premium);
        // Item numbers and filter numbers differ: item 7 gives 16 and item 0 gives 8.
        assertEquals(8, a.selectedPremiumFilter.get());
        waitFor(() -> !a.wheelUpdating.get());
        // The settings button stays disabled until a premium filter is chosen.
        assertTrue(settings.isEnabled());
        click(settings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.effect_sepia).performClick();
        dialog.findViewById(R.id.mode_4).performClick();
        String before = a.currentFileName;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRendered(before);
        assertEquals(4, a.currentFilter);
        assertEquals(3, a.currentPremiumMode);
        // The chosen effect is kept in the "FilterPrefs" preferences under "Soft effect".
        assertEquals(4, a.getSharedPreferences("FilterPrefs", 0).getInt("Soft effect", -1));
        int c = basePixel(W / 2, H / 2);
        // In sepia, red ≥ green ≥ blue without all three being equal.
        assertTrue("sepia", Color.red(c) >= Color.green(c) && Color.green(c) >= Color.blue(c) && !grey(c));
    }

    @Test
    public void saveWritesTheTrimmedAnimationIntoTheAlbumAndOpensIt() throws Exception {
        // the whole frame moves: the edit animation plays until Save renders the trimmed range
        open(1, 1, 4);
        assertEquals("id", a.animationPlayer.getGuid());
        AtomicBoolean finishEdit = new AtomicBoolean();
        // Listens for the broadcast the editor closes on.
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finishEdit.set(true);
            }
        }, new IntentFilter("com.application.fotodanz.FINISH_EDIT_ACTIVITY"));
        File[] old = new File(AppPaths.albumDir).listFiles();
        for (File f : old) f.delete();
        click(a.findViewById(R.id.Preview_Save_Button));
        waitFor(() -> a.isFinishing());
        File[] saved = new File(AppPaths.albumDir).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("FD\\d{8}_\\d{6}\\.png"));
        APNGDecoder decoder = new APNGDecoder();
        decoder.init();
        assertTrue(decoder.open(saved[0].getPath()));
        // The inclusive range 1..4 gives four frames.
        assertEquals(4, decoder.getFramesCount());
        decoder.destroy();
        assertEquals(AlbumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(finishEdit.get());
    }

    @Test
    public void aPlayerShowsEachFrameOfItsRangeAndAStopEndsItsLoadOrItsPlayback() throws Exception {
        // A 4x2 APNG with three single-colour frames: red, green and blue.
        String path = apng(AppPaths.workDir + "p.png", "p", 4, 2, RED, GREEN, BLUE).getPath();
        // A one-slot array so that the anonymous subclass can set the thread and the test can read
        // it afterwards.
        Thread[] stopper = new Thread[1];
        AnimationPlayer p = new AnimationPlayer(RuntimeEnvironment.getApplication()) {
            @Override
            public void postInvalidate() {
                super.postInvalidate();
                // the first frame is in: another thread stops the load, as a closing screen does
                if (getFramesCount() == 3 && stopper[0] == null) {
                    stopper[0] = new Thread(this::stop);
                    stopper[0].start();
                    while (stopper[0].isAlive() && stopper[0].getState() != Thread.State.BLOCKED) Thread.yield();
                }
            }
        };
        p.load(path);
        stopper[0].join();
        // Only one frame was decoded before the stop took effect.
        assertEquals("decoded before the stop", 1, p.getStorage().getStorageIndex());

        p.load(path);
        p.load(path);
        // Range 1..2 covers the green and blue frames.
        p.setRange(1, 2);
        FrameCanvas playing = new FrameCanvas();
        waitFor(() -> {
            // Draws again on each poll until both range colours have been seen.
            p.draw(playing);
            return playing.seen.containsAll(Arrays.asList(GREEN, BLUE));
        });
        p.stop();
        Thread.sleep(100);
        FrameCanvas stopped = new FrameCanvas();
        // Twenty draws about 20 ms apart see only red, so the stopped player stays on frame 0.
        for (int i = 0; i < 20; i++, Thread.sleep(20)) p.draw(stopped);
        assertEquals(Collections.singleton(RED), stopped.seen);
        p.destroy();
    }

    @Test
    public void aPlayerLoadedBeforeItsLayoutFitsItsImageIntoItsOwnBounds() throws Exception {
        AnimationPlayer p = new AnimationPlayer(RuntimeEnvironment.getApplication());
        p.load(apng(AppPaths.workDir + "p.png", "p", 4, 2, RED).getPath());
        // 80 x 20 at 30, 10 in its parent: the 4 x 2 image is scaled 10 times and centred 20 px in
        p.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        p.layout(30, 10, 110, 30);
        float[] drawn = new float[3];
        // The canvas records only the scale and the bitmap position. The asserted 2 and 0 leave
        // out the layout offset of (30, 10).
        p.draw(new Canvas() {
            @Override
            public void scale(float sx, float sy) {
                drawn[0] = sx;
            }

            @Override
            public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int w, int h, boolean alpha, Paint paint) {
                drawn[1] = x;
                drawn[2] = y;
            }
        });
        assertArrayEquals(new float[] {10, 2, 0}, drawn, 0.001f);
        p.destroy();
    }
}
