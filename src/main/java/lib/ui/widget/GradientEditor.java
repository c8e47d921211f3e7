/*
 * Provides a horizontal gradient editor view: a track painted with the current gradient, a knob
 * for each colour stop below it, and a labelled strip further down that removes a knob dropped
 * onto it. The stops live unsorted in a fixed array of eight; rebuildArrays sorts them by position
 * into the colors and positions arrays that feed the cached LinearGradient and addStop's gap
 * search. Touch events run down, move, then up or cancel, sharing selectedIndex, dragPoint,
 * grabOffset and deleteArmed between them. Listener callbacks report stop indices into the
 * unsorted array, not into the sorted output.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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
     * Orders stops by ascending position; because Collections.sort is stable, stops with equal
     * positions keep their array order.
     */
    private static class StopComparator implements Comparator<ColorStop> {
        @Override
        public int compare(ColorStop a, ColorStop b) {
            float positionA = a.position;
            float positionB = b.position;
            if (positionA > positionB) {
                return 1;
            }
            return positionA < positionB ? -1 : 0;
        }
    }

    /**
     * Upper bound on stops; addStop refuses to add past it and setStops silently drops extra
     * entries.
     */
    private static final int MAX_STOPS = 8;
    private final Rect bounds;
    /**
     * Cached shader, set to null by rebuildArrays so that onDraw recreates it from the new colors
     * and positions.
     */
    private LinearGradient gradient = null;
    /**
     * Track width the cached gradient was built for; a resize forces a new gradient even when the
     * stops are unchanged.
     */
    private int gradientWidth;
    private OnStopChangeListener listener;
    /**
     * Sorted positions parallel to colors; these arrays are reused while the stop count is
     * unchanged and replaced when it changes.
     */
    private float[] positions;
    private final Paint trackPaint;
    private final Paint knobPaint;
    private int[] colors;
    private final Paint labelPaint;
    /**
     * Where the dragged knob is drawn: the finger position plus grabOffset, clamped in onDraw.
     */
    private final PointF dragPoint = new PointF();
    private final ArrayList<ColorStop> sortedStops = new ArrayList<>(MAX_STOPS);
    /**
     * Stops in insertion order; only the first stopCount entries are live, and removeStop shifts
     * later ones down to fill the hole.
     */
    private final ColorStop[] stops = new ColorStop[MAX_STOPS];
    // -1: nothing selected, 1000: the gradient track is touched, otherwise the index of the dragged stop
    private int selectedIndex = -1;
    /**
     * True while a dragged knob sits over the bottom strip; onDraw highlights the strip and
     * onTouchUp then deletes the stop.
     */
    private boolean deleteArmed;
    /**
     * Knob centre minus touch point at touch down, so that a knob grabbed off-centre does not jump
     * under the finger.
     */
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
        knobRadius = LocaleManager.getDimensionSize(context, R.dimen.photo_view_knob_radius);
        knobInnerColor = LocaleManager.getColorCompat(context, R.color.knob_in);
        knobOuterColor = LocaleManager.getColorCompat(context, R.color.knob_out);
        knobStrokeWidth = LocaleManager.getDensityClass(context);
        horizontalPadding = LocaleManager.dpToPx(context, 4);
        // The track is inset by one knob radius plus padding on each side so end knobs fit. For
        // example, with radius 10 and padding 4 px on a 300 px view: inset 28, track from x 14 to
        // 286, width 272.
        trackInset = (knobRadius + horizontalPadding) * 2;
        trackTop = horizontalPadding;
        trackHeight = LocaleManager.dpToPx(context, 56);
        trackLeft = horizontalPadding + knobRadius;
        trackBottom = trackTop + trackHeight;
        knobGap = LocaleManager.dpToPx(context, 8);
        // The strip begins below the track, below room for two knob rows (four radii plus two
        // gaps), and below a further 32 dp margin.
        stripTop = trackBottom + (knobRadius * 4) + (knobGap * 2) + LocaleManager.dpToPx(context, 32);
        stripHeight = LocaleManager.dpToPx(context, 48);
        labelText = LocaleManager.getString2(context, 145);
        textColor = LocaleManager.getDialogStyleFromAttr(context, android.R.attr.textColorPrimary);
        highlightTextColor = Color.WHITE;
        accentColor = LocaleManager.getDialogStyleFromAttr(context, R.attr.colorAccent);
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setDither(false);
        trackPaint.setFilterBitmap(true);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(LocaleManager.toPixels(context, 1.0f));
        knobPaint = new Paint();
        knobPaint.setAntiAlias(true);
        knobPaint.setDither(false);
        knobPaint.setFilterBitmap(true);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setStrokeJoin(Paint.Join.ROUND);
        knobPaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setDither(false);
        labelPaint.setFilterBitmap(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setTextSize((float) LocaleManager.getDimensionSize(context, R.dimen.base_text_size));
        for (int i = 0; i < MAX_STOPS; i++) {
            stops[i] = new ColorStop();
        }
        // default gradient: white to black
        stops[0].color = Color.WHITE;
        stops[0].position = 0.0f;
        stops[1].color = Color.BLACK;
        stops[1].position = 1.0f;
        stopCount = 2;
        rebuildArrays();
    }

    /**
     * Passes canAdd as true while fewer than MAX_STOPS stops exist; exceptions thrown by the
     * listener are printed and swallowed, so they never leave the view half updated.
     */
    private void notifyListener() {
        if (listener != null) {
            try {
                listener.onStopsChanged(stopCount, stopCount < MAX_STOPS);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must follow every change to a stop's colour or position, because onDraw and addStop only
     * read the derived arrays and the cached gradient.
     */
    private void rebuildArrays() {
        sortedStops.clear();
        int i = 0;
        for (int stopIndex = 0; stopIndex < stopCount; stopIndex++) {
            sortedStops.add(stops[stopIndex]);
        }
        Collections.sort(sortedStops, stopComparator);
        int size = sortedStops.size();
        // A fresh allocation happens only when the size changes, so arrays already handed out by
        // getColors or getPositions get overwritten in place when the count stays the same.
        if (colors == null || colors.length != size) {
            colors = new int[size];
            positions = new float[size];
        }
        for (ColorStop colorStop : sortedStops) {
            colors[i] = colorStop.color;
            positions[i] = colorStop.position;
            i++;
        }
        gradient = null;
    }

    public void setListener(OnStopChangeListener onStopChangeListener) {
        listener = onStopChangeListener;
    }

    public float[] getPositions() {
        return positions;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reports that the view can scroll horizontally except while a touch that began on the
        // gradient track is active.
        return this.selectedIndex != 1000;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int trackWidth = width - this.trackInset;
        // A new gradient is built only when rebuildArrays has cleared it or the width has changed,
        // which avoids allocating a shader on every frame.
        if (this.gradient == null || this.gradientWidth != trackWidth) {
            this.gradientWidth = trackWidth;
            this.gradient = new LinearGradient((float) this.trackLeft, 0.0f, (float) (this.trackLeft + this.gradientWidth), 0.0f, this.colors, this.positions, Shader.TileMode.CLAMP);
        }
        this.trackPaint.setShader(this.gradient);
        this.trackPaint.setStyle(Paint.Style.FILL);
        this.trackPaint.setColor(Color.WHITE);
        canvas.drawRect((float) this.trackLeft, (float) this.trackTop, (float) (this.trackLeft + trackWidth), (float) (this.trackTop + this.trackHeight), this.trackPaint);
        this.trackPaint.setShader(null);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setColor(-2139062144);
        canvas.drawRect((float) this.trackLeft, (float) this.trackTop, (float) (this.trackLeft + trackWidth), (float) (this.trackTop + this.trackHeight), this.trackPaint);
        float knobRowY = (float) (this.trackBottom + this.knobGap + this.knobRadius);
        int stopIndex = 0;
        while (stopIndex < stopCount) {
            float knobX;
            float knobY;
            // The dragged knob follows dragPoint, held horizontally within the track and
            // vertically between the first knob row and the strip's bottom less one radius, so it
            // can be pulled down onto the strip.
            if (stopIndex == this.selectedIndex) {
                knobX = this.dragPoint.x;
                if (knobX < ((float) this.trackLeft)) {
                    knobX = (float) this.trackLeft;
                }
                if (knobX > ((float) (this.trackLeft + trackWidth))) {
                    knobX = (float) (this.trackLeft + trackWidth);
                }
                knobY = this.dragPoint.y;
                if (knobY < knobRowY) {
                    knobY = knobRowY;
                }
                if (knobY > ((float) (this.stripTop + this.stripHeight - this.knobRadius))) {
                    knobY = (float) (this.stripTop + this.stripHeight - this.knobRadius);
                }
            } else {
                knobX = ((float) this.trackLeft) + (((float) trackWidth) * this.stops[stopIndex].position);
                // stops from the fifth on are drawn in a second row of knobs
                if (stopIndex >= 4) {
                    knobY = this.knobRadius * 2 + this.knobGap + knobRowY;
                } else {
                    knobY = knobRowY;
                }
            }
            this.knobPaint.setColor(this.knobInnerColor);
            this.knobPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(knobX, knobY, (float) this.knobRadius, this.knobPaint);
            this.knobPaint.setColor(this.knobOuterColor);
            this.knobPaint.setStyle(Paint.Style.STROKE);
            this.knobPaint.setStrokeWidth((float) this.knobStrokeWidth);
            canvas.drawCircle(knobX, knobY, (float) this.knobRadius, this.knobPaint);
            // Draws a stem from the track's bottom edge down to the knob's top, marking the stop's
            // place on the gradient.
            canvas.drawLine(knobX, (float) this.trackBottom, knobX, knobY - this.knobRadius, this.knobPaint);
            stopIndex++;
        }
        if (this.deleteArmed) {
            this.labelPaint.setColor(this.accentColor);
            canvas.drawRect(0.0f, (float) this.stripTop, (float) width, (float) (this.stripTop + this.stripHeight), this.labelPaint);
        }
        this.labelPaint.getTextBounds(this.labelText, 0, this.labelText.length(), this.bounds);
        // The label is centred when it fits within the padded width; otherwise it starts at the
        // left padding. Subtracting bounds.left cancels the glyphs' own left bearing.
        float labelX = this.bounds.width() > width - (this.horizontalPadding * 2) ? (float) this.horizontalPadding : ((float) (width - this.bounds.width())) / 2.0f;
        labelX -= (float) this.bounds.left;
        // Centres the text vertically in the strip: bounds.top is negative above the baseline, so
        // subtracting it moves the baseline down by the ascent.
        float labelBaseline = ((float) (this.stripHeight - this.bounds.height())) / 2.0f - ((float) this.bounds.top);
        this.labelPaint.setColor(this.deleteArmed ? this.highlightTextColor : this.textColor);
        canvas.drawText(this.labelText, labelX, labelBaseline + ((float) this.stripTop), this.labelPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a height that reaches the bottom of the strip, because every drawn element lies
        // above stripTop plus stripHeight.
        setMeasuredDimension(ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), widthMeasureSpec), ViewUtils.resolveMeasuredSize(this.stripTop + this.stripHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        // Every event is consumed, whatever the handlers return.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                return true;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel(x, y);
                return true;
            default:
                return true;
        }
    }

    public void removeStop(int index) {
        // Keeps at least two stops, the least a LinearGradient accepts; invalid indices are
        // ignored.
        if (stopCount > 2 && index >= 0 && index < stopCount) {
            while (index < stopCount - 1) {
                stops[index].color = stops[index + 1].color;
                stops[index].position = stops[index + 1].position;
                index++;
            }
            stopCount--;
            rebuildArrays();
            postInvalidate();
            notifyListener();
        }
    }

    /**
     * Arrays that are null, differ in length or hold fewer than two entries reset the editor to
     * white at 0 and black at 1. Longer input is cut to MAX_STOPS, and positions are stored as
     * given.
     */
    public void setStops(int[] colors, float[] positions) {
        if (colors != null && positions != null && colors.length == positions.length && colors.length >= 2) {
            stopCount = Math.min(colors.length, MAX_STOPS);
            for (int i = 0; i < stopCount; i++) {
                stops[i].color = colors[i];
                stops[i].position = positions[i];
            }
        } else {
            stops[0].color = Color.WHITE;
            stops[0].position = 0.0f;
            stops[1].color = Color.BLACK;
            stops[1].position = 1.0f;
            stopCount = 2;
        }
        rebuildArrays();
        postInvalidate();
        notifyListener();
    }

    /**
     * Changes only the colour and redraws; unlike add, remove and setStops, it sends no
     * onStopsChanged callback because the stop count is unchanged.
     */
    public void setStopColor(int index, int color) {
        if (index >= 0 && index < stopCount) {
            stops[index].color = color;
            rebuildArrays();
            postInvalidate();
        }
    }

    public void addStop(int color) {
        if (stopCount >= 2 && stopCount < MAX_STOPS) {
            // the new stop goes into the middle of the widest gap between existing stops
            float newPosition = 0.5f;
            int length = positions.length;
            float widestGap = 0.0f;
            for (int gapIndex = 0; gapIndex <= length; gapIndex++) {
                float left = gapIndex < 1 ? 0.0f : positions[gapIndex - 1];
                float right = gapIndex >= length ? 1.0f : positions[gapIndex];
                float gap = Math.abs(left - right);
                if (gap > widestGap) {
                    newPosition = (left + right) / 2.0f;
                    widestGap = gap;
                }
            }
            stops[stopCount].color = color;
            stops[stopCount].position = newPosition;
            stopCount++;
            rebuildArrays();
            postInvalidate();
            notifyListener();
        }
    }

    public int[] getColors() {
        return this.colors;
    }

    public boolean onTouchDown(float x, float y) {
        this.touchDownPoint.set(x, y);
        this.selectedIndex = -1;
        this.deleteArmed = false;
        // Hit testing uses the same geometry as onDraw: track inset, knob x from position, and the
        // second row for indices of four and up.
        float width = (float) (getWidth() - this.trackInset);
        // A press inside the track's height selects the track rather than a knob, whatever the x
        // position; the stop to report is chosen later from the lift position in onTouchUp.
        if (y > ((float) this.trackTop) && y < ((float) (this.trackTop + this.trackHeight))) {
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
            float dx = knobX - x;
            float dy = knobY - y;
            float absDx = Math.abs(dx);
            float absDy = Math.abs(dy);
            // A hit needs the touch within one radius of the centre on both axes; when knobs
            // overlap, the one nearest horizontally wins.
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
            // Storing the offset lets onTouchMove place the knob centre relative to the finger
            // rather than snapping it to the touch point.
            this.grabOffset.set(offsetX, offsetY);
            return true;
        }
        return false;
    }

    public boolean onTouchUp(float x, float y) {
        int tappedIndex;
        // A tap on the track reports the stop whose x lies within one radius of the lift point,
        // nearest first; this ignores the y position, so stops on either knob row can be picked.
        if (this.selectedIndex == 1000) {
            float width = (float) (getWidth() - this.trackInset);
            tappedIndex = -1;
            float bestDistance = 0.0f;
            for (int stopIndex = 0; stopIndex < stopCount; stopIndex++) {
                float distance = Math.abs(((float) this.trackLeft) + (this.stops[stopIndex].position * width) - x);
                if (distance < ((float) this.knobRadius) && (tappedIndex < 0 || distance < bestDistance)) {
                    tappedIndex = stopIndex;
                    bestDistance = distance;
                }
            }
            if (tappedIndex >= 0) {
                try {
                    this.listener.onStopTapped(tappedIndex, this.stops[tappedIndex].color);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            this.selectedIndex = -1;
            return true;
        } else if (this.selectedIndex == -1) {
            return false;
        } else {
            // Removal happens only on release over the strip; removeStop itself refuses when only
            // two stops remain.
            if (this.deleteArmed) {
                removeStop(this.selectedIndex);
                this.deleteArmed = false;
            }
            this.selectedIndex = -1;
            postInvalidate();
            return true;
        }
    }

    /**
     * Track touches are consumed without effect, and a move with no selection is left unhandled.
     */
    public boolean onTouchMove(float x, float y) {
        if (this.selectedIndex == 1000) {
            return true;
        }
        if (this.selectedIndex == -1) {
            return false;
        }
        float width = (float) getWidth();
        float trackWidth = width - ((float) this.trackInset);
        boolean armed = true;
        this.dragPoint.set(x + this.grabOffset.x, y + this.grabOffset.y);
        // Maps the knob centre back to a 0..1 position. For example, trackLeft 14, width 272 and
        // drag x 150 give 136 / 272 = 0.5. The position keeps updating even while the knob hovers
        // over the strip.
        this.stops[this.selectedIndex].position = Math.min(Math.max(0.0f, (this.dragPoint.x - ((float) this.trackLeft)) / trackWidth), 1.0f);
        // dragging a knob onto the strip below arms its removal
        if (stopCount <= 2 || this.dragPoint.x < 0.0f || this.dragPoint.x >= width || this.dragPoint.y < ((float) this.stripTop) || this.dragPoint.y >= ((float) (this.stripTop + this.stripHeight))) {
            armed = false;
        }
        this.deleteArmed = armed;
        rebuildArrays();
        postInvalidate();
        return true;
    }

    /**
     * Cancelling a knob drag disarms deletion so the stop survives, but the position reached
     * during the drag is kept.
     */
    public boolean onTouchCancel(float x, float y) {
        if (this.selectedIndex == 1000) {
            this.selectedIndex = -1;
            return true;
        } else if (this.selectedIndex == -1) {
            return false;
        } else {
            this.deleteArmed = false;
            this.selectedIndex = -1;
            postInvalidate();
            return true;
        }
    }
}
