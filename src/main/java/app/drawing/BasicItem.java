/*
 * Draws a mask item from another object's outline: setMaskSource or createMask supplies a
 * MaskSource, drawSelf scales its path into the item's box each frame, and readStateFields
 * rebuilds the source when the saved source state changes. Fill colour, outline percent, inversion
 * and aspect setting travel through copyFrom and PrefStore with the source's type and state text,
 * which are what let a loaded item recreate its outline without the original object.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import lib.exception.LException;

/**
 * Mask object made from the outline of a text or shape object (a MaskSource): the outline
 * filled with the fill colour (solid or gradient), or with inverted set the box around it, and
 * stroked outlineSize percent of the source's stroke size. With keepAspectRatio the outline
 * keeps its proportions inside the box. The source object's state is saved with the item
 * ("sourceType" text or shape, "sourceState") so the outline can be built again on load.
 */
public class BasicItem extends PhotoItem {

	private MaskSource source;
	private String sourceType = "";
	private String sourceState = "";
	private final ColorValue fillColor = new ColorValue(0xffffffff, 0xffffffff);
	private int outlineSize = 0;
	private boolean inverted = false;
	private boolean keepAspectRatio = true;
	private final Path drawPath = new Path();
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint();

	public BasicItem(Context context) {
		super(context);
		paint.setAntiAlias(true);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		BasicItem item = new BasicItem(context);
		item.copyFrom(this);
		return item;
	}

	@Override
	public void copyFrom(PhotoItem src) {
		super.copyFrom(src);
		if (src instanceof BasicItem) {
			BasicItem b = (BasicItem) src;
			// The copy refers to the same MaskSource object as the original.
			source = b.source;
			sourceType = b.sourceType;
			sourceState = b.sourceState;
			fillColor.copyFrom(b.fillColor);
			outlineSize = b.outlineSize;
			inverted = b.inverted;
			keepAspectRatio = b.keepAspectRatio;
		}
	}

	/** Takes the outline of source's object and records that object's state. */
	public void setMaskSource(MaskSource source) {
		this.source = source;
		// With no source item the previously recorded type and state stay as they were.
		if (source != null && source.item != null) {
			sourceType = source.item instanceof TextElement ? "text" : "shape";
			sourceState = source.item.saveState().toQueryString();
		}
	}

	@Override
	public MaskSource getPathHandle() {
		return source;
	}

	public ColorValue getFillColor() {
		return fillColor;
	}

	public void setFillColor(ColorValue color) {
		fillColor.copyFrom(color);
	}

	public int getOutlineSize() {
		return outlineSize;
	}

	public void setOutlineSize(int size) {
		outlineSize = Math.min(Math.max(size, 0), 100);
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	@Override
	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	@Override
	public void setKeepAspectRatio(boolean keep) {
		super.setKeepAspectRatio(keep);
		keepAspectRatio = keep;
	}

	/**
	 * Builds the outline again from the saved source state (after loading or copying), or
	 * checks the source given; without either it fails.
	 */
	public void createMask() throws LException {
		// Rebuilds only when no source is held; a live source is used as is.
		if (source == null && !sourceState.isEmpty()) {
			PrefStore ps = new PrefStore();
			ps.parseQueryString(sourceState);
			PhotoItem item;
			if ("text".equals(sourceType)) {
				item = new TextElement(getContext());
			} else {
				// Anything not tagged "text" is rebuilt as a shape, whose kind comes from the
				// "shapeType" key of the saved state.
				item = ShapeFactory.getInstance(getContext()).createShape(getContext(), ps.getString("shapeType", ""), null, true);
			}
			if (item != null) {
				item.applyState(ps);
				// onAttach runs before getPathHandle so the rebuilt object can prepare its path
				// first.
				item.onAttach();
				source = item.getPathHandle();
			}
		}
		if (source == null || source.path.isEmpty()) {
			throw new LException("no mask source");
		}
		if (getWidth() <= 0 || getHeight() <= 0) {
			// An item without a size takes the outline's own width and height.
			setBounds(0, 0, source.bounds.width(), source.bounds.height());
		}
	}

	/** Rebuilds the outline after the source or options changed. */
	public void updateMask() {
		try {
			createMask();
		} catch (LException e) {
			e.printStackTrace();
		}
	}

	/** With keepAspectRatio, fits the box to the outline's proportions about its centre. */
	public void refreshShape() {
		if (!keepAspectRatio || source == null || source.bounds.height() <= 0) return;
		float ratio = source.bounds.width() / source.bounds.height();
		float w = getWidth(), h = getHeight();
		// Shrinks whichever side is too long: a 300x100 box with an outline of ratio 2 gives 3 >
		// 2, so the width becomes 200. Math.max guards against dividing by a zero height.
		if (w / Math.max(h, 1f) > ratio) w = h * ratio; else h = w / ratio;
		resizeCentered(w, h);
	}

	@Override
	protected void drawSelf(Canvas canvas, boolean flipWidth, boolean flipHeight) {
		if (source == null) return;
		float w = getWidth(), h = getHeight();
		RectF sb = source.bounds;
		if (sb.width() <= 0 || sb.height() <= 0) return;
		float sx = w / sb.width(), sy = h / sb.height();
		float dx = 0, dy = 0;
		if (keepAspectRatio) {
			// Uses the smaller scale and centres the rest: a 50x50 outline in a 200x100 box gets
			// scale 2 and dx (200 - 100) / 2 = 50.
			float s = Math.min(sx, sy);
			dx = (w - sb.width() * s) / 2f;
			dy = (h - sb.height() * s) / 2f;
			sx = sy = s;
		}
		matrix.reset();
		// Order matters: move the outline's top-left to the origin, scale, centre, then mirror
		// about the box centre.
		matrix.postTranslate(-sb.left, -sb.top);
		matrix.postScale(sx, sy);
		matrix.postTranslate(dx, dy);
		if (isFlipX() || isFlipY()) matrix.postScale(isFlipX() ? -1 : 1, isFlipY() ? -1 : 1, w / 2f, h / 2f);
		drawPath.reset();
		source.path.transform(matrix, drawPath);
		if (inverted) {
			// With even-odd filling the box rect cancels out inside the outline, so only the area
			// around it is painted.
			drawPath.addRect(0, 0, w, h, Path.Direction.CW);
			drawPath.setFillType(Path.FillType.EVEN_ODD);
		}
		// Outline width follows the source stroke scaled like the path: stroke 10, scale 2 and
		// outlineSize 50 give 10 px.
		float outline = source.strokeSize * Math.min(sx, sy) * outlineSize / 100f;
		if (hasShadow()) {
			paint.reset();
			paint.setAntiAlias(true);
			// The shadow pass strokes too when there is an outline, so the shadow also covers the
			// outline's outer edge.
			paint.setStyle(outline > 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(outline);
			beginShadow(canvas, paint, Math.max(w, h), getAlpha());
			canvas.drawPath(drawPath, paint);
			canvas.restore();
		}
		// Resetting drops the shadow pass settings before the fill.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(fillColor.createShader(0, 0, w, h, fillColor.getAngle()));
		paint.setAlpha(getAlpha());
		getBlendMode().applyTo(paint);
		canvas.drawPath(drawPath, paint);
		if (outlineSize > 0) {
			// The outline stroke keeps the fill's shader, alpha and blend mode.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(outline);
			canvas.drawPath(drawPath, paint);
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putString("sourceType", sourceType);
		ps.putString("sourceState", sourceState);
		ps.putString("fillColor", fillColor.serialize());
		ps.putInt("outlineSize", outlineSize);
		ps.putBoolean("inverted", inverted);
		ps.putBoolean("keepAspectRatio", keepAspectRatio);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		String type = ps.getString("sourceType", sourceType);
		String state = ps.getString("sourceState", sourceState);
		// A different saved source state drops the held source so the updateMask call below
		// rebuilds it; an unchanged one keeps the current source.
		if (!state.equals(sourceState)) source = null;
		sourceType = type;
		sourceState = state;
		fillColor.parse(ps.getString("fillColor", ""));
		setOutlineSize(ps.getInt("outlineSize", outlineSize));
		inverted = ps.getBoolean("inverted", inverted);
		keepAspectRatio = ps.getBoolean("keepAspectRatio", keepAspectRatio);
		if (source == null) updateMask();
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		// sourceType is not compared; only a changed sourceState counts as a new source.
		return super.hasStateChanged(ps) || !sourceState.equals(ps.getString("sourceState", sourceState))
				|| !fillColor.serialize().equals(ps.getString("fillColor", fillColor.serialize()))
				|| outlineSize != ps.getInt("outlineSize", outlineSize)
				|| inverted != ps.getBoolean("inverted", inverted)
				|| keepAspectRatio != ps.getBoolean("keepAspectRatio", keepAspectRatio);
	}
}
