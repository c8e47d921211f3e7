/*
 * Displays one bitmap with drag and pinch zoom, and can be linked to a second view so both show
 * the same zoom and the same relative position. Touch handlers turn finger motion into a scale and
 * a center point (panOffset, in displayed-bitmap pixels). setCenter clamps that center,
 * syncWithPartner copies it to the partner, and onDraw rebuilds imageRect from scale and center on
 * every frame before drawing. A new image is fitted on its first draw, unless the partner already
 * has a fitted image, in which case the partner's zoom and offset are copied. Each view flags its
 * partner while it is touched so the two do not run gestures at once, and redraws are grouped
 * through a handler message.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.guru.rummy.R;

import app.filesaver.BitmapFilterQuirks;
import app.filesaver.WeakHandler;
import app.metadata.ImageOrientation;
import app.res.LocaleManager;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.ViewUtils;

/**
 * Acts as its own handler callback, so the queued redraw messages come back to handleMessage.
 */
public class SyncedPhotoView
    extends View
    implements WeakHandler.MessageCallback
{
	/**
	 * Linked both ways by setSyncPartner. syncWithPartner writes the partner's scale and center,
	 * and overlay mode draws the partner's bitmap here.
	 */
	private SyncedPhotoView syncPartner;
	private final BitmapHolder bitmapSource;

	private Paint bitmapPaint;
	private Paint textPaint;
	private String text;
	private boolean syncOverlayEnabled;
	private final int labelPadding;
	private final int labelMargin;
	private final int labelCornerRadius;
	private final Rect textBounds = new Rect();
	private RectF labelRect = new RectF();

	/**
	 * 设置为待填充状态
	 * 待填充状态指图片显示时将进行fitToView操作
	 * */
	private boolean pendingFit;

	/**
	 * 旧图片的视图变换数据
	 * 新图片设定时，如果存在旧图片，会应用这些数据到新图片的view上以实现分屏同步操作
	 * */
	private float scale;
	private float minScale = 1f;
	private float maxScale = 8f;
	/**
	 * The displayed-bitmap coordinate shown at the view's center. setCenter is its only writer,
	 * and updateVisibleSize derives imageRect from it.
	 */
	private PointF panOffset;
	/**
	 * Set by the partner when a touch starts there and cleared by the partner's onTouchEnd. While
	 * it is set, this view refuses move and second-pointer events.
	 */
	private boolean partnerTouching;
	private boolean syncEnabled = true;

	/* 触摸事件相关变量 */
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_PINCH = 2;
	/**
	 * Screen-pixel inset kept on every side, both when fitting and when clamping the center.
	 */
	private final int knobRadius;
	/**
	 * Finger spacing in pixels below which a pinch is neither started nor updated.
	 */
	private final int multiTouchMinDistance;
	private int touchMode;
	/**
	 * Bitmap coordinate under the finger when the current drag began. dragBy moves the center
	 * until this point is back under the finger.
	 */
	private PointF downPoint = new PointF();
	private PointF currentPoint = new PointF();
	/**
	 * The pinch midpoint in bitmap coordinates and in screen pixels, both captured by beginPinch.
	 */
	private PointF pinchFocusImage = new PointF();
	private PointF pinchFocusScreen = new PointF();
	private PointF dragStart = new PointF();
	/**
	 * Finger spacing at pinch start, and the scale at the last beginDrag. scalePinch multiplies
	 * that scale by the spacing ratio.
	 */
	private float pinchStartDistance = 1f;
	private float pinchStartScale;
	private PointF pinchStartOffset = new PointF();

	/* 图片显示相关变量 */
	private int orientation;
	/**
	 * imageRect is where the bitmap sits in scaled canvas units. bitmapRect is the displayed
	 * bitmap size at the origin, with width and height swapped for transposed orientations.
	 */
	private RectF imageRect = new RectF();
	private RectF viewRect = new RectF();
	private Rect bitmapRect = new Rect();
	private float visibleWidth;
	private float visibleHeight;

	/* 显示信息用的变量 */
	private Paint infoPaint;
	private boolean showingInfo = false;
	/**
	 * Scale times 100, rounded; it appears in the info label while the view is touched.
	 */
	private int zoomPercent;

	private WeakHandler handler = new WeakHandler(this);

	public SyncedPhotoView(Context context)
	{
		super(context);
		knobRadius = LocaleManager.getDimensionSize(context, R.dimen.photo_view_knob_radius);
		multiTouchMinDistance =
		    LocaleManager.getDimensionSize(context, R.dimen.photo_view_multi_touch_min_distance);
		labelPadding = LocaleManager.dpToPx(context, 8);
		labelMargin = LocaleManager.dpToPx(context, 4);
		labelCornerRadius = LocaleManager.dpToPx(context, 8);
		bitmapSource = new BitmapHolder(context);
		panOffset = new PointF();
		Paint bgPaint = bitmapPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setDither(false);
		bgPaint.setFilterBitmap(true);
		Paint paint = textPaint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(LocaleManager.getDimensionSize(context, R.dimen.base_text_size));
		paint = infoPaint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(LocaleManager.dpToPx(context, 14));
	}

	private boolean hasBitmap()
	{
		return bitmapSource.hasBitmap();
	}

	/**
	 * Skips the update until the view has a size.
	 */
	private void refreshVisibleSize()
	{
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (viewWidth > 0 && viewHeight > 0)
			updateVisibleSize(viewWidth, viewHeight);
	}

	/**
	 * 重置分屏共享扩展操作的数据到初始状态
	 */
	private synchronized void resetBitmapRect()
	{
		int imageWidth = bitmapSource.getWidth();
		int imageHeight = bitmapSource.getHeight();

		scale = 1f;
		zoomPercent = 0;
		showingInfo = false;

		// For transposed orientations the displayed rect takes the raw height as its width, and
		// the raw width as its height. onDraw's rotation step relies on this swap.
		if (ImageOrientation.isTransposed(orientation))
		{
			imageRect.set(0, 0, imageHeight, imageWidth);
			bitmapRect.set(0, 0, imageHeight, imageWidth);
		}
		else
		{
			imageRect.set(0, 0, imageWidth, imageHeight);
			bitmapRect.set(0, 0, imageWidth, imageHeight);
		}

		// minScale depends on bitmapRect, so it is computed after the rect is set. pendingFit
		// makes the next onDraw call fitToView(false).
		minScale = getMinimumValueOfScale();
		pendingFit = true;
	}

	/**
	 * Copies this view's zoom and center to the partner. The scale is clamped to the partner's own
	 * range, and the center keeps the same pixel offset from the bitmap center. For example, a
	 * 1000-wide bitmap centered at 600 gives an offset of 100, so a 2000-wide partner gets 1100
	 * before its own setCenter clamp. It writes the partner's fields directly, so the partner
	 * never calls back.
	 */
	private void syncWithPartner()
	{
		if (syncEnabled)
		{
			if (syncPartner != null && syncPartner.bitmapSource.hasBitmap())
			{
				// apply scale
				syncPartner.scale = Math.max(syncPartner.minScale, Math.min(scale, syncPartner.maxScale));

				// apply offset
				float deltaX = panOffset.x - bitmapRect.centerX();
				float deltaY = panOffset.y - bitmapRect.centerY();
				float offsetX = syncPartner.bitmapRect.centerX() + deltaX;
				float offsetY = syncPartner.bitmapRect.centerY() + deltaY;
				syncPartner.setCenter(offsetX, offsetY);

				// The partner rebuilds its imageRect from these values in its own onDraw.
				syncPartner.scheduleRedraw();
			}
		}
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		ViewUtils.forceSoftwareLayerIfAccelerated(this);
	}

	/**
	 * Queues message 100 with a delay instead of invalidating at once. handleMessage removes any
	 * other queued copies, so the many calls made during a gesture lead to few redraws.
	 */
	public void scheduleRedraw()
	{
		handler.sendEmptyMessageDelayed(100, 16);
	}

	@Override
	public void handleMessage(WeakHandler handler, Message msg)
	{
		// Ignores messages from any other handler, and any message code other than 100.
		if (handler == this.handler)
		{
			int what = msg.what;
			if (what == 100)
			{
				handler.removeMessages(what);
				invalidate();
				return;
			}
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (!hasBitmap())
			return;

		// The fit requested by resetBitmapRect runs once, on the first draw after the image
		// changes.
		if (pendingFit)
		{
			pendingFit = false;
			fitToView(false);
		}

		// There are two saves. The inner one holds the zoom and image transform and is restored
		// before the text labels, which are drawn in screen pixels.
		canvas.save();
		int width = this.getWidth();
		int height = this.getHeight();
		// Rebuilds imageRect from the current scale and panOffset, so that panOffset lands at the
		// view center.
		updateVisibleSize(width, height);
		canvas.save();
		canvas.scale(scale, scale, 0f, 0f);
		// Filtering is requested only at a scale of 2 or less with the info label hidden, and the
		// choice passes through BitmapFilterQuirks. It is set back to true after the bitmap is
		// drawn.
		bitmapPaint.setFilterBitmap(BitmapFilterQuirks.needsFilterWorkaround(scale <= 2f && !showingInfo));
		// Overlay mode draws the partner's bitmap, with the partner's orientation, centered where
		// this view's image sits, in place of this view's own bitmap.
		if (syncPartner != null && syncOverlayEnabled && syncPartner.bitmapSource.hasBitmap())
		{
			int madetoOrientation = syncPartner.orientation;
			float madeToWidth = syncPartner.bitmapRect.width() * 0.5f;
			float madeToHeight = syncPartner.bitmapRect.height() * 0.5f;
			// For a non-default orientation, the origin moves to the image center, the canvas is
			// mirrored and rotated there, and then it steps back by half the raw bitmap size. For
			// transposed cases the halves of bitmapRect are swapped back, because bitmapRect
			// already holds the rotated size.
			if (ImageOrientation.hasNonDefaultOrientation(madetoOrientation))
			{
				canvas.translate(imageRect.centerX(), imageRect.centerY());
				if (ImageOrientation.isMirrored(madetoOrientation))
					canvas.scale(-1f, 1f);
				float rotation = ImageOrientation.orientationToDegrees(madetoOrientation);
				canvas.rotate(rotation);
				if (ImageOrientation.isTransposed(madetoOrientation))
					canvas.translate(-madeToHeight, -madeToWidth);
				else
					canvas.translate(-madeToWidth, -madeToHeight);
			}
			else
			{
				canvas.translate(imageRect.centerX() - madeToWidth, imageRect.centerY() - madeToHeight);
			}
			BitmapUtils.drawBitmap(canvas, syncPartner.bitmapSource.getBitmap(), 0, 0, bitmapPaint, true);
		}
		else
		{
			if (ImageOrientation.hasNonDefaultOrientation(orientation))
			{
				float madeToWidth = bitmapRect.width() * 0.5f;
				float madeToHeight = bitmapRect.height() * 0.5f;
				canvas.translate(imageRect.centerX(), imageRect.centerY());
				if (ImageOrientation.isMirrored(orientation))
					canvas.scale(-1f, 1f);
				float rotation = ImageOrientation.orientationToDegrees(orientation);
				canvas.rotate(rotation);
				if (ImageOrientation.isTransposed(orientation))
					canvas.translate(-madeToHeight, -madeToWidth);
				else
					canvas.translate(-madeToWidth, -madeToHeight);
			}
			else
			{
				canvas.translate(imageRect.left, imageRect.top);
			}
			BitmapUtils.drawBitmap(canvas, bitmapSource.getBitmap(), 0, 0, bitmapPaint, true);
		}
		bitmapPaint.setFilterBitmap(true);
		canvas.restore();

		if (text != null && !text.isEmpty())
		{
			float labelWidth = textBounds.width();
			float labelHeight = textBounds.height();
			// The caption is centered horizontally and sits labelMargin plus labelPadding above
			// the bottom edge, on a half-transparent rounded box.
			float textX = width / 2f - labelWidth / 2f;
			float textY = height - labelMargin - labelPadding - labelHeight;

			labelRect.left = textX - labelPadding;
			labelRect.top = textY - labelPadding;
			labelRect.right = textX + labelWidth + labelPadding;
			labelRect.bottom = textY + labelHeight + labelPadding;

			textPaint.setColor(0x80000000);
			canvas.drawRoundRect(labelRect, labelCornerRadius, labelCornerRadius, textPaint);

			textPaint.setColor(0xffffffff);
			// textBounds is measured from the text origin, with its top negative. Subtracting left
			// and top puts the glyphs' top-left corner at (textX, textY).
			canvas.drawText(text, textX - textBounds.left, textY - textBounds.top, textPaint);
		}

		if (showingInfo)
		{
			// Shows the displayed size and the zoom, for example "4000 x 3000 - 25%" at a quarter
			// scale.
			String msg = bitmapRect.width() + " x " + bitmapRect.height() + " - " + zoomPercent + "%";
			drawInfoLabel(canvas, width, msg);
		}
		canvas.restore();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// After a size change, minScale is recomputed for the new size and scale is clamped to it.
		// The center is then re-clamped for the new margins, and the result is pushed to the
		// partner.
		if (changed)
		{
			this.minScale = getMinimumValueOfScale();
			float minScale = this.minScale;
			float maxScale = this.maxScale;
			this.scale = Math.min(Math.max(this.scale, minScale), maxScale);

			PointF offset = this.panOffset;
			this.setCenter(offset.x, offset.y);

			syncWithPartner();
		}
	}

	/**
	 * Returns true for any second-pointer event on a view that has a bitmap and is not already
	 * pinching. It does so even when the fingers are too close to start a pinch, in which case the
	 * drag continues.
	 */
	private boolean beginPinch(MotionEvent event)
	{
		if (!hasBitmap())
			return false;
		if (touchMode == MODE_PINCH)
			return false;
		pinchStartDistance = this.pointerDistance(event);
		if (pinchStartDistance > multiTouchMinDistance)
		{
			this.midpoint(pinchFocusScreen, event);
			PointF focus = this.pinchFocusImage;
			PointF point = this.pinchFocusScreen;
			// Converts the screen midpoint to bitmap coordinates with the same formula as the
			// touch handlers: divide by scale, then subtract imageRect's origin.
			focus.x = point.x / scale - imageRect.left;
			focus.y = point.y / scale - imageRect.top;
			// pinchStartScale is not set here; beginDrag set it at the last down or pointer-up.
			pinchStartOffset.set(this.panOffset);
			touchMode = MODE_PINCH;
		}
		return true;
	}

	/**
	 * Returns 0 when reading the second pointer throws IllegalArgumentException. A spacing of 0
	 * does not exceed multiTouchMinDistance, so no pinch starts or updates.
	 */
	private float pointerDistance(MotionEvent event)
	{
		float distance;
		try
		{
			float dx = event.getX(0) - event.getX(1);
			float dy = event.getY(0) - event.getY(1);
			distance = (float)Math.sqrt(dx * dx + dy * dy);
		}
		catch (IllegalArgumentException exception)
		{
			exception.printStackTrace();
			distance = 0f;
		}
		return distance;
	}

	private void midpoint(PointF result, MotionEvent event)
	{
		float x = (event.getX(0) + event.getX(1)) / 2.0f;
		float y = (event.getY(0) + event.getY(1)) / 2.0f;
		result.set(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// A view flagged by its partner declines new gestures, unless the partner is
				// flagged too. In that case it clears its own flag and goes on.
				if (partnerTouching)
				{
					if (!syncPartner.partnerTouching)
						return false;
					partnerTouching = false;
				}
				// Both views show the info label while either one is touched.
				showingInfo = true;
				if (syncPartner != null)
					syncPartner.showingInfo = showingInfo;
				// Returning true claims the gesture, so later events of the stream reach this
				// view.
				if (onTouchDown(event))
					return true;
				break;

			case MotionEvent.ACTION_UP:
				showingInfo = false;
				if (syncPartner != null)
					syncPartner.showingInfo = showingInfo;
				if (onTouchUp(event))
					return true;
				break;

			case MotionEvent.ACTION_MOVE:
				// Moves are refused while the partner holds a gesture.
				if (partnerTouching)
					return false;
				if (onTouchMove(event))
					return true;
				break;

			case MotionEvent.ACTION_CANCEL:
				showingInfo = false;
				if (syncPartner != null)
					syncPartner.showingInfo = showingInfo;
				if (onTouchCancel(event))
					return true;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (partnerTouching)
					return false;
				if (beginPinch(event))
					return true;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (onPointerUp(event))
					return true;
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Starts a drag from the touched bitmap point and flags the partner, which then refuses its
	 * own gestures until onTouchEnd.
	 */
	private boolean onTouchDown(MotionEvent event)
	{
		if (!hasBitmap())
			return false;

		float startX = event.getX();
		float startY = event.getY();
		float z = scale;
		// Maps screen to bitmap: x / scale gives canvas units, and subtracting imageRect.left
		// gives bitmap pixels. At scale 2 with imageRect.left 100, a touch at x 400 maps to 100.
		float localX = startX / z - imageRect.left;
		float localY = startY / z - imageRect.top;
		{
			beginDrag(localX, localY, startX, startY);
			if (syncPartner != null)
				syncPartner.partnerTouching = true;
		}
		return true;
	}

	/**
	 * Also snapshots scale and panOffset as the pinch base, so a pinch that follows grows from the
	 * scale at this moment.
	 */
	private void beginDrag(float localX, float localY, float screenX, float screenY)
	{
		downPoint.set(localX, localY);
		currentPoint.set(screenX, screenY);
		dragStart.set(downPoint);
		pinchStartScale = scale;
		pinchStartOffset.set(this.panOffset);
		touchMode = MODE_DRAG;
	}

	private boolean onTouchMove(MotionEvent event)
	{
		if (!hasBitmap())
			return false;
		float x = event.getX();
		float y = event.getY();
		float z = scale;
		float localX = x / z - imageRect.left;
		float localY = y / z - imageRect.top;
		int mode = touchMode;
		if (mode == MODE_DRAG)
		{
			dragBy(localX, localY);
			return true;
		}
		else if (mode == MODE_PINCH)
		{
			scalePinch(event);
			return true;
		}
		// Moves are not consumed when no gesture is active.
		return false;
	}
	/**
	 * Clamps a requested center so the image edges cannot come inside the knobRadius inset. The
	 * center must stay at least half the inset view size, in bitmap pixels, from each bitmap edge.
	 * For a 1040-wide view, knobRadius 20, scale 1 and a 2000-wide bitmap, x is clamped to
	 * 500..1500. Returns whether panOffset changed.
	 */
	private boolean setCenter(float centerX, float centerY)
	{
		float x, y;
		int width = getWidth();
		int height = getHeight();
		if (width > 0 && height > 0)
		{
			float marginX = (float) (width - 2 * knobRadius) / 2f;
			float marginY = (float) (height - 2 * knobRadius) / 2f;
			float minX = (float) bitmapRect.left + marginX / scale;
			float maxX = (float) bitmapRect.right - marginX / scale;
			float minY = (float) bitmapRect.top + marginY / scale;
			float maxY = (float) bitmapRect.bottom - marginY / scale;

			// no room to pan: keep the image centered
			if(minX >= maxX)
				x = (float) (bitmapRect.left + bitmapRect.right)*0.5f;
			else
				x = Math.min(Math.max(centerX, minX), maxX);

			if(minY >= maxY)
				y = (float) (bitmapRect.top + bitmapRect.bottom)*0.5f;
			else
				y = Math.min(Math.max(centerY, minY), maxY);
		}
		else
		{
			// With no view size yet, the bitmap is simply centered.
			x = (bitmapRect.left + bitmapRect.right)*0.5f;
			y = (bitmapRect.top + bitmapRect.bottom)*0.5f;
		}

		if (x != panOffset.x || y != panOffset.y)
		{
			panOffset.x = x;
			panOffset.y = y;
			return true;
		}
		return false;
	}

	/**
	 * x and y are the bitmap point now under the finger, computed with the current imageRect. The
	 * center moves by the gap back to downPoint, and refreshVisibleSize shifts imageRect at once,
	 * so downPoint stays under the finger. Example: downPoint 100, finger moved 20 px right at
	 * scale 2, giving point 110, so the center moves by -10.
	 */
	private boolean dragBy(float x, float y)
	{
		float nx = downPoint.x - x;
		float ny = downPoint.y - y;
		boolean shifted = setCenter(panOffset.x + nx, panOffset.y + ny);
		if (shifted)
		{
			refreshVisibleSize();
			scheduleRedraw();
			syncWithPartner();
		}
		return true;
	}

	private boolean onTouchUp(MotionEvent event)
	{
		return onTouchEnd(event);
	}

	private boolean onTouchCancel(MotionEvent event)
	{
		return onTouchEnd(event);
	}

	/**
	 * Shared by up and cancel. It ends any gesture and clears the partner's flag so the partner
	 * accepts touches again.
	 */
	private boolean onTouchEnd(MotionEvent event)
	{
		touchMode = MODE_NONE;
		scheduleRedraw();
		if (syncPartner != null)
		{
			syncPartner.partnerTouching = false;
			syncPartner.scheduleRedraw();
		}
		return true;
	}

	/**
	 * Restarts a drag from the finger that remains and leaves pinch mode. downPoint is reset to
	 * that finger, so the image does not jump.
	 */
	private boolean onPointerUp(MotionEvent event)
	{
		final int action = event.getAction();
		// Index of the pointer going up, taken from the action bits.
		int idx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		// continue dragging with the pointer that stays down
		if (idx == 0)
			idx = 1;
		else
			idx = 0;
		float x = event.getX(idx);
		float y = event.getY(idx);
		float z = scale;
		float localX = x / z - imageRect.left;
		float localY = y / z - imageRect.top;
		beginDrag(localX, localY, x, y);

		scheduleRedraw();
		return true;
	}

	/**
	 * The new scale is the drag-start scale times the ratio of the current finger spacing to the
	 * spacing at pinch start, clamped to minScale..maxScale. The new center simplifies to focus -
	 * (focus - startCenter) / ratio, which pulls the center toward the pinch point as zoom rises.
	 * For example, start center 500, focus 700 and ratio 2 give a center of 600.
	 */
	private boolean scalePinch(MotionEvent event)
	{
		float currentDistance = pointerDistance(event);
		if (currentDistance > multiTouchMinDistance)
		{
			float ratio = currentDistance / pinchStartDistance;
			float offsetX = pinchStartOffset.x;
			float offsetY = pinchStartOffset.y;
			float dx = offsetX - ((pinchFocusImage.x - offsetX) / ratio + offsetX - pinchFocusImage.x);
			float dy = offsetY - ((pinchFocusImage.y - offsetY) / ratio + offsetY - pinchFocusImage.y);
			float currentScale = pinchStartScale * ratio;
			currentScale = Math.min(Math.max(currentScale, minScale), maxScale);
			// At a clamp limit the scale stops changing, and the center is left as it is as well.
			if (currentScale != scale)
			{
				scale = currentScale;
				this.setCenter(dx, dy);
				this.scheduleRedraw();
				this.syncWithPartner();
			}
		}
		return true;
	}

	/**
	 * Fits the bitmap inside the view, less knobRadius on each side, and centers it. Without
	 * withScaleUp the fit scale is capped at 1, so small images are not enlarged. For example, a
	 * 1000x800 inner area and a 4000x3000 bitmap give min(0.25, 0.267) = 0.25, which is then
	 * clamped to minScale..maxScale. With no size yet, it sets scale to 1 and returns false.
	 */
	private boolean fitToView(boolean withScaleUp)
	{
		int vw = getWidth() - knobRadius * 2;
		int vh = getHeight() - knobRadius * 2;
		int bw = bitmapRect.width();
		int bh = bitmapRect.height();
		if (vw > 0 && vh > 0 && bw > 0 && bh > 0)
		{
			float widthScale = vw / (float)bw;
			float heightScale = vh / (float)bh;
			float idealScale = Math.min(widthScale, heightScale);
			if (withScaleUp)
				scale = Math.min(Math.max(idealScale, minScale), maxScale);
			else
				scale = Math.min(Math.max(idealScale > 1.0f ? 1.0f : idealScale, minScale), maxScale);
			setCenter(bitmapRect.centerX(), bitmapRect.centerY());
			syncWithPartner();
		}
		else
		{
			scale = 1f;
			setCenter(bitmapRect.centerX(), bitmapRect.centerY());
			syncWithPartner();
			return false;
		}
		return true;
	}

	/**
	 * 计算将图片最小范围填充view的缩放值
	 */
	private float getMinimumValueOfScale()
	{
		// The image may shrink until its limiting side covers half the view. For a 1000x800 view
		// and a 4000x2000 image, this gives min(500/4000, 400/2000) = 0.125. The result lies
		// between 0.01 and 1, and is 1 while any size is zero.
		float viewHalfWidth = (float) this.getWidth() / 2.0f;
		float viewHalfHeight = (float) this.getHeight() / 2.0f;
		float imageWidth = (float) bitmapRect.width();
		float imageHeight = (float) bitmapRect.height();

		if (viewHalfWidth <= 0 || viewHalfHeight <= 0 || imageWidth <= 0 || imageHeight <= 0)
			return 1f;

		float widthScale = viewHalfWidth / imageWidth;
		float heightScale = viewHalfHeight / imageHeight;
		float fitScale = Math.min(widthScale, heightScale);
		// 限制最小缩放比例为0.01
		float minValue = Math.max(fitScale, 0.01f);
		return Math.min(minValue, 1f);
	}

	/**
	 * Places the bitmap in scaled canvas units so that panOffset falls at the view center: left =
	 * (viewWidth / scale) / 2 - panOffset.x. For example, a 1000-wide view at scale 2 with center
	 * 600 gives left -350. zoomPercent changes only when the rect moves.
	 */
	private void updateVisibleSize(int viewWidth, int viewHeight)
	{
		visibleWidth = (float)viewWidth / scale;
		visibleHeight = (float)viewHeight / scale;

		viewRect.left = visibleWidth / 2f - panOffset.x;
		viewRect.top = visibleHeight / 2f - panOffset.y;
		viewRect.right = viewRect.left + bitmapRect.width();
		viewRect.bottom = viewRect.top + bitmapRect.height();

		if (viewRect.left != imageRect.left || viewRect.top != imageRect.top || viewRect.right != imageRect.right || viewRect.bottom != imageRect.bottom)
		{
			imageRect.set(viewRect);
			int percent = Math.round(scale * 100);
			if (percent != zoomPercent)
				zoomPercent = percent;
		}
	}

	/**
	 * Draws the message on a half-transparent bar at the top, centered horizontally, with padding
	 * of a fifth of the font height on each side. The baseline sits paddingY below the top, minus
	 * the ascent.
	 */
	private void drawInfoLabel(Canvas canvas, int width, String msg)
	{
		float centerX, centerY;

		// 绘制背景
		{
			float textWidth = infoPaint.measureText(msg);
			float paddingX = 0.2f * (infoPaint.descent() - infoPaint.ascent());
			float paddingY = paddingX;
			float left = 0;
			float right = textWidth + paddingX * 2;
			float bottom = (infoPaint.descent() - infoPaint.ascent()) + paddingY * 2;

			// center horizontal
			left = (width - right) / 2;
			infoPaint.setColor(0x80000000);
			canvas.drawRect(left, 0, left + right, bottom, infoPaint);
			infoPaint.setColor(0xffffffff);

			centerX = left + paddingX;
			centerY = paddingY - infoPaint.ascent();
		}
		canvas.drawText(msg, centerX, centerY, infoPaint);
	}

	public boolean getSyncEnabled()
	{
		return syncEnabled;
	}

	public void setBitmap(Bitmap bitmap)
	{
		setImage(bitmap, 0);
	}

	/**
	 * Measures the caption once here with textPaint, and onDraw reuses textBounds.
	 */
	public void setText(String text)
	{
		this.text = text;
		this.textPaint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
	}

	public void setSyncEnabled(boolean syncEnabled)
	{
		this.syncEnabled = syncEnabled;
	}

	/**
	 * Shares its lock with onDraw, so a draw never runs between recycling the old bitmap and
	 * resetting the rects. If the partner's image is already fitted, this view copies the
	 * partner's scale and relative center and skips its own fit; otherwise the fit runs on the
	 * next draw. postInvalidate lets this be called off the UI thread.
	 */
	public synchronized void setImage(Bitmap bitmap, int orientation)
	{
		this.bitmapSource.recycle();
		this.bitmapSource.setBitmap(bitmap);
		this.orientation = orientation;
		this.resetBitmapRect();

		if(syncPartner != null && syncPartner.bitmapSource.hasBitmap() && !syncPartner.pendingFit)
		{
			this.pendingFit = false;

			// apply scale
			this.scale = Math.max(this.minScale, Math.min(syncPartner.scale, this.maxScale));

			// apply offset
			float deltaX = syncPartner.panOffset.x - syncPartner.bitmapRect.centerX();
			float deltaY = syncPartner.panOffset.y - syncPartner.bitmapRect.centerY();
			float offsetX = this.bitmapRect.centerX() + deltaX;
			float offsetY = this.bitmapRect.centerY() + deltaY;
			this.setCenter(offsetX, offsetY);
		}

		postInvalidate();
	}

	/**
	 * Takes the same lock as onDraw, so the bitmap is not recycled in the middle of a draw.
	 */
	public void releaseBitmap()
	{
		synchronized (this)
		{
			this.bitmapSource.recycle();
		}
	}

	/**
	 * Links the two views to each other; linking a view to itself is ignored.
	 */
	public void setSyncPartner(SyncedPhotoView second)
	{
		if(second != this)
		{
			this.syncPartner = second;
			second.syncPartner = this;
		}
	}

	public void setSyncOverlayEnabled(boolean enabled)
	{
		// Redraws only when the flag actually changes.
		if(this.syncOverlayEnabled != enabled)
		{
			this.syncOverlayEnabled = enabled;
			this.postInvalidate();
		}
	}
}
