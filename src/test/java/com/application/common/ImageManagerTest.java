/*
 * Drives ImageManager's static methods under Robolectric with synthetic 160 x 120 frames, and all
 * of these calls share state held inside ImageManager. store() loads a set of frames. Each test
 * then runs motion estimation, animation generation, colour filters, format conversion,
 * cancellation or the frame processor, and reads the outcome back through frame() and the property
 * getters. Because the state is shared, setUp resets it, and store() repeats init, alloc,
 * addImageRGBA and endAddFrames in that order before every scenario. Generated files go to an
 * imtest folder in the system temp directory.
 */
package com.application.common;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    /**
     * Every synthetic frame is W x H; the grid sizes in pattern() and the pixel indices in the
     * tests are computed from these two values.
     */
    static final int W = 160, H = 120;
    /**
     * Opaque red, green, blue and yellow, so one pixel is enough to tell which solid frame is
     * being shown.
     */
    static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00};
    /**
     * All animations and converted files are written here; setUp creates the folder if it is
     * missing.
     */
    final File dir = new File(System.getProperty("java.io.tmpdir"), "imtest");

    @Before
    public void setUp() {
        dir.mkdirs();
        // Calls load and then destroy, so every test starts after the same reset of ImageManager's
        // shared state.
        ImageManager.load();
        ImageManager.destroy();
    }

    /** A smooth grey pattern (random values on an 8-pixel grid, blended), moved by dx, dy. */
    static int[] pattern(int dx, int dy) {
        // The fixed seed 7 makes every call build the same grid, so two patterns differ only by
        // their shift.
        Random r = new Random(7);
        // gw = 160/8 + 12 = 32 and gh = 120/8 + 12 = 27 cells. The +40 below keeps sx and sy
        // non-negative for shifts of up to 40, and pattern(40, 0) reaches at most gx = 19, whose
        // +1 neighbour still fits.
        int gw = W / 8 + 12, gh = H / 8 + 12;
        int[] g = new int[gw * gh];
        for (int i = 0; i < g.length; i++) g[i] = r.nextInt(256);
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Pixel (x, y) samples grid position (x - dx, y - dy). So pattern(5, -3) at (x, y)
                // equals pattern(0, 0) at (x - 5, y + 3): the content moves 5 right and 3 up.
                int sx = x - dx + 40, sy = y - dy + 40, gx = sx / 8, gy = sy / 8, fx = sx % 8, fy = sy % 8;
                // This is a bilinear blend. The four weights always sum to 64, so v stays within
                // 0..255, and at fx = fy = 0 it is exactly the grid value.
                int v = (g[gy * gw + gx] * (8 - fx) * (8 - fy) + g[gy * gw + gx + 1] * fx * (8 - fy)
                        + g[(gy + 1) * gw + gx] * (8 - fx) * fy + g[(gy + 1) * gw + gx + 1] * fx * fy) / 64;
                // Multiplying by 0x010101 copies v into red, green and blue; for example v = 0x40
                // gives 0xFF404040.
                px[y * W + x] = 0xFF000000 | v * 0x010101;
            }
        return px;
    }

    static int[] solid(int c) {
        int[] px = new int[W * H];
        java.util.Arrays.fill(px, c);
        return px;
    }

    /**
     * Adds the frames at indices 0..n-1, all W x H, then closes with the count. Tests call it
     * again whenever they need the unprocessed frames back.
     */
    static void store(int[]... frames) {
        ImageManager.init(0);
        ImageManager.alloc(100);
        for (int i = 0; i < frames.length; i++) ImageManager.addImageRGBA(i, frames[i], W, H);
        ImageManager.endAddFrames(frames.length);
    }

    /**
     * Entries 2 and 3 of the display properties are the display width and height, as the scale and
     * rotation tests assert. The buffer is sized from them before frame i is copied in.
     */
    static int[] frame(int i) {
        int[] p = new int[4];
        ImageManager.getDisplayProperties(p);
        int[] px = new int[p[2] * p[3]];
        ImageManager.getDisplayBuffer(i, px);
        return px;
    }

    String generate(int[] filters, MotionRegion[] regions, int mode, boolean fullFrame) {
        // The file name includes the mode, so each play order writes its own file.
        String out = new File(dir, "anim" + mode + ".png").getPath();
        // Asserts that the generator reported success, then returns the path for
        // prepareAnimationForEdit.
        assertTrue(ImageManager.generateAnimation(out, "id-1", "1.0", null, filters, filters.length, 2, 2,
                regions, mode, 100, fullFrame, false));
        return out;
    }

    static MotionRegion leftHalf() {
        MotionRegion r = new MotionRegion();
        // A closed outline whose last point repeats the first. It covers the left half with a
        // 2-pixel margin: x from 2 to 80, y from 2 to 118.
        r.dataX = new short[] {2, W / 2, W / 2, 2, 2};
        r.dataY = new short[] {2, 2, H - 2, H - 2, 2};
        return r;
    }

    @Test
    public void antiShakeFindsAndCorrectsAKnownShift() {
        int[] ref = pattern(0, 0);
        // Frame 1 is the reference moved 5 right and 3 up.
        store(ref, pattern(5, -3));
        ImageManager.setRefFrame(0);
        assertTrue(ImageManager.estimateMotionFrames(true));
        int[] edges = new int[4];
        ImageManager.getFrameEdgesWidth(edges);
        // The two non-zero widths, 3 and 5, match the vertical and horizontal shift.
        assertArrayEquals(new int[] {0, 3, 5, 0}, edges);
        int[] aligned = frame(1);
        // Skips the top 3 rows and the right 5 columns, which the shifted content no longer
        // covers.
        for (int y = 3; y < H; y++)
            for (int x = 0; x < W - 5; x++) assertEquals(ref[y * W + x], aligned[y * W + x]);

        // a shift far beyond the search is too much motion: nothing is moved
        int[] far = pattern(40, 0);
        store(ref, far);
        assertFalse(ImageManager.estimateMotionFrames(true));
        // Frame 1 must still equal the stored far frame pixel for pixel.
        assertArrayEquals(far, frame(1));
    }

    @Test
    public void animationKeepsOutsideStillAndPlaysEachOrderInside() {
        // Four solid frames, with frame 1 as the reference and range 1..3. Outside the region the
        // still frame shows COLORS[1]; inside it the animation cycles through frames 1 to 3.
        store(solid(COLORS[0]), solid(COLORS[1]), solid(COLORS[2]), solid(COLORS[3]));
        ImageManager.setRefFrame(1);
        ImageManager.setFramesRange(1, 3);
        MotionRegion[] regions = {leftHalf()};
        // in is pixel x = 40 on the centre row, inside leftHalf(); out is x = 120 on the same row,
        // outside it.
        int in = H / 2 * W + W / 4, out = H / 2 * W + W * 3 / 4;
        int[][] orders = {{1, 2, 3}, {1, 2, 3, 2}, {3, 2, 1}}; // forward, yo-yo, backward
        for (int mode = 0; mode < 3; mode++) {
            // prepareAnimationForEdit returns the frame count, which is 3, 4 and 3 for the three
            // modes.
            assertEquals(orders[mode].length, ImageManager.prepareAnimationForEdit(generate(new int[] {0}, regions, mode, false)));
            for (int f = 0; f < orders[mode].length; f++) {
                int[] px = frame(f);
                assertEquals(COLORS[orders[mode][f]], px[in]);
                assertEquals(COLORS[1], px[out]);
            }
            // Editing replaced the display frames with the animation's frames, so the source
            // frames and the settings are restored before the next mode.
            store(solid(COLORS[0]), solid(COLORS[1]), solid(COLORS[2]), solid(COLORS[3]));
            ImageManager.setRefFrame(1);
            ImageManager.setFramesRange(1, 3);
        }
        // the whole frame moves, through the black-and-white filter
        ImageManager.prepareAnimationForEdit(generate(new int[] {1}, regions, 0, true));
        int[] px = frame(0);
        assertEquals(px[in], px[out]);
        // (150 * 255) >> 8 = 38250 >> 8 = 149, so every channel of both pixels must be 0x95.
        assertEquals(0xFF000000 | ((150 * 255) >> 8) * 0x010101, px[out]);
    }

    @Test
    public void filtersChangePixelsAsTheirNamesSay() {
        // R 0x80, G 0x60, B 0x40.
        int c = 0xFF806040;
        store(solid(c), pattern(0, 0));
        int[] props = new int[4];
        // The filtered size of frame 0 stays at the stored W x H.
        ImageManager.getFilteredFrameProperties(0, props);
        assertEquals(W, props[0]);
        assertEquals(H, props[1]);
        int[] px = new int[W * H];
        // b&w, warm, cool, sepia at the default mode
        int[][] want = {{1, 0x66, 0x66, 0x66}, {2, 0x99, 0x67, 0x33}, {3, 0x66, 0x60, 0x66}, {4, 0x88, 0x79, 0x5e}};
        for (int[] w : want) {
            assertTrue(ImageManager.previewColorFilter(px, new int[] {w[0]}, 1, 2, 2, null));
            // The expected values are derived from c, so this preview is of frame 0, and a single
            // pixel is enough because that frame is flat.
            assertEquals(0xFF000000 | w[1] << 16 | w[2] << 8 | w[3], px[0]);
        }
        // "Lower" changes less than the default
        ImageManager.previewColorFilter(px, new int[] {2}, 1, 0, 2, null);
        // Red must land strictly between the unfiltered 0x80 and the default warm value 0x99.
        assertTrue((px[0] >> 16 & 255) > 0x80 && (px[0] >> 16 & 255) < 0x99);
        // sobel on a flat frame finds no edges; the premium filter goes first, then the regular one
        ImageManager.previewColorFilter(px, new int[] {11, 0}, 2, 2, 2, null);
        assertEquals(0xFF000000, px[W * H / 2]);
        // vignette darkens the corners and keeps the middle
        ImageManager.previewColorFilter(px, new int[] {10}, 1, 2, 2, null);
        // The centre pixel keeps c exactly.
        assertEquals(c, px[H / 2 * W + W / 2]);
        // The corner's blue must drop below 0x40 * 2 / 3 = 42.
        assertTrue((px[0] & 255) < 0x40 * 2 / 3);
    }

    @Test
    public void cancelStopsALongCall() throws Exception {
        int[][] frames = new int[40][];
        // Forty shifted patterns, with two filters and full-frame output, keep the generation busy
        // long enough to be cancelled while it runs.
        for (int i = 0; i < frames.length; i++) frames[i] = pattern(i, i);
        store(frames);
        // Starts as true, so the test passes only if the cancelled call itself returns false.
        final boolean[] result = {true};
        final String out = new File(dir, "cancelled.png").getPath();
        // Removed first, so the existence check at the end proves the cancelled call wrote
        // nothing.
        new File(out).delete();
        Thread t = new Thread(() -> result[0] = ImageManager.generateAnimation(out, "id", "1", null,
                new int[] {16, 12}, 2, 2, 2, null, 1, 100, true, false));
        t.start();
        // Cancels again every 5 ms until the thread ends, so the call meets a cancel however early
        // or late it checks for one.
        while (t.isAlive()) {
            ImageManager.cancel();
            t.join(5);
        }
        // a cancel that came just after the call ended would stop the next test's call
        ImageManager.load();
        assertFalse(result[0]);
        assertFalse(new File(out).exists());
    }

    @Test
    public void apngConvertsToGifKeepingTheFramesAndScales() throws Exception {
        store(solid(COLORS[0]), solid(COLORS[1]), solid(COLORS[2]));
        // A full-frame, forward animation of three solid frames, with no regions.
        String apng = generate(new int[] {0}, null, 0, true);
        String gif = new File(dir, "anim.gif").getPath();
        assertTrue(ImageManager.convertAPNGtoGIF(apng, gif));
        byte[] sig = new byte[4];
        try (FileInputStream in = new FileInputStream(gif)) { in.read(sig); }
        // The first four header bytes of a GIF file read "GIF8".
        assertEquals("GIF8", new String(sig, "US-ASCII"));
        assertEquals(3, ImageManager.prepareAnimationForEdit(gif));
        // The centre pixel of each frame keeps its colour through the conversion.
        for (int f = 0; f < 3; f++) assertEquals(COLORS[f], frame(f)[W * H / 2]);
        assertTrue(new File(AppPaths.basePath + "edit").exists());

        File sub = new File(dir, "scaled");
        sub.mkdirs();
        // 50 halves each side, so 160 x 120 becomes 80 x 60. The result keeps the input's file
        // name inside the target folder.
        String scaled = ImageManager.scaleAnimation(gif, sub.getPath(), 50);
        assertEquals(new File(sub, "anim.gif").getPath(), scaled);
        assertEquals(3, ImageManager.prepareAnimationForEdit(scaled));
        int[] p = new int[4];
        ImageManager.getDisplayProperties(p);
        assertEquals(W / 2, p[2]);
        assertEquals(H / 2, p[3]);
    }

    @Test
    public void processingJudgesTheLightAndKeepsTheProcessedFrames() {
        // Frames of value 0x10 are dark, and only frames 0 and 1 are passed to processFrame.
        store(solid(0xFF101010), solid(0xFF101010), solid(0xFF101010));
        ImageManager.initProcessor();
        ImageManager.processFrame(0, true);
        ImageManager.processFrame(1, true);
        // releaseProcessor returns false for the dark frames and, below, true for mid-grey 0x80.
        assertFalse(ImageManager.releaseProcessor());
        // Frame 2 never went through processFrame, and the buffer call for it returns 0.
        assertEquals(0, ImageManager.getDisplayBuffer(2, new int[W * H]));
        store(solid(0xFF808080), solid(0xFF808080));
        ImageManager.initProcessor();
        ImageManager.processFrame(0, false);
        assertTrue(ImageManager.releaseProcessor());
    }

    @Test
    public void processingTurnsTheLandscapeFramesUpright() {
        int[] px = solid(0xFF808080);
        px[0] = 0xFFFF0000; // the sensor's top left
        for (boolean back : new boolean[] {true, false}) {
            store(px, px, px);
            ImageManager.initProcessor();
            ImageManager.processFrame(0, back);
            ImageManager.processFrame(1, back);
            ImageManager.releaseProcessor();
            int[] p = new int[4];
            ImageManager.getDisplayProperties(p);
            // Width and height swap, so the 160 x 120 frames display as 120 wide and 160 tall.
            assertEquals(H, p[2]);
            assertEquals(W, p[3]);
            // clockwise (back camera) it lands top right, counter-clockwise (front) bottom left
            assertEquals(0xFFFF0000, frame(1)[back ? H - 1 : (W - 1) * H]);
        }
    }
}
