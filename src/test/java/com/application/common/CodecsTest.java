/*
 * Round-trip tests: frames are encoded to APNG or GIF, decoded back, and copied into an
 * ImageStorage, and then the geometry, pixels, delay and GUID are compared. pixels builds
 * deterministic frames, load copies every frame through shared memory, and buffer reads one stored
 * frame back. load needs this order: alloc the storage, hand its shared memory to the decoder,
 * fill and add each frame, then destroy the shared memory and the decoder. Further tests turn
 * stored frames left and check that missing, mismatched or truncated files are refused.
 */
package com.application.common;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native codecs and frame store, called as AnimationPlayer and the album's tasks call them. */
@RunWith(RobolectricTestRunner.class)
public class CodecsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opaque colour derived from position. For seed 1 and w 8, i = 9 is column 1, row 1, giving
     * red 9, green 8 and blue 40, that is 0xff090828.
     */
    private static int[] pixels(int w, int h, int seed) {
        int[] p = new int[w * h];
        for (int i = 0; i < p.length; i++)
            p[i] = 0xff000000 | ((i % w) * 8 + seed) << 16 | (i / w) * 8 << 8 | (seed * 40 & 255);
        return p;
    }

    /** Decodes as AnimationPlayer.load does: each frame through shared memory into an ImageStorage. */
    private static ImageStorage load(GenericDecoder d, int[][] props) {
        ImageStorage storage = new ImageStorage();
        int n = d.getFramesCount();
        // alloc fixes the frame capacity before the shared memory is created.
        assertTrue(storage.alloc(n));
        assertTrue(d.initSharedMemory(storage.createSharedMemory()));
        for (int i = 0; i < n; i++) {
            // Fills x, y, width and height, the order that addShared and the props assertions use.
            d.getFrameProps(i, props[i]);
            assertTrue(d.fillFrameShared(i));
            assertTrue(storage.addShared(props[i][0], props[i][1], props[i][2], props[i][3]));
        }
        storage.destroySharedMemory();
        // The decoder is destroyed here, so callers must not use it afterwards.
        d.destroy();
        // The storage index counts the frames added.
        assertEquals(n, storage.getStorageIndex());
        return storage;
    }

    private static int[] buffer(ImageStorage s, int i) {
        int[] p = new int[4];
        s.getProperties(i, p);
        // Sized width * height from the frame's stored properties.
        int[] px = new int[p[2] * p[3]];
        s.getBuffer(i, px);
        return px;
    }

    @Test
    public void apngKeepsFramesDelayAndGuid() {
        String path = new File(tmp.getRoot(), "a.png").getPath();
        int[] f0 = pixels(8, 6, 1), f1 = pixels(3, 2, 2), f2 = pixels(8, 6, 3);
        // One half-transparent pixel; the exact array comparisons later show that APNG keeps
        // alpha.
        f0[5] = 0x80123456;
        AnimationEncoder enc = new APNGEncoder("none", path, 120);
        enc.initialize();
        enc.start("guid-1");
        assertTrue(enc.addFrame(8, 6, f0, 0, 0));
        assertTrue(enc.addFrame(3, 2, f1, 2, 1));
        assertTrue(enc.addFrame(8, 6, f2, 0, 0));
        // Refused, while the same frame at (0, 0) was accepted just above, so the x offset of 1 is
        // the only difference.
        assertFalse(enc.addFrame(8, 6, f2, 1, 0));
        assertTrue(enc.finish(null, null));

        APNGDecoder d = new APNGDecoder();
        assertTrue(d.init());
        assertTrue(d.open(path));
        assertEquals(3, d.getFramesCount());
        assertEquals(120, d.getDelayTime());
        assertEquals("guid-1", d.getGUID());
        FrameBuffer fb = d.getFrame(1);
        // getFrame returns frame 1's own rectangle and pixels, not the frame drawn onto the full
        // canvas.
        assertArrayEquals(new int[] {2, 1, 3, 2}, new int[] {fb.x, fb.y, fb.width, fb.height});
        assertArrayEquals(f1, fb.pixels);
        int[][] props = new int[3][4];
        ImageStorage s = load(d, props);
        assertArrayEquals(new int[] {0, 0, 8, 6}, props[0]);
        assertArrayEquals(f0, buffer(s, 0));
        assertArrayEquals(f1, buffer(s, 1));
        assertArrayEquals(f2, buffer(s, 2));
        s.delete();

        // Re-encoded from itself, as a rotation rewrites a file: the GUID stays when no title is given
        enc = new APNGEncoder(path, path, 50);
        enc.initialize();
        assertTrue(enc.addFrame(6, 8, pixels(6, 8, 4), 0, 0));
        assertTrue(enc.finish(null, null));
        d = new APNGDecoder();
        d.init();
        assertTrue(d.open(path));
        assertEquals("guid-1", d.getGUID());
        // The new encoder's delay of 50 replaces the 120 that was kept in the file.
        assertEquals(50, d.getDelayTime());
        d.destroy();
    }

    @Test
    public void gifKeepsFramesWithinItsPalette() {
        String path = new File(tmp.getRoot(), "a.gif").getPath();
        int[] f0 = pixels(32, 32, 0);                 // 1024 colours: quantized
        // The 0 entry is fully transparent.
        int[] f1 = {0xffff0000, 0, 0xff00ff00, 0xff808000};
        GIFEncoder enc = new GIFEncoder();
        enc.initialize();
        enc.start(path);
        enc.setDelay(100);
        enc.reset();
        assertTrue(enc.addFrame(32, 32, f0, 0, 0));
        assertTrue(enc.addFrame(2, 2, f1, 4, 5));
        // Unlike the APNG encoder, GIF finish takes the GUID and the path here.
        assertTrue(enc.finish("guid-2", path));

        GIFDecoder d = new GIFDecoder();
        assertTrue(d.init());
        assertTrue(d.open(path));
        assertEquals(2, d.getFramesCount());
        assertEquals(100, d.getDelayTime());
        assertEquals("guid-2", d.getGUID());
        int[][] props = new int[2][4];
        ImageStorage s = load(d, props);
        assertArrayEquals(new int[] {4, 5, 2, 2}, props[1]);
        for (int f = 0; f < 2; f++) {
            int[] want = f == 0 ? f0 : f1, px = buffer(s, f);
            // each channel near the original; the transparent pixel stays 0
            for (int i = 0; i < px.length; i++)
                for (int sh = 0; sh < 32; sh += 8)
                    assertEquals("pixel " + i, want[i] >> sh & 255, px[i] >> sh & 255, 12);
        }
        s.delete();
    }

    @Test
    public void storageTurnsFramesLeft() {
        ImageStorage s = new ImageStorage();
        assertTrue(s.alloc(2));
        // A 3x2 frame, row-major [1 2 3 / 4 5 6].
        assertTrue(s.add(new int[] {1, 2, 3, 4, 5, 6}, 0, 0, 3, 2));
        assertTrue(s.add(new int[] {7, 8}, 1, 0, 1, 2));
        // Refused because alloc(2) allows only two frames.
        assertFalse(s.add(new int[] {9}, 0, 0, 1, 1));
        int[] p = new int[4], px = new int[6];
        s.getPropertiesRotated_90Left(0, p);
        assertArrayEquals(new int[] {0, 0, 2, 3}, p);
        s.getBufferRotated_90Left(0, px);
        // Turned left, the frame becomes 2x3 with rows [3 6 / 2 5 / 1 4].
        assertArrayEquals(new int[] {3, 6, 2, 5, 1, 4}, px);
        s.getPropertiesRotated_90Left(1, p);
        // Width and height swap, and the offset moves from (1, 0) to (0, 1).
        assertArrayEquals(new int[] {0, 1, 2, 1}, p);
        s.getBufferRotated_90Left(1, px);
        assertEquals(7, px[0]);
        assertEquals(8, px[1]);
        s.clear();
        assertEquals(0, s.getStorageIndex());
        s.delete();
    }

    @Test
    public void missingOrBrokenFilesAreRefused() throws Exception {
        File png = new File(tmp.getRoot(), "b.png"), gif = new File(tmp.getRoot(), "b.gif");
        AnimationEncoder enc = new APNGEncoder("", png.getPath(), 100);
        enc.initialize();
        enc.start("g");
        enc.addFrame(4, 4, pixels(4, 4, 1), 0, 0);
        assertTrue(enc.finish(null, null));
        enc = new GIFEncoder();
        enc.initialize();
        enc.start(gif.getPath());
        enc.addFrame(4, 4, pixels(4, 4, 1), 0, 0);
        assertTrue(enc.finish("g", gif.getPath()));

        APNGDecoder a = new APNGDecoder();
        a.init();
        assertFalse(a.open(new File(tmp.getRoot(), "none.png").getPath()));
        // Each decoder refuses the other format as well as a missing file.
        assertFalse(a.open(gif.getPath()));
        GIFDecoder g = new GIFDecoder();
        g.init();
        assertFalse(g.open(png.getPath()));
        // After a failed open, getFrame gives an empty pixel array, not null.
        assertEquals(0, g.getFrame(0).pixels.length);
        assertFalse(g.fillFrameShared(0));
        try (RandomAccessFile f = new RandomAccessFile(png, "rw")) {
            // Cutting the last 20 bytes is enough to make open fail.
            f.setLength(f.length() - 20);
        }
        assertFalse(a.open(png.getPath()));
        try {
            // Without shared memory, the APNG decoder throws here, whereas the GIF decoder above
            // returns false.
            a.fillFrameShared(0);
            fail();
        } catch (Exception e) {
            assertEquals("Invalid memory buffer for frame 0", e.getMessage());
        }
    }
}
