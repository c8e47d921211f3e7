package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * A simple text label shape: one or more lines of text in a font, filled with the fill colours
 * and outlined with the stroke. size aligns the lines in the bounds (0 left, 1 centre, 2 right);
 * style sets the text height (50..150 percent of two thirds of the height per line; set by
 * setAlpha, as the text dialog sets it). bold is the aspect-ratio lock (PhotoItem's), as the
 * text dialog's keep-ratio box sets it. caption is the font's display label.
 */
public class TextLayer extends MenuOverlayView {

	private String text = "Text";
	private int size = 1;
	private int style = 100;
	private FontFace font = FontFace.getDefaultFont();
	private String caption = "";
	private final ColorValue shadow = new ColorValue(0, 0);
	private final Paint textPaint = new Paint();
	private final Paint shadowPaint = new Paint();
	private final Path linePath = new Path();

	public TextLayer(Context context) {
		super(context);
		textPaint.setAntiAlias(true);
		setStrokeThickness(0);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		TextLayer layer = new TextLayer(context);
		layer.copyFrom(this);
		return layer;
	}

	@Override
	public String getTypeName() {
		return "Label";
	}

	@Override
	public float getAspectRatio() {
		return 2f;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public boolean isBold() {
		return hasLockedRatio();
	}

	public void setBold(boolean bold) {
		fitLockRatio(bold);
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = Math.min(Math.max(size, 0), 2);
	}

	public int getStyle() {
		return style;
	}

	@Override
	public void setAlpha(int style) {
		this.style = Math.min(Math.max(style, 50), 150);
	}

	public FontFace getFont() {
		return font;
	}

	public void setFont(FontFace font) {
		this.font = font;
	}

	/** Colours of the drop shadow behind the text (transparent: none). */
	public ColorValue getShadow() {
		return shadow;
	}

	/** The shadow (offset by a twentieth of the height) under the shape's own drawing. */
	@Override
	protected void drawSelf(Canvas canvas, boolean flipWidth, boolean flipHeight) {
		if (!shadow.isEmpty()) {
			float w = getWidth(), h = getHeight();
			Path p = getPath(false);
			shadowPaint.reset();
			shadowPaint.setAntiAlias(true);
			shadowPaint.setShader(shadow.createShader(0, 0, w, h, shadow.getAngle()));
			shadowPaint.setAlpha(getAlpha() * getShapeAlpha() / 255);
			canvas.save();
			canvas.translate(h / 20f, h / 20f);
			canvas.drawPath(p, shadowPaint);
			canvas.restore();
		}
		super.drawSelf(canvas, flipWidth, flipHeight);
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption == null ? "" : caption;
	}

	/** The text as a path laid out in bounds: lines aligned by size, scaled to fit the width. */
	@Override
	protected void buildPath(Path path, RectF bounds) {
		String[] lines = text.split("\n", -1);
		Typeface tf = font != null ? font.getTypeface() : Typeface.DEFAULT;
		textPaint.setTypeface(tf);
		float lineHeight = bounds.height() / Math.max(lines.length, 1);
		float factor = 0.67f * style / 100f;
		float textSize = Math.max(lineHeight * factor, 1f);
		textPaint.setTextSize(textSize);
		float widest = 1;
		for (String line : lines) widest = Math.max(widest, textPaint.measureText(line));
		if (widest > bounds.width() && bounds.width() > 0) {
			textSize *= bounds.width() / widest;
			textPaint.setTextSize(textSize);
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		for (int i = 0; i < lines.length; i++) {
			float w = textPaint.measureText(lines[i]);
			float baseline = bounds.top + lineHeight * i + (lineHeight - (fm.descent - fm.ascent)) / 2f - fm.ascent;
			linePath.reset();
			textPaint.getTextPath(lines[i], 0, lines[i].length(), bounds.left + (bounds.width() - w) * size / 2f, baseline, linePath);
			path.addPath(linePath);
		}
	}

	@Override
	protected void buildDefaultPath(Path path, RectF bounds) {
		float cx = bounds.centerX();
		path.moveTo(bounds.left, bounds.top);
		path.lineTo(bounds.right, bounds.top);
		path.moveTo(cx, bounds.top);
		path.lineTo(cx, bounds.bottom);
	}

	@Override
	public void copyFrom(ShapeLayer src) {
		super.copyFrom(src);
		if (src instanceof TextLayer) {
			TextLayer t = (TextLayer) src;
			text = t.text;
			size = t.size;
			style = t.style;
			font = t.font;
			caption = t.caption;
			shadow.copyFrom(t.shadow);
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putString("text", text);
		ps.putInt("size", size);
		ps.putInt("style", style);
		if (font != null) ps.putFontFace("textFont", font);
		ps.putString("caption", caption);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		text = ps.getString("text", text);
		setSize(ps.getInt("size", size));
		setAlpha(ps.getInt("style", style));
		font = ps.getFontFace("textFont", font);
		caption = ps.getString("caption", caption);
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		return super.hasStateChanged(ps) || !text.equals(ps.getString("text", text))
				|| size != ps.getInt("size", size)
				|| style != ps.getInt("style", style) || !caption.equals(ps.getString("caption", caption))
				|| (font == null ? ps.getFontFace("textFont", null) != null : !font.equals(ps.getFontFace("textFont", font)));
	}
}
