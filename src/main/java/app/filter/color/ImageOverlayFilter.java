package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.UriParameter;
import app.metadata.ImageOrientation;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.BitmapUtils.OptionsCallback;
import lib.image.bitmap.LBitmapCodec.ImageFormat;
import app.res.LocaleManager;

class ImageOverlayFilter extends ImageFilter {
	
	/**
	 * Reused draw transform, reset before every overlay draw.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Uri of the currently cached overlay. It is compared with the parameter to decide whether a
	 * new decode is needed.
	 */
	private Uri imageUri;
	// orientation
	private int orientation;
	/**
	 * Cached decoded overlay; null when there is none or after reset.
	 */
	private Bitmap overlayBitmap;
	private final Paint paint;
	
	public ImageOverlayFilter(Context context, String name, String title) {
		super(context, name, title);
		
		addParam(new UriParameter("ImageUri", LocaleManager.getString2(context, 461), Uri.parse("file://")));
		addParam(new IntParam("PositionX", LocaleManager.getString2(context, 111) + "(X)", -500, 500, 0));
		addParam(new IntParam("PositionY", LocaleManager.getString2(context, 111) + "(Y)", -500, 500, 0));
		addParam(new IntParam("Opacity", LocaleManager.getString2(context, 97), 0, 255, 255));
		
		this.paint = createPaint();
		this.imageUri = Uri.parse("file://");
		this.overlayBitmap = null;
	}
	
	private void updateImage(Uri uri, final int width, final int height) throws LException {
		// An unchanged Uri keeps the current cache, even when it is empty. imageUri is updated
		// before decoding, so a decode that threw is not retried until the Uri changes.
		if (uri.equals(this.imageUri)) {
			return;
		}
		
		this.imageUri = uri;
		if (overlayBitmap != null) {
			overlayBitmap = BitmapUtils.recycle(overlayBitmap);
			overlayBitmap = null;
		}
		
		// For the placeholder Uri, stop after releasing the old bitmap, so no overlay is drawn.
		if ("file://".equals(imageUri.toString())) {
			return;
		}
		
		decodeBitmap(uri, width, height);
	}
	
	@Override
	public void reset() {
		// Restoring the placeholder means the next full run sees a changed Uri and decodes
		// whatever the parameter then holds.
		imageUri = Uri.parse("file://");
		if (overlayBitmap != null) {
			overlayBitmap = BitmapUtils.recycle(overlayBitmap);
			overlayBitmap = null;
		}
	}
	
	/**
	 * Sample size
	 * @throws LException 
	 */
	private void decodeBitmap(Uri uri, final int width, final int height) throws LException {
		// The orientation must be read before decoding because the sizing callback below depends
		// on it.
		orientation = ImageOrientation.getOrientation(getContext(), uri);
		BitmapFactory.Options options = BitmapUtils.createOptions(Bitmap.Config.ARGB_8888, true);
		Bitmap overlayBitmap = BitmapUtils.decodeUri(getContext(), uri, options, true, false, new OptionsCallback() {
			@Override
			public void configure(BitmapFactory.Options options, ImageFormat imageFormat) {
				if (ImageOrientation.isTransposed(orientation)) {
					// For a transposed orientation, the decoded height is compared with the target
					// width and the width with the target height. The image's upright size is what
					// gets fitted to dest.
					options.inSampleSize = BitmapUtils.computeSampleSize(options.outHeight, options.outWidth, width, height);
				} else {
					options.inSampleSize = BitmapUtils.computeSampleSize(options.outWidth, options.outHeight, width, height);
				}
				// Bounds-only decoding is switched off so the decode that follows produces pixels
				// at the chosen sample size.
				options.inJustDecodeBounds = false;
			}
		});
		
		this.overlayBitmap = overlayBitmap;
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		Uri imageUri = ((UriParameter)getParam(0)).getUri();
		int positionX = ((IntParam)getParam(1)).getValue();
		int positionY = ((IntParam)getParam(2)).getValue();
		int opacity = ((IntParam)getParam(3)).getValue();
		
		Canvas canvas = new Canvas(dest);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		// Preview does no decoding and draws only src at alpha 128 over the cleared dest.
		if (isPreview) {
			Paint paint = this.paint;
			paint.setAlpha(128);
			BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
			
		} else {
			// Dest dimensions serve both as the decode target size and as the size the overlay is
			// stretched to.
			final int width = dest.getWidth();
			final int height = dest.getHeight();
			try {
				updateImage(imageUri, width, height);
			} catch (LException e) {
				e.printStackTrace();
			}
			
			Bitmap overlayBitmap = this.overlayBitmap;
			// With no usable overlay nothing is drawn, so dest stays fully transparent.
			if (overlayBitmap == null || overlayBitmap.isRecycled()) {
			} else {
				// Below full opacity, src is drawn opaque first so it can show through the
				// overlay. At 255, src is not drawn at all.
				if (opacity < 255) {
					Paint paint = this.paint;
					paint.setAlpha(255);
					BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
				}
				
				// Positions are in thousandths of dest size. For example, PositionX 500 on a
				// 2000-wide dest shifts right by 1000 pixels, and the -500..500 range allows up to
				// half the size in each direction.
				canvas.translate(positionX * (float)width / 1000.f, positionY * (float)height / 1000.f);

				float scaleX, scaleY;
				float px = 0, py = 0;
				{
					int bw = overlayBitmap.getWidth();
					int bh = overlayBitmap.getHeight();

					Matrix matrix = this.matrix;
					matrix.reset();

					// Scales map the overlay's upright size onto dest. A transposed 1000×500
					// bitmap onto a 400×800 dest gives scaleX 400/500 = 0.8 and scaleY 800/1000 =
					// 0.8.
					if (ImageOrientation.isTransposed(orientation)) {
						scaleX = width / (float)bh;
						scaleY = height / (float)bw;
					} else {
						scaleX = width / (float)bw;
						scaleY = height / (float)bh;
					}
					px = bw / 2.f;
					py = bh / 2.f;
					// The post operations apply in order. The bitmap is rotated about its own
					// center, that center is moved to the dest center, then everything is scaled
					// about the dest center. A negative x scale there mirrors horizontally.
					matrix.postRotate(ImageOrientation.orientationToDegrees(orientation), px, py);
					matrix.postTranslate(width / 2.f - px, height / 2.f - py);
					px = width / 2.f;
					py = height / 2.f;
					matrix.postScale(ImageOrientation.isMirrored(orientation) ? -scaleX : scaleX, scaleY, px, py);
				}

				Paint paint = this.paint;
				// Each branch sets the shared paint's alpha before drawing, so the value left from
				// a previous call never applies.
				paint.setAlpha(opacity);
				BitmapUtils.drawBitmapWithMatrix(canvas, overlayBitmap, matrix, paint, false);
			}
		}
		
		BitmapUtils.releaseCanvas(canvas);
		return null;
	}

	@Override
	public int getFlags() {
		return 6;
	}

}
