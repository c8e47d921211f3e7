/*
 * Row of up to three buttons whose labels, icons and enabled and selected states come from an
 * ImageFilter; a click forwards the button's index to a listener. The buttons are created once and
 * hidden. The whole bar stays hidden until setImageFilter receives a filter that reports at least
 * one button.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.filter.ImageFilter;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class FilterButtonBar extends LinearLayout {
    /**
     * Fixed at three, so a filter that reports more buttons shows only the first three.
     */
    private Button[] buttons = new Button[3];
    private ImageFilter currentFilter;
    private ButtonListener listener;

    public interface ButtonListener {
        void onItemClick(int index);
    }

    public FilterButtonBar(Context context, ButtonListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.END);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int width = LocaleManager.dpToPx(context, 64);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < buttons.length; ++i) {
            final int position = i;
            Button button = ViewUtils.newCompatFrameView(context);
            button.setSingleLine(true);
            button.setMinimumWidth(width);
            button.setVisibility(GONE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener makes clicks do nothing. Exceptions from the listener are
                    // printed and swallowed, so a failing handler does not propagate out of the
                    // click.
                    if (FilterButtonBar.this.listener != null) {
                        try {
                            FilterButtonBar.this.listener.onItemClick(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            row.addView(button, params);
            buttons[i] = button;
        }
        // Hidden until setImageFilter shows it.
        setVisibility(GONE);
    }

    public void setImageFilter(ImageFilter filter) {
        currentFilter = filter;
        // A null filter or a button count of zero hides the whole bar but leaves each button's
        // last label and state in place.
        if (currentFilter == null) {
            setVisibility(GONE);
            return;
        }
        int count = currentFilter.getButtonCount();
        if (count <= 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        Context context = getContext();
        ColorStateList tint = LocaleManager.getIconTintColor(context);
        // For a count of 2, buttons 0 and 1 are filled from the filter, and button 2 is hidden
        // with its text and icon cleared. States are read again on every call, so callers call
        // this again after a click changes them.
        for (int i = 0; i < buttons.length; i++) {
            if (i < count) {
                buttons[i].setVisibility(VISIBLE);
                buttons[i].setText(currentFilter.getButtonLabel(context, i));
                buttons[i].setCompoundDrawablesRelativeWithIntrinsicBounds(LocaleManager.getTintedDrawable(context, currentFilter.getIconId(i), tint), null, null, null);
                buttons[i].setEnabled(currentFilter.isButtonEnabled(i));
                buttons[i].setSelected(currentFilter.isButtonSelected(i));
            } else {
                buttons[i].setVisibility(GONE);
                buttons[i].setText("");
                buttons[i].setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        postInvalidate();
    }
}
