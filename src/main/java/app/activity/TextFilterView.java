/*
 * Keeps a one-line label in sync with a TextParam and opens the parameter's editor when the button
 * or the label is tapped. onBind and refresh copy the parameter's text into the label, and refresh
 * also tells the parameter view that parameters changed. pickTextInto adds a value chosen in
 * TextHistoryDialog to the editor's text field.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.activity.TextHistoryDialog.TextCallback;
import app.filter.TextParam;
import app.filter.TextParam.Listener;
import lib.ui.widget.ViewUtils;

/**
 * Parameter row for a TextParam: shows the current text on one line, ellipsized at the end.
 * The button and the value both open the editor.
 */
class TextFilterView extends FilterParameterView implements Listener
{
	private TextView valueView;

	public TextFilterView(final Context context, EffectTabBar tabBar)
	{
		super(context, tabBar);
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextParam param = (TextParam)getFilterParameter();
				// Taps do nothing until a parameter is bound.
				if (param == null)
					return;

				param.openEditor(context, TextFilterView.this, getTextMapEnabled());
			}
		};
		getButton().setOnClickListener(clickListener);

		valueView = ViewUtils.newGravityTextView(context, Gravity.CENTER);
		valueView.setSingleLine(true);
		valueView.setEllipsize(TextUtils.TruncateAt.END);
		valueView.setMinimumHeight(ViewUtils.getMinimumButtonHeight(context));
		valueView.setOnClickListener(clickListener);
		setControlView(valueView);
	}

	@Override
	public void refresh()
	{
		TextParam param = (TextParam)getFilterParameter();
		// With no parameter bound, neither the label nor the parameter view is updated.
		if (param == null)
			return;

		valueView.setText(param.getText());
		getParameterView().notifyParametersChanged();
	}

	@Override
	protected void onBind()
	{
		TextParam param = (TextParam)getFilterParameter();
		valueView.setText(param.getText());
	}

	@Override
	public void pickTextInto(Context context, final EditText editText)
	{
		TextHistoryDialog.showDateDialog(context, new TextCallback()
		{
			@Override
			public void onTextChosen(String newValue, boolean confirmed)
			{
				// The value is appended at the end of the text, not at the cursor, whatever the
				// confirmed flag says.
				editText.append(newValue);
			}
		});
	}
}
