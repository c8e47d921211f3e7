/*
 * Encodes ARGB pixels as a baseline JPEG. encode creates a fresh encoder, so its bit buffer, byte
 * count and scratch arrays belong to one encoding only. The constructor scales the quantisation
 * tables by quality and builds the Huffman code tables, and writeHeaders emits the marker segments
 * that describe them. writeScan then walks the image in MCUs, converts each to YCbCr and hands 8x8
 * blocks to encodeBlock, which transforms, quantises and Huffman-codes them through writeBits.
 * flushBits and the end marker must come last, after all blocks.
 */
package lib.image.bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Baseline JPEG encoder (JFIF, YCbCr, standard Huffman tables) for LBitmapCodec. Chroma
 * subsampling is given as three packed digits: 444 (none), 422 (half width), 420 (half width
 * and height) or 411 (quarter width). Alpha is composited over an opaque background colour.
 */
final class JpegEncoder {

	/**
	 * Row-major (natural) order; the constructor scales it by quality, and writeHeaders reorders
	 * it to zigzag for the DQT segment.
	 */
	private static final int[] STD_LUMINANCE_QT = {
		16, 11, 10, 16, 24, 40, 51, 61,
		12, 12, 14, 19, 26, 58, 60, 55,
		14, 13, 16, 24, 40, 57, 69, 56,
		14, 17, 22, 29, 51, 87, 80, 62,
		18, 22, 37, 56, 68, 109, 103, 77,
		24, 35, 55, 64, 81, 104, 113, 92,
		49, 64, 78, 87, 103, 121, 120, 101,
		72, 92, 95, 98, 112, 100, 103, 99
	};

	private static final int[] STD_CHROMINANCE_QT = {
		17, 18, 24, 47, 99, 99, 99, 99,
		18, 21, 26, 66, 99, 99, 99, 99,
		24, 26, 56, 99, 99, 99, 99, 99,
		47, 66, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99
	};

	/**
	 * Entry len-1 counts the codes of length len; the matching VALUES array lists the symbols in
	 * increasing code order. buildCodes and the DHT length both rely on the counts summing to
	 * VALUES.length.
	 */
	private static final int[] DC_LUMINANCE_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
	private static final int[] DC_LUMINANCE_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
	private static final int[] DC_CHROMINANCE_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
	private static final int[] DC_CHROMINANCE_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

	/**
	 * AC symbols are (zero run << 4) | magnitude size, the key encodeBlock uses for lookups.
	 */
	private static final int[] AC_LUMINANCE_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
	private static final int[] AC_LUMINANCE_VALUES = {
		0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
		0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
		0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
		0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
		0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
		0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
		0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
		0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
		0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
		0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa
	};

	private static final int[] AC_CHROMINANCE_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
	private static final int[] AC_CHROMINANCE_VALUES = {
		0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
		0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
		0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
		0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
		0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
		0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
		0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
		0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
		0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
		0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa
	};

	/** ZIGZAG[k] is the natural (row-major) index of the k-th coefficient in zigzag order. */
	private static final int[] ZIGZAG = new int[64];

	static {
		// Walks the anti-diagonals s = x + y, alternating direction; the s - y < 8 test ends a
		// diagonal once it leaves the block. The first entries come out as 0, 1, 8, 16, 9, 2.
		int k = 0;
		for (int s = 0; s < 15; s++) {
			if ((s & 1) == 0) {
				for (int y = Math.min(s, 7); y >= 0 && s - y < 8; y--) ZIGZAG[k++] = y * 8 + (s - y);
			} else {
				for (int x = Math.min(s, 7); x >= 0 && s - x < 8; x--) ZIGZAG[k++] = (s - x) * 8 + x;
			}
		}
	}

	private final int[] qtY = new int[64];
	private final int[] qtC = new int[64];
	/**
	 * Indexed by symbol; entries for symbols missing from the table stay null.
	 */
	private final int[][] dcY, acY, dcC, acC; // [symbol] -> {code, length}

	/**
	 * May be null; count still grows, so encode can measure the size without writing.
	 */
	private OutputStream out;
	private long count;
	/**
	 * Holds up to 7 pending bits, most significant first, until a byte is complete.
	 */
	private int bitBuffer;
	private int bitCount;

	private JpegEncoder(int quality) {
		// Quality is clamped to 1..100, so 0 cannot reach the division below.
		quality = Math.max(1, Math.min(100, quality));
		// Quality 50 gives scale 100 (tables as given), 75 gives 50 and 10 gives 500. At 100 the
		// scale is 0, so every entry clamps to 1.
		int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
		for (int i = 0; i < 64; i++) {
			// Example at quality 75: (16 * 50 + 50) / 100 = 8. Clamping to 255 keeps each entry
			// within one DQT byte.
			qtY[i] = clamp((STD_LUMINANCE_QT[i] * scale + 50) / 100, 1, 255);
			qtC[i] = clamp((STD_CHROMINANCE_QT[i] * scale + 50) / 100, 1, 255);
		}
		dcY = buildCodes(DC_LUMINANCE_BITS, DC_LUMINANCE_VALUES);
		acY = buildCodes(AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES);
		dcC = buildCodes(DC_CHROMINANCE_BITS, DC_CHROMINANCE_VALUES);
		acC = buildCodes(AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES);
		// Must follow the table fill above, since the divisors are derived from qtY and qtC.
		fdtblY = divisors(qtY);
		fdtblC = divisors(qtC);
	}

	/**
	 * Writes the JPEG to out (which may be null to only count) and returns its size in bytes.
	 * pixels are ARGB, row by row.
	 */
	static long encode(int[] pixels, int width, int height, int quality, int subsampling, int backColor, OutputStream out) throws IOException {
		JpegEncoder enc = new JpegEncoder(quality);
		enc.out = out;
		// 411 gives 4x1, 422 gives 2x1, 420 gives 2x2; 444 and any other value fall back to 1x1.
		int hs = subsampling == 411 ? 4 : (subsampling == 422 || subsampling == 420) ? 2 : 1;
		int vs = subsampling == 420 ? 2 : 1;
		enc.writeHeaders(width, height, hs, vs);
		enc.writeScan(pixels, width, height, hs, vs, backColor | 0xff000000);
		enc.flushBits();
		enc.writeMarker(0xd9);
		// Counts every byte written, including markers and stuffed zero bytes.
		return enc.count;
	}

	private static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * Canonical Huffman: codes of one length are consecutive, and the code is doubled when moving
	 * to the next length. With counts 0, 1, 2 for lengths 1 to 3, the first symbol gets 00 and the
	 * next two get 010 and 011.
	 */
	private static int[][] buildCodes(int[] bits, int[] values) {
		int[][] table = new int[256][];
		int code = 0, k = 0;
		for (int len = 1; len <= 16; len++) {
			for (int i = 0; i < bits[len - 1]; i++) {
				table[values[k++]] = new int[]{code, len};
				code++;
			}
			code <<= 1;
		}
		return table;
	}

	private void writeByte(int b) throws IOException {
		if (out != null) out.write(b);
		count++;
	}

	/**
	 * Big-endian, as JPEG segment fields are.
	 */
	private void writeWord(int w) throws IOException {
		writeByte((w >> 8) & 0xff);
		writeByte(w & 0xff);
	}

	private void writeMarker(int m) throws IOException {
		writeByte(0xff);
		writeByte(m);
	}

	private void writeHeaders(int width, int height, int hs, int vs) throws IOException {
		writeMarker(0xd8);
		// APP0 JFIF 1.1, no density unit, aspect 1:1
		writeMarker(0xe0);
		// 2 length bytes + 5 identifier + 2 version + 1 unit + 4 density + 2 thumbnail size = 16.
		writeWord(16);
		writeByte('J'); writeByte('F'); writeByte('I'); writeByte('F'); writeByte(0);
		writeByte(1); writeByte(1);
		writeByte(0);
		writeWord(1); writeWord(1);
		writeByte(0); writeByte(0);
		// DQT: two 8-bit tables in zigzag order
		writeMarker(0xdb);
		// Length field plus, for each of the two tables, an id byte and 64 entries.
		writeWord(2 + 2 * 65);
		writeByte(0);
		for (int k = 0; k < 64; k++) writeByte(qtY[ZIGZAG[k]]);
		writeByte(1);
		for (int k = 0; k < 64; k++) writeByte(qtC[ZIGZAG[k]]);
		// SOF0
		writeMarker(0xc0);
		// 2 length + 1 precision + 4 size + 1 count + 3 components of 3 bytes = 17.
		writeWord(17);
		writeByte(8);
		writeWord(height);
		writeWord(width);
		writeByte(3);
		// Only luminance carries the sampling factors, while chroma is 1x1. Each MCU therefore
		// holds hs * vs Y blocks, one Cb block and one Cr block, the order writeScan emits. The
		// last byte selects quantisation table 0 for Y and 1 for chroma.
		writeByte(1); writeByte((hs << 4) | vs); writeByte(0);
		writeByte(2); writeByte(0x11); writeByte(1);
		writeByte(3); writeByte(0x11); writeByte(1);
		// DHT
		writeMarker(0xc4);
		// Each table adds an id byte and 16 counts to its symbol list.
		writeWord(2 + 4 * 17 + DC_LUMINANCE_VALUES.length + AC_LUMINANCE_VALUES.length
				+ DC_CHROMINANCE_VALUES.length + AC_CHROMINANCE_VALUES.length);
		writeTable(0x00, DC_LUMINANCE_BITS, DC_LUMINANCE_VALUES);
		writeTable(0x10, AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES);
		writeTable(0x01, DC_CHROMINANCE_BITS, DC_CHROMINANCE_VALUES);
		writeTable(0x11, AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES);
		// SOS
		writeMarker(0xda);
		writeWord(12);
		writeByte(3);
		writeByte(1); writeByte(0x00);
		writeByte(2); writeByte(0x11);
		writeByte(3); writeByte(0x11);
		// Spectral range 0..63 with no successive approximation, as a baseline scan needs.
		writeByte(0); writeByte(63); writeByte(0);
	}

	/**
	 * The id's high nibble is the class (0 DC, 1 AC) and its low nibble the table number.
	 */
	private void writeTable(int id, int[] bits, int[] values) throws IOException {
		writeByte(id);
		for (int b : bits) writeByte(b);
		for (int v : values) writeByte(v);
	}

	private void writeScan(int[] pixels, int width, int height, int hs, int vs, int back) throws IOException {
		int mcuW = 8 * hs, mcuH = 8 * vs;
		float[] yPlane = new float[mcuW * mcuH];
		float[] cbPlane = new float[mcuW * mcuH];
		float[] crPlane = new float[mcuW * mcuH];
		float[] block = new float[64];
		int[] prevDc = new int[3];
		int br = (back >> 16) & 0xff, bg = (back >> 8) & 0xff, bb = back & 0xff;

		// Partial MCUs at the right and bottom edges are padded by repeating the last column and
		// row. A width of 10 with mcuW 16 gives one MCU whose columns 10..15 copy column 9.
		for (int my = 0; my < height; my += mcuH) {
			for (int mx = 0; mx < width; mx += mcuW) {
				// Colour conversion of the MCU; edge pixels repeat.
				for (int y = 0; y < mcuH; y++) {
					int sy = Math.min(my + y, height - 1);
					for (int x = 0; x < mcuW; x++) {
						int sx = Math.min(mx + x, width - 1);
						int c = pixels[sy * width + sx];
						int a = (c >>> 24) & 0xff;
						int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
						if (a != 0xff) {
							// Rounded blend over the background: alpha 128 over black turns 255
							// into (32640 + 127) / 255 = 128.
							r = (r * a + br * (255 - a) + 127) / 255;
							g = (g * a + bg * (255 - a) + 127) / 255;
							b = (b * a + bb * (255 - a) + 127) / 255;
						}
						int i = y * mcuW + x;
						// Y is level-shifted by -128 so the DCT input is centred on zero; Cb and
						// Cr are already centred.
						yPlane[i] = 0.299f * r + 0.587f * g + 0.114f * b - 128f;
						cbPlane[i] = -0.168736f * r - 0.331264f * g + 0.5f * b;
						crPlane[i] = 0.5f * r - 0.418688f * g - 0.081312f * b;
					}
				}
				// Luminance blocks go left to right, then top to bottom within the MCU, matching
				// the sampling factors in SOF0.
				for (int by = 0; by < vs; by++) {
					for (int bx = 0; bx < hs; bx++) {
						for (int y = 0; y < 8; y++) {
							System.arraycopy(yPlane, (by * 8 + y) * mcuW + bx * 8, block, y * 8, 8);
						}
						prevDc[0] = encodeBlock(block, qtY, prevDc[0], dcY, acY);
					}
				}
				for (int p = 0; p < 2; p++) {
					float[] plane = p == 0 ? cbPlane : crPlane;
					for (int y = 0; y < 8; y++) {
						for (int x = 0; x < 8; x++) {
							float sum = 0;
							for (int dy = 0; dy < vs; dy++) {
								for (int dx = 0; dx < hs; dx++) {
									// Each chroma sample averages an hs x vs group of pixels, for
									// example a 2x2 square with 420.
									sum += plane[(y * vs + dy) * mcuW + x * hs + dx];
								}
							}
							block[y * 8 + x] = sum / (hs * vs);
						}
					}
					// DC values are coded as differences from the previous block of the same
					// component, so each component keeps its own predictor.
					prevDc[p + 1] = encodeBlock(block, qtC, prevDc[p + 1], dcC, acC);
				}
			}
		}
	}

	private static final double[] AAN_SCALE = {
		1.0, 1.387039845, 1.306562965, 1.175875602, 1.0, 0.785694958, 0.541196100, 0.275899379
	};

	private final float[] fdtblY;
	private final float[] fdtblC;
	/**
	 * Scratch buffers reused for every block; encodeBlock copies into data, so the caller's block
	 * stays untouched.
	 */
	private final float[] data = new float[64];
	private final int[] quant = new int[64];

	/** Per-coefficient multipliers folding the quantiser into the AAN output scaling. */
	private static float[] divisors(int[] qt) {
		float[] d = new float[64];
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				// One multiply per coefficient both undoes the transform's scale of AAN_SCALE[u] *
				// AAN_SCALE[v] * 8 and divides by the quantiser entry.
				d[v * 8 + u] = (float) (1.0 / (qt[v * 8 + u] * AAN_SCALE[v] * AAN_SCALE[u] * 8.0));
			}
		}
		return d;
	}

	/** One 8-point AAN forward DCT pass over data[off], data[off + step], ... */
	private static void fdct8(float[] d, int off, int step) {
		float t0 = d[off] + d[off + 7 * step], t7 = d[off] - d[off + 7 * step];
		float t1 = d[off + step] + d[off + 6 * step], t6 = d[off + step] - d[off + 6 * step];
		float t2 = d[off + 2 * step] + d[off + 5 * step], t5 = d[off + 2 * step] - d[off + 5 * step];
		float t3 = d[off + 3 * step] + d[off + 4 * step], t4 = d[off + 3 * step] - d[off + 4 * step];

		float t10 = t0 + t3, t13 = t0 - t3, t11 = t1 + t2, t12 = t1 - t2;
		d[off] = t10 + t11;
		d[off + 4 * step] = t10 - t11;
		float z1 = (t12 + t13) * 0.707106781f;
		d[off + 2 * step] = t13 + z1;
		d[off + 6 * step] = t13 - z1;

		t10 = t4 + t5;
		t11 = t5 + t6;
		t12 = t6 + t7;
		float z5 = (t10 - t12) * 0.382683433f;
		float z2 = 0.541196100f * t10 + z5;
		float z4 = 1.306562965f * t12 + z5;
		float z3 = t11 * 0.707106781f;
		float z11 = t7 + z3, z13 = t7 - z3;
		d[off + 5 * step] = z13 + z2;
		d[off + 3 * step] = z13 - z2;
		d[off + step] = z11 + z4;
		d[off + 7 * step] = z11 - z4;
	}

	/** Forward DCT, quantisation and Huffman coding of one block; returns its DC value. */
	private int encodeBlock(float[] block, int[] qt, int prevDc, int[][] dc, int[][] ac) throws IOException {
		System.arraycopy(block, 0, data, 0, 64);
		for (int y = 0; y < 8; y++) fdct8(data, y * 8, 1);
		for (int x = 0; x < 8; x++) fdct8(data, x, 8);
		// Chosen by reference identity: any table other than qtY gets the chroma divisors.
		float[] fdtbl = qt == qtY ? fdtblY : fdtblC;
		for (int i = 0; i < 64; i++) {
			quant[i] = Math.round(data[i] * fdtbl[i]);
		}

		int dcValue = quant[0];
		int diff = dcValue - prevDc;
		int size = bitSize(diff);
		writeCode(dc[size]);
		// Negative values send diff + 2^size - 1, the low bits of its ones' complement. For
		// example, -3 (size 2) sends 00 and 3 sends 11.
		if (size > 0) writeBits(diff < 0 ? diff + (1 << size) - 1 : diff, size);

		int run = 0;
		for (int k = 1; k < 64; k++) {
			int v = quant[ZIGZAG[k]];
			if (v == 0) {
				run++;
				continue;
			}
			// Before a nonzero coefficient, each complete run of 16 zeros is sent as the 0xf0
			// symbol.
			while (run > 15) {
				writeCode(ac[0xf0]);
				run -= 16;
			}
			size = bitSize(v);
			writeCode(ac[(run << 4) | size]);
			writeBits(v < 0 ? v + (1 << size) - 1 : v, size);
			run = 0;
		}
		// Trailing zeros become the end-of-block symbol; when coefficient 63 is nonzero, run is 0
		// and none is sent.
		if (run > 0) writeCode(ac[0x00]);
		return dcValue;
	}

	/**
	 * Number of bits of |v|, 0 for 0; for example 5 gives 3.
	 */
	private static int bitSize(int v) {
		v = Math.abs(v);
		int n = 0;
		while (v != 0) {
			n++;
			v >>= 1;
		}
		return n;
	}

	private void writeCode(int[] code) throws IOException {
		writeBits(code[0], code[1]);
	}

	private void writeBits(int value, int length) throws IOException {
		for (int i = length - 1; i >= 0; i--) {
			bitBuffer = (bitBuffer << 1) | ((value >> i) & 1);
			bitCount++;
			if (bitCount == 8) {
				writeByte(bitBuffer);
				// A zero byte after each 0xff byte stops decoders from reading a marker inside the
				// entropy data.
				if (bitBuffer == 0xff) writeByte(0);
				bitBuffer = 0;
				bitCount = 0;
			}
		}
	}

	private void flushBits() throws IOException {
		// Pads the last byte with 1 bits. With 3 bits pending, the low 5 bits of 0x7f (11111)
		// complete it.
		if (bitCount > 0) writeBits(0x7f, 8 - bitCount);
	}
}
