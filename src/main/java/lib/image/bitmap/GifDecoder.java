package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.net.Uri;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import app.log.LogHelper;
import lib.image.filter.jni.LNativeFilter;

class GifDecoder {
	
	protected GifDecoder() {
	}
	
	// ==========================================================================
	// Finds the transparent color of a GIF file, or 0 if there is none.
	// ==========================================================================
	
	public static int getTransparentColor(final String filePath) {
		// On API 23 and above this always returns 0 without opening the file.
		if (Build.VERSION.SDK_INT >= 23)
			return 0;
		if (filePath == null)
			return 0;
		
		LogHelper.info(GifDecoder.class, "Finding transparent color");
		InputStream stream = null;
		try {
			stream = new FileInputStream(filePath);
			final GifDecoder decoder = new GifDecoder();
			final int color = decoder.parseTransparentColor(stream);
			return color;
		} catch (final Throwable error) {
			error.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (final IOException error1) {
					error1.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	protected int globalTableSize; // size of global color table
	protected int bgColorIndex; // background color index
	protected int status;
	protected boolean hasGlobalTable; // global color table used
	protected boolean hasLocalTable; // local color table flag
	protected int localTableSize; // local color table size
	protected boolean hasTransparency; // transparent color if given
	protected int transparentIndex; // transparent color index
	protected int disposalMethod = 0; // layer disposal method
	protected int[] globalColorTable; // global color table
	protected int[] localColorTable; // local color table
	protected int[] activeColorTable; // active color table
	protected InputStream stream;
	protected byte[] block = new byte[256]; // current data block
	protected int blockSize = 0; // block size
	
	protected int parseTransparentColor(final InputStream stream) {
		if (stream != null) {
			// Resetting the state and the tables lets one instance parse several streams.
			this.status = 0; // success if it has finished succesfully
			this.globalColorTable = null;
			this.localColorTable = null;
			this.stream = stream;
			readHeader();
			if (!hasError()) {
				readContents();
				if (!hasError()) {
					if (hasTransparency) {
						// Returns 0 both when there is no transparency and on any failure. A found
						// color always has alpha forced to 0xFF, so it is never 0 and cannot be
						// mistaken for "none".
						return this.activeColorTable[this.transparentIndex] | 0xFF000000;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	protected void skipBlocks() {
		// The loop stops on the zero-length terminator block. At end of stream readByte gives -1,
		// and that also ends the loop.
		do {
			readBlock();
		} while (this.blockSize > 0 && !hasError());
	}
	
	protected void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		// Only the "GIF" prefix is checked. The version suffix is read and then ignored.
		if (!id.startsWith("GIF")) {
			this.status = 1;
			return;
		}
		readLogicalScreen();
		if (this.hasGlobalTable && !hasError()) {
			this.globalColorTable = readColorTable(this.globalTableSize);
			final int bg = this.globalColorTable[this.bgColorIndex];
		}
	}
	
	// ==========================================================================
	
	/**
	 * Main file parser. Reads GIF content blocks.
	 */
	protected void readContents() {
		// read GIF file content blocks
		boolean done = false;
		// Parsing stops at the first image descriptor. Only the graphic control extension read
		// before the first frame decides the result, so later frames are never examined.
		while (!(done || hasError())) {
			final int code = readByte();
			switch (code) {
			case 0x2C: // image separator
			{
				readImage();
				done = true;
			}
				break;
			case 0x21: // extension
				final int label = readByte();
				switch (label) {
				case 0xF9: // graphics control extension
					readGraphicControl();
					break;
				case 0xFF: // application extension
					skipBlocks();
					break;
				case 0xFE: // comment extension
					skipBlocks();
					break;
				case 0x01: // plain text extension
					skipBlocks();
					break;
				default: // uninteresting extension
					skipBlocks();
				}
				break;
			
			case 0x3b: // terminator
				done = true;
				break;
			// Any byte other than an image separator, extension or terminator marks the stream as
			// invalid and ends the loop.
			default:
				this.status = 1;
			}
		}
	}
	
	/**
	 * Reads next 8-bit value from input stream.
	 */
	protected int readByte() {
		int b = 0;
		try {
			b = this.stream.read();
		}
		catch (final Exception e) {
			this.status = 1;
		}
		return b;
	}
	
	/**
	 * Reads Graphics Control Extension values.
	 */
	protected void readGraphicControl() {
		readByte(); // block size
		int packed = readByte(); // packed fields
		// Bits 2 to 4 are the disposal method. Bit 0 is the transparency flag read below. The
		// leading block-size byte is not checked, so the fixed layout of this extension is
		// assumed.
		this.disposalMethod = (packed & 0x1c) >> 2; // disposal method
		if (this.disposalMethod == 0) {
			this.disposalMethod = 1; // elect to keep old image if
		}
		// discretionary
		this.hasTransparency = (packed & 1) != 0;
		
		readShort(); // delay x 1/100th sec
		this.transparentIndex = readByte(); // transparent color index
		readByte(); // block terminator
	}
	
	/**
	 * Reads next variable length block from input.
	 * 
	 * @return number of bytes stored in "block"
	 */
	protected int readBlock() {
		this.blockSize = readByte();
		int n = 0;
		if (this.blockSize > 0) {
			try {
				// A single read may return fewer bytes than asked, so the loop keeps reading until
				// the block is full or the stream ends. Blocks are at most 255 bytes, which fits
				// in the 256-byte buffer.
				while (n < this.blockSize) {
					final int count = this.stream.read(this.block, n, this.blockSize - n);
					if (count == -1) {
						break;
					}
					n += count;
				}
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
			if (n < this.blockSize) {
				this.status = 1;
			}
		}
		return n;
	}
	
	protected boolean hasError() {
		return this.status != 0;
	}
	
	/**
	 * Reads Logical Screen Descriptor.
	 */
	protected void readLogicalScreen() {
		readShort(); // width
		readShort(); // height
		final int packed = readByte(); // fields
		this.hasGlobalTable = (packed & 0x80) != 0; // 1 : global color table
													// flag
		// 2-4 : color resolution
		// 5 : gct sort flag
		this.globalTableSize = 2 << (packed & 7); // 6-8 : gct size
		this.bgColorIndex = readByte(); // background color index
		readByte(); // pixel aspect ratio
	}
	
	/**
	 * Reads a single 16-bit value, LSB first.
	 */
	protected int readShort() {
		// read 16-bit value, LSB first
		return readByte() | readByte() << 8;
	}
	
	public static int getTransparentColor(final Context context, final Uri fileUri) {
		if (Build.VERSION.SDK_INT >= 23)
			return 0;
		if (fileUri == null)
			return 0;
		
		LogHelper.info(GifDecoder.class, "Finding transparent color");
		InputStream stream = null;
		try {
			stream = context.getContentResolver().openInputStream(fileUri);
			final GifDecoder decoder = new GifDecoder();
			final int color = decoder.parseTransparentColor(stream);
			return color;
		} catch (final Throwable error) {
			error.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (final IOException error1) {
					error1.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	public static void fixTransparentColor(final Bitmap bitmap, final int color) {
		// Only ARGB_8888 bitmaps are changed. If the native library is missing, the error is
		// printed and setHasAlpha still runs.
		if (bitmap != null && bitmap.getConfig() == Config.ARGB_8888) {
			LogHelper.info(GifDecoder.class, String.format(Locale.US, "Fixed transparent color=#%08X", color));
			try {
				LNativeFilter.applyColorSplashRgb(bitmap, bitmap, color, 1, 0);
			} catch (final UnsatisfiedLinkError error) {
				error.printStackTrace();
			}
			try {
				bitmap.setHasAlpha(true);
			} catch (final Exception error) {
				error.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads a color table with the given number of RGB entries.
	 */
	protected int[] readColorTable(final int ncolors) {
		final int nbytes = 3 * ncolors;
		int[] tab = null;
		final byte[] c = new byte[nbytes];
		int n = 0;
		try {
			while (n < nbytes) {
				final int count = this.stream.read(c, n, nbytes - n);
				if (count == -1) {
					break;
				}
				n += count;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if (n < nbytes) {
			this.status = 1;
		} else {
			// The table always has 256 entries, so any 8-bit index, including transparentIndex, is
			// in range even when ncolors is smaller. For example, ncolors 4 reads 12 bytes and
			// fills entries 0 to 3.
			tab = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				final int r = c[j++] & 0xff;
				final int g = c[j++] & 0xff;
				final int b = c[j++] & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}
	
	protected void readImage() {
		readShort(); // (sub)image position & size
		readShort();
		readShort();
		readShort();
		final int packed = readByte();
		this.hasLocalTable = (packed & 0x80) != 0; // 1 - local color table flag
		// 2 - interlace flag
		// 3 - sort flag
		// 4-5 - reserved
		this.localTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
		// 6-8 - local color table size
		if (this.hasLocalTable) {
			this.localColorTable = readColorTable(this.localTableSize);
			this.activeColorTable = this.localColorTable;
		} else {
			this.activeColorTable = this.globalColorTable;
		}
		
		// save current palette
		int savePixel = 0;
		if (this.hasTransparency) {
			savePixel = this.activeColorTable[this.transparentIndex];
			this.activeColorTable[this.transparentIndex] = 0;
		}
		
		if (this.activeColorTable == null) {
			this.status = 1; // no color table defined
		}
		if (hasError()) {
			return;
		}
		
		// restore current transparent color on palette
		if (this.hasTransparency)
			this.activeColorTable[this.transparentIndex] = savePixel;
	}
}
