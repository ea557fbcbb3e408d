/*
 * Covers the album's wallpaper button and the live-wallpaper playback. apng() writes small
 * animations with the app's encoder, FrameCanvas records which colours the players draw, and
 * waitFor() pumps the main looper until the awaited drawing or messaging has happened. The first
 * test follows the button from its confirmation dialog either to the wallpaper chooser or to a
 * broadcast for an already running service. The second drives an engine through create, surface
 * change and visibility, then reloads it by broadcast. The third checks that a player's timer
 * stops ticking after a reload and a stop.
 */
package com.application.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.application.fotodanzPlus.AlbumActivity;
import com.application.fotodanzPlus.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The album's Wallpaper button and the live wallpaper that plays its animation. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    public static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

    /** A canvas that keeps the first pixel of the last int[] bitmap drawn: the players draw frames so. */
    public static class FrameCanvas extends Canvas {
        /**
         * A set, so repeated draws of one frame count once; the tests only check membership.
         */
        public final Set<Integer> seen = new HashSet<>();

        @Override
        public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int w, int h, boolean alpha, Paint p) {
            // offset is the frame's top-left pixel. apng() puts its white marker at the top right,
            // so the recorded value stays the frame's colour.
            seen.add(colors[offset]);
        }
    }

    /** An animation written by the app's encoder: one w x h frame per colour, the first with a white top-right pixel. */
    public static File apng(String path, String guid, int w, int h, int... colors) {
        new File(path).getParentFile().mkdirs();
        // Each call writes a complete file: initialize, start, one addFrame per colour, then
        // finish.
        AnimationEncoder enc = new APNGEncoder(null, path, 50);
        enc.initialize();
        enc.start(guid);
        enc.setDelay(0);
        for (int c : colors) {
            int[] px = new int[w * h];
            Arrays.fill(px, c);
            // The test compares colours rather than positions, so any later frame with the first
            // colour also gets the marker; with w = 4 the marker sits at index 3.
            if (c == colors[0]) px[w - 1] = WHITE;
            assertTrue(enc.addFrame(w, h, px, 0, 0));
        }
        assertTrue(enc.finish(null, null));
        return new File(path);
    }

    /** Runs the main looper until the condition holds (at most 30 s, for a loaded machine). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of 20 ms bound the wait to 30 s. Idling in each round runs whatever
        // background threads posted to the main looper.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a timeout fails here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Presses the positive button of the latest dialog, then idles so the work the click posted
     * runs.
     */
    private static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void albumButtonWritesThePathThenOpensTheChooserOrTellsTheRunningService() throws Exception {
        new File(AppPaths.workDir).mkdirs();
        // Empties the album, so the animation written next is the only one the activity can offer.
        for (File f : new File(AppPaths.albumDir).listFiles()) f.delete();
        String path = apng(AppPaths.albumDir + "FD20240101_000001.png", "g1", 4, 2, RED, GREEN).getPath();
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();

        activity.onBtnClick(activity.findViewById(R.id.Album_Btn_Wallpaper_Set));
        clickYes();
        // With no wallpaper service running, the chosen path is saved and the live-wallpaper
        // chooser is started for PlayerWallpaperService.
        assertEquals(path, PlayerWallpaperService.readPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.getAction());
        assertEquals(new ComponentName(activity, PlayerWallpaperService.class),
                chooser.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, PlayerWallpaperService.class);
        // Lists the wallpaper service as running through the shadow ActivityManager; the same
        // click then broadcasts the path instead of opening the chooser.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        activity.onBtnClick(activity.findViewById(R.id.Album_Btn_Wallpaper_Set));
        clickYes();
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(PlayerWallpaperService.ACTION_SET_ANIMATION, told.getAction());
        assertEquals(path, told.getStringExtra("AnimationPath"));
    }

    @Test
    public void engineDrawsTheAlbumsAnimationAndReloadsOnTheBroadcast() throws Exception {
        // Both animations end on GREEN and differ only in their first frame, RED or BLUE.
        String first = apng(AppPaths.workDir + "a.png", "a", 4, 2, RED, GREEN).getPath();
        String second = apng(AppPaths.workDir + "b.png", "b", 4, 2, BLUE, GREEN).getPath();
        // Writes the first path into a file named after the service class inside workDir; the RED
        // and GREEN wait below shows the engine plays this path when it starts.
        java.nio.file.Files.write(new File(AppPaths.workDir + "PlayerWallpaperService").toPath(), first.getBytes());
        FrameCanvas canvas = new FrameCanvas();
        // A proxy SurfaceHolder whose lockCanvas returns the recording canvas. Every other method
        // returns null, which also satisfies void methods.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);

        WallpaperService.Engine engine = Robolectric.setupService(PlayerWallpaperService.class).onCreateEngine();
        engine.onCreate(holder);
        // Format 0, 40 wide and 20 tall.
        engine.onSurfaceChanged(holder, 0, 40, 20);
        engine.onVisibilityChanged(true);
        waitFor(() -> canvas.seen.containsAll(Arrays.asList(RED, GREEN)));

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(PlayerWallpaperService.ACTION_SET_ANIMATION).putExtra("AnimationPath", second));
        // Only the second animation contains BLUE, so seeing it proves the broadcast reloaded the
        // engine; GREEN is in both and proves nothing.
        waitFor(() -> canvas.seen.contains(BLUE));
        engine.onDestroy();
    }

    @Test
    public void aSecondLoadEndsThePlaybackOfTheFirst() throws Exception {
        String path = apng(AppPaths.workDir + "a.png", "a", 4, 2, RED, GREEN).getPath();
        AtomicInteger ticks = new AtomicInteger();
        WallpaperPlayer[] player = new WallpaperPlayer[1];
        // counts the timer's draw requests and is ready for the next at once, as the engine's draw is
        player[0] = new WallpaperPlayer(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                ticks.incrementAndGet();
                player[0].busy = false;
                return true;
            }
        }, 40, 20);
        // Loads the same file twice in a row, so a timer left over from the first load would keep
        // ticking after the stop.
        assertTrue(player[0].load(path));
        assertTrue(player[0].load(path));
        waitFor(() -> ticks.get() > 2);
        player[0].stopPlayback();
        // The 100 ms pause lets a tick already under way finish before counting restarts.
        Thread.sleep(100);
        ticks.set(0);
        Thread.sleep(300);
        // No tick in 300 ms means no timer from either load outlived stopPlayback.
        assertEquals(0, ticks.get());
        player[0].release();
    }
}
