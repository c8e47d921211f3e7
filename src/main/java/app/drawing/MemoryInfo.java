package app.drawing;

import android.app.ActivityManager;
import android.content.Context;

/** Memory limits for decoding bitmaps of image layers. */
final class MemoryInfo {

	private MemoryInfo() {
	}

	/**
	 * Most pixels one layer bitmap may hold: an eighth of the app's heap limit at 4 bytes a
	 * pixel, and at least 1 megapixel.
	 */
	static long getMaxBitmapSize(Context context) {
		long heap = Runtime.getRuntime().maxMemory();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null && am.getLargeMemoryClass() > 0) {
			heap = Math.min(heap, (long) am.getLargeMemoryClass() * 1024L * 1024L);
		}
		return Math.max(heap / 8 / 4, 1024L * 1024L);
	}
}
