/*
 * A horizontal, clickable row that holds a ColorFillView swatch and a single-line text that starts
 * hidden. The view keeps the colour int itself and hands each new value to the swatch. setEnabled
 * fades the swatch rather than changing its look in any other way.
 */
package lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import app.res.LocaleManager;

/**
 * Clickable colour swatch (over the transparency checker) with an optional text beside it.
 */
public class LColorCodeView extends LinearLayout {
	private final ColorFillView swatch;
	private final TextView textView;
	/**
	 * Starts at 0, and the constructor passes it to the swatch, so a new view shows colour 0 until
	 * setColor is called.
	 */
	private int color = 0;

	public LColorCodeView(Context context) {
		this(context, null);
	}

	public LColorCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		setFocusable(true);
		setBackgroundResource(R.drawable.widget_button_bg_borderless);
		int pad = LocaleManager.dpToPx(context, 4);
		setPadding(pad, pad, pad, pad);
		setMinimumHeight(ViewUtils.getMinimumButtonHeight(context));

		swatch = new ColorFillView(context);
		swatch.setBackgroundResource(R.drawable.widget_border_bg);
		// Lets the swatch and the text take their pressed and focused drawable state from this
		// row.
		swatch.setDuplicateParentStateEnabled(true);
		int size = LocaleManager.dpToPx(context, 24);
		// The swatch is 32dp wide and 24dp high. setMinimumInnerWidth later replaces only the
		// width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 32), size);
		addView(swatch, lp);

		textView = ViewUtils.newStartAlignedTextView(context);
		textView.setSingleLine(true);
		textView.setDuplicateParentStateEnabled(true);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LocaleManager.getDimensionSize(context, R.dimen.base_text_small_size));
		textView.setPaddingRelative(pad, 0, 0, 0);
		textView.setVisibility(View.GONE);
		addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		swatch.setColor(color);
	}

	public void setColor(int color) {
		this.color = color;
		swatch.setColor(color);
	}

	public int getColor() {
		return color;
	}

	/**
	 * Text beside the swatch; null or "" hides it.
	 */
	public void setText(CharSequence text) {
		textView.setText(text);
		textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Minimum width of the swatch itself, in pixels.
	 */
	public void setMinimumInnerWidth(int width) {
		// The cast holds because the constructor added the swatch with LinearLayout.LayoutParams.
		// The given width replaces the current width outright, and a negative value becomes 0 (for
		// example, -5 gives 0).
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) swatch.getLayoutParams();
		lp.width = Math.max(width, 0);
		swatch.setLayoutParams(lp);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The swatch is only faded to 0.4 alpha. The text gets the enabled flag itself.
		swatch.setAlpha(enabled ? 1f : 0.4f);
		textView.setEnabled(enabled);
	}
}
