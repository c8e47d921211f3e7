package app.drawing;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

/** SVG path data ("M0,0 L10,10 z") into a Path. */
public final class PathDataParser {

	private PathDataParser() {
	}

	/** null for null or unreadable data. */
	public static Path parsePathData(String data) {
		if (data == null) return null;
		try {
			return PathParser.createPathFromPathData(data);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
