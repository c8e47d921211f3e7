/*
 * Tests LBitmapCodec's writers by writing files to the cache dir and reading their bytes back. The
 * JPEG test finds the SOF0 header to check the luma sampling factors, compares the file length
 * with calculateJpegSize and decodes the image. The GIF test walks the GIF89a block structure to
 * count frames and read the frame delays, then decodes the first frame. GIF writing is called in
 * order: openAniGif, then addAniGifFrame for each frame, then closeAniGif.
 */
package lib.image.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The built-in JPEG (chroma subsampling) and animated GIF writers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LBitmapCodecTest {

    /**
     * The left half (x < w / 2) gets one colour and the rest the other; for width 40 that is
     * columns 0 to 19 and 20 to 39.
     */
    private static Bitmap twoColours(int w, int h, int left, int right) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setPixel(x, y, x < w / 2 ? left : right);
            }
        }
        return b;
    }

    /**
     * A margin of 24 per channel allows for lossy JPEG coding and the GIF palette; the actual
     * colour in hex is the failure message.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    @Test
    public void jpegWithSubsamplingDecodes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "sub.jpg");
        Bitmap src = twoColours(40, 30, Color.RED, Color.BLUE);
        Map<String, Object> opts = new HashMap<>();
        opts.put("subsampling", 420);
        LBitmapCodec.saveBitmap(src, file.getPath(), LBitmapCodec.ImageFormat.JPEG, 90, Color.WHITE, opts);

        byte[] data = Files.readAllBytes(file.toPath());
        int sof = -1;
        // Finds the first FF C0 pair, the baseline start-of-frame marker.
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xc0) { sof = i; break; }
        }
        assertTrue(sof > 0);
        // After FF C0 come a 2-byte length, the precision, a 2-byte height, a 2-byte width, the
        // component count and the first component's id, so sof+11 is the Y sampling byte, with the
        // horizontal factor in the high nibble and the vertical factor in the low one.
        assertEquals(0x22, data[sof + 11] & 0xff); // Y sampled 2x2: 4:2:0
        // calculateJpegSize, given the same quality, subsampling and background, gives exactly the
        // written length.
        assertEquals(data.length, LBitmapCodec.calculateJpegSize(src, 90, 420, Color.WHITE));

        Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(decoded);
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        // Samples lie well inside each half, away from the colour edge at x = 20 where subsampling
        // blurs the colours.
        assertNear(Color.RED, decoded.getPixel(5, 15));
        assertNear(Color.BLUE, decoded.getPixel(34, 15));
    }

    @Test
    public void animatedGifHasTwoFrames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "ani.gif");
        LBitmapCodec.openAniGif(file.getPath(), 20, 10);
        LBitmapCodec.addAniGifFrame(twoColours(20, 10, Color.RED, Color.GREEN), 250, 0, 0, Color.BLACK);
        LBitmapCodec.addAniGifFrame(twoColours(20, 10, Color.BLUE, Color.YELLOW), 250, 0, 0, Color.BLACK);
        LBitmapCodec.closeAniGif();

        // Walk the GIF blocks: count image descriptors, read the frame delays.
        byte[] d = Files.readAllBytes(file.toPath());
        assertEquals("GIF89a", new String(d, 0, 6, "US-ASCII"));
        // The 6-byte signature plus the 7-byte screen descriptor make 13; if bit 0x80 of the
        // packed byte at offset 10 is set, a global table of 3 << (n + 1) bytes follows, for
        // example 768 bytes when n is 7.
        int p = 13 + ((d[10] & 0x80) != 0 ? 3 << ((d[10] & 7) + 1) : 0);
        int frames = 0;
        // 0x3b is the trailer; each block before it is either an extension (0x21) or an image
        // (0x2c).
        while (d[p] != 0x3b) {
            if (d[p] == 0x21) {
                if ((d[p + 1] & 0xff) == 0xf9) {
                    // The graphic control delay is little-endian, in hundredths of a second; the
                    // 250 passed for each frame comes out as 25.
                    assertEquals(25, (d[p + 4] & 0xff) | (d[p + 5] & 0xff) << 8);
                }
                p += 2;
                while (d[p] != 0) p += (d[p] & 0xff) + 1;
                p++;
            } else {
                assertEquals(0x2c, d[p] & 0xff);
                frames++;
                int flags = d[p + 9] & 0xff;
                // An image descriptor is 10 bytes with its flags at offset 9; a local colour table
                // follows when bit 0x80 is set.
                p += 10 + ((flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0);
                p++; // LZW code size
                while (d[p] != 0) p += (d[p] & 0xff) + 1;
                p++;
            }
        }
        assertEquals(2, frames);

        // BitmapFactory decodes only the first frame: red on the left, green on the right.
        Bitmap first = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(first);
        assertEquals(20, first.getWidth());
        assertNear(Color.RED, first.getPixel(2, 5));
        assertNear(Color.GREEN, first.getPixel(17, 5));
    }
}
