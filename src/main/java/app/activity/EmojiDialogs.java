/*
 * Builds and shows a dialog for composing an emoji layer. The user taps emoji from a category grid
 * into a StringListView strip, tunes three values through slider popups, and then confirms or
 * cancels. Edits go into a private EmojiLayer copy, so the layer passed in changes only when
 * button 0 is pressed. SettingsStore carries state between openings: per-tag defaults for new
 * layers, the recent-emoji list, and the adapter's category and scroll state, which are written
 * back on dismissal. The three slider helpers share one pattern, a slider in an OverflowPopup
 * below the bottom bar that writes straight into the strip.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;

import base.settings.SettingsStore;
import app.drawing.EmojiAdapter;
import app.drawing.EmojiLayer;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class EmojiDialogs {

	/**
	 * Callbacks fired after the dialog closes; onAdded receives the new working layer, and
	 * onUpdated receives the caller's layer after the edits have been copied into it.
	 */
	public static interface EmojiDialogListener {
		void onCancelled();
		void onAdded(EmojiLayer layer);
		void onUpdated(EmojiLayer layer);
	}

	/**
	 * Pass null as layerToEdit to create a new layer. The tag prefixes the settings keys, so each
	 * caller keeps its own remembered alpha, spacing and aspect-ratio flag.
	 */
	public static void showEmojiDialog(final Context context, final String tag, EmojiLayer layerToEdit, final EmojiDialogListener listener) {
		final MessageDialog dialog = new MessageDialog(context);
		final boolean isNewItem = null == layerToEdit;
		// All editing happens on this copy, so cancelling leaves layerToEdit untouched.
		final EmojiLayer layer = new EmojiLayer(context);
		if (null != layerToEdit) {
			layer.copyFrom(layerToEdit);
		} else {
			// New layers start from the values saved under this tag on the last dismissal, falling
			// back to the EmojiLayer defaults. The level always starts at DEFAULT_LEVEL because no
			// settings key is written for it here.
			layer.setAlpha(SettingsStore.getInstance().getInt(tag + ".AddEmoji.Alpha", layer.getAlpha()));
			layer.setLevel(EmojiLayer.DEFAULT_LEVEL);
			layer.setSpacing(SettingsStore.getInstance().getInt(tag + ".AddEmoji.Spacing", layer.getSpacing()));
			layer.setKeepAspectRatio(SettingsStore.getInstance().getBoolean(tag + ".AddEmoji.KeepAspectRatio", layer.isKeepAspectRatio()));
		}
		final int padding = LocaleManager.dpToPx(context, 6);
		final ColorStateList colorStateList = LocaleManager.getIconTintColor(context);
		final LinearLayout panelLayout = new LinearLayout(context);
		panelLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		panelLayout.addView(row);
		// The strip holds the picked emoji and also carries the three tunable values until
		// confirm, where they are read back into the layer.
		final StringListView listView = new StringListView(context);
		listView.setItems(layer.getItems());
		listView.setMode(layer.getAlpha());
		listView.setLevel(layer.getLevel());
		listView.setSpeed(layer.getSpacing());
		listView.setBackground(LocaleManager.createStringDrawable(context, null));
		row.addView(listView, new LinearLayout.LayoutParams(0, LocaleManager.dpToPx(context, 48), 1));
		final ImageButton removeButton = ViewUtils.newPlainCompatViewH(context);
		removeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_backward));
		removeButton.setOnClickListener(v -> {
			listView.removeLastItem();
			// The confirm button (id 0) stays enabled only while the strip has at least one item;
			// every add and remove re-checks this.
			dialog.setButtonEnabled(0, listView.getItemCount() > 0);
		});
		row.addView(removeButton, new LinearLayout.LayoutParams(-2, -1));
		LinearLayout gridPanel = new LinearLayout(context);
		gridPanel.setOrientation(LinearLayout.VERTICAL);
		gridPanel.setPadding(0, padding, 0, padding);
		panelLayout.addView(gridPanel);
		RecyclerView gridView = ViewUtils.newHorizontalRecyclerView(context);
		gridView.setScrollbarFadingEnabled(false);
		panelLayout.addView(gridView);
		// Three rows that scroll horizontally, so emoji flow column by column.
		GridLayoutManager layoutManager = new GridLayoutManager(context, 3, LinearLayoutManager.HORIZONTAL, false);
		gridView.setLayoutManager(layoutManager);
		List<SettingsStore.PrefEntry> recentList = SettingsStore.getInstance().getEntries("Emoji.Recents");
		ArrayList<String> recentValues = new ArrayList<>();
		final EmojiAdapter emojiAdapter = new EmojiAdapter(new EmojiAdapter.OnEmojiClickListener() {
			@Override
			public void onEmojiClick(EmojiAdapter adapter, String emoji) {
				// Only an accepted add (addItem returned true) is recorded in the recents and
				// re-checks the confirm button.
				if (listView.addItem(emoji)) {
					SettingsStore.getInstance().addEntry("Emoji.Recents", recentList, emoji, 60);
					recentValues.clear();
					// The string list is rebuilt from recentList after addEntry and handed to the
					// adapter.
					for (SettingsStore.PrefEntry entry : recentList) {
						recentValues.add(entry.value);
					}
					adapter.updateRecents(recentValues);
					dialog.setButtonEnabled(0, listView.getItemCount() > 0);
				}
			}
		});
		// Initial recents come from the stored list before any emoji is tapped.
		recentValues.clear();
		for (SettingsStore.PrefEntry entry : recentList) {
			recentValues.add(entry.value);
		}
		emojiAdapter.setRecents(recentValues);
		// The saved category and scroll state are restored and the scroll position is requested
		// before the adapter is attached, so the first layout lands on the saved position.
		emojiAdapter.restoreState(SettingsStore.getInstance().getString("Emoji.States", ""));
		layoutManager.scrollToPositionWithOffset(emojiAdapter.getSavedPosition(), 0);
		gridView.setAdapter(emojiAdapter);
		final EmojiAdapter.Category[] categories = emojiAdapter.getCategories();
		final int categoryCount = categories.length;
		int selectedIndex = emojiAdapter.getSelectedIndex();
		final ImageButton[] tabButtons = new ImageButton[categoryCount];
		View.OnClickListener tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tab index is stored as the view tag. The current first visible position is
				// saved into the adapter before switching, so the old category can later be
				// restored at the same place.
				Object tag = v.getTag();
				if (tag instanceof Integer) {
					emojiAdapter.setCategoryScroll(layoutManager.findFirstVisibleItemPosition());
					int categoryIndex = emojiAdapter.selectCategory((Integer) tag);
					layoutManager.scrollToPositionWithOffset(categoryIndex, 0);
				}
				// Marks only the tapped button as selected.
				for (ImageButton button : tabButtons) {
					button.setSelected(v == button);
				}
			}
		};
		final GridLayoutManager layoutManagerRef = layoutManager;
		final EmojiAdapter adapterRef = emojiAdapter;
		// Up to six categories fit on one row; more are laid out five per row, so 9 categories
		// give rows of 5 and 4.
		int columns = categoryCount <= 6 ? categoryCount : 5;
		LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		LinearLayout rowLayout = null;
		for (int i = 0; i < categoryCount; i++) {
			// A new row starts every columns buttons. With zero categories the loop never runs,
			// rowLayout stays null and the modulo below is never reached.
			if (i % columns == 0) {
				rowLayout = new LinearLayout(context);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				gridPanel.addView(rowLayout);
			}
			EmojiAdapter.Category category = categories[i];
			ImageButton tabButton = ViewUtils.newPlainCompatViewH(context);
			tabButton.setTag(i);
			tabButton.setSelected(i == selectedIndex);
			tabButton.setImageDrawable(LocaleManager.getTintedDrawable(context, category.iconRes, colorStateList));
			tabButton.setOnClickListener(tabClickListener);
			rowLayout.addView(tabButton, cellParams);
			tabButtons[i] = tabButton;
		}
		// fill the last row so that its buttons keep the same width as the others
		if (rowLayout != null) {
			// For 9 categories and 5 columns the remainder is 4, so one Space is added.
			int remainder = categoryCount % columns;
			if (remainder != 0) {
				for (int i = remainder; i < columns; i++) {
					rowLayout.addView(new Space(context), cellParams);
				}
			}
		}
		final LinearLayout bottomBar = new LinearLayout(context);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setPadding(0, padding, 0, 0);
		panelLayout.addView(bottomBar);
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, -1, 1);
		// Each of the next three buttons opens a slider popup below the bottom bar that edits one
		// value in the strip directly.
		Button spacingButton = ViewUtils.newCompatFrameView(context);
		spacingButton.setSingleLine(true);
		spacingButton.setEllipsize(TextUtils.TruncateAt.END);
		spacingButton.setText(LocaleManager.getString2(context, 433));
		spacingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buildSpacingRow(context, listView, bottomBar);
			}
		});
		bottomBar.addView(spacingButton, btnParams);
		Button alphaButton = ViewUtils.newCompatFrameView(context);
		alphaButton.setSingleLine(true);
		alphaButton.setEllipsize(TextUtils.TruncateAt.END);
		alphaButton.setText(LocaleManager.getString2(context, 97));
		alphaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buildAlphaRow(context, listView, bottomBar);
			}
		});
		bottomBar.addView(alphaButton, btnParams);
		Button percentButton = ViewUtils.newCompatFrameView(context);
		percentButton.setSingleLine(true);
		percentButton.setEllipsize(TextUtils.TruncateAt.END);
		percentButton.setText(LocaleManager.getString2(context, 163));
		percentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buildPercentRow(context, listView, bottomBar);
			}
		});
		bottomBar.addView(percentButton, btnParams);
		// Opens a panel for the aspect-ratio flag and the blend mode; these write to the working
		// layer rather than to the strip.
		final ImageButton keepRatioButton = ViewUtils.newPlainCompatViewH(context);
		keepRatioButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_option, colorStateList));
		keepRatioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buildKeepRatioPanel(context, tag, layer, keepRatioButton);
			}
		});
		bottomBar.addView(keepRatioButton, btnParams);
		final MessageDialog dialogRef = dialog;
		dialogRef.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialogRef.setButtonLabel(0, LocaleManager.getString2(context, 49));
		dialogRef.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int button_id) {
				// The dialog is dismissed before the result is applied; any button other than 0
				// counts as a cancel.
				dialog.dismiss3();
				if (button_id == 0) {
					// The strip's items and values go back into the working layer: getCurrentValue
					// into alpha, getMinValue into level, and getMaxValue into spacing.
					layer.setItems(listView.getItems());
					layer.setAlpha(listView.getCurrentValue());
					layer.setLevel(listView.getMinValue());
					layer.setSpacing(listView.getMaxValue());
					// A new layer is handed over as it is. For an edit, the working copy is copied
					// into layerToEdit and onUpdate is called on it before the listener is told.
					if (isNewItem) {
						if (null != listener) {
							try {
								listener.onAdded(layer);
							}
							catch (Exception e) {
								// errors of the listener are ignored
							}
						}
					} else {
						layerToEdit.copyFrom(layer);
						layerToEdit.onUpdate();
						if (null != listener) {
							try {
								listener.onUpdated(layerToEdit);
							}
							catch (Exception e) {
								// errors of the listener are ignored
							}
						}
					}
				} else {
					try {
						listener.onCancelled();
					}
					catch (Exception e) {
						// errors of the listener are ignored
					}
				}
			}
		});
		dialogRef.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog dialog) {
				// Runs on every dismissal, whether confirmed or cancelled. It saves the adapter
				// state with the current scroll position, plus the alpha and spacing under this
				// tag for the next new layer.
				adapterRef.setCategoryScroll(layoutManagerRef.findFirstVisibleItemPosition());
				SettingsStore.getInstance().putString("Emoji.States", adapterRef.saveState());
				SettingsStore.getInstance().putInt(tag + ".AddEmoji.Alpha", listView.getCurrentValue());
				SettingsStore.getInstance().putInt(tag + ".AddEmoji.Spacing", listView.getMaxValue());
			}
		});
		// Confirm starts enabled only if the strip already holds items.
		dialogRef.setButtonEnabled(0, listView.getItemCount() > 0);
		dialogRef.setCustomView(panelLayout);
		dialogRef.setLandscapeSize(100, 0);
		dialogRef.show();
	}

	/**
	 * Shows a 0 to 255 slider seeded from getCurrentValue. Each change is pushed to the strip
	 * through setMode at once, so closing the popup needs no extra step. The popup is at least as
	 * wide as the anchor bar.
	 */
	private static void buildAlphaRow(final Context context, final StringListView listView, final View anchor) {
		OverflowPopup popup = new OverflowPopup(context);
		int padding = LocaleManager.dpToPx(context, 6);
		int maxWidth = LocaleManager.dpToPx(context, 120);
		LinearLayout content = new LinearLayout(context);
		content.setPadding(padding, padding, padding, padding);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setMinimumWidth(anchor.getWidth());
		LSlider slider = new LSlider(context);
		slider.setRange(0, 255);
		slider.setProgress(listView.getCurrentValue());
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onStartTrackingTouch(LSlider slider2) {
			}
			@Override
			public void onStopTrackingTouch(LSlider slider2) {
			}
			@Override
			public void onProgressChanged(LSlider slider2, int value, boolean fromUser) {
				listView.setMode(value);
			}
			@Override
			public String formatValue(int value) {
				return null;
			}
		});
		LRangeButton sliderButton = new LRangeButton(slider, context);
		sliderButton.setText(LocaleManager.getString2(context, 97));
		sliderButton.setMaxWidth(maxWidth);
		content.addView(sliderButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		content.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		popup.setContentView(content);
		popup.showBelow(anchor);
	}

	/**
	 * Shows a checkbox for keeping the aspect ratio and a button that opens the picker on the
	 * layer's own blend mode object. The checkbox state is written to the layer and saved under
	 * the tag only when the popup is dismissed.
	 */
	private static void buildKeepRatioPanel(Context context, final String tag, final EmojiLayer layer, final View anchor) {
		OverflowPopup popup = new OverflowPopup(context);
		int dp8 = LocaleManager.dpToPx(context, 8);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setMinimumWidth(280);
		linearLayout.setPadding(dp8, dp8, dp8, 0);
		LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(-1, -2);
		fillParams.bottomMargin = dp8;
		CheckBox checkBox = ViewUtils.newStartCenteredView(context);
		checkBox.setText(LocaleManager.getString2(context, 164));
		checkBox.setChecked(layer.isKeepAspectRatio());
		linearLayout.addView(checkBox, fillParams);
		Button button = ViewUtils.newCompatFrameView(context);
		button.setText(layer.getBlendMode().getLabel(context));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layer.getBlendMode().showPicker(context, button, null, null);
			}
		});
		linearLayout.addView(button, fillParams);
		popup.setDismissListener(new OverflowPopup.DismissListener() {
			@Override
			public void onDismiss(OverflowPopup popup) {
				boolean checked = checkBox.isChecked();
				layer.setKeepAspectRatio(checked);
				SettingsStore.getInstance().putBoolean(tag + ".AddEmoji.KeepAspectRatio", checked);
			}
		});
		popup.setContentView(linearLayout);
		popup.showAt(anchor, 2, 12);
	}

	/**
	 * Same layout as the alpha popup. The slider spans EmojiLayer.MIN_LEVEL to MAX_LEVEL, reads
	 * getMinValue and writes setLevel.
	 */
	private static void buildSpacingRow(Context context, final StringListView listView, View anchor) {
		OverflowPopup popup = new OverflowPopup(context);
		int padding = LocaleManager.dpToPx(context, 6);
		int minWidth = LocaleManager.dpToPx(context, 120);
		LinearLayout content = new LinearLayout(context);
		content.setPadding(padding, padding, padding, padding);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setMinimumWidth(anchor.getWidth());
		LSlider slider = new LSlider(context);
		slider.setRange(EmojiLayer.MIN_LEVEL, EmojiLayer.MAX_LEVEL);
		slider.setProgress(listView.getMinValue());
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onStartTrackingTouch(LSlider slider2) {
			}
			@Override
			public void onStopTrackingTouch(LSlider slider2) {
			}
			@Override
			public void onProgressChanged(LSlider slider2, int value, boolean fromUser) {
				listView.setLevel(value);
			}
			@Override
			public String formatValue(int value) {
				return null;
			}
		});
		LRangeButton sliderButton = new LRangeButton(slider, context);
		sliderButton.setText(LocaleManager.getString2(context, 434));
		sliderButton.setMaxWidth(minWidth);
		content.addView(sliderButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		content.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		popup.setContentView(content);
		popup.showBelow(anchor);
	}

	/**
	 * A slider from 0 to 100, shown with a percent sign, that reads getMaxValue and writes
	 * setSpeed; this is the value stored as spacing on confirm.
	 */
	private static void buildPercentRow(Context context, final StringListView listView, View anchor) {
		OverflowPopup popup = new OverflowPopup(context);
		int padding = LocaleManager.dpToPx(context, 6);
		int maxWidth = LocaleManager.dpToPx(context, 120);
		LinearLayout content = new LinearLayout(context);
		content.setPadding(padding, padding, padding, padding);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setMinimumWidth(anchor.getWidth());
		LSlider slider = new LSlider(context);
		slider.setRange(0, 100);
		slider.setProgress(listView.getMaxValue());
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onStartTrackingTouch(LSlider slider2) {
			}
			@Override
			public void onStopTrackingTouch(LSlider slider2) {
			}
			@Override
			public void onProgressChanged(LSlider slider2, int value, boolean fromUser) {
				listView.setSpeed(value);
			}
			@Override
			public String formatValue(int value) {
				return value + "%";
			}
		});
		LRangeButton sliderButton = new LRangeButton(slider, context);
		sliderButton.setText(LocaleManager.getString2(context, 163));
		sliderButton.setMaxWidth(maxWidth);
		content.addView(sliderButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		content.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		popup.setContentView(content);
		popup.showBelow(anchor);
	}
}
