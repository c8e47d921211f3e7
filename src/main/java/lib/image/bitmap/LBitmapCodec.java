/*
 * Writes Android Bitmaps to image files and identifies image formats from leading bytes.
 * saveBitmap picks a path by format and Bitmap.Config: JPEG from ARGB_8888 or RGB_565 and all GIF
 * go to in-class encoders through synchronized helpers that return 0 or an errno-style code, which
 * is turned into an LException; PNG, WEBP and other JPEG configs use Bitmap.compress; PDF first
 * writes a temporary JPEG and then embeds it with PdfWriter. Animated GIF output keeps static
 * state shared across calls, so callers must call openAniGif, then addAniGifFrame per frame, then
 * closeAniGif, one animation at a time.
 */
package lib.image.bitmap;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import lib.exception.LException;
import lib.exception.LNativeException;
import lib.file.Errno;
import lib.file.FileUtils;
import app.log.LogHelper;

/**
 * Static codec helpers: JPEG, GIF and animated GIF writing go through the built-in codecs (JpegEncoder,
 * GifWriter, once native code), other formats through Bitmap.compress.
 */
public class LBitmapCodec {
// JPEG/GIF use native codec
// ARGB_8888	: ALPHA, RGB
// RGB_565	: RGB
	
	public enum ImageFormat {
		JPEG(0), PNG(1), GIF(2), BMP(3), WEBP(4), PDF(5), TIFF(6), DNG(7), HEIF(8), BMFF(9), UNKNOWN(10);
		
		/**
		 * No field stores the argument, so a constant carries no numeric value beyond its ordinal.
		 */
		ImageFormat(int value) {}
	}
	
////////////////////////////////////////////////////////////////

// ARGB_8888/RGB_565 -> JPEG/PNG/GIF/WEBP/PDF
	public static void saveBitmap(Bitmap bitmap, String path, ImageFormat fmt, int quality, int backColor, Map<String, Object> opts) throws LException {
		// A null or recycled bitmap is rejected with EINVAL before any file is opened.
		if (bitmap == null || bitmap.isRecycled()) throw new LException("write", path, Errno.EINVAL);
		
		// Only ARGB_8888 and RGB_565 may use the in-class encoders; a null or other config sends
		// JPEG to Bitmap.compress and makes GIF fail.
		boolean canUseNative = false;
		Bitmap.Config cfg = bitmap.getConfig();
		if (cfg != null && (cfg == Bitmap.Config.ARGB_8888 || cfg == Bitmap.Config.RGB_565)) {
			canUseNative = true;
		}
		
		// String.valueOf logs a null config as "null" instead of throwing.
		String configName = String.valueOf(bitmap.getConfig());
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		LogHelper.info(LBitmapCodec.class, "saveBitmap: canUseNative=" + canUseNative + ", config=" + configName + ", size=" + w + "x" + h + ", quality=" + quality + ", backgroundColor=" + backColor);
		
		if (canUseNative && fmt == ImageFormat.JPEG) {
			LogHelper.info(LBitmapCodec.class, "saveBitmap: built-in JPEG");
			
			// Subsampling is read as three decimal digits, with 444 as the default when opts or
			// the "subsampling" entry is missing.
			int subsampling = 444;
			if (opts != null) {
				Integer value = (Integer)opts.get("subsampling");
				if (value != null) subsampling = value.intValue();
			}
			// For 420 this gives subY=4, subCb=(42%10)=2, subCr=0; the split is only logged, and
			// the encoder gets the raw value.
			int subY = subsampling/100;
			int subCb = (subsampling/10)%10;
			int subCr = subsampling%10;
			LogHelper.info(LBitmapCodec.class, "saveBitmap: subsampling=" + subY + ":" + subCb + ":" + subCr);
			
			// Forcing the alpha byte to 0xff makes the background opaque, e.g. 0x00123456 becomes
			// 0xff123456.
			int color = backColor | 0xff000000;
			try {
				int ret = saveBitmapToJpeg(bitmap, path, quality, subsampling, color);
				// A nonzero result is an errno-style code, and the three-argument LException turns
				// it into "path: write failed: " plus its description.
				if (ret != 0) throw new LException("write", path, ret);
				
			} catch (UnsatisfiedLinkError e) {
				// Link errors are rethrown as LNativeException, so callers only have to handle
				// LException subtypes.
				e.printStackTrace();
				throw new LNativeException(e);
			}
			
		} else if (fmt == ImageFormat.GIF) {
			LogHelper.info(LBitmapCodec.class, "saveBitmap: built-in GIF");
			// GIF has no Bitmap.compress fallback, so configs other than ARGB_8888 and RGB_565
			// fail here.
			if (!canUseNative) {
				LogHelper.error(LBitmapCodec.class, "saveBitmap: native GIF Codec: !canUseNative");
				throw new LNativeException("GIF bitmap format error");
			}
			
			// The "minOpaqueAlpha" entry becomes the encoder's minopaque threshold, defaulting to
			// 0 when absent.
			int minopaque = 0;
			if (opts != null) {
				Integer value = (Integer)opts.get("minOpaqueAlpha");
				if (value != null) minopaque = value.intValue();
			}
			
			int flags = 0;
			
			int color = backColor | 0xff000000;
			
			try {
				int ret = saveBitmapToGif(bitmap, path, minopaque, color, flags);
				if (ret != 0) throw new LException("write", path, ret);
				
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				throw new LNativeException(e);
			}
			
		} else if (fmt == ImageFormat.JPEG || fmt == ImageFormat.PNG || fmt == ImageFormat.WEBP) {
			// JPEG also reaches this branch when the bitmap config ruled out the in-class encoder.
			if (fmt == ImageFormat.JPEG) LogHelper.info(LBitmapCodec.class, "saveBitmap: system JPEG");
			else if (fmt == ImageFormat.PNG) LogHelper.info(LBitmapCodec.class, "saveBitmap: system PNG");
			else if (fmt == ImageFormat.WEBP) LogHelper.info(LBitmapCodec.class, "saveBitmap: system WEBP");
			
			// WEBP and PNG map directly, and every other format reaching this branch is JPEG.
			Bitmap.CompressFormat f = fmt == ImageFormat.WEBP ? Bitmap.CompressFormat.WEBP : (fmt == ImageFormat.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
			
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(path);
				if (!bitmap.compress(f, quality, out)) {
					// This LException is caught by the catch below and wrapped again, so the
					// caller receives an LException whose cause is this one.
					throw new LException("compress(" + f + "," + bitmap.getConfig() + "," + bitmap.getWidth() + "x" + bitmap.getHeight() + ")", path, -10000);
				}
				// Closing inside the try lets write errors surface as exceptions; the second close
				// in finally does nothing on an already closed FileOutputStream.
				out.close();
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new LException(e);
				
			} finally {
				if (out != null) {
					try { out.close(); } catch (IOException e1) {}
				}
			}
			
		} else if (fmt == ImageFormat.PDF) {
			LogHelper.info(LBitmapCodec.class, "saveBitmap: built-in PDF");
			
			// The JPEG goes to a sibling temporary file, e.g. "a.pdf" gives "a.pdf___", through a
			// recursive call that follows the JPEG rules above; on failure the temporary file is
			// removed and the original error rethrown.
			String tempPath = path + "___";
			try {
				saveBitmap(bitmap, tempPath, ImageFormat.JPEG, quality, backColor, opts);
				
			} catch (LException e) {
				try { FileUtils.delete2(tempPath); } catch (LException e1) {}
				throw e;
			}
			
			// Defaults are a 598x842 page and layout 0; "Size" must be an int[] of exactly two
			// entries to override them, and "ScaleMode" is used only when it is an Integer.
			int pageWidth = 598, pageHeight = 842, layout = 0;
			if (opts != null) {
				int[] ar = (int[])opts.get("Size");
				if (ar != null && ar.length == 2) {
					pageWidth = ar[0];
					pageHeight = ar[1];
				}
				
				Object o = opts.get("ScaleMode");
				if (o instanceof Integer) layout = ((Integer)o).intValue();
			}
			
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(path);
				// The call order matters: open writes to the stream, addImage reads the temporary
				// JPEG using the bitmap's pixel size, and finish completes the document before the
				// stream is closed.
				PdfWriter writer = new PdfWriter();
				writer.open(out, pageWidth, pageHeight);
				writer.addImage(tempPath, bitmap.getWidth(), bitmap.getHeight(), layout, null, null);
				writer.finish();
				out.close();
				
			} catch (LException e) {
				e.printStackTrace();
				throw e;
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new LException(e);
				
			} finally {
				if (out != null) {
					try { out.close(); } catch (IOException e1) {}
				}
				
				// The temporary JPEG is deleted on success and on failure; a failed delete is only
				// printed and does not replace the outcome.
				try { FileUtils.delete2(tempPath); } catch (LException e) { e.printStackTrace(); }
			}
			
		} else {
			// BMP, TIFF, DNG, HEIF, BMFF, UNKNOWN and a null format have no writer, so they end
			// here with code -10000.
			throw new LException("write(format=" + fmt + ")", path, -10000);
		}
	}
	
	/**
	 * BMFF, UNKNOWN and null all fall through to "image/unknown".
	 */
	public static String mimeType(ImageFormat t) {
		if (t == ImageFormat.JPEG) return "image/jpeg";
		else if (t == ImageFormat.PNG) return "image/png";
		else if (t == ImageFormat.GIF) return "image/gif";
		else if (t == ImageFormat.BMP) return "image/bmp";
		else if (t == ImageFormat.WEBP) return "image/webp";
		else if (t == ImageFormat.PDF) return "application/pdf";
		else if (t == ImageFormat.TIFF) return "image/tiff";
		else if (t == ImageFormat.DNG) return "image/x-adobe-dng";
		else if (t == ImageFormat.HEIF) return "image/heif";
		return "image/unknown";
	}
	
	/**
	 * The returned names are the strings parseFormat accepts; BMFF, UNKNOWN and null give an empty
	 * string.
	 */
	public static String formatName(ImageFormat t) {
		if (t == ImageFormat.JPEG) return "JPEG";
		else if (t == ImageFormat.PNG) return "PNG";
		else if (t == ImageFormat.GIF) return "GIF";
		else if (t == ImageFormat.BMP) return "BMP";
		else if (t == ImageFormat.WEBP) return "WEBP";
		else if (t == ImageFormat.PDF) return "PDF";
		else if (t == ImageFormat.TIFF) return "TIFF";
		else if (t == ImageFormat.DNG) return "DNG";
		else if (t == ImageFormat.HEIF) return "HEIF";
		return "";
	}
	
	/**
	 * PDF counts because its page image is a JPEG written at the given quality.
	 */
	public static boolean supportsQuality(ImageFormat t) {
		return t == ImageFormat.JPEG || t == ImageFormat.WEBP || t == ImageFormat.PDF;
	}
	
	/**
	 * Returns the encoded JPEG size in bytes without writing a file, by passing a null path to
	 * saveBitmapToJpeg; unlike saveBitmap, configs the in-class encoder cannot take are rejected
	 * instead of falling back.
	 */
	public static int calculateJpegSize(Bitmap bitmap, int quality, int subsampling, int backColor) throws LException {
		if (bitmap == null || bitmap.isRecycled()) throw new LException("bitmap is null", null, Errno.EINVAL);
		else {
			boolean canUseNative = false;
			Bitmap.Config cfg = bitmap.getConfig();
			if (cfg != null && (cfg == Bitmap.Config.ARGB_8888 || cfg == Bitmap.Config.RGB_565)) {
				canUseNative = true;
			}
			if (!canUseNative) throw new LException("Non-supported Bitmap.Config", null, -10000);
		}
		
		LogHelper.info(LBitmapCodec.class, "calculateJpegSize: built-in JPEG");
		
		int color = backColor | 0xff000000;
		
		try {
			int ret = saveBitmapToJpeg(bitmap, null, quality, subsampling, color);
			// Only a negative result counts as failure; any other value is returned as the size.
			if (ret < 0) throw new LException("error", "ret=" + ret, -10000);
			
			return ret;
			
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new LNativeException(e);
		}
	}
	
////////////////////////////////////////////////////////////////
	
	private static String aniGifPath = null;

// ARGB_8888/RGB_565 -> GIF
	public static void openAniGif(String path, int bbX, int bbY) throws LException {
		// The path is stored first, so frame and close errors can name the file even if this open
		// fails.
		aniGifPath = path;
		
		try {
			// aniGifOpen first closes and drops any animation still open.
			int ret = aniGifOpen(path, bbX, bbY);
			if (ret != 0) throw new LException("write", path, ret);
			
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new LNativeException(e);
		}
	}
	
	public static void addAniGifFrame(Bitmap bitmap, int delay/*ms*/, int offX, int offY, int backColor) throws LException {
		try {
			// Delay goes from milliseconds to hundredths of a second with a floor of 1, e.g. 35 ms
			// gives 3 and 5 ms gives 0, which is raised to 1.
			int ret = aniGifAddFrame(bitmap, Math.max(delay/10, 1)/*1/100*/, offX, offY, backColor | 0xff000000);
			if (ret != 0) throw new LException("write", aniGifPath, ret);
			
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new LNativeException(e);
		}
	}
	
	public static void closeAniGif() throws LException {
		try {
			// When the trailer or close fails, the helper has already cleared the shared state, so
			// a retry returns EBADF.
			int ret = aniGifClose();
			if (ret != 0) throw new LException("write", aniGifPath, ret);
			
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new LNativeException(e);
		}
	}
	
////////////////////////////////////////////////////////////////
	
	private static ImageFormat detectFormatFromBytes(byte[] buf, int nread) {
		// Fewer than two bytes, including a read result of -1 at end of stream, cannot be matched.
		if (nread < 2) return ImageFormat.UNKNOWN;
		
		// Masking makes the first two bytes unsigned for the 0xFF and 0x89 checks; the later
		// checks compare signed bytes directly, which works because every value they test is below
		// 0x80.
		int b0 = buf[0]&0xff, b1 = buf[1]&0xff;
		if (b0 == 0xFF && b1 == 0xD8) return ImageFormat.JPEG;
		else if (b0 == 0x89 && b1 == 0x50) return ImageFormat.PNG; //.PNG
		else if (b0 == 0x47 && b1 == 0x49) return ImageFormat.GIF; //GIF
		else if (b0 == 0x42 && b1 == 0x4D) return ImageFormat.BMP; //.BM
		else if (nread >= 12 && buf[0] == 0x52 && buf[1] == 0x49 && buf[2] == 0x46 && buf[3] == 0x46 &&
				buf[8] == 0x57 && buf[9] == 0x45 && buf[10] == 0x42 && buf[11] == 0x50) return ImageFormat.WEBP; //RIFF#### (WebP identifier)
		else if (nread >= 4  && buf[0] == 0x25 && buf[1] == 0x50 && buf[2] == 0x44 && buf[3] == 0x46) return ImageFormat.PDF; //%PDF
		else if (nread >= 4  && buf[0] == 0x49 && buf[1] == 0x49) { // II..: little endian
			if ((buf[2] == 0x52 && buf[3] == 0x4F) || (buf[2] == 0x52 && buf[3] == 0x53)) return ImageFormat.TIFF; //RO or RS
			if (buf[2] == 0x55 && buf[3] == 0x00) return ImageFormat.TIFF;
			if (buf[2] == 0x2A && buf[3] == 0x00) return ImageFormat.TIFF; //*.
			return ImageFormat.UNKNOWN; 
		} else if (nread >= 4 && buf[0] == 0x4D && buf[1] == 0x4D) { // MM..: big endian
			if ((buf[2] == 0x4F && buf[3] == 0x52) || (buf[2] == 0x53 && buf[3] == 0x52)) return ImageFormat.TIFF; //OR or SR
			if (buf[2] == 0x00 && buf[3] == 0x55) return ImageFormat.TIFF;
			if (buf[2] == 0x00 && buf[3] == 0x2A) return ImageFormat.TIFF; //*.
			return ImageFormat.UNKNOWN;
		} else if (nread >= 8 && buf[4] == 0x66 && buf[5] == 0x74 && buf[6] == 0x79 && buf[7] == 0x70) return ImageFormat.BMFF; //ftyp####
		
		return ImageFormat.UNKNOWN;
	}
	
	/**
	 * Marks the stream, reads up to 12 bytes and resets it in finally, even after an error, so the
	 * caller's next read starts at the same byte; a single read may return fewer than 12 bytes,
	 * and the shorter checks allow for that.
	 */
	public static ImageFormat detectFormat(BufferedInputStream in) throws IOException {
		in.mark(128);
		try {
			byte[] buf = new byte[12];
			return detectFormatFromBytes(buf, in.read(buf));
			
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
			
		} finally {
			in.reset();
		}
	}
	
	/**
	 * Formats without an extension, including BMFF and UNKNOWN, get ".---".
	 */
	public static String fileExtension(ImageFormat t) {
		if (t == ImageFormat.JPEG) return ".jpg";
		else if (t == ImageFormat.PNG) return ".png";
		else if (t == ImageFormat.GIF) return ".gif";
		else if (t == ImageFormat.BMP) return ".bmp";
		else if (t == ImageFormat.WEBP) return ".webp";
		else if (t == ImageFormat.PDF) return ".pdf";
		else if (t == ImageFormat.TIFF) return ".tiff";
		else if (t == ImageFormat.DNG) return ".dng";
		else if (t == ImageFormat.HEIF) return ".heic";
		return ".---";
	}
	
	/**
	 * Matching is exact and case-sensitive against the formatName strings, so "jpeg" or "BMFF"
	 * give UNKNOWN.
	 */
	public static ImageFormat parseFormat(String fmt) {
		if (fmt == null) return ImageFormat.UNKNOWN;
		else if (fmt.equals("JPEG")) return ImageFormat.JPEG;
		else if (fmt.equals("PNG")) return ImageFormat.PNG;
		else if (fmt.equals("GIF")) return ImageFormat.GIF;
		else if (fmt.equals("BMP")) return ImageFormat.BMP;
		else if (fmt.equals("WEBP")) return ImageFormat.WEBP;
		else if (fmt.equals("PDF")) return ImageFormat.PDF;
		else if (fmt.equals("TIFF")) return ImageFormat.TIFF;
		else if (fmt.equals("DNG")) return ImageFormat.DNG;
		else if (fmt.equals("HEIF")) return ImageFormat.HEIF;
		return ImageFormat.UNKNOWN;
	}
	
////////////////////////////////////////////////////////////////
	
	// The codec bodies below are plain Java (JpegEncoder, GifWriter). They return 0 on success or
	// an errno-style code, as the callers above expect.

	private static int[] readPixels(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// One int per pixel, e.g. 4000x3000 needs 12,000,000 ints or about 48 MB, which is why the
		// callers catch OutOfMemoryError.
		int[] pixels = new int[w * h];
		// getPixels fills packed ARGB ints row by row with a stride equal to the width.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	/**
	 * With a null path nothing is written and the encoded size is returned instead of 0.
	 */
	private static synchronized int saveBitmapToJpeg(Bitmap bitmap, String path, int quality, int subsampling/*444, 422, 420*/, int backColor/*No-Alpha*/) {
		int[] pixels;
		try {
			pixels = readPixels(bitmap);
		} catch (OutOfMemoryError e) {
			// Pixels are read before any file is opened, so running out of memory leaves no output
			// file.
			return Errno.ENOMEM;
		}
		OutputStream out = null;
		try {
			// Size mode: the encoder gets a null stream and its returned byte count is clamped to
			// Integer.MAX_VALUE, because the result is an int.
			if (path == null) {
				long size = JpegEncoder.encode(pixels, bitmap.getWidth(), bitmap.getHeight(), quality, subsampling, backColor, null);
				return (int) Math.min(size, Integer.MAX_VALUE);
			}
			// A 64 KiB buffer batches the encoder's small writes to the file.
			out = new BufferedOutputStream(new FileOutputStream(path), 65536);
			JpegEncoder.encode(pixels, bitmap.getWidth(), bitmap.getHeight(), quality, subsampling, backColor, out);
			// close flushes the buffer, so a failing final write maps to EIO; clearing out stops
			// the finally block from closing it again.
			out.close();
			out = null;
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return Errno.EIO;
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e1) {}
			}
		}
	}
	
	/**
	 * All codec entry points are static synchronized, so calls serialize on the class lock.
	 * Pixels with alpha below minopaque become transparent; the rest is composited over backcolor.
	 */
	private static synchronized int saveBitmapToGif(Bitmap bitmap, String path, int minopaque, int backcolor, int flags) {
		OutputStream out = null;
		try {
			// As with JPEG, pixels are read before the file is created, so the ENOMEM result below
			// leaves no file behind.
			int[] pixels = readPixels(bitmap);
			out = new BufferedOutputStream(new FileOutputStream(path), 65536);
			GifWriter writer = new GifWriter(out);
			writer.writeHeader(bitmap.getWidth(), bitmap.getHeight(), false);
			// A still GIF is one frame at offset 0,0 with delay 0, between the header and the
			// trailer.
			writer.writeFrame(pixels, bitmap.getWidth(), bitmap.getHeight(), 0, 0, 0, minopaque, backcolor);
			writer.writeTrailer();
			out.close();
			out = null;
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return Errno.EIO;
		} catch (OutOfMemoryError e) {
			return Errno.ENOMEM;
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e1) {}
			}
		}
	}
	
	/**
	 * State of the single open animation: set by aniGifOpen, cleared by a successful aniGifClose
	 * or by aniGifAbort, and guarded by the class lock of the synchronized helpers.
	 */
	private static OutputStream aniGifOut = null;
	private static GifWriter aniGifWriter = null;
	
	private static synchronized int aniGifOpen(String path, int bbX, int bbY) {
		aniGifAbort();
		try {
			aniGifOut = new BufferedOutputStream(new FileOutputStream(path), 65536);
			aniGifWriter = new GifWriter(aniGifOut);
			aniGifWriter.writeHeader(bbX, bbY, true);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			aniGifAbort();
			return Errno.EIO;
		}
	}
	
	private static synchronized int aniGifAddFrame(Bitmap bitmap, int delay/*1/100*/, int minopaque, int backcolor, int flags) {
		// EBADF is returned when no animation is open, e.g. before openAniGif or after an earlier
		// failure aborted it.
		if (aniGifWriter == null) return Errno.EBADF;
		try {
			aniGifWriter.writeFrame(readPixels(bitmap), bitmap.getWidth(), bitmap.getHeight(), 0, 0, delay, minopaque, backcolor);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			// A failed frame discards the whole animation, so later frames and the close return
			// EBADF.
			aniGifAbort();
			return Errno.EIO;
		} catch (OutOfMemoryError e) {
			aniGifAbort();
			return Errno.ENOMEM;
		}
	}
	
	private static synchronized int aniGifClose() {
		if (aniGifWriter == null) return Errno.EBADF;
		try {
			// The trailer must be written before the stream is closed; the shared state is cleared
			// only after both succeed.
			aniGifWriter.writeTrailer();
			aniGifOut.close();
			aniGifOut = null;
			aniGifWriter = null;
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			aniGifAbort();
			return Errno.EIO;
		}
	}
	
	/**
	 * Not synchronized itself, but every caller is a synchronized helper; it ignores close errors
	 * and leaves any partly written file in place.
	 */
	private static void aniGifAbort() {
		if (aniGifOut != null) {
			try { aniGifOut.close(); } catch (IOException e) {}
		}
		aniGifOut = null;
		aniGifWriter = null;
	}
}
