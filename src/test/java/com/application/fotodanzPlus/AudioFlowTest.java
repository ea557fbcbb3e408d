/*
 * Drives AudioActivity, and the album's playback of what it saves, under Robolectric with a shadow
 * microphone and media player. Each test starts from a one-animation album with no take in tempDir
 * and no saved sound. The microphone gives 22050 bytes, a quarter second at 88200 bytes per
 * second, then reads empty. record() taps record, waits until the take's WAV holds its 44-byte
 * header plus those bytes, and taps again; the tests then check the header, playback, save,
 * cancel, a sound that can't be opened, and the recorder's own limit.
 */
package com.application.fotodanzPlus;

import static com.application.common.WallpaperTest.apng;
import static com.application.common.WallpaperTest.waitFor;
import static com.application.fotodanzPlus.CaptureFlowTest.idle;
import static com.application.fotodanzPlus.CaptureFlowTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.application.common.AppPaths;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The sound of an album animation: record, play and save it, the album's playback, cancel, and the recorder's limit. */
@RunWith(RobolectricTestRunner.class)
public class AudioFlowTest {
    /**
     * The take being recorded; after Save it is gone and saved has its length, and after Cancel it
     * is simply gone.
     */
    private final File take = new File(AppPaths.tempDir, "fotodanz.wav");
    /**
     * Named as the animation with .wav, in audioDir, which is where the album also finds its
     * page's sound.
     */
    private final File saved = new File(AppPaths.audioDir, "FD20240101_000001.wav");

    @Before
    public void setUp() {
        for (File f : new File(AppPaths.albumDir).listFiles()) f.delete();
        apng(AppPaths.albumDir + "FD20240101_000001.png", "g1", 4, 2, 0xFFFF0000, 0xFF00FF00);
        take.delete();
        saved.delete();
        // Every source reports 500 ms, so idling 600 ms lets playback finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // the microphone gives a quarter of a second, then nothing more
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Bytes the microphone still has; each read takes up to size of them.
            int left = 22050;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, left);
                Arrays.fill(data, offset, offset + n, (byte) 7);
                left -= n;
                // Once empty it sleeps 5 ms per read, so a read loop waits instead of getting 0
                // back at once, over and over.
                if (n == 0) SystemClock.sleep(5);
                return n;
            }
        });
    }

    private static AudioActivity open() {
        // The screen is opened for one animation, named by its file name.
        Intent intent = new Intent().putExtra("AnimationFileName", "FD20240101_000001.png");
        ActivityController<AudioActivity> controller = Robolectric.buildActivity(AudioActivity.class, intent).setup();
        // Idling runs the work the screen posts on opening, such as starting to play a saved
        // sound.
        idle();
        return controller.get();
    }

    /** Records until the microphone's quarter second is written, then stops. */
    private static void record(AudioActivity activity, File take) throws Exception {
        tap(activity.recordButton);
        // 44 is the WAV header; the size reaches 44 + 22050 only once all the microphone's bytes
        // are written.
        waitFor(() -> take.length() == 44 + 22050);
        tap(activity.recordButton);
    }

    /**
     * WAV fields are little-endian while readInt reads big-endian, hence the byte swap.
     */
    private static int le32(RandomAccessFile f, long at) throws Exception {
        f.seek(at);
        return Integer.reverseBytes(f.readInt());
    }

    @Test
    public void recordPlayAndSaveWriteTheSoundBesideTheAnimation() throws Exception {
        AudioActivity activity = open();
        // There is nothing to play before a take exists.
        assertFalse(activity.playbackButton.isEnabled());
        record(activity, take);
        try (RandomAccessFile wav = new RandomAccessFile(take, "r")) {
            byte[] riff = new byte[4];
            wav.readFully(riff);
            assertEquals("RIFF", new String(riff, "US-ASCII"));
            // Offset 4 holds the size after the first 8 bytes: 36 header bytes plus 22050 of data.
            // Offset 24 is the sample rate, 44100, and offset 40 is the data size.
            assertEquals(36 + 22050, le32(wav, 4));
            assertEquals(44100, le32(wav, 24));
            assertEquals(22050, le32(wav, 40));
        }
        assertTrue(activity.playbackButton.isEnabled());

        tap(activity.playbackButton);
        // While the take plays, record is disabled.
        assertTrue(activity.isPlaying.get());
        assertFalse(activity.recordButton.isEnabled());
        // 600 ms passes the 500 ms length, so completion turns isPlaying off and enables record
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(activity.isPlaying.get());
        assertTrue(activity.recordButton.isEnabled());

        tap(activity.findViewById(R.id.Audio_Btn_Save));
        assertTrue(activity.isFinishing());
        assertFalse(take.exists());
        assertEquals(44 + 22050, saved.length());
        // the next visit finds it and plays it at once, and so does the album with its page
        assertTrue(open().isPlaying.get());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        waitFor(() -> album.audioPlaying.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(album.audioPlaying.get());
    }

    @Test
    public void aSoundThatCannotBeOpenedCrashesNeitherItsScreenNorTheAlbum() throws Exception {
        // An empty saved file makes both the screen and the album try to play it, and the media
        // player throws an IOException for that source.
        saved.createNewFile();
        ShadowMediaPlayer.addException(DataSource.toDataSource("file://" + saved.getPath()), new IOException("unreadable"));
        assertFalse(open().isPlaying.get());
        assertFalse(Robolectric.buildActivity(AlbumActivity.class).setup().get().audioPlaying.get());
    }

    @Test
    public void cancelDeletesTheTake() throws Exception {
        AudioActivity activity = open();
        record(activity, take);
        assertTrue(take.exists());
        tap(activity.findViewById(R.id.Audio_Btn_Cancel));
        assertTrue(activity.isFinishing());
        assertFalse(take.exists());
        assertFalse(saved.exists());
    }

    @Test
    public void theRecorderStopsItselfAtItsLimit() throws Exception {
        // a microphone that always has more to give
        ShadowAudioRecord.clearSource();
        AudioActivity activity = open();
        tap(activity.recordButton);
        waitFor(() -> activity.playbackButton.isEnabled());
        // With no source set, the microphone keeps giving data until the recorder stops at
        // MAX_RECORD_MS: 88200 bytes per second (44100 Hz times 2 bytes) for each whole second,
        // plus the header.
        assertEquals(44 + AudioActivity.MAX_RECORD_MS / 1000 * 88200, take.length());
        // A take cut at the limit can be saved like one that was stopped by hand.
        assertTrue(activity.findViewById(R.id.Audio_Btn_Save).isEnabled());
    }
}
