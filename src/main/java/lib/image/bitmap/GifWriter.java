package lib.image.bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * GIF89a writer for LBitmapCodec: one still image or an animation of frames, each frame with
 * its own colour table of at most 256 entries. Frames with more colours are reduced by
 * popularity on a 15-bit histogram, then mapped to the nearest palette entry.
 */
final class GifWriter {

	private final OutputStream out;

	GifWriter(OutputStream out) {
		this.out = out;
	}

	/** Header and logical screen; loop adds the NETSCAPE2.0 extension (endless loop). */
	void writeHeader(int width, int height, boolean loop) throws IOException {
		out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
		writeShort(width);
		writeShort(height);
		out.write(0x00); // no global colour table
		out.write(0);    // background index
		out.write(0);    // aspect
		if (loop) {
			out.write(0x21);
			out.write(0xff);
			out.write(11);
			out.write(new byte[]{'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0'});
			out.write(3);
			out.write(1);
			writeShort(0);
			out.write(0);
		}
	}

	/**
	 * pixels are ARGB. A pixel whose alpha is below minOpaque becomes transparent; the others are
	 * composited over backColor. delay is in 1/100 s.
	 */
	void writeFrame(int[] pixels, int width, int height, int left, int top, int delay, int minOpaque, int backColor) throws IOException {
		int n = width * height;
		int br = (backColor >> 16) & 0xff, bg = (backColor >> 8) & 0xff, bb = backColor & 0xff;
		int[] rgb = new int[n];
		boolean transparent = false;
		for (int i = 0; i < n; i++) {
			int c = pixels[i];
			int a = (c >>> 24) & 0xff;
			if (a < minOpaque) {
				rgb[i] = -1;
				transparent = true;
				continue;
			}
			int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			if (a != 0xff) {
				r = (r * a + br * (255 - a) + 127) / 255;
				g = (g * a + bg * (255 - a) + 127) / 255;
				b = (b * a + bb * (255 - a) + 127) / 255;
			}
			rgb[i] = (r << 16) | (g << 8) | b;
		}

		int maxColors = transparent ? 255 : 256;
		int[] palette = new int[256];
		int paletteSize = 0;
		byte[] indices = new byte[n];

		// Exact palette when the colours fit.
		java.util.HashMap<Integer, Integer> exact = new java.util.HashMap<>();
		for (int i = 0; i < n && exact != null; i++) {
			if (rgb[i] < 0) continue;
			Integer key = rgb[i];
			if (!exact.containsKey(key)) {
				if (exact.size() >= maxColors) {
					exact = null;
					break;
				}
				exact.put(key, exact.size());
			}
		}
		int transparentIndex = -1;
		if (exact != null) {
			for (java.util.Map.Entry<Integer, Integer> e : exact.entrySet()) {
				palette[e.getValue()] = e.getKey();
			}
			paletteSize = exact.size();
			if (transparent) transparentIndex = paletteSize++;
			for (int i = 0; i < n; i++) {
				indices[i] = (byte) (rgb[i] < 0 ? transparentIndex : exact.get(rgb[i]));
			}
		} else {
			int[] hist = new int[32768];
			for (int i = 0; i < n; i++) {
				if (rgb[i] >= 0) hist[key15(rgb[i])]++;
			}
			// Most frequent 15-bit colours form the palette.
			int[] order = new int[32768];
			int used = 0;
			for (int k = 0; k < 32768; k++) if (hist[k] > 0) order[used++] = k;
			Integer[] sorted = new Integer[used];
			for (int k = 0; k < used; k++) sorted[k] = order[k];
			java.util.Arrays.sort(sorted, (x, y) -> hist[y] - hist[x]);
			paletteSize = Math.min(maxColors, used);
			for (int k = 0; k < paletteSize; k++) {
				int key = sorted[k];
				palette[k] = (((key >> 10) & 31) * 255 / 31) << 16 | (((key >> 5) & 31) * 255 / 31) << 8 | ((key & 31) * 255 / 31);
			}
			int[] map = new int[32768];
			java.util.Arrays.fill(map, -1);
			if (transparent) transparentIndex = paletteSize++;
			int colors = transparent ? paletteSize - 1 : paletteSize;
			for (int i = 0; i < n; i++) {
				if (rgb[i] < 0) {
					indices[i] = (byte) transparentIndex;
					continue;
				}
				int key = key15(rgb[i]);
				if (map[key] < 0) map[key] = nearest(palette, colors, rgb[i]);
				indices[i] = (byte) map[key];
			}
		}

		int bits = 1;
		while ((1 << bits) < Math.max(2, paletteSize)) bits++;
		int tableSize = 1 << bits;

		// Graphic control extension
		out.write(0x21);
		out.write(0xf9);
		out.write(4);
		out.write((1 << 2) | (transparentIndex >= 0 ? 1 : 0)); // disposal: leave in place
		writeShort(delay);
		out.write(transparentIndex >= 0 ? transparentIndex : 0);
		out.write(0);

		// Image descriptor with local colour table
		out.write(0x2c);
		writeShort(left);
		writeShort(top);
		writeShort(width);
		writeShort(height);
		out.write(0x80 | (bits - 1));
		for (int k = 0; k < tableSize; k++) {
			int c = k < paletteSize ? palette[k] : 0;
			out.write((c >> 16) & 0xff);
			out.write((c >> 8) & 0xff);
			out.write(c & 0xff);
		}
		writeLzw(indices, Math.max(2, bits));
	}

	void writeTrailer() throws IOException {
		out.write(0x3b);
	}

	private static int key15(int rgb) {
		return ((rgb >> 9) & 0x7c00) | ((rgb >> 6) & 0x3e0) | ((rgb >> 3) & 0x1f);
	}

	private static int nearest(int[] palette, int size, int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		int best = 0, bestDist = Integer.MAX_VALUE;
		for (int k = 0; k < size; k++) {
			int c = palette[k];
			int dr = ((c >> 16) & 0xff) - r, dg = ((c >> 8) & 0xff) - g, db = (c & 0xff) - b;
			int d = dr * dr * 3 + dg * dg * 4 + db * db * 2;
			if (d < bestDist) {
				bestDist = d;
				best = k;
			}
		}
		return best;
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	// LZW with variable code size (max 12 bits), data in sub-blocks of up to 255 bytes.
	private final byte[] block = new byte[256];
	private int blockLen;
	private int bitBuf;
	private int bitCnt;

	private void writeLzw(byte[] indices, int minCodeSize) throws IOException {
		out.write(minCodeSize);
		int clear = 1 << minCodeSize;
		int eoi = clear + 1;
		int codeSize = minCodeSize + 1;
		int next = eoi + 1;
		// dictionary: (prefix << 8 | byte) -> code
		java.util.HashMap<Integer, Integer> dict = new java.util.HashMap<>();
		blockLen = 0;
		bitBuf = 0;
		bitCnt = 0;

		emit(clear, codeSize);
		if (indices.length > 0) {
			int prefix = indices[0] & 0xff;
			for (int i = 1; i < indices.length; i++) {
				int k = indices[i] & 0xff;
				int key = (prefix << 8) | k;
				Integer code = dict.get(key);
				if (code != null) {
					prefix = code;
					continue;
				}
				emit(prefix, codeSize);
				if (next < 4096) {
					dict.put(key, next++);
					if (next > (1 << codeSize) && codeSize < 12) codeSize++;
				} else {
					emit(clear, codeSize);
					dict.clear();
					codeSize = minCodeSize + 1;
					next = eoi + 1;
				}
				prefix = k;
			}
			emit(prefix, codeSize);
			// The decoder adds its last entry on reading that code and may widen before EOI.
			if (next >= (1 << codeSize) && codeSize < 12) codeSize++;
		}
		emit(eoi, codeSize);
		if (bitCnt > 0) addByte(bitBuf & 0xff);
		if (blockLen > 0) flushBlock();
		out.write(0);
	}

	private void emit(int code, int size) throws IOException {
		bitBuf |= code << bitCnt;
		bitCnt += size;
		while (bitCnt >= 8) {
			addByte(bitBuf & 0xff);
			bitBuf >>>= 8;
			bitCnt -= 8;
		}
	}

	private void addByte(int b) throws IOException {
		block[blockLen++] = (byte) b;
		if (blockLen == 255) flushBlock();
	}

	private void flushBlock() throws IOException {
		out.write(blockLen);
		out.write(block, 0, blockLen);
		blockLen = 0;
	}
}
