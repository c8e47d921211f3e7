/*
 * Previews a single shape layer with fill, stroke, shadow and alpha settings and builds the final
 * layer from it. The style setters store each value in a field and forward it to the preview
 * shape, then request a redraw. The shape is null until initialize runs, and methods that reach it
 * need it set. initialize creates the shape either from values saved in SettingsStore under the
 * prefix plus ".AddShape" or from an existing layer, and saveSettings writes the field values back
 * under the same keys. onDraw fits the shape into the view while it is marked dirty, and
 * buildShape turns preview mode off and returns the shape as a real layer.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.guru.rummy.R;

import base.settings.SettingsStore;
import app.drawing.BlendMode;
import app.drawing.ColorValue;
import app.drawing.IntStore;
import app.drawing.ArrowShape;
import app.drawing.ShapeFactory;
import app.drawing.ShapeLayer;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

class ShapeView extends View {

	private final Context appContext;
	/**
	 * Passed to ShapeFactory every time a shape is created, so set it before initialize or
	 * setShapeName.
	 */
	private IntStore factory;

	/**
	 * Canvas scale used when drawing; onDraw divides the view size by it, so the shape fills the
	 * same fraction of the view at any scale.
	 */
	private float scale = 1;
	private boolean fillEnabled = true;
	private ColorValue fillColors = new ColorValue();
	private ColorValue strokeColors = new ColorValue();
	private int hardness = 100;
	private int strokeHardness = 100;
	private int strokeThickness = 0;
	private boolean strokeRound = true;
	private String strokePattern = null;
	private int strokePatternInterval = 100;
	private int shadowDistance = 0;
	private int shadowAngle = 45;
	private int shadowBlur = 0;
	private int shadowColor = 0xC0000000;
	private int alpha = 255;
	private int layerIndex = 0;
	/**
	 * Blend settings copied from the shape in initialize and copied back onto it in buildShape;
	 * getBlendMode returns this object, not the shape's own.
	 */
	private BlendMode overlays = new BlendMode();
	/**
	 * Set when the shape's bounds must be recomputed; onDraw clears it after fitting.
	 */
	private boolean dirty = false;
	/**
	 * Null until initialize runs; onDraw draws nothing while it is null.
	 */
	private ShapeLayer shape = null;

	public ShapeView(Context context) {
		super(context);
		appContext = context;
	}

	public final void setFactory(IntStore factory) {
		this.factory = factory;
	}

	public void setStrokeColors(ColorValue newColorValue) {
		strokeColors.set(newColorValue);
		shape.setStrokeColors(newColorValue);
		postInvalidate();
	}

	public ColorValue getFillColors() {
		return fillColors;
	}

	/**
	 * A new shape type keeps the current style through copyFrom and keeps the remembered layer
	 * index; an unchanged name does nothing. Setting dirty makes onDraw fit the new shape.
	 */
	public void setShapeName(String newShapeName) {
		String shapeName = shape.getTypeName();
		if (shapeName.equals(newShapeName))
			return;
		ShapeLayer newShape = ShapeFactory.getInstance(appContext).createShape(appContext, newShapeName, factory, false);
		newShape.copyFrom(shape);
		newShape.setLayerIndex(layerIndex);
		shape = newShape;
		shape.setPreviewMode(true);
		dirty = true;
		postInvalidate();
	}

	public int getHardness() {
		return hardness;
	}

	/**
	 * Option state lives only in the shape, with no mirroring field, so these methods read and
	 * write it directly.
	 */
	public boolean isOptionEnabled() {
		return shape.isOptionEnabled();
	}

	public String getOptionText() {
		return shape.getOptionText();
	}

	public int getOptionIndex() {
		return shape.getOptionIndex();
	}

	public void setStrokeColor(int newStrokeColor) {
		strokeColors.setColor(newStrokeColor);
		shape.setStrokeColors(strokeColors);
		postInvalidate();
	}

	public void setStrokeHardness(int newStrokeHardness) {
		strokeHardness = newStrokeHardness;
		shape.setStrokeHardness(strokeHardness);
		postInvalidate();
	}

	public void setStrokePatternInterval(int newStrokePatternInterval) {
		strokePatternInterval = newStrokePatternInterval;
		shape.setStrokePatternInterval(strokePatternInterval);
		postInvalidate();
	}

	public void setStrokeThickness(int newStrokeThickness) {
		strokeThickness = newStrokeThickness;
		shape.setStrokeThickness(strokeThickness);
		postInvalidate();
	}

	public boolean isStrokeRound() {
		return strokeRound;
	}

	public ColorValue getStrokeColors() {
		return strokeColors;
	}

	public int getStrokeHardness() {
		return strokeHardness;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewUtils.forceSoftwareLayerIfAccelerated(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// no shape was specified !!!
		if (shape == null)
			return;

		// Bounds are computed only when dirty, so later draws reuse them until initialize,
		// setShapeName or refreshShape marks them stale.
		if (dirty) {
			dirty = false;

			// calculate bounds in unscaled units (the canvas is scaled below)
			float w = getWidth() / scale, h = getHeight() / scale;
			// The box starts at 80% of the view in each direction. If the shape has an aspect
			// ratio, the box is then narrowed to match it. E.g. a 500x400 view at scale 1 with
			// aspect 2 gives maxWidth 400 and maxHeight 320, and aspectWidth is 640. So maxHeight
			// becomes 200 and the centered box is 400x200.
			float maxWidth = w * 0.8f, maxHeight = h * 0.8f;
			float shapeAspect = shape.getAspectRatio();
			// A zero or negative aspect ratio leaves the 80% box unchanged.
			if (shapeAspect > 0) {
				float aspectWidth = maxHeight * shapeAspect;
				if (maxWidth > aspectWidth)
					maxWidth = aspectWidth;
				else
					maxHeight = maxWidth / shapeAspect;
			}
			shape.setBounds((w - maxWidth) / 2, (h - maxHeight) / 2, (w + maxWidth) / 2, (h + maxHeight) / 2);
			// onAttach runs with the full box; only afterwards is an ArrowShape collapsed to a
			// horizontal line at mid-height.
			shape.onAttach();

			// special treatment for line shape
			if (shape instanceof ArrowShape)
				shape.setBounds((w - maxWidth) / 2, h / 2, (w + maxWidth) / 2, h / 2);
		}

		// draw shape on canvas using bounds from above
		canvas.save();
		// The rotation is applied around the view center in pixel units before scaling, with the
		// sign of the shape's rotation reversed.
		if (shape.getRotation() != 0)
			canvas.rotate(-shape.getRotation(), getWidth() / 2F, getHeight() / 2F);
		canvas.scale(scale, scale);

		shape.drawContent(canvas, true, false);
		// Restoring keeps this rotation and scale from affecting later drawing on the same canvas.
		canvas.restore();
	}

	public String getStrokePattern() {
		return strokePattern;
	}

	public int getStrokePatternInterval() {
		return strokePatternInterval;
	}

	public int getStrokeThickness() {
		return strokeThickness;
	}

	public String getShapeName() {
		return ShapeFactory.nameOf(shape);
	}

	public boolean hasExtraSettings() {
		return shape.hasExtraSettings();
	}

	/**
	 * setScale neither redraws nor refits, so this is the call that makes a new scale or size
	 * refit the bounds.
	 */
	public final void refreshShape() {
		dirty = true;
		postInvalidate();
	}

	public void resetState() {
		shape.resetState();
	}

	/**
	 * Takes effect at the next draw; the bounds are refit only once dirty is set, for example by
	 * refreshShape.
	 */
	public final void setScale(float scale) {
		this.scale = scale;
	}

	public void setHardness(int hardness) {
		this.hardness = hardness;
		shape.setHardness(this.hardness);
		postInvalidate();
	}

	public void setShadowAngle(int shadowAngle) {
		this.shadowAngle = shadowAngle;
		shape.setShadowAngle(shadowAngle);
		postInvalidate();
	}

	public void setShadowBlur(int shadowBlur) {
		this.shadowBlur = shadowBlur;
		shape.setShadowBlur(shadowBlur);
		postInvalidate();
	}

	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
		shape.setShadowColor(this.shadowColor);
		postInvalidate();
	}

	public void setShadowDistance(int shadowDistance) {
		this.shadowDistance = shadowDistance;
		shape.setShadowDistance(this.shadowDistance);
		postInvalidate();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// persistence methods
	// /////////////////////////////////////////////////////////////////////////////////////////////

	public void initialize(String PREFIX, ShapeLayer oldShape, int alphaPrecedence, String comment) {
		// Without an old layer, each style value is read from SettingsStore with defaults, and a
		// shape of the last saved type is created and given every value. With an old layer, the
		// values are taken from it, and a new shape of the same type copies it. A non-negative
		// alphaPrecedence then overrides alpha either way. A non-null comment is deserialized into
		// the shape's blend mode before that mode is copied to overlays.
		if (oldShape == null) {
			final String PREFIX_ADD_SHAPE = PREFIX + ".AddShape";
			String oldShapeName = SettingsStore.getInstance().getString(PREFIX_ADD_SHAPE + ".ShapeLast", "");
			fillEnabled = SettingsStore.getInstance().getBoolean(PREFIX_ADD_SHAPE + ".ShapeFill", true);
			// Fill colors come from three saved keys with white as fallback, and stroke colors
			// from three keys with black. saveSettings writes back only the ShapeFillColor and
			// ShapeStrokeColor keys.
			fillColors.fromSettings(SettingsStore.getInstance().getString(PREFIX_ADD_SHAPE + ".ShapeFillColor", ""), SettingsStore.getInstance().getString(PREFIX_ADD_SHAPE + ".ShapeColor", ""), SettingsStore.getInstance().getString(PREFIX_ADD_SHAPE + ".ShapeBottomColor", ""), Color.WHITE);
			strokeColors.fromStrokeSettings(SettingsStore.getInstance().getString(PREFIX_ADD_SHAPE + ".ShapeStrokeColor", ""), SettingsStore.getInstance().getString(PREFIX_ADD_SHAPE + ".ShapeStrokeTopColor", ""), SettingsStore.getInstance().getString(PREFIX_ADD_SHAPE + ".ShapeStrokeBottomColor", ""), Color.BLACK, Color.BLACK);
			hardness = SettingsStore.getInstance().getInt(PREFIX_ADD_SHAPE + ".ShapeHardness", 100);
			strokeHardness = SettingsStore.getInstance().getInt(PREFIX_ADD_SHAPE + ".ShapeStrokeHardness", 100);
			strokeThickness = SettingsStore.getInstance().getInt(PREFIX_ADD_SHAPE + ".ShapeStrokeThickness", LocaleManager.getDimensionSize(getContext(), R.dimen.shape_stroke_thickness));
			// Any stored cap other than "Square" counts as round, so a missing or unknown value
			// keeps the round default.
			strokeRound = !"Square".equals(SettingsStore.getInstance().getString(PREFIX_ADD_SHAPE + ".ShapeStrokeCap", "Round"));
			strokePattern = SettingsStore.getInstance().getString(PREFIX_ADD_SHAPE + ".ShapeStrokePattern", "");
			strokePatternInterval = SettingsStore.getInstance().getInt(PREFIX_ADD_SHAPE + ".ShapeStrokePatternInterval", 100);

			// shadow settings
			shadowDistance = SettingsStore.getInstance().getInt(PREFIX_ADD_SHAPE + ".ShapeShadowDistance", 0);
			shadowAngle = SettingsStore.getInstance().getInt(PREFIX_ADD_SHAPE + ".ShapeShadowAngle", 45);
			shadowBlur = SettingsStore.getInstance().getInt(PREFIX_ADD_SHAPE + ".ShapeShadowBlur", 0);
			shadowColor = SettingsStore.getInstance().getInt(PREFIX_ADD_SHAPE + ".ShapeShadowColor", 0xC0000000);

			// alpha stored w/ shape
			alpha = SettingsStore.getInstance().getInt(PREFIX_ADD_SHAPE + ".ShapeAlpha", 255);

			// now create the new shape
			shape = ShapeFactory.getInstance(appContext).createShape(appContext, oldShapeName, factory, false);

			// apply any previously stored settings
			shape.setFillEnabled(fillEnabled);
			shape.setFillColors(fillColors);
			shape.setStrokeColors(strokeColors);
			shape.setHardness(hardness);
			shape.setStrokeHardness(strokeHardness);
			shape.setStrokeThickness(strokeThickness);
			shape.setStrokeRound(strokeRound);
			shape.setStrokePattern(strokePattern);
			shape.setStrokePatternInterval(strokePatternInterval);
			shape.setShadowDistance(shadowDistance);
			shape.setShadowAngle(shadowAngle);
			shape.setShadowBlur(shadowBlur);
			shape.setShadowColor(shadowColor);
			shape.setShapeAlpha(alpha);
		} else {
			fillEnabled = oldShape.isFillEnabled();
			// The fields are read from the old layer so that they agree with the shape that copies
			// it below.
			fillColors.set(oldShape.getFillColors());
			strokeColors.set(oldShape.getStrokeColors());
			hardness = oldShape.getHardness();
			strokeHardness = oldShape.getStrokeHardness();
			strokeThickness = oldShape.getStrokeThickness();
			strokeRound = oldShape.isStrokeRound();
			strokePattern = oldShape.getStrokePattern();
			strokePatternInterval = oldShape.getStrokePatternInterval();
			shadowDistance = oldShape.getShadowDistance();
			shadowAngle = oldShape.getShadowAngle();
			shadowBlur = oldShape.getShadowBlur();
			shadowColor = oldShape.getShadowColor();
			alpha = oldShape.getShapeAlpha();

			// now create the new shape
			shape = ShapeFactory.getInstance(appContext).createShape(appContext, ShapeFactory.nameOf(oldShape), factory, false);

			// copy old settings to new shape
			shape.copyFrom(oldShape);
		}

		// apply alpha
		if (alphaPrecedence >= 0) {
			alpha = alphaPrecedence;
			shape.setShapeAlpha(alpha);
		}

		// apply the given comment
		if (comment != null)
			shape.getBlendMode().deserialize(comment);

		// Remembered so that setShapeName can give a replacement shape the same layer index.
		layerIndex = shape.getLayerIndex();
		overlays.copyFrom(shape.getBlendMode());
		shape.setPreviewMode(true);

		dirty = true;
	}

	public void setFillColor(int newFillColor) {
		fillColors.setColor(newFillColor);
		shape.setFillColors(fillColors);
		postInvalidate();
	}

	public int getShadowAngle() {
		return shadowAngle;
	}

	public int getShadowBlur() {
		return shadowBlur;
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public int getShadowDistance() {
		return shadowDistance;
	}

	public void setStrokeRound(boolean strokeRound) {
		this.strokeRound = strokeRound;
		shape.setStrokeRound(strokeRound);
		postInvalidate();
	}

	public void setOptionEnabled(boolean enabled) {
		shape.setOptionEnabled(enabled);
		postInvalidate();
	}

	public void setStrokePattern(String newPattern) {
		strokePattern = newPattern;
		shape.setStrokePattern(strokePattern);
		postInvalidate();
	}

	public void setOptionText(String text) {
		shape.setOptionText(text);
		postInvalidate();
	}

	public boolean isFillEnabled() {
		return fillEnabled;
	}

	public void setOptionIndex(int index) {
		shape.setOptionIndex(index);
		postInvalidate();
	}

	public int getShapeAlpha() {
		return alpha;
	}

	public boolean isSameShape(ShapeLayer newLayer) {
		return ShapeFactory.isSameShape(shape, newLayer);
	}

	/**
	 * Writes the field values, not the shape's own, under the keys initialize reads, plus the
	 * current shape type name under ShapeLast.
	 */
	public void saveSettings(String PREFIX) {
		// remember settings for the AddShape filter
		final String PREFIX_ADD_SHAPE = PREFIX + ".AddShape";
		SettingsStore.getInstance().putString(PREFIX_ADD_SHAPE + ".ShapeLast", getShapeName());
		SettingsStore.getInstance().putBoolean(PREFIX_ADD_SHAPE + ".ShapeFill", fillEnabled);
		SettingsStore.getInstance().putString(PREFIX_ADD_SHAPE + ".ShapeFillColor", fillColors.toSettingString());
		SettingsStore.getInstance().putString(PREFIX_ADD_SHAPE + ".ShapeStrokeColor", strokeColors.toSettingString());
		SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeHardness", hardness);
		SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeStrokeHardness", strokeHardness);
		SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeStrokeThickness", strokeThickness);
		SettingsStore.getInstance().putString(PREFIX_ADD_SHAPE + ".ShapeStrokeCap", strokeRound ? "Round" : "Square");
		SettingsStore.getInstance().putString(PREFIX_ADD_SHAPE + ".ShapeStrokePattern", strokePattern);
		SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeStrokePatternInterval", strokePatternInterval);
		SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeShadowDistance", shadowDistance);
		SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeShadowAngle", shadowAngle);
		SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeShadowBlur", shadowBlur);
		SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeShadowColor", shadowColor);
		SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeAlpha", alpha);
	}

	/**
	 * Saves only the group of settings tied to the action code, straight from the given layer.
	 * Codes 8 and 10 write both color keys, 7 writes the alpha, 14 the stroke cap, thickness and
	 * pattern, and 18 the shadow values. Any other code writes nothing.
	 */
	public static void saveChangedSettings(String PREFIX, ShapeLayer shape, int action) {
		final String PREFIX_ADD_SHAPE = PREFIX + ".AddShape";
		if (action == 8 || action == 10) {
			SettingsStore.getInstance().putString(PREFIX_ADD_SHAPE + ".ShapeFillColor", shape.getFillColors().toSettingString());
			SettingsStore.getInstance().putString(PREFIX_ADD_SHAPE + ".ShapeStrokeColor", shape.getStrokeColors().toSettingString());
		} else if (action == 7) {
			SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeAlpha", shape.getShapeAlpha());
		} else if (action == 14) {
			SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeStrokeThickness", shape.getStrokeThickness());
			SettingsStore.getInstance().putString(PREFIX_ADD_SHAPE + ".ShapeStrokeCap", shape.isStrokeRound() ? "Round" : "Square");
			SettingsStore.getInstance().putString(PREFIX_ADD_SHAPE + ".ShapeStrokePattern", shape.getStrokePattern());
			SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeStrokePatternInterval", shape.getStrokePatternInterval());
		} else if (action == 18) {
			SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeShadowDistance", shape.getShadowDistance());
			SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeShadowAngle", shape.getShadowAngle());
			SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeShadowBlur", shape.getShadowBlur());
			SettingsStore.getInstance().putInt(PREFIX_ADD_SHAPE + ".ShapeShadowColor", shape.getShadowColor());
		}
	}

	public void setFillEnabled(boolean enabled) {
		fillEnabled = enabled;
		shape.setFillEnabled(fillEnabled);
		postInvalidate();
	}

	public void setFillColors(ColorValue newColorValue) {
		fillColors.set(newColorValue);
		shape.setFillColors(newColorValue);
		postInvalidate();
	}

	public void setShapeAlpha(int alpha) {
		this.alpha = alpha;
		shape.setShapeAlpha(this.alpha);
		postInvalidate();
	}

	/**
	 * Returns the view's own shape object with preview mode off. When a source layer is given, the
	 * shape first takes the source's state through copyFrom. The view's style fields then
	 * overwrite that state, while the preview's layer index and option values are kept.
	 */
	public ShapeLayer buildShape(ShapeLayer source) {
		shape.setPreviewMode(false);
		if (source != null) {
			// keep the layer index and option values of the preview shape
			int index = shape.getLayerIndex();
			boolean optionEnabled = shape.isOptionEnabled();
			String optionText = shape.getOptionText();
			int optionIndex = shape.getOptionIndex();
			shape.copyFrom(source);
			shape.setFillEnabled(fillEnabled);
			shape.setFillColors(fillColors);
			shape.setStrokeColors(strokeColors);
			shape.setHardness(hardness);
			shape.setStrokeHardness(strokeHardness);
			shape.setStrokeThickness(strokeThickness);
			shape.setStrokeRound(strokeRound);
			shape.setStrokePattern(strokePattern);
			shape.setStrokePatternInterval(strokePatternInterval);
			shape.setShadowDistance(shadowDistance);
			shape.setShadowAngle(shadowAngle);
			shape.setShadowBlur(shadowBlur);
			shape.setShadowColor(shadowColor);
			shape.setShapeAlpha(alpha);
			shape.setLayerIndex(index);
			shape.setOptionEnabled(optionEnabled);
			shape.setOptionText(optionText);
			shape.setOptionIndex(optionIndex);
		}
		// Runs with or without a source, so the returned layer carries the blend settings held in
		// overlays, including any changes made through getBlendMode.
		shape.getBlendMode().copyFrom(overlays);
		return shape;
	}

	public BlendMode getBlendMode() {
		return overlays;
	}

}
