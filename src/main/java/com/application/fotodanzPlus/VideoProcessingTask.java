/*
 * Decodes the recorded capture file frame by frame into an off-screen surface through the
 * activity, then runs ImageManager's processor over the frames while moving a progress dialog. At
 * the end it either resets after a cancel or opens the editor. onPreExecute schedules the torch to
 * turn off and makes the dialog. doInBackground does the decoding and processing. onPostExecute
 * hides the capture UI. The canceled flag set by the dialog's back press is checked between steps.
 */
package com.application.fotodanzPlus;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.application.common.AppPaths;
import com.application.common.CodecOutputSurface;
import com.application.common.ImageManager;

final class VideoProcessingTask extends AsyncTask {
    final CaptureActivity activity;
    /**
     * Stays null when the video size is unknown, so every use checks it first.
     */
    ProcessingDialog progressDialog;
    /**
     * Created in doInBackground and released on each of its paths.
     */
    CodecOutputSurface renderer;

    VideoProcessingTask(CaptureActivity activity) {
        super();
        this.progressDialog = null;
        this.renderer = null;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The torch goes off 300 ms after processing begins.
        new Handler().postDelayed(new TorchOffRunnable(this), 300);
        // The dialog is made only when both video dimensions are non-zero.
        if(this.activity.videoHeight != 0 && this.activity.videoWidth != 0) {
            this.progressDialog = new ProcessingDialog(this.activity, this.activity.activityContext, "Processing capture...");
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        int lastProgress = 0;
        int index;
        int count;
        MediaExtractor extractor = new MediaExtractor();
        MediaFormat format = null;
        String mime = "";
        MediaCodec codec = null;
        try {
            extractor.setDataSource(AppPaths.captureDir + "capture.mp4");
            count = extractor.getTrackCount();
            index = 0;
            // The first track whose MIME type contains "video/" is selected, and the search stops
            // there.
            while(index < count) {
                format = extractor.getTrackFormat(index);
                mime = format.getString(MediaFormat.KEY_MIME);
                if(mime.contains("video/")) {
                    extractor.selectTrack(index);
                    break;
                }

                ++index;
            }

            // The decoder renders into this surface, which is sized to the recorded video.
            this.renderer = new CodecOutputSurface(this.activity.videoWidth, this.activity.videoHeight);
            Surface surface = this.renderer.getSurface();
            codec = MediaCodec.createDecoderByType(mime);
            // The decoder is configured with the selected track's format and outputs to the
            // renderer's surface.
            codec.configure(format, surface, null, 0);
        }
        catch(Exception e) {
            Log.e("CaptureActivity", e.toString());
            if(codec != null) {
                codec.stop();
                codec.release();
            }

            extractor.release();
            if(this.renderer != null) {
                this.renderer.release();
            }

            return null;
        }

        // The dialog is shown on the UI thread because this method runs on a worker thread.
        this.activity.runOnUiThread(new ProgressDialogShower(this));
        this.activity.expandFocusHeight();
        try {
            codec.start();
            // The activity's decodeFrames reads, decodes and stores the frames, and it is given
            // the dialog so it can report progress.
            this.activity.decodeFrames(extractor, codec, this.renderer, this.progressDialog);
        }
        catch(Exception e) {
            Log.e("CaptureActivity", e.toString());
            codec.stop();
            codec.release();
            extractor.release();
            this.renderer.release();
            return null;
        }

        codec.stop();
        codec.release();
        extractor.release();
        this.renderer.release();
        // zoomSteps starts equal to the number of decoded frames.
        this.activity.zoomSteps = this.activity.frameCount;
        // Processing needs more than 4 frames and no cancel. For example, a 4-frame capture skips
        // straight to cleanup.
        if(!this.activity.canceled.get() && this.activity.frameCount > 4) {
            ImageManager.endAddFrames(this.activity.frameCount);
            // endAddFrames receives the full count. Both counts then drop by one, so 10 decoded
            // frames are processed as indexes 0 to 8.
            --this.activity.frameCount;
            --this.activity.zoomSteps;
            boolean backCamera = this.activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;

            ImageManager.initProcessor();
            index = 0;
            // The flag is checked before each frame, so a back press stops processing after the
            // current frame.
            while(index < this.activity.frameCount && !this.activity.canceled.get()) {
                ImageManager.processFrame(index, backCamera);
                // frame processing fills the last 30% of the progress bar
                count = index * 30 / this.activity.frameCount;
                // Integer division makes the bar move in steps. With frameCount 9, index 2 gives 6
                // and index 3 gives 10, a step of 4.
                int step = count - lastProgress;
                if(step != 0 && this.progressDialog != null) {
                    this.progressDialog.incrementProgressBy(step);
                }

                ++index;
                lastProgress = count;
            }

            // The value returned when the processor is released is stored as frameBrightnessOK.
            this.activity.frameBrightnessOK = ImageManager.releaseProcessor();
            // If the run was cancelled during processing, ImageManager's data is discarded.
            if(this.activity.canceled.get()) {
                ImageManager.destroy();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The zoom control and chronometer are hidden in every outcome, each only if it exists.
        if(this.activity.zoomView != null) {
            this.activity.zoomView.setVisibility(View.INVISIBLE);
        }

        if(this.activity.recordChronometer != null) {
            this.activity.recordChronometer.setVisibility(View.INVISIBLE);
        }

        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        this.progressDialog = null;
        // After a cancel, the flag is cleared so the next run starts fresh.
        if(this.activity.canceled.get()) {
            this.activity.canceled.set(false);
            // As on the way back from the editor, so the next capture saves frames from index 0.
            this.activity.frameCount = 0;
            // Below SDK 23 the permission counts as granted. The preview is restarted only when a
            // camera is held.
            if((Build.VERSION.SDK_INT >= 23 ? ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED : true)) {
                if(this.activity.camera != null) {
                    this.activity.stopPreview();
                    this.activity.startPreview();
                }
            }
        }
        else {
            // Any run that was not cancelled ends by opening the editor.
            this.activity.launchEditor();
        }
    }
}
