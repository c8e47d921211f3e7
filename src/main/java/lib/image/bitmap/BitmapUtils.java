package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.exception.LOutOfMemoryException;

/**
 * Static bitmap helpers: creation that reports out-of-memory as LOutOfMemoryException, null-safe
 * recycling, drawing with optional bitmap filtering, two-pass decoding and orientation.
 */
public class BitmapUtils {

	/**
	 * Called between the bounds pass and the pixel pass of a decode: sets inSampleSize (and
	 * clears inJustDecodeBounds) from outWidth/outHeight and the detected format.
	 */
	public interface OptionsCallback {
		void configure(Options options, LBitmapCodec.ImageFormat format);
	}

	private BitmapUtils() {
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) throws LException {
		try {
			return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config != null ? config : Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			throw new LOutOfMemoryException(e);
		}
	}

	/** Recycles bitmap when it is not null; always returns null so callers can clear their field. */
	public static Bitmap recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return null;
	}

	/** Ends drawing on a canvas made for a bitmap: detaches the bitmap. */
	public static void releaseCanvas(Canvas canvas) {
		if (canvas != null) {
			try {
				canvas.setBitmap(null);
			} catch (Exception e) {
				// Canvases not made on a bitmap keep theirs.
			}
		}
	}

	/** filter: draw with bitmap filtering (scaled or rotated draws); paint may be null. */
	public static void drawBitmap(Canvas canvas, Bitmap bitmap, float left, float top, Paint paint, boolean filter) {
		Paint p = preparePaint(paint, filter);
		canvas.drawBitmap(bitmap, left, top, p);
	}

	public static void drawBitmap(Canvas canvas, Bitmap bitmap, Rect src, Rect dst, Paint paint, boolean filter) {
		Paint p = preparePaint(paint, filter);
		canvas.drawBitmap(bitmap, src, dst, p);
	}

	public static void drawBitmap(Canvas canvas, Bitmap bitmap, Rect src, RectF dst, Paint paint, boolean filter) {
		Paint p = preparePaint(paint, filter);
		canvas.drawBitmap(bitmap, src, dst, p);
	}

	public static void drawBitmapWithMatrix(Canvas canvas, Bitmap bitmap, Matrix matrix, Paint paint, boolean filter) {
		Paint p = preparePaint(paint, filter);
		canvas.drawBitmap(bitmap, matrix, p);
	}

	/** The paint to draw with: paint itself, or a filtering copy of it when filter is asked for. */
	private static Paint preparePaint(Paint paint, boolean filter) {
		if (!filter || (paint != null && paint.isFilterBitmap())) {
			return paint;
		}
		Paint p = paint != null ? new Paint(paint) : new Paint();
		p.setFilterBitmap(true);
		return p;
	}

	/** Decode options for config; justBounds makes the first decode read only the size. */
	public static Options createOptions(Bitmap.Config config, boolean justBounds) {
		Options options = new Options();
		options.inPreferredConfig = config;
		options.inJustDecodeBounds = justBounds;
		options.inMutable = true;
		options.inDither = false;
		options.inScaled = false;
		return options;
	}

	/**
	 * Decodes an image from a content or file Uri. With inJustDecodeBounds set, a bounds pass runs
	 * first, the callback configures the options from the size and the detected format, then the
	 * pixels are decoded. noDensity clears the bitmap density (no display scaling);
	 * convertConfig copies the result to inPreferredConfig when the decoder chose another one.
	 */
	public static Bitmap decodeUri(Context context, Uri uri, Options options, boolean noDensity, boolean convertConfig,
			OptionsCallback callback) throws LException {
		String name = uri.toString();
		if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
			return decodeFile(uri.getPath(), options, noDensity, convertConfig, callback);
		}
		LBitmapCodec.ImageFormat format = LBitmapCodec.ImageFormat.UNKNOWN;
		if (options.inJustDecodeBounds) {
			decodeStream(context, uri, options, name);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				throw new LFileDecodeException(name, name);
			}
			format = formatOf(options.outMimeType);
			if (callback != null) {
				callback.configure(options, format);
			}
			options.inJustDecodeBounds = false;
		}
		Bitmap bitmap = decodeStream(context, uri, options, name);
		return finish(bitmap, options, noDensity, convertConfig, name);
	}

	private static Bitmap decodeStream(Context context, Uri uri, Options options, String name) throws LException {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				throw new LFileNotFoundException(name, name);
			}
			return BitmapFactory.decodeStream(in, null, options);
		} catch (FileNotFoundException | SecurityException e) {
			throw new LFileNotFoundException(name, name);
		} catch (OutOfMemoryError e) {
			throw new LOutOfMemoryException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Like decodeUri for a file path. */
	public static Bitmap decodeFile(String path, Options options, boolean noDensity, boolean convertConfig,
			OptionsCallback callback) throws LException {
		if (path == null || !new java.io.File(path).exists()) {
			throw new LFileNotFoundException(path, path);
		}
		try {
			if (options.inJustDecodeBounds) {
				BitmapFactory.decodeFile(path, options);
				if (options.outWidth <= 0 || options.outHeight <= 0) {
					throw new LFileDecodeException(path, path);
				}
				if (callback != null) {
					callback.configure(options, formatOf(options.outMimeType));
				}
				options.inJustDecodeBounds = false;
			}
			return finish(BitmapFactory.decodeFile(path, options), options, noDensity, convertConfig, path);
		} catch (OutOfMemoryError e) {
			throw new LOutOfMemoryException(e);
		}
	}

	private static Bitmap finish(Bitmap bitmap, Options options, boolean noDensity, boolean convertConfig, String name)
			throws LException {
		if (bitmap == null) {
			throw new LFileDecodeException(name, name);
		}
		if (convertConfig && options.inPreferredConfig != null && bitmap.getConfig() != options.inPreferredConfig) {
			Bitmap copy = copyBitmap(bitmap, options.inPreferredConfig, true);
			bitmap.recycle();
			bitmap = copy;
		}
		if (noDensity) {
			bitmap.setDensity(0);
		}
		return bitmap;
	}

	private static LBitmapCodec.ImageFormat formatOf(String mime) {
		if (mime == null) {
			return LBitmapCodec.ImageFormat.UNKNOWN;
		}
		switch (mime.toLowerCase(java.util.Locale.US)) {
		case "image/jpeg":
			return LBitmapCodec.ImageFormat.JPEG;
		case "image/png":
			return LBitmapCodec.ImageFormat.PNG;
		case "image/gif":
			return LBitmapCodec.ImageFormat.GIF;
		case "image/bmp":
		case "image/x-ms-bmp":
			return LBitmapCodec.ImageFormat.BMP;
		case "image/webp":
			return LBitmapCodec.ImageFormat.WEBP;
		case "image/heif":
		case "image/heic":
			return LBitmapCodec.ImageFormat.HEIF;
		case "image/x-adobe-dng":
			return LBitmapCodec.ImageFormat.DNG;
		case "image/tiff":
			return LBitmapCodec.ImageFormat.TIFF;
		default:
			return LBitmapCodec.ImageFormat.UNKNOWN;
		}
	}

	/** Smallest power-of-two sample size that brings width*height to at most maxPixels. */
	public static int calculateSampleSize(int width, int height, long maxPixels) {
		int sample = 1;
		if (maxPixels <= 0) {
			return 1;
		}
		while ((long) (width / sample) * (long) (height / sample) > maxPixels) {
			sample *= 2;
		}
		return sample;
	}

	/** Largest power-of-two sample size that keeps the image at least reqWidth x reqHeight. */
	public static int computeSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
		int sample = 1;
		while (srcWidth / (sample * 2) >= reqWidth && srcHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	/** Returns a new bitmap with the EXIF orientation (2..8) applied; other values copy. */
	public static Bitmap applyOrientation(Bitmap bitmap, int orientation) throws LException {
		Matrix m = new Matrix();
		switch (orientation) {
		case 2: m.setScale(-1, 1); break;
		case 3: m.setRotate(180); break;
		case 4: m.setScale(1, -1); break;
		case 5: m.setRotate(90); m.postScale(-1, 1); break;
		case 6: m.setRotate(90); break;
		case 7: m.setRotate(-90); m.postScale(-1, 1); break;
		case 8: m.setRotate(-90); break;
		default: break;
		}
		return transform(bitmap, m);
	}

	/** Returns a new bitmap rotated clockwise by degrees. */
	public static Bitmap rotate(Bitmap bitmap, float degrees) throws LException {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		return transform(bitmap, m);
	}

	private static Bitmap transform(Bitmap bitmap, Matrix m) throws LException {
		RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(r);
		m.postTranslate(-r.left, -r.top);
		Bitmap out = createBitmap(Math.round(r.width()), Math.round(r.height()),
				bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setFilterBitmap(!m.rectStaysRect());
		canvas.drawBitmap(bitmap, m, paint);
		releaseCanvas(canvas);
		return out;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) throws LException {
		try {
			return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
		} catch (OutOfMemoryError e) {
			throw new LOutOfMemoryException(e);
		}
	}

	public static Bitmap copyBitmap(Bitmap bitmap, Bitmap.Config config, boolean mutable) throws LException {
		try {
			Bitmap copy = bitmap.copy(config != null ? config : bitmap.getConfig(), mutable);
			if (copy == null) {
				throw new LOutOfMemoryException("copyBitmap");
			}
			return copy;
		} catch (OutOfMemoryError e) {
			throw new LOutOfMemoryException(e);
		}
	}

	public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height, Bitmap.Config config) throws LException {
		Bitmap out = createBitmap(width, height, config);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(bitmap, -x, -y, null);
		releaseCanvas(canvas);
		return out;
	}

	/** Sets out to the bounds of a width x height rect rotated by degrees about its centre. */
	public static void getRotatedBounds(RectF out, int width, int height, float degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees, width / 2f, height / 2f);
		out.set(0, 0, width, height);
		m.mapRect(out);
	}

	/** True when any pixel's alpha is at most maxAlpha. */
	public static boolean hasTransparentPixels(Bitmap bitmap, int maxAlpha) {
		if (bitmap == null || !bitmap.hasAlpha()) {
			return false;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bitmap.getPixels(row, 0, w, 0, y, w, 1);
			for (int c : row) {
				if ((c >>> 24) <= maxAlpha) {
					return true;
				}
			}
		}
		return false;
	}
}
