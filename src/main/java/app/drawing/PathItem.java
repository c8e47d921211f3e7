package app.drawing;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

import app.res.LocaleManager;

/**
 * One brush stroke of an image layer's crop mask: a polyline of points in image pixels with a
 * width, a hardness (100 sharp edge, less a softer one) and a mode (1 adds to the mask, 0
 * erases from it, 2 adds the closed area the points trace, a lasso). Saved as a PrefStore
 * ("mode", "size", "hardness", "points" = "x,y;x,y...").
 */
public class PathItem {

	private int mode;
	private int hardness;
	private float strokeWidth;
	private boolean editable = false;
	private int alpha = 255;
	private MaskFilter maskFilter = null;
	private final ArrayList<float[]> points = new ArrayList<>();
	private final Path path = new Path();

	/** strokeWidth below 0 takes the default width. */
	public PathItem(Context context, float strokeWidth, int mode, int hardness) {
		this.strokeWidth = strokeWidth < 0 ? getDefaultStrokeWidth(context) : strokeWidth;
		this.mode = mode;
		this.hardness = Math.min(Math.max(hardness, 0), 100);
	}

	public PathItem(PathItem src) {
		mode = src.mode;
		hardness = src.hardness;
		strokeWidth = src.strokeWidth;
		editable = src.editable;
		alpha = src.alpha;
		maskFilter = src.maskFilter;
		for (float[] p : src.points) points.add(p.clone());
	}

	/** Default brush width, 24dp. */
	public static int getDefaultStrokeWidth(Context context) {
		return LocaleManager.dpToPx(context, 24);
	}

	/** Height of the brush preview strip, in dp. */
	public static int getPreviewHeightDp() {
		return 60;
	}

	/**
	 * Soft edge for a line or shape of the given width: a blur of up to half the width, scaled by
	 * (100 - hardness); null at hardness 100.
	 */
	public static BlurMaskFilter createMaskFilter(Context context, float width, int hardness) {
		if (hardness >= 100) return null;
		float radius = Math.max(width, 1f) / 2f * (100 - Math.max(hardness, 0)) / 100f;
		if (radius < 0.5f) return null;
		return new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getMode() {
		return mode;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getAlpha() {
		return alpha;
	}

	/** Alpha the stroke is drawn with (a shadow pass draws it in the shadow colour's alpha). */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	/** A mask filter used instead of the hardness edge; null goes back to hardness. */
	public void setMaskFilter(MaskFilter filter) {
		maskFilter = filter;
	}

	public void addPoint(float x, float y) {
		points.add(new float[] {x, y});
	}

	public void scale(float factor) {
		strokeWidth *= factor;
		for (float[] p : points) {
			p[0] *= factor;
			p[1] *= factor;
		}
	}

	/**
	 * Draws the stroke: mode 1 with brush (the mask colour), mode 0 with clear (an erasing
	 * paint), mode 2 fills the closed outline with brush. Width, cap and softness are set on the
	 * paint used; soft edges follow hardness.
	 */
	public void draw(Canvas canvas, Paint brush, Paint clear, boolean soft) {
		if (points.isEmpty()) return;
		Paint paint = mode == 0 ? clear : brush;
		path.reset();
		float[] first = points.get(0);
		path.moveTo(first[0], first[1]);
		if (points.size() == 1) {
			path.lineTo(first[0] + 0.01f, first[1]);
		}
		for (int i = 1; i < points.size(); i++) {
			float[] p = points.get(i);
			path.lineTo(p[0], p[1]);
		}
		if (mode == 2) path.close();
		paint.setStyle(mode == 2 ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(strokeWidth);
		MaskFilter mf = maskFilter != null ? maskFilter : soft && hardness < 100
				? new BlurMaskFilter(Math.max(strokeWidth / 2f * (100 - hardness) / 100f, 0.5f), BlurMaskFilter.Blur.NORMAL) : null;
		paint.setMaskFilter(mf);
		int oldAlpha = paint.getAlpha();
		paint.setAlpha(alpha);
		canvas.drawPath(path, paint);
		paint.setAlpha(oldAlpha);
		paint.setMaskFilter(null);
	}

	public PrefStore getState() {
		PrefStore ps = new PrefStore();
		ps.putInt("mode", mode);
		ps.putFloat("size", strokeWidth);
		ps.putInt("hardness", hardness);
		StringBuilder sb = new StringBuilder();
		for (float[] p : points) {
			if (sb.length() > 0) sb.append(';');
			sb.append(p[0]).append(',').append(p[1]);
		}
		ps.putString("points", sb.toString());
		return ps;
	}

	public void load(Context context, PrefStore ps) {
		mode = ps.getInt("mode", mode);
		strokeWidth = ps.getFloat("size", strokeWidth);
		hardness = Math.min(Math.max(ps.getInt("hardness", hardness), 0), 100);
		points.clear();
		String s = ps.getString("points", "");
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split(";")) {
			String[] xy = pair.split(",");
			if (xy.length != 2) continue;
			try {
				points.add(new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])});
			} catch (NumberFormatException ignored) {
			}
		}
	}
}
