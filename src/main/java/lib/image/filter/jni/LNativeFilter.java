package lib.image.filter.jni;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import lib.exception.LException;

/**
 * The pixel filters of the editor, in plain Java on Bitmap pixels (ARGB_8888 or RGB_565, read
 * with getPixels and written with setPixels). src may be the same bitmap as dst: every method
 * reads all source pixels before writing. Alpha is kept unless stated otherwise.
 *
 * Store files (BitmapHolder): "S000", width and height as big-endian 16-bit values, bits per
 * pixel (16 or 32), a pad byte, then the deflate-compressed pixels (32 bpp: 4 bytes ARGB per
 * pixel, 16 bpp: RGB 565 as 2 bytes). Alpha files hold the deflate-compressed w*h alpha bytes.
 */
public class LNativeFilter {

	private LNativeFilter() {
	}

	// ---------------------------------------------------------------- helpers

	private static int[] read(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	private static void write(Bitmap b, int[] px) {
		int w = b.getWidth(), h = b.getHeight();
		b.setPixels(px, 0, w, 0, 0, w, h);
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static int argb(int a, int r, int g, int b) {
		return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	private static int luma(int c) {
		return (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
	}

	/** Writes src's pixels into dst; when the sizes differ the common top-left area is copied. */
	private static void writeSized(Bitmap dst, int[] px, int w, int h) {
		if (dst.getWidth() == w && dst.getHeight() == h) {
			dst.setPixels(px, 0, w, 0, 0, w, h);
		} else {
			dst.setPixels(px, 0, w, 0, 0, Math.min(w, dst.getWidth()), Math.min(h, dst.getHeight()));
		}
	}

	/**
	 * Box blur of radius r over all four channels, three passes (close to a gaussian). Channels
	 * are kept in 8.8 fixed point between passes so that small values are not lost.
	 */
	private static int[] blur(int[] px, int w, int h, int r) {
		if (r <= 0) {
			return px.clone();
		}
		int n = px.length;
		int[] out = new int[n];
		int[] a = new int[n];
		int[] t = new int[n];
		for (int s = 0; s <= 24; s += 8) {
			for (int i = 0; i < n; i++) {
				a[i] = ((px[i] >>> s) & 255) << 8;
			}
			for (int pass = 0; pass < 3; pass++) {
				boxH(a, t, w, h, r);
				boxV(t, a, w, h, r);
			}
			for (int i = 0; i < n; i++) {
				out[i] |= clamp((a[i] + 128) >> 8) << s;
			}
		}
		return out;
	}

	private static void boxH(int[] in, int[] out, int w, int h, int r) {
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int sum = 0;
			for (int i = -r; i <= r; i++) {
				sum += in[row + Math.max(0, Math.min(w - 1, i))];
			}
			for (int x = 0; x < w; x++) {
				out[row + x] = (sum + div / 2) / div;
				sum += in[row + Math.min(w - 1, x + r + 1)] - in[row + Math.max(0, x - r)];
			}
		}
	}

	private static void boxV(int[] in, int[] out, int w, int h, int r) {
		int div = 2 * r + 1;
		for (int x = 0; x < w; x++) {
			int sum = 0;
			for (int i = -r; i <= r; i++) {
				sum += in[Math.max(0, Math.min(h - 1, i)) * w + x];
			}
			for (int y = 0; y < h; y++) {
				out[y * w + x] = (sum + div / 2) / div;
				sum += in[Math.min(h - 1, y + r + 1) * w + x] - in[Math.max(0, y - r) * w + x];
			}
		}
	}

	/** Bilinear sample at (fx, fy); outside the image gives transparent (0) or the clamped edge. */
	private static int sample(int[] px, int w, int h, float fx, float fy, boolean bilinear, boolean clampEdge) {
		if (!clampEdge && (fx < -0.5f || fy < -0.5f || fx > w - 0.5f || fy > h - 0.5f)) {
			return 0;
		}
		if (!bilinear) {
			int x = Math.max(0, Math.min(w - 1, Math.round(fx)));
			int y = Math.max(0, Math.min(h - 1, Math.round(fy)));
			return px[y * w + x];
		}
		fx = Math.max(0, Math.min(w - 1, fx));
		fy = Math.max(0, Math.min(h - 1, fy));
		int x0 = (int) fx, y0 = (int) fy;
		int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
		float ax = fx - x0, ay = fy - y0;
		int c00 = px[y0 * w + x0], c10 = px[y0 * w + x1], c01 = px[y1 * w + x0], c11 = px[y1 * w + x1];
		int out = 0;
		for (int s = 24; s >= 0; s -= 8) {
			float top = ((c00 >>> s) & 255) * (1 - ax) + ((c10 >>> s) & 255) * ax;
			float bot = ((c01 >>> s) & 255) * (1 - ax) + ((c11 >>> s) & 255) * ax;
			out |= clamp(Math.round(top * (1 - ay) + bot * ay)) << s;
		}
		return out;
	}

	private static float[] rgbToHsv(int c) {
		float[] hsv = new float[3];
		Color.RGBToHSV((c >> 16) & 255, (c >> 8) & 255, c & 255, hsv);
		return hsv;
	}

	// ---------------------------------------------------------------- tone

	public static void copyPixels(Bitmap src, Bitmap dst) {
		writeSized(dst, read(src), src.getWidth(), src.getHeight());
	}

	/** Per-channel lookup: r' = r[r], g' = g[g], b' = b[b]. */
	public static void applyColorMapRGB(Bitmap src, Bitmap dst, int[] r, int[] g, int[] b) {
		int[] px = read(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = (c & 0xff000000) | (clamp(r[(c >> 16) & 255]) << 16) | (clamp(g[(c >> 8) & 255]) << 8) | clamp(b[c & 255]);
		}
		writeSized(dst, px, src.getWidth(), src.getHeight());
	}

	/** Maps the luminance Y to lut[Y] and adds the same difference to R, G and B. */
	public static void applyColorMapY(Bitmap src, Bitmap dst, int[] lut) {
		int[] px = read(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int y = luma(c);
			int d = lut[y] - y;
			px[i] = argb(c >>> 24, ((c >> 16) & 255) + d, ((c >> 8) & 255) + d, (c & 255) + d);
		}
		writeSized(dst, px, src.getWidth(), src.getHeight());
	}

	public static void getHistogramRGB(Bitmap src, long[] r, long[] g, long[] b) {
		Arrays.fill(r, 0);
		Arrays.fill(g, 0);
		Arrays.fill(b, 0);
		for (int c : read(src)) {
			r[(c >> 16) & 255]++;
			g[(c >> 8) & 255]++;
			b[c & 255]++;
		}
	}

	public static void getHistogramY(Bitmap src, long[] y) {
		Arrays.fill(y, 0);
		for (int c : read(src)) {
			y[luma(c)]++;
		}
	}

	/** m holds 3 rows (R, G, B output) of R, G, B weights in percent plus a constant in percent of 255. */
	public static void applyChannelMixer(Bitmap src, Bitmap dst, int[] m) {
		int[] px = read(src);
		int[] o = new int[3];
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			for (int k = 0; k < 3; k++) {
				o[k] = (m[4 * k] * r + m[4 * k + 1] * g + m[4 * k + 2] * b) / 100 + m[4 * k + 3] * 255 / 100;
			}
			px[i] = argb(c >>> 24, o[0], o[1], o[2]);
		}
		writeSized(dst, px, src.getWidth(), src.getHeight());
	}

	/** Boosts weakly saturated colours by vibrance (-100..100), then scales saturation (100 = none). */
	public static void applyVibrance(Bitmap src, Bitmap dst, int vibrance, int saturation) {
		int[] px = read(src);
		float sat = saturation / 100f;
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			int max = Math.max(r, Math.max(g, b));
			int min = Math.min(r, Math.min(g, b));
			// Low saturation gets the most of the vibrance change, full saturation none.
			float k = sat * (1 + (vibrance / 100f) * (1 - (max - min) / 255f));
			float l = 0.299f * r + 0.587f * g + 0.114f * b;
			px[i] = argb(c >>> 24, Math.round(l + (r - l) * k), Math.round(l + (g - l) * k), Math.round(l + (b - l) * k));
		}
		writeSized(dst, px, src.getWidth(), src.getHeight());
	}

	/** Tints with color, keeping each pixel's luminance, mixed in at alpha percent. */
	public static void applyBlendColor(Bitmap src, Bitmap dst, int color, int alpha) {
		int[] px = read(src);
		int cr = (color >> 16) & 255, cg = (color >> 8) & 255, cb = color & 255;
		int cl = luma(color);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int l = luma(c);
			int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			int tr = clamp(l + cr - cl), tg = clamp(l + cg - cl), tb = clamp(l + cb - cl);
			px[i] = argb(c >>> 24, r + (tr - r) * alpha / 100, g + (tg - g) * alpha / 100, b + (tb - b) * alpha / 100);
		}
		writeSized(dst, px, src.getWidth(), src.getHeight());
	}

	// ---------------------------------------------------------------- neighbourhood

	/** 3x3 convolution: sum(k * p) / div + off per colour channel, edges clamped. */
	public static void applyConvolutionMatrix(Bitmap src, Bitmap dst, int[] k, int div, int off) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		if (div == 0) {
			div = 1;
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				long sr = 0, sg = 0, sb = 0;
				for (int j = -1; j <= 1; j++) {
					int yy = Math.max(0, Math.min(h - 1, y + j));
					for (int i = -1; i <= 1; i++) {
						int xx = Math.max(0, Math.min(w - 1, x + i));
						int c = in[yy * w + xx];
						int kv = k[(j + 1) * 3 + (i + 1)];
						sr += kv * ((c >> 16) & 255);
						sg += kv * ((c >> 8) & 255);
						sb += kv * (c & 255);
					}
				}
				int c = in[y * w + x];
				out[y * w + x] = argb(c >>> 24, (int) (sr / div) + off, (int) (sg / div) + off, (int) (sb / div) + off);
			}
		}
		writeSized(dst, out, w, h);
	}

	/** Blur of radius r (alpha included); r 0 leaves the image as it is. */
	public static void applyBlur(Bitmap src, Bitmap dst, int r) {
		int w = src.getWidth(), h = src.getHeight();
		writeSized(dst, blur(read(src), w, h, (r + 1) / 2), w, h);
	}

	/**
	 * Averages, along rows then columns within the radius, only the neighbours whose channels
	 * are all within threshold of the centre pixel, so edges stay sharp.
	 */
	public static void applySmartBlur(Bitmap src, Bitmap dst, int r, int step, int threshold) {
		int w = src.getWidth(), h = src.getHeight();
		int[] a = read(src);
		int[] t = new int[a.length];
		smartPass(a, t, w, h, r, threshold, true);
		smartPass(t, a, w, h, r, threshold, false);
		writeSized(dst, a, w, h);
	}

	private static void smartPass(int[] in, int[] out, int w, int h, int r, int thr, boolean horizontal) {
		int n = horizontal ? w : h;
		int lines = horizontal ? h : w;
		for (int l = 0; l < lines; l++) {
			for (int p = 0; p < n; p++) {
				int idx = horizontal ? l * w + p : p * w + l;
				int c = in[idx];
				int cr = (c >> 16) & 255, cg = (c >> 8) & 255, cb = c & 255;
				int sr = 0, sg = 0, sb = 0, cnt = 0;
				for (int q = Math.max(0, p - r); q <= Math.min(n - 1, p + r); q++) {
					int d = in[horizontal ? l * w + q : q * w + l];
					int dr = (d >> 16) & 255, dg = (d >> 8) & 255, db = d & 255;
					if (Math.abs(dr - cr) <= thr && Math.abs(dg - cg) <= thr && Math.abs(db - cb) <= thr) {
						sr += dr; sg += dg; sb += db; cnt++;
					}
				}
				out[idx] = (c & 0xff000000) | ((sr / cnt) << 16) | ((sg / cnt) << 8) | (sb / cnt);
			}
		}
	}

	/** p + (p - blur) * amount / 1024 where |p - blur| > threshold. */
	public static void applyUnsharpMask(Bitmap src, Bitmap dst, int r, int amount, int threshold) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] bl = blur(in, w, h, Math.max(1, (r + 1) / 2));
		int[] o = new int[3];
		for (int i = 0; i < in.length; i++) {
			int c = in[i], b = bl[i];
			for (int k = 0; k < 3; k++) {
				int s = 16 - 8 * k;
				int p = (c >> s) & 255, q = (b >> s) & 255;
				int diff = p - q;
				o[k] = Math.abs(diff) > threshold ? p + diff * amount / 1024 : p;
			}
			in[i] = argb(c >>> 24, o[0], o[1], o[2]);
		}
		writeSized(dst, in, w, h);
	}

	/** Median of the (2r+1)^2 neighbourhood per colour channel. */
	public static void applyMedian(Bitmap src, Bitmap dst, int r) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		int n = (2 * r + 1) * (2 * r + 1);
		int[] rs = new int[n], gs = new int[n], bs = new int[n];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int k = 0;
				for (int j = -r; j <= r; j++) {
					int yy = Math.max(0, Math.min(h - 1, y + j));
					for (int i = -r; i <= r; i++) {
						int c = in[yy * w + Math.max(0, Math.min(w - 1, x + i))];
						rs[k] = (c >> 16) & 255; gs[k] = (c >> 8) & 255; bs[k] = c & 255;
						k++;
					}
				}
				Arrays.sort(rs);
				Arrays.sort(gs);
				Arrays.sort(bs);
				out[y * w + x] = (in[y * w + x] & 0xff000000) | (rs[n / 2] << 16) | (gs[n / 2] << 8) | bs[n / 2];
			}
		}
		writeSized(dst, out, w, h);
	}

	/** Blurs the part brighter than percent of white and screens it over the image at amount %. */
	public static void applyBloom(Bitmap src, Bitmap dst, int r, int percent, int amount) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int t = 255 * percent / 100;
		int[] bright = new int[in.length];
		for (int i = 0; i < in.length; i++) {
			int c = in[i];
			int r0 = (c >> 16) & 255, g0 = (c >> 8) & 255, b0 = c & 255;
			bright[i] = 0xff000000 | (Math.max(0, r0 - t) * 255 / Math.max(1, 255 - t) << 16)
					| (Math.max(0, g0 - t) * 255 / Math.max(1, 255 - t) << 8) | (Math.max(0, b0 - t) * 255 / Math.max(1, 255 - t));
		}
		bright = blur(bright, w, h, Math.max(1, (r + 1) / 2));
		int[] o = new int[3];
		for (int i = 0; i < in.length; i++) {
			int c = in[i], b = bright[i];
			for (int k = 0; k < 3; k++) {
				int s = 16 - 8 * k;
				int p = (c >> s) & 255, q = ((b >> s) & 255) * amount / 100;
				o[k] = 255 - (255 - p) * (255 - q) / 255;
			}
			in[i] = argb(c >>> 24, o[0], o[1], o[2]);
		}
		writeSized(dst, in, w, h);
	}

	/** Moves every pixel by a random offset of up to amount pixels (fixed seed: repeatable). */
	public static void applyDiffuse(Bitmap src, Bitmap dst, int amount) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		Random rnd = new Random(12345);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int xx = Math.max(0, Math.min(w - 1, x + rnd.nextInt(2 * amount + 1) - amount));
				int yy = Math.max(0, Math.min(h - 1, y + rnd.nextInt(2 * amount + 1) - amount));
				out[y * w + x] = in[yy * w + xx];
			}
		}
		writeSized(dst, out, w, h);
	}

	/** Each pixel takes the average colour of the most frequent intensity bin around it. */
	public static void applyOilPaint(Bitmap src, Bitmap dst, int r, int levels) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		if (levels < 1) {
			levels = 1;
		}
		int[] bin = new int[in.length];
		for (int i = 0; i < in.length; i++) {
			bin[i] = luma(in[i]) * (levels - 1) / 255;
		}
		int[] cnt = new int[levels], sr = new int[levels], sg = new int[levels], sb = new int[levels];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				Arrays.fill(cnt, 0);
				Arrays.fill(sr, 0);
				Arrays.fill(sg, 0);
				Arrays.fill(sb, 0);
				for (int j = Math.max(0, y - r); j <= Math.min(h - 1, y + r); j++) {
					for (int i = Math.max(0, x - r); i <= Math.min(w - 1, x + r); i++) {
						int idx = j * w + i;
						int b = bin[idx];
						int c = in[idx];
						cnt[b]++;
						sr[b] += (c >> 16) & 255;
						sg[b] += (c >> 8) & 255;
						sb[b] += c & 255;
					}
				}
				int best = 0;
				for (int b = 1; b < levels; b++) {
					if (cnt[b] > cnt[best]) {
						best = b;
					}
				}
				out[y * w + x] = (in[y * w + x] & 0xff000000) | ((sr[best] / cnt[best]) << 16) | ((sg[best] / cnt[best]) << 8) | (sb[best] / cnt[best]);
			}
		}
		writeSized(dst, out, w, h);
	}

	/** Mosaic: every block x block cell gets its average colour. */
	public static void applyPixelate(Bitmap src, Bitmap dst, int block) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = read(src);
		if (block < 1) {
			block = 1;
		}
		for (int by = 0; by < h; by += block) {
			for (int bx = 0; bx < w; bx += block) {
				long sa = 0, sr = 0, sg = 0, sb = 0;
				int n = 0;
				int ey = Math.min(h, by + block), ex = Math.min(w, bx + block);
				for (int y = by; y < ey; y++) {
					for (int x = bx; x < ex; x++) {
						int c = px[y * w + x];
						sa += c >>> 24; sr += (c >> 16) & 255; sg += (c >> 8) & 255; sb += c & 255;
						n++;
					}
				}
				int c = (int) ((sa / n) << 24 | (sr / n) << 16 | (sg / n) << 8 | (sb / n));
				for (int y = by; y < ey; y++) {
					Arrays.fill(px, y * w + bx, y * w + ex, c);
				}
			}
		}
		writeSized(dst, px, w, h);
	}

	/** Pencil sketch: grey, inverted and blurred by amount, colour-dodged onto the grey. */
	public static void applySketch(Bitmap src, Bitmap dst, int amount) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] inv = new int[in.length];
		for (int i = 0; i < in.length; i++) {
			int l = 255 - luma(in[i]);
			inv[i] = 0xff000000 | (l << 16) | (l << 8) | l;
		}
		inv = blur(inv, w, h, Math.max(1, (amount + 1) / 2));
		for (int i = 0; i < in.length; i++) {
			int g = luma(in[i]);
			int b = inv[i] & 255;
			int v = b >= 255 ? 255 : Math.min(255, g * 255 / (255 - b));
			in[i] = (in[i] & 0xff000000) | (v << 16) | (v << 8) | v;
		}
		writeSized(dst, in, w, h);
	}

	private static void sobel(Bitmap src, Bitmap dst, int floor, float gain, boolean color) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		int[] o = new int[3];
		int[] v = new int[9];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				for (int k = 0; k < 3; k++) {
					int s = 16 - 8 * k;
					for (int j = -1; j <= 1; j++) {
						int yy = Math.max(0, Math.min(h - 1, y + j));
						for (int i = -1; i <= 1; i++) {
							int c = in[yy * w + Math.max(0, Math.min(w - 1, x + i))];
							v[(j + 1) * 3 + i + 1] = color ? (c >> s) & 255 : luma(c);
						}
					}
					int gx = -v[0] - 2 * v[3] - v[6] + v[2] + 2 * v[5] + v[8];
					int gy = -v[0] - 2 * v[1] - v[2] + v[6] + 2 * v[7] + v[8];
					int m = (int) (Math.sqrt(gx * gx + gy * gy) * gain);
					o[k] = m < floor ? 0 : m;
					if (!color) {
						o[1] = o[2] = o[0];
						break;
					}
				}
				out[y * w + x] = argb(in[y * w + x] >>> 24, o[0], o[1], o[2]);
			}
		}
		writeSized(dst, out, w, h);
	}

	/** Edges: Sobel magnitude of the grey image times gain; values below floor become black. */
	public static void applySobel(Bitmap src, Bitmap dst, int floor, float gain) {
		sobel(src, dst, floor, gain, false);
	}

	/** Like applySobel per colour channel. */
	public static void applySobelColor(Bitmap src, Bitmap dst, int floor, float gain) {
		sobel(src, dst, floor, gain, true);
	}

	// ---------------------------------------------------------------- colour selection

	/**
	 * Pixels whose hue is within tolerance of ref's hue (both in tenths of degrees) get hue
	 * targetHue (-1 keeps theirs) and saturation changed by sat (tenths of percent); the others
	 * turn grey when greyOthers is set and are kept otherwise.
	 */
	public static void applyColorSplashHue(Bitmap src, Bitmap dst, int ref, int tolerance, int targetHue, int sat, boolean greyOthers) {
		int[] px = read(src);
		float refHue = rgbToHsv(ref)[0];
		float tol = tolerance / 10f;
		float[] hsv = new float[3];
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			Color.RGBToHSV((c >> 16) & 255, (c >> 8) & 255, c & 255, hsv);
			float d = Math.abs(hsv[0] - refHue);
			d = Math.min(d, 360 - d);
			if (d <= tol && hsv[1] > 0.02f) {
				if (targetHue >= 0) {
					hsv[0] = (targetHue / 10f) % 360;
				}
				hsv[1] = Math.max(0, Math.min(1, hsv[1] * (1 + sat / 1000f)));
				px[i] = (c & 0xff000000) | (Color.HSVToColor(hsv) & 0xffffff);
			} else if (greyOthers) {
				int l = luma(c);
				px[i] = (c & 0xff000000) | (l << 16) | (l << 8) | l;
			}
		}
		writeSized(dst, px, src.getWidth(), src.getHeight());
	}

	/** Pixels whose R, G and B each differ from match by less than tolerance become repl (alpha included). */
	public static void applyColorSplashRgb(Bitmap src, Bitmap dst, int match, int tolerance, int repl) {
		int[] px = read(src);
		int mr = (match >> 16) & 255, mg = (match >> 8) & 255, mb = match & 255;
		// Tolerance 0 and 1 both mean the exact colour.
		int tol = Math.max(1, tolerance);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			if (Math.abs(((c >> 16) & 255) - mr) < tol && Math.abs(((c >> 8) & 255) - mg) < tol
					&& Math.abs((c & 255) - mb) < tol) {
				px[i] = repl;
			}
		}
		writeSized(dst, px, src.getWidth(), src.getHeight());
	}

	/**
	 * Bucket fill in place: the 4-connected area around (x, y) whose channels (alpha included)
	 * differ from the seed pixel by at most tolerance percent of 255 becomes color.
	 */
	public static void applyFloodFill(Bitmap bitmap, int x, int y, int tolerance, int mode, int color) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h) {
			return;
		}
		int[] px = read(bitmap);
		int seed = px[y * w + x];
		int tol = tolerance * 255 / 100;
		boolean[] done = new boolean[px.length];
		int[] stack = new int[px.length];
		int sp = 0;
		stack[sp++] = y * w + x;
		done[y * w + x] = true;
		while (sp > 0) {
			int idx = stack[--sp];
			px[idx] = color;
			int cx = idx % w, cy = idx / w;
			int[] nb = { cx > 0 ? idx - 1 : -1, cx < w - 1 ? idx + 1 : -1, cy > 0 ? idx - w : -1, cy < h - 1 ? idx + w : -1 };
			for (int n : nb) {
				if (n >= 0 && !done[n]) {
					int c = px[n];
					if (Math.abs((c >>> 24) - (seed >>> 24)) <= tol && Math.abs(((c >> 16) & 255) - ((seed >> 16) & 255)) <= tol
							&& Math.abs(((c >> 8) & 255) - ((seed >> 8) & 255)) <= tol && Math.abs((c & 255) - (seed & 255)) <= tol) {
						done[n] = true;
						stack[sp++] = n;
					}
				}
			}
		}
		write(bitmap, px);
	}

	// ---------------------------------------------------------------- vignette, zoom

	/**
	 * Darkens (or tints) towards the edges: no colour inside inner percent of the half diagonal,
	 * ramping to strength percent of color at outer percent and beyond.
	 */
	public static void applyVignette(Bitmap src, Bitmap dst, int cx, int cy, int outer, int inner, int strength, int color) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = read(src);
		double half = Math.sqrt((double) w * w + (double) h * h) / 2;
		double r0 = half * inner / 100, r1 = half * Math.max(outer, inner + 1) / 100;
		int vr = (color >> 16) & 255, vg = (color >> 8) & 255, vb = color & 255;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double d = Math.sqrt((double) (x - cx) * (x - cx) + (double) (y - cy) * (y - cy));
				if (d <= r0) {
					continue;
				}
				double t = Math.min(1, (d - r0) / (r1 - r0));
				t = t * t * (3 - 2 * t) * strength / 100;
				int i = y * w + x;
				int c = px[i];
				px[i] = argb(c >>> 24, (int) Math.round(((c >> 16) & 255) * (1 - t) + vr * t),
						(int) Math.round(((c >> 8) & 255) * (1 - t) + vg * t), (int) Math.round((c & 255) * (1 - t) + vb * t));
			}
		}
		writeSized(dst, px, w, h);
	}

	/**
	 * Radial blur towards (cx, cy). dst holds a mask on entry: its alpha scales the blur length,
	 * strength is the length in percent of the distance to the centre.
	 */
	public static void applyZoomBlur(Bitmap src, Bitmap dst, int cx, int cy, int strength, boolean hq) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] mask = read(dst);
		int[] out = new int[in.length];
		int samples = hq ? 24 : 8;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				float len = strength / 100f * (mask[i] >>> 24) / 255f;
				if (len <= 0) {
					out[i] = in[i];
					continue;
				}
				int sa = 0, sr = 0, sg = 0, sb = 0;
				for (int s = 0; s < samples; s++) {
					float f = 1 - len * s / samples;
					int c = sample(in, w, h, cx + (x - cx) * f, cy + (y - cy) * f, false, true);
					sa += c >>> 24; sr += (c >> 16) & 255; sg += (c >> 8) & 255; sb += c & 255;
				}
				out[i] = ((sa / samples) << 24) | ((sr / samples) << 16) | ((sg / samples) << 8) | (sb / samples);
			}
		}
		writeSized(dst, out, w, h);
	}

	// ---------------------------------------------------------------- geometry

	public static void applyFlipX(Bitmap src, Bitmap dst) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				out[y * w + x] = in[y * w + (w - 1 - x)];
			}
		}
		writeSized(dst, out, w, h);
	}

	public static void applyFlipY(Bitmap src, Bitmap dst) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		for (int y = 0; y < h; y++) {
			System.arraycopy(in, (h - 1 - y) * w, out, y * w, w);
		}
		writeSized(dst, out, w, h);
	}

	/**
	 * Bulge around (cx, cy) within half the shorter side: a pixel at distance d (relative to that
	 * radius) takes the one at d (1 - amount (1 - d)^2), so the centre is magnified, more as
	 * amount (0..1) grows.
	 */
	public static void applyFishEye(Bitmap src, Bitmap dst, int cx, int cy, float amount, boolean hq) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		float radius = Math.min(w, h) / 2f;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = x - cx, dy = y - cy;
				float d = (float) Math.sqrt(dx * dx + dy * dy);
				if (d >= radius || d == 0) {
					out[y * w + x] = in[y * w + x];
					continue;
				}
				float nd = d / radius;
				float f = 1 - amount * (1 - nd) * (1 - nd);
				out[y * w + x] = sample(in, w, h, cx + dx * f, cy + dy * f, hq, true);
			}
		}
		writeSized(dst, out, w, h);
	}

	/**
	 * Radial lens correction r_src = r * (1 + |k| r^2)^(+-1/2), the sign that of k (r relative to
	 * the half diagonal), which never folds; fill 0 scales the result so that the whole image
	 * fits, 1 so that it fills the frame.
	 */
	public static void applyLensCorrection(Bitmap src, Bitmap dst, float k, float fill, boolean hq) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		float cx = w / 2f, cy = h / 2f;
		float half = (float) Math.sqrt(cx * cx + cy * cy);
		// Scale: of the corner and the edge middle of the shorter side, the one whose r_src / r is
		// least (fit) or greatest (fill) samples the source's border.
		float edge = (fill == 0) == (k > 0) ? Math.min(cx, cy) / half : 1f;
		float scale = (float) Math.pow(1 + Math.abs(k) * edge * edge, Math.signum(k) / 2);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = (x - cx) / half, dy = (y - cy) / half;
				float r2 = dx * dx + dy * dy;
				float f = (float) Math.pow(1 + Math.abs(k) * r2, Math.signum(k) / 2) / scale;
				out[y * w + x] = sample(in, w, h, cx + dx * f * half, cy + dy * f * half, hq, false);
			}
		}
		writeSized(dst, out, w, h);
	}

	/** Water ripple: sine displacement of amount (1..100) and turbulence (1..100). */
	public static void applyUnderwater(Bitmap src, Bitmap dst, int amount, int turbulence, boolean hq) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] out = new int[in.length];
		float amp = Math.min(w, h) * amount / 2000f;
		float freq = (float) (2 * Math.PI * (1 + turbulence / 10f) / Math.max(1, Math.min(w, h)));
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float sx = x + amp * (float) Math.sin(y * freq);
				float sy = y + amp * (float) Math.sin(x * freq * 1.3f);
				out[y * w + x] = sample(in, w, h, sx, sy, hq, true);
			}
		}
		writeSized(dst, out, w, h);
	}

	/**
	 * Each dst pixel takes the src pixel its position maps to through the matrix values m (as of
	 * Matrix.getValues); positions outside src become transparent.
	 */
	public static void applyPerspective(Bitmap src, Bitmap dst, float[] m, boolean hq) {
		int w = src.getWidth(), h = src.getHeight();
		int dw = dst.getWidth(), dh = dst.getHeight();
		int[] in = read(src);
		int[] out = new int[dw * dh];
		for (int y = 0; y < dh; y++) {
			for (int x = 0; x < dw; x++) {
				float px = x + 0.5f, py = y + 0.5f;
				float z = m[Matrix.MPERSP_0] * px + m[Matrix.MPERSP_1] * py + m[Matrix.MPERSP_2];
				if (z == 0) {
					continue;
				}
				float sx = (m[Matrix.MSCALE_X] * px + m[Matrix.MSKEW_X] * py + m[Matrix.MTRANS_X]) / z - 0.5f;
				float sy = (m[Matrix.MSKEW_Y] * px + m[Matrix.MSCALE_Y] * py + m[Matrix.MTRANS_Y]) / z - 0.5f;
				out[y * dw + x] = sample(in, w, h, sx, sy, hq, false);
			}
		}
		dst.setPixels(out, 0, dw, 0, 0, dw, dh);
	}

	/** Resamples src to dst's size (area average when shrinking, bilinear when enlarging). */
	public static void scale(Bitmap src, Bitmap dst) {
		int w = src.getWidth(), h = src.getHeight();
		int dw = dst.getWidth(), dh = dst.getHeight();
		int[] in = read(src);
		int[] out = new int[dw * dh];
		float sx = (float) w / dw, sy = (float) h / dh;
		for (int y = 0; y < dh; y++) {
			for (int x = 0; x < dw; x++) {
				if (sx > 1 || sy > 1) {
					int x0 = (int) (x * sx), x1 = Math.max(x0 + 1, Math.min(w, (int) ((x + 1) * sx)));
					int y0 = (int) (y * sy), y1 = Math.max(y0 + 1, Math.min(h, (int) ((y + 1) * sy)));
					long sa = 0, sr = 0, sg = 0, sb = 0;
					int n = 0;
					for (int j = y0; j < y1; j++) {
						for (int i = x0; i < x1; i++) {
							int c = in[j * w + i];
							sa += c >>> 24; sr += (c >> 16) & 255; sg += (c >> 8) & 255; sb += c & 255;
							n++;
						}
					}
					out[y * dw + x] = (int) ((sa / n) << 24 | (sr / n) << 16 | (sg / n) << 8 | (sb / n));
				} else {
					out[y * dw + x] = sample(in, w, h, (x + 0.5f) * sx - 0.5f, (y + 0.5f) * sy - 0.5f, true, true);
				}
			}
		}
		dst.setPixels(out, 0, dw, 0, 0, dw, dh);
	}

	// ---------------------------------------------------------------- corrections

	/**
	 * Scales R, G and B so that the (3x3 averaged) pixel at (x, y) becomes grey. Returns false and
	 * copies src when (x, y) is outside the image.
	 */
	public static boolean applyWhiteBalance(Bitmap src, Bitmap dst, int x, int y, boolean picking) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = read(src);
		if (x < 0 || y < 0 || x >= w || y >= h) {
			writeSized(dst, px, w, h);
			return false;
		}
		int sr = 0, sg = 0, sb = 0, n = 0;
		for (int j = Math.max(0, y - 1); j <= Math.min(h - 1, y + 1); j++) {
			for (int i = Math.max(0, x - 1); i <= Math.min(w - 1, x + 1); i++) {
				int c = px[j * w + i];
				sr += (c >> 16) & 255; sg += (c >> 8) & 255; sb += c & 255;
				n++;
			}
		}
		float r = Math.max(1, sr / (float) n), g = Math.max(1, sg / (float) n), b = Math.max(1, sb / (float) n);
		float grey = (r + g + b) / 3;
		float gr = grey / r, gg = grey / g, gb = grey / b;
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = argb(c >>> 24, Math.round(((c >> 16) & 255) * gr), Math.round(((c >> 8) & 255) * gg), Math.round((c & 255) * gb));
		}
		writeSized(dst, px, w, h);
		return true;
	}

	/** Red-eye: pixels whose red exceeds the green/blue mean by more than threshold get that mean. */
	public static void applyRedEyeFull(Bitmap src, Bitmap dst, int threshold) {
		int[] px = read(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			int gb = (g + b) / 2;
			if (r > gb && (r - gb) * 100 / Math.max(1, r) > threshold) {
				px[i] = (c & 0xff00ffff) | (gb << 16);
			}
		}
		writeSized(dst, px, src.getWidth(), src.getHeight());
	}

	/** Whitening: lightens by amount (0..1) and removes yellow (blue raised to the red/green mean). */
	public static void applyWhiten(Bitmap src, Bitmap dst, float amount, int max) {
		int[] px = read(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			int rg = (r + g) / 2;
			if (b < rg) {
				b = Math.round(b + (rg - b) * amount);
			}
			float f = amount * 0.3f;
			r = Math.round(r + (max - r) * f);
			g = Math.round(g + (max - g) * f);
			b = Math.round(b + (max - b) * f);
			px[i] = argb(c >>> 24, r, g, b);
		}
		writeSized(dst, px, src.getWidth(), src.getHeight());
	}

	/**
	 * Backlight: dst holds the blurred inverted luminance; shadows (mask high) are lifted by dark
	 * percent and highlights (mask low) lowered by bright percent. The result goes to dst.
	 */
	public static void applyBlendBacklight(Bitmap src, Bitmap dst, int dark, int bright) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = read(src);
		int[] mask = read(dst);
		int[] o = new int[3];
		for (int i = 0; i < in.length; i++) {
			int c = in[i];
			int m = mask[i] & 255;
			float shadow = Math.max(0, m - 128) / 127f * dark / 100f;
			float light = Math.max(0, 128 - m) / 128f * bright / 100f;
			for (int k = 0; k < 3; k++) {
				int p = (c >> (16 - 8 * k)) & 255;
				float v = p + (255 - p) * shadow * 0.5f;
				v = v - v * light * 0.5f;
				o[k] = Math.round(v);
			}
			in[i] = argb(c >>> 24, o[0], o[1], o[2]);
		}
		writeSized(dst, in, w, h);
	}

	/**
	 * Border widths (left, top, right, bottom) of rows and columns consisting only of the
	 * top-left corner's colour.
	 */
	public static void getPadding(Bitmap bitmap, int[] pad) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = read(bitmap);
		int c = px[0];
		int top = 0;
		while (top < h && rowIs(px, w, top, c)) {
			top++;
		}
		if (top == h) {
			pad[0] = w;
			pad[1] = h;
			pad[2] = 0;
			pad[3] = 0;
			return;
		}
		int bottom = 0;
		while (rowIs(px, w, h - 1 - bottom, c)) {
			bottom++;
		}
		int left = 0;
		while (colIs(px, w, h, left, c)) {
			left++;
		}
		int right = 0;
		while (colIs(px, w, h, w - 1 - right, c)) {
			right++;
		}
		pad[0] = left;
		pad[1] = top;
		pad[2] = right;
		pad[3] = bottom;
	}

	private static boolean rowIs(int[] px, int w, int y, int c) {
		for (int x = 0; x < w; x++) {
			if (px[y * w + x] != c) {
				return false;
			}
		}
		return true;
	}

	private static boolean colIs(int[] px, int w, int h, int x, int c) {
		for (int y = 0; y < h; y++) {
			if (px[y * w + x] != c) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- store files

	private static int bpp(Bitmap bitmap) {
		return bitmap.getConfig() == Bitmap.Config.RGB_565 ? 16 : 32;
	}

	/** Writes the bitmap as a store file (see the class comment). */
	public static void storeBitmap(Bitmap bitmap, String path) throws LException {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int bpp = bpp(bitmap);
		int[] px = read(bitmap);
		Deflater d = new Deflater();
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(path))) {
			os.write(new byte[] { 'S', '0', '0', '0', (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h, (byte) bpp, 0 });
			DeflaterOutputStream z = new DeflaterOutputStream(os, d);
			byte[] row = new byte[w * bpp / 8];
			for (int y = 0; y < h; y++) {
				int k = 0;
				for (int x = 0; x < w; x++) {
					int c = px[y * w + x];
					if (bpp == 32) {
						row[k++] = (byte) (c >>> 24);
						row[k++] = (byte) (c >> 16);
						row[k++] = (byte) (c >> 8);
						row[k++] = (byte) c;
					} else {
						int v = (((c >> 19) & 31) << 11) | (((c >> 10) & 63) << 5) | ((c >> 3) & 31);
						row[k++] = (byte) (v >> 8);
						row[k++] = (byte) v;
					}
				}
				z.write(row);
			}
			z.finish();
		} catch (IOException e) {
			new File(path).delete();
			throw new LException(e);
		} finally {
			d.end();
		}
	}

	/** Fills bitmap (of the stored size) from a store file; false when it is missing or damaged. */
	public static boolean restoreBitmap(Bitmap bitmap, String path) {
		return restore(bitmap, path, false);
	}

	/** Fills a smaller bitmap from a store file by subsampling. */
	public static boolean restoreScaledBitmap(Bitmap bitmap, String path) {
		return restore(bitmap, path, true);
	}

	private static boolean restore(Bitmap bitmap, String path, boolean scaled) {
		Inflater inf = new Inflater();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			byte[] head = new byte[10];
			in.readFully(head);
			if (head[0] != 'S' || head[1] != '0' || head[2] != '0' || head[3] != '0') {
				return false;
			}
			int w = ((head[4] & 255) << 8) | (head[5] & 255);
			int h = ((head[6] & 255) << 8) | (head[7] & 255);
			int bpp = head[8] & 255;
			if (bpp != 16 && bpp != 32) {
				return false;
			}
			int dw = bitmap.getWidth(), dh = bitmap.getHeight();
			if (!scaled && (dw != w || dh != h)) {
				return false;
			}
			DataInputStream z = new DataInputStream(new InflaterInputStream(in, inf));
			int[] out = new int[dw * dh];
			byte[] row = new byte[w * bpp / 8];
			int ny = 0;
			for (int y = 0; y < h && ny < dh; y++) {
				z.readFully(row);
				// Keeps source row y for every destination row that maps to it.
				while (ny < dh && (long) ny * h / dh == y) {
					for (int x = 0; x < dw; x++) {
						int sx = (int) ((long) x * w / dw);
						int c;
						if (bpp == 32) {
							int k = sx * 4;
							c = ((row[k] & 255) << 24) | ((row[k + 1] & 255) << 16) | ((row[k + 2] & 255) << 8) | (row[k + 3] & 255);
						} else {
							int k = sx * 2;
							int v = ((row[k] & 255) << 8) | (row[k + 1] & 255);
							int r = (v >> 11) & 31, g = (v >> 5) & 63, b = v & 31;
							c = 0xff000000 | (((r << 3) | (r >> 2)) << 16) | (((g << 2) | (g >> 4)) << 8) | ((b << 3) | (b >> 2));
						}
						out[ny * dw + x] = c;
					}
					ny++;
				}
			}
			bitmap.setPixels(out, 0, dw, 0, 0, dw, dh);
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		} finally {
			inf.end();
		}
	}

	/** Writes the alpha channel (w*h bytes, compressed). */
	public static void storeAlpha(Bitmap bitmap, String path) throws LException {
		int[] px = read(bitmap);
		byte[] a = new byte[px.length];
		for (int i = 0; i < px.length; i++) {
			a[i] = (byte) (px[i] >>> 24);
		}
		try (DeflaterOutputStream z = new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
			z.write(a);
		} catch (IOException e) {
			new File(path).delete();
			throw new LException(e);
		}
	}

	/** Puts the stored alpha channel back into an ARGB_8888 bitmap of the same size. */
	public static void restoreAlpha(Bitmap bitmap, String path) throws LException {
		int[] px = read(bitmap);
		byte[] a = new byte[px.length];
		try (InputStream is = new InflaterInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			new DataInputStream(is).readFully(a);
		} catch (IOException e) {
			throw new LException(e);
		}
		for (int i = 0; i < px.length; i++) {
			px[i] = (px[i] & 0xffffff) | ((a[i] & 255) << 24);
		}
		write(bitmap, px);
	}
}
