package lib.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import app.res.LocaleManager;

/**
 * Colour picker dialog: tabbed picker pages (wheel, SV panel, HSV, RGB, presets) over a preview,
 * an optional alpha slider and an optional eyedropper. The host supplies the starting colour
 * (getColor) and receives the chosen one (setColor) on OK.
 * <p>
 * Eyedropper: the dropper button calls hideDialog(), which hides the dialog so the host can take
 * a colour from its view; the host passes it back with setPickerColor(), which updates the picker
 * and calls showDialog(). A host that picks while the dialog stays open keeps the picker between
 * onShow() and onDismiss() and calls setPickerColor() the same way.
 */
public abstract class ColorPicker3 implements ColorPicker2 {

	private String title;
	private boolean alphaEnabled = false;
	private boolean dropperEnabled = false;

	private MessageDialog dialog;
	private boolean hidden = false;
	private int currentColor;
	private PickerBase[] pages;
	private PresetPicker presetPicker;
	private ColorFillView preview;
	private LSlider alphaSlider;
	private LRangeButton alphaButton;

	/**
	 * The colour the picker starts with.
	 */
	public abstract int getColor();

	/**
	 * Receives the chosen colour when the user confirms.
	 */
	public void setColor(int color) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAlphaEnabled(boolean enabled) {
		this.alphaEnabled = enabled;
	}

	public void setDropperEnabled(boolean enabled) {
		this.dropperEnabled = enabled;
	}

	/**
	 * Called once the dialog is shown.
	 */
	public void onShow() {
	}

	/**
	 * Called once the dialog is closed (OK, cancel, back or an outside dismiss).
	 */
	public void onDismiss() {
	}

	/**
	 * Steps aside for the host's eyedropper.
	 */
	public void hideDialog() {
		hidden = true;
		if (dialog != null) {
			dialog.setVisible(false);
		}
	}

	/**
	 * Comes back after hideDialog.
	 */
	public void showDialog() {
		hidden = false;
		if (dialog != null) {
			dialog.setVisible(true);
		}
	}

	/**
	 * A colour from the host (eyedropper): moves the picker to it, keeping the current alpha when the
	 * alpha slider is on, and brings a hidden dialog back.
	 */
	@Override
	public void setPickerColor(int color) {
		if (!alphaEnabled) {
			color = color | 0xff000000;
		} else {
			color = (color & 0x00ffffff) | (currentColor & 0xff000000);
		}
		updateColor(color, null);
		if (alphaSlider != null) {
			alphaSlider.setProgress(color >>> 24);
		}
		if (hidden) {
			showDialog();
		}
	}

	@Override
	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss3();
		}
	}

	/**
	 * The colour currently shown in the picker.
	 */
	public int getPickerColor() {
		return currentColor;
	}

	private void updateColor(int color, PickerBase source) {
		currentColor = color;
		if (preview != null) {
			preview.setColor(color);
		}
		if (pages != null) {
			for (PickerBase page : pages) {
				if (page != source) {
					page.setColor(color);
				}
			}
		}
	}

	/**
	 * Builds the dialog and shows it.
	 */
	public void createView(final Context context) {
		currentColor = getColor();
		if (!alphaEnabled) {
			currentColor |= 0xff000000;
		}
		final MessageDialog dlg = new MessageDialog(context);
		final Context themed = dlg.getThemedContext();

		LinearLayout root = new LinearLayout(themed);
		root.setOrientation(LinearLayout.VERTICAL);

		final LTabBar tabBar = new LTabBar(themed);
		root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LPageLayout pageLayout = new LPageLayout(themed);
		presetPicker = new PresetPicker(themed);
		pages = new PickerBase[]{
				new ColorPicker(themed),
				new HsvColorPicker(themed),
				new HsvPicker(themed),
				new RgbPicker(themed),
				presetPicker,
		};
		String[] labels = new String[pages.length];
		int pageHeight = LocaleManager.dpToPx(context, 220);
		for (int i = 0; i < pages.length; i++) {
			final PickerBase page = pages[i];
			String label = page.getTitle();
			labels[i] = (label == null || label.isEmpty()) ? page.getName() : label;
			if (labels[i] == null || labels[i].isEmpty()) {
				labels[i] = "SV";
			}
			page.setPadding(0, LocaleManager.dpToPx(context, 8), 0, 0);
			page.setListener(new PickerBase.Listener() {
				@Override
				public void onChanged(int color, PickerBase picker) {
					if (alphaEnabled) {
						// Pages work on opaque colours; the alpha comes from the slider.
						color = (color & 0x00ffffff) | (currentColor & 0xff000000);
					}
					updateColor(color, picker == presetPicker ? null : picker);
					if (alphaSlider != null) {
						alphaSlider.setProgress(color >>> 24);
					}
				}
			});
			page.setColor(currentColor);
			pageLayout.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight));
		}
		root.addView(pageLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight + LocaleManager.dpToPx(context, 8)));
		tabBar.setTabLabels(labels, 0);
		tabBar.setupWithPageLayout(pageLayout);

		if (alphaEnabled) {
			LinearLayout alphaRow = new LinearLayout(themed);
			alphaRow.setOrientation(LinearLayout.HORIZONTAL);
			alphaSlider = new LSlider(themed);
			alphaSlider.setRangeWithDefault(0, 255, 255);
			alphaSlider.setProgress(currentColor >>> 24);
			alphaSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
				@Override
				public void onStartTrackingTouch(LSlider slider) {
				}

				@Override
				public void onStopTrackingTouch(LSlider slider) {
				}

				@Override
				public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
					if (alphaButton != null) {
						alphaButton.setText("A " + progress);
					}
					if (fromUser) {
						updateColor((currentColor & 0x00ffffff) | (progress << 24), null);
					}
				}

				@Override
				public String formatValue(int value) {
					return null;
				}
			});
			alphaButton = new LRangeButton(alphaSlider, themed);
			alphaButton.setText("A " + alphaSlider.getProgress());
			alphaRow.addView(alphaButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			alphaRow.addView(alphaSlider, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			root.addView(alphaRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		LinearLayout bottomRow = new LinearLayout(themed);
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);
		int spacing = LocaleManager.dpToPx(context, 8);
		bottomRow.setPadding(0, spacing, 0, 0);
		preview = new ColorFillView(themed);
		preview.setColor(currentColor);
		bottomRow.addView(preview, new LinearLayout.LayoutParams(0, LocaleManager.dpToPx(context, 40), 1f));
		if (dropperEnabled) {
			ImageButton dropper = ViewUtils.newPlainCompatViewH(themed);
			dropper.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_color_picker_basic));
			dropper.setMinimumWidth(ViewUtils.getMinimumButtonWidth(context));
			dropper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideDialog();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMarginStart(spacing);
			bottomRow.addView(dropper, lp);
		}
		root.addView(bottomRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		dlg.setTitleAndMessage(title, null);
		dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dlg.setButtonLabel(0, LocaleManager.getString2(context, 49));
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog d, int button) {
				if (button == 0) {
					int color = currentColor;
					if (presetPicker != null) {
						presetPicker.addColor(color);
						presetPicker.savePresets();
					}
					setColor(color);
				}
				d.dismiss3();
			}
		});
		dlg.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog d) {
				if (dialog == d) {
					dialog = null;
				}
				ColorPicker3.this.onDismiss();
			}
		});
		dlg.setCustomView(root);
		dlg.setLandscapeSize(60, 0);
		dialog = dlg;
		hidden = false;
		dlg.show();
		onShow();
	}
}
