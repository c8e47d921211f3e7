package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.Map;

import app.drawing.ColorValue;
import app.drawing.FontFace;
import app.drawing.TextElement;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

/**
 * Previews one line of text through a TextElement sized to the view height. Every setter requests
 * a redraw.
 */
class RendererView extends View {

    private final TextElement renderer;

    public RendererView(Context context) {
        super(context);

        renderer = new TextElement(context);
        renderer.resetLockRatio(true);
        renderer.setAutoSize(true);
        renderer.setPaddingX(2);
        renderer.setPaddingY(2);
        renderer.setBackgroundRound(0);
    }

    public void setContent(String text, Map<String, String> values) {
        // Only the first line of the trimmed text is shown. Empty text falls back to a localized
        // placeholder with no template values.
        String[] lines = text.trim().split("\n");
        String line = "";
        if (lines != null && lines.length > 0) {
            line = lines[0];
        }
        if (line.isEmpty()) {
            renderer.setText(LocaleManager.getString2(getContext(), 173), null, -1, false);
        } else {
            renderer.setText(line, values, -1, false);
        }
        postInvalidate();
    }

    public void addOverlay(ColorValue color) {
        renderer.setTextColor(color);
        postInvalidate();
    }

    public void removeOverlay(ColorValue color) {
        renderer.setOutlineColor(color);
        postInvalidate();
    }

    public void setLineSpacing(int value) {
        renderer.setLineSpacing(value);
        postInvalidate();
    }

    public void setFontSize(int value) {
        renderer.setFontSize(value);
        postInvalidate();
    }

    public void setLetterSpacing(int value) {
        renderer.setOutlineBlur(value);
        postInvalidate();
    }

    public void setTopMargin(int value) {
        renderer.setTopMargin(value);
        postInvalidate();
    }

    public void setTabWidth(int value) {
        renderer.setTabWidth(value);
        postInvalidate();
    }

    public void setBottomMargin(int value) {
        renderer.setBottomMargin(value);
        postInvalidate();
    }

    public void setLeftMargin(int value) {
        renderer.setLeftMargin(value);
        postInvalidate();
    }

    public void setRightMargin(int value) {
        renderer.setAlign(value);
        postInvalidate();
    }

    public void setLineHeight(int value) {
        renderer.setLineHeight(value);
        postInvalidate();
    }

    public void setAlignment(int value) {
        renderer.setTextBlur(value);
        postInvalidate();
    }

    public void setDirection(int value) {
        renderer.setLetterSpacing(value);
        postInvalidate();
    }

    public void setWrapMode(int value) {
        renderer.setWrapMode(value);
        postInvalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplied on every attach: when the view is hardware-accelerated, it is switched to a
        // software layer.
        ViewUtils.forceSoftwareLayerIfAccelerated(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Text size equals the view height, and the width is rescaled to keep the renderer's
        // bounds ratio. Example: bounds of 200x50 in a view 40 px tall give 160x40.
        float textSize = viewHeight;
        float renderWidth;
        float renderHeight;

        renderer.setTextSize(textSize);
        renderer.onAttach();

        renderWidth = renderer.getBoundsWidth();
        renderHeight = renderer.getBoundsHeight();
        renderWidth = textSize * renderWidth / renderHeight;
        renderHeight = textSize;

        float x = 0;
        // In RTL layouts a preview narrower than the view is pushed to the right edge. A wider one
        // stays at x 0.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                && renderWidth < viewWidth) {
            x += (viewWidth - renderWidth);
        }
        float y = 0;
        renderer.setBounds(x, y,
                x + renderWidth, y + renderHeight);
        renderer.drawContent(canvas, true, false);
    }

    public void setMaxLines(int value) {
        renderer.setOutlineSize(value);
        postInvalidate();
    }

    public void setCaretWidth(int value) {
        renderer.setVerticalAlign(value);
        postInvalidate();
    }

    public void setSpacing(int value) {
        renderer.setSpacing(value);
        postInvalidate();
    }

    public void setBorderWidth(int value) {
        renderer.setBorderWidth(value);
        postInvalidate();
    }

    public void setFont(FontFace font) {
        renderer.setFont(font);
        postInvalidate();
    }

    public void setHighlight(ColorValue color) {
        renderer.setBackgroundColor(color);
        postInvalidate();
    }

    public void setZoom(int value) {
        renderer.setBackgroundBlur(value);
        postInvalidate();
    }
}
