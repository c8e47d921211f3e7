package app.filter;

import android.content.Context;

/**
 * The filter lists of the filter panel modes: 0 effects, 1 transforms, 2 frames/overlays.
 */
public class FilterCatalog {

	public static ImageFilter[] getFilters(Context context, int mode) {
		switch (mode) {
		case 1:
			return app.effect.transform.FilterFactory.createFilters(context);
		case 2:
			return app.effect.overlay.FilterFactory.createFilters(context);
		default:
			return app.filter.color.FilterFactory.createFilters(context);
		}
	}

	/** Bytes per pixel of the bitmaps filters render (ARGB_8888). */
	public static int getBytesPerPixel() {
		return 4;
	}
}
