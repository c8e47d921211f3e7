package lib.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Horizontal row of toolbar buttons, centered vertically.
 */
public class ToolbarLayout extends LinearLayout {

	public ToolbarLayout(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}
}
