package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Text warp: each line of a TextElement is bent along a curve y(u) over its width (u 0..1).
 * Page 0 takes the curve from 3..7 control points set in the editor, page 1 from a named
 * preset. The type says how glyph outlines follow the curve: 0 vertical (each glyph moves up or
 * down), 1 tilt (each glyph also turns with the slope), 2 warp (every outline point moves).
 * Preset values: first is the bend (0..100 percent of the line height), second the glyph size
 * (25..100 percent), third the curve length (100..300 percent, repeating the curve).
 * mirroredX flips a preset left to right, rotatedCw turns its bend upside down; mirroredY
 * reverses the control-point curve.
 */
public class WarpSettings {

	public static final String[] PRESETS = {"Arc", "ArcLower", "ArcUpper", "Bulge", "Squeeze", "Wave", "Flag", "Rise", "Fish"};

	private int pageMode = 0;
	private String presetName = "";
	private int warpType = 0;
	private int warpTypeCode = 0;
	private int firstValue = 50;
	private int secondValue = 100;
	private int thirdValue = 100;
	private boolean mirroredX = false;
	private boolean mirroredY = false;
	private boolean rotatedCw = false;
	private float[] points = new float[] {0f, 0f, 0f};

	// layout of the current draw
	private float lineWidth = 1f;
	private float lineHeight = 1f;
	private final Path scratch = new Path();
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();

	public WarpSettings() {
	}

	/** No bend: the text is drawn unwarped. */
	public boolean isNone() {
		if (pageMode == 0) {
			for (float p : points) {
				if (p != 0) return false;
			}
			return true;
		}
		return presetName.isEmpty() || firstValue == 0;
	}

	public void reset() {
		pageMode = 0;
		presetName = "";
		warpType = 0;
		warpTypeCode = 0;
		firstValue = 50;
		secondValue = 100;
		thirdValue = 100;
		mirroredX = mirroredY = rotatedCw = false;
		points = new float[] {0f, 0f, 0f};
	}

	public void set(WarpSettings src) {
		copyFrom(src);
	}

	public void copyFrom(WarpSettings src) {
		pageMode = src.pageMode;
		presetName = src.presetName;
		warpType = src.warpType;
		warpTypeCode = src.warpTypeCode;
		firstValue = src.firstValue;
		secondValue = src.secondValue;
		thirdValue = src.thirdValue;
		mirroredX = src.mirroredX;
		mirroredY = src.mirroredY;
		rotatedCw = src.rotatedCw;
		points = src.points.clone();
	}

	/** "" for no warp, else "page;preset;type;first;second;third;flags;typeCode;points". */
	public String serialize() {
		if (isNone()) return "";
		StringBuilder sb = new StringBuilder();
		sb.append(pageMode).append(';').append(presetName).append(';').append(warpType).append(';')
				.append(firstValue).append(';').append(secondValue).append(';').append(thirdValue).append(';')
				.append((mirroredX ? 1 : 0) | (mirroredY ? 2 : 0) | (rotatedCw ? 4 : 0)).append(';')
				.append(warpTypeCode).append(';');
		for (int i = 0; i < points.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(points[i]);
		}
		return sb.toString();
	}

	/** Reads serialize's form; anything else gives no warp. */
	public void parse(String s) {
		reset();
		if (s == null || s.isEmpty()) return;
		String[] p = s.split(";", -1);
		if (p.length < 9) return;
		try {
			pageMode = Integer.parseInt(p[0]) == 1 ? 1 : 0;
			presetName = p[1];
			setWarpType(Integer.parseInt(p[2]));
			setFirstValue(Integer.parseInt(p[3]));
			setSecondValue(Integer.parseInt(p[4]));
			setThirdValue(Integer.parseInt(p[5]));
			int flags = Integer.parseInt(p[6]);
			mirroredX = (flags & 1) != 0;
			mirroredY = (flags & 2) != 0;
			rotatedCw = (flags & 4) != 0;
			setWarpTypeCode(Integer.parseInt(p[7]));
			String[] ps = p[8].split(",");
			if (ps.length >= 2) {
				float[] pts = new float[ps.length];
				for (int i = 0; i < ps.length; i++) pts[i] = Float.parseFloat(ps[i]);
				points = pts;
			}
		} catch (RuntimeException e) {
			reset();
		}
	}

	// ---- properties

	public int getPageMode() {
		return pageMode;
	}

	public void setPageMode(int mode) {
		pageMode = mode == 1 ? 1 : 0;
	}

	public String getPresetName() {
		return presetName;
	}

	public void setPresetName(String name) {
		presetName = name == null ? "" : name;
	}

	public int getWarpType() {
		return warpType;
	}

	public void setWarpType(int type) {
		warpType = type >= 0 && type <= 2 ? type : 0;
	}

	public int getWarpTypeCode() {
		return warpTypeCode;
	}

	public void setWarpTypeCode(int type) {
		warpTypeCode = type >= 0 && type <= 2 ? type : 0;
	}

	public int getFirstValue() {
		return firstValue;
	}

	public void setFirstValue(int v) {
		firstValue = Math.min(Math.max(v, 0), 100);
	}

	public int getSecondValue() {
		return secondValue;
	}

	public void setSecondValue(int v) {
		secondValue = Math.min(Math.max(v, 25), 100);
	}

	public int getThirdValue() {
		return thirdValue;
	}

	public void setThirdValue(int v) {
		thirdValue = Math.min(Math.max(v, 100), 300);
	}

	public boolean isMirroredX() {
		return mirroredX;
	}

	public void setMirroredX(boolean v) {
		mirroredX = v;
	}

	public boolean isMirroredY() {
		return mirroredY;
	}

	public void setMirroredY(boolean v) {
		mirroredY = v;
	}

	public boolean isRotatedCw() {
		return rotatedCw;
	}

	public void setRotatedCw(boolean v) {
		rotatedCw = v;
	}

	/** Control points of page 0: y offsets in line heights (-1..1), evenly spaced across. */
	public float[] getPoints() {
		return points;
	}

	public void setPoints(float[] pts) {
		if (pts != null && pts.length >= 2) points = pts.clone();
	}

	// ---- curves

	/** Top (t) and bottom (b) offsets of a preset's envelope at u, in units of the bend. */
	private static float envelope(String name, float u, boolean top) {
		double s = Math.sin(Math.PI * u);
		switch (name) {
			case "Arc": return (float) -s;
			case "ArcLower": return top ? 0f : (float) s;
			case "ArcUpper": return top ? (float) -s : 0f;
			case "Bulge": return top ? (float) -s : (float) s;
			case "Squeeze": return top ? (float) s : (float) -s;
			case "Wave": return (float) -Math.sin(2 * Math.PI * u) * (top ? 1 : -1);
			case "Flag": return (float) -Math.sin(2 * Math.PI * u);
			case "Rise": return -u;
			case "Fish": return (float) (top ? -s * (1 - u) : s * (1 - u));
			default: return 0f;
		}
	}

	/** The top and bottom curves of a preset at amount percent, across rect (for icons). */
	public static void buildEnvelope(String name, int amount, Path path, RectF rect) {
		float k = rect.height() / 2f * amount / 100f;
		int steps = 24;
		for (int pass = 0; pass < 2; pass++) {
			boolean top = pass == 0;
			float base = top ? rect.top + k : rect.bottom - k;
			for (int i = 0; i <= steps; i++) {
				float u = i / (float) steps;
				float x = rect.left + rect.width() * u;
				float y = base + envelope(name, u, top) * k;
				if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
			}
		}
	}

	/** Offset of the curve at u (0..1) for the top (v 0) to bottom (v 1) of the line, in pixels. */
	private float offsetAt(float u, float v) {
		if (pageMode == 0) {
			float t = mirroredY ? 1 - u : u;
			float f = Math.min(Math.max(t, 0f), 1f) * (points.length - 1);
			int i = Math.min((int) f, points.length - 2);
			float a = points[i], b = points[i + 1];
			float w = f - i;
			w = w * w * (3 - 2 * w);
			return (a + (b - a) * w) * lineHeight;
		}
		float t = mirroredX ? 1 - u : u;
		t = (t * thirdValue / 100f) % 1f;
		float k = lineHeight * firstValue / 100f * (rotatedCw ? -1 : 1);
		float top = envelope(presetName, t, true), bottom = envelope(presetName, t, false);
		return (top + (bottom - top) * v) * k;
	}

	private int activeType() {
		return pageMode == 0 ? warpTypeCode : warpType;
	}

	private float glyphScale() {
		return pageMode == 0 ? 1f : secondValue / 100f;
	}

	public float getScaleX() {
		return 1f;
	}

	public float getScaleY() {
		return 1f;
	}

	public float getSourceScaleX() {
		return 1f;
	}

	public float getSourceScaleY() {
		return 1f;
	}

	// ---- layout and drawing of TextElement lines

	/**
	 * Lays the line's text out as a path at baseline 0, scaled by (scx, scy) and shifted for align
	 * (0 left, 1 centre, 2 right) within textWidth; placeLine then puts it in place and bends it.
	 */
	public void prepareLine(Context context, BidiTextLayout line, float textWidth, float glyphHeight,
			float scx, float scy, float ascent, float descent, int align, Paint paint) {
		if (line.path == null) line.path = new Path();
		line.path.reset();
		String text = line.hasBidi && line.bidiText != null ? line.bidiText : line.text;
		// the line's top at 0, its baseline at -ascent
		paint.getTextPath(text, 0, text.length(), 0, -ascent, line.path);
		float w = paint.measureText(text);
		float offset = align == 1 ? (textWidth - w) / 2f : align == 2 ? textWidth - w : 0f;
		matrix.reset();
		float gs = glyphScale();
		matrix.postScale(gs, gs, w / 2f, (descent - ascent) / 2f);
		matrix.postTranslate(offset, 0);
		matrix.postScale(scx, scy);
		line.path.transform(matrix);
		line.scale = scx;
		lineHeight = glyphHeight * scy;
	}

	/** Width and height of the reference (longest) line: the span the curve runs over. */
	public void layoutReference(BidiTextLayout longest, float width, float height, float ascent, float descent) {
		lineWidth = Math.max(width, 1f);
		lineHeight = Math.max(height, 1f);
	}

	/** Moves the prepared line to (originX, top), the top of its line box, and bends it along the curve. */
	public void placeLine(BidiTextLayout line, float originX, float top) {
		if (line.path == null) return;
		line.path.offset(originX, top);
		line.offsetX = originX;
		line.offsetY = top;
		bend(line.path, originX, top);
	}

	private void bend(Path path, float left, float top) {
		float[] pts = path.approximate(0.5f);
		if (pts.length < 6) return;
		int type = activeType();
		scratch.reset();
		// contours: consecutive points with equal fraction mark a jump to a new contour
		ArrayList<float[]> contour = new ArrayList<>();
		float lastFraction = -1;
		for (int i = 0; i + 2 < pts.length + 1; i += 3) {
			float fr = pts[i], x = pts[i + 1], y = pts[i + 2];
			if (fr == lastFraction && !contour.isEmpty()) {
				emitContour(contour, left, top, type);
				contour.clear();
			}
			contour.add(new float[] {x, y});
			lastFraction = fr;
		}
		emitContour(contour, left, top, type);
		path.set(scratch);
	}

	private void emitContour(ArrayList<float[]> contour, float left, float top, int type) {
		if (contour.size() < 2) return;
		float cx = 0, cy = 0;
		for (float[] p : contour) {
			cx += p[0];
			cy += p[1];
		}
		cx /= contour.size();
		cy /= contour.size();
		float u = (cx - left) / lineWidth;
		float v = Math.min(Math.max((cy - top) / lineHeight, 0f), 1f);
		float shift = offsetAt(u, v);
		float angle = 0;
		if (type == 1) {
			float du = 0.01f;
			float slope = (offsetAt(u + du, v) - offsetAt(u - du, v)) / (2 * du * lineWidth);
			angle = (float) Math.atan(slope);
		}
		double cos = Math.cos(angle), sin = Math.sin(angle);
		for (int i = 0; i < contour.size(); i++) {
			float[] p = contour.get(i);
			float x = p[0], y = p[1];
			if (type == 2) {
				float pu = (x - left) / lineWidth;
				float pv = Math.min(Math.max((y - top) / lineHeight, 0f), 1f);
				y += offsetAt(pu, pv);
			} else {
				float dx = x - cx, dy = y - cy;
				x = cx + (float) (dx * cos - dy * sin);
				y = cy + (float) (dx * sin + dy * cos) + shift;
			}
			if (i == 0) scratch.moveTo(x, y); else scratch.lineTo(x, y);
		}
		scratch.close();
	}

	public void drawLine(Canvas canvas, BidiTextLayout line, Paint paint) {
		if (line.path != null) canvas.drawPath(line.path, paint);
	}
}
