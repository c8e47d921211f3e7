package app.drawing;

import android.graphics.Path;
import android.graphics.RectF;

/** Rounded rectangles for text and image backgrounds. */
public final class PathBuilder {

	private PathBuilder() {
	}

	/**
	 * Adds rect with corners rounded by round percent (0..100) of half its shorter side; corners
	 * is a mask of the rounded ones (1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left).
	 */
	public static void addRoundRect(Path path, RectF rect, int round, int corners) {
		float r = Math.min(Math.abs(rect.width()), Math.abs(rect.height())) / 2f * Math.min(Math.max(round, 0), 100) / 100f;
		if (r <= 0 || (corners & 15) == 0) {
			path.addRect(rect, Path.Direction.CW);
			return;
		}
		float[] radii = new float[8];
		for (int i = 0; i < 4; i++) {
			float v = (corners & (1 << i)) != 0 ? r : 0;
			radii[i * 2] = v;
			radii[i * 2 + 1] = v;
		}
		path.addRoundRect(rect, radii, Path.Direction.CW);
	}
}
