/*
 * Draws an animated about block: a version title in the accent colour, a smaller date line with a
 * thin underline beneath it, and an optional badge in the top-right corner, with the text centred
 * in the view. The constructor measures both strings once, turns them into Paths at fixed offsets
 * inside a content box, and prepares a ValueAnimator. Attaching starts the animation and detaching
 * cancels it. onDraw scales and fades the paths by the animated progress, or by a fixed 0.9 while
 * a touch is held. onTouchEvent reports a tap to the TapListener when both press and release land
 * inside the content box.
 */
package app.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.guru.rummy.R;

import java.text.DateFormat;

import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class AboutView extends View {

    private String sourceText;
    private Paint subtitlePaint;
    private Path subtitlePath;
    private float subtitleY;
    private float subtitleX;
    /**
     * Unscaled height of the title ink, the 16dp gap and the subtitle ink; it drives centring,
     * hit-testing and compact mode.
     */
    private float contentHeight;
    private float titleX;
    private float titleY;
    private float titleHeight;
    private Paint titlePaint;
    private Path titlePath;
    private TapListener listener;
    private int contentHeightPx;
    private Paint badgeTextPaint;
    private Path badgePath;
    private Path path;
    private Paint badgePaint;
    /**
     * Set by an ACTION_DOWN inside the content box and cleared by the next UP or CANCEL.
     */
    private boolean pressed;
    private ValueAnimator animator;
    /**
     * Scale and fade factor, 0 until the animation runs; the overshoot interpolator can briefly
     * push it above 1.
     */
    private float progress;
    private String versionText;

    public AboutView(Context context) {
        super(context);

        this.versionText = "" + LocaleManager.getString2(context, 1) + " 10.01.01";

        {
            DateFormat instance = null;
            long sourceTimestamp = 1582798378467L;
            String date = null;

            try {
                // Formats a fixed timestamp as a medium date in the app's locale; if formatting
                // fails the date falls back to N/A instead of stopping construction.
                instance = DateFormat.getDateInstance(DateFormat.MEDIUM, LocaleManager.getLocale(context));
                date = instance.format(sourceTimestamp);
            } catch (Exception e) {
                e.printStackTrace();
                date = "N/A";
            }

            this.sourceText = "Google Play - " + date;
        }

        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorAccent));
            paint.setTextSize(LocaleManager.dpToPx(context, 26));
            titlePaint = paint;
        }

        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(LocaleManager.getDialogStyleFromAttr(context, android.R.attr.textColorPrimary));
            paint.setTextSize(LocaleManager.dpToPx(context, 15));
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            subtitlePaint = paint;
        }

        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setTextSize(LocaleManager.dpToPx(context, 14));
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            badgeTextPaint = paint;
        }

        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffff4000);
            badgePaint = paint;
        }

        {
            Rect bounds = new Rect();
            final String versionText = this.versionText;
            // getTextBounds gives the ink box relative to the baseline origin, so top is negative
            // and left may be nonzero; both offsets are subtracted below to place the ink exactly.
            titlePaint.getTextBounds(versionText, 0, versionText.length(), bounds);
            int titleLeft = bounds.left;
            int titleTop = bounds.top;
            int titleClientWidth = bounds.width();
            int titleClientHeight = bounds.height();
            final String sourceText = this.sourceText;
            subtitlePaint.getTextBounds(sourceText, 0, sourceText.length(), bounds);
            int subtitleLeft = bounds.left;
            int subtitleTop = bounds.top;
            int subtitleClientWidth = bounds.width();
            int subtitleClientHeight = bounds.height();
            int sep = LocaleManager.dpToPx(context, 16);
            // Example: title ink 200x30 px, subtitle ink 150x20 px and a 16 px gap give a 200x66
            // content box.
            int width = Math.max(titleClientWidth, subtitleClientWidth);
            int height = 0;

            height += titleClientHeight;
            height += sep;
            height += subtitleClientHeight;

            contentWidth = width;
            contentHeight = height;
            contentHeightPx = Math.round(height);
            float centerX = contentWidth / 2f;
            float halfClientWidth = 0;

            {
                halfClientWidth = titleClientWidth / 2f;
                // Centres the title ink and puts its top at y = 0; in the example centerX is 100,
                // so the ink spans 0 to 200.
                titleX = centerX - halfClientWidth - titleLeft;
                titleY = -titleTop;
                titleHeight = titleClientHeight;
            }
            {
                // Backs up to title plus gap, so in the example the subtitle ink top lands at 46
                // and its left edge at 100 - 75 = 25.
                height -= subtitleClientHeight;
                halfClientWidth = subtitleClientWidth / 2f;
                subtitleX = centerX - halfClientWidth - subtitleLeft;
                subtitleY = height - subtitleTop;
            }
            // underline below the subtitle
            float x = centerX - halfClientWidth;
            // The underline uses the last row of the content box and the subtitle's width, because
            // halfClientWidth still holds the subtitle value here.
            float y = contentHeight - 1f;
            float width2 = halfClientWidth * 2;

            {
                Path f = new Path();
                final String versionText2 = versionText;
                titlePaint.getTextPath(versionText2, 0, versionText2.length(), titleX, titleY, f);
                titlePath = new Path();
                titlePath.addPath(f);
                f.reset();
                final String sourceText2 = sourceText;
                subtitlePaint.getTextPath(sourceText2, 0, sourceText2.length(), subtitleX, subtitleY, f);
                subtitlePath = new Path();
                subtitlePath.addPath(f);
                // As part of subtitlePath, the underline shares the subtitle's alpha and is hidden
                // with it in compact mode.
                subtitlePath.addRect(x, y, x + width2, y + LocaleManager.toPixels(context, 1f), Path.Direction.CW);
            }

            progress = 0;
            animator = ValueAnimator.ofFloat(progress, 1f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            // The content grows slightly past full size before settling at 1. The delay and
            // duration apply from each start in onAttachedToWindow, and onDetachedFromWindow
            // cancels the animation so updates stop invalidating an off-screen view.
            animator.setInterpolator(new OvershootInterpolator());
            animator.setStartDelay(500);
            animator.setDuration(1500);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            animator.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            animator.cancel();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            boolean compact = false;
            float w = width;
            float h = height;
            // A view at least as tall as the content draws both lines. Between titleHeight and
            // contentHeight only the title is drawn. Shorter than the title, the method returns
            // before anything is drawn, badge included.
            if (h < contentHeight) {
                if (h < titleHeight) {
                    return;
                } else {
                    compact = true;
                }
            }

            if (badgePath != null) {
                canvas.save();
                // The badge is drawn unscaled, 1 px from the top and right edges, inside
                // save/restore so its translation does not shift the content.
                canvas.translate(w - badgeWidth - 1, 1);
                canvas.drawPath(path, badgePaint);
                canvas.drawPath(badgePath, badgeTextPaint);
                canvas.restore();
            }

            float left = 0;
            float top = 0;
            float scale = 1;

            if (pressed) {
                scale = 0.9f;
            } else {
                scale = progress;
            }

            // Centres the scaled box: a 300 px wide view, contentWidth 200 and scale 0.9 give left
            // = (300 - 180) / 2 = 60.
            left += (w - contentWidth * scale) / 2;
            if (compact) {
                top += (h - titleHeight * scale) / 2;
            } else {
                top += (h - contentHeight * scale) / 2;
            }

            canvas.translate(left, top);
            canvas.scale(scale, scale);

            // Alpha follows the scale, so the content fades in as it grows; the clamp covers
            // overshoot above 1, and a held press gives 229.
            int alpha = (int) (255 * scale);
            alpha = Math.max(alpha, 0);
            alpha = Math.min(alpha, 255);
            titlePaint.setAlpha(alpha);

            canvas.drawPath(titlePath, titlePaint);
            if (!compact) {
                subtitlePaint.setAlpha(alpha);
                canvas.drawPath(subtitlePath, subtitlePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getSuggestedMinimumWidth();
        // Requests the content height but only the suggested minimum width, each resolved against
        // the parent's spec by ViewUtils.
        int h = contentHeightPx;
        w = ViewUtils.resolveMeasuredSize(w, widthMeasureSpec);
        h = ViewUtils.resolveMeasuredSize(h, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    public void setOnEventListener(TapListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x;
        float y;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    pressed = false;
                    x = event.getX();
                    y = event.getY();

                    // The hit box is the unscaled content box centred in the view, whatever the
                    // current scale; releasing outside it skips the listener but still consumes
                    // the event.
                    float cx = (getWidth() - contentWidth) / 2;
                    float cy = (getHeight() - contentHeight) / 2;
                    if (x >= cx && x < cx + contentWidth
                            && y >= cy && y < cy + contentHeight) {

                        if (listener != null) {
                            try {
                                listener.onClick();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();

                float cx = (getWidth() - contentWidth) / 2;
                float cy = (getHeight() - contentHeight) / 2;
                // A down outside the content box falls through to default handling, so the
                // following UP finds pressed false.
                if (x >= cx && x < cx + contentWidth
                        && y >= cy && y < cy + contentHeight) {
                    pressed = true;
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
        }

        return super.onTouchEvent(event);
    }

    private float contentWidth;
    private float badgeWidth;

    public interface TapListener {
        void onClick();
    }
}
