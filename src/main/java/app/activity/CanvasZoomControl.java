/*
 * Provides a toolbar strip of canvas view controls for a PhotoView: a fit button, a
 * zoom-percentage label that opens a popup, and a hold-to-compare button. The popup gathers a zoom
 * slider, up to three saved zoom presets, background-mode icons and four background color
 * swatches, and it opens further dialogs for typing a zoom value, editing the presets and maximum
 * zoom, editing the swatch colors and tuning checkerboard and grid backgrounds. Each zoom change
 * goes through setZoom, which scales the PhotoView and then notifies the OnEventListener. Presets
 * and swatch colors live in fields shared by these dialogs and are saved to SettingsStore under
 * "Home." keys, while background choices go to AppSettings. setPhotoView must be called before any
 * control or popup is used, because nearly every path dereferences photoView.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.Arrays;

import core.editor.PhotoView;
import app.drawing.AnchorPosition;
import app.filesaver.SizeFormatter;
import app.filesaver.Template;
import app.res.LocaleManager;
import app.storage.DisplayUtil;
import base.settings.SettingsStore;
import base.cloud.Analytics;
import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;

public class CanvasZoomControl extends ActionToolbar {

	/**
	 * Built-in swatch colors. loadBackgroundColors copies them into backgroundColors index by
	 * index before any stored values overlay them, so this array must be at least as long as
	 * backgroundColors.
	 */
	private static final int[] PRESET_BACKGROUND_COLORS = {0xff000000, 0xff303030, 0xff757575, 0xffffffff};

	/**
	 * Callbacks fired after the control has already changed the PhotoView. Any exception a
	 * callback throws is caught and ignored, so the change on the view stands either way.
	 */
	public interface OnEventListener {
		void onZoomChanged(float scale);
		void onBackgroundModeChanged();
	}

	/**
	 * Preset zoom percentages, kept in ascending order by applyZoomLevels. An unused slot holds -1
	 * and sorts to the front, and any button whose value is not positive is hidden. For example,
	 * presets {100, 300} are stored as {-1, 100, 300}.
	 */
	final int[] zoomLevels = new int[3];
	/**
	 * The four swatch colors shown in the popup, loaded by loadBackgroundColors, edited by
	 * showColorEditor and saved as a comma-separated list.
	 */
	private final int[] backgroundColors = new int[4];
	/**
	 * Index into backgroundColors of the swatch matching the canvas color at the time the popup
	 * was built. loadBackgroundColors always leaves it within 0 to 3.
	 */
	private int selectedColorIndex = 0;
	private LinearLayout zoomRow;
	private TextView zoomLabel;
	private ImageButton fitButton;
	private ImageButton compareButton;
	/**
	 * Shared template for every percentage label. Callers set "percent" and then render at once,
	 * because the next setValue replaces the value for everyone.
	 */
	final Template percentFormatter = new Template("{#percent#}%");
	private final SizeFormatter sizeFormatter;
	/**
	 * Target of every zoom, compare and background action. It is null until setPhotoView is
	 * called.
	 */
	PhotoView photoView;
	private OnEventListener eventListener;

	/**
	 * The superclass is constructed before sizeFormatter is assigned. sizeFormatter is final and
	 * is only used later, by formatSize.
	 */
	public CanvasZoomControl(Context context) {
		super(context);
		sizeFormatter = new SizeFormatter(context);
	}

	// override ActionToolbar
	@Override
	protected void applyTextStyles() {
		// The zoom label's text size is set here in pixels converted from 14dp, so it follows
		// screen density rather than the user's font scale.
		super.applyTextStyles();
		setTitleTextSizes(16, 14);
		ViewUtils.setTextSizePx(zoomLabel, LocaleManager.dpToPx(getContext(), 14));
	}

	// override ActionToolbar
	@Override
	protected void initExtraViews(Context context) {
		// This 4dp value pads the zoom row. The variable is later reused for the label's 2dp
		// padding.
		int padding = LocaleManager.dpToPx(context, 4);

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ColorStateList iconTint = LocaleManager.getIconTintColor(context);

		fitButton = ViewUtils.newPlainCompatViewH(context);
		fitButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_fit, iconTint));
		fitButton.setBackgroundResource(R.drawable.widget_control_bg);
		fitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fit button passes 0, which setZoom turns into a scale of 0f. How a zero
				// scale is handled is left to PhotoView.setScale.
				setZoom(0);
			}
		});
		addView(fitButton, lparams);

		zoomRow = new LinearLayout(context);
		zoomRow.setOrientation(LinearLayout.HORIZONTAL);
		zoomRow.setGravity(Gravity.CENTER_VERTICAL);
		zoomRow.setBackgroundResource(R.drawable.widget_control_bg);
		zoomRow.setPadding(padding, 0, padding, 0);
		// Tapping anywhere on the zoom row opens the full popup anchored to the label. The label
		// itself is made non-clickable below so that its taps reach this row.
		zoomRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyTitleAppearance();
			}
		});
		addView(zoomRow, lparams);

		zoomLabel = ViewUtils.newGravityTextView(context, Gravity.CENTER_HORIZONTAL);
		zoomLabel.setBackground(LocaleManager.applyTint(LocaleManager.loadDrawable(context, R.drawable.widget_zoom_textview_bg), iconTint));
		zoomLabel.setTextColor(LocaleManager.getTintColorFromAttr(context, R.attr.myListTextColor));
		padding = LocaleManager.dpToPx(context, 2);
		zoomLabel.setPadding(padding, padding, padding, padding);
		zoomLabel.setFocusable(false);
		zoomLabel.setClickable(false);
		zoomRow.addView(zoomLabel);

		// compare toggle — hidden by default
		compareButton = ViewUtils.newPlainCompatViewH(context);
		// The button is shown only when setCompareEnabled(true) or setControlsVisible passes true.
		compareButton.setVisibility(GONE);
		compareButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_compare, iconTint));
		compareButton.setBackgroundResource(R.drawable.widget_control_bg);
		compareButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing the button shows the original image and releasing or cancelling
				// restores the edited view, with the selected state mirroring the press. Returning
				// false leaves the event unconsumed, so the button's own touch handling and
				// pressed feedback still run. photoView must already be set, or the first touch
				// fails.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					compareButton.setSelected(true);
					photoView.setShowOriginal(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					compareButton.setSelected(false);
					photoView.setShowOriginal(false);
					break;
				}
				return false;
			}
		});
		addView(compareButton, lparams);
	}

	// override ActionToolbar
	@Override
	protected void applyButtonSizes() {
		// Every fixed control gets the superclass's minimum button width, so the icons and the
		// label line up with the other toolbar buttons.
		super.applyButtonSizes();
		Context themeContext = getThemedContext();
		int size = getMinButtonWidth();

		fitButton.setMinimumWidth(size);
		zoomLabel.setMinimumWidth(size);

		// wide: show combo-down arrow; otherwise no arrow
		if (isWideScreen()) {
			ColorStateList tci = LocaleManager.getTintColorFromAttr(themeContext, R.attr.myListActionColor);
			zoomLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, LocaleManager.getTintedDrawable(themeContext, R.drawable.ic_combo_down_nor, tci), null);
			zoomLabel.setCompoundDrawablePadding(LocaleManager.dpToPx(themeContext, 2));
		} else {
			zoomLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
			zoomLabel.setCompoundDrawablePadding(0);
		}

		compareButton.setMinimumWidth(size);
	}

	/**
	 * Replaces any earlier listener. Passing null turns off the notifications.
	 */
	public void setOnEventListener(OnEventListener l) {
		eventListener = l;
	}

	public void setPhotoView(PhotoView pv) {
		photoView = pv;
	}

	/**
	 * Converts a percentage into a scale factor and applies it, doing nothing when no PhotoView is
	 * attached; for example, 150 becomes 1.5f. The listener is called only after setScale has run.
	 */
	private void setZoom(int progressZoom) {
		if (photoView != null) {
			float scale = ((float) progressZoom) / 100F;
			photoView.setScale(scale);
			if (eventListener != null) {
				try {
					eventListener.onZoomChanged(scale);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Hides or shows the fit button and the zoom row together. GONE frees their space in the
	 * toolbar.
	 */
	public void setScaleEnabled(boolean enabled) {
		fitButton.setVisibility(enabled? View.VISIBLE : View.GONE);
		zoomRow.setVisibility(enabled? View.VISIBLE : View.GONE);
	}

	public void setCompareEnabled(boolean enabled) {
		compareButton.setVisibility(enabled? View.VISIBLE : View.GONE);
	}

	/**
	 * Only updates the label and never changes the PhotoView, so callers use it to mirror a scale
	 * set elsewhere. Above 200% the label is marked selected: 250 selects it, while 200 does not.
	 */
	public void setZoomForDisplay(int progressZoom) {
		percentFormatter.setValue("percent", "" + progressZoom);
		zoomLabel.setText(percentFormatter.render());
		zoomLabel.setSelected(progressZoom > 200);
	}

	/**
	 * Builds the four swatches from the presets, overlaid in order by the stored list. Then it
	 * makes sure the current canvas color is one of them.
	 */
	private void loadBackgroundColors() {
		for (int i=0; i<backgroundColors.length; i++) {
			backgroundColors[i] = PRESET_BACKGROUND_COLORS[i];
		}
		// Entries that fail to parse are skipped without taking a slot, and once all four slots
		// are filled the remaining entries are ignored.
		String[] colors = SettingsStore.getInstance().getString("Home.BackgroundColorList", "").split(",");
		int index = 0;
		for (String cs : colors) {
			try {
				int color = Integer.parseInt(cs);
				if (index >= backgroundColors.length) {
					continue;
				}
				backgroundColors[index++] = color;
			} catch (Exception e) {
			}
		}
		// When the canvas color matches none of the four swatches, slot 0 is overwritten with it
		// so the popup can still show it as selected. This replacement is saved only if the color
		// editor is later confirmed.
		selectedColorIndex = -1;
		int currentColor = photoView.getCanvasBackgroundColor();
		for (int i=0; i<backgroundColors.length; i++) {
			if (backgroundColors[i] == currentColor) {
				selectedColorIndex = i;
				break;
			}
		}
		if (selectedColorIndex < 0) {
			backgroundColors[0] = currentColor;
			selectedColorIndex = 0;
		}
	}

	/**
	 * Stores the colors as signed decimal ints, because Integer.toString of an opaque ARGB value
	 * is negative. For example, 0xff000000 is written as -16777216, which Integer.parseInt in
	 * loadBackgroundColors reads back unchanged.
	 */
	private void saveBackgroundColors() {
		String colors = "";
		for (int color : backgroundColors) {
			colors += (colors.length() > 0? "," : "") + color;
		}
		SettingsStore.getInstance().putString("Home.BackgroundColorList", colors);
	}

	/**
	 * Builds a new popup on each call, so every value it shows is read fresh from photoView and
	 * the fields. Handlers that act on the canvas dismiss the popup first, while the two "plus"
	 * buttons leave it open so their dialogs can refresh it through callbacks.
	 */
	public final void applyTitleAppearance() {
		Context context = getContext();
		final OverflowPopup popup = new OverflowPopup(context);
		int spacing = LocaleManager.dpToPx(context, 8);
		int spacingV = LocaleManager.dpToPx(context, 6);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(spacing, spacing, spacing, spacing);
		// The popup width is capped at 95% of the screen width in dp or 420dp, whichever is
		// smaller. For example, a 360dp screen gives 342dp, which is then converted to pixels.
		int maxWidth = LocaleManager.dpToPx(context, Math.min((int) (DisplayUtil.getScreenWidthDp(context) * 0.95F), 420));
		linearLayout.setMinimumWidth(maxWidth);
		LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);

		ColorStateList iconTint = LocaleManager.getIconTintColor(context);

		TextView tv1 = ViewUtils.newGravityTextView(context, Gravity.CENTER_HORIZONTAL);
		tv1.setText(formatSize(photoView.getBitmapWidth(), photoView.getBitmapHeight(), true));
		linearLayout.addView(tv1, lparams1);

		LinearLayout linearLayout1 = new LinearLayout(context);
		linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(linearLayout1, lparams1);

		LSlider slider = new LSlider(context);
		slider.setLabelEnabled(false);
		// The slider works in whole percentages of PhotoView's scale limits. For example, scales
		// from 0.1 to 3.0 give a range of 10 to 300.
		slider.setRange((int)(photoView.getMinScale() * 100F), (int)(photoView.getMaxScale() * 100F));
		final int zoom = Math.round(photoView.getScale() * 100F);
		slider.setProgress(zoom);
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
				// Progress set in code, such as the initial setProgress or the refresh after
				// editing presets, must not zoom the canvas, so only user drags reach setZoom.
				if (!fromUser) {
					return;
				}
				setZoom(progress);
			}
			@Override
			public void onStartTrackingTouch(LSlider slider) {
				// The drag is wrapped in beginInteraction and endInteraction on the PhotoView.
				// Releasing the slider also closes the popup.
				photoView.beginInteraction(null);
			}
			@Override
			public void onStopTrackingTouch(LSlider slider) {
				popup.dismissPopup();
				photoView.endInteraction();
			}
			@Override
			public String formatValue(int progress) {
				return progress + "%";
			}
		});
		linearLayout1.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

		ImageButton iv = ViewUtils.newPlainCompatViewH(context);
		iv.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_edit, iconTint));
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismissPopup();
				// The slider's current value is read before the dialog opens, so the typed-value
				// dialog starts from the zoom the user was looking at.
				showManualZoomDialog(slider.getProgress());
			}
		});
		linearLayout1.addView(iv);

		// fit + zoom level presets
		LinearLayout linearLayout2 = new LinearLayout(context);
		linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout2.setPadding(0, spacingV, 0, 0);
		linearLayout.addView(linearLayout2, lparams1);

		iv = ViewUtils.newPlainCompatViewH(context);
		iv.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_fit, iconTint));
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismissPopup();
				setZoom(0);
			}
		});
		linearLayout2.addView(iv, lparams2);

		// This array is kept so the editor callback below can relabel and show or hide the same
		// buttons after the presets change.
		final Button[] buttons = new Button[zoomLevels.length];
		for (int i=0; i<zoomLevels.length; i++) {
			Button bt = ViewUtils.newCompatFrameView(context);
			bt.setSingleLine(true);
			final int idx = i;
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismissPopup();
					setZoom(zoomLevels[idx]);
				}
			});
			int z = zoomLevels[i];
			percentFormatter.setValue("percent", "" + z);
			bt.setText(percentFormatter.render());
			// Empty preset slots (-1) are created but hidden, so a later edit can fill them
			// without rebuilding the row.
			bt.setVisibility(z>0? View.VISIBLE : View.GONE);
			linearLayout2.addView(bt, lparams2);
			buttons[i] = bt;
		}

		iv = ViewUtils.newPlainCompatViewH(context);
		iv.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTint));
		linearLayout2.addView(iv, lparams2);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor may change both the presets and the maximum scale. The callback
				// therefore relabels the buttons, resets the slider range and repositions the
				// slider from the PhotoView's current scale.
				showZoomLevelEditor(new Runnable() {
					@Override
					public void run() {
						for (int i=0; i<zoomLevels.length; i++) {
							int z = zoomLevels[i];
							percentFormatter.setValue("percent", "" + z);
							Button button = buttons[i];
							button.setText(percentFormatter.render());
							button.setVisibility(z>0? View.VISIBLE : View.GONE);
						}
						slider.setRange((int)(photoView.getMinScale() * 100F), (int)(photoView.getMaxScale() * 100F));
						slider.setProgress((int)(photoView.getScale() * 100F));
					}
				});
			}
		});

		// background
		LinearLayout bgRow = new LinearLayout(context);
		// Holds one icon per background mode, followed by an options button that opens the
		// checkerboard and grid settings.
		bgRow.setOrientation(LinearLayout.HORIZONTAL);
		bgRow.setGravity(Gravity.CENTER_VERTICAL);
		bgRow.setPadding(0, spacingV+spacingV, 0, 0);
		linearLayout.addView(bgRow, lparams1);

		final int[] backgroundModes = new int[] {
			0, 1, 2, 3,
		};

		int selectedModeIndex = 0;
		int mode = photoView.getBackgroundMode();
		// The search starts at 1 because selectedModeIndex already defaults to 0. Any mode not
		// equal to 1, 2 or 3 therefore highlights the first icon.
		for (int i=1; i<backgroundModes.length; i++) {
			if (mode == backgroundModes[i]) {
				selectedModeIndex = i;
				break;
			}
		}
		for (int i=0; i<backgroundModes.length; i++) {
			iv = ViewUtils.newPlainCompatViewH(context);
			iv.setImageDrawable(LocaleManager.getTintedDrawable(context, getBackgroundIcon(backgroundModes[i]), iconTint));
			iv.setSelected(i == selectedModeIndex);

			final int index = i;
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismissPopup();
					int mode = backgroundModes[index];
					// The chosen mode is applied to the view, saved, and repainted through
					// postInvalidate before the listener hears about it.
					photoView.setBackgroundMode(mode);
					AppSettings.setBackgroundMode(mode);
					photoView.postInvalidate();
					if (eventListener != null) {
						try {
							eventListener.onBackgroundModeChanged();
						} catch (Exception e) {
						}
					}
				}
			});
			bgRow.addView(iv, lparams2);
		}

		iv = ViewUtils.newPlainCompatViewH(context);
		iv.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_option, iconTint));
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismissPopup();
				showBackgroundDialog(context);
			}
		});
		bgRow.addView(iv, lparams2);

		// This must run before the swatches are built, because it fills backgroundColors and sets
		// selectedColorIndex, both of which are used just below.
		loadBackgroundColors();

		// background colors
		LinearLayout colorRow = new LinearLayout(context);
		colorRow.setOrientation(LinearLayout.HORIZONTAL);
		colorRow.setGravity(Gravity.CENTER_VERTICAL);
		colorRow.setPadding(0, spacingV, 0, 0);
		linearLayout.addView(colorRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

		final LColorCodeView[] colorViews = new LColorCodeView[backgroundColors.length];
		OnClickListener colorClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismissPopup();
				// A swatch tap applies that swatch's color to the canvas and stores whatever color
				// the PhotoView reports back.
				photoView.setCanvasBackgroundColor(((LColorCodeView)v).getColor());
				AppSettings.setCanvasBackgroundColor(photoView.getCanvasBackgroundColor());
			}
		};
		lparams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
		for (int i=0; i<backgroundColors.length; i++) {
			LColorCodeView cv = new LColorCodeView(context);
			cv.setColor(backgroundColors[i]);
			cv.setSelected(i == selectedColorIndex);
			cv.setText("");
			cv.setMinimumInnerWidth(1);
			cv.setOnClickListener(colorClickListener);
			colorRow.addView(cv, lparams2);
			colorViews[i] = cv;
		}

		iv = ViewUtils.newPlainCompatViewH(context);
		iv.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTint));
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor receives the swatch views so it can recolor them in place once
				// confirmed, while the popup stays open.
				showColorEditor(colorViews);
			}
		});
		colorRow.addView(iv, lparams2);

		popup.setContentView(linearLayout);
		popup.showAbove(zoomLabel);
	}

	/**
	 * Offers a number field preset to z and a "%" label. Only button 0 applies the value.
	 */
	private void showManualZoomDialog(int z) {
		Context context = getContext();
		MessageDialog dlg = new MessageDialog(context);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);

		EditText et = ViewUtils.newPlainCompatView(context);
		et.setText("" + z);
		ViewUtils.moveCursorToEndPosted(et);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setMinimumWidth(LocaleManager.dpToPx(context, 100));
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		lparams.setMarginEnd(LocaleManager.dpToPx(context, 8));
		linearLayout.addView(et, lparams);

		TextView tv = ViewUtils.newStartAlignedTextView(context);
		tv.setText("%");
		linearLayout.addView(tv);

		dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dlg.setButtonLabel(0, LocaleManager.getString2(context, 49));
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int which) {
				dialog.dismiss3();
				if (which == 0) {
					int z = ViewUtils.parseIntOrDefault(et, 0);
					// Empty or unreadable input parses to 0, and anything below 1 is raised to 1.
					// For example, 0 becomes 1, which gives a scale of 0.01f.
					setZoom(Math.max(z, 1));
				}
			}
		});
		dlg.setCustomView(linearLayout);
		dlg.show();
	}

	/**
	 * Joins the dimensions as "width x height". When asked, it appends the resolution text from
	 * SizeFormatter, for example "4000 x 3000 - " followed by that text.
	 */
	public String formatSize(int width, int height, boolean calculateMegapixels) {
		String size = width + " x " + height;
		if (calculateMegapixels) {
			size += " - " + sizeFormatter.formatResolution(width, height);
		}
		return size;
	}

	/**
	 * Also clears any extra title text, so switching which controls are visible starts from a
	 * plain title.
	 */
	public void setControlsVisible(boolean scaleVisible, boolean compareVisible) {
		setTitleExtraText(null);
		setScaleEnabled(scaleVisible);
		setCompareEnabled(compareVisible);
	}

	/**
	 * Copies up to three values into zoomLevels, fills the missing slots with -1 and sorts, so any
	 * extra list entries are dropped. For example, [300, 100] becomes {-1, 100, 300}, and the
	 * saved string is "100,300". It sets PhotoView's maximum scale every time, but writes to
	 * SettingsStore only when save is true.
	 */
	private void applyZoomLevels(ArrayList<Integer> list, int maxZoom, boolean save) {
		for (int i=0; i<zoomLevels.length; i++) {
			zoomLevels[i] = i < list.size() ? list.get(i).intValue() : -1;
		}
		Arrays.sort(zoomLevels);
		photoView.setMaxScale((float)maxZoom / 100F);
		if (save) {
			String str = "";
			for (int i=0, n=0; i<zoomLevels.length; i++) {
				int z = zoomLevels[i];
				if (z > 0) {
					str += (n > 0? "," : "") + z;
					n++;
				}
			}
			SettingsStore.getInstance().putInt("Home.MaxZoom", maxZoom);
			SettingsStore.getInstance().putString("Home.ZoomList", str);
		}
	}

	/**
	 * Reloads the presets and maximum zoom from settings without saving them again. The maximum
	 * defaults to 300 and is never allowed below 100, and the default list is "100," plus that
	 * maximum. Entries that are not positive or fail to parse are dropped. photoView must already
	 * be set.
	 */
	public void updateRightButton() {
		int maxZoom = SettingsStore.getInstance().getInt("Home.MaxZoom", 300);
		if (maxZoom < 100) {
			maxZoom = 100;
		}
		String[] zoomList = SettingsStore.getInstance().getString("Home.ZoomList", "100," + maxZoom).split(",");
		ArrayList<Integer> list = new ArrayList<>();
		for (String s : zoomList) {
			try {
				int z = Integer.parseInt(s);
				if (z > 0) {
					list.add(z);
				}
			} catch (Exception e) {
			}
		}
		applyZoomLevels(list, maxZoom, false);
	}

	/**
	 * Lets the user pick the maximum zoom from the presets at or above 100%. currentZoom is a
	 * one-element array, so the choice is shared with the editor that opened this picker.
	 */
	private void showZoomPresetPicker(final int[] currentZoom, final Button zoomButton, final int[] zoomPresets, final Button[] decimalButtons, final ArrayList<Integer> selectedZoomIndices) {
		Context context = getContext();
		MessageDialog dlg = new MessageDialog(context);
		dlg.setTitleAndMessage(LocaleManager.getString2(context, 380), null);
		dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));

		int offset = 0;
		// This relies on zoomPresets being ascending. For the editor's table the offset becomes 3,
		// which skips 25, 50 and 75.
		while (offset < zoomPresets.length && zoomPresets[offset] < 100) {
			offset++;
		}

		// This stays -1 when the current maximum is not one of the listed presets, and in that
		// case no item is preselected.
		int currentIndex = -1;
		final ArrayList<MessageDialog.ChoiceItem> chs = new ArrayList<>();
		for (int i=0, n=zoomPresets.length-offset; i<n; i++) {
			int z = zoomPresets[i+offset];
			if (z == currentZoom[0]) {
				currentIndex = i;
			}
			percentFormatter.setValue("percent", "" + z);
			chs.add(new MessageDialog.ChoiceItem(percentFormatter.render()));
		}

		dlg.setItemList(chs, currentIndex);
		final int firstIndex = offset;
		dlg.setChoiceListener(new MessageDialog.ChoiceListener() {
			@Override
			public void onChoiceSelected(final MessageDialog dialog, int which) {
				dialog.dismiss3();
				// which counts from the first listed preset, so the offset is added back; for
				// example, which 0 means 100.
				currentZoom[0] = zoomPresets[firstIndex + which];
				// Selected presets above the new maximum are deselected. The loop runs backwards
				// so that removing by position does not skip entries. For example, with 100, 300
				// and 500 selected and 200 chosen, 300 and 500 are dropped.
				for (int i = selectedZoomIndices.size()-1; i >= 0; i--) {
					int n = selectedZoomIndices.get(i);
					if (zoomPresets[n] > currentZoom[0]) {
						selectedZoomIndices.remove(i);
						decimalButtons[n].setSelected(false);
					}
				}
				percentFormatter.setValue("percent", "" + currentZoom[0]);
				zoomButton.setText(percentFormatter.render());
			}
		});
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int which) {
				dialog.dismiss3();
			}
		});
		dlg.show();
	}

	/**
	 * Lets the user choose up to zoomLevels.length presets from a fixed table, plus a maximum
	 * zoom. Nothing is applied until button 0 is pressed; then the selection is saved and the
	 * applied callback runs so the popup can refresh.
	 */
	private void showZoomLevelEditor(final Runnable applied) {
		Context context = getContext();
		final MessageDialog dlg = new MessageDialog(context);
		dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dlg.setButtonLabel(0, LocaleManager.getString2(context, 49));

		final int padding = LocaleManager.dpToPx(context, 8);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		TextView tv = ViewUtils.newStartAlignedTextView(context);
		Template template = new Template(LocaleManager.getString2(context, 381));
		template.setValue("max", "" + zoomLevels.length);
		tv.setText(template.render());
		linearLayout.addView(tv);

		final int[] maxZoom = new int[1];
		// The one-element array lets the click handlers and the picker update the maximum
		// together. Without a PhotoView it starts at 200.
		maxZoom[0] = photoView != null? (int) (photoView.getMaxScale() * 100F) : 200;

		final int[] zoomPresets = new int[] {
			25, 50, 75, 100, 125, 150, 200, 300, 400, 500,
			600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400,
			1500, 2000, 2500, 3000, 3500, 4000,
		};

		final Button[] decimalButtons = new Button[zoomPresets.length];
		final ArrayList<Integer> selectedZoomIndices = new ArrayList<>();
		// Current presets are mapped to table indices. Values not found in the table, including
		// the -1 placeholders, get no index and are dropped if the dialog is confirmed.
		for (int i=0; i<zoomLevels.length; i++) {
			int z = zoomLevels[i];
			for (int j=0; j<zoomPresets.length; j++) {
				if (zoomPresets[j] == z) {
					selectedZoomIndices.add(j);
					break;
				}
			}
		}

		// max zoom button (opens a picker of the presets from 100%)
		final Button zoomButton = ViewUtils.newCompatFrameView(context);
		percentFormatter.setValue("percent", "" + maxZoom[0]);
		zoomButton.setText(percentFormatter.render());
		zoomButton.setSingleLine(true);
		final OnClickListener onZoomButtonClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showZoomPresetPicker(maxZoom, zoomButton, zoomPresets, decimalButtons, selectedZoomIndices);
			}
		};
		zoomButton.setOnClickListener(onZoomButtonClick);

		// zoom preset buttons
		final OnClickListener onPresetButtonClick = new OnClickListener() {
			// Each button's tag holds its index in zoomPresets. A button without a tag is ignored.
			@Override
			public void onClick(View v) {
				Integer n = (Integer) v.getTag();
				if (n == null) {
					return;
				}
				if (v.isSelected()) {
					// n is an Integer, so this removes by value rather than by position.
					selectedZoomIndices.remove(n); // toggle off
					v.setSelected(false);
				} else {
					int count = selectedZoomIndices.size();
					if (count >= zoomLevels.length) {
						// at the limit, drop the last selection
						count--;
						int oldIndex = selectedZoomIndices.get(count);
						selectedZoomIndices.remove(count);
						decimalButtons[oldIndex].setSelected(false);
					}
					selectedZoomIndices.add(n);
					v.setSelected(true);
					int z = zoomPresets[n];
					// Selecting a preset above the current maximum raises the maximum to match.
					// For example, picking 800 while the maximum is 300 sets it to 800.
					if (z > maxZoom[0]) {
						maxZoom[0] = z;
						percentFormatter.setValue("percent", "" + maxZoom[0]);
						zoomButton.setText(percentFormatter.render());
					}
				}
			}
		};

		// A new horizontal line starts every `rows` buttons, so the 25 presets are laid out as
		// five lines of five.
		final int rows = 5;
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.topMargin = padding;
		LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		LinearLayout linearLayout1 = null;
		for (int i=0; i<zoomPresets.length; i++) {
			if (i % rows == 0) {
				linearLayout1 = new LinearLayout(context);
				linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout1.setGravity(Gravity.CENTER_VERTICAL);
				linearLayout.addView(linearLayout1, lparams);
			}
			Button bt = ViewUtils.newCompatFrameView(context);
			percentFormatter.setValue("percent", "" + zoomPresets[i]);
			bt.setText(percentFormatter.render());
			bt.setTag(i);
			bt.setSingleLine(true);
			bt.setOnClickListener(onPresetButtonClick);
			if (selectedZoomIndices.contains(i)) {
				bt.setSelected(true);
			}
			linearLayout1.addView(bt, lparams2);
			decimalButtons[i] = bt;
		}

		// Max: [zoomButton]
		LinearLayout linearLayout2 = new LinearLayout(context);
		linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.addView(linearLayout2, lparams);

		LinearLayout.LayoutParams lparams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams3.weight = 1.0F;
		tv = ViewUtils.newStartAlignedTextView(context);
		tv.setText(LocaleManager.getString2(context, 380));
		linearLayout2.addView(tv, lparams3);
		linearLayout2.addView(zoomButton, lparams3);

		dlg.setCustomView(linearLayout);

		// process click
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int which) {
				dialog.dismiss3();
				if (which == 0) {
					ArrayList<Integer> list = new ArrayList<>();
					// The values are collected in selection order. applyZoomLevels sorts them, so
					// the order does not matter.
					for (int n : selectedZoomIndices) {
						list.add(zoomPresets[n]);
					}
					applyZoomLevels(list, maxZoom[0], true);
					applied.run();
				}
			}
		});
		dlg.show();
	}

	/**
	 * Edits copies of the swatch colors in separate views, so cancelling discards every change. On
	 * confirmation all four colors are written back, shown on the popup swatches and saved.
	 */
	private void showColorEditor(final LColorCodeView[] colorViews) {
		Context context = getContext();
		final MessageDialog dlg = new MessageDialog(context);
		dlg.setTitleAndMessage(LocaleManager.getString2(context, 136), null);
		dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dlg.setButtonLabel(0, LocaleManager.getString2(context, 49));

		final int count = colorViews.length;
		LinearLayout vbox = new LinearLayout(context);
		vbox.setOrientation(LinearLayout.VERTICAL);

		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor((LColorCodeView)v, false);
			}
		};

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.bottomMargin = LocaleManager.dpToPx(context, 8);

		final LColorCodeView[] cvs = new LColorCodeView[count];
		for (int i=0; i<count; i++) {
			LColorCodeView cv = new LColorCodeView(context);
			cv.setColor(colorViews[i].getColor());
			cv.setOnClickListener(click);
			vbox.addView(cv, lparams);
			cvs[i] = cv;
		}

		// proc OK
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int which) {
				dialog.dismiss3();
				if (which == 0) {
					boolean update = false;
					for (int i=0; i<count; i++) {
						int color = cvs[i].getColor();
						// Only a change to the swatch that is currently selected recolors the
						// canvas. For example, if selectedColorIndex is 2 and that swatch is
						// edited, the canvas takes the new color and the setting is stored.
						if (i == selectedColorIndex && backgroundColors[i] != color) {
							update = true;
						}
						backgroundColors[i] = color;
						colorViews[i].setColor(color);
					}
					saveBackgroundColors();
					if (update) {
						photoView.setCanvasBackgroundColor(backgroundColors[selectedColorIndex]);
						AppSettings.setCanvasBackgroundColor(photoView.getCanvasBackgroundColor());
					}
				}
			}
		});
		dlg.setCustomView(vbox);
		dlg.show();
	}

	/**
	 * Loads the current checkerboard, grid and bitmap interpolation settings into an inflated
	 * layout. Edits stay in the dialog until button 0 applies and persists them all at once; any
	 * button dismisses it.
	 */
	private void showBackgroundDialog(final Context context) {
		ColorStateList iconTint = LocaleManager.getIconTintColor(context);
		View view = LayoutInflater.from(context).inflate(R.layout.background_setting_dialog, null);
		int ids[] = new int[] {
			R.id.checkerboard_size_text,
			R.id.grid_text,
		};
		int sids[] = new int[] {
			117,
			118,
		};
		LocaleManager.setViewStrings(context, view, ids, sids);

		final LSlider checkerboardSlider = (LSlider) view.findViewById(R.id.checkerboard_size_slider);
		// The checkerboard scale is picked as a percentage from 50 to 200 and read only when the
		// dialog is confirmed.
		checkerboardSlider.setRange(50, 200);
		checkerboardSlider.setProgress(photoView.getBackgroundCheckerboardScale());
		checkerboardSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
			}
			@Override
			public void onStartTrackingTouch(LSlider slider) {
			}
			@Override
			public void onStopTrackingTouch(LSlider slider) {
			}
			@Override
			public String formatValue(int progress) {
				return progress + "%";
			}
		});
		final LColorCodeView checkerboardColor0View = (LColorCodeView) view.findViewById(R.id.checkerboard_color0);
		checkerboardColor0View.setColor(photoView.getCheckerboardColor(0));
		checkerboardColor0View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(checkerboardColor0View, false);
			}
		});
		final LColorCodeView checkerboardColor1View = (LColorCodeView) view.findViewById(R.id.checkerboard_color1);
		checkerboardColor1View.setColor(photoView.getCheckerboardColor(1));
		checkerboardColor1View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(checkerboardColor1View, false);
			}
		});
		ImageButton iv = (ImageButton) view.findViewById(R.id.checkerboard_color_clear);
		iv.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, iconTint));
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button resets only the two dialog swatches. The canvas changes only if the
				// dialog is then confirmed.
				checkerboardColor0View.setColor(0xffffffff);
				checkerboardColor1View.setColor(0xffc0c0c0);
			}
		});

		final EditText gridWidthEdit = (EditText) view.findViewById(R.id.width);
		gridWidthEdit.setText("" + photoView.getBackgroundGridWidth());
		ViewUtils.moveCursorToEndPosted(gridWidthEdit);
		final EditText gridHeightEdit = (EditText) view.findViewById(R.id.height);
		gridHeightEdit.setText("" + photoView.getBackgroundGridHeight());
		ViewUtils.moveCursorToEndPosted(gridHeightEdit);

		TextInputLayout til = (TextInputLayout) view.findViewById(R.id.width_input);
		til.setHint(LocaleManager.getString2(context, 98));
		til = (TextInputLayout) view.findViewById(R.id.height_input);
		til.setHint(LocaleManager.getString2(context, 99));

		// AnchorPosition keeps the grid position while the dialog is open. Its picker is passed
		// the button, and the button starts out labeled from the loaded position.
		final AnchorPosition gridPosition = new AnchorPosition(false);
		gridPosition.setPosition(photoView.getBackgroundGridPositionX(), photoView.getBackgroundGridPositionY());
		final Button gridPositionButton = (Button) view.findViewById(R.id.grid_position);
		gridPositionButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				gridPosition.showPicker(context, LocaleManager.getString2(context, 102), gridPositionButton);
			}
		});
		gridPositionButton.setText(gridPosition.getLabel(context));

		final LColorCodeView gridColor0View = (LColorCodeView) view.findViewById(R.id.grid_color0);
		gridColor0View.setColor(photoView.getGridColor(0));
		gridColor0View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(gridColor0View, true);
			}
		});
		final LColorCodeView gridColor1View = (LColorCodeView) view.findViewById(R.id.grid_color1);
		gridColor1View.setColor(photoView.getGridColor(1));
		gridColor1View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(gridColor1View, true);
			}
		});
		iv = (ImageButton) view.findViewById(R.id.grid_color_clear);
		iv.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, iconTint));
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gridColor0View.setColor(0x80ffffff);
				gridColor1View.setColor(0x80000000);
			}
		});

		// The starting value is kept so that a usage event is logged only when the checkbox
		// actually changes.
		final boolean backgroundBitmapInterpolation = photoView.getCanvasForceBitmapInterpolation();
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.zoom_bitmap_interpolation);
		ViewUtils.applyRtlGravity(checkBox, checkBox.getGravity() | Gravity.START);
		checkBox.setText(LocaleManager.getString2(context, 382));
		checkBox.setChecked(backgroundBitmapInterpolation);

		final MessageDialog dlg = new MessageDialog(context);
		dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dlg.setButtonLabel(0, LocaleManager.getString2(context, 49));
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog d, int which) {
				if (which == 0) {
					// Each setting is given to the PhotoView first, and then the value the view
					// reports back (for example getBackgroundGridSize) is what gets stored. The
					// stored value therefore matches what the view accepted.
					int size = checkerboardSlider.getProgress();
					photoView.setBackgroundCheckerboardScale(size);
					AppSettings.setCheckerboardSize(size);
					photoView.setCheckerboardColors(checkerboardColor0View.getColor(), checkerboardColor1View.getColor());
					AppSettings.setCheckerboardColor(photoView.getBackgroundCheckerboardColor());
					// Empty or unreadable width and height fields are passed on as 0.
					int width = ViewUtils.parseIntOrDefault(gridWidthEdit, 0);
					int height = ViewUtils.parseIntOrDefault(gridHeightEdit, 0);
					photoView.setGridSize(width, height);
					AppSettings.setGridSize(photoView.getBackgroundGridSize());
					photoView.setGridColors(gridColor0View.getColor(), gridColor1View.getColor());
					AppSettings.setGridColor(photoView.getBackgroundGridColor());
					photoView.setGridPosition(gridPosition.getHorizontal(), gridPosition.getVertical());
					AppSettings.setGridPosition(gridPosition.serialize());
					boolean checked = ((CheckBox) view.findViewById(R.id.zoom_bitmap_interpolation)).isChecked();
					photoView.setCanvasForceBitmapInterpolation(checked);
					AppSettings.setForceBitmapInterpolation(checked);
					if (checked != backgroundBitmapInterpolation) {
						Analytics.logEvent(context, "etc", checked? "zoom-bi-on" : "zoom-bi-off");
					}
					photoView.postInvalidate();
				}
				d.dismiss3();
			}
		});
		// Focus is given to the root view rather than to one of the edit fields.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		dlg.setCustomView(view);
		dlg.show();
	}

	/**
	 * Maps a background mode to its icon: 1 box, 2 checkerboard, 3 grid, and any other value the
	 * "none" icon.
	 */
	public static int getBackgroundIcon(int backgroundMode) {
		return (backgroundMode == 2? R.drawable.ic_bg_checkerboard :
				backgroundMode == 1? R.drawable.ic_bg_box :
				backgroundMode == 3? R.drawable.ic_bg_grid :
				R.drawable.ic_bg_none);
	}

	/**
	 * Adapts a swatch view to the color picker, which reads and writes the color straight through
	 * that view. Alpha editing is turned on only where callers pass true, which is done only for
	 * the grid colors.
	 */
	private void pickColor(final LColorCodeView colorCodeView, boolean alpha) {
		ColorPicker3 picker = new ColorPicker3() {
			@Override
			public int getColor() {
				return colorCodeView.getColor();
			}
			
			@Override
			public void setColor(int color) {
				colorCodeView.setColor(color);
			}
		};
		picker.setAlphaEnabled(alpha);
		picker.createView(getContext());
	}
}
