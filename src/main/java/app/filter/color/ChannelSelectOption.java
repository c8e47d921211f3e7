/*
 * Holds one output channel's mix as four integer percentages for red, green, blue and a constant
 * term, stored as a raw string of the form "R=..,G=..,B=..,C=..". parseValue rebuilds the ints
 * from that string and writeTo copies them into a caller's matrix. buildPanel opens a dialog with
 * four sliders and formats their confirmed values back into the raw string through setValue. The
 * preset menu in that dialog only moves sliders, and nothing is stored until the confirm button is
 * pressed.
 */
package app.filter.color;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.gridlayout.widget.GridLayout;

import com.guru.rummy.R;

import app.filter.Param;
import app.res.LocaleManager;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.SeparatedButtonBar;

public class ChannelSelectOption extends Param
{
	/**
	 * Live percentages in R, G, B, C order. defaults holds this channel's starting values and is
	 * used whenever parsing misses a key.
	 */
	private final int[] current = new int[4];
	private final int[] defaults = new int[4];
	private final String label;
	private final int channel;

	public ChannelSelectOption(String key, String title, int channel)
	{
		// The initial raw value equals the defaults; for example, channel 1 gives
		// "R=0,G=100,B=0,C=0".
		super(key, title, formatValue(channel == 0 ? 100 : 0, channel == 1 ? 100 : 0, channel == 2 ? 100 : 0, 0));

		this.label = title;
		this.channel = channel;

		defaults[0] = channel == 0 ? 100 : 0;
		defaults[1] = channel == 1 ? 100 : 0;
		defaults[2] = channel == 2 ? 100 : 0;
		defaults[3] = 0;

		current[0] = defaults[0];
		current[1] = defaults[1];
		current[2] = defaults[2];
		current[3] = defaults[3];
	}

	@Override
	public String getValueText()
	{
		// Display text only. It adds % signs, so it is not the format parseValue reads.
		return "R="+current[0]+"%,G="+current[1]+"%,B="+current[2]+"%,C="+current[3]+"%";
	}

	@Override
	public void parseValue()
	{
		// Resetting first means any key missing from the raw string keeps its default.
		current[0] = defaults[0];
		current[1] = defaults[1];
		current[2] = defaults[2];
		current[3] = defaults[3];

		String value = getRawValue();
		// Each comma piece is split on "=", and pieces with another key or no "=" are skipped. For
		// "R=50,G=20,C=10" the result is 50, 20, the default B, and 10.
		String[] tmp, pair = value.split(",");
		if (pair != null)
		{
			for (String s : pair)
			{
				int type = -1;
				tmp = s.split("=");
				if (tmp != null && tmp.length >= 2)
				{
					if ("R".equals(tmp[0]))
					{
						type = 0;
					}
					else if ("G".equals(tmp[0]))
					{
						type = 1;
					}
					else if ("B".equals(tmp[0]))
					{
						type = 2;
					}
					else if ("C".equals(tmp[0]))
					{
						type = 3;
					}
					if (type >= 0)
					{
						try
						{
							current[type] = Integer.parseInt(tmp[1]);
						}
						catch(Exception e)
						{
							// A non-integer such as "R=abc" or "R=50%" falls back to that key's
							// default.
							current[type] = defaults[type];
							e.printStackTrace();
						}
					}
				}
			}
		}

	}
	
	
	/**
	 * Produces the stored form without % signs, the inverse of parseValue.
	 */
	public static String formatValue(int r, int g, int b, int c)
	{
		return "R="+r+",G="+g+",B="+b+",C="+c;
	}

	/**
	 * offset+3 must lie inside matrix; ChannelMixerFilter uses offsets 0, 4 and 8.
	 */
	public void writeTo(int[] matrix, int offset)
	{
		matrix[offset + 0] = current[0];
		matrix[offset + 1] = current[1];
		matrix[offset + 2] = current[2];
		matrix[offset + 3] = current[3];
	}

	// presets that route one source channel fully into this output channel
	private void showPresetMenu(Context context, LSlider[] sliders, View button)
	{
		OverflowPopup menu = new OverflowPopup(context);
		OverflowPopup.MenuItem2[] items = new OverflowPopup.MenuItem2[] {
			new OverflowPopup.MenuItem2(0, LocaleManager.getString2(context, 93) + " \u2794 " + label + (channel == 0 ? " *" : "")),
			new OverflowPopup.MenuItem2(1, LocaleManager.getString2(context, 94) + " \u2794 " + label + (channel == 1 ? " *" : "")),
			new OverflowPopup.MenuItem2(2, LocaleManager.getString2(context, 95) + " \u2794 " + label + (channel == 2 ? " *" : "")),
		};

		menu.showList(items, new OverflowPopup.ItemClickListener() {
			@Override
			public void onItemClick(OverflowPopup popup, int id)
			{
				// Picking entry id sets that source to 100% and zeroes the other two and C. The
				// entry for this option's own channel is marked with a star.
				sliders[0].setProgress(id == 0 ? 100 : 0);
				sliders[1].setProgress(id == 1 ? 100 : 0);
				sliders[2].setProgress(id == 2 ? 100 : 0);
				sliders[3].setProgress(0);
			}
		});
		menu.showBelow(button);
	}

	@Override
	public void buildPanel(Context context, final Param.ChangeListener listener, boolean resettable)
	{
		MessageDialog dlg =new MessageDialog(context);

		LinearLayout p = new LinearLayout(context);
		p.setOrientation(LinearLayout.VERTICAL);

		GridLayout g = new GridLayout(context);

		ScrollView sv = new ScrollView(context);
		sv.setScrollbarFadingEnabled(false);
		sv.addView(g);
		p.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		final int maxWidth = LocaleManager.dpToPx(context, 120);
		final String[] channels = new String[] {LocaleManager.getString2(context, 93), LocaleManager.getString2(context, 94), LocaleManager.getString2(context, 95), LocaleManager.getString2(context, 469)};
		final LSlider[] sliders = new LSlider[4];
		LSlider s;

		// Only formatValue does anything here: it shows the slider number with a percent sign.
		// Progress is read back only when the dialog closes.
		final LSlider.OnSliderChangeListener sliderListener = new LSlider.OnSliderChangeListener()
		{
			@Override
			public void onStartTrackingTouch(final LSlider slider)
			{
			}

			@Override
			public void onProgressChanged(final LSlider slider, final int current, final boolean fromUser)
			{
			}

			@Override
			public void onStopTrackingTouch(final LSlider slider)
			{
			}

			@Override
			public String formatValue(int value)
			{
				return "" + value + "%";
			}
		};

		GridLayout.LayoutParams glp;
		// One grid row per entry in current. Column 0 holds the label button tied to the slider.
		// Column 1 holds the slider, given width 0 and weight 1 so it takes the remaining width.
		for (int i = 0; i < current.length; ++i)
		{
			s = new LSlider(context);
			// Sliders run from -200 to 200, wider than the 0 and 100 defaults, so values can go
			// negative or above 100.
			s.setRange(-200, 200);
			s.setProgress(current[i]);
			s.setOnSliderChangeListener(sliderListener);
			glp = new GridLayout.LayoutParams(GridLayout.spec(i), GridLayout.spec(1, 1.0f));
			glp.width = 0;
			g.addView(s, glp);
			sliders[i] = s;

			LRangeButton lrb = new LRangeButton(s, context);
			lrb.setSingleLine(true);
			lrb.setText(channels[i]);
			lrb.setMaxWidth(maxWidth);
			g.addView(lrb, new GridLayout.LayoutParams(GridLayout.spec(i), GridLayout.spec(0)));
		}

		SeparatedButtonBar group = new SeparatedButtonBar(context);
		// The bar's single button opens the preset menu anchored below itself.
		group.addButton(LocaleManager.getString2(context, 53), R.drawable.ic_reset, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showPresetMenu(context, sliders, v);
			}
		});

		dlg.setTitleAndMessage(getTitle(), null);
		dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dlg.setButtonLabel(0, LocaleManager.getString2(context, 49));
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dlg, int buttonId)
			{
				// Every button closes the dialog, but only id 0 commits the slider values.
				dlg.dismiss3();
				if (buttonId == 0)
				{
					String value = formatValue(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
					// Comparing against the current raw string skips setValue and the change
					// callback when no slider moved.
					if (!value.equals(getRawValue()))
					{
						setValue(value);
						listener.onChanged();
					}
				}
			}
		});
		dlg.setCustomView(p);
		dlg.setContentView(group, true);
		dlg.setSizeLimits(420, 0);
		dlg.show();
	}
}
