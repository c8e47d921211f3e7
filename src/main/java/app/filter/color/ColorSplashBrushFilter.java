package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.basic.BaseColorMatrixFilter;

/**
 * Colour splash by brush: renders the image grey (luminance); the brush mask decides where the
 * grey replaces the colour, so the unpainted parts keep their colour.
 */
class ColorSplashBrushFilter extends BaseColorMatrixFilter {

	private static final float[] MATRIX = new float[] {
			0.2126f, 0.7152f, 0.0722f, 0, 0,
			0.2126f, 0.7152f, 0.0722f, 0, 0,
			0.2126f, 0.7152f, 0.0722f, 0, 0,
			0, 0, 0, 1, 0 };

	public ColorSplashBrushFilter(Context context, String name, String title) {
		super(context, name, title);
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		applyColorMatrix(source, dest, MATRIX);
		return null;
	}

	@Override
	public int getFlags() {
		return 0x4 | 0x800;
	}
}
