package app.filter.histogram;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Keeps per-channel counts of the input in rawHistograms, and the mapped R, G, B counts plus their
 * average (index 3) in histograms. reset() publishes the latter as the "histogram" extra.
 */
public class CurveFilter extends ImageFilter {
	private long[][] histograms;
	private long[][] rawHistograms;
	private boolean mapChanged = false;

	public CurveFilter(Context context, String name, String text) {
		super(context, name, text);
		rawHistograms = new long[][] { new long[256], new long[256], new long[256] };
		histograms = new long[][] { new long[256], new long[256], new long[256], new long[256] };
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean previewOnly) {
		// Update raw histogram
		Boolean initHisto = (Boolean) getExtra("initHistogram");
		// Raw counts are only recomputed when "initHistogram" is set; otherwise the previous
		// counts are reused.
		if (initHisto != null && initHisto) {
			long[] rawRed = rawHistograms[0];
			long[] rawGreen = rawHistograms[1];
			long[] rawBlue = rawHistograms[2];
			LNativeFilter.getHistogramRGB(src, rawRed, rawGreen, rawBlue);
		}

		// Apply color map
		int[][] map = (int[][]) getExtra("colorMap");
		if (map == null) {
			// Init identity map
			map = new int[][] { new int[256], new int[256], new int[256], new int[256] };
			for (int i = 0; i < map.length; i++) {
				for (int j = 0; j < map[i].length; j++) {
					map[i][j] = j;
				}
			}
		}

		// Split RGB in 3 color maps, and apply the fourth (brightness) color map
		boolean colorChanged = false;
		// Composes each channel map with the brightness map map[3] into copies of map[0..2]: the
		// extra is rendered again (preview, then apply), and composing it in place would apply
		// the brightness map twice. Entries must stay within 0..255 to be valid indices.
		map = new int[][] { map[0].clone(), map[1].clone(), map[2].clone(), map[3] };
		for (int i = 0; i < 256; i++) {
			map[0][i] = map[3][map[0][i]];
			map[1][i] = map[3][map[1][i]];
			map[2][i] = map[3][map[2][i]];
			if (!colorChanged) {
				colorChanged = map[0][i] != i || map[1][i] != i || map[2][i] != i;
			}
		}
		LNativeFilter.applyColorMapRGB(src, dst, map[0], map[1], map[2]);
		mapChanged = colorChanged;

		// Update histogram
		for (int ch = 0; ch < 3; ch++) {
			for (int i = 0; i < 256; i++) {
				histograms[ch][i] = 0;
			}
		}
		for (int ch = 0; ch < 3; ch++) {
			for (int i = 0; i < 256; i++) {
				// Moves each input bin to its mapped level, so inputs mapped to the same level add
				// up. For example, if map[0][10] is 12, the red count at 10 lands in bin 12.
				histograms[ch][map[ch][i]] += rawHistograms[ch][i];
			}
		}
		for (int i = 0; i < 256; i++) {
			// Integer average truncates, so counts of 4, 5 and 5 give 4.
			histograms[3][i] = (histograms[0][i] + histograms[1][i] + histograms[2][i]) / 3;
		}

		return null;
	}

	@Override
	public int getFlags() {
		return 65;
	}

	@Override
	public boolean isChanged() {
		return mapChanged;
	}

	@Override
	public void reset() {
		mapChanged = false; // Reset this flag after apply histogram data

		setExtra("histogram", histograms);
	}
}
