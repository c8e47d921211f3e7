/*
 * Owns one Android Bitmap behind the object's monitor, along with a clamp-edged BitmapShader that
 * is built on demand and dropped whenever the bitmap changes. It also moves the bitmap to and from
 * files. store writes the pixels under the app's store directory, either as a JPEG plus an
 * optional separate alpha file or through the native raw writer. restore and restoreFromPath read
 * a ten-byte header to choose between the native raw reader and JPEG decoding; each one detaches
 * and recycles the old bitmap, decodes outside the lock, then installs the result in one
 * synchronized step. resize and loadScaled return new bitmaps and leave the held one unchanged.
 */
package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lib.file.Errno;
import app.log.LogHelper;
import app.storage.StorageUtils;
import base.cloud.Analytics;
import lib.exception.LException;
import lib.exception.LNativeException;
import lib.image.filter.jni.LNativeFilter;

public class BitmapHolder {
	private Context context;
	private BitmapShader shader;
	/**
	 * Set once getShader has tried to build the shader, so an empty holder does not retry on every
	 * call; every bitmap change clears it together with the shader.
	 */
	private boolean shaderAttempted;
	private Bitmap bitmap;
	/**
	 * Shared by scaleBitmap and the fast resize path; filtering is on except briefly inside fast
	 * resize.
	 */
	private Paint paint;
	
	public BitmapHolder(final Context context) {
		this.context = context;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setDither(false);
		this.paint.setFilterBitmap(true);
	}
	
	/**
	 * Moves the bitmap into a new holder with the same context and leaves this one empty without
	 * recycling, so the returned holder becomes the bitmap's owner and builds its own shader on
	 * demand.
	 */
	public synchronized BitmapHolder detach() {
		this.shader = null;
		this.shaderAttempted = false;
		final BitmapHolder bmpHolder = new BitmapHolder(this.context);
		bmpHolder.setBitmap(this.bitmap);
		this.bitmap = null;
		return bmpHolder;
	}
	
	/**
	 * The field takes whatever BitmapUtils.recycle returns, and the shader cache is reset so a
	 * later getShader cannot hand out a shader built over the recycled bitmap.
	 */
	public synchronized void recycle() {
		this.shader = null;
		this.shaderAttempted = false;
		this.bitmap = BitmapUtils.recycle(this.bitmap);
	}
	
	/**
	 * NOTE: A WARNING HERE!
	 * 
	 * Do not store local references because the bitmap may change or become
	 * invalid without notification! Synchronize on the bitmap holder if
	 * necessary too!
	 */
	public synchronized Bitmap getBitmap() {
		return this.bitmap;
	}
	
	/**
	 * Hands the bitmap to the caller without recycling it; the caller owns it afterwards and the
	 * holder is empty.
	 */
	public synchronized Bitmap releaseBitmap() {
		this.shader = null;
		this.shaderAttempted = false;
		final Bitmap bmp = this.bitmap;
		this.bitmap = null;
		return bmp;
	}
	
	public synchronized BitmapShader getShader() {
		if (this.shader == null && !this.shaderAttempted) {
			this.shaderAttempted = true;
			
			if (this.bitmap != null) {
				this.shader = new BitmapShader(this.bitmap, TileMode.CLAMP, TileMode.CLAMP);
			} else {
				this.shader = null;
			}
			LogHelper.info(this, "BitmapShader created");
		}
		return this.shader;
	}
	
	public synchronized Config getConfig() {
		// Falls back to ARGB_8888 when the holder is empty or its bitmap has been recycled.
		return hasBitmap() ? this.bitmap.getConfig() : Config.ARGB_8888;
	}
	
	public synchronized int getHeight() {
		return hasBitmap() ? this.bitmap.getHeight() : 0;
	}
	
	public synchronized long getArea() {
		// Multiplies as long so large images do not overflow int: 50000 x 50000 gives
		// 2,500,000,000, which is beyond Integer.MAX_VALUE.
		return hasBitmap() ? ((long) this.bitmap.getWidth() * (long) this.bitmap.getHeight()) : 0;
	}
	
	public synchronized int getWidth() {
		return hasBitmap() ? this.bitmap.getWidth() : 0;
	}
	
	public synchronized boolean hasBitmap() {
		// A recycled bitmap counts as absent, so the size getters return 0 for it.
		return (this.bitmap != null && !this.bitmap.isRecycled());
	}
	
	/**
	 * Restores from a path prefix. The color pixels decode from prefix plus "-b", as RGB_565 or,
	 * when hasAlpha, as ARGB_8888; the alpha channel is then applied natively from prefix plus
	 * "-a". Returns false only when decoding the color file throws.
	 */
	private boolean restoreFromFile(final String filePath, final boolean hasAlpha) {
		// Recycle current bitmap before decoding new bitmap
		Bitmap bitmap;
		// The holder stays empty from here until the final synchronized block, so during decoding
		// the getters report no bitmap and zero size.
		synchronized (this) {
			this.shader = null;
			this.shaderAttempted = false;
			bitmap = this.bitmap;
			this.bitmap = null;
		}
		BitmapUtils.recycle(bitmap); // Recycle out of synchronized block
		
		// Decode image from file
		try {
			final Options options = BitmapUtils.createOptions(hasAlpha ? Config.ARGB_8888 : Config.RGB_565, false);
			bitmap = BitmapUtils.decodeFile(filePath + "-b", options, true, false, null);
		} catch (final Exception error) {
			return false;
		}
		
		// Load transparency layer
		if (hasAlpha) {
			try {
				// Create alpha bitmap
				Bitmap alphaMask;
				// Copies the decoded pixels into a new bitmap of the same size and config and
				// recycles the decoded one; the native filter then writes the stored alpha channel
				// into the copy.
				alphaMask = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				// Draw bitmap into canvas
				final Canvas canvas = new Canvas(alphaMask);
				BitmapUtils.drawBitmap(canvas, bitmap, 0f, 0f, null, false);
				BitmapUtils.releaseCanvas(canvas);
				BitmapUtils.recycle(bitmap);
				
				// Restore alpha
				try {
					// A missing native library is only logged, and the copy is kept without
					// restored alpha.
					LNativeFilter.restoreAlpha(alphaMask, filePath + "-a");
				} catch (final UnsatisfiedLinkError error) {
					error.printStackTrace();
				}
				
				bitmap = alphaMask;
			} catch (final LException error) {
				error.printStackTrace();
			}
		}
		
		// Set bitmap without changing to not have a moment without a bitmap
		synchronized (BitmapHolder.this) {
			this.bitmap = bitmap;
			this.shader = null;
			this.shaderAttempted = false;
		}
		
		return true;
	}
	
	/**
	 * The holder takes ownership of the new bitmap and recycles the one it held; a null argument
	 * just recycles and empties the holder.
	 */
	public synchronized void setBitmap(final Bitmap bitmap) {
		if (bitmap == null) {
			recycle();
		} else {
			recycle();
			this.bitmap = bitmap;
			this.shader = null;
			this.shaderAttempted = false;
		}
	}
	
	/**
	 * Exchanges bitmaps without recycling either one. Other's bitmap is released first, then this
	 * holder's bitmap is released into other, which is now empty, and finally other's old bitmap
	 * is set here. This holder's lock is held while other's lock is taken.
	 */
	public synchronized void swapBitmap(final BitmapHolder other) {
		final Bitmap bmp0 = other.releaseBitmap();
		other.setBitmap(releaseBitmap());
		setBitmap(bmp0);
	}
	
	/**
	 * compressionFormat 1 writes a JPEG through storeJpeg and 2 uses the native writer through
	 * writeLZ4; any other value returns false before the listener runs. The listener is called
	 * even when storing fails, and its exceptions are only logged.
	 */
	public boolean store(final long imageLong, final boolean hasAlpha, final int compressionFormat, final StoreListener listener) {
		boolean success = false;
		if (compressionFormat == 1) { // JPEG
			success = storeJpeg(imageLong, hasAlpha);
		} else if (compressionFormat == 2) { // LZ4
			success = writeLZ4(imageLong, hasAlpha);
		} else {
			return false;
		}
		if (listener != null) {
			try {
				listener.onStored(this.context, imageLong, getWidth(), getHeight(), hasAlpha);
			} catch (final Throwable error) {
				error.printStackTrace();
			}
		}
		
		try {
			StorageUtils.getAppDirPath(this.context, "store", imageLong + ".b");
		} catch (final LException error) {
			error.printStackTrace();
		}
		
		return success;
	}
	
	private boolean writeLZ4(final long imageLong, final boolean hasAlpha) {
		// An empty holder counts as success; the bitmap reference is read under the lock, but the
		// native write runs outside it.
		if (!hasBitmap())
			return true;
		final Bitmap bitmap;
		synchronized (this) {
			bitmap = this.bitmap;
		}
		try {
			final String filePath = StorageUtils.getAppDirPath(this.context, "store", imageLong + ".b");
			LNativeFilter.storeBitmap(bitmap, filePath);
		} catch (final UnsatisfiedLinkError error) {
			error.printStackTrace();
			return false;
		} catch (final Exception error) {
			error.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Called after store and restore with the image id and the holder's size at that moment; the
	 * boolean it returns is ignored here.
	 */
	public interface StoreListener {
		boolean onStored(Context context, long savedLong, int imageWidth, int imageHeight, boolean hasAlpha);
	}
	
	/**
	 * Reads the header of <imageLong>.b in the store directory. A valid 16- or 32-bit header goes
	 * to restoreLZ4 with the header's size and the caller's config, and any other readable file
	 * goes to restoreJpeg. A missing file or a bad header returns false without calling the
	 * listener.
	 */
	public boolean restore(final long imageLong, final Config config, final boolean hasAlpha, final StoreListener listener) {
		// Check if file exists and have image header
		try {
			final String imageFilePath = StorageUtils.getAppDirPath(this.context, "store", imageLong + ".b");
			
			final int[] header = new int[4];
			if (!readStoreHeader(imageFilePath, header))
				return false;
			
			final boolean lz4mode = header[0] > 0;
			final int imageWidth = header[1];
			final int imageHeight = header[2];
			boolean restored;
			if (lz4mode) {
				restored = restoreLZ4(imageLong, config, imageWidth, imageHeight);
			} else {
				restored = restoreJpeg(imageLong, config, hasAlpha);
			}
			if (listener != null)
				try {
					listener.onStored(this.context, imageLong, getWidth(), getHeight(), hasAlpha);
				} catch (final Throwable error) {
					error.printStackTrace();
				}
			
			return restored;
		} catch (final LException error) {
			error.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Unlike restore, this takes the config from the header's bits per pixel: 32 gives ARGB_8888
	 * and 16 gives RGB_565. Files without the header fall through to restoreFromFile.
	 */
	public boolean restoreFromPath(String targetPath, final boolean hasAlpha) {
		// Check if file exists and have image header
		final int[] header = new int[4];
		if (!readStoreHeader(targetPath + "-b", header))
			return false;
		
		final boolean lz4mode = header[0] > 0;
		final int w = header[1];
		final int h = header[2];
		final int bpp = header[3];
		
		if (lz4mode) {
			return restoreRecentLZ4(targetPath, bpp == 32 ? Config.ARGB_8888 : Config.RGB_565, w, h);
		}
		return restoreFromFile(targetPath, hasAlpha);
	}
	
	/**
	 * Fills header with mode, width, height and bits per pixel. A file starting with
	 * 'S','0','0','0' needs a non-zero big-endian width and height in bytes 4 to 7 and 16 or 32 in
	 * byte 8, or it returns false. Other first bytes, or fewer than ten bytes read, report JPEG
	 * mode with zero size and 32 bits. Returns false if opening or reading throws.
	 */
	private static boolean readStoreHeader(final String filePath, final int[] header) {
		boolean success = false; // Default fatal error
		InputStream stream = null;
		try {
			stream = new FileInputStream(filePath);
			final byte[] head = new byte[10];
			if (stream.read(head) == 10) {
				if (head[0] == 'S' && head[1] == '0' && head[2] == '0' && head[3] == '0') {
					final int widthHi = head[4] & 255;
					final int widthLo = head[5] & 255;
					final int heightHi = head[6] & 255;
					final int heightLo = head[7] & 255;
					final int bitsPerPixel = head[8] & 255;
					// Example: the bytes 0x01 0x40 give (1 << 8) + 64 = 320.
					final int imageWidth = (widthHi << 8) + widthLo;
					final int imageHeight = (heightHi << 8) + heightLo;
					if (imageWidth > 0 && imageHeight > 0 && imageWidth < 65536 && imageHeight < 65536) {
						boolean lz4mode;
						if (bitsPerPixel == 16 || bitsPerPixel == 32) {
							lz4mode = true;
						} else {
							stream.close();
							return false;
						}
						
						header[0] = lz4mode ? 1 : 0;
						header[1] = imageWidth;
						header[2] = imageHeight;
						header[3] = bitsPerPixel;
						success = true;
					} else {
						stream.close();
						return false;
					}
				} else {
					// A missing signature is not an error: the file is treated as JPEG, and its
					// size comes from decoding later.
					header[0] = 0; // JPEG
					header[1] = 0;
					header[2] = 0;
					header[3] = 32;
					success = true;
				}
			} else {
				header[0] = 0; // JPEG
				header[1] = 0;
				header[2] = 0;
				header[3] = 32;
				success = true;
			}
		} catch (final Exception error) {
			error.printStackTrace();
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (final IOException error) {
				error.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Writes a quality-96 JPEG to <imageLong>.b with Color.BLACK passed to the codec and, when
	 * storeAlpha is set, writes the alpha channel to <imageLong>.a through the native filter. Only
	 * a failed JPEG save returns false; alpha failures are logged and still count as success.
	 */
	private boolean storeJpeg(final long imageLong, final boolean storeAlpha) {
		if (!hasBitmap())
			return true;
		final Bitmap bitmap;
		synchronized (this) {
			bitmap = this.bitmap;
		}
		// Store color layer as JPEG
		try {
			LBitmapCodec.saveBitmap(bitmap, StorageUtils.getAppDirPath(this.context, "store", imageLong + ".b"), LBitmapCodec.ImageFormat.JPEG, 96, Color.BLACK, null);
		} catch (final LException error) {
			return false;
		}
		
		// Store alpha layer separately
		if (storeAlpha) {
			try {
				final String filePath = StorageUtils.getAppDirPath(this.context, "store", imageLong + ".a");
				LNativeFilter.storeAlpha(bitmap, filePath);
			} catch (final UnsatisfiedLinkError error) {
				error.printStackTrace();
			} catch (final Exception error) {
				error.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Works like restoreFromFile but reads <imageLong>.b and <imageLong>.a in the store directory
	 * and decodes with the caller's config.
	 */
	private boolean restoreJpeg(final long imageLong, final Config config, final boolean hasAlpha) {
		// Recycle current bitmap before decoding cache bitmap
		Bitmap bitmap;
		synchronized (this) {
			this.shader = null;
			this.shaderAttempted = false;
			bitmap = this.bitmap;
			this.bitmap = null;
		}
		BitmapUtils.recycle(bitmap); // recycle out of synchronized block
		
		// Load JPEG image
		try {
			// Load bitmap from file
			final Options options = BitmapUtils.createOptions(config, false);
			bitmap = BitmapUtils.decodeFile(StorageUtils.getAppDirPath(this.context, "store", imageLong + ".b"), options, true, false, null);
		} catch (final Exception error) {
			return false;
		}
		
		// Restore transparency layer
		if (hasAlpha) {
			try {
				// Create alpha bitmap
				Bitmap alphaMask;
				alphaMask = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				// Draw bitmap into canvas
				final Canvas canvas = new Canvas(alphaMask);
				BitmapUtils.drawBitmap(canvas, bitmap, 0f, 0f, null, false);
				BitmapUtils.releaseCanvas(canvas);
				BitmapUtils.recycle(bitmap);
				
				// Restore alpha
				try {
					final String filePath = StorageUtils.getAppDirPath(this.context, "store", imageLong + ".a");
					LNativeFilter.restoreAlpha(alphaMask, filePath);
				} catch (final UnsatisfiedLinkError error) {
					error.printStackTrace();
				} catch (final Exception error) {
					error.printStackTrace();
				}
				
				bitmap = alphaMask;
			} catch (final LException error) {
				error.printStackTrace();
			}
		}
		
		// Set bitmap without changing to not have a moment without a bitmap
		synchronized (BitmapHolder.this) {
			this.bitmap = bitmap;
			this.shader = null;
			this.shaderAttempted = false;
		}
		return true;
	}
	
	/**
	 * Allocates a w x h bitmap in the given config and lets the native reader fill it. A false
	 * result is turned into an exception, so a single catch path recycles the new bitmap and
	 * returns false, leaving the holder empty.
	 */
	private boolean restoreLZ4(final long imageLong, final Config config, final int w, final int h) {
		// Recycle current bitmap before decoding cache bitmap
		Bitmap bitmap;
		synchronized (this) {
			this.shader = null;
			this.shaderAttempted = false;
			bitmap = this.bitmap;
			this.bitmap = null;
		}
		bitmap = BitmapUtils.recycle(bitmap); // recycle out of synchronized block
		
		// Load LZ4 image
		try {
			// Load bitmap from file
			final String filePath = StorageUtils.getAppDirPath(this.context, "store", imageLong + ".b");
			bitmap = BitmapUtils.createBitmap(w, h, config);
			if (!LNativeFilter.restoreBitmap(bitmap, filePath))
				throw new LException("restoreLZ4: error");
		} catch (final UnsatisfiedLinkError error) {
			error.printStackTrace();
			BitmapUtils.recycle(bitmap);
			return false;
		} catch (final Exception error) {
			error.printStackTrace();
			BitmapUtils.recycle(bitmap);
			return false;
		}
		// Set bitmap without changing to not have a moment without a bitmap
		synchronized (BitmapHolder.this) {
			this.bitmap = bitmap;
			this.shader = null;
			this.shaderAttempted = false;
		}
		return true;
	}
	
	/**
	 * Same as restoreLZ4, but reads targetPath plus "-b" instead of a store-directory file.
	 */
	private boolean restoreRecentLZ4(final String targetPath, final Config config, final int w, final int h) {
		// Recycle current bitmap before decoding cache bitmap
		Bitmap bitmap;
		synchronized (this) {
			this.shader = null;
			this.shaderAttempted = false;
			bitmap = this.bitmap;
			this.bitmap = null;
		}
		bitmap = BitmapUtils.recycle(bitmap); // recycle out of synchronized block
		
		// Load LZ4 image
		try {
			// Load bitmap from file
			final String filePath = targetPath;
			bitmap = BitmapUtils.createBitmap(w, h, config);
			if (!LNativeFilter.restoreBitmap(bitmap, filePath + "-b"))
				throw new LException("restoreRecentLZ4: error");
		} catch (final UnsatisfiedLinkError error) {
			error.printStackTrace();
			BitmapUtils.recycle(bitmap);
			return false;
		} catch (final Exception error) {
			error.printStackTrace();
			BitmapUtils.recycle(bitmap);
			return false;
		}
		// Set bitmap without changing to not have a moment without a bitmap
		synchronized (BitmapHolder.this) {
			this.bitmap = bitmap;
			this.shader = null;
			this.shaderAttempted = false;
		}
		return true;
	}
	
	/**
	 * Returns a new bitmap no larger than maxWidth x maxHeight. It returns null for JPEG-mode
	 * files, unreadable headers and native failures, and never touches a holder.
	 */
	public static Bitmap loadScaled(final String filePath, final int maxWidth, final int maxHeight) {
		boolean lz4mode;
		int w;
		int h;
		int bpp;
		try {
			final int[] header = new int[4];
			if (!readStoreHeader(filePath, header))
				return null;
			
			lz4mode = header[0] > 0;
			w = header[1];
			h = header[2];
			bpp = header[3];
		} catch (final Exception error) {
			error.printStackTrace();
			return null;
		}
		
		if (!lz4mode)
			return null;
		
		if ((w > maxWidth || h > maxHeight)) {
			// The sample size is the larger ceiling ratio. For example, 1000 x 600 with limits of
			// 300 x 300 gives max(1299/300=4, 899/300=2) = 4, so the target is 250 x 150. The
			// limits must be positive, because this division sits outside the try.
			final int sampleSize = Math.max(Math.max((w + maxWidth - 1) / maxWidth, 1), Math.max((h + maxHeight - 1) / maxHeight, 1));
			w = Math.max(w / sampleSize, 1);
			h = Math.max(h / sampleSize, 1);
		}
		final Config config = bpp == 32 ? Config.ARGB_8888 : Config.RGB_565;
		
		// Load LZ4 image
		Bitmap bitmap = null;
		try {
			bitmap = BitmapUtils.createBitmap(w, h, config);
			// The native reader fills the smaller bitmap from the full-size file.
			if (!LNativeFilter.restoreScaledBitmap(bitmap, filePath))
				throw new LException("readLZ4ScaledBitmap: error");
			return bitmap;
		} catch (final UnsatisfiedLinkError error) {
			error.printStackTrace();
			BitmapUtils.recycle(bitmap);
			return null;
		} catch (final Exception error) {
			error.printStackTrace();
			BitmapUtils.recycle(bitmap);
			return null;
		}
	}
	
	/*
	 * INTERNAL METHODS
	 */
	
	private Bitmap scaleBitmap(final int w, final int h) throws LException {
		// Scales by target size over source size on each axis and draws with the filtering paint;
		// for example, 400 wide down to 200 gives sx 0.5. Callers must make sure a bitmap is held.
		final float sx = w / (float) this.bitmap.getWidth();
		final float sy = h / (float) this.bitmap.getHeight();
		
		final Bitmap resizedBitmap = BitmapUtils.createBitmap(w, h, getConfig());
		// Apply canvas scale
		final Canvas canvas = new Canvas(resizedBitmap);
		canvas.scale(sx, sy, 0, 0);
		BitmapUtils.drawBitmap(canvas, this.bitmap, 0, 0, this.paint, false);
		BitmapUtils.releaseCanvas(canvas);
		return resizedBitmap;
	}
	
	// ==========================================================================
	
	public static int parseScaleMode(final String mode) {
		// Only the exact string "fast" maps to 0; null or any other value selects smooth, 1.
		if ("fast".equals(mode)) {
			return 0; // fast
		}
		return 1; // smooth
	}
	
	/**
	 * Returns a new width x height bitmap without changing the held one, and accepts only
	 * ARGB_8888 and RGB_565. Mode 0 draws without filtering. Other modes use the native resampler,
	 * unless a source or target side exceeds 32767; in that case scaleBitmap's filtered canvas
	 * scaling is used and an analytics event is logged.
	 */
	public Bitmap resize(final int width, final int height, final int mode) throws LException {
		if (!hasBitmap()) {
			throw new LException("resizeBitmap", null, Errno.EINVAL);
		}
		if (getConfig() != Config.ARGB_8888 && getConfig() != Config.RGB_565) {
			throw new LException("resizeBitmap", null, Errno.EINVAL);
		}
		if (mode == 0) { // fast
			Bitmap resizedBitmap = null;
			// Create target bitmap
			resizedBitmap = BitmapUtils.createBitmap(width, height, getConfig());
			// Apply canvas scale
			final Canvas canvas = new Canvas(resizedBitmap);
			// Filtering is switched off for unfiltered sampling and back on afterwards, because
			// scaleBitmap shares this paint.
			this.paint.setFilterBitmap(false);
			
			final Rect rSrc = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			final Rect rDst = new Rect(0, 0, width, height);
			BitmapUtils.drawBitmap(canvas, this.bitmap, rSrc, rDst, this.paint, false);
			
			this.paint.setFilterBitmap(true);
			BitmapUtils.releaseCanvas(canvas);
			return resizedBitmap;
		} else if ((bitmap.getWidth() > 32767 || bitmap.getHeight() > 32767) || (width > 32767 || height > 32767)) {
			// Too big for the native resampler: fall back to canvas scaling
			Analytics.logEvent(this.context, "etc", "resampling-too-big");
			return scaleBitmap(width, height);
		} else {
			Bitmap resizedBitmap = null;
			// Create target bitmap
			resizedBitmap = BitmapUtils.createBitmap(width, height, getConfig());
			// Apply resample
			try {
				// When the native library is missing, the target is recycled and the error is
				// rethrown as LNativeException, so the caller gets no partly filled bitmap.
				LNativeFilter.scale(bitmap, resizedBitmap);
			} catch (final UnsatisfiedLinkError error) {
				BitmapUtils.recycle(resizedBitmap);
				throw new LNativeException(error);
			}
			return resizedBitmap;
		}
	}
	
	public static String formatScaleMode(final int mode) {
		// Maps back to the strings parseScaleMode accepts: 0 is "fast", and every other value is
		// "smooth".
		if (mode == 0) {
			return "fast";
		}
		return "smooth";
	}
	
	public static boolean isPersistMode(final int mode) {
		// True for 1 and 2, the two compressionFormat values that store handles.
		return (mode == 1 || mode == 2);
	}
}
