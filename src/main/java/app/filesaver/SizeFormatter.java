/*
 * Turns byte sizes, counts and megapixel values into locale-aware text using one NumberFormat.
 * That NumberFormat uses LocaleManager's locale at construction and allows at most two fraction
 * digits.
 */
package app.filesaver;

import android.content.Context;

import java.text.NumberFormat;

import app.res.LocaleManager;

@SuppressWarnings("WeakerAccess")
public class SizeFormatter {
	private final NumberFormat format;
	private final Context context;

	public SizeFormatter(Context c) {
		context = c;
		this.format = NumberFormat.getInstance(LocaleManager.getLocale(context));
		format.setMaximumFractionDigits(2);
	}

	/**
	 * Always divides by powers of 1024; useSI changes only the unit label. For example, 1536 gives
	 * "1.5 KB" or "1.5 KiB", and 1023 gives "1,023 B" in an English locale.
	 */
	public String formatBytes(long bytes, boolean useSI) {
		if (bytes < 1024) {
			return format.format(bytes) + " B";
		} else if (bytes < 1024 * 1024) {
			return format.format((double) bytes / 1024) + (useSI ? " KB" : " KiB");
		} else if (bytes < 1024 * 1024 * 1024) {
			return format.format((double) bytes / (1024 * 1024)) + (useSI ? " MB" : " MiB");
		} else {
			return format.format((double) bytes / (1024 * 1024 * 1024)) + (useSI ? " GB" : " GiB");
		}
	}

	/**
	 * Divides by one million, so 12,000,000 gives "12 MP".
	 */
	public String formatMegapixels(long bytes) {
		return format.format(bytes / 1000000d) + " MP";
	}

	public String formatNumber(long v) {
		return format.format(v);
	}

	public String formatLabeledCount(long n) {
		// Takes the count-dependent string from LocaleManager and fills its {#n#} placeholder with
		// n formatted in this locale.
		Template template = new Template(LocaleManager.getFormattedString(context, 198, n));
		template.setValue("n", format.format(n));
		return template.render();
	}

	public String formatResolution(int width, int height) {
		// Widening to long before multiplying avoids int overflow; for example, 4000 x 3000 gives
		// "12 MP".
		return format.format((long) width * height / 1000000d) + " MP";
	}
}
