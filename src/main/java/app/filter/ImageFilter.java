package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.drawing.PhotoItem;
import app.res.LocaleManager;

/**
 * Base of every image filter. A filter has a key (getName, e.g. "BlurFilter") used for settings
 * and presets, a display title, a list of parameters edited by the filter panels, and renders src
 * into dst (same size) in applyFilter.
 *
 * Flags (getFlags): 0x1 whole-image mode, 0x2 shape mode, 0x4 brush/lasso mode, 0x10 label on the
 * thumbnail, 0x20 no hardness, 0x40 no preset button, 0x80 hide the undo row, 0x100 preview/mask
 * enabled, 0x200 reset zoom, 0x400 batch: no option-set prompt, 0x800 offered for image objects.
 *
 * Bits returned by syncValues and getButtonFlags: 1 refresh buttons, 2 re-render and enable
 * Apply, 4 show the overlay, 8 hide the overlay.
 */
public abstract class ImageFilter {
	private final Context context;
	private final String name;
	private final String title;
	private final ArrayList<FilterParameter> params = new ArrayList<FilterParameter>();
	private final HashMap<String, Object> extras = new HashMap<String, Object>();
	private String category = null;
	private int width = 0;
	private int height = 0;
	private int[] touchPoint = null;
	private boolean finalOutput = false;

	public ImageFilter(Context context, String name, String title) {
		this.context = context;
		this.name = name;
		this.title = title;
	}

	public Context getContext() {
		return context;
	}

	/** The key of the filter, e.g. "BlurFilter". */
	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	/** Hint shown after the filter is selected, or null. */
	public String getHint() {
		return null;
	}

	public int getFlags() {
		return 1;
	}

	/**
	 * Renders src into dst; both have the same size. Returns null when the whole dst is the
	 * result, else the rect of dst to keep. preview is true for thumbnail renders.
	 */
	public abstract Rect applyFilter(Bitmap src, Bitmap dst, boolean preview);

	public void setSize(int w, int h) {
		width = w;
		height = h;
		onSizeChanged(w, h);
	}

	protected void onSizeChanged(int w, int h) {
	}

	/** Drops session state: touch point, undo stack, decoded overlay. */
	public void reset() {
	}

	public PhotoItem createOverlay(Context context) {
		return null;
	}

	/** The overlay was moved or the view resized; returns the bits described above. */
	public int syncValues(int w, int h) {
		return 0;
	}

	// Buttons of FilterButtonBar (at most 3)

	public int getButtonCount() {
		return 0;
	}

	public String getButtonLabel(Context context, int index) {
		return "";
	}

	public int getIconId(int index) {
		return 0;
	}

	public boolean isButtonEnabled(int index) {
		return true;
	}

	public boolean isButtonSelected(int index) {
		return false;
	}

	/** A button was pressed; returns the bits described above. */
	public int getButtonFlags(int index) {
		return 0;
	}

	/** True when Apply is enabled. */
	public boolean isChanged() {
		return true;
	}

	/** True for the neutral entry (CopyFilter). */
	public boolean isDefault() {
		return false;
	}

	public boolean hasParameters() {
		return false;
	}

	public void setParameters(int[] values) {
	}

	protected void addParam(FilterParameter param) {
		params.add(param);
	}

	public FilterParameter getParam(int index) {
		return params.get(index);
	}

	public int getParamCount() {
		return params.size();
	}

	public List<FilterParameter> getParameters() {
		return params;
	}

	public void setExtra(String key, Object value) {
		extras.put(key, value);
	}

	public Object getExtra(String key) {
		return extras.get(key);
	}

	// Defaults of the shape and brush settings (FilterToolbar)

	public int getShapeHardness() {
		return 100;
	}

	public int getBrushSize() {
		return LocaleManager.dpToPx(context, 80);
	}

	public int getBrushHardness() {
		return 50;
	}

	public int getLassoHardness() {
		return 100;
	}

	/** Returns the last tap on the photo (x, y in image pixels) once, then null until the next. */
	public int[] getTouchPoint() {
		int[] p = touchPoint;
		touchPoint = null;
		return p;
	}

	public void setTouchPoint(int x, int y) {
		touchPoint = new int[] { x, y };
	}

	/** True when the filter needs a tap on the photo. */
	public boolean requiresTouch() {
		return false;
	}

	/** True while rendering the full-size result that is saved. */
	public boolean isFinalOutput() {
		return finalOutput;
	}

	public void setFinalOutput(boolean finalOutput) {
		this.finalOutput = finalOutput;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public boolean isInternal() {
		return false;
	}

	/** A new anti-aliased, bitmap-filtering paint. */
	public Paint createPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		return paint;
	}

	/** True when the photo view re-renders with final output for its preview. */
	public boolean isPreviewable() {
		return false;
	}

	/** Draws beneath the result (after the final render). */
	public void drawBackground(Bitmap dst) {
	}

	public int getOrder() {
		return 0;
	}

	public boolean hasOverlay() {
		return false;
	}

	public boolean isTransparent() {
		return false;
	}

	public boolean usesNative() {
		return false;
	}
}
