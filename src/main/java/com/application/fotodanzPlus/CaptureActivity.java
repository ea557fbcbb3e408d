/*
 * Records a short camera clip and turns it into still frames for an editor. onGlobalLayout, once
 * setupVideoProfile has set the frame size, reads flash and zoom support, fits the preview to the
 * frame's aspect ratio and attaches the surface callbacks; surfaceChanged then enables the record
 * button when the surface matches that ratio. Toggling record schedules a FocusTimerTask after one
 * second, and startRecording prepares a MediaRecorder capped at recordLimit milliseconds and picks
 * an orientation from rotation samples gathered since registerSensor. decodeFrames stores decoded
 * frames that are not black, at most about fifteen per second, in ImageManager, and launchEditor
 * passes their count and size to EditActivity.
 */
package com.application.fotodanzPlus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.application.common.AppPaths;
import com.application.common.FrameRenderer;
import com.application.common.HelpDialog;
import com.application.common.ImageManager;
import com.application.common.ImageUtils;
import com.application.common.PhotoShareClient;
import com.application.common.ZoomControlView;
import com.application.listener.ButtonClickListener;
import com.application.listener.CompletionListener;
import com.application.listener.IndexListener;
import com.application.listener.StatusListener;
import com.application.listener.ToggleListener;
import com.application.widgets.GestureListenerView;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own listener for sensor, recorder-info, surface, touch, layout, zoom-index, button,
 * completion, toggle and share-status callbacks, so those callbacks read and write the fields
 * below directly.
 */
public class CaptureActivity extends Activity implements SensorEventListener, MediaRecorder.OnInfoListener, SurfaceHolder.Callback, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, IndexListener, ButtonClickListener, CompletionListener, ToggleListener, StatusListener {

    /**
     * Open camera instance; getCamera returns it when set, and prepareRecorder fills it through
     * getCamera when it is null.
     */
    Camera camera;
    SurfaceView liveView;
    ZoomControlView zoomView;
    SurfaceHolder surfaceHolder;
    /**
     * Sized by setupVideoProfile to frameWidth * frameHeight * 3 / 2 bytes, 1.5 bytes per pixel;
     * cancelTimers drops it again.
     */
    byte[] frameBuffer;
    /**
     * Portrait preview size chosen in setupVideoProfile: frameWidth is the shorter side, and both
     * stay 0 until a supported preview size matches the video profile. frameCount is the number of
     * frames decodeFrames has stored so far and also the next ImageManager index; it returns to 0
     * in onStart and when the editor returns.
     */
    int frameWidth, frameHeight, frameCount;
    /**
     * Lifecycle marker written as 2 in onStart, 3 in onResume, 5 in onPause, 6 in onStop, 7 in
     * onDestroy, 0 by resetTasks and -1 by markCameraFailed.
     */
    int lifecycleState;
    int zoomSteps = 0;
    boolean previewRunning = false;
    boolean layoutDone, showHelp = false;
    /**
     * showHelpOnStart shows the introduction once in surfaceCreated, and showAlbumHelp is passed
     * to the album screen once. The flash and torch flags are filled by onGlobalLayout from the
     * camera's supported flash modes; flashOn holds only the user's choice, applied through
     * setTorch.
     */
    private boolean showHelpOnStart = false, showAlbumHelp = false, hasMultipleCameras, flashSupported, torchSupported, flashOn, previewReady;
    private boolean zoomSupported = false;
    private PushButton albumButton, latestImageButton, ourImageButton, flashButton, switchCameraButton;
    private ImageButton timingButton;
    private SwitchButton helpButton, moreButton;
    SwitchButton recordButton;
    Chronometer recordChronometer;
    private ImageView cameraStateView, flashStateView;
    /**
     * cameraFacing is the camera id handed to CamcorderProfile and is reset to the back camera on
     * each onStart. videoWidth and videoHeight are the camcorder profile's frame size, which
     * decodeFrames uses as the size of each stored frame.
     */
    int cameraFacing, videoWidth = 0, videoHeight = 0;
    private int cpuCount = 1;
    /**
     * maxZoom is at least 1 once read from the camera; toastOffsetY, set by onGlobalLayout, places
     * toasts just below the top of the visible preview.
     */
    private int zoomValue = 1, maxZoom = 1, toastOffsetY;
    long timestamp;
    private boolean pendingStart = false;
    /**
     * frameBrightnessOK and antishakeRequired are passed on to the editor. sensorRegistered gates
     * onSensorChanged and unregisterSensor, and recordStarting makes onToggleOff ignore a record
     * switch-off.
     */
    boolean frameBrightnessOK = true, antishakeRequired = true, sensorRegistered, recording, recordStarting;
    Context activityContext = null;
    /**
     * Set by onBackPressed and checked on each pass of the decodeFrames loop; an AtomicBoolean, so
     * a change made on one thread is seen by a loop running on another.
     */
    AtomicBoolean canceled;
    Handler handler;
    /**
     * recordLimit is the clip length in milliseconds, 3000 or 5000 through toggleRecordTime, and
     * the recorder's max duration; decodeFrames stops at the smaller of it and recordDuration.
     */
    int recordDuration, recordLimit;
    SensorManager sensorManager = null;
    Sensor rotationSensor = null;
    private MotionSample sensorSample = null;
    /**
     * Rotation-vector samples appended by onSensorChanged under sensorLock and averaged by
     * startRecording; registerSensor clears the list so each take only sees its own samples.
     */
    ArrayList<MotionSample> orientationSamples = null;
    /**
     * Each Timer runs one of the three tasks below; cancelTimers cancels and drops them all, and
     * prepareRecorder and the record toggle build new ones when they find them null.
     */
    Timer watchTimer, recordTimer, delayTimer;
    RecordingWatchTask watchTask;
    RecordingEndTask stopTask;
    FocusTimerTask delayTask;
    /**
     * Angle in degrees; decodeFrames rotates each frame by however much it exceeds 90.
     */
    float deviceAngle = 0.0f;
    private Object sensorLock = null;
    MediaRecorder mediaRecorder = null;
    CamcorderProfile camcorderProfile = null;
    private GestureListener gestureHandler;
    GestureListenerView gestureListenerView;
    private HelpDialog helpManager;
    private PhotoShareClient shareClient;
    Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);

    /**
     * Starts EditActivity only when at least one frame was stored, which also keeps the division
     * below away from zero. Request code 1 is the one onActivityResult answers by resetting
     * frameCount.
     */
    void launchEditor() {
        if (frameCount != 0) {
            // Division binds tighter than &, so the per-frame delay in milliseconds is rounded
            // down to an even value: 3000 ms over 45 frames gives 66, while over 47 frames 63
            // becomes 62.
            int frameDelay = recordLimit / frameCount & ~1;
            Intent intent = new Intent();
            intent.setClass(this, EditActivity.class);
            intent.putExtra("FrameCount", frameCount);
            intent.putExtra("FrameWidth", frameWidth);
            intent.putExtra("FrameHeight", frameHeight);
            intent.putExtra("FrameDelay", frameDelay);
            intent.putExtra("ShowHelp", showHelp);
            intent.putExtra("AntishakeRequired", antishakeRequired);
            intent.putExtra("Canceled", canceled.get());
            intent.putExtra("FrameBrightnessOK", frameBrightnessOK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 1);
            // Help is handed to the editor for the first take only.
            showHelp = false;
        }
    }

    /**
     * Stops sensor sampling first so the sample list is fixed while it is averaged, then prepares
     * the recorder; if that fails, every timer and task is cancelled and nothing is started.
     */
    void startRecording() {
        unregisterSensor();
        if (!prepareRecorder()) {
            cancelTimers();
        } else {
            try {
                // Milliseconds times the 15 fps set in prepareRecorder, which is 1000 times the
                // expected frame count: 3000 ms gives 45000, for 45 frames.
                int scaledDuration = recordLimit * 15;
                // With fewer than two samples the vector stays (0, 0, 0), which gives the identity
                // rotation, a roll of 0 and orientation 0.
                float avgX = 0.0f;
                float avgY = 0.0f;
                float avgZ = 0.0f;
                // Average the collected rotation vector samples
                if (orientationSamples != null && orientationSamples.size() > 1) {
                    float sumY = 0.0f;
                    float sumZ = 0.0f;
                    for (int i = 0; i < orientationSamples.size(); i++) {
                        avgX += orientationSamples.get(i).offsetX;
                        sumY += orientationSamples.get(i).offsetY;
                        sumZ += orientationSamples.get(i).offsetZ;
                    }
                    // Each axis is summed and then divided by the sample count, giving the mean
                    // rotation vector.
                    avgX /= (float) orientationSamples.size();
                    avgY = sumY / orientationSamples.size();
                    avgZ = sumZ / orientationSamples.size();
                }
                float[] rotationMatrix = new float[9];
                float[] rotationVector = new float[3];
                float[] orientation = new float[3];
                rotationVector[0] = avgX;
                rotationVector[1] = avgY;
                rotationVector[2] = avgZ;
                try {
                    // Fills the nine-slot matrix from the vector; any Error thrown here leads to
                    // the same matrix being built by hand below.
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
                } catch (Error e) {
                    // Compute the rotation matrix from the quaternion by hand
                    float q1 = rotationVector[0];
                    float q2 = rotationVector[1];
                    float q3 = rotationVector[2];
                    // The scalar part follows from the unit-length rule q0² + q1² + q2² + q3² = 1;
                    // when noise pushes the vector's squared length to 1 or more, q0 is taken as 0
                    // instead of the root of a negative number.
                    float q0Squared = 1.0f - q1 * q1 - q2 * q2 - q3 * q3;
                    float q0;
                    if (q0Squared > 0.0f) {
                        q0 = (float) Math.sqrt(q0Squared);
                    } else {
                        q0 = 0.0f;
                    }
                    float sqQ1 = 2.0f * q1 * q1;
                    float sqQ2 = 2.0f * q2 * q2;
                    float sqQ3 = 2.0f * q3 * q3;
                    float q1q2 = 2.0f * q1 * q2;
                    float q3q0 = 2.0f * q3 * q0;
                    float q1q3 = 2.0f * q1 * q3;
                    float q2q0 = 2.0f * q2 * q0;
                    float q2q3 = q2 * 2.0f * q3;
                    float q1q0 = q0 * (q1 * 2.0f);
                    // The standard rotation matrix of a unit quaternion, stored row by row.
                    rotationMatrix[0] = 1.0f - sqQ2 - sqQ3;
                    rotationMatrix[1] = q1q2 - q3q0;
                    rotationMatrix[2] = q1q3 + q2q0;
                    rotationMatrix[3] = q1q2 + q3q0;
                    rotationMatrix[4] = 1.0f - sqQ1 - sqQ3;
                    rotationMatrix[5] = q2q3 - q1q0;
                    rotationMatrix[6] = q1q3 - q2q0;
                    rotationMatrix[7] = q1q0 + q2q3;
                    rotationMatrix[8] = 1.0f - sqQ1 - sqQ2;
                }
                // getOrientation yields azimuth, pitch and roll in radians; only the roll,
                // converted to degrees and truncated toward zero, picks the orientation.
                SensorManager.getOrientation(rotationMatrix, orientation);
                int roll = (int) Math.toDegrees(orientation[2]);
                int screenOrientation = 0;
                // Roll in [-135, -60) gives 1, [-60, 60) gives 0 and [60, 135) gives 2; outside
                // these ranges the orientation stays 0. A roll of -90 gives 1, and -60.7 truncates
                // to -60 and gives 0.
                if (roll >= -135 && roll < -60) {
                    screenOrientation = 1;
                } else if (roll >= -60 && roll < 60) {
                    screenOrientation = 0;
                } else if (roll >= 60 && roll < 135) {
                    screenOrientation = 2;
                }
                Log.i("Capture", "Orientation: " + String.valueOf(screenOrientation));
                // The capture start runs on the UI thread with the chosen orientation and
                // scaledDuration; an IllegalStateException from any step in this try is dropped
                // and nothing is started.
                runOnUiThread(new FrameCaptureStarter(this, screenOrientation, scaledDuration));
            } catch (IllegalStateException e) { }
        }
    }

    /**
     * Feeds extractor samples into the codec and, for each decoded buffer it keeps, draws it
     * through the renderer, reads its pixels and stores the frame. Input and output are handled in
     * one loop with 10 ms timeouts, so neither side blocks the other; the loop ends on end of
     * stream, on the first frame past the time limit, or once canceled is set.
     */
    void decodeFrames(MediaExtractor extractor, MediaCodec codec, FrameRenderer renderer, ProcessingDialog progressDialog) {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Starting one frame gap before zero lets a first frame at time 0 pass the gap test, since
        // 0 - (-66666) = 66666. The gap of 66666 µs is one fifteenth of a second.
        long lastFrameTime = -66666L;
        // Crop and scale default to none in case no format change arrives before the first buffer.
        float cropLeft = 0.0f;
        float cropTop = 0.0f;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        boolean outputDone = false;
        boolean inputDone = false;
        long lastProgress = 0L;
        // The time limit in microseconds: 3000 ms gives 3,000,000. A frame later than this ends
        // decoding even before end of stream.
        int limitUs = Math.min(recordLimit, recordDuration) * 1000;
        // Eighty percent of the limit maps to 70 progress units, so a full 3 s clip reaches 70 *
        // 3,000,000 / 2,400,000 = 87 units. The product stays within int: 5,000,000 * 80 =
        // 400,000,000.
        long progressSpan = limitUs * 80 / 100;
        // Rotation in degrees beyond the first 90: an angle of 180 gives 90, and anything at or
        // below 90 gives 0.
        float rotation = Math.max(deviceAngle - 90.0f, 0.0f);
        while (!outputDone && !canceled.get()) {
            if (!inputDone) {
                int inputIndex = codec.dequeueInputBuffer(10000L);
                if (inputIndex >= 0) {
                    // A negative size means the extractor has no samples left; an empty buffer
                    // flagged end-of-stream is queued so the decoder flushes its remaining output.
                    int sampleSize = extractor.readSampleData(inputBuffers[inputIndex], 0);
                    if (sampleSize < 0) {
                        Log.d("CaptureActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // Each sample keeps its presentation time, which the output side uses for
                        // the gap and limit tests.
                        codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            // progress starts from the last value so that a pass without a stored frame adds no
            // step.
            long progress = lastProgress;
            if (!outputDone) {
                int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
                switch (outputIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d("CaptureActivity", "decoder output buffers changed");
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                        MediaFormat outputFormat = codec.getOutputFormat();
                        int width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                        int height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        // Crop offsets are kept as fractions of the decoded size, and the scales
                        // map that size onto the profile's size; for a 736-row decoder buffer and
                        // a videoHeight of 720, scaleY is 720 / 736, about 0.978. A zero size
                        // keeps the earlier values.
                        if (width != 0 && height != 0) {
                            cropLeft = (float) outputFormat.getInteger("crop-left") / width;
                            cropTop = (float) outputFormat.getInteger("crop-top") / height;
                            scaleX = (float) videoWidth / width;
                            scaleY = (float) videoHeight / height;
                        }
                        Log.d("CaptureActivity", "decoder output format changed: " + outputFormat);
                        break;
                    }
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d("CaptureActivity", "no output from decoder available");
                        break;
                    default: {
                        Log.d("CaptureActivity", "decoder given buffer " + outputIndex + " (size=" + info.size + ")");
                        // Once this is set, the buffer is released without rendering and no frame
                        // is taken from it.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || info.presentationTimeUs > limitUs) {
                            Log.d("CaptureActivity", "output EOS");
                            outputDone = true;
                        }
                        // The buffer is rendered to the codec's output surface only while decoding
                        // continues; the last one is just returned.
                        codec.releaseOutputBuffer(outputIndex, !outputDone);
                        // Frames closer than 66666 µs to the last taken one are skipped, thinning
                        // the output to about 15 per second.
                        if (!outputDone && info.presentationTimeUs - lastFrameTime >= 66666L) {
                            lastFrameTime = info.presentationTimeUs;
                            renderer.beginFrame();
                            renderer.drawFrame(cropLeft, cropTop, scaleX, scaleY, rotation);
                            // The sample indices below assume pixels holds videoWidth *
                            // videoHeight values in row-major order.
                            int[] pixels = renderer.readPixels();
                            // Sample corners, quarter points and center to skip all-black frames
                            long sum = 0L + pixels[0] + pixels[videoWidth - 1] + pixels[(videoHeight - 1) * videoWidth - 1]
                                    + pixels[videoHeight * videoWidth - 1];
                            // quarterX and quarterY place four samples a quarter of the way in
                            // from the edges; centerX and centerY place four more around the
                            // middle.
                            int quarterX = videoWidth / 4;
                            int quarterY = videoHeight / 4;
                            sum = sum + pixels[videoWidth * quarterY + quarterX] + pixels[videoWidth * quarterY + videoWidth - quarterX]
                                    + pixels[(videoHeight - quarterY) * videoWidth + quarterX]
                                    + pixels[(videoHeight - quarterY) * videoWidth + videoWidth - quarterX];
                            int centerX = videoWidth / 2;
                            int centerY = videoHeight / 2;
                            sum = sum + pixels[(centerY - 1) * videoWidth + centerX - 1] + pixels[(centerY - 1) * videoWidth + centerX]
                                    + pixels[videoWidth * centerY + centerX - 1] + pixels[centerX + centerY * videoWidth];
                            // When the mean of the twelve sampled pixels is opaque black, the
                            // frame is treated as black and is not saved. frameCount does not
                            // advance for it, so the saved frame indices stay contiguous.
                            if (sum / 12L != Color.BLACK) {
                                // frameCount doubles as the storage index of this frame.
                                ImageManager.addImageRGBA(frameCount, pixels, videoWidth, videoHeight);
                                frameCount++;
                            }
                            // Progress is recomputed from this frame's time, and only the change
                            // since the last pass is added to the dialog: at 1,200,000 µs of a 3 s
                            // clip, 70 * 1,200,000 / 2,400,000 = 35.
                            progress = 70L * info.presentationTimeUs / progressSpan;
                            int step = (int) (progress - lastProgress);
                            if (step != 0 && progressDialog != null) {
                                progressDialog.incrementProgressBy(step);
                            }
                        }
                        break;
                    }
                }
            }
            // The end-of-stream flag on the last delivered buffer exits at once, before
            // lastProgress is updated.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d("CaptureActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
            lastProgress = progress;
        }
    }

    /**
     * Appends the exception's text and each stack frame, one per line, to crash.txt in the crash
     * directory, followed by blank lines so reports stay apart. Any failure while writing is
     * printed and dropped.
     */
    static void writeCrashLog(Exception exception) {
        try {
            File file = new File(AppPaths.crashDir, "crash.txt");
            long offset = file.length();
            String text = String.format("%s\n", exception.toString());
            StackTraceElement[] stackTrace = exception.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
                text = text + String.format("%s\n", stackTrace[i].toString());
            }
            String report = text + "\n\n";
            // true opens the file for appending so earlier reports are kept; the finally block
            // closes it even when the write fails.
            OutputStream stream = new FileOutputStream(file, true);
            try {
                stream.write(report.getBytes());
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each of the three timer tasks with a fresh one, because a java.util.TimerTask that
     * has been scheduled or cancelled cannot be scheduled again. Leaves lifecycleState at 0.
     */
    void resetTasks() {
        if (watchTask != null) {
            watchTask.cancel();
            watchTask = null;
        }
        watchTask = new RecordingWatchTask(this);
        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }
        stopTask = new RecordingEndTask(this);
        if (delayTask != null) {
            delayTask.cancel();
            delayTask = null;
        }
        delayTask = new FocusTimerTask(this);
        lifecycleState = 0;
    }

    /**
     * Chooses the camcorder profile for cameraFacing, 720p when it exists and the highest quality
     * otherwise, then the preview size whose sides equal the profile's frame size. Clearing
     * layoutDone makes the next global layout pass fit the preview to the new frame size.
     */
    void setupVideoProfile() {
        layoutDone = false;
        if (camera != null) {
            if (camera != null) {
                runOnUiThread(new RecordSetupRunnable(this));
                if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_720P)) {
                    camcorderProfile = CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_720P);
                } else {
                    camcorderProfile = CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_HIGH);
                }
                // These become the size of every frame that decodeFrames stores.
                videoHeight = camcorderProfile.videoFrameHeight;
                videoWidth = camcorderProfile.videoFrameWidth;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            parameters.setRecordingHint(true);
            frameWidth = 0;
            frameHeight = 0;
            // Pick the preview size matching the video profile
            for (int i = 0; i < supportedPreviewSizes.size(); i++) {
                int width = supportedPreviewSizes.get(i).width;
                int height = supportedPreviewSizes.get(i).height;
                // A preview size may be listed either way round; it matches when its short side
                // equals videoHeight and its long side videoWidth, and is stored portrait. For a
                // 1280 x 720 profile, a 1280 x 720 size gives frameWidth 720 and frameHeight 1280;
                // without a match both stay 0 and onGlobalLayout does nothing.
                int max = Math.max(width, height);
                if (Math.min(width, height) == videoHeight && max == videoWidth) {
                    frameWidth = videoHeight;
                    frameHeight = videoWidth;
                    break;
                }
            }
            if (frameBuffer != null) {
                frameBuffer = null;
            }
            // 1.5 bytes per pixel: 720 * 1280 * 3 / 2 = 1,382,400 bytes.
            frameBuffer = new byte[frameWidth * frameHeight * 3 / 2];
            return;
        }
    }

    /**
     * Posts the preview halt to the UI thread and clears previewRunning without waiting for it to
     * run.
     */
    void haltPreview() {
        runOnUiThread(new PreviewHalter(this));
        previewRunning = false;
    }

    /**
     * Clears the samples of any earlier take, then listens for rotation-vector events at the game
     * rate. Without a rotation-vector sensor no samples arrive and startRecording falls back to
     * orientation 0; if registration throws, any partial registration is undone and
     * sensorRegistered is cleared.
     */
    void registerSensor() {
        orientationSamples.clear();
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (rotationSensor != null) {
                    sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
                    sensorRegistered = true;
                }
            }
        } catch (Exception e) {
            try {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this, rotationSensor);
                    sensorManager = null;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            sensorRegistered = false;
        }
    }

    /**
     * Reads the ShowHelp extra once and removes it from the intent, so a later read of the same
     * intent finds no request. The storage folder and image cache are set up only when storage can
     * be written, and canceled is created here because onStart and onResume use it.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        ImageManager.load();
        activityContext = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showHelpOnStart = extras.getBoolean("ShowHelp", false);
            extras.putBoolean("ShowHelp", false);
            getIntent().removeExtra("ShowHelp");
            showHelp = showAlbumHelp = showHelpOnStart;
            extras.clear();
        }
        if (Build.VERSION.SDK_INT<23 || (Build.VERSION.SDK_INT>=23 && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)) {
            (new File(AppPaths.storageDir)).mkdirs();
            ImageUtils.clearCache();
        }
        canceled = new AtomicBoolean(false);
        cpuCount = Runtime.getRuntime().availableProcessors();
    }

    /**
     * Reloads every control and builds a new zoom overlay on each start, and resets the camera to
     * the back one, the limit to 3000 ms, zoom, frame count and the canceled flag. layoutDone is
     * cleared so the next global layout pass sizes the preview again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ImageManager.destroy();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenDensity  = metrics.densityDpi;
        layoutDone = false;
        liveView = (SurfaceView) findViewById(R.id.Capture_LiveView_SurfaceView);
        // This layout listener drives onGlobalLayout, which is where the surface callbacks get
        // attached.
        liveView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The overlay of an earlier start is replaced, not stacked under the new one.
        if (zoomView!=null) ((ViewGroup) zoomView.getParent()).removeView(zoomView);
        zoomView = new ZoomControlView(this, screenDensity);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.Capture_MiddleArea_Layout);
        container.addView(zoomView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        zoomView.setZoomListener(this);
        albumButton = (PushButton) findViewById(R.id.Capture_Btn_Album);
        albumButton.loadBitmaps(R.drawable.album_btn_up, R.drawable.album_btn_dn, R.drawable.album_btn_gray);
        albumButton.setClickListener(this);
        helpButton = (SwitchButton) findViewById(R.id.Capture_Btn_Help);
        helpButton.loadBitmaps(R.drawable.help_btn_up, R.drawable.help_btn_dn, R.drawable.help_btn_gray);
        helpButton.setStateListener(this);
        moreButton = (SwitchButton) findViewById(R.id.Capture_Btn_More);
        moreButton.loadBitmaps(R.drawable.more_btn_up, R.drawable.more_btn_dn, R.drawable.more_btn_gray);
        moreButton.setStateListener(this);
        timingButton = (ImageButton) findViewById(R.id.Capture_Btn_Timing);
        timingButton.setOnTouchListener(this);
        latestImageButton = (PushButton) findViewById(R.id.Capture_Btn_LatestImage);
        latestImageButton.loadNormalAndPressed(R.drawable.latest_fotodanz_btn_up, R.drawable.latest_fotodanz_btn_dn);
        latestImageButton.setClickListener(this);
        latestImageButton.setVisibility(View.GONE);
        ourImageButton = (PushButton) findViewById(R.id.Capture_Btn_OurImage);
        ourImageButton.loadNormalAndPressed(R.drawable.our_fotodanz_btn_up, R.drawable.our_fotodanz_btn_dn);
        ourImageButton.setClickListener(this);
        flashButton = (PushButton) findViewById(R.id.Capture_Btn_Flash);
        flashButton.loadBitmaps(R.drawable.flash_btn_up, R.drawable.flash_btn_dn, R.drawable.flash_btn_gray);
        flashButton.setClickListener(this);
        switchCameraButton = (PushButton) findViewById(R.id.Capture_Btn_SwitchCamera);
        switchCameraButton.loadBitmaps(R.drawable.switch_camera_btn_up, R.drawable.switch_camera_btn_dn, R.drawable.switch_camera_btn_gray);
        switchCameraButton.setClickListener(this);
        cameraStateView = (ImageView) findViewById(R.id.Capture_Img_CameraState);
        cameraStateView.setVisibility(View.GONE);
        flashStateView = (ImageView) findViewById(R.id.Capture_Img_FlashState);
        flashStateView.setVisibility(View.GONE);
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera.getNumberOfCameras needs API level 9, so older systems keep only the back camera
        // and hide the switch button.
        if (Build.VERSION.SDK_INT>8){
            if (Camera.getNumberOfCameras()>1) {
                hasMultipleCameras = true;
                switchCameraButton.setVisibility(View.VISIBLE);
            } else {
                hasMultipleCameras = false;
                switchCameraButton.setVisibility(View.GONE);
            }
        } else {
            hasMultipleCameras = false;
            switchCameraButton.setVisibility(View.GONE);
        }
        recordButton = (SwitchButton) findViewById(R.id.Capture_Btn_Record);
        recordButton.loadBitmaps(R.drawable.capture_btn_up, R.drawable.capture_btn_dn, R.drawable.capture_btn_gray);
        recordButton.setStateListener(this);
        // The record button stays disabled until surfaceChanged finds the surface matching the
        // frame's aspect ratio and sets previewReady.
        if (!previewReady) recordButton.setEnabled(false);
        // Record length in milliseconds; toggleRecordTime switches it between 3000 and 5000.
        recordLimit = 3000;
        recordChronometer = (Chronometer) findViewById(R.id.record_chronometer);
        recordChronometer.setVisibility(View.INVISIBLE);
        recordChronometer.bringToFront();
        recordChronometer.setOnChronometerTickListener(new RecordTimerTickListener(this));
        gestureHandler = new GestureListener(this);
        gestureListenerView = (GestureListenerView) findViewById(R.id.Capture_View_GestureListener);
        gestureListenerView.unblock();
        gestureListenerView.setGestureListener(gestureHandler);
        shareClient = new PhotoShareClient();
        shareClient.attachListener(this);
        findViewById(R.id.Capture_More_Layout_Main).setVisibility(View.INVISIBLE);
        handler = new Handler();
        helpManager = new HelpDialog();
        helpManager.setListener(this);
        sensorLock = new Object();
        orientationSamples = new ArrayList<MotionSample>();
        lifecycleState = 2;
        zoomValue = 1;
        frameCount = 0;
        pendingStart = false;
        canceled.set(false);
        enableControls();
    }

    /**
     * While a take is recording the preview is left alone; otherwise the zoom overlay is reset and
     * the preview restarted, but only with camera permission on API 23 and later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        recordStarting = false;
        if (!recording) {
            lifecycleState = 3;
            canceled.set(false);
            if (Build.VERSION.SDK_INT<23 || (Build.VERSION.SDK_INT>=23 && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)) {
                zoomView.reset();
                startPreview();
                if (flashOn) flashStateView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recorder and preview are released only when no take is running, so a take in progress
     * carries on across the pause.
     */
    @Override
    protected void onPause() {
        recordStarting = false;
        if (!recording) {
            releaseRecorder();
            stopPreview();
            lifecycleState = 5;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleState = 6;
        unregisterSensor();
        super.onStop();
    }

    /**
     * Unregisters the sensor and the layout listener, recycles the button bitmaps and drops
     * references to views and listeners. Below API 16 the layout listener is removed through the
     * older method name.
     */
    @SuppressWarnings({"deprecation", "NewApi"})
    @Override
    public void onDestroy() {
        unregisterSensor();
        if (liveView!=null) {
            if (Build.VERSION.SDK_INT<16) liveView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else liveView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            liveView = null;
        }
        if (recordButton!=null) {
            recordButton.recycleBitmaps();
            recordButton = null;
        }
        if (albumButton!=null) {
            albumButton.recycleBitmaps();
            albumButton = null;
        }
        if (helpButton!=null) {
            helpButton.recycleBitmaps();
            helpButton = null;
        }
        if (latestImageButton!=null) latestImageButton.recycleBitmaps();
        latestImageButton = null;
        if (ourImageButton!=null) ourImageButton.recycleBitmaps();
        ourImageButton = null;
        if (flashButton!=null) flashButton.recycleBitmaps();
        flashButton = null;
        if (switchCameraButton!=null) switchCameraButton.recycleBitmaps();
        switchCameraButton = null;
        if (shareClient!=null) shareClient.detach();
        shareClient = null;
        if (gestureListenerView!=null) {
            gestureListenerView.release();
            gestureListenerView = null;
        }
        gestureHandler = null;
        if (shareClient!=null) shareClient= null;
        if (zoomView!=null) {
            zoomView.setZoomListener(null);
            zoomView = null;
        }
        if (orientationSamples!=null) orientationSamples.clear();
        orientationSamples = null;
        handler = null;
        sensorLock = null;
        helpManager = null;
        lifecycleState = 7;
        super.onDestroy();
    }

    /**
     * Request code 1 comes from launchEditor; whatever the result, frameCount returns to 0 so the
     * next take's frames are stored from index 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                frameCount = 0;
                break;
        }
    }
    
    /**
     * runOnUiThread runs the starter at once when already on the UI thread and posts it from any
     * other thread.
     */
    final void startPreview(){ runOnUiThread(new CameraStarter(this)); }

    final void stopPreview(){ runOnUiThread(new CameraStopper(this)); }

    /** The camera could not be opened: the preview stays off until the next resume tries again. */
    final void markCameraFailed() { lifecycleState = -1; }

    /** Sets the record chronometer back to zero, stopped and hidden, for the next take. */
    final void resetChronometer() {
        recordChronometer.stop();
        recordChronometer.setBase(SystemClock.elapsedRealtime());
        recordChronometer.setVisibility(View.INVISIBLE);
    }

    final void setCameraDisplayOrientation() { runOnUiThread(new CameraOrientationSetter(this)); }

    /** Called on the processing thread before decoding; the processing dialog covers the screen, so nothing changes. */
    final void expandFocusHeight() { }

    /**
     * Cancels and drops every timer task and timer, and the frame buffer; each Timer is also
     * purged so its queue no longer holds cancelled tasks.
     */
    final void cancelTimers() {
        frameBuffer = null;
        if (watchTask!=null) {
            watchTask.cancel();
            watchTask = null;
        }
        if (watchTimer!=null) {
            watchTimer.cancel();
            watchTimer.purge();
            watchTimer = null;
        }
        if (delayTask!=null) {
            delayTask.cancel();
            delayTask = null;
        }
        if (delayTimer!=null) {
            delayTimer.cancel();
            delayTimer.purge();
            delayTimer = null;
        }
        if (stopTask!=null) {
            stopTask.cancel();
            stopTask = null;
        }
        if (recordTimer!=null) {
            recordTimer.cancel();
            recordTimer.purge();
            recordTimer = null;
        }
    }

    /**
     * Attaches the preview to the new surface if a camera is open, ignoring an IOException, and
     * shows the introduction help once when it was requested at launch.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera!=null) camera.setPreviewDisplay(holder);
        } catch (IOException e) { }
        if (showHelpOnStart) {
            helpManager.show(this, R.string.help_introduction, -10);
            showHelpOnStart = false;
        }
    }

    /**
     * Enables recording only when the surface has the frame's aspect ratio, tested by
     * cross-multiplying instead of dividing: a 720 x 1280 frame on a 1080 x 1920 surface gives 720
     * * 1920 = 1280 * 1080 = 1,382,400. previewRunning ends up true whenever a camera is open.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            try {
                if (previewRunning) previewRunning = false;
            } catch (Exception e) {}
			try {
                previewRunning = true;
			} catch (Exception e) {}
            int areaFrame = frameWidth * height;
            int areaPreview = frameHeight * width;
            if (areaFrame == areaPreview) {
                recordButton.setEnabled(true);
                previewReady = true;
            }
        }
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera!=null && previewRunning) previewRunning = false;
    }
	
	/**
	 * Returns the open camera, or asks the UI thread to open one into a one-slot array.
	 * runOnUiThread runs the opener inline only when called on the UI thread, so only such a
	 * caller is sure to find the slot filled on return; elsewhere it may still be null.
	 */
	@SuppressLint("NewApi")
	public final Camera getCamera() {
        if (camera!=null) return camera;
		final Camera[] cameras = new Camera[1];
		runOnUiThread(new CameraOpener(this, cameras));
		return cameras[0];
	}

	/**
	 * Touches that reach the activity itself are not consumed.
	 */
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		return false;
	}
	
	/**
	 * Switches the limit between 3 and 5 seconds, announces it in a toast below the top of the
	 * preview and shows the matching timing image; any other value is left alone. The toast
	 * divides by 1000, so 5000 shows 5 seconds.
	 */
	final void toggleRecordTime() {
		switch (recordLimit) {
			case 3000: {
				recordLimit = 5000;
				Toast toast = Toast.makeText(getApplicationContext(), "Record time set to "+recordLimit/1000+" seconds", Toast.LENGTH_SHORT); 
				toast.setGravity(Gravity.TOP, 0, toastOffsetY);
				toast.show();
				timingButton.setImageBitmap(android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.time_5s_btn_dn));
				break;
			}
			case 5000: {
				recordLimit = 3000;
				Toast toast = Toast.makeText(getApplicationContext(), "Record time set to "+recordLimit/1000+" seconds", Toast.LENGTH_SHORT); 
				toast.setGravity(Gravity.TOP, 0, toastOffsetY);
				toast.show();
				timingButton.setImageBitmap(android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.time_3s_btn_dn));
				break;
			}
		}
	}
	
	/**
	 * Acts on the press itself and consumes it, so the timing toggle fires once per touch; other
	 * actions pass through unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
	        switch (v.getId()) {
            	case R.id.Capture_Btn_Timing:
            		toggleRecordTime();
            		break;
            	default: break;
            }
	        return true;
		}
		return false;
	}

	/**
	 * The flash button only flips flashOn and its indicator, with the torch following through
	 * setTorch. Switching camera flips cameraFacing, disables the flash button for the front
	 * camera when flash and torch are supported, and restarts the preview when camera permission
	 * is held on API 23 and later.
	 */
	@Override
	public void onBtnClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.Capture_Btn_Album: {
                // The more panel is closed before leaving for the album, whose help is offered
                // only on the first visit.
                moreButton.switchOffWithSound();
                intent = new Intent();
                intent.setClass(getApplicationContext(), AlbumActivity.class);
                intent.putExtra("ShowHelp", showAlbumHelp);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                showAlbumHelp = false;
                break;
            }
            case R.id.Capture_Btn_LatestImage: {
                shareClient.fetchLatestPhotos();
                break;
            }
            case R.id.Capture_Btn_Flash:
                if (flashOn) {
                    flashOn = false;
                    flashStateView.setVisibility(View.GONE);
                } else {
                    flashOn = true;
                    flashStateView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.Capture_Btn_SwitchCamera:
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (flashSupported && torchSupported) {
                        flashButton.setEnabled(false);
                        flashStateView.setVisibility(View.GONE);
                    }
                    cameraStateView.setVisibility(View.VISIBLE);
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                } else {
                    if (flashSupported && torchSupported) {
                        flashButton.setEnabled(true);
                        if (flashOn) flashStateView.setVisibility(View.VISIBLE);
                    }
                    cameraStateView.setVisibility(View.GONE);
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                }
                if (Build.VERSION.SDK_INT<23 || (Build.VERSION.SDK_INT>=23 && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)) {
                    stopPreview();
                    startPreview();
                }
                break;
            case R.id.Capture_Btn_OurImage: {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppPaths.ourImageUrl)));
                break;
            }
        }
	}
	
	/**
	 * Posts a torch change only when an open back camera supports flash and torch and the user has
	 * turned the flash on.
	 */
	public final void setTorch(boolean on) {
		if (camera!=null && flashSupported && torchSupported && flashOn && (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)) runOnUiThread(new FlashToggler(this, on));
	}
	
	/**
	 * Help opens the help dialog; More announces the current limit, shows the matching timing
	 * image and raises the more panel; Record starts the take sequence.
	 */
	@Override
	public void onToggleOn(View view) {
		switch( view.getId() ) {
			case R.id.Capture_Btn_Help: {
				helpManager.show(this, R.string.help_capture_plus, 0);
				break;
			}
			case R.id.Capture_Btn_More: {
				Toast toast = Toast.makeText(getApplicationContext(), "Record time set to "+recordLimit/1000+" seconds", Toast.LENGTH_SHORT); 
				toast.setGravity(Gravity.TOP, 0, toastOffsetY);
				toast.show();
				switch (recordLimit) {
					case 3000: timingButton.setImageBitmap(android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.time_3s_btn_dn)); break;
					case 5000: timingButton.setImageBitmap(android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.time_5s_btn_dn)); break;
				}
				View more = findViewById(R.id.Capture_More_Layout_Main);
				more.setVisibility(View.VISIBLE);
				more.bringToFront();
				break;
			}
			case R.id.Capture_Btn_Record: {
                // On API 23 and later, a missing camera, audio or storage permission makes the
                // record toggle do nothing.
                if ((Build.VERSION.SDK_INT>=23 && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) ||
                        (Build.VERSION.SDK_INT>=23 && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) ||
                        (Build.VERSION.SDK_INT>=23 && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)) {}
                else {
                    // Controls and gestures are locked for the take, and the focus task is
                    // scheduled one second later.
                    moreButton.switchOff(false);
                    setControlsEnabled(false);
                    gestureListenerView.block();
                    try {
                        // An existing Timer is reused, and the task is only recreated together
                        // with a new Timer; scheduling a task that already ran or was cancelled
                        // throws IllegalStateException, which drops the timer so the next toggle
                        // builds both afresh.
                        if (delayTimer==null) {
                            delayTimer = new java.util.Timer();
                            delayTask = new FocusTimerTask(this);
                        }
                        delayTimer.schedule(delayTask, 1000);
                    } catch (IllegalStateException e) {
                        Log.e("CaptureActivity", e.getMessage());
                        if (delayTimer!=null) {
                            delayTimer.cancel();
                            delayTimer = null;
                        }
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), "Hold camera steady!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, toastOffsetY);
                    toast.show();
                }
				break;
			}
		}
	}	
	
	/**
	 * Switching record off is ignored while a take is starting. During a take, the end timer is
	 * cancelled and the end task runs at once on this thread, stopping the clip before its limit;
	 * gestures are then unblocked.
	 */
	@Override
	public void onToggleOff(View view) {
		switch( view.getId() ) {
			case R.id.Capture_Btn_More:
				findViewById(R.id.Capture_More_Layout_Main).setVisibility(View.INVISIBLE);
				break;
			case R.id.Capture_Btn_Record:
				if (recordStarting) return;
				if (recording && recordTimer!=null) {
					recordTimer.cancel();
					stopTask.run();
				}
				gestureListenerView.unblock();
				break;
		}
	}
	
	/**
	 * Enables flash only for a back camera with torch support and camera switching only with more
	 * than one camera; the record button is not changed here.
	 */
	final void enableControls() {
        moreButton.setEnabled(true);
		albumButton.setEnabled(true);
		helpButton.setEnabled(true);
		if (flashSupported && torchSupported && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) flashButton.setEnabled(true);
		if (hasMultipleCameras) switchCameraButton.setEnabled(true);
	}
	
	/**
	 * moreButton, albumButton and helpButton are disabled in every case. With activating true the
	 * flash, switch and record buttons are disabled too; with false only the flash and switch
	 * buttons that enableControls would enable are, and the record button is left as it is.
	 */
	private void setControlsEnabled(final boolean activating) {
		moreButton.setEnabled(false);
        albumButton.setEnabled(false);
        helpButton.setEnabled(false);
        if (activating) {
        	flashButton.setEnabled(false);
			switchCameraButton.setEnabled(false);
			recordButton.setEnabled(false);
    	} else {
    		if (flashSupported && torchSupported && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) flashButton.setEnabled(false);
    		if (hasMultipleCameras) switchCameraButton.setEnabled(false);
    	}
	}

	/**
	 * Does its work once per layoutDone reset, after setupVideoProfile has set the frame size;
	 * until then, or while the middle area has no size, it returns and waits for a later pass.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		if (layoutDone==true || frameWidth==0 || frameHeight==0) return;
		// A null flash-mode list means no flash, and torch support needs the torch mode in that
		// list. maxZoom is kept at least 1 so the zoom overlay has a range.
		if (camera!=null) {
            Camera.Parameters parameters = camera.getParameters();
			List<String> flashModes;
			flashModes = parameters.getSupportedFlashModes();
			zoomSupported = parameters.isZoomSupported();
			if (zoomSupported) maxZoom = Math.max(parameters.getMaxZoom(), 1);
			if (flashModes!=null) {
				flashSupported = true;
				torchSupported = flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				flashSupported = torchSupported = false;
			}
			if (flashSupported && torchSupported) flashButton.setVisibility(View.VISIBLE);
			else flashButton.setVisibility(View.GONE);
			// The switch back from the front camera checks torchSupported before this pass has the
			// back camera's answer, so the flash button comes back here.
			if (flashSupported && torchSupported && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				flashButton.setEnabled(true);
				if (flashOn) flashStateView.setVisibility(View.VISIBLE);
			}
		}
		RelativeLayout background = (RelativeLayout) findViewById(R.id.Capture_MiddleArea_Layout);
		int availableWidth = background.getWidth(), availableHeight = background.getHeight();
		if (availableWidth==0 || availableHeight==0) return;
		// The preview keeps the frame's aspect ratio across the full available width. newHeight is
		// frameHeight * availableWidth / frameWidth with the low bit cleared to keep it even: a
		// 720 x 1280 frame in a 1080 x 1500 area gives 1920.
		int scaledFrame = frameHeight * availableWidth;
		int scaledSpec = frameWidth * availableHeight;
		int newHeight, topMargin;
		boolean fullScreen = false;
		// This branch means the fitted preview is at least as tall, relative to its width, as the
		// area. Its height-to-width ratio in tenths, 19200 / 1080 = 17 in the example, selects
		// full screen at 17 or more.
		if (scaledFrame>=scaledSpec) {
			newHeight = (((frameHeight * availableWidth) / frameWidth) & 0xfffffe);
			int newRatio100 = (int)((float)(newHeight * 10) / (float)(availableWidth));
			if (newRatio100>=17) fullScreen = true;
		} else {
			 newHeight = (((frameHeight * availableWidth) / frameWidth) & 0xfffffe);
		}
		// Top and bottom margins centre the preview, with any odd pixel going to the bottom; they
		// turn negative when the preview is taller than the area, giving -210 on each side for
		// 1920 rows in 1500.
		topMargin = (availableHeight - newHeight) / 2;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) liveView.getLayoutParams();
		layoutParams.setMargins(0, topMargin, 0, availableHeight - newHeight - topMargin);
		liveView.setLayoutParams(layoutParams);
		liveView.requestLayout();
		// In full screen the zoom overlay covers the whole middle area, the top and bottom bars
		// are raised above the preview and toasts ignore the preview margin; otherwise the overlay
		// shares the preview's margins.
		if (fullScreen) {
			layoutParams = new RelativeLayout.LayoutParams(background.getLayoutParams());
			layoutParams.setMargins(0, 0, 0, 0);
    		zoomView.setLayoutParams(layoutParams);
    		findViewById(R.id.Capture_TopArea_Layout).bringToFront();
    		findViewById(R.id.Capture_BottomArea_Layout).bringToFront();
    		topMargin = 0;
		} else {
			zoomView.setLayoutParams(layoutParams);
		}
		zoomView.requestLayout();
		zoomView.setMaxZoom(maxZoom);
		zoomView.refresh();
		// Toasts sit 20 dp below the top of the visible preview.
		toastOffsetY = topMargin + findViewById(R.id.Capture_MiddleArea_Layout).getTop() + ImageUtils.dpToPx(20, this);
		// The surface callbacks are attached only now, so surfaceCreated and surfaceChanged see a
		// known frame size and a sized preview.
		surfaceHolder = liveView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Stops later layout passes from repeating this work until setupVideoProfile or onStart
		// clears the flag.
		layoutDone = true;
        if (zoomSupported && !recording) {
            Toast toast = Toast.makeText(getApplicationContext(), "Pinch-out for zooming", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, toastOffsetY);
            toast.show();
        }
	}

	@Override
	public final void onStateChanged(int index) {}

	/**
	 * Reacts to status codes from the share client: 12 opens resource as a web page, -1, 8 and 13
	 * show an alert with a matching message, and other codes are ignored.
	 */
	@Override
	public final void onStatus(int status, String resource) {
        Intent intent;
		switch (status) {
		    case 12: {
		    	intent = new Intent(Intent.ACTION_VIEW);
		    	// The stock browser is asked for first.
		    	intent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
		    	intent.setData(Uri.parse(resource));
		    	try {
		    		startActivity(intent);
		    	} catch (ActivityNotFoundException e) {
		    		// Without the stock browser, any browser shows the page.
		    		intent.setComponent(null);
		    		startActivity(intent);
		    	}
		    	break;
		    }
		    case -1:
		    case 8:
		    case 13: {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle("fotodanz+");
				switch (status) {
					case -1:
						dialog.setMessage("Connectivity error or no connectivity!");
						break;
					case 8:
						dialog.setMessage("Connectivity error!");
						break;
					case 13:
						dialog.setMessage("Get latest fotodanz page failed!");
						break;
				}
		        dialog.setPositiveButton("OK", null);
				dialog.setCancelable(true);
				dialog.create().show();
	            break;
            }
 		}	
	}

	/**
	 * Turns the help toggle off again when the help dialog reports completion.
	 */
	@Override
	public final void onComplete() { helpButton.switchOff(false); }

	/**
	 * Applies the zoom index chosen on the overlay when the camera supports zoom; zoomValue
	 * follows the choice whenever a camera is open.
	 */
	@Override
	public final void onIndexSelected(int index) {
		if (camera!=null) {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.isZoomSupported()) {
				parameters.setZoom(index);
				camera.setParameters(parameters);
			}
			zoomValue = index;
		}
	}

	/**
	 * Setting canceled first makes a running decodeFrames loop stop on its next pass.
	 */
	@Override
	public void onBackPressed() {
		canceled.set(true);
		super.onBackPressed();
	}

	/**
	 * Acts only while registered; the flag is cleared before unregistering so onSensorChanged
	 * drops events still arriving, and both references are dropped so registerSensor looks them up
	 * again.
	 */
	final void unregisterSensor() {
		if (sensorRegistered && rotationSensor!=null) {
			sensorRegistered = false;
			try {
				if (sensorManager!=null) sensorManager.unregisterListener(this, rotationSensor);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
			sensorManager = null;
			rotationSensor = null;
		}
	}
	
	/**
	 * Stores the first three rotation-vector values, the x, y and z parts, under sensorLock; after
	 * onDestroy the list is null and events are dropped.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (sensorRegistered && event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			synchronized (sensorLock) {
                if (orientationSamples!=null) orientationSamples.add(new MotionSample(this, event.values[0], event.values[1], event.values[2]));
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * When the recorder reaches recordLimit it is stopped from this callback, the take is marked
	 * over and the finishing steps run on the UI thread; the chronometer is hidden 800 ms later
	 * while the handler still exists. A failing stop leaves recording set and skips both.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED: {
                Log.v("VIDEOCAPTURE", "Maximum Duration Reached");
                try {
                    mr.stop();
                    recording = false;
                    runOnUiThread(new RecordingFinisher(this));
                    if (handler != null)
                        handler.postDelayed(new ChronometerHideScheduler(this), 800L);
                } catch (Exception e) {
                }
                break;
            }
        }
	}

	/**
	 * Makes sure the timers and tasks exist, unlocks the camera for the recorder and configures a
	 * MediaRecorder; returns false, after releasing any half-built recorder, when a step fails.
	 */
	@SuppressLint("NewApi")
	final boolean prepareRecorder() {
		if (watchTimer==null) watchTimer = new java.util.Timer();
		if (recordTimer==null) recordTimer = new java.util.Timer();
		if (watchTask==null) watchTask = new RecordingWatchTask(this);
		if (stopTask==null) stopTask = new RecordingEndTask(this);
		if (delayTask==null) delayTask = new FocusTimerTask(this);
		liveView.setVisibility(View.VISIBLE);
        zoomView.setVisibility(View.VISIBLE);
		recording = false;
		if (camera==null) camera = getCamera();
		try {
			// The camera must be unlocked before MediaRecorder.setCamera can use it; an autofocus
			// or unlock failure ends preparation before any recorder is built.
			camera.autoFocus(null);
			camera.unlock();
			recording = false;
		} catch (Exception e) {
			Log.e("CaptureActivity", e.getMessage());
            return false;
		}
		try {
		    // The calls follow the recorder's required order: camera and sources first, then the
		    // profile, which sets format and encoders, then limits, listener and output, and
		    // prepare last.
		    mediaRecorder = new android.media.MediaRecorder();
		    mediaRecorder.setCamera(camera);
		    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		    mediaRecorder.setProfile(camcorderProfile);
		    // This limit is what raises onInfo with max duration reached when the clip hits
		    // recordLimit.
		    mediaRecorder.setMaxDuration(recordLimit);
		    mediaRecorder.setOnInfoListener(this);
		    // 15 fps matches the factor in scaledDuration and the 66666 µs gap in decodeFrames.
		    mediaRecorder.setVideoFrameRate(15);
		    mediaRecorder.setOutputFile(AppPaths.tempDir + "capture.mp4");
		    // The hint rotates playback by 90 degrees for the back camera and 270 for the front
		    // one.
		    if (cameraFacing==Camera.CameraInfo.CAMERA_FACING_BACK) mediaRecorder.setOrientationHint(90);
		    else mediaRecorder.setOrientationHint(270);
		    mediaRecorder.setPreviewDisplay(liveView.getHolder().getSurface());
		    mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.e("CaptureActivity", e.getMessage());
			releaseRecorder();
			return false;
		} catch (IOException e) {
			Log.e("CaptureActivity", e.getMessage());
			releaseRecorder();
			return false;
		}
		return true;		
	}

	/**
	 * Stops the recorder only during a take, logging any failure, then detaches the preview,
	 * resets and releases it; recording is cleared even when no recorder exists.
	 */
	final void releaseRecorder() {
		if (mediaRecorder!=null) {
			try {
                if (recording) mediaRecorder.stop();
            } catch (Exception e) {
                Log.e("CaptureActivity", e.getMessage());
            }
			mediaRecorder.setPreviewDisplay(null);
            mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
        recording = false;
	}

}
