/*
 * Renders filters from FilterCatalog, the portrait correction list and the presets onto small ARGB
 * bitmaps and checks the pixels. find looks a filter up by name in one catalog mode and prepares
 * it as the panels do: it sizes it to 8×8 and resets its parameters. render applies the filter
 * into a new bitmap of the source's size and requires a null rectangle back. The single-filter
 * tests set a parameter or a touch point first, then compare exact colours or colours within a
 * tolerance.
 */
package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Filters from the panel lists (FilterCatalog) rendered on real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterPixelsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private ImageFilter find(int mode, String name) {
		for (ImageFilter f : FilterCatalog.getFilters(context, mode)) {
			if (f.getName().equals(name)) {
				f.setSize(8, 8);
				f.reset();
				return f;
			}
		}
		// A missing name fails the test instead of returning null.
		throw new AssertionError("no filter " + name);
	}

	private static Bitmap filled(int color) {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static Bitmap render(ImageFilter f, Bitmap src) {
		Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		// These tests require applyFilter to return null; only the broad sweep below accepts a
		// rectangle.
		assertNull(f.applyFilter(src, dst, false));
		return dst;
	}

	@Test
	public void everyListedFilterRendersThumbnailsAndResults() {
		Bitmap src = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 24; x++) {
				// Red rises by column and green by row, so every filter gets varied input rather
				// than one flat colour.
				src.setPixel(x, y, Color.rgb(x * 10, y * 15, 128));
			}
		}
		java.util.List<ImageFilter> all = new java.util.ArrayList<>();
		for (int mode = 0; mode < 3; mode++) {
			all.addAll(java.util.Arrays.asList(FilterCatalog.getFilters(context, mode)));
		}
		all.addAll(java.util.Arrays.asList(app.filter.portrait.CorrectionEffect.getFilters(context)));
		all.addAll(java.util.Arrays.asList(app.filter.preset.FilterPresets.createPresets(context)));
		for (ImageFilter f : all) {
			// As on selection in the panels: size, reset, then the overlay.
			f.setSize(24, 16);
			f.reset();
			f.createOverlay(context);
			for (boolean preview : new boolean[] { true, false }) {
				Bitmap dst = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
				android.graphics.Rect r = f.applyFilter(src, dst, preview);
				// In both preview and full mode, a filter may return no rectangle or one that lies
				// inside the 24×16 image.
				assertTrue(f.getName() + " rect " + r, r == null || new android.graphics.Rect(0, 0, 24, 16).contains(r));
			}
		}
		// The total pins the combined size of all five lists, so adding or removing any filter
		// means updating it.
		assertEquals(46 + 15 + 14 + 9 + 2, all.size());
	}

	@Test
	public void brightnessLiftsMidGreyAlongTheScreenCurve() {
		ImageFilter f = find(0, "BrightnessFilter");
		((IntParam) f.getParam(0)).setValue(50);
		// Screen curve at 128 is 192; half the amount gives 128 + (192 - 128) / 2 = 160.
		int out = render(f, filled(0xFF808080)).getPixel(3, 3);
		assertEquals(0xFFA0A0A0, out);

		((IntParam) f.getParam(0)).setValue(0);
		assertEquals(0xFF808080, render(f, filled(0xFF808080)).getPixel(3, 3));
	}

	@Test
	public void blurSpreadsASinglePointAndKeepsItsEnergy() {
		ImageFilter f = find(0, "BlurFilter");
		Bitmap src = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLACK);
		src.setPixel(10, 10, Color.WHITE);
		Bitmap dst = render(f, src);
		// The lone white pixel starts at 255, so the centre must drop below that but stay lit.
		int centre = Color.red(dst.getPixel(10, 10));
		assertTrue("centre darkened: " + centre, centre < 255 && centre > 0);
		assertTrue("neighbour lit", Color.red(dst.getPixel(12, 10)) > 0);
		assertEquals(0, Color.red(dst.getPixel(0, 0)));
		int sum = 0;
		for (int y = 0; y < 21; y++) {
			for (int x = 0; x < 21; x++) {
				sum += Color.red(dst.getPixel(x, y));
			}
		}
		// The blur moves light around without creating or losing it (up to rounding).
		assertTrue("energy " + sum, sum > 200 && sum < 310);
	}

	@Test
	public void flipXMirrorsColumns() {
		ImageFilter f = find(1, "FlipXFilter");
		Bitmap src = filled(Color.BLUE);
		src.setPixel(0, 2, Color.RED);
		Bitmap dst = render(f, src);
		assertEquals(Color.RED, dst.getPixel(7, 2));
		assertEquals(Color.BLUE, dst.getPixel(0, 2));
	}

	@Test
	public void invertAndSepiaGoThroughTheColourMatrix() {
		int inv = render(find(0, "InvertFilter"), filled(0xFF102030)).getPixel(1, 1);
		// Inversion is 255 minus each channel, within one step: 0x10 gives 0xEF, 0x20 gives 0xDF,
		// 0x30 gives 0xCF. Alpha stays opaque.
		assertEquals(0xEF, Color.red(inv), 1);
		assertEquals(0xDF, Color.green(inv), 1);
		assertEquals(0xCF, Color.blue(inv), 1);
		assertEquals(0xFF, Color.alpha(inv));

		// Sepia (Amount 100) of mid grey: R = 128 * (0.393 + 0.769 + 0.189) = 173,
		// B = 128 * (0.272 + 0.534 + 0.131) = 120.
		int sep = render(find(0, "SepiaFilter"), filled(0xFF808080)).getPixel(1, 1);
		assertEquals(173, Color.red(sep), 2);
		assertEquals(120, Color.blue(sep), 2);
	}

	@Test
	public void autoContrastAndAutoToneKeepASolidColour() {
		// A solid image has no range to stretch, so both auto filters must give back the input
		// colour.
		assertEquals(Color.WHITE, render(find(0, "HistogramAutoContrastFilter"), filled(Color.WHITE)).getPixel(3, 3));
		assertEquals(Color.RED, render(find(0, "HistogramAutoToneFilter"), filled(Color.RED)).getPixel(3, 3));
	}

	@Test
	public void bucketFillFillsTheTappedRegionOnly() {
		ImageFilter f = find(0, "BucketFillFilter");
		((ColorParam) f.getParam(0)).setValue(Color.RED);
		Bitmap src = filled(Color.WHITE);
		for (int y = 0; y < 8; y++) {
			// The black column at x = 4 splits the image into two white regions.
			src.setPixel(4, y, Color.BLACK);
		}

		// No tap yet: the source comes back unchanged.
		assertEquals(Color.WHITE, render(f, src).getPixel(1, 1));

		// A tap at (1,5) seeds the fill in the left region, columns 0..3. The wall stays black and
		// the right side stays white.
		f.setTouchPoint(1, 5);
		Bitmap dst = render(f, src);
		assertEquals(Color.RED, dst.getPixel(0, 0));
		assertEquals(Color.RED, dst.getPixel(3, 7));
		assertEquals(Color.BLACK, dst.getPixel(4, 3));
		assertEquals(Color.WHITE, dst.getPixel(6, 3));

		// The seed is kept for later renders (e.g. a new colour) without a new tap.
		((ColorParam) f.getParam(0)).setValue(Color.GREEN);
		assertEquals(Color.GREEN, render(f, src).getPixel(2, 2));
	}
}
