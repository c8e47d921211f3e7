/*
 * Button that shows the label of the current scale mode and opens a single-choice dialog when
 * tapped. Modes 0 and 1 are always offered, and mode 2 only while stretch is enabled, so a list
 * index matches its mode value. A pick that differs from the previous selection updates scaleMode,
 * the button text and the listener. setScaleMode, setScaleModeByName and setStretchEnabled keep
 * mode 2 out while stretch is disabled by falling back to the default mode.
 */
package lib.ui.widget;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import lib.image.bitmap.ScaleModes;
import lib.ui.widget.MessageDialog.ButtonClickListener;
import lib.ui.widget.MessageDialog.ChoiceItem;
import lib.ui.widget.MessageDialog.ChoiceListener;
import app.res.LocaleManager;

import java.util.ArrayList;

public class ScaleModeButton extends AppCompatButton
{
	// === Interfaces ===
	public interface ScaleModeListener
	{
		public void onScaleModeChanged(int mode);
	}

	// === Members ===
	private ScaleModeListener listener;
	/**
	 * Fallback mode, used when a name fails to parse or when mode 2 is disallowed. It starts at 1,
	 * and setDefaultScaleMode validates any new value.
	 */
	private int defaultScaleMode;
	private boolean stretchEnabled;
	private int scaleMode;

	// === Implementation ===
	public ScaleModeButton(Context context)
	{
		super(context);
		defaultScaleMode = 1;
		stretchEnabled = true;
		scaleMode = defaultScaleMode;

		// Set onclick listener
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Setup the dialog
				final Context context = v.getContext();
				ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
				items.add(new ChoiceItem(ScaleModes.getModeLabel(context, 0)));
				items.add(new ChoiceItem(ScaleModes.getModeLabel(context, 1)));
				if (stretchEnabled)
				{
					items.add(new ChoiceItem(ScaleModes.getModeLabel(context, 2)));
				}

				// Set selection
				int selection = 0;
				if (scaleMode != 0)
				{
					// Maps the mode to a list index: mode 2 with stretch on selects index 2, and
					// any other nonzero mode selects 1.
					selection = stretchEnabled && scaleMode == 2 ? 2 : 1;
				}

				// Show the dialog
				MessageDialog dialog = new MessageDialog(context);
				dialog.setTitleAndMessage(LocaleManager.getString2(context, 125), null);
				dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
				dialog.setItemList(items, selection);
				final int previousSelected = selection;
				dialog.setChoiceListener(new ChoiceListener()
				{
					@Override
					public void onChoiceSelected(MessageDialog dialog, int index)
					{
						dialog.dismiss();
						// Choosing the entry that was already selected only closes the dialog, and
						// the listener is not called.
						if (index != previousSelected)
						{
							if (index == 0)
							{
								scaleMode = 0;
							}
							else if (index == 2)
							{
								scaleMode = 2;
							}
							else
							{
								scaleMode = 1;
							}

							// Set the new text
							setText(ScaleModes.getModeLabel(context, scaleMode));

							// Notify the listener
							if (listener != null)
							{
								try
								{
									listener.onScaleModeChanged(scaleMode);
								}
								catch (Throwable e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				});
				dialog.setButtonClickListener(new ButtonClickListener()
				{
					@Override
					public void onButtonClicked(MessageDialog dialog, int button)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}

	public int getScaleMode()
	{
		return this.scaleMode;
	}

	public void setDefaultScaleMode(int scaleMode)
	{
		this.defaultScaleMode = ScaleModes.validateMode(scaleMode);
	}

	public void setOnScaleModeChangedListener(ScaleModeListener listener)
	{
		this.listener = listener;
	}

	public void setScaleMode(int scaleMode)
	{
		// Make sure scale mode is valid
		scaleMode = ScaleModes.validateMode(scaleMode);
		// Mode 2 is not offered while stretch is off, so it is replaced by the default. For
		// example, setScaleMode(2) with stretch off and default 1 stores 1.
		if (!stretchEnabled && scaleMode == 2)
		{
			scaleMode = defaultScaleMode;
		}
		this.scaleMode = scaleMode;
		this.setText(ScaleModes.getModeLabel(getContext(), scaleMode));
	}

	public void setStretchEnabled(boolean stretchEnabled)
	{
		if (this.stretchEnabled != stretchEnabled)
		{
			this.stretchEnabled = stretchEnabled;
			// Turning stretch off re-runs setScaleMode on the current mode, so a stored mode 2
			// falls back to the default and the label is refreshed.
			if (!this.stretchEnabled)
			{
				// Make sure the mode is valid
				this.setScaleMode(this.scaleMode);
			}
		}
	}

	public String getScaleModeName()
	{
		return ScaleModes.modeName(scaleMode);
	}

	public void setScaleModeByName(String scaleModeName)
	{
		setScaleMode(ScaleModes.parseModeOr(scaleModeName, defaultScaleMode));
	}
}
