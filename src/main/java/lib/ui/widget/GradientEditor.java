package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import app.res.LocaleManager;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class GradientEditor extends View {
    /**
     * Equal positions compare as 0. Collections.sort is stable, so stops that share a position
     * keep their order in the stops array.
     */
    private static class StopComparator implements Comparator<ColorStop> {
        @Override
        public int compare(ColorStop colorStop, ColorStop colorStop2) {
            float f = colorStop.position;
            float f2 = colorStop2.position;
            if (f > f2) {
                return 1;
            }
            return f < f2 ? -1 : 0;
        }
    }

    private static final int MAX_STOPS = 8;
    private final Rect bounds;
    private LinearGradient gradient = null;
    private int gradientWidth;
    private OnStopChangeListener listener;
    private float[] positions;
    private final Paint pt1;
    private final Paint pt2;
    private int[] colors;
    private final Paint pt3;
    private final PointF dragPoint = new PointF();
    private final ArrayList<ColorStop> sortedStops = new ArrayList<>(MAX_STOPS);
    /**
     * Stops are kept in insertion order. Indices passed to removeStop, setStopColor and
     * onStopTapped refer to this array, not to the position-sorted order seen through getColors
     * and getPositions.
     */
    private final ColorStop[] stops = new ColorStop[MAX_STOPS];
    // -1: nothing selected, 1000: the gradient track is touched, otherwise the index of the dragged stop
    private int selectedIndex = -1;
    private boolean deleteArmed;
    private final PointF grabOffset = new PointF();
    private final PointF touchDownPoint = new PointF();
    private int stopCount;
    private final StopComparator stopComparator = new StopComparator();
    private final int knobRadius;
    private final int knobInnerColor;
    private final int knobOuterColor;
    private final int knobStrokeWidth;
    private final int horizontalPadding;
    private final int trackInset;
    private final int trackTop;
    private final int trackHeight;
    private final int trackLeft;
    private final int trackBottom;
    private final int knobGap;
    private final int stripTop;
    private final int stripHeight;
    private final String labelText;
    private final int textColor;
    private final int highlightTextColor;
    private final int accentColor;

    private static class ColorStop {
        int color;
        float position;
    }

    public interface OnStopChangeListener {
        void onStopsChanged(int stopCount, boolean canAdd);

        void onStopTapped(int stopIndex, int color);
    }

    public GradientEditor(Context context) {
        super(context);
        bounds = new Rect();
        setBackground(LocaleManager.createStringDrawable(getContext(), null));
        Context context2 = getContext();
        knobRadius = LocaleManager.getDimensionSize(context2, R.dimen.photo_view_knob_radius);
        knobInnerColor = LocaleManager.getColorCompat(context2, R.color.knob_in);
        knobOuterColor = LocaleManager.getColorCompat(context2, R.color.knob_out);
        knobStrokeWidth = LocaleManager.getDensityClass(context2);
        int dpToPx = LocaleManager.dpToPx(context2, 4);
        horizontalPadding = dpToPx;
        // Track width is getWidth() minus this inset. It leaves a knob radius plus padding on each
        // side, so knobs at positions 0 and 1 stay fully visible.
        trackInset = (knobRadius + dpToPx) * 2;
        trackTop = dpToPx;
        int dpToPx2 = LocaleManager.dpToPx(context2, 56);
        trackHeight = dpToPx2;
        trackLeft = dpToPx + knobRadius;
        trackBottom = dpToPx + dpToPx2;
        knobGap = LocaleManager.dpToPx(context2, 8);
        // The strip starts below the track, both knob rows (two diameters and two gaps) and
        // another 32dp of spacing.
        stripTop = trackBottom + (knobRadius * 4) + (knobGap * 2) + LocaleManager.dpToPx(context2, 32);
        stripHeight = LocaleManager.dpToPx(context2, 48);
        labelText = LocaleManager.getString2(context2, 145);
        textColor = LocaleManager.getDialogStyleFromAttr(context2, android.R.attr.textColorPrimary);
        highlightTextColor = -1;
        accentColor = LocaleManager.getDialogStyleFromAttr(context2, R.attr.colorAccent);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(LocaleManager.toPixels(context2, 1.0f));
        pt1 = paint;
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(false);
        paint2.setFilterBitmap(true);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setStrokeJoin(Paint.Join.ROUND);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        pt2 = paint2;
        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setDither(false);
        paint3.setFilterBitmap(true);
        paint3.setStyle(Paint.Style.FILL);
        paint3.setStrokeJoin(Paint.Join.ROUND);
        paint3.setStrokeCap(Paint.Cap.ROUND);
        paint3.setTextSize((float) LocaleManager.getDimensionSize(context2, R.dimen.base_text_size));
        pt3 = paint3;
        for (int i = 0; i < MAX_STOPS; i++) {
            stops[i] = new ColorStop();
        }
        // default gradient: white to black
        stops[0].color = -1;
        stops[0].position = 0.0f;
        stops[1].color = -16777216;
        stops[1].position = 1.0f;
        stopCount = 2;
        rebuildArrays();
    }

    private void notifyListener() {
        if (listener != null) {
            try {
                // canAdd is false once MAX_STOPS is reached, because addStop then does nothing.
                listener.onStopsChanged(stopCount, stopCount < MAX_STOPS);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the position-sorted colors and positions that LinearGradient needs. Call it after
     * any change to a stop's color or position.
     */
    private void rebuildArrays() {
        sortedStops.clear();
        int i = 0;
        for (int i2 = 0; i2 < stopCount; i2++) {
            sortedStops.add(stops[i2]);
        }
        Collections.sort(sortedStops, stopComparator);
        int size = sortedStops.size();
        // The arrays are reused while the stop count stays the same, so arrays returned earlier by
        // getColors or getPositions are overwritten in place.
        if (colors == null || colors.length != size) {
            colors = new int[size];
            positions = new float[size];
        }
        for (ColorStop colorStop : sortedStops) {
            colors[i] = colorStop.color;
            positions[i] = colorStop.position;
            i++;
        }
        // Dropping the shader makes onDraw build a new one from the updated arrays.
        gradient = null;
    }

    public void setListener(OnStopChangeListener onStopChangeListener) {
        listener = onStopChangeListener;
    }

    /**
     * Sorted by position, so an index here can differ from the stop's index.
     */
    public float[] getPositions() {
        return positions;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // While the track is touched, this reports no horizontal scrolling so a scrolling parent
        // leaves the gesture alone.
        return this.selectedIndex != 1000;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int i2 = width - this.trackInset;
        // The shader is cached and rebuilt only after rebuildArrays or when the view width changes
        // the track width.
        if (this.gradient == null || this.gradientWidth != i2) {
            this.gradientWidth = i2;
            this.gradient = new LinearGradient((float) this.trackLeft, 0.0f, (float) (this.trackLeft + this.gradientWidth), 0.0f, this.colors, this.positions, Shader.TileMode.CLAMP);
        }
        this.pt1.setShader(this.gradient);
        this.pt1.setStyle(Paint.Style.FILL);
        this.pt1.setColor(-1);
        canvas.drawRect((float) this.trackLeft, (float) this.trackTop, (float) (this.trackLeft + i2), (float) (this.trackTop + this.trackHeight), this.pt1);
        // The shader must be cleared, or the border would be stroked with the gradient too.
        this.pt1.setShader(null);
        this.pt1.setStyle(Paint.Style.STROKE);
        this.pt1.setColor(-2139062144);
        canvas.drawRect((float) this.trackLeft, (float) this.trackTop, (float) (this.trackLeft + i2), (float) (this.trackTop + this.trackHeight), this.pt1);
        float f = (float) (this.trackBottom + this.knobGap + this.knobRadius);
        int i3 = 0;
        while (i3 < stopCount) {
            float f2;
            float f3;
            // The dragged knob follows the finger. It is clamped horizontally to the track and
            // vertically between the first knob row and the bottom of the strip.
            if (i3 == this.selectedIndex) {
                f2 = this.dragPoint.x;
                if (f2 < ((float) this.trackLeft)) {
                    f2 = (float) this.trackLeft;
                }
                if (f2 > ((float) (this.trackLeft + i2))) {
                    f2 = (float) (this.trackLeft + i2);
                }
                f3 = this.dragPoint.y;
                if (f3 < f) {
                    f3 = f;
                }
                if (f3 > ((float) (this.stripTop + this.stripHeight - this.knobRadius))) {
                    f3 = (float) (this.stripTop + this.stripHeight - this.knobRadius);
                }
            } else {
                f2 = ((float) this.trackLeft) + (((float) i2) * this.stops[i3].position);
                // stops from the fifth on are drawn in a second row of knobs
                if (i3 >= 4) {
                    f3 = this.knobRadius * 2 + this.knobGap + f;
                } else {
                    f3 = f;
                }
            }
            this.pt2.setColor(this.knobInnerColor);
            this.pt2.setStyle(Paint.Style.FILL);
            canvas.drawCircle(f2, f3, (float) this.knobRadius, this.pt2);
            this.pt2.setColor(this.knobOuterColor);
            this.pt2.setStyle(Paint.Style.STROKE);
            this.pt2.setStrokeWidth((float) this.knobStrokeWidth);
            canvas.drawCircle(f2, f3, (float) this.knobRadius, this.pt2);
            // The stem runs from the track bottom to the top of the knob.
            canvas.drawLine(f2, (float) this.trackBottom, f2, f3 - this.knobRadius, this.pt2);
            i3++;
        }
        if (this.deleteArmed) {
            this.pt3.setColor(this.accentColor);
            canvas.drawRect(0.0f, (float) this.stripTop, (float) width, (float) (this.stripTop + this.stripHeight), this.pt3);
        }
        this.pt3.getTextBounds(this.labelText, 0, this.labelText.length(), this.bounds);
        // The label is centered, or starts at the padding when it is too wide. Subtracting
        // bounds.left aligns the glyphs rather than the text origin.
        f = this.bounds.width() > width - (this.horizontalPadding * 2) ? (float) this.horizontalPadding : ((float) (width - this.bounds.width())) / 2.0f;
        f -= (float) this.bounds.left;
        // bounds.top is negative relative to the baseline, so subtracting it turns a centered box
        // into a baseline offset.
        float f4 = ((float) (this.stripHeight - this.bounds.height())) / 2.0f - ((float) this.bounds.top);
        this.pt3.setColor(this.deleteArmed ? this.highlightTextColor : this.textColor);
        canvas.drawText(this.labelText, f, f4 + ((float) this.stripTop), this.pt3);
    }

    @Override
    protected void onMeasure(int i, int i2) {
        // Height always covers everything down to the bottom of the strip.
        setMeasuredDimension(ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), i), ViewUtils.resolveMeasuredSize(this.stripTop + this.stripHeight, i2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        // 0 to 3 are ACTION_DOWN, ACTION_UP, ACTION_MOVE and ACTION_CANCEL. Every event is
        // consumed, whatever the handlers return.
        switch (motionEvent.getActionMasked()) {
            case 0:
                onTouchDown(x, y);
                return true;
            case 1:
                onTouchUp(x, y);
                return true;
            case 2:
                onTouchMove(x, y);
                return true;
            case 3:
                onTouchCancel(x, y);
                return true;
            default:
                return true;
        }
    }

    public void removeStop(int i) {
        // At least two stops must remain. Out-of-range indices are ignored.
        if (stopCount > 2 && i >= 0 && i < stopCount) {
            // Later stops shift down one slot, so their relative order is kept.
            while (i < stopCount - 1) {
                stops[i].color = stops[i + 1].color;
                stops[i].position = stops[i + 1].position;
                i++;
            }
            stopCount--;
            rebuildArrays();
            postInvalidate();
            notifyListener();
        }
    }

    public void setStops(int[] iArr, float[] fArr) {
        // Null, mismatched or single-entry input resets to the default gradient. Entries past
        // MAX_STOPS are dropped, and positions are taken as given because rebuildArrays sorts
        // them.
        if (iArr != null && fArr != null && iArr.length == fArr.length && iArr.length >= 2) {
            stopCount = Math.min(iArr.length, MAX_STOPS);
            for (int i = 0; i < stopCount; i++) {
                stops[i].color = iArr[i];
                stops[i].position = fArr[i];
            }
        } else {
            stops[0].color = -1;
            stops[0].position = 0.0f;
            stops[1].color = -16777216;
            stops[1].position = 1.0f;
            stopCount = 2;
        }
        rebuildArrays();
        postInvalidate();
        notifyListener();
    }

    public void setStopColor(int i, int i2) {
        if (i >= 0 && i < stopCount) {
            stops[i].color = i2;
            // The stop count is unchanged, so the listener is not notified.
            rebuildArrays();
            postInvalidate();
        }
    }

    public void addStop(int i) {
        if (stopCount >= 2 && stopCount < MAX_STOPS) {
            // the new stop goes into the middle of the widest gap between existing stops
            float f = 0.5f;
            int length = positions.length;
            float f2 = 0.0f;
            // The gaps from 0 to the first stop and from the last stop to 1 are included. For
            // positions {0, 0.3, 1} the gaps are 0, 0.3, 0.7 and 0, so the new stop lands at 0.65.
            // On ties the first widest gap wins.
            for (int i2 = 0; i2 <= length; i2++) {
                float f4 = i2 < 1 ? 0.0f : positions[i2 - 1];
                float f5 = i2 >= length ? 1.0f : positions[i2];
                float abs = Math.abs(f4 - f5);
                if (abs > f2) {
                    f = (f4 + f5) / 2.0f;
                    f2 = abs;
                }
            }
            // The new stop is appended, so its index equals the previous stopCount.
            stops[stopCount].color = i;
            stops[stopCount].position = f;
            stopCount++;
            rebuildArrays();
            postInvalidate();
            notifyListener();
        }
    }

    public int[] getColors() {
        return this.colors;
    }

    public boolean onTouchDown(float f, float f2) {
        this.touchDownPoint.set(f, f2);
        this.selectedIndex = -1;
        this.deleteArmed = false;
        float width = (float) (getWidth() - this.trackInset);
        // Any touch inside the track's vertical band selects the track, whatever the x coordinate.
        if (f2 > ((float) this.trackTop) && f2 < ((float) (this.trackTop + this.trackHeight))) {
            this.selectedIndex = 1000;
            return true;
        }
        float knobRow = (float) (this.trackBottom + this.knobGap + this.knobRadius);
        int bestIndex = -1;
        float bestX = 0.0f;
        float bestY = 0.0f;
        float offsetX = 0.0f;
        float offsetY = 0.0f;
        float bestDistance = 0.0f;
        for (int i = 0; i < stopCount; i++) {
            float knobX = this.trackLeft + this.stops[i].position * width;
            float knobY;
            if (i >= 4) {
                knobY = this.knobRadius * 2 + this.knobGap + knobRow;
            } else {
                knobY = knobRow;
            }
            float dx = knobX - f;
            float dy = knobY - f2;
            float absDx = Math.abs(dx);
            float absDy = Math.abs(dy);
            // A hit is a square of half-width knobRadius around the knob. If several knobs
            // overlap, the one closest horizontally wins.
            if (absDx < this.knobRadius && absDy < this.knobRadius && (bestIndex < 0 || absDx < bestDistance)) {
                bestIndex = i;
                bestY = knobY;
                bestX = knobX;
                offsetX = dx;
                offsetY = dy;
                bestDistance = absDx;
            }
        }
        if (bestIndex >= 0) {
            this.selectedIndex = bestIndex;
            this.dragPoint.set(bestX, bestY);
            // The offset from finger to knob center is kept so the knob does not jump under the
            // finger when the drag starts.
            this.grabOffset.set(offsetX, offsetY);
            return true;
        }
        return false;
    }

    public boolean onTouchUp(float f, float f2) {
        int i;
        if (this.selectedIndex == 1000) {
            float width = (float) (getWidth() - this.trackInset);
            i = -1;
            float f3 = 0.0f;
            for (int i2 = 0; i2 < stopCount; i2++) {
                // The tapped knob is matched by the release x against knob x only. The knob row
                // does not matter.
                float abs = Math.abs(((float) this.trackLeft) + (this.stops[i2].position * width) - f);
                if (abs < ((float) this.knobRadius) && (i < 0 || abs < f3)) {
                    i = i2;
                    f3 = abs;
                }
            }
            if (i >= 0) {
                try {
                    this.listener.onStopTapped(i, this.stops[i].color);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            this.selectedIndex = -1;
            return true;
        } else if (this.selectedIndex == -1) {
            return false;
        } else {
            // A stop is removed only if the last move left the knob over the strip. Otherwise it
            // keeps the position set while dragging.
            if (this.deleteArmed) {
                removeStop(this.selectedIndex);
                this.deleteArmed = false;
            }
            this.selectedIndex = -1;
            postInvalidate();
            return true;
        }
    }

    public boolean onTouchMove(float f, float f2) {
        if (this.selectedIndex == 1000) {
            return true;
        }
        if (this.selectedIndex == -1) {
            return false;
        }
        float width = (float) getWidth();
        float f3 = width - ((float) this.trackInset);
        PointF pointF = this.dragPoint;
        PointF pointF2 = this.grabOffset;
        // Removal is never armed with two stops, matching the lower bound in removeStop.
        boolean z = true;
        pointF.set(f + pointF2.x, f2 + pointF2.y);
        // For example, with trackLeft 30, a track width of 300 and a knob at x 180, the position
        // is (180 - 30) / 300 = 0.5. Positions past either end clamp to 0 or 1.
        this.stops[this.selectedIndex].position = Math.min(Math.max(0.0f, (this.dragPoint.x - ((float) this.trackLeft)) / f3), 1.0f);
        // dragging a knob onto the strip below arms its removal
        if (stopCount <= 2 || this.dragPoint.x < 0.0f || this.dragPoint.x >= width || this.dragPoint.y < ((float) this.stripTop) || this.dragPoint.y >= ((float) (this.stripTop + this.stripHeight))) {
            z = false;
        }
        this.deleteArmed = z;
        rebuildArrays();
        postInvalidate();
        return true;
    }

    public boolean onTouchCancel(float f, float f2) {
        if (this.selectedIndex == 1000) {
            this.selectedIndex = -1;
            return true;
        } else if (this.selectedIndex == -1) {
            return false;
        } else {
            // A cancel clears the armed removal, so it never deletes a stop. Positions already
            // changed by moves are kept.
            this.deleteArmed = false;
            this.selectedIndex = -1;
            postInvalidate();
            return true;
        }
    }
}
