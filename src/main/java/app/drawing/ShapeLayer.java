package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import app.res.LocaleManager;

/**
 * A layer drawn from a path that fills its bounds: subclasses build the outline with buildPath
 * (in the rect 0,0,width,height) and the icon with buildDefaultPath. The path is filled with
 * fillColors (solid or gradient), stroked with strokeColors (thickness in pixels, round or
 * square cap, an optional dash pattern "1:1:2:4" scaled by strokePatternInterval percent), and
 * softened by hardness (100 sharp, 0 softest) through a blur mask. Shadow and blend mode come
 * from PhotoItem; shapeAlpha (0..255) multiplies the item alpha.
 */
public abstract class ShapeLayer extends PhotoItem {

	private boolean fillEnabled = true;
	private final ColorValue fillColors = new ColorValue(Color.WHITE, Color.WHITE);
	private final ColorValue strokeColors = new ColorValue(Color.BLACK, Color.BLACK);
	private int hardness = 100;
	private int strokeHardness = 100;
	private int strokeThickness = 0;
	private boolean strokeRound = true;
	private String strokePattern = "";
	private int strokePatternInterval = 100;
	private int shapeAlpha = 255;

	private int layerIndex = 0;
	private boolean optionEnabled = false;
	private String optionText = "";
	private int optionIndex = 0;

	private boolean previewMode = false;
	private boolean menuEnabled = true;
	private boolean unsaved = false;

	private final Paint paint = new Paint();
	private final Path path = new Path();
	private final Path transformedPath = new Path();
	private final RectF rect = new RectF();
	private final Matrix matrix = new Matrix();
	private final DashPattern dashPattern = new DashPattern();

	public ShapeLayer(Context context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		strokeThickness = LocaleManager.dpToPx(context, 2);
	}

	/** The outline drawn for bounds rect (left, top at 0). */
	protected abstract void buildPath(Path path, RectF bounds);

	/** The outline of the picker icon; by default the drawn outline. */
	protected void buildDefaultPath(Path path, RectF bounds) {
		buildPath(path, bounds);
	}

	/** The name the shape is saved and created under (ShapeFactory). */
	public abstract String getTypeName();

	/** Natural width / height, used for new shapes and for the fit command. */
	public float getAspectRatio() {
		return 1f;
	}

	// ---- capabilities

	public boolean isStretchable() {
		return true;
	}

	public boolean canBlend() {
		return true;
	}

	public boolean canShadow() {
		return true;
	}

	public boolean hasGradient() {
		return true;
	}

	public boolean hasCorners() {
		return true;
	}

	public boolean hasFill() {
		return true;
	}

	/** Whether the shape has options of its own (its object menu). */
	public boolean hasExtraSettings() {
		return false;
	}

	/** Whether applyPointEdit (fit the bounds to the natural aspect ratio) can change anything. */
	public boolean canEditPoints() {
		float w = getWidth(), h = getHeight();
		return w > 0 && h > 0 && Math.abs(w / h - getAspectRatio()) > 0.001f;
	}

	/** Fits the bounds to the natural aspect ratio about the centre, keeping the area. */
	public void applyPointEdit() {
		float w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0) return;
		float ratio = getAspectRatio();
		float side = (float) Math.sqrt(w * h);
		float nw = side * (float) Math.sqrt(ratio);
		resizeCentered(nw, nw / ratio);
		copyBoundsTo(rect);
		setBoundsRounded(rect.left, rect.top, rect.right, rect.bottom);
	}

	// ---- style

	public boolean isFillEnabled() {
		return fillEnabled;
	}

	public void setFillEnabled(boolean fillEnabled) {
		this.fillEnabled = fillEnabled;
	}

	public ColorValue getFillColors() {
		return fillColors;
	}

	public void setFillColors(ColorValue colors) {
		fillColors.copyFrom(colors);
	}

	public ColorValue getStrokeColors() {
		return strokeColors;
	}

	public void setStrokeColors(ColorValue colors) {
		strokeColors.copyFrom(colors);
	}

	/** Sets fill and stroke to one solid colour. */
	public void setColor(int color) {
		fillColors.setColor(color);
		strokeColors.setColor(color);
	}

	public int getHardness() {
		return hardness;
	}

	public void setHardness(int hardness) {
		this.hardness = Math.min(Math.max(hardness, 0), 100);
	}

	public int getStrokeHardness() {
		return strokeHardness;
	}

	public void setStrokeHardness(int strokeHardness) {
		this.strokeHardness = Math.min(Math.max(strokeHardness, 0), 100);
	}

	public int getStrokeThickness() {
		return strokeThickness;
	}

	public void setStrokeThickness(int strokeThickness) {
		this.strokeThickness = Math.max(strokeThickness, 0);
	}

	public boolean isStrokeRound() {
		return strokeRound;
	}

	public void setStrokeRound(boolean strokeRound) {
		this.strokeRound = strokeRound;
	}

	public String getStrokePattern() {
		return strokePattern;
	}

	public void setStrokePattern(String strokePattern) {
		this.strokePattern = strokePattern == null ? "" : strokePattern;
	}

	public int getStrokePatternInterval() {
		return strokePatternInterval;
	}

	public void setStrokePatternInterval(int interval) {
		this.strokePatternInterval = Math.max(interval, 1);
	}

	public int getShapeAlpha() {
		return shapeAlpha;
	}

	public void setShapeAlpha(int shapeAlpha) {
		this.shapeAlpha = Math.min(Math.max(shapeAlpha, 0), 255);
	}

	/** The blur of the mask edge a shape gives an image crop: its hardness. */
	public int getRoundCorners() {
		return hardness;
	}

	// ---- editor bookkeeping

	public int getLayerIndex() {
		return layerIndex;
	}

	public void setLayerIndex(int layerIndex) {
		this.layerIndex = layerIndex;
	}

	public boolean isOptionEnabled() {
		return optionEnabled;
	}

	public void setOptionEnabled(boolean optionEnabled) {
		this.optionEnabled = optionEnabled;
	}

	public String getOptionText() {
		return optionText;
	}

	public void setOptionText(String optionText) {
		this.optionText = optionText == null ? "" : optionText;
	}

	public int getOptionIndex() {
		return optionIndex;
	}

	public void setOptionIndex(int optionIndex) {
		this.optionIndex = optionIndex;
	}

	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
	}

	public boolean isPreviewMode() {
		return previewMode;
	}

	/** false hides the object menu knob (a shape used as a filter area). */
	public void setEditable(boolean editable) {
		this.menuEnabled = editable;
	}

	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public void markUnsaved() {
		unsaved = true;
		setModified(true);
	}

	public boolean isUnsaved() {
		return unsaved;
	}

	/** Puts the shape's own options back to their defaults (the stored per-type ones). */
	public void resetState() {
		loadSettings();
	}

	/** Reads the per-type option defaults from the decoration store. */
	public void loadSettings() {
	}

	/** Writes the per-type option defaults to the decoration store. */
	public void saveSettings() {
	}

	/** A shape of the same kind can replace this one in place. */
	public boolean isCompatibleWith(ShapeLayer other) {
		return other != null && other.getClass() == getClass();
	}

	/** Icon of the shape kind, the default outline stroked in a 24dp box. */
	public Drawable createIcon(Context context) {
		int size = LocaleManager.dpToPx(context, 24);
		float inset = size / 8f;
		float ratio = getAspectRatio();
		float w = size - 2 * inset, h = w;
		if (ratio > 1) h = w / ratio; else w = h * ratio;
		Path p = new Path();
		buildDefaultPath(p, new RectF((size - w) / 2, (size - h) / 2, (size + w) / 2, (size + h) / 2));
		return new PathDrawable(context, p, size, size);
	}

	// ---- geometry

	/** The shape fills the centre of the area at its natural aspect ratio. */
	@Override
	public void onLayout(int left, int top, int right, int bottom) {
		float w = right - left, h = bottom - top;
		float ratio = getAspectRatio();
		if (ratio > 0 && isStretchable() && w > 0 && h > 0) {
			if (w / h > ratio) w = h * ratio; else h = w / ratio;
		}
		float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
		setBounds(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
	}

	/**
	 * The outline. local false: in the shape's own frame (0,0,width,height); true: placed on the
	 * host canvas, with the bounds' position, mirroring and rotation applied.
	 */
	public Path getPath(boolean placed) {
		path.reset();
		rect.set(0, 0, getWidth(), getHeight());
		buildPath(path, rect);
		if (!placed) return path;
		copyBoundsTo(rect);
		matrix.reset();
		matrix.postScale(rect.left <= rect.right ? 1 : -1, rect.top <= rect.bottom ? 1 : -1);
		matrix.postRotate(getRotation(), rect.width() / 2f, rect.height() / 2f);
		matrix.postTranslate(rect.left, rect.top);
		transformedPath.reset();
		path.transform(matrix, transformedPath);
		return transformedPath;
	}

	/** A mask shader instead of the path (soft masks); null for plain shapes. */
	public Shader createShader(int alpha, boolean inverted) {
		return null;
	}

	@Override
	public MaskSource getPathHandle() {
		Path outline = new Path(getPath(false));
		return new MaskSource(this, outline, 0, 0, getWidth(), getHeight(), strokeThickness);
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
	}

	@Override
	protected void drawSelf(Canvas canvas, boolean flipWidth, boolean flipHeight) {
		float w = getWidth(), h = getHeight();
		path.reset();
		rect.set(0, 0, w, h);
		buildPath(path, rect);
		flipPath(path, w, h);
		int alpha = getAlpha() * shapeAlpha / 255;
		boolean fill = fillEnabled && hasFill();
		boolean stroke = strokeThickness > 0;

		if (hasShadow() && canShadow()) {
			paint.reset();
			paint.setAntiAlias(true);
			beginShadow(canvas, paint, Math.max(w, h), alpha);
			if (fill) {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path, paint);
			}
			if (stroke) {
				setupStroke();
				canvas.drawPath(path, paint);
			}
			canvas.restore();
		}

		if (fill) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(fillColors.createShader(0, 0, w, h, fillColors.getAngle()));
			paint.setAlpha(alpha);
			paint.setMaskFilter(PathItem.createMaskFilter(getContext(), Math.min(w, h) / 4f, hardness));
			if (canBlend()) getBlendMode().applyTo(paint);
			canvas.drawPath(path, paint);
		}
		if (stroke) {
			paint.reset();
			paint.setAntiAlias(true);
			setupStroke();
			paint.setShader(strokeColors.createShader(0, 0, w, h, strokeColors.getAngle()));
			paint.setAlpha(alpha);
			paint.setMaskFilter(PathItem.createMaskFilter(getContext(), strokeThickness * 2f, strokeHardness));
			if (canBlend()) getBlendMode().applyTo(paint);
			canvas.drawPath(path, paint);
		}
		paint.reset();
	}

	/** Mirrors path across the middle of a w x h area as the item is flipped. */
	protected void flipPath(Path path, float w, float h) {
		if (isFlipX() || isFlipY()) {
			matrix.reset();
			matrix.postScale(isFlipX() ? -1 : 1, isFlipY() ? -1 : 1, w / 2f, h / 2f);
			path.transform(matrix);
		}
	}

	private void setupStroke() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeThickness);
		paint.setStrokeCap(strokeRound ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
		paint.setStrokeJoin(strokeRound ? Paint.Join.ROUND : Paint.Join.MITER);
		dashPattern.setDashPattern(strokePatternInterval, strokePattern, strokeThickness);
		DashPathEffect effect = dashPattern.getDashPathEffect();
		paint.setPathEffect(effect);
	}

	// ---- copy and state

	@Override
	public void copyFrom(PhotoItem src) {
		if (src instanceof ShapeLayer) {
			copyFrom((ShapeLayer) src);
		} else {
			super.copyFrom(src);
		}
	}

	/** Item fields and style; subclasses extend it with their own options. */
	public void copyFrom(ShapeLayer s) {
		super.copyFrom(s);
		fillEnabled = s.fillEnabled;
		fillColors.copyFrom(s.fillColors);
		strokeColors.copyFrom(s.strokeColors);
		hardness = s.hardness;
		strokeHardness = s.strokeHardness;
		strokeThickness = s.strokeThickness;
		strokeRound = s.strokeRound;
		strokePattern = s.strokePattern;
		strokePatternInterval = s.strokePatternInterval;
		shapeAlpha = s.shapeAlpha;
		menuEnabled = s.menuEnabled;
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putString("shapeType", getTypeName());
		ps.putBoolean("shapeFill", fillEnabled);
		ps.putString("shapeFillColors", fillColors.serialize());
		ps.putString("shapeStrokeColors", strokeColors.serialize());
		ps.putInt("shapeHardness", hardness);
		ps.putInt("shapeStrokeHardness", strokeHardness);
		ps.putInt("shapeStrokeThickness", strokeThickness);
		ps.putBoolean("shapeStrokeRound", strokeRound);
		ps.putString("shapeStrokePattern", strokePattern);
		ps.putInt("shapeStrokePatternInterval", strokePatternInterval);
		ps.putInt("shapeAlpha", shapeAlpha);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		fillEnabled = ps.getBoolean("shapeFill", fillEnabled);
		fillColors.parse(ps.getString("shapeFillColors", ""));
		strokeColors.parse(ps.getString("shapeStrokeColors", ""));
		setHardness(ps.getInt("shapeHardness", hardness));
		setStrokeHardness(ps.getInt("shapeStrokeHardness", strokeHardness));
		setStrokeThickness(ps.getInt("shapeStrokeThickness", strokeThickness));
		strokeRound = ps.getBoolean("shapeStrokeRound", strokeRound);
		setStrokePattern(ps.getString("shapeStrokePattern", strokePattern));
		setStrokePatternInterval(ps.getInt("shapeStrokePatternInterval", strokePatternInterval));
		setShapeAlpha(ps.getInt("shapeAlpha", shapeAlpha));
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		return super.hasStateChanged(ps)
				|| fillEnabled != ps.getBoolean("shapeFill", fillEnabled)
				|| !fillColors.serialize().equals(ps.getString("shapeFillColors", fillColors.serialize()))
				|| !strokeColors.serialize().equals(ps.getString("shapeStrokeColors", strokeColors.serialize()))
				|| hardness != ps.getInt("shapeHardness", hardness)
				|| strokeHardness != ps.getInt("shapeStrokeHardness", strokeHardness)
				|| strokeThickness != ps.getInt("shapeStrokeThickness", strokeThickness)
				|| strokeRound != ps.getBoolean("shapeStrokeRound", strokeRound)
				|| !strokePattern.equals(ps.getString("shapeStrokePattern", strokePattern))
				|| strokePatternInterval != ps.getInt("shapeStrokePatternInterval", strokePatternInterval)
				|| shapeAlpha != ps.getInt("shapeAlpha", shapeAlpha);
	}
}
