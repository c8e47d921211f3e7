/*
 * Previews a single line of styled text by wrapping a TextElement. Each setter forwards one style
 * value to it and calls postInvalidate. onDraw sizes the text to the view's height, fits the width
 * to keep the element's aspect ratio, and draws it at the start edge.
 */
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

class RendererView extends View {

    /**
     * Owns all text and style state; the view keeps none of its own.
     */
    private final TextElement renderer;

    public RendererView(Context context) {
        super(context);

        renderer = new TextElement(context);
        // Fixed preview settings: aspect ratio kept, padding of 2 on each axis, and no background
        // rounding.
        renderer.setKeepAspectRatio(true);
        renderer.setPaddingX(2);
        renderer.setPaddingY(2);
        renderer.setBackgroundRound(0);
    }

    public void setContent(String text, Map<String, String> values) {
        // Only the first line of the trimmed text is previewed; if that line is empty, localized
        // string 173 is shown without values instead.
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
        // postInvalidate schedules the redraw on the UI thread, so these setters may be called
        // from other threads.
        postInvalidate();
    }

    public void setTextColor(ColorValue color) {
        renderer.setTextColor(color);
        postInvalidate();
    }

    public void setOutlineColor(ColorValue color) {
        renderer.setOutlineColor(color);
        postInvalidate();
    }

    public void setTextAlpha(int value) {
        renderer.setAlpha(value);
        postInvalidate();
    }

    public void setShadowDistance(int value) {
        renderer.setShadowDistance(value);
        postInvalidate();
    }

    public void setOutlineBlur(int value) {
        renderer.setOutlineBlur(value);
        postInvalidate();
    }

    public void setShadowAngle(int value) {
        renderer.setShadowAngle(value);
        postInvalidate();
    }

    public void setShadowBlur(int value) {
        renderer.setShadowBlur(value);
        postInvalidate();
    }

    public void setShadowColor(int value) {
        renderer.setShadowColor(value);
        postInvalidate();
    }

    public void setInnerShadowDistance(int value) {
        renderer.setInnerShadowDistance(value);
        postInvalidate();
    }

    public void setAlign(int value) {
        renderer.setAlign(value);
        postInvalidate();
    }

    public void setLineHeight(int value) {
        renderer.setLineHeight(value);
        postInvalidate();
    }

    public void setTextBlur(int value) {
        renderer.setTextBlur(value);
        postInvalidate();
    }

    public void setLetterSpacing(int value) {
        renderer.setLetterSpacing(value);
        postInvalidate();
    }

    public void setInnerShadowAngle(int value) {
        renderer.setInnerShadowAngle(value);
        postInvalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks ViewUtils for a software layer when hardware acceleration is on; this is checked on
        // each attach.
        ViewUtils.forceSoftwareLayerIfAccelerated(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Text size equals the view height, so the preview always fills the view vertically.
        float textSize = viewHeight;
        float renderWidth;
        float renderHeight;

        renderer.setTextSize(textSize);
        // onAttach runs on every draw, after the new text size is set and before the element's
        // size is read.
        renderer.onAttach();

        renderWidth = renderer.getWidth();
        renderHeight = renderer.getHeight();
        // Scales the element's natural width to that height: a 120x60 element in a 40 px tall view
        // becomes 80 px wide.
        renderWidth = textSize * renderWidth / renderHeight;
        renderHeight = textSize;

        float x = 0;
        // In right-to-left layouts a preview narrower than the view is moved to the right edge; a
        // wider one stays at x = 0.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                && renderWidth < viewWidth) {
            x += (viewWidth - renderWidth);
        }
        float y = 0;
        renderer.setBounds(x, y,
                x + renderWidth, y + renderHeight);
        renderer.drawContent(canvas, true, false);
    }

    public void setOutlineSize(int value) {
        renderer.setOutlineSize(value);
        postInvalidate();
    }

    public void setVerticalAlign(int value) {
        renderer.setVerticalAlign(value);
        postInvalidate();
    }

    public void setInnerShadowBlur(int value) {
        renderer.setInnerShadowBlur(value);
        postInvalidate();
    }

    public void setInnerShadowColor(int value) {
        renderer.setInnerShadowColor(value);
        postInvalidate();
    }

    public void setFont(FontFace font) {
        renderer.setFont(font);
        postInvalidate();
    }

    public void setBackgroundColor(ColorValue color) {
        renderer.setBackgroundColor(color);
        postInvalidate();
    }

    public void setBackgroundBlur(int value) {
        renderer.setBackgroundBlur(value);
        postInvalidate();
    }
}
