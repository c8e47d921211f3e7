package app.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Offscreen layers on a canvas, through the one saveLayer form every API level has. */
public final class LayerHelper {

	private LayerHelper() {
	}

	/** Starts a layer over (left, top, right, bottom) composited with paint; returns the save count to restore to. */
	public static int saveLayer(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
		return canvas.saveLayer(left, top, right, bottom, paint);
	}
}
