/*
 * A button that paints one of three mode labels itself, centred in its padded area, while its own
 * text is only a space. The constructor loads full and short label sets and measures the widest
 * full label. onDraw switches to the short label when the width inside the padding is smaller than
 * that width, and setMode chooses which label is shown.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.guru.rummy.R;

import app.res.LocaleManager;

public class ModeLabelView extends androidx.appcompat.widget.AppCompatButton {
    private final Rect textBounds;
    /**
     * Index into both label arrays; setMode keeps it in 0 to 2.
     */
    private int mode;
    private final String[] labels;
    private final int maxLabelWidth;
    private final String[] shortLabels;
    private final TextPaint textPaint;

    public ModeLabelView(Context context) {
        super(context);
        this.textBounds = new Rect();
        this.mode = 0;
        this.labels = new String[3];
        this.labels[0] = LocaleManager.getString2(getContext(), 470);
        this.labels[1] = LocaleManager.getString2(getContext(), 471);
        this.labels[2] = LocaleManager.getString2(getContext(), 472);
        this.shortLabels = new String[3];
        this.shortLabels[0] = LocaleManager.getString2(getContext(), 473);
        this.shortLabels[1] = LocaleManager.getString2(getContext(), 474);
        this.shortLabels[2] = LocaleManager.getString2(getContext(), 475);
        this.textPaint = new TextPaint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setDither(false);
        this.textPaint.setFilterBitmap(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTypeface(getPaint().getTypeface());
        this.textPaint.setColor(LocaleManager.getDialogStyleFromAttr(context, android.R.attr.textColorPrimary));
        this.textPaint.setTextSize((float) LocaleManager.getDimensionSize(context, R.dimen.base_text_size));
        int size = 0;
        // Only the full labels are measured; the short ones are assumed to fit when the full ones
        // do not.
        for (int i = 0; i < 3; i++) {
            this.textPaint.getTextBounds(this.labels[i], 0, this.labels[i].length(), this.textBounds);
            if (this.textBounds.width() > size) {
                size = this.textBounds.width();
            }
        }
        this.maxLabelWidth = size;
        // With a single-space text, super.onDraw draws nothing readable, so the label comes only
        // from drawText below.
        super.setText(" ");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int paddingTop = getPaddingTop();
        int startPaddingLeft = getPaddingLeft();
        int startPaddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int availWidth = (width - startPaddingLeft) - startPaddingRight;
        int availHeight = (height - paddingTop) - paddingBottom;
        // Clipping and translating make the padded area the origin, so the label cannot spill into
        // the padding.
        canvas.clipRect((float) startPaddingLeft, (float) paddingTop, (float) (width - startPaddingRight), (float) (height - paddingBottom));
        canvas.translate((float) startPaddingLeft, (float) paddingTop);
        // Fall back to the short labels when the full ones don't fit
        String text = availWidth < this.maxLabelWidth ? this.shortLabels[this.mode] : this.labels[this.mode];
        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
        // x = -left + max((availWidth - textWidth) / 2, 0), clamped at 0, and the baseline is -top
        // + (availHeight - textHeight) / 2. For example, availWidth 100, width 60 and left 2 give
        // x = 18.
        canvas.drawText(text, Math.max((-((float) this.textBounds.left)) + Math.max(((float) (availWidth - this.textBounds.width())) / 2.0f, 0.0f), 0.0f), (-((float) this.textBounds.top)) + ((((float) availHeight) - ((float) this.textBounds.height())) / 2.0f), this.textPaint);
    }

    public void setMode(int value) {
        // Out-of-range values fall back to mode 0 instead of failing.
        if (value < 0 || value > 2) {
            value = 0;
        }
        if (value != this.mode) {
            this.mode = value;
            // postInvalidate redraws only when the mode changed, and is usable from threads other
            // than the UI thread.
            postInvalidate();
        }
    }
}
