/*
 * Lays out buttons and checkboxes in one horizontal row inside an inner wrap-content container,
 * and inserts a "|" text separator before each item except the first. Every added item gets weight
 * 1 in the container. Buttons get the caller's text, an optional start icon and a click listener,
 * and are shown underlined on a borderless background. setSeparatorEnabled affects only buttons
 * added after it is called, while checkboxes always get a separator.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.res.LocaleManager;

import com.guru.rummy.R;

/**
 * Horizontal sequence of buttons, separated by "|".
 * Setting the text, icon, enabled and onClickListener can be done directly on the generated buttons.
 */
public class SeparatedButtonBar extends LinearLayout
{
	private final LinearLayout container;
	private final int separatorColor;
	private boolean separatorEnabled;

	public SeparatedButtonBar(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.START);
		separatorColor = LocaleManager.getColorCompat(context, R.color.common_mask_medium);
		separatorEnabled = true;

		// Setup the flow container
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		// The inner container wraps its content, so the items sit together at the start of the bar
		// rather than stretching across it.
		this.addView(container, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public AppCompatButton addButton(String title, int drawable, OnClickListener onClickListener)
	{
		final Context context = getContext();

		// Add separator
		if (separatorEnabled)
		{
			// The child count includes separators, so any earlier item, button or checkbox,
			// triggers one. For example, a third button sees three children (button, |, button)
			// and adds its separator as the fourth.
			if (container.getChildCount() > 0)
			{
				TextView separator = ViewUtils.newStartAlignedTextView(context);
				separator.setText("|");
				separator.setTextColor(separatorColor);
				container.addView(separator);
			}
		}

		// Add button
		final AppCompatButton button = ViewUtils.newCompatFrameView(context);
		button.setText(title);
		button.setSingleLine(true);
		button.setTypeface(Typeface.DEFAULT);
		ViewUtils.setUnderline(button, true);

		// A drawable of 0 means no icon. Otherwise the theme-tinted drawable goes on the start
		// side, 4dp from the text.
		if (drawable != 0)
		{
			button.setCompoundDrawablePadding(LocaleManager.dpToPx(context, 4));
			button.setCompoundDrawablesRelativeWithIntrinsicBounds(LocaleManager.getThemeTintedDrawable(context, drawable), null, null, null);
		}

		button.setBackgroundResource(R.drawable.widget_button_bg_borderless);
		button.setOnClickListener(onClickListener);
		container.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public void setSeparatorEnabled(boolean a_isEnabled)
	{
		separatorEnabled = a_isEnabled;
	}

	public void addCheckBox(CheckBox checkBox)
	{
		final Context context = getContext();

		// Add separator
		if (container.getChildCount() > 0)
		{
			TextView separator = ViewUtils.newStartAlignedTextView(context);
			separator.setText("|");
			separator.setTextColor(separatorColor);
			container.addView(separator);
		}

		// Add Checkbox
		container.addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
	}
}
