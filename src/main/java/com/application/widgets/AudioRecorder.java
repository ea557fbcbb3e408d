/*
 * Calls are expected in the order create, the setters, prepare, start, stopRecording and then
 * release. prepare opens the AudioRecord and the output file, then writes a header with zero
 * sizes. start launches a thread that runs run(), which appends samples at the file pointer and
 * counts them in dataSize. stopRecording joins that thread and then rewrites the header with the
 * final count. The volatile recording flag is the only state that both threads change while the
 * writer thread runs.
 */
package com.application.widgets;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file of 16-bit mono PCM written from an AudioRecord (the
 * uncompressed form, the only one the sound screen asks for). prepare and start never
 * throw: without a microphone (or its permission) nothing is recorded and no file is made.
 * When the maximum duration is reached the recording stops and the info listener gets
 * MEDIA_RECORDER_INFO_MAX_DURATION_REACHED on the main thread.
 */
public class AudioRecorder implements Runnable
{
    /**
     * At 16-bit mono, one second is 44100 * 2 = 88200 bytes; run and writeHeader both rely on this
     * figure.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * RIFF chunk header (12) + fmt chunk (24) + data chunk header (8); the samples start at this
     * offset.
     */
    private static final int HEADER_SIZE = 44;

    /**
     * The limit is detected on the writer thread, so the listener call is posted to the main
     * thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String outputPath;
    private MediaRecorder.OnInfoListener infoListener;
    private int maxDuration;
    private AudioRecord audioRecord;
    private RandomAccessFile file;
    private Thread thread;
    /**
     * Cleared by the caller in finish and by the writer thread itself once the limit is reached.
     */
    private volatile boolean recording;
    private long dataSize;

    private AudioRecorder() { }

    public static AudioRecorder create(boolean compressed) { return new AudioRecorder(); }

    public void setOutputPath(String path) { outputPath = path; }

    public void setOnInfoListener(MediaRecorder.OnInfoListener listener) { infoListener = listener; }

    /** In milliseconds; 0 records until stopped. */
    public void setMaxDuration(int ms) { maxDuration = ms; }

    public void prepare()
    {
        try
        {
            // The buffer is at least 8820 bytes, which is 0.1 s of audio (8820 / 88200).
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("no microphone");
            file = new RandomAccessFile(outputPath, "rw");
            // Truncates whatever an earlier recording left at this path.
            file.setLength(0);
            writeHeader();
        }
        catch (Exception e)
        {
            Log.e("AudioRecorder", "prepare: " + e);
            // release nulls file, so a later start does nothing.
            release();
        }
    }

    public void start()
    {
        try
        {
            // file is non-null only after prepare fully succeeded.
            if (file != null)
            {
                audioRecord.startRecording();
                recording = true;
                thread = new Thread(this, "AudioRecorder");
                thread.start();
            }
        }
        catch (Exception e)
        {
            Log.e("AudioRecorder", "start: " + e);
        }
    }

    /** Writes the samples until stopped or the maximum duration is reached. */
    @Override
    public void run()
    {
        byte[] buffer = new byte[SAMPLE_RATE / 5];
        // The long cast avoids int overflow: 30000 ms gives 30000 * 44100 * 2 / 1000 = 2646000
        // bytes, but the intermediate product 2646000000 exceeds the int range. With the default
        // maxDuration of 0, maxBytes is 0 and there is no limit.
        long maxBytes = (long) maxDuration * SAMPLE_RATE * 2 / 1000;
        try
        {
            while (recording)
            {
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n <= 0) continue;
                // Trims the last chunk so the data ends exactly at the limit. With a 441000-byte
                // limit (5000 ms), dataSize 437000 and n 8820, n becomes 4000.
                if (maxBytes > 0 && dataSize + n >= maxBytes) n = (int) (maxBytes - dataSize);
                file.write(buffer, 0, n);
                dataSize += n;
                if (maxBytes > 0 && dataSize >= maxBytes)
                {
                    // The loop ends after this pass, but the AudioRecord keeps capturing until
                    // finish stops it.
                    recording = false;
                    if (infoListener != null) handler.post(new Runnable()
                    {
                        public void run() { infoListener.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0); }
                    });
                }
            }
        }
        catch (IOException e)
        {
            Log.e("AudioRecorder", "write: " + e);
            recording = false;
        }
    }

    /** Ends the recording and completes the file. Throws IllegalStateException if none was started. */
    public void stopRecording()
    {
        // finish nulls thread, so a second call throws as well.
        if (thread == null) throw new IllegalStateException("not recording");
        finish();
        try
        {
            // Run after the join so that dataSize is final; the seek at the end of writeHeader
            // leaves the pointer after the data.
            writeHeader();
        }
        catch (IOException e)
        {
            Log.e("AudioRecorder", "stop: " + e);
        }
    }

    public void release()
    {
        finish();
        // finish has already joined the writer thread, so no read is in progress when the
        // AudioRecord is released.
        if (audioRecord != null) audioRecord.release();
        audioRecord = null;
        try
        {
            if (file != null) file.close();
        }
        catch (IOException e)
        {
            Log.e("AudioRecorder", "release: " + e);
        }
        file = null;
    }

    private void finish()
    {
        recording = false;
        if (thread != null)
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            thread = null;
            audioRecord.stop();
        }
    }

    /** The RIFF/WAVE header for the samples written so far. */
    private void writeHeader() throws IOException
    {
        file.seek(0);
        file.writeBytes("RIFF");
        // RandomAccessFile writes big-endian values, while WAV fields are little-endian, hence
        // reverseBytes. The RIFF size is the file length minus 8.
        file.writeInt(Integer.reverseBytes((int) (36 + dataSize)));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        // Audio format 1 means PCM; the next field is the channel count of 1.
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        // Byte rate is 88200; it is followed by a block align of 2 bytes and 16 bits per sample.
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        file.writeShort(Short.reverseBytes((short) 2));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes((int) dataSize));
        file.seek(HEADER_SIZE + dataSize);
    }
}
