/*
 * Base class for a rectangular item on a drawing layer that can be rotated and mirrored. It holds
 * the item's bounds, angle, opacity, two shadows, blend mode and perspective. It draws the
 * selection frame and knobs, and turns touch gestures into move, resize and rotate edits. A
 * gesture starts with handleDown or handleDownFlags, which record the start centre, bounds and
 * touch and hit-test the handles into a bit mask. handleTouch then applies each move against those
 * start values, and handleUp or endDrag clears the mask. State goes to and from PrefStore objects,
 * either as snapshots or cached under an integer id for later restore and change checks.
 */
package app.drawing;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import app.res.LocaleManager;

import com.guru.rummy.R;

import java.util.HashMap;

public abstract class  PhotoItem {

	private final Context context;

	private BitmapEffect changeCallback;
	/**
	 * Layer view that receives snapping requests and resize notices during gestures. computeResize
	 * and notifyHostBounds are reached only from inside handleDrag's branch for a non-null host
	 * that is snapping.
	 */
	private BaseLayerView host;
	
	private int anchorX = 0, anchorY = 0;
	/**
	 * Item rectangle in layer coordinates, not kept sorted: left > right means the item is
	 * mirrored horizontally, and top > bottom vertically, which drawContent turns into a negative
	 * canvas scale. Use getSortedBounds, getWidth or getHeight when a positive size is needed.
	 */
	private final RectF bounds = new RectF();
	/**
	 * Rotation in degrees about the bounds centre, turning clockwise on screen as Canvas.rotate
	 * does. The rotate knob keeps it in [0, 360), but setAngle and setRotation store any value.
	 */
	private float angle = 0.0f;
	/**
	 * Width and height parts of a locked aspect ratio. A lock applies only while both are above
	 * zero, and fitLockRatio fills them from the current size.
	 */
	private float lockRatioX = 0.0f;
	private float lockRatioY = 0.0f;
	private boolean flipContentX = false;
	private boolean flipContentY = false;
	/**
	 * Bit mask of handles switched off by setHandles, using the same bits as dragMode: 0x1 left,
	 * 0x2 top, 0x4 right and 0x8 bottom edge, 0x20 the rotate knob, 0x40 the rotate90 knob. Set
	 * bits drop codes from activeHandles and are cleared from dragMode at the end of
	 * computeHandles.
	 */
	private int handleFilter;
	
	/**
	 * Knob radius in screen pixels. Hit tests divide it by the view ratio, so the touch area keeps
	 * the same size on screen at any zoom.
	 */
	private final float knobRadius;
	private final int knobStroke;
	private final float snapDistance;
	private final int knobInColor;
	private final int knobOutColor;
	private final int menuKnobInColor;
	private final int menuKnobOutColor;
	private final int boundInColor;
	private final int boundOutColor;
	private final int boundStroke;
	private final int boundOutStroke;
	
	private final Paint fillPaint;
	private final Paint strokePaint;
	private final Paint textPaint;
	
	/**
	 * Handles hit by the current gesture, built by computeHandles from the bits listed at
	 * handleFilter plus 0x10 for a touch inside the body. Zero means no gesture is in progress.
	 */
	private int dragMode = 0;
	/**
	 * Start-of-gesture distance from the touch to each unrotated edge (edge minus touch, both
	 * relative to the centre). handleDrag adds these to the current touch, so a dragged edge keeps
	 * the offset at which it was grabbed.
	 */
	private RectF handleSlop = new RectF();
	/**
	 * Offset from the first touch to the rotate knob centre, in the unrotated frame. It is added
	 * to each later touch so the angle does not jump by the grab offset.
	 */
	private PointF rotateStart = new PointF();
	private PointF dragStart = new PointF();
	private PointF pivotStart = new PointF();
	/**
	 * Bounds at touch-down. Move and resize steps are computed from these rather than from the
	 * current bounds, so rounding does not build up over many move events.
	 */
	private RectF startBounds = new RectF();
	/**
	 * Set by notifyEdit. While it is true, handleTouch reports every move as handled without
	 * changing the item, until handleDownFlags, handleUp or endDrag clears it.
	 */
	private boolean dragStarted = false;
	/**
	 * Whether the finger has left the rotate90 knob by at least one knob radius. If it has not,
	 * handleUp treats the gesture as a tap.
	 */
	private boolean rotateStarted = false;
	/**
	 * Becomes true once a resize step ran in this gesture, and is passed to onSelectionChanged
	 * when the gesture ends.
	 */
	private boolean dragTouched = false;
	
	/**
	 * Reused work rectangle for hit tests and resize steps, so touch handling does not allocate.
	 * Its content is valid only within one call.
	 */
	private final RectF scratchBounds = new RectF();

	/**
	 * Bounds after the latest snap in computeResize. notifyHostBounds compares against them to
	 * tell which side the later ratio step changed.
	 */
	private final RectF lastBounds = new RectF();

	private boolean showOutline = true;
	/**
	 * Same length as handleCodes. Each entry is either that code or 0 when any of its bits is in
	 * handleFilter, and updateActiveHandles rebuilds it after either array changes.
	 */
	private int[] activeHandles = null;
	/**
	 * Handle codes to draw and to accept at touch-down. A corner is the OR of its two edge bits,
	 * for example 3 = left|top and 12 = right|bottom.
	 */
	private int[] handleCodes = null;
	private boolean snapEnabled = true;
	private boolean rotatable = true;
	private String tags = null;
	
	private final PointF scratchPoint = new PointF();
	private final int gap;
	
	private ItemListener eventListener = null;
	private IntStore decoration = null;
	private boolean selected = false;
	private boolean visible = true;
	private boolean locked = false;
	
	private int alpha = 255;
	/**
	 * Multiplier set by setScale and used only by getAlpha. It is not saved with the state.
	 */
	private float alphaScale = 1.0f;
	
	/**
	 * Outer shadow settings. Distance and blur are clamped to 0-100 when read from state, and
	 * hasShadow is true when either is non-zero.
	 */
	private int shadowDistance = 0;
	private int shadowAngle = 45;
	private int shadowBlur = 0;
	private int shadowColor = 0xff000000;
	
	/**
	 * Inner shadow settings with the same ranges and rules as the outer shadow. The default colour
	 * has alpha 0x80.
	 */
	private int innerShadowDistance = 0;
	private int innerShadowAngle = 45;
	private int innerShadowBlur = 0;
	private int innerShadowColor = 0x80000000;
	
	private BlendMode blendMode = new BlendMode();
	private ObjectTransformer perspective = new ObjectTransformer();
	
	private boolean modified = false;
	/**
	 * Free-form named values for subclasses and callers. copyFrom copies the entries, but not the
	 * objects they refer to.
	 */
	private HashMap<String, Object> properties = new HashMap<>();
	/**
	 * Snapshots keyed by a caller-chosen id: cacheState fills them, and restoreState,
	 * isHandleActive and isStateActive read them. The store for an id is reused rather than
	 * replaced.
	 */
	private SparseArray<PrefStore> cachedStates = new SparseArray<>();

	/**
	 * Glyphs drawn inside the rotate and arrow knobs. They are built once, around the origin, so
	 * they can be drawn after translating the canvas to a knob centre.
	 */
	private Path outlinePath = new Path(), arrowPath = new Path();

	/**
	 * Receives edits raised by notifyEdit; after a call, handleTouch ignores further moves until
	 * the gesture is reset.
	 */
	public interface ItemListener {
		void onEdit(PhotoItem item, float offContentX, float offContentY, String action);
	}
	
	/**
	 * Loads knob and frame sizes and colours from resources, then builds the three paints and the
	 * two knob glyphs from the knob radius.
	 */
	public PhotoItem(Context context) {
		this.context = context;
		
		knobRadius = LocaleManager.getDimensionSize(context, R.dimen.photo_view_knob_radius);
		knobStroke = LocaleManager.dpToPx(context, 2);
		snapDistance = LocaleManager.dpToPx(context, 8); 
		
		knobInColor= LocaleManager.getColorCompat(context, R.color.knob_in);
		knobOutColor = LocaleManager.getColorCompat(context, R.color.knob_out);
		menuKnobInColor= LocaleManager.getColorCompat(context, R.color.knob_menu_in);
		menuKnobOutColor = LocaleManager.getColorCompat(context, R.color.knob_menu_out);
		boundInColor = LocaleManager.getColorCompat(context, R.color.bound_in);
		boundOutColor = LocaleManager.getColorCompat(context, R.color.bound_out);
		
		boundStroke = LocaleManager.getDensityClass(context);
		boundOutStroke = LocaleManager.getDensityMargin(context);
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.FILL);
		fillPaint = p;
		
		p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(0);
		int dash = LocaleManager.dpToPx(context, 6);
		// Frame lines are dashed, 6 dp on and 6 dp off; the stroke width is set at each draw call.
		p.setPathEffect(new DashPathEffect(new float[]{dash, dash},0));
		strokePaint = p;
		
		p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(LocaleManager.dpToPx(context, 14));
		textPaint = p;
		gap = LocaleManager.dpToPx(this.context, 4);
		
		float r = knobRadius;
		float diameter = r, radius = r / 2, smallGap = r / 3;
		outlinePath.reset();
		RectF bounds = new RectF();
		bounds.set(-radius, -radius, radius, radius);
		// Rotate glyph: an arc of 270 degrees on a circle of radius r/2, running clockwise from
		// the left point to the bottom point. The two strokes after it form an arrowhead meeting
		// at that bottom end, sized by the radius halved on the next line.
		outlinePath.addArc(bounds, -180, 270);
		radius /= 2;
		outlinePath.moveTo(0.59f * radius, -1.28f * radius + diameter / 2);
		outlinePath.lineTo(0, diameter / 2);
		outlinePath.lineTo(1.28f * radius, 0.59f * radius + diameter / 2);
		// Arrow glyph: a line across the upper part and down to (r/3, r/2), then a two-stroke head
		// meeting at that end, using the halved radius.
		arrowPath.reset();
		arrowPath.moveTo(-diameter / 2, -smallGap);
		arrowPath.lineTo(smallGap, -smallGap);
		arrowPath.lineTo(smallGap, diameter / 2);
		arrowPath.moveTo(smallGap - radius, diameter / 2 - radius);
		arrowPath.lineTo(smallGap, diameter / 2);
		arrowPath.lineTo(smallGap + radius, diameter / 2 - radius);
		
		// Default codes are the four corners as pairs of edge bits, then the rotate (32) and
		// rotate90 (64) knobs.
		setHandleCodes(new int[] {3, 6, 12, 9, 32, 64});
	}
	
	/**
	 * A code stays active only when it shares no bit with the filter. Filtering "resize" (0xf)
	 * therefore removes all four corners, while both knobs stay.
	 */
	private void updateActiveHandles() {
		int len = handleCodes.length;
		for (int i = 0; i < len; i++) {
			if ((handleCodes[i] & handleFilter) != 0) {
				activeHandles[i] = 0;
			} else {
				activeHandles[i] = handleCodes[i];
			}
		}
	}

	/**
	 * Reallocates activeHandles to the new length before rebuilding it, so the two arrays always
	 * match in size.
	 */
	protected void setHandleCodes(int[] codes) {
		handleCodes = codes;
		activeHandles = new int[handleCodes.length];
		updateActiveHandles();
	}
	
	public void onAttach() {
		//default implementation
	}

	public abstract PhotoItem createCopy(Context context);
	
	/**
	 * Copies geometry, flags, opacity, shadows, blend mode, perspective and properties from src.
	 * The listener and decoration become shared references. host, changeCallback, tags,
	 * showOutline, snapEnabled, alphaScale, modified, the handle codes and the cached states keep
	 * this item's own values.
	 */
	public void copyFrom(PhotoItem src) {
		anchorX = src.anchorX;
		anchorY = src.anchorY;
		bounds.set(src.bounds);
		angle = src.angle;
		lockRatioX = src.lockRatioX;
		lockRatioY = src.lockRatioY;
		flipContentX = src.flipContentX;
		flipContentY = src.flipContentY;
		handleFilter = src.handleFilter;
		// Rebuilds activeHandles from this item's own handleCodes with the copied filter.
		updateActiveHandles();
		rotatable = src.rotatable;
		eventListener = src.eventListener;
		decoration = src.decoration;
		
		selected = src.selected;
		visible = src.visible;
		locked = src.locked;
		alpha = src.alpha;
		
		shadowDistance = src.shadowDistance;
		shadowAngle = src.shadowAngle;
		shadowBlur = src.shadowBlur;
		shadowColor = src.shadowColor;
		innerShadowDistance = src.innerShadowDistance;
		innerShadowAngle = src.innerShadowAngle;
		innerShadowBlur = src.innerShadowBlur;
		innerShadowColor = src.innerShadowColor;
		
		// Blend mode and perspective are copied into this item's own objects, not shared.
		blendMode.copyFrom(src.blendMode);
		perspective.copyFrom(src.perspective);
		
		properties.clear();
		properties.putAll(src.properties);
	}
	
	public void onReset() {
		//default implementation
	}

	/**
	 * The item to commit when a stamped object is finished; an item that needs converting
	 * (for instance into a bitmap) returns the replacement, the default is the item itself.
	 */
	public PhotoItem finalizeObject(Context context) {
		return this;
	}

	public boolean isCroppable() {
		return false;
	}

	/** Called after properties changed outside a gesture, so cached drawing data is rebuilt. */
	public void onUpdate() {
		//default implementation
	}

	/** Moves the top-left corner (of the sorted bounds) to left, top, keeping size and mirroring. */
	public void moveTo(int left, int top) {
		bounds.offset(left - Math.min(bounds.left, bounds.right), top - Math.min(bounds.top, bounds.bottom));
	}
	
	public float getPaddingScale(){
		return 0f;
	}
	
	public void setHost(BaseLayerView host) {
		this.host = host;
	}
	
	public BaseLayerView getHost() {
		return host;
	}
	
	public boolean canEdit(){
		return true;
	}
	
	public boolean canRotate(){
		return true;
	}
	
	public final int getAnchorX() {
		return anchorX;
	}
	
	public final int getAnchorY() {
		return anchorY;
	}
	
	public void setAnchor(int anchorX, int anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	protected final Context getContext() {
		return context;
	}
	
	/**
	 * Scales the colour's alpha byte by a/256 and keeps the RGB bits. At a >= 255 the alpha is
	 * kept but capped at 0xfe, so 0xff000000 becomes 0xfe000000. At a = 128 an alpha of 0xff
	 * becomes (255*128)>>8 = 127.
	 */
	@ColorInt
	private int multiplyAlpha(@ColorInt int color, int a) {
		if(a >= 255){
			return (Math.min((color >> 24) & 0xff, 0xfe) << 24) | (color & 0xffffff);
		}
		return (((((color >> 24) & 0xff) * a) >> 8) << 24) | (color & 0xffffff);
	}
	
	/**
	 * Fills a new store through readState, whose default writes every base field via writeState.
	 */
	public final PrefStore saveState() {
		PrefStore ps = new PrefStore();
		readState(ps);
		return ps;
	}
	
	/**
	 * Restores through drawState, whose default reads the base fields with readStateFields.
	 */
	public final void applyState(PrefStore ps) {
		drawState(ps);
	}
	
	/**
	 * Draws the item as if its bounds were multiplied by scale, then puts the old bounds back
	 * exactly. onScale and onAfterDraw bracket the draw only when scale is not 1. Example: bounds
	 * (10,20,110,70) at scale 2 are drawn as (20,40,220,140).
	 */
	public final void drawScaled(@NonNull Canvas canvas, float scale, boolean flipWidth, boolean flipHeight) {
		if(scale == 1.0f){
			drawContent(canvas, flipWidth, flipHeight);
			return;
		}
		float l = bounds.left, t = bounds.top, r = bounds.right, b = bounds.bottom;
		bounds.left = l * scale;
		bounds.top = t * scale;
		bounds.right = r * scale;
		bounds.bottom = b * scale;
		onScale(scale);
		drawContent(canvas, flipWidth, flipHeight);
		onAfterDraw();
		bounds.left = l;
		bounds.top = t;
		bounds.right = r;
		bounds.bottom = b;
	}
	
	/**
	 * Leaves the canvas translated, rotated and scaled, with no save or restore here, so callers
	 * save and restore around it. The origin moves to bounds.left/top, which is the right edge for
	 * a mirrored item. Rotating about half the signed size still lands on the centre, and the -1
	 * scale lets drawSelf draw in positive local coordinates. Example: left 200, right 100 rotates
	 * about x = 200 - 50 = 150.
	 */
	public final void drawContent(@NonNull Canvas canvas, boolean flipWidth, boolean flipHeight) {
		canvas.translate(bounds.left, bounds.top);
		canvas.rotate(angle, bounds.width() / 2.0f, bounds.height() / 2.0f);
		canvas.scale(bounds.left <= bounds.right ? 1.0f : -1.0f, bounds.top <= bounds.bottom ? 1.0f : -1.0f);
		if(!perspective.isIdentity()){
			canvas.concat(getPerspectiveMatrix());
		}
		drawSelf(canvas, flipWidth, flipHeight);
	}
	
	public void drawExtra(@NonNull Canvas canvas, @NonNull RectF contentArea) {	
	}
	
	/**
	 * Draws the editing overlay in view coordinates. Labels come first, before any translation, so
	 * they sit at the top of the canvas; then come the frame and knobs at bounds times
	 * currentRatio, rotated about the scaled centre. drawBody returning true replaces everything
	 * after the labels, and faded drops the knobs and drawOverlay.
	 */
	public final void drawItem(@NonNull Canvas canvas, float currentRatio, float offsetCenterX, float offsetCenterY, boolean faded) {
		canvas.save();
		
		drawHandles(canvas);
		// A size label is shown while any edge bit is being dragged.
		if ((dragMode & 0xf) != 0) {
			drawLabel(canvas, getSizeText());
		}

		canvas.translate(offsetCenterX, offsetCenterY);
		if(drawBody(canvas, currentRatio, faded)){
			canvas.restore();
			return;
		}
		
		float l = bounds.left * currentRatio, t = bounds.top * currentRatio, r = bounds.right * currentRatio, b = bounds.bottom * currentRatio;
		float cx = bounds.centerX() * currentRatio, cy = bounds.centerY() * currentRatio;
		
		canvas.rotate(angle, cx, cy);
		
		if (showOutline) {
			float left = l <= r ? l : r;
			float right = l > r ? l : r;
			float top = t <= b ? t : b;
			float bottom = t > b ? t : b;
			
			// Each frame line is drawn twice, first wide in boundOutColor and then narrow in
			// boundInColor on top, which gives a two-tone dashed line.
			strokePaint.setColor(boundOutColor);
			strokePaint.setStrokeWidth(boundOutStroke);
			canvas.drawRect(left, top, right, bottom, strokePaint);
			strokePaint.setColor(boundInColor);
			strokePaint.setStrokeWidth(boundStroke);
			canvas.drawRect(left, top, right, bottom, strokePaint);
		}

		if(!faded){
			// Each active code draws only the knobs whose whole bit pattern it contains: corner
			// code 3 draws one knob at (l, t), and a zero entry draws nothing. Knob sizes are not
			// multiplied by currentRatio, so they keep one screen size at any zoom.
			for (int i = 0; i < activeHandles.length; i++) {
				if (hasFlag(activeHandles[i], 0x3)) {
					drawKnob(canvas, l, t);
				}
				if (hasFlag(activeHandles[i], 0x6)) {
					drawKnob(canvas, r, t);
				}
				if (hasFlag(activeHandles[i], 0xc)) {
					drawKnob(canvas, r, b);
				}
				if (hasFlag(activeHandles[i], 0x9)) {
					drawKnob(canvas, l, b);
				}
				if (rotatable) {
					if (hasFlag(activeHandles[i], 0x20)) {
						// The rotate knob sits right of the frame by one knob diameter plus gap,
						// on the centre line, joined to the frame by a line. computeHandles tests
						// the same spot in item units, using radius and gap divided by the ratio.
						float k = Math.max(l, r) + (2 * knobRadius) + gap;
						
						strokePaint.setColor(boundOutColor);
						strokePaint.setStrokeWidth(boundOutStroke);
						canvas.drawLine(Math.max(l, r), cy, k - knobRadius, cy, strokePaint);
						strokePaint.setColor(boundInColor);
						strokePaint.setStrokeWidth(boundStroke);
						canvas.drawLine(Math.max(l, r), cy, k - knobRadius, cy, strokePaint);
						drawRotateKnob(canvas, k, cy);
					}
					// When rotate is filtered out, the rotate90 knob takes the rotate knob's spot.
					// Otherwise it sits three radii above the centre line at the same x, joined by
					// a vertical line from the rotate knob's top edge.
					if (hasFlag(activeHandles[i], 0x40)) {
						if (hasHandleFlag(0x20)) {
							float k = Math.max(l, r) + (2 * knobRadius) + gap;
							
							strokePaint.setColor(boundOutColor);
							strokePaint.setStrokeWidth(boundOutStroke);
							canvas.drawLine(Math.max(l, r), cy, k - knobRadius, cy, strokePaint);
							strokePaint.setColor(boundInColor);
							strokePaint.setStrokeWidth(boundStroke);
							canvas.drawLine(Math.max(l, r), cy, k - knobRadius, cy, strokePaint);
							drawArrowKnob(canvas, k, cy);
						} else {
							float k = Math.max(l, r) + (2 * knobRadius) + gap;
							float k2 = cy - (3 * knobRadius);
							
							strokePaint.setColor(boundOutColor);
							strokePaint.setStrokeWidth(boundOutStroke);
							canvas.drawLine(k, cy - knobRadius, k, k2 + knobRadius, strokePaint);
							strokePaint.setColor(boundInColor);
							strokePaint.setStrokeWidth(boundStroke);
							canvas.drawLine(k, cy - knobRadius, k, k2 + knobRadius, strokePaint);
							drawArrowKnob(canvas, k, k2);
						}
					}
				}
			}

			drawOverlay(canvas, currentRatio);
		}
		
		canvas.restore();
	}

	/**
	 * Converts the stored angle to a canvas angle as (90 - a) degrees, in radians. With y pointing
	 * down, 90 offsets straight right, 0 straight down, and the default 45 offsets equally right
	 * and down.
	 */
	protected float getShadowAngleRadians() {
		return (float) ((90 - shadowAngle) * Math.PI / 180);
	}

	/**
	 * Saves the canvas and moves it by the shadow's offset, and gives paint the shadow's colour and
	 * blur; distance and blur are in 1/400 of size. The caller draws the shadow, then restores.
	 */
	protected void beginShadow(Canvas canvas, Paint paint, float size, int alpha) {
		// Example: distance 20 at size 800 moves the shadow by 40 px. A blur of zero leaves the
		// paint's mask filter as it was.
		float d = getShadowDistance() * size / 400f, blur = getShadowBlur() * size / 400f;
		double a = getShadowAngleRadians();
		canvas.save();
		canvas.translate((float) (d * Math.cos(a)), (float) (d * Math.sin(a)));
		paint.setColor(getShadowColorAlpha(alpha));
		if (blur > 0) paint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
	}

	protected float getInnerShadowAngleRadians() {
		return (float) ((90 - innerShadowAngle) * Math.PI / 180);
	}

	protected void drawOverlay(Canvas canvas, float currentRatio) {
	}

	public boolean isKeepAspectRatio(){
		return false;
	}

	/**
	 * Hook for the item's own content. drawContent calls it in local coordinates, with (0,0) at
	 * the top-left of the unmirrored rectangle.
	 */
	protected void drawSelf(Canvas canvas, boolean flipWidth, boolean flipHeight) {
	}

	/**
	 * Hook that may draw the whole overlay itself; returning true makes drawItem skip the default
	 * frame and knobs.
	 */
	protected boolean drawBody(Canvas canvas, float scale, boolean faded) {
		return false;
	}
	
	protected void readState(PrefStore ps) {
		writeState(ps);
	}
	
	protected void drawState(PrefStore ps) {
		readStateFields(ps);
	}
	
	/**
	 * Hook behind isStateActive; the default reports no extra state.
	 */
	protected boolean readExtra(PrefStore ps) {
		return false;
	}
	
	/**
	 * Writes every persisted base field under fixed keys. readStateFields and hasStateChanged read
	 * the same keys, so renaming a key must touch all three.
	 */
	protected void writeState(PrefStore ps) {
		ps.putRectF("boundingRect", bounds);
		ps.putFloat("angle", angle);
		ps.putFloat("lockRatioX", lockRatioX);
		ps.putFloat("lockRatioY", lockRatioY);
		ps.putBoolean("flipContentX", flipContentX);
		ps.putBoolean("flipContentY", flipContentY);
		
		ps.putBoolean("selected", selected);
		ps.putBoolean("visible", visible);
		ps.putBoolean("locked", locked);
		ps.putInt("alpha", alpha);
		
		ps.putInt("shadowDistance", shadowDistance);
		ps.putInt("shadowAngle", shadowAngle);
		ps.putInt("shadowBlur", shadowBlur);
		ps.putInt("shadowColor", shadowColor);
		
		ps.putInt("innerShadowDistance", innerShadowDistance);
		ps.putInt("innerShadowAngle", innerShadowAngle);
		ps.putInt("innerShadowBlur", innerShadowBlur);
		ps.putInt("innerShadowColor", innerShadowColor);
		
		ps.putString("blendMode", blendMode.serialize());
		ps.putString("perspective", perspective.serialize());
	}
	
	/**
	 * Missing keys keep the current value, with three exceptions: the rectangle falls back to
	 * (0,0,100,100), and blend mode and perspective get an empty string. Alpha is clamped to
	 * 0-255, shadow distances and blurs to 0-100; angles and colours are taken as stored.
	 */
	protected void readStateFields(PrefStore ps) {
		RectF r = ps.getRectF("boundingRect", null);
		if(r != null){ 
			bounds.set(r);
		} else {
			bounds.set(0, 0, 100, 100);
		}
		angle = ps.getFloat("angle", angle);
		lockRatioX = ps.getFloat("lockRatioX", lockRatioX);
		lockRatioY = ps.getFloat("lockRatioY", lockRatioY);
		flipContentX = ps.getBoolean("flipContentX", flipContentX);
		flipContentY = ps.getBoolean("flipContentY", flipContentY);
		
		selected = ps.getBoolean("selected", selected);
		visible = ps.getBoolean("visible", visible);
		locked = ps.getBoolean("locked", locked);
		alpha = Math.min(Math.max(ps.getInt("alpha", alpha), 0), 255);
		
		shadowDistance = Math.min(Math.max(ps.getInt("shadowDistance", shadowDistance), 0), 100);
		shadowAngle = ps.getInt("shadowAngle", shadowAngle);
		shadowBlur = Math.min(Math.max(ps.getInt("shadowBlur", shadowBlur), 0), 100);
		shadowColor = ps.getInt("shadowColor", shadowColor);
		
		innerShadowDistance = Math.min(Math.max(ps.getInt("innerShadowDistance", innerShadowDistance), 0), 100);
		innerShadowAngle = ps.getInt("innerShadowAngle", innerShadowAngle);
		innerShadowBlur = Math.min(Math.max(ps.getInt("innerShadowBlur", innerShadowBlur), 0), 100);
		innerShadowColor = ps.getInt("innerShadowColor", innerShadowColor);
		
		blendMode.deserialize(ps.getString("blendMode",""));
		perspective.deserialize(ps.getString("perspective",""));
	}
	
	/**
	 * Writes a snapshot under id. An existing store is cleared first, so keys left from an earlier
	 * snapshot cannot survive.
	 */
	public void cacheState(int id) {
		PrefStore ps = cachedStates.get(id);

		if (ps == null) {
			ps = new PrefStore();
		} else {
			ps.clear();
		}

		writeState(ps);
		cachedStates.put(id, ps);
	}

	/**
	 * Calls readStateFields directly, bypassing drawState; an id with no snapshot does nothing.
	 */
	public void restoreState(int id) {
		PrefStore ps = cachedStates.get(id);
		
		if (ps != null) {
			readStateFields(ps);
		}
	}

	/**
	 * True when a snapshot exists for id and the item now differs from it.
	 */
	public boolean isHandleActive(int id) {
		PrefStore property = cachedStates.get(id);

		return property != null ? hasStateChanged(property) : false;
	}
	
	public boolean isStateActive(int id) {
		PrefStore property = cachedStates.get(id);

		return property != null ? readExtra(property) : false;
	}
	
	/**
	 * Bounds count as changed only when an edge moved by 1 or more; other numbers and flags must
	 * match exactly, and blend mode and perspective compare serialized strings. selected and
	 * locked are not compared, and a snapshot without a rectangle always counts as changed.
	 * Example: left 10.0 against 10.6 is unchanged, against 11.0 it has changed.
	 */
	protected boolean hasStateChanged(PrefStore ps) {
		RectF r = ps.getRectF("boundingRect", null);
		if(r == null){
			return true;
		}
		return Math.abs(bounds.left - r.left) >= 1 || 
				Math.abs(bounds.top - r.top) >= 1 || 
				Math.abs(bounds.right - r.right) >= 1 || 
				Math.abs(bounds.bottom - r.bottom) >= 1 || 
				angle != ps.getFloat("angle", angle) || 
				lockRatioX != ps.getFloat("lockRatioX", lockRatioX) || 
				lockRatioY != ps.getFloat("lockRatioY", lockRatioY) || 
				flipContentX != ps.getBoolean("flipContentX", flipContentX) || 
				flipContentY != ps.getBoolean("flipContentY", flipContentY)||
				visible != ps.getBoolean("visible", visible)||
				alpha != ps.getInt("alpha", alpha)||
				
				shadowDistance != ps.getInt("shadowDistance", shadowDistance)||
				shadowAngle != ps.getInt("shadowAngle", shadowAngle)||
				shadowBlur != ps.getInt("shadowBlur", shadowBlur)||
				shadowColor != ps.getInt("shadowColor", shadowColor) ||
				
				innerShadowDistance != ps.getInt("innerShadowDistance", innerShadowDistance)||
				innerShadowAngle != ps.getInt("innerShadowAngle", innerShadowAngle)||
				innerShadowBlur != ps.getInt("innerShadowBlur", innerShadowBlur)||
				innerShadowColor != ps.getInt("innerShadowColor", innerShadowColor) ||
				
				!blendMode.serialize().equals(ps.getString("blendMode", "")) ||
				!perspective.serialize().equals(ps.getString("perspective", ""));
	}
	
	public boolean isEditable(){
		return !isKeepAspectRatio();
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Reports false whenever canEdit is false, though the stored flag is kept and saved.
	 */
	public boolean isFlipX() {
		return canEdit() ? flipContentX : false;
	}

	public boolean isFlipY() {
		return canEdit() ? flipContentY : false;
	}
	
	/**
	 * Mirroring comes from unsorted bounds, not from the flipContent flags.
	 */
	public final boolean isMirroredX() {
		return bounds.left > bounds.right;
	}
	
	public final boolean isMirroredY() {
		return bounds.top > bounds.bottom;
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public IntStore getDecoration() {
		return decoration;
	}
	
	public BlendMode getBlendMode() {
		return blendMode;
	}
	
	public ObjectTransformer getPerspective() {
		return perspective;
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
	
	public boolean hasShadow() {
		return shadowDistance != 0 || shadowBlur != 0;
	}
	
	public int getInnerShadowAngle() {
		return innerShadowAngle;
	}
	
	public int getInnerShadowBlur() {
		return innerShadowBlur;
	}
	
	public int getInnerShadowColor() {
		return innerShadowColor;
	}
	
	public int getInnerShadowDistance() {
		return innerShadowDistance;
	}
	
	public boolean hasInnerShadow() {
		return innerShadowDistance != 0 || innerShadowBlur != 0;
	}

	public float getMinWidth() {
		return 0;
	}

	public float getMinHeight() {
		return getMinSize();
	}

	public float getMinSize() {
		return 0;
	}

	public boolean hasLockedRatio() {
		return lockRatioX > 0 && lockRatioY > 0;
	}
	
	/**
	 * These turn fixed screen sizes into item units at a zoom ratio; for example, a 24 px knob
	 * radius at ratio 2 is 12 units.
	 */
	public final float scaleGap(float ratio) {
		return gap / ratio;
	}
	
	public final float scaleKnobRadius(float ratio) {
		return knobRadius / ratio;
	}
	
	public final float scaleSnapDistance(float ratio) {
		return snapDistance / ratio;
	}
	
	/**
	 * Converts one side of a locked ratio into the other. With a 4:3 lock, 200 becomes 150 when
	 * swapWidth is true and about 266.7 otherwise; without a lock the value is returned unchanged.
	 */
	public float scaleByRatio(float old, boolean swapWidth) {
		if (lockRatioX > 0 && lockRatioY > 0) {
			return swapWidth ? (old * lockRatioY / lockRatioX) : (old * lockRatioX / lockRatioY);
		}
		return old;
	}
	
	/**
	 * With y pointing down, a positive angle turns clockwise, as in Canvas.rotate. Example: (10,0)
	 * about the origin by 90 gives (0,10), up to float rounding.
	 */
	protected void rotatePoint(float x, float y, float ofsx, float ofsy, float angle, PointF dest) {
		double delta = angle * Math.PI / 180.0;
		float cos = (float) Math.cos(delta), sin = (float) Math.sin(delta);
		float x2 = x - ofsx, y2 = y - ofsy;
		
		dest.x = ofsx + (x2 * cos) - (y2 * sin);
		dest.y = ofsy + (x2 * sin) + (y2 * cos);
	}

	public float getAngle() {
		return angle;
	}
	
	public float getCenterX() {
		return bounds.centerX();
	}

	public float getCenterY() {
		return bounds.centerY();
	}

	public final float getWidth() {
		return Math.abs(bounds.width());
	}

	public final float getHeight() {
		return Math.abs(bounds.height());
	}

	public MaskSource getPathHandle() {
		return null;
	}

	public RectF getBoundsCopy(@NonNull RectF dest) {
		getSortedBounds(dest);
		return dest;
	}

	public final RectF copyBoundsTo(@NonNull RectF dest) {
		dest.set(bounds);
		return dest;
	}

	/**
	 * Returns the item bounds. Left <= Right and Top <= Bottom
	 */
	@NonNull
	public final RectF getSortedBounds(@NonNull RectF dest){
		dest.set(bounds);
		dest.sort();
		return dest;
	}

	/**
	 * At angle 0 the result equals the sorted bounds.
	 */
	public void getRotatedBounds(@NonNull RectF dest) {
		dest.set(bounds);
		dest.sort();
		if(angle != 0) rotateBounds(dest, angle);
	}

	/**
	 * Rotates the four corners about the rectangle centre and stores the box around them in place.
	 * Example: (0,0,100,50) at 90 degrees, with centre (50,25), becomes (25,-25,75,75), a 50 x 100
	 * box on the same centre.
	 */
	protected void rotateBounds(@NonNull RectF bounds, float angle) {
		float ofsX = bounds.centerX(), ofsY = bounds.centerY();

		double delta = angle * Math.PI / 180.0;
		float cos = (float) Math.cos(delta), sin = (float) Math.sin(delta);
		float x1 = bounds.left - ofsX, y1 = bounds.top - ofsY;
		float x2 = bounds.right - ofsX, y2 = bounds.top - ofsY;
		float x3 = bounds.right - ofsX, y3 = bounds.bottom - ofsY;
		float x4 = bounds.left - ofsX, y4 = bounds.bottom - ofsY;

		float tx, ty, left, top, right, bottom;
		tx = (x1 * cos) - (y1 * sin) + ofsX;
		ty = (x1 * sin) + (y1 * cos) + ofsY;
		left = tx;
		right = tx;
		top = ty;
		bottom = ty;
		tx = (x2 * cos) - (y2 * sin) + ofsX;
		ty = (x2 * sin) + (y2 * cos) + ofsY;
		left = Math.min(left, tx);
		top = Math.min(top, ty);
		right = Math.max(right, tx);
		bottom = Math.max(bottom, ty);
		tx = (x3 * cos) - (y3 * sin) + ofsX;
		ty = (x3 * sin) + (y3 * cos) + ofsY;
		left = Math.min(left, tx);
		top = Math.min(top, ty);
		right = Math.max(right, tx);
		bottom = Math.max(bottom, ty);
		tx = (x4 * cos) - (y4 * sin) + ofsX;
		ty = (x4 * sin) + (y4 * cos) + ofsY;
		left = Math.min(left, tx);
		top = Math.min(top, ty);
		right = Math.max(right, tx);
		bottom = Math.max(bottom, ty);

		x1 = left;
		y1 = top;
		x2 = right;
		y2 = bottom;

		bounds.left = x1;
		bounds.top = y1;
		bounds.right = x2;
		bounds.bottom = y2;
	}

	/**
	 * Mirrors each point's offset from (ofsX, ofsY) on the chosen axes, then rotates it about that
	 * point. The first point seeds the min and max, and an empty array leaves dest at (0,0,0,0).
	 */
	protected void rotatedBoundsOf(PointF[] paths, float ofsX, float ofsY, float angle, boolean flipX, boolean flipY, RectF dest) {
		double delta = angle * Math.PI / 180.0;
		float cos = (float) Math.cos(delta), sin = (float) Math.sin(delta);
		float minX = 0, minY = 0, maxX = 0, maxY = 0;
		for (int i = 0; i < paths.length; ++i) {
			float x = paths[i].x - ofsX;
			float y = paths[i].y - ofsY;

			x = flipX ? -x : x;
			y = flipY ? -y : y;

			float px = (x * cos) - (y * sin) + ofsX;
			float py = (x * sin) + (y * cos) + ofsY;

			if(i == 0){
				maxY = minY = py;
				maxX = minX = px;
			} else {
				minX = Math.min(minX, px);
				minY = Math.min(minY, py);
				maxX = Math.max(maxX, px);
				maxY = Math.max(maxY, py);
			}
		}
		dest.left = minX;
		dest.top = minY;
		dest.right = maxX;
		dest.bottom = maxY;
	}
	
	/**
	 * A negative angle first gets enough full turns added to become non-negative, then the
	 * remainder is taken. Examples: -30 becomes 330; -400 gets 720 added and becomes 320; 370
	 * becomes 10.
	 */
	protected float normalizeAngle(float angle) {
		if(angle < 0) {
			angle+= (Math.abs((int)(angle / 360f)) + 1) * 360;
		}	
		return angle % 360f;
	}
	
	public boolean isFixedAspect() {
		return false;
	}
	
	public final float getRotation() {
		return angle;
	}

	public void setScale(float scale){
		alphaScale = scale;
	}

	public void setRotation(float angle) {
		this.angle = angle;
	}
	
	public final void setAngle(float angle) {
		this.angle = angle;
	}
	
	public void setBounds(float left, float top, float right, float bottom) {
		bounds.set(left, top, right, bottom);
	}
	
	/**
	 * Math.round rounds halves upward: 10.5 becomes 11 and -10.5 becomes -10.
	 */
	public void setBoundsRounded(float left, float top, float right, float bottom) {
		bounds.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
	}

	/**
	 * Scales about the origin, not the centre, so the item moves as well as resizes: (10,10,20,20)
	 * at 2 becomes (20,20,40,40).
	 */
	public void scaleBounds(float scale) {
		bounds.set(bounds.left * scale, bounds.top * scale, bounds.right * scale, bounds.bottom * scale);
	}
	
	public void setLocked(boolean value) {
		locked = value;
	}
	
	public void setRotatable(boolean value) {
		rotatable = value;
	}
	
	public void setSelected(boolean value) {
		selected = value;
	}
	
	public void setVisible(boolean value) {
		this.visible = value;
	}

	/**
	 * Stored without clamping; of the code here, only readStateFields clamps alpha.
	 */
	public void setAlpha(int value) {
		alpha = value;
	}

	public void setFlipX(boolean flip) {
		flipContentX = flip;
	}
	
	public void setFlipY(boolean flip) {
		flipContentY = flip;
	}
	
	public void setModified(boolean value) {
		modified = value;
	}
	
	public void setEventListener(ItemListener listener) {
		eventListener = listener;
	}
	
	public void setDecoration(IntStore decoration) {
		this.decoration = decoration;
	}
	
	public void setInnerShadowAngle(int value) {
		innerShadowAngle = value;
	}
	
	public void setInnerShadowBlur(int value) {
		innerShadowBlur = value;
	}
	
	public void setInnerShadowColor(int value) {
		innerShadowColor = value;
	}
	
	public void setInnerShadowDistance(int value) {
		innerShadowDistance = value;
	}
	
	public void setShadowAngle(int value) {
		shadowAngle = value;
	}
	
	public void setShadowBlur(int value) {
		shadowBlur = value;
	}
	
	public void setShadowColor(int value) {
		shadowColor = value;
	}
	
	public void setShadowDistance(int value) {
		shadowDistance = value;
	}
	
	/**
	 * Keeps each axis' direction, so a mirrored item stays mirrored after the resize.
	 */
	public void resizeCentered(float newWidth, float newHeight) {
		float cx = bounds.centerX(), cy = bounds.centerY();
		
		float left, right, top, bottom;
		if(bounds.left <= bounds.right){
			left = cx - newWidth / 2;
			right = cx + newWidth / 2;
		} else {
			left = cx + newWidth / 2;
			right = cx - newWidth / 2;
		}
		if(bounds.top <= bounds.bottom){
			top = cy - newHeight / 2;
			bottom = cy + newHeight / 2;
		} else {
			top = cy + newHeight / 2;
			bottom = cy - newHeight / 2;
		}
		
		bounds.set(left, top, right, bottom);
	}
	
	public Object getProperty(String name) {
		return properties.get(name);
	}
	
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
	
	public void clearProperties() {
		properties.clear();
	}

	public void onStop() {
	}

	public void onStart() {
	}

	public void onDetach() {
	}

	public void setChangeCallback(BitmapEffect callback) {
		changeCallback = callback;
	}

	public BitmapEffect getChangeCallback() {
		return changeCallback;
	}

	/**
	 * Scales the alpha byte of colour a by alpha/255 and keeps the RGB bits; 255 returns a
	 * unchanged. Example: an alpha byte of 0x80 with 128 gives 128*128/255 = 64.
	 */
	public final int applyAlpha(int a, int alpha) {
		if(alpha == 255) return a;
		int v = (a >> 24) & 0xff;
		return (a & 0xffffff) | ((v * alpha / 255) << 24);
	}

	/**
	 * Ends a gesture without the rotate90 tap step of handleUp. A move gesture still gets
	 * onDragEnd, and onSelectionChanged runs for any active gesture.
	 */
	public void endDrag() {
		dragStarted = false;

		if (dragMode != 0) {
			if (hasFlag(dragMode, 0x10)) {
				onDragEnd();
			}
			dragMode = 0;
			onSelectionChanged(dragTouched);
		}
	}

	/**
	 * Returns true when a gesture was active. A rotate90 gesture that never left its knob counts
	 * as a tap; a move gesture ends with onDragEnd.
	 */
	public boolean handleUp(float ratio, float offsetCenterX, float offsetCenterY) {
		dragStarted = false;

		if (dragMode != 0) {
			if (hasFlag(dragMode, 0x40)) {
				// Tap examples: 45 becomes (0+1)*90 = 90, and 270 becomes 360. The result is not
				// passed through normalizeAngle.
				if (!rotateStarted) {
					// a tap on the rotate90 knob turns the item by the next quarter
					setAngle((float) (((int) (getRotation() / 90.0f) + 1) * 90));
				}
			} else if (hasFlag(dragMode, 0x10)) {
				onDragEnd();
			}
			dragMode = 0;
			onSelectionChanged(dragTouched);
			return true;
		}
		return false;
	}

	/**
	 * After a resize under a locked ratio, the item's new rounded size becomes the ratio for the
	 * next resize.
	 */
	public void endResize() {
		if(isEditable() && hasLockedRatio()){
			fitLockRatio(true);
		}
	}

	/**
	 * true drops any locked ratio; false leaves the ratio as it is.
	 */
	public void setKeepAspectRatio(boolean fixedAspect) {
		if(fixedAspect) lockRatioX = lockRatioY = 0;
	}

	/**
	 * Locks the ratio to the current width and height. The lock is cleared instead when unlocking
	 * is asked for or the height is zero.
	 */
	public void fitLockRatio(boolean fixedAspect) {
		if(fixedAspect){
			float w = getWidth();
			float h = getHeight();
			if(h > 0) {
				lockRatioX = w;
				lockRatioY = h;
			} else {
				lockRatioX = lockRatioY = 0;
			}
		} else {
			lockRatioX = lockRatioY = 0;
		}
	}

	public void onLayout(int left, int top, int right, int bottom) {
		//default implementation
	}

	public void setSize(int width, int height) {
		resizeCentered((float) width, (float) height);
		// The (int) cast truncates toward zero: a left of 10.5 moves to 10, while -3.5 moves to
		// -3.
		float left = bounds.left, top = bounds.top;
		// keep the top-left corner on whole pixels
		bounds.offset((int) left - left, (int) top - top);
	}

	public void offsetBounds(float dx, float dy) {
		bounds.offset(dx, dy);
	}

	/**
	 * True only when every bit of flag is set in value. A zero flag never matches, so empty
	 * activeHandles entries match nothing.
	 */
	private boolean hasFlag(int value, int flag) {
		return flag != 0 && (value & flag) == flag;
	}

	/**
	 * Hit-tests in the item's unrotated frame: the touch is turned by -angle about ofsReference
	 * and taken relative to it. An edge bit is set when the touch is within snap of that edge and
	 * inside its span widened by snap. Example: a 200 x 100 item, snap 12, touch offset (-98, 10)
	 * gives handleSlop.left = -2, hTop = -60 and hBottom = 40, so 0x1 is set.
	 */
	private void computeHandles(float ratio, float offsetCenterX, float offsetCenterY) {
		rotatePoint(offsetCenterX, offsetCenterY, ofsReference.x, ofsReference.y, -angle, scratchPoint);
		float centerTransX = scratchPoint.x - ofsReference.x;
		float centerTransY = scratchPoint.y - ofsReference.y;
		float snap = knobRadius / ratio;
		float snapShapeDis = gap / ratio;
		
		dragMode = 0;
		
		scratchBounds.set(-bounds.width() / 2, -bounds.height() / 2, bounds.width() / 2, bounds.height() / 2);
		handleSlop.set(scratchBounds.left - centerTransX, scratchBounds.top - centerTransY, scratchBounds.right - centerTransX, scratchBounds.bottom - centerTransY);
		
		float hLeft = Math.min(handleSlop.left, handleSlop.right);
		float hRight = Math.max(handleSlop.left, handleSlop.right);
		float hTop = Math.min(handleSlop.top, handleSlop.bottom);
		float hBottom = Math.max(handleSlop.top, handleSlop.bottom);
		
		if (Math.abs(handleSlop.left) < snap && hTop < snap && hBottom > -snap) {
			dragMode |= 0x1;
		}
		
		if (Math.abs(handleSlop.top) < snap && hLeft < snap && hRight > -snap) {
			dragMode |= 0x2;
		}
		
		if (Math.abs(handleSlop.right) < snap && hTop < snap && hBottom > -snap) {
			dragMode |= 0x4;
		}
		
		if (Math.abs(handleSlop.bottom) < snap && hLeft < snap && hRight > -snap) {
			dragMode |= 0x8;
		}
		
		// The rotate knob is tested where drawItem draws it, in item units: the right side plus
		// two radii plus gap, on the centre line. The spot three radii above it is the separate
		// rotate90 knob, tested only when the rotate spot was missed.
		if (rotatable) {
			float ax = Math.max(scratchBounds.left, scratchBounds.right) + (2 * snap) + snapShapeDis - centerTransX;
			float ay = 0 - centerTransY;
			
			if (Math.abs(ax) < snap && Math.abs(ay) < snap) {
				// When rotate is filtered out but rotate90 is kept, the knob drawn at this spot is
				// the rotate90 knob, so the hit becomes 0x40.
				if (hasHandleFlag(0x20) && !hasHandleFlag(0x40)) {
					dragMode |= 0x40;
				} else {
					dragMode |= 0x20;
				}
				rotateStart.set(ax, ay);
			} else if (Math.abs(ax) < snap && Math.abs(0 - (3 * snap) - centerTransY) < snap) {
				dragMode |= 0x40;
			}
		}
		
		// RectF.contains excludes the right and bottom edges and is false for zero width or
		// height, so an empty item can only be grabbed by a handle. The touch offsets are
		// truncated to whole units first.
		scratchBounds.sort();
		if (scratchBounds.contains((int) centerTransX, (int) centerTransY)) {
			dragMode |= 0x10;
		}
		
		dragMode&= ~handleFilter;
	}

	/**
	 * True when the handle is switched off, meaning any of its bits is in handleFilter.
	 */
	protected boolean hasHandleFlag(int handleCode) {
		return handleCode != 0 && (handleCode & handleFilter) != 0;
	}
	
	/**
	 * Returns 1 to consume the move, -1 to reject it, 0 to move the item.
	 */
	protected int hitHandle(float ratio, float offsetCenterX, float offsetCenterY) {
		return 0;
	}
	
	protected void onDragEnd() {
		//default implementation
	}

	protected void onAfterDraw() {
	}

	protected void onScale(float i) {
	}

	protected void onSelectionChanged(boolean dragTouched) {
	}

	/**
	 * The default accepts a body drag only when bit 2 of flags is set; handleDown passes 3, so
	 * ordinary touches can move the item.
	 */
	protected boolean acceptsDrag(float ratio, float offsetCenterX, float offsetCenterY, int flags) {
		return (flags & 2) != 0;
	}
	
	protected boolean isSnapEnabled() {
		return snapEnabled;
	}
	
	/**
	 * Rounds each side to one decimal: 123.456 by 80 gives "123.5 x 80.0".
	 */
	protected String getSizeText() {
		return ((float) Math.round(getWidth() * 10) / 10) + " x " + ((float) Math.round(getHeight() * 10) / 10);
	}

	protected final PointF getDragStart() {
		return dragStart;
	}

	protected final PointF getPivotStart() {
		return pivotStart;
	}

	/**
	 * Parses a comma-separated list of handles to switch off. "resize" covers all four edges and
	 * so every corner, and "snapAngle" turns off the rotate knob's axis snapping. Tokens must
	 * match exactly, unknown ones are ignored, and null turns everything back on.
	 */
	public void setHandles(String value) {
		handleFilter = 0;
		snapEnabled = true;
		
		if (value != null) {
			String[] arr = value.split(",");
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].equals("rotate")) {
					handleFilter|= 0x20;
				} else if (arr[i].equals("rotate90")) {
					handleFilter|= 0x40;
				} else if (arr[i].equals("resize")) {
					handleFilter|= 0xf;
				} else if (arr[i].equals("snapAngle")) {
					snapEnabled = false;
				}
			}
		}
		updateActiveHandles();
	}
	
	public void setTags(String value) {
		tags = value;
	}
	
	/**
	 * Substring test on the raw tag string, so "rot" also matches a tag "rotate".
	 */
	protected boolean hasTag(String tag) {
		return tags != null ? tags.contains(tag) : false;
	}
	
	protected void setShowOutline(boolean value) {
		showOutline = value;
	}

	/**
	 * Starts a gesture: records the start values, clears the started flags and runs the hit test.
	 * With bit 1 of flags, a hit on an active corner or knob code keeps all hit bits and returns
	 * true. Otherwise a touch inside the body becomes a move (dragMode 0x10) if acceptsDrag
	 * agrees; anything else sets dragMode to 0 and returns false.
	 */
	public boolean handleDownFlags(float ratio, float offsetCenterX, float offsetCenterY, float relX, float relY, final int flags) {
		// The centre is fixed here. Every later hit test, resize step and rotation in this gesture
		// pivots on it, even after the bounds change.
		ofsReference.set(bounds.centerX(), bounds.centerY());
		dragStart.set(offsetCenterX, offsetCenterY);
		pivotStart.set(relX, relY);
		startBounds.set(bounds);
		dragStarted = false;
		rotateStarted = false;
		dragTouched = false;
		
		computeHandles(ratio, offsetCenterX, offsetCenterY);
		
		if((flags & 1) != 0) {
			// An edge hit on its own, such as 0x11, matches none of the default codes and falls
			// through to the body test.
			for (int handleCode : activeHandles) {
				if (hasFlag(dragMode, handleCode)) {
					return true;
				}
			}
		}

		if (hasFlag(dragMode, 0x10)) {
			dragMode = 0x10;

			if (acceptsDrag(ratio, offsetCenterX, offsetCenterY, flags)) {
				return true;
			}

			dragMode = 0;
		} else {
			dragMode = 0;
		}
		return false;
	}

	public boolean handleDown(float ratio, float offsetCenterX, float offsetCenterY, float relX, float relY) {
		return handleDownFlags(ratio, offsetCenterX, offsetCenterY, relX, relY, 3);
	}

    /**
     * Applies one move event to the gesture chosen at touch-down, checking in this order: rotate
     * knob, rotate90 knob, resize, move. Returns whether the event was used, and returns true at
     * once without changes once notifyEdit has fired.
     */
    public boolean handleTouch(float ratio, float offsetCenterX, float offsetCenterY) {
		if(dragStarted) return true;

		boolean handled = false;
		
		if (hasFlag(dragMode, 0x20)) {
			// The angle runs from the start centre to the touch shifted by rotateStart, which is
			// where the knob centre would be. When snapping, a point near the vertical line
			// through the centre is pulled onto it (90 or 270 degrees); failing that, one near the
			// horizontal line is pulled onto that line (0 or 180).
			float mx = ofsReference.x, my = ofsReference.y, mark = rotateStart.x, markY = rotateStart.y;
			float x = offsetCenterX + mark, y = offsetCenterY + markY;
			if(snapEnabled){
				//snap to X or Y axis
				float snap = snapDistance / ratio;
				if(Math.abs(x - mx) < snap){
					x = mx;
				} else if(Math.abs(y - my) < snap){
					y = my;
				}
			}
			double delta = Math.atan2(y - my, x - mx);
			float angle = (float) (delta * 180 / Math.PI);

			setAngle(normalizeAngle(angle));
			handled = true;
		} else if(hasFlag(dragMode, 0x40)) {
			// rotate90 does not turn the item while the finger moves. It only notes whether the
			// finger travelled at least one knob radius on either axis, which cancels the tap in
			// handleUp.
			if(!rotateStarted){
				float snap = knobRadius / ratio;
				if(Math.abs(offsetCenterX - dragStart.x) >= snap || Math.abs(offsetCenterY - dragStart.y) >= snap){
					rotateStarted = true;
				}
			}
			handled = true;
		} else if (handleDrag(ratio, offsetCenterX, offsetCenterY)) {
			dragTouched = true;
			handled = true;
		} else if (hasFlag(dragMode, 0x10)) {

			// hitHandle lets a subclass take the move (1) or refuse it (-1); 0 moves the whole
			// item.
			int result = hitHandle(ratio, offsetCenterX, offsetCenterY);
			if(result == 1) {
				handled = true;
			} else if(result == -1) {
				handled = false;
			} else {
				// The new top-left is the start corner plus the finger's total travel, rounded,
				// and the signed start size is added back, so mirroring survives. Example: start
				// (10.4, 20, 110.4, 70) dragged by (5, -3) gives (15, 17, 115, 67).
				float m_x = (offsetCenterX - dragStart.x);
				float m_y = (offsetCenterY - dragStart.y);
				float startX = startBounds.left + m_x;
				float startY = startBounds.top + m_y;
				float offsetX, offsetY, endX, endY;

				offsetX = Math.round(startX);
				offsetY = Math.round(startY);
				endX = offsetX + startBounds.right - startBounds.left;
				endY = offsetY + startBounds.bottom - startBounds.top;
				bounds.set(offsetX, offsetY, endX, endY);

				if (host != null && host.isSnapping()) {
					host.snapItem(this, ratio, null);
				}
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Same inside test as the body hit in computeHandles, but about the current centre and with no
	 * snap margin. The touch offsets are truncated to whole units before the test.
	 */
	public boolean containsPoint(float ratio, float offsetCenterX, float offsetCenterY) {
		rotatePoint(offsetCenterX, offsetCenterY, bounds.centerX(), bounds.centerY(), -angle, scratchPoint);

		float cX = scratchPoint.x - bounds.centerX();
		float cY = scratchPoint.y - bounds.centerY();
		scratchBounds.set(-bounds.width() / 2, -bounds.height() / 2, bounds.width() / 2, bounds.height() / 2);
		scratchBounds.sort();

		return scratchBounds.contains((int) cX, (int) cY);
	}

	/**
	 * Builds the matrix over the positive local rectangle (0,0)-(width,height), the space
	 * drawContent sets up after mirroring.
	 */
	protected Matrix getPerspectiveMatrix() {
		return perspective.getMatrix(0, 0, getWidth(), getHeight());
	}

	/**
	 * Example: alpha 200 after setScale(0.5) gives 100; the cast truncates any fraction.
	 */
	public int getAlpha(){
		return this.alphaScale != 1.0f ? (int)(alpha * alphaScale) : alpha;
	}

	public boolean isRotatable() {
		return rotatable;
	}

	public int getShadowColorAlpha(int alpha) {
		return multiplyAlpha(shadowColor, alpha);
	}

	public int getInnerShadowColorAlpha(int alpha) {
		return multiplyAlpha(innerShadowColor, alpha);
	}

	/**
	 * By default, shows the current angle as a label while the rotate knob is dragged.
	 */
	protected void drawHandles(Canvas canvas) {
		if(hasFlag(dragMode, 0x20)) drawAngleLabel(canvas, angle);
	}

	/**
	 * Shows angles above 180 as negative and rounds to one decimal: 270 is shown as -90.0 and
	 * 12.34 as 12.3, each followed by a degree sign.
	 */
	protected void drawAngleLabel(Canvas canvas, float angle) {
		angle = angle > 180 ? angle - 360 : angle;
		angle = (float)Math.round(10 * angle) / 10;
		drawLabel(canvas, "" + angle + "\u00B0");
	}

	/**
	 * Centres a half-transparent black box at the top of the canvas and writes white text in it.
	 * Padding is 20% of the text height, and the baseline sits at the padding minus the negative
	 * ascent.
	 */
	protected void drawLabel(Canvas canvas, String label) {
		float textWidth = textPaint.measureText(label);
		float ascent = textPaint.ascent(), descent = textPaint.descent();
		float textHeight = descent - ascent;
		float padding = textHeight * 0.2f;
		float rectWidth = textWidth + 2 * padding, rectHeight = textHeight + 2 * padding;
		float rectLeft = (canvas.getWidth() - rectWidth) / 2;
		textPaint.setColor(0x80000000);
		canvas.drawRect(rectLeft, 0, rectLeft + rectWidth, rectHeight, textPaint);
		textPaint.setColor(0xffffffff);
		canvas.drawText(label, rectLeft + padding, padding - ascent, textPaint);
	}

	protected void drawBoundPath(Canvas canvas, Path path) {
		strokePaint.setColor(boundOutColor);
		strokePaint.setStrokeWidth(boundOutStroke);
		canvas.drawPath(path, strokePaint);
		strokePaint.setColor(boundInColor);
		strokePaint.setStrokeWidth(boundStroke);
		canvas.drawPath(path, strokePaint);
	}

	/**
	 * Each knob method ends with fillPaint in STROKE style, so every one sets FILL again before
	 * drawing its disc.
	 */
	protected void drawKnob(Canvas canvas, float x, float y) {
		fillPaint.setColor(knobInColor);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, knobRadius, fillPaint);
		fillPaint.setColor(knobOutColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(boundStroke);
		canvas.drawCircle(x, y, knobRadius, fillPaint);
	}

	/**
	 * Translates to the knob centre and back instead of saving the canvas, because the glyph path
	 * is built around the origin.
	 */
	protected void drawRotateKnob(Canvas canvas, float x, float y) {
		fillPaint.setColor(knobInColor);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, knobRadius, fillPaint);
		fillPaint.setColor(knobOutColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(boundStroke);
		canvas.drawCircle(x, y, knobRadius, fillPaint);
		fillPaint.setColor(0xff333333);
		fillPaint.setStrokeWidth(knobStroke);
		canvas.translate(x, y);
		canvas.drawPath(outlinePath, fillPaint);
		canvas.translate(-x, -y);
	}

	protected void drawMenuKnob(Canvas canvas, float x, float y) {
		fillPaint.setColor(menuKnobInColor);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, knobRadius, fillPaint);
		fillPaint.setColor(menuKnobOutColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(boundStroke);
		canvas.drawCircle(x, y, knobRadius, fillPaint);
	}

	protected void drawArrowKnob(Canvas canvas, float x, float y) {
		fillPaint.setColor(knobInColor);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, knobRadius, fillPaint);
		fillPaint.setColor(knobOutColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(boundStroke);
		canvas.drawCircle(x, y, knobRadius, fillPaint);
		fillPaint.setColor(0xff333333);
		fillPaint.setStrokeWidth(knobStroke);
		canvas.translate(x, y);
		canvas.drawPath(arrowPath, fillPaint);
		canvas.translate(-x, -y);
	}

	/**
	 * Resizes from startBounds in the unrotated frame. Each grabbed edge becomes the start centre
	 * plus the current touch offset plus that edge's handleSlop, rounded. Left wins over right and
	 * top over bottom. Returns false at once when no edge bit is set.
	 */
	private boolean handleDrag(float ratio, float offsetCenterX, float offsetCenterY) {
		if((dragMode & 0xf) == 0) return false;
		rotatePoint(offsetCenterX, offsetCenterY, ofsReference.x, ofsReference.y, -angle, scratchPoint);

		float m_x = (scratchPoint.x - ofsReference.x);
		float m_y = (scratchPoint.y - ofsReference.y);
		boolean modified = false;
		int flip = 0;

		scratchBounds.set(startBounds);

		if(hasFlag(dragMode, 0x1)) {
			scratchBounds.left = Math.round(startBounds.centerX() + (m_x + handleSlop.left));
			modified = true;
		} else if(hasFlag(dragMode, 0x4)) {
			scratchBounds.right = Math.round(startBounds.centerX() + (m_x + handleSlop.right));
			modified = true;
		}

		if(hasFlag(dragMode, 0x2)) {
			scratchBounds.top = Math.round(startBounds.centerY() + (m_y + handleSlop.top));
			modified = true;
		} else if(hasFlag(dragMode, 0x8)) {
			scratchBounds.bottom	= Math.round(startBounds.centerY() + (m_y + handleSlop.bottom));
			modified = true;
		}

		// When the host snaps, the ratio is applied once and the opposite edge re-anchored. The
		// dragged corner is then snapped by computeResize, whose result tells the next
		// constrainRatio call which side to keep.
		if(host != null && host.isSnapping()){
			flip = 0;
			float v1;

			constrainRatio(startBounds, scratchBounds, flip, true);

			if(hasFlag(dragMode, 0x1)) {
				v1 = startBounds.right - scratchBounds.right;
				scratchBounds.offset(v1, 0);
			} else if(hasFlag(dragMode, 0x4)) {
				v1 = startBounds.left - scratchBounds.left;
				scratchBounds.offset(v1, 0);
			}

			if(hasFlag(dragMode, 0x2)) {
				v1 = startBounds.bottom - scratchBounds.bottom;
				scratchBounds.offset(0, v1);
			} else if(hasFlag(dragMode, 0x8)) {
				v1 = startBounds.top - scratchBounds.top;
				scratchBounds.offset(0, v1);
			}

			flip = computeResize(ratio, scratchBounds);
		}

		// resizeKeepingRatio centres the new side on the old centre, so the offsets below move the
		// rectangle back until the edge opposite the grabbed one is at its start position.
		// Example: dragging left with the right edge at 200, if the ratio step leaves right at
		// 210, an offset of -10 puts it back at 200.
		constrainRatio(startBounds, scratchBounds, flip, false);

		float v1, v2;

		if(hasFlag(dragMode, 0x1)) {
			v1 = startBounds.right - scratchBounds.right;
			scratchBounds.offset(v1, 0);
		} else if(hasFlag(dragMode, 0x4)) {
			v1 = startBounds.left - scratchBounds.left;
			scratchBounds.offset(v1, 0);
		}

		if(hasFlag(dragMode, 0x2)) {
			v1 = startBounds.bottom - scratchBounds.bottom;
			scratchBounds.offset(0, v1);
		} else if(hasFlag(dragMode, 0x8)) {
			v1 = startBounds.top - scratchBounds.top;
			scratchBounds.offset(0, v1);
		}

		if(flip != 0) notifyHostBounds(ratio, scratchBounds);
		// Resizing in the unrotated frame moves the centre. Rotating the new centre by angle about
		// the start centre, and moving by the difference, keeps the fixed corner at the same
		// screen spot. At angle 0 the offset is zero; at 180, with start centre (100,100) and new
		// centre (120,100), it is (-40,0).
		rotatePoint(scratchBounds.centerX(), scratchBounds.centerY(), startBounds.centerX(), startBounds.centerY(), angle, scratchPoint);
		v1 = scratchPoint.x - scratchBounds.centerX();
		v2 = scratchPoint.y - scratchBounds.centerY();

		scratchBounds.offset(v1, v2);


		if(scratchBounds.left != bounds.left || scratchBounds.top != bounds.top || scratchBounds.right != bounds.right || scratchBounds.bottom != bounds.bottom){
			bounds.set(scratchBounds);
		}
		return modified;
	}

	/**
	 * Tells the host which side a snapped resize settled on. Bounds still as computeResize left
	 * them report both sides; "swapped" means an odd multiple of 90 degrees. Width unchanged
	 * reports width, or height when swapped. Both changed reports both. Only width changed reports
	 * height, or width when swapped.
	 */
	private void notifyHostBounds(float ratio, RectF newBounds) {
		boolean flipWidth = true;
		boolean flipHeight = false;

		if(newBounds.left != lastBounds.left || newBounds.top != lastBounds.top ||
			newBounds.right != lastBounds.right || newBounds.bottom != lastBounds.bottom){
			boolean swapped = (angle % 180) != 0;

			if(newBounds.width() == lastBounds.width()){
				if(swapped){
					flipWidth = false;
					flipHeight = true;
				}
			} else if(newBounds.height() != lastBounds.height()){
				flipHeight = true;
			} else if(!swapped){
				flipWidth = false;
				flipHeight = true;
			}
		} else {
			flipHeight = true;
		}

		host.onItemResized(this, flipWidth, flipHeight);
	}

	/**
	 * Snaps the dragged corner to the host, only at angles that are multiples of 90 and only for
	 * corner drags. The corner is rotated into layer space about the start centre, passed to
	 * host.snapPoint, then rotated back. Returns -1 when the x edge moved more in the snap, 1
	 * otherwise (including a tie), and 0 when no snap happened; lastBounds ends as the bounds
	 * after this step.
	 */
	private int computeResize(float ratio, RectF modifiedBounds) {

		lastBounds.set(modifiedBounds);

		if((angle % 90) != 0) {
			return 0;
		}

		float x1, y1;
		if(hasFlag(dragMode, 0x1)) {
			x1 = modifiedBounds.left;
		} else if(hasFlag(dragMode, 0x4)) {
			x1 = modifiedBounds.right;
		} else {
			return 0;
		}

		if(hasFlag(dragMode, 0x2)) {
			y1 = modifiedBounds.top;
		} else if(hasFlag(dragMode, 0x8)) {
			y1 = modifiedBounds.bottom;
		} else {
			return 0;
		}

		rotatePoint(x1, y1, ofsReference.x, ofsReference.y, angle, scratchPoint);

		if(!host.snapPoint(this, ratio, scratchPoint)) {
			return 0;
		}

		x1 = scratchPoint.x;
		y1 = scratchPoint.y;

		rotatePoint(x1, y1, ofsReference.x, ofsReference.y, -angle, scratchPoint);

		float adX = 0, adY = 0;

		if(hasFlag(dragMode, 0x1)) {
			adX = scratchPoint.x - modifiedBounds.left;
			modifiedBounds.left = scratchPoint.x;
		} else if(hasFlag(dragMode, 0x4)) {
			adX = scratchPoint.x - modifiedBounds.right;
			modifiedBounds.right = scratchPoint.x;
		}

		if(hasFlag(dragMode, 0x2)) {
			adY = scratchPoint.y - modifiedBounds.top;
			modifiedBounds.top = scratchPoint.y;
		} else if(hasFlag(dragMode, 0x8)) {
			adY = scratchPoint.y - modifiedBounds.bottom;
			modifiedBounds.bottom = scratchPoint.y;
		}

		lastBounds.set(modifiedBounds);

		return Math.abs(adX) > Math.abs(adY) ? -1 : 1;
	}

	/**
	 * Fits bounds to lockRatioX:lockRatioY about their centre. A negative revResize keeps the
	 * width and recomputes the height; a positive one keeps the height and recomputes the width.
	 * Zero picks whichever side changed more from startBounds relative to the ratio. Example: a
	 * 4:3 lock, 400 x 300 resized to 440 x 310 gives 40*3 = 120 against 10*4 = 40, so the height
	 * becomes 440*3/4 = 330.
	 */
	protected void resizeKeepingRatio(RectF startBounds, RectF bounds, int revResize, float lockRatioX, float lockRatioY) {
		float width, height;
		int resize = revResize;
		if(resize == 0) {
			float changeW = Math.abs(bounds.width() - startBounds.width()) * lockRatioY;
			float changeH = Math.abs(bounds.height() - startBounds.height()) * lockRatioX;

			resize = changeW > changeH ? -1 : (changeW < changeH ? 1 : 0);
		}
		if(resize < 0) {
			width = bounds.width() * lockRatioY / lockRatioX;
			float cY = bounds.centerY();
			bounds.top = cY - width / 2;
			bounds.bottom = cY + width / 2;
		} else if(resize > 0) {
			height = bounds.height() * lockRatioX / lockRatioY;
			float cX = bounds.centerX();
			bounds.left = cX - height / 2;
			bounds.right = cX + height / 2;
		}
	}

	/**
	 * Applies the lock only to editable items with both ratio parts above zero.
	 */
	protected void constrainRatio(RectF startBounds, RectF bounds, int revResize, boolean finish) {
		if(isEditable() && lockRatioX > 0 && lockRatioY > 0) {
			resizeKeepingRatio(startBounds, bounds, revResize, lockRatioX, lockRatioY);
		}
	}

    /**
     * Sets dragStarted before calling the listener, so handleTouch ignores the rest of this
     * gesture's moves. Anything the listener throws is printed and swallowed, and nothing happens
     * without a listener.
     */
    protected void notifyEdit(float relX, float relY, String action) {
    	if(eventListener != null) {
    		dragStarted = true;
    		try{
    			eventListener.onEdit(this, relX, relY, action);    			
    		}catch(Throwable e){
    			e.printStackTrace();
			}
    	}
    }

	/**
	 * Bounds centre saved by handleDownFlags. Hit tests, resize steps, corner snapping and the
	 * rotate knob all use it as the gesture's fixed pivot.
	 */
	private final PointF ofsReference = new PointF();
}
