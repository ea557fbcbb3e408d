/*
 * Drives CaptureActivity under Robolectric with shadow cameras, recorder and codec, plus a
 * MediaExtractor shadow that times samples 1/15 s apart. setUp grants the permissions, registers a
 * back and a front camera with 320x240 profiles, gives the parameters a torch and zoom, builds the
 * activity and reports a 480x640 surface. The tests cover recording to the limit, decodeFrames
 * filling ImageManager, the editor's extras, cancel, switching cameras, the long press, pinch zoom
 * and timing, and opening the latest page in a browser. idle and tap are shared with
 * AudioFlowTest.
 */
package com.application.fotodanzPlus;

import static com.application.common.WallpaperTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.application.common.AppPaths;
import com.application.common.FrameRenderer;
import com.application.common.ImageManager;
import com.application.common.ZoomControlView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The capture: record to the recorder's limit, the decoded frames' way to the editor, and the controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureFlowTest.ShadowClipExtractor.class)
public class CaptureFlowTest {
    /** Gives the clip's samples times 1/15 s apart, as the recorder writes them. */
    @Implements(MediaExtractor.class)
    public static class ShadowClipExtractor extends ShadowMediaExtractor {
        /**
         * Index of the current sample; advance moves it forward together with the extractor, so
         * getSampleTime follows it.
         */
        private int sample;

        @Implementation
        protected long getSampleTime() { return sample * 66667L; }

        @Override
        @Implementation
        protected boolean advance() {
            sample++;
            // Counting before the superclass moves on keeps the time in step even when advance
            // returns false at the end.
            return super.advance();
        }
    }

    private ActivityController<CaptureActivity> controller;
    private CaptureActivity activity;

    @Before
    public void setUp() {
        // Granted up front, so the activity opens the camera and recorder without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera 0 faces back and camera 1 faces front, since facing is set to the id, with sensor
        // orientations 90 and 270.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // 320x240 is one of the shadow camera's preview sizes
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_720P,
                    ShadowCamcorderProfile.createProfile(3, 5, 2, 2, 1000000, 30, 320, 240, 3, 96000, 44100, 1));
        }
        // The torch, zoom support and a maximum zoom of 4 are set here, and the flash and pinch
        // tests below depend on them.
        Camera back = Camera.open(0);
        Camera.Parameters p = back.getParameters();
        p.set("flash-mode-values", "off,torch");
        p.set("zoom-supported", "true");
        p.set("max-zoom", "4");
        back.release();
        controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        activity = controller.get();
        idle();
        // the surface matches the frame's 3:4, so Record is enabled
        activity.surfaceChanged(activity.liveView.getHolder(), 0, 480, 640);
    }

    /**
     * Runs everything due on the main looper without moving the clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void tap(View v) {
        // Down and up at the same time at (1,1) make a tap, not a long press; idling runs the
        // click the view posts on up.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void recordRunsWithTheTorchToTheRecordersLimitThenProcessingStarts() throws Exception {
        tap(activity.findViewById(R.id.Capture_Btn_Flash));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Capture_Img_FlashState).getVisibility());
        Camera camera = activity.camera;
        // Record waits about a second, turns the torch on and asks for focus; the test completes
        // the focus by hand, and only then does recording start.
        tap(activity.recordButton);
        // a second later the torch goes on and the camera focuses
        waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
        assertEquals("torch", camera.getParameters().getFlashMode());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        waitFor(() -> activity.recording);
        MediaRecorder recorder = activity.mediaRecorder;
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(AppPaths.captureDir + "capture.mp4", shadow.getOutputPath());
        // 3000 ms is the default record limit; the long-press and timing tests change it to 5000.
        assertEquals(3000, shadow.getMaxDuration());
        // The zoom overlay is hidden while recording.
        assertEquals(View.INVISIBLE, activity.zoomView.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Firing the max-duration event by hand ends the take: the recorder is released and
        // recordDuration is the full 3000 ms.
        shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertFalse(activity.recording);
        assertEquals(3000, activity.recordDuration);
        // processing's first step turns the torch off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("off", camera.getParameters().getFlashMode());
    }

    @Test
    public void decodedFramesReachImageManagerAndTheEditorOpensWithTheExtras() throws Exception {
        // One frame per colour: red, green, black, blue, white and grey.
        FrameRenderer renderer = frames(0xFFFF0000, 0xFF00FF00, 0xFF000000, 0xFF0000FF, 0xFFFFFFFF, 0xFF808080);
        activity.recordLimit = activity.recordDuration = 3000;
        activity.decodeFrames(clip(6), decoder(), renderer, new ProcessingDialog(activity, activity, ""));
        // the black frame is left out
        assertEquals(5, activity.frameCount);
        // One 320x240 frame; getDisplayBuffer returns out.length for a stored frame.
        int[] out = new int[320 * 240];
        // With black dropped, the stored frames are red 0, green 1, blue 2, white 3 and grey 4.
        assertEquals(out.length, ImageManager.getDisplayBuffer(2, out));
        assertEquals(0xFF0000FF, out[0]);
        ImageManager.getDisplayBuffer(4, out);
        assertEquals(0xFF808080, out[out.length - 1]);

        // Called directly on the test's thread, so the hand-off to the editor runs without the
        // background part.
        new VideoProcessingTask(activity).onPostExecute(null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(5, editor.getIntExtra("FrameCount", 0));
        assertEquals(600, editor.getIntExtra("FrameDelay", 0));
        assertFalse(editor.getBooleanExtra("ShowHelp", true));
        assertTrue(editor.getBooleanExtra("AntishakeRequired", false));
        assertFalse(editor.getBooleanExtra("Canceled", true));
        assertTrue(editor.getBooleanExtra("FrameBrightnessOK", false));
    }

    @Test
    public void cancelDropsTheFramesAndRestartsTheCamera() throws Exception {
        Camera camera = activity.camera;
        // Back pressed on the processing dialog cancels the processing before any decoding.
        new ProcessingDialog(activity, activity, "").onBackPressed();
        // once cancelled, the decoder's frames are never drawn (there is no renderer to draw them)
        activity.decodeFrames(clip(6), decoder(), null, null);
        assertEquals(0, activity.frameCount);
        new VideoProcessingTask(activity).onPostExecute(null);
        // onPostExecute clears canceled and restarts the camera: the old one is released, a new
        // one previews, and no editor is started.
        assertFalse(activity.canceled.get());
        assertTrue(shadowOf(camera).isReleased());
        assertNotSame(camera, activity.camera);
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelDuringProcessingLetsTheNextTakeStoreFramesFromIndexZero() throws Exception {
        ProcessingDialog dialog = new ProcessingDialog(activity, activity, "");
        activity.recordLimit = activity.recordDuration = 3000;
        activity.decodeFrames(clip(4), decoder(), frames(0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000), dialog);
        // Cancels after the first take's four red frames are stored; onPostExecute then resets for
        // the next take.
        dialog.onBackPressed();
        new VideoProcessingTask(activity).onPostExecute(null);

        activity.decodeFrames(clip(4), decoder(), frames(0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF), dialog);
        // The second take is stored from index 0, so frame 0 is now blue, not the first take's
        // red.
        assertEquals(4, activity.frameCount);
        int[] out = new int[320 * 240];
        ImageManager.getDisplayBuffer(0, out);
        assertEquals(0xFF0000FF, out[0]);
    }

    @Test
    public void switchCameraOpensTheFrontOneAndPauseReleasesIt() {
        Camera back = activity.camera;
        tap(activity.findViewById(R.id.Capture_Btn_SwitchCamera));
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Capture_Img_CameraState).getVisibility());
        // Only the back camera's parameters list a torch, so flash is disabled on the front one.
        assertFalse(activity.findViewById(R.id.Capture_Btn_Flash).isEnabled());
        Camera front = activity.camera;
        assertTrue(shadowOf(front).isPreviewing());

        // Pausing releases the camera and clears the field.
        controller.pause();
        assertTrue(shadowOf(front).isReleased());
        assertNull(activity.camera);

        // back from another screen: one zoom overlay, the new one
        controller.stop().restart().resume();
        ArrayList<View> overlays = new ArrayList<>();
        EditFlowTest.views(activity.getWindow().getDecorView(), ZoomControlView.class, overlays);
        assertEquals(1, overlays.size());
        assertSame(activity.zoomView, overlays.get(0));
    }

    @Test
    public void flashWorksAgainBackOnTheBackCamera() {
        View flash = activity.findViewById(R.id.Capture_Btn_Flash);
        tap(activity.findViewById(R.id.Capture_Btn_SwitchCamera));
        tap(activity.findViewById(R.id.Capture_Btn_SwitchCamera));
        // Two switches bring camera 0 back.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(flash.isEnabled());
        tap(flash);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Capture_Img_FlashState).getVisibility());
    }

    @Test
    public void longPressOnTheLiveViewSwitchesTheRecordTime() {
        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        activity.liveView.getLocationInWindow(at);
        float x = at[0] + activity.liveView.getWidth() / 2f, y = at[1] + activity.liveView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Held in the middle of the live view for 1 s and sent through the window, the press
        // counts as a long press and moves the limit from 3000 to 5000 ms.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(5000, activity.recordLimit);
        assertEquals("Record time set to 5 seconds", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinchZoomsTheCameraAndTimingSetsTheRecordLength() {
        View zoom = activity.zoomView;
        long t = SystemClock.uptimeMillis();
        // Two fingers on y 300 start 300 px apart, at 200 and 500; each of the four moves spreads
        // them by 40 px per side, ending 620 px apart.
        zoom.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_DOWN, 200));
        zoom.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 500));
        for (int d = 1; d <= 4; d++) zoom.dispatchTouchEvent(pinch(t + d * 20, MotionEvent.ACTION_MOVE, 200 - d * 40, 500 + d * 40));
        assertTrue(activity.camera.getParameters().getZoom() > 1);

        // Timing also sets 5 s, and prepareRecorder then passes it on as the recorder's maximum
        // duration.
        tap(activity.findViewById(R.id.Capture_Btn_Timing));
        assertEquals("Record time set to 5 seconds", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.prepareRecorder());
        assertEquals(5000, shadowOf(activity.mediaRecorder).getMaxDuration());
    }

    @Test
    public void withNoVideoSizeProcessingRunsWithoutItsDialog() {
        // With videoWidth 0 the shower doesn't create the progress dialog.
        activity.videoWidth = 0;
        VideoProcessingTask task = new VideoProcessingTask(activity);
        task.onPreExecute();
        new ProgressDialogShower(task).run();
        assertNull(task.progressDialog);
    }

    @Test
    public void theLatestPageOpensInAnyBrowserWithoutTheStockOne() {
        // checkActivities makes startActivity throw for an intent nothing resolves, so the browser
        // is registered for this exact page intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/latest"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "any.browser";
        browser.activityInfo.name = "any.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        // onStatus with this code and URL starts an activity whose data is the same Uri.
        activity.onStatus(12, "http://localhost/latest");
        assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Builds one multi-pointer event with pointer ids 0 to n-1, all fingers, on y 300 with
     * pressure and size 1, at the given x positions.
     */
    private static MotionEvent pinch(long t, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
            coords[i].pressure = coords[i].size = 1;
        }
        // The arguments after the coords are meta state, button state, x and y precision 1,
        // device, edge flags, source and flags, all the rest 0.
        return MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Draws one frame of each colour in turn. */
    private static FrameRenderer frames(final int... colors) {
        // Ignores the drawing and returns a full 320x240 frame of the next colour on each
        // readPixels, so it needs at least one colour per frame read.
        return new FrameRenderer() {
            int frame;
            public void beginFrame() { }
            public void drawFrame(float cropLeft, float cropTop, float scaleX, float scaleY, float rotation) { }
            public int[] readPixels() {
                int[] pixels = new int[320 * 240];
                Arrays.fill(pixels, colors[frame++]);
                return pixels;
            }
        };
    }

    private static MediaCodec decoder() throws Exception {
        // The shadow decoder copies each input buffer to its output unchanged; buffers are 16
        // bytes, the clip's sample size.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(16, 16, (in, out) -> out.put(in)));
        MediaCodec codec = MediaCodec.createDecoderByType("video/avc");
        codec.configure(format(), null, null, 0);
        codec.start();
        return codec;
    }

    private static MediaFormat format() {
        // 320x240 with zero crop offsets, the same size as the renderer's frames and
        // ImageManager's buffers.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setInteger("crop-left", 0);
        format.setInteger("crop-top", 0);
        return format;
    }

    /** The capture file: n samples of 16 bytes, 1/15 s apart. */
    private static MediaExtractor clip(int n) throws Exception {
        String path = AppPaths.captureDir + "capture.mp4";
        // The shadow serves this track for the capture path, so the extractor here and the
        // activity name the same file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format(), new byte[16 * n]);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        extractor.selectTrack(0);
        return extractor;
    }
}
