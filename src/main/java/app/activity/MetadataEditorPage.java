/*
 * Builds the metadata editing dialog. The dialog holds an EXIF grid with one text field per model
 * entry, a GPS row with a live parsed preview, two pages built by XmpOptionsPanel.XmpSettings, and
 * preset and reset actions. Fields are registered in a SparseArray keyed by each entry's order
 * (100 plus its grid row), with key 0 for the GPS field; the date, preset, reset and OK handlers
 * all find fields through this map. Values flow back to the model only when button 0 is pressed,
 * while the other button restores the flags saved by saveFlags at build time.
 */
package app.activity;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.activity.imageoptions.MapDialogHelper;
import base.settings.SettingsStore;
import app.metadata.ExifManager;
import app.metadata.GeoCoordinate;
import app.metadata.MetadataModel;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LTabBar;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class MetadataEditorPage {
	/**
	 * Activity that owns every dialog and view built here; the picker, preset and reset listeners
	 * reach it through this field.
	 */
	final BaseActivity host;

	public MetadataEditorPage(BaseActivity host) {
		this.host = host;
	}

	/**
	 * Shows the calendar's time as zero-padded 24-hour HH:MM:SS, e.g. hour 9, minute 5, second 3
	 * becomes "09:05:03"; the date editor later joins this text to the date label.
	 */
	final void showTime(Button timeButton, Calendar calendar) {
		timeButton.setText(String.format(Locale.US, "%02d:%02d:%02d",
			calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND)));
	}

	/**
	 * Opens a multi-line copy of a field's text in a dialog; only button 0 writes the edited text
	 * back, and every button first hides the keyboard and closes the dialog.
	 */
	private void showTextEditor(String title, EditText editText) {
		final MessageDialog dlg = new MessageDialog(this.host);
		dlg.setTitleAndMessage(title, null);
		dlg.setButtonLabel(1, LocaleManager.getString2(this.host, 47));
		dlg.setButtonLabel(0, LocaleManager.getString2(this.host, 44));
		final EditText editor = ViewUtils.newPlainCompatView(this.host);
		// Works on a copy, so closing with the other button leaves the field untouched.
		editor.setText(editText.getText().toString());
		editor.setSingleLine(false);
		editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editor.setGravity(Gravity.TOP);
		dlg.setCustomView(editor);
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dlg, int which) {
				ViewUtils.hideKeyboard(editor);
				dlg.dismiss3();
				if(which==0)
					editText.setText(editor.getText().toString());
			}
		});
		dlg.setLandscapeSize(100, -1);
		dlg.show();
	}

	/**
	 * Labels the button as YYYY:MM:DD; one is added to Calendar.MONTH because it counts from 0, so
	 * a January date shows month 01.
	 */
	void showDate(Button dateButton, Calendar calendar) {
		dateButton.setText(String.format(Locale.US, "%04d:%02d:%02d",
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH) + 1,
			calendar.get(Calendar.DAY_OF_MONTH)));
	}

	/**
	 * Opens a date and time picker for the field registered under order. It starts from the
	 * field's parsed date, or the current time when parsing returns null. It writes "date time"
	 * back either to that one field or to every date-type field.
	 */
	private void showDateTimeEditor(final MetadataModel model, int order, final SparseArray<TextInputLayout> fieldViews) {
		TextInputLayout layout = fieldViews.get(order);
		// No field for this order means there is nothing to edit.
		if(layout==null) return;
		EditText fieldEdit = layout.getEditText();
		Date date = ExifManager.parseDate(fieldEdit.getText().toString());
		if(date==null) date = new Date();
		// This one Calendar is shared by the date, time and today buttons and their picker
		// callbacks, so each edit builds on the others.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		final MessageDialog dlg = new MessageDialog(this.host);
		LinearLayout rootView = new LinearLayout(this.host);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setMinimumWidth(LocaleManager.dpToPx(this.host, 280));
		final Button dateButton = ViewUtils.newCompatFrameView(this.host);
		dateButton.setOnClickListener(new DateClickListener(this, calendar, dateButton));
		rootView.addView(dateButton);
		showDate(dateButton, calendar);
		final Button timeButton = ViewUtils.newCompatFrameView(this.host);
		timeButton.setOnClickListener(new TimeClickListener(this, calendar, timeButton));
		rootView.addView(timeButton);
		showTime(timeButton, calendar);
		final Button todayButton = ViewUtils.newCompatFrameView(this.host);
		todayButton.setText(LocaleManager.getString2(this.host, 430));
		todayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets both date and time to now and relabels both buttons.
				calendar.setTime(new Date());
				showDate(dateButton, calendar);
				showTime(timeButton, calendar);
			}
		});
		rootView.addView(todayButton);
		LinearLayout buttonsGroup = new LinearLayout(this.host);
		buttonsGroup.setOrientation(LinearLayout.HORIZONTAL);
		buttonsGroup.setPadding(0, LocaleManager.dpToPx(this.host, 8), 0, 0);
		rootView.addView(buttonsGroup);
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpBtn.weight = 1;
		Button allButton = ViewUtils.newCompatFrameView(this.host);
		allButton.setText(LocaleManager.getString2(this.host, 50));
		allButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss3();
				// The result is built from the button labels, not the calendar, giving text shaped
				// like "YYYY:MM:DD HH:MM:SS".
				String strDateTime = dateButton.getText().toString() + " " + timeButton.getText().toString();
				// Copies the same value into every date-type entry that has a field.
				for(MetadataModel.MetadataEntry entry:model.getEntries()) {
					if(entry.isDateType()) {
						TextInputLayout layout = fieldViews.get(entry.getOrder());
						if(layout!=null)
							layout.getEditText().setText(strDateTime);
					}
				}
			}
		});
		buttonsGroup.addView(allButton, lpBtn);
		Button okButton = ViewUtils.newCompatFrameView(this.host);
		okButton.setText(LocaleManager.getString2(this.host, 49));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss3();
				String strDateTime = dateButton.getText().toString() + " " + timeButton.getText().toString();
				fieldEdit.setText(strDateTime);
			}
		});
		buttonsGroup.addView(okButton, lpBtn);
		// Only button 1 is labeled, and its handler just closes the dialog, so results are applied
		// only by allButton and okButton in the custom view.
		dlg.setButtonLabel(1, LocaleManager.getString2(this.host, 47));
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dlg, int which) {
				dlg.dismiss3();
			}
		});
		dlg.setCustomView(rootView);
		dlg.show();
	}

	/**
	 * Copies the current text of each entry that has IPTC info and a field into the given settings
	 * layout, keyed by the entry's order. Called on switching to tab 1 and after a preset or
	 * reset, so that page shows the grid's values.
	 */
	void syncFieldValues(LinearLayout xmpLayout, List<MetadataModel.MetadataEntry> entries, SparseArray<TextInputLayout> fieldViews) {
		for(MetadataModel.MetadataEntry entry:entries) {
			if(entry.getIptcInfo() != null) {
				TextInputLayout layout = fieldViews.get(entry.getOrder());
				if(layout != null){
					XmpOptionsPanel.XmpSettings.setIptcValue(xmpLayout, entry.getOrder(), layout.getEditText().getText().toString());
				}
			}
		}
	}

	/**
	 * Grid placement for a cell in the given row. Col 0 is the stretching input column, where
	 * width 0 with weight 1 takes the leftover space. Col 1 is the natural-width button column,
	 * and any other value spans both columns, filled.
	 */
	private GridLayout.LayoutParams cellParams(int row, int col) {
		GridLayout.LayoutParams lpCell;
		if(col==0) {
			lpCell = new GridLayout.LayoutParams(GridLayout.spec(row, GridLayout.CENTER), GridLayout.spec(0, 1f));
			lpCell.width = 0;
		}
		else if(col==1) {
			lpCell = new GridLayout.LayoutParams(GridLayout.spec(row, GridLayout.CENTER), GridLayout.spec(1));
		}
		else {
			lpCell = new GridLayout.LayoutParams(GridLayout.spec(row, GridLayout.CENTER), GridLayout.spec(0, 2, GridLayout.FILL));
		}
		return lpCell;
	}

	/**
	 * Adds the GPS input as two grid rows: the field with paste, clear and map buttons on row, and
	 * a preview of the parsed coordinate on row + 1. Returns the input layout, which the caller
	 * registers under key 0.
	 */
	private TextInputLayout addFieldRow(final MetadataModel model, GridLayout view, int row) {
		final ColorStateList colorTint = LocaleManager.getIconTintColor(this.host);
		// input cell
		LinearLayout lo1 = new LinearLayout(this.host);
		lo1.setOrientation(LinearLayout.HORIZONTAL);
		lo1.setGravity(Gravity.CENTER_VERTICAL);
		view.addView(lo1, cellParams(row, 0));
		final com.google.android.material.textfield.TextInputEditText editText = ViewUtils.newTextInputEditText(this.host);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setSingleLine(true);
		final TextInputLayout layout = ViewUtils.newTextInputLayout(this.host);
		layout.addView(editText);
		layout.setHint(LocaleManager.getString2(this.host, 403));
		lo1.addView(layout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		final ImageButton pasteButton = ViewUtils.newPlainCompatViewH(this.host);
		pasteButton.setImageDrawable(LocaleManager.getTintedDrawable(this.host, R.drawable.ic_paste, colorTint));
		lo1.addView(pasteButton);
		// button cell
		LinearLayout lo2 = new LinearLayout(this.host);
		lo2.setOrientation(LinearLayout.HORIZONTAL);
		lo2.setGravity(Gravity.CENTER_VERTICAL);
		view.addView(lo2, cellParams(row, 1));
		ImageButton clearButton = ViewUtils.newPlainCompatViewH(this.host);
		clearButton.setImageDrawable(LocaleManager.getTintedDrawable(this.host, R.drawable.ic_close, colorTint));
		lo2.addView(clearButton);
		final ImageButton addButton = ViewUtils.newPlainCompatViewH(this.host);
		addButton.setImageDrawable(LocaleManager.getTintedDrawable(this.host, R.drawable.ic_plus, colorTint));
		lo2.addView(addButton);
		// parsed value on the next row
		final TextView viewValue = ViewUtils.newStartAlignedTextView(this.host);
		ViewUtils.setTextSizeRes(viewValue, R.dimen.base_text_small_size);
		viewValue.setSingleLine(true);
		viewValue.setEllipsize(TextUtils.TruncateAt.END);
		// Lines the preview text up with the text inside the input field.
		viewValue.setPaddingRelative(editText.getPaddingStart(), viewValue.getPaddingTop(),viewValue.getPaddingEnd(), viewValue.getPaddingBottom());
		view.addView(viewValue, cellParams(row+1, -1));
		final int colorText = LocaleManager.getDialogStyleFromAttr(this.host, android.R.attr.textColorPrimary);
		final int colorError = LocaleManager.getDialogStyleFromAttr(this.host, R.attr.colorError);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty input counts as valid and clears the preview; text that parses is shown in
				// DMS form; unparsable text is shown as typed, in the error color and struck
				// through.
				String strValue = s.toString().trim();
				boolean valid;
				if(strValue.isEmpty()) {
					strValue = "";
					valid = true;
				}
				else {
					GeoCoordinate coord = GeoCoordinate.parseCoordinates(strValue);
					if(coord==null) {
						valid = false;
					}
					else {
						strValue = coord.toDmsString();
						valid = true;
					}
				}
				viewValue.setText(strValue);
				viewValue.setTextColor(valid ? colorText : colorError);
				ViewUtils.setStrikeThrough(viewValue, !valid);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		pasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Missing clipboard text clears the field instead of leaving it as it was.
				String strText = ViewUtils.readClipboardText(host);
				editText.setText(strText==null ? "" : strText);
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editText.setText("");
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the map at the typed coordinate, which is null when the text does not
				// parse.
				GeoCoordinate coord = GeoCoordinate.parseCoordinates(editText.getText().toString());
				MapDialogHelper.showMapDialog(host, coord, new MapDialogHelper.OnLocationSelectedListener() {
					@Override
					public void onLocationSelected(GeoCoordinate coord) {
						// No selected location clears the field.
						String strValue = coord!=null ? coord.toValueString() : "";
						editText.setText(strValue);
					}
				});
			}
		});
		// Set after the watcher is attached, so the preview is filled for the model's initial
		// coordinate; unparsable model text starts the field blank.
		GeoCoordinate coord = GeoCoordinate.parseCoordinates(model.getText());
		editText.setText(coord!=null ? coord.toValueString() : "");
		return layout;
	}

	/**
	 * Expands or collapses the given views from the toggle button's state. Selected shows them
	 * with an up arrow; unselected hides them with GONE and a down arrow. A null button does
	 * nothing.
	 */
	private void toggleGroup(Button toggleButton, ArrayList<View> views) {
		if(toggleButton==null)
			return;
		boolean isSelected = toggleButton.isSelected();
		toggleButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
			LocaleManager.getThemeTintedDrawable(toggleButton.getContext(), isSelected ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down), null);
		int visibility = isSelected ? View.VISIBLE : View.GONE;
		for(View v:views) v.setVisibility(visibility);
	}

	/**
	 * Builds and shows the whole editor dialog for model; extras supplies the two extra tab pages
	 * and the flags restored on cancel.
	 */
	public void buildEditor(final MetadataModel model, final XmpOptionsPanel.XmpSettings extras) {

		// Saved before any edits so that the cancel branch can roll back through restoreFlags.
		extras.saveFlags();

		// build layouts
		final LinearLayout rootView = new LinearLayout(this.host);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setFocusableInTouchMode(true);

		final LTabBar tabHeader = new LTabBar(this.host);
		// Tab labels map by index to the pages added to tabPager below, in the order they are
		// added.
		tabHeader.setTabLabels(new String[] {"EXIF", "IPTC", "XMP" }, 0);
		rootView.addView(tabHeader);

		final LPageLayout tabPager = new LPageLayout(this.host);
		rootView.addView(tabPager);

		ScrollView exifScrollView = new ScrollView(this.host);
		tabPager.addView(exifScrollView);

		final GridLayout exifView = new GridLayout(this.host);
		int paddingSize = LocaleManager.dpToPx(this.host, 8);
		exifView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		ColorStateList iconTint = LocaleManager.getIconTintColor(this.host);
		final SparseArray<TextInputLayout> fieldViews = new SparseArray<>();
		TextInputLayout gpsCoordsView = null;
		int row = 0;
		Button iptcToggleButton = null;
		final ArrayList<View> rowViews = new ArrayList<>();
		// Rows are numbered across the GPS block and the toggle button too. For example, two
		// tagged entries take rows 0 and 1 (orders 100 and 101). An untagged third entry then adds
		// GPS rows 2 and 3, the toggle on row 4, and itself on row 5 with order 105.
		for(MetadataModel.MetadataEntry entry:model.getEntries()) {
			// The first entry without tag info inserts the GPS row and the collapse toggle before
			// itself; later untagged entries do not repeat this.
			if (!entry.hasTagInfo() && gpsCoordsView == null) {
				gpsCoordsView = addFieldRow(model, exifView, row);
				// Key 0 cannot clash with entry orders, which start at 100.
				fieldViews.put(0, gpsCoordsView);
				row+=2;
				iptcToggleButton = ViewUtils.newCompatFrameView(this.host);
				iptcToggleButton.setGravity(Gravity.CENTER);
				iptcToggleButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
				iptcToggleButton.setText(LocaleManager.getString2(host, 415));
				exifView.addView(iptcToggleButton, cellParams(row, -1));
				iptcToggleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips the selection, applies it to the collapsible rows and saves it, so
						// the next editor opens in the same state.
						boolean isSelected = !v.isSelected();
						v.setSelected(isSelected);
						toggleGroup((Button) v, rowViews);
						SettingsStore.getInstance().putBoolean("MetadataEditor.IptcXmpExpanded", isSelected);
					}
				});
				row++;
			}
			final com.google.android.material.textfield.TextInputEditText editText = ViewUtils.newTextInputEditText(this.host);
			editText.setText(entry.getOriginalValue());
			// Repeatable entries get a three-line multi-line field; others stay single-line.
			if(entry.isRepeatable()) {
				editText.setGravity(Gravity.TOP);
				editText.setSingleLine(false);
				editText.setLines(3);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
			else {
				editText.setGravity(Gravity.CENTER_VERTICAL);
				editText.setSingleLine(true);
			}
			TextInputLayout layout = ViewUtils.newTextInputLayout(this.host);
			layout.addView(editText);
			layout.setHint(entry.getLabel(this.host));
			exifView.addView(layout, cellParams(row, 0));
			// The order written to the entry is the key later used to find this field from the
			// date editor, presets, reset and OK.
			fieldViews.put(100+row, layout);
			entry.setOrder(100+row);
			LinearLayout lo2 = new LinearLayout(this.host);
			lo2.setOrientation(LinearLayout.HORIZONTAL);
			lo2.setGravity(Gravity.CENTER_VERTICAL);
			exifView.addView(lo2, cellParams(row, 1));
			ImageButton clearButton = ViewUtils.newPlainCompatViewH(this.host);
			clearButton.setImageDrawable(LocaleManager.getTintedDrawable(this.host, R.drawable.ic_close, iconTint));
			lo2.addView(clearButton);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editText.setText("");
				}
			});
			// Repeatable entries get a button that opens the larger text editor, and date-type
			// entries get one that opens the date and time editor. Other entries only have the
			// clear button.
			if(entry.isRepeatable()) {
				ImageButton addButton = ViewUtils.newPlainCompatViewH(this.host);
				addButton.setImageDrawable(LocaleManager.getTintedDrawable(this.host, R.drawable.ic_plus, iconTint));
				lo2.addView(addButton);
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editText.requestFocus();
						showTextEditor(entry.getLabel(host), editText);
					}
				});
			}
			else if(entry.isDateType()) {
				ImageButton addButton = ViewUtils.newPlainCompatViewH(this.host);
				addButton.setImageDrawable(LocaleManager.getTintedDrawable(this.host, R.drawable.ic_plus, iconTint));
				lo2.addView(addButton);
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the order when clicked, so it uses the value set on this entry
						// above.
						showDateTimeEditor(model, entry.getOrder(), fieldViews);
					}
				});
			}
			// Rows from the toggle button onward are collapsible, including the entry that
			// inserted it; rows before it stay visible.
			if(iptcToggleButton != null) {
				rowViews.add(layout);
				rowViews.add(lo2);
			}
			row++;
		}
		// Restores the saved expanded state, collapsed by default.
		boolean isIptcExpanded = SettingsStore.getInstance().getBoolean("MetadataEditor.IptcXmpExpanded", false);
		iptcToggleButton.setSelected(isIptcExpanded);
		toggleGroup(iptcToggleButton, rowViews);
		exifScrollView.addView(exifView);

		ScrollView xmpScrollView = new ScrollView(this.host);
		tabPager.addView(xmpScrollView);

		// A one-element out-parameter. createIptcView fills slot 0, which the tab listener and the
		// preset and reset actions read later.
		LinearLayout[] xmpContainers = new LinearLayout[1];
		View xmpLayout = extras.createIptcView(this.host, model.getEntries(), xmpContainers);
		xmpLayout.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		xmpScrollView.addView(xmpLayout);

		ScrollView iptcScrollView = new ScrollView(this.host);
		tabPager.addView(iptcScrollView);

		// Third page, built from extras alone.
		View view = extras.createXmpView(this.host);
		view.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		iptcScrollView.addView(view);

		final LinearLayout[] xmpContainers2 = xmpContainers;
		tabHeader.setupWithPageLayout(tabPager);
		tabHeader.addOnTabSelectedListener(new LTabBar.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int position, String title) {
				// Syncing on entering tab 1 makes that page show edits made on the EXIF grid since
				// the last sync.
				if(position==1) {
					syncFieldValues(xmpContainers2[0], model.getEntries(), fieldViews);
				}
				// The keyboard is hidden on every tab change.
				ViewUtils.hideKeyboardFromView(rootView);
			}

			@Override
			public void onTabReselected(int position, String title) {
			}
		});

		// build buttons
		final TextInputLayout gpsField = gpsCoordsView;
		lib.ui.widget.SeparatedButtonBar optionBar = new lib.ui.widget.SeparatedButtonBar(this.host);
		// Both actions get the same field map, GPS field and container array, so they act on the
		// live editor state.
		optionBar.addButton(LocaleManager.getString2(this.host, 631), R.drawable.ic_preset, new MetadataPresetClickListener(this, model, fieldViews, gpsField, xmpContainers2));
		optionBar.addButton(LocaleManager.getString2(this.host, 53), R.drawable.ic_reset, new ResetClickListener(this, model, fieldViews, gpsField, xmpContainers2));

		// dialog
		final MessageDialog dlg = new MessageDialog(this.host);
		dlg.setButtonLabel(1, LocaleManager.getString2(this.host, 47));
		dlg.setButtonLabel(0, LocaleManager.getString2(this.host, 49));
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dlg, int which) {
				// Button 0 stores each field's text into its entry and the normalized GPS value
				// into the model; the other button restores the flags saved at start. The dialog
				// closes in both cases.
				if(which==0) {
					// entry values
					for(MetadataModel.MetadataEntry entry:model.getEntries()) {
						TextInputLayout layout = fieldViews.get(entry.getOrder());
						if(layout!=null) {
							entry.setOriginalValue(layout.getEditText().getText().toString());
						}
					}
					GeoCoordinate coord = GeoCoordinate.parseCoordinates(gpsField.getEditText().getText().toString());
					// Unparsable GPS text stores an empty string.
					model.setText(coord!=null ? coord.toValueString() : "");
				}
				else {
					// restore flags
					extras.restoreFlags();
				}
				dlg.dismiss3();
			}
		});
		dlg.setCustomView(rootView);
		dlg.setPaddingMode(0);
		dlg.setContentView(optionBar, true);
		dlg.setLandscapeSize(100, 0);
		dlg.show();
	}
}
