package lib.image.filter.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lib.image.bitmap.BitmapHolder;

/**
 * The store files of the editor history: written by LNativeFilter, read back by it and by
 * BitmapHolder's header check.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bitmapAndAlphaSurviveARoundTrip() throws Exception {
		Bitmap src = Bitmap.createBitmap(300, 4, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 300; x++) {
				src.setPixel(x, y, ((x * 7 + y) & 255) << 24 | (x & 255) << 16 | (y * 60) << 8 | 0x33);
			}
		}
		String path = new File(tmp.getRoot(), "1.b").getPath();
		LNativeFilter.storeBitmap(src, path);

		Bitmap back = Bitmap.createBitmap(300, 4, Bitmap.Config.ARGB_8888);
		assertTrue(LNativeFilter.restoreBitmap(back, path));
		for (int x = 0; x < 300; x += 37) {
			assertEquals(src.getPixel(x, 3), back.getPixel(x, 3));
		}
		// A bitmap of another size is refused.
		assertFalse(LNativeFilter.restoreBitmap(Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888), path));

		// BitmapHolder reads the header (width 300 does not fit one byte) and loads it scaled.
		Bitmap scaled = BitmapHolder.loadScaled(path, 150, 150);
		assertNotNull(scaled);
		assertEquals(150, scaled.getWidth());
		assertEquals(2, scaled.getHeight());

		String alphaPath = new File(tmp.getRoot(), "1.a").getPath();
		LNativeFilter.storeAlpha(src, alphaPath);
		Bitmap opaque = Bitmap.createBitmap(300, 4, Bitmap.Config.ARGB_8888);
		opaque.eraseColor(0xFF000000);
		LNativeFilter.restoreAlpha(opaque, alphaPath);
		assertEquals(src.getPixel(100, 2) >>> 24, opaque.getPixel(100, 2) >>> 24);
	}
}
