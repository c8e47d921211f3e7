/*
 * Builds the metadata-writing settings UI and holds its state in XmpSettings: a bitmask of section
 * flags plus a mode, a color profile, two density slots and three boolean options. XmpSettings
 * round-trips through an '&'-joined name=value string with toXmpString and parseXmpString, and the
 * checkboxes of createXmpView and createIptcView write straight into its flags. createSettingRow
 * assembles the density, mode and options buttons; each opens a dialog or popup
 * (showDensityDialog, showModeDialog, showXmpOptions) that writes back into the same XmpSettings
 * and relabels its button. Density edits go through a copied DimensionValue and are committed only
 * on the dialog's button 0.
 */
package app.activity;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.guru.rummy.R;

import app.metadata.ColorProfile;
import app.metadata.DimensionValue;
import app.metadata.MetadataModel;
import app.format.UnitConverter;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

import java.util.List;

public class XmpOptionsPanel {

	/**
	 * Mutable settings shared by reference with every view and listener built here; listeners
	 * write the fields directly, so callers read the latest choices from this object rather than
	 * from the views.
	 */
	public static class XmpSettings {

		public int mode;
		/**
		 * Bitmask of the FLAG_ constants below; each bit maps to one name in the serialized
		 * string.
		 */
		public long flags;
		public int iccProfile;
		public boolean showOptions;

		private final int FLAG_XMP = 0x01;
		private final int FLAG_XMP_DC = 0x02;
		private final int FLAG_XMP_BASIC = 0x04;
		private final int FLAG_XMP_RIGHTS = 0x08;
		private final int FLAG_XMP_MEDIA = 0x10;
		private final int FLAG_XMP_EXIF = 0x20;
		private final int FLAG_XMP_PHOTOSHOP = 0x40;
		private final int FLAG_XMP_CAMERARAW = 0x80;
		private final int FLAG_XMP_IPTC = 0x100;
		private final int FLAG_XMP_ETC = 0x200;
		private final int FLAG_GPANO = 0x400;
		private final int FLAG_IPTC = 0x800;
		private final int FLAG_IPTC_PRESERVE = 0x1000;

		private final int DENSITY_SOURCE = 0;
		private final int DENSITY_TARGET = 1;

		/**
		 * Snapshot taken by saveFlags and put back by restoreFlags; only the bitmask is captured,
		 * not mode, densities or the booleans.
		 */
		private long savedFlags;

		/**
		 * Slot used when densityIgnoreSource is false: starts at DENSITY_SOURCE and moves to
		 * DENSITY_TARGET only through addDensity with a valid value.
		 */
		private int activeIndex;
		/**
		 * Slot 0 (source) is the only one serialized; slot 1 (target) holds a value supplied
		 * through addDensity.
		 */
		private final DimensionValue[] densities;
		public boolean densityIgnoreSource;
		public boolean preserveDensity;
		public boolean updateNonEmptyOnly;

		public XmpSettings() {
			mode = 1;
			// GPano is the only section flag on by default; parseXmpString resets to the same
			// baseline before applying a string.
			flags = FLAG_GPANO;
			iccProfile = 0;
			showOptions = true;

			activeIndex = DENSITY_SOURCE;
			densities = new DimensionValue[] { new DimensionValue(), new DimensionValue() };
			// The source density starts as value 0 in unit 1, the same fallback parseXmpString
			// uses when a parsed unit is 0.
			densities[activeIndex].setValueUnit(0, 1);
			densityIgnoreSource = false;
			preserveDensity = true;

			updateNonEmptyOnly = true;
		}

		/**
		 * Renders one flag as name=1 or name=0 by testing its bit; e.g. flags 0x401 with FLAG_XMP
		 * gives Xmp=1.
		 */
		private String formatFlag(String name, long value) {
			return (name + "=" + (((flags & value) != 0) ? "1" : "0"));
		}

		/**
		 * Writes every flag, the profile name and the density options in a fixed order joined by
		 * '&'; each name has a matching branch in parseXmpString, so the output round-trips. Only
		 * the source density slot is written, never the target.
		 */
		public String toXmpString() {
			String xmpValue = "";
			xmpValue += formatFlag("Xmp", FLAG_XMP);
			xmpValue += "&";
			xmpValue += formatFlag("Xmp.Dc", FLAG_XMP_DC);
			xmpValue += "&";
			xmpValue += formatFlag("Xmp.XmpBasic", FLAG_XMP_BASIC);
			xmpValue += "&";
			xmpValue += formatFlag("Xmp.XmpRights", FLAG_XMP_RIGHTS);
			xmpValue += "&";
			xmpValue += formatFlag("Xmp.XmpMedia", FLAG_XMP_MEDIA);
			xmpValue += "&";
			xmpValue += formatFlag("Xmp.Exif", FLAG_XMP_EXIF);
			xmpValue += "&";
			xmpValue += formatFlag("Xmp.Photoshop", FLAG_XMP_PHOTOSHOP);
			xmpValue += "&";
			xmpValue += formatFlag("Xmp.CameraRaw", FLAG_XMP_CAMERARAW);
			xmpValue += "&";
			xmpValue += formatFlag("Xmp.Iptc", FLAG_XMP_IPTC);
			xmpValue += "&";
			xmpValue += formatFlag("Xmp.EtcAll", FLAG_XMP_ETC);
			xmpValue += "&";
			xmpValue += formatFlag("GPano", FLAG_GPANO);
			xmpValue += "&";
			xmpValue += formatFlag("Iptc", FLAG_IPTC);
			xmpValue += "&";
			xmpValue += formatFlag("Iptc.Preserve", FLAG_IPTC_PRESERVE);
			xmpValue += "&";
			// iccProfile is kept as an id and written as a name; parseXmpString maps it back with
			// getProfileId.
			xmpValue += ("IccProfile=" + ColorProfile.getProfileName(iccProfile));
			xmpValue += "&";
			xmpValue += ("Jpeg.Density=" + densities[DENSITY_SOURCE].toSpecString());
			xmpValue += "&";
			xmpValue += ("Jpeg.DensityIgnoreSource=" + (densityIgnoreSource ? "1" : "0"));
			xmpValue += "&";
			xmpValue += ("Batch.PreserveDensity=" + (preserveDensity ? "1" : "0"));
			xmpValue += "&";
			xmpValue += ("Batch.UpdateNonEmptyOnly=" + (updateNonEmptyOnly ? "1" : "0"));

			return (xmpValue);
		}

		/**
		 * Puts back only the bitmask saved by saveFlags; before any saveFlags call savedFlags is
		 * 0, so every flag would be cleared.
		 */
		public void restoreFlags() {
			flags = savedFlags;
		}

		public void saveFlags() {
			savedFlags = flags;
		}

		/**
		 * Flags not named in the string end up cleared, except GPano, which the reset on the next
		 * line sets; iccProfile, the density and the three booleans keep their old values when
		 * their names are missing.
		 */
		public void parseXmpString(String xmpString) {
			flags = FLAG_GPANO;

			String pairs[] = xmpString.split("&");
			for (String pair: pairs) {
				String name, value;
				int pos;

				name = pair.trim();
				if (name.length() > 0) {
					pos = name.indexOf("=");
					// Pairs with no '=' or with '=' first (empty name) are skipped; unknown names
					// fall through every branch and are ignored.
					if (pos > 0) {
						// The value is cut out before name is shortened, since both come from the
						// same trimmed pair; e.g. ' Xmp.Dc = 1 ' gives name Xmp.Dc and value 1.
						value = name.substring(pos + 1).trim();
						name = name.substring(0, pos).trim();
						if (name.equals("Xmp")) {
							setFlag(value, FLAG_XMP);
						} else if (name.equals("Xmp.Dc")) {
							setFlag(value, FLAG_XMP_DC);
						} else if (name.equals("Xmp.XmpBasic")) {
							setFlag(value, FLAG_XMP_BASIC);
						} else if (name.equals("Xmp.XmpRights")) {
							setFlag(value, FLAG_XMP_RIGHTS);
						} else if (name.equals("Xmp.XmpMedia")) {
							setFlag(value, FLAG_XMP_MEDIA);
						} else if (name.equals("Xmp.Exif")) {
							setFlag(value, FLAG_XMP_EXIF);
						} else if (name.equals("Xmp.Photoshop")) {
							setFlag(value, FLAG_XMP_PHOTOSHOP);
						} else if (name.equals("Xmp.CameraRaw")) {
							setFlag(value, FLAG_XMP_CAMERARAW);
						} else if (name.equals("Xmp.Iptc")) {
							setFlag(value, FLAG_XMP_IPTC);
						} else if (name.equals("Xmp.EtcAll")) {
							setFlag(value, FLAG_XMP_ETC);
						} else if (name.equals("GPano")) {
							setFlag(value, FLAG_GPANO);
						} else if (name.equals("Iptc")) {
							setFlag(value, FLAG_IPTC);
						} else if (name.equals("Iptc.Preserve")) {
							setFlag(value, FLAG_IPTC_PRESERVE);
						} else if (name.equals("IccProfile")) {
							iccProfile = ColorProfile.getProfileId(value);
						} else if (name.equals("Jpeg.Density")) {
							densities[DENSITY_SOURCE].parse(value);
							// A parsed unit of 0 is replaced by value 0 in unit 1, so this branch
							// never leaves the source slot with unit 0.
							if (densities[DENSITY_SOURCE].getUnit() == 0) {
								densities[DENSITY_SOURCE].setValueUnit(0, 1);
							}
						} else if (name.equals("Jpeg.DensityIgnoreSource")) {
							if (value.equals("1")) {
								densityIgnoreSource = true;
							} else {
								densityIgnoreSource = false;
							}
						} else if (name.equals("Batch.PreserveDensity")) {
							if (value.equals("1")) {
								preserveDensity = true;
							} else {
								preserveDensity = false;
							}
						} else if (name.equals("Batch.UpdateNonEmptyOnly")) {
							if (value.equals("1")) {
								updateNonEmptyOnly = true;
							} else {
								updateNonEmptyOnly = false;
							}
						}
					}
				}
			}
		}

		/**
		 * Only the exact text 1 sets the bit; any other value, such as 0, true or an empty string,
		 * clears it. The three boolean options in parseXmpString follow the same rule.
		 */
		private void setFlag(String value, long flagpos) {
			if (value.equals("1")) {
				flags |= flagpos;
			} else {
				flags &= ~(flagpos);
			}
		}

		/**
		 * The value is always copied into the target slot, but activeIndex switches to it only
		 * when it is valid; an invalid value is stored yet left unused.
		 */
		public void addDensity(DimensionValue densityValue) {
			densities[DENSITY_TARGET].copyFrom(densityValue);
			if (densities[DENSITY_TARGET].isValid()) {
				activeIndex = DENSITY_TARGET;
			}
		}

		/**
		 * With densityIgnoreSource set, the source slot is returned regardless of activeIndex.
		 */
		public DimensionValue activeDensity() {
			int index = densityIgnoreSource ? DENSITY_SOURCE : activeIndex;
			return (densities[index]);
		}

		/**
		 * Writes the edit into the slot activeDensity will now return and mirrors it into the
		 * source slot when that slot differs, so toXmpString carries the latest edit. E.g. after
		 * addDensity switched to the target and ignoreSource is false, both slots receive the
		 * value.
		 */
		public void setDensity(DimensionValue densityValue, boolean ignoreSource) {
			densityIgnoreSource = ignoreSource;
			int index = densityIgnoreSource ? DENSITY_SOURCE : activeIndex;
			densities[index].copyFrom(densityValue);
			if (index != DENSITY_SOURCE) {
				densities[DENSITY_SOURCE].copyFrom(densityValue);
			}
		}

		/**
		 * Builds the IPTC section: a master checkbox for FLAG_IPTC, a writeRadio/preserveRadio
		 * pair for FLAG_IPTC_PRESERVE, and one label row per entry that has IPTC info.
		 * modeLayout[0] receives the container of value labels so the caller can fill them with
		 * setIptcValue; the array needs at least one element.
		 */
		public View createIptcView(Context context, List<MetadataModel.MetadataEntry> metaEntries, LinearLayout[] modeLayout) {
			// Must match the prefix in setIptcValue, which looks labels up by this tag plus the
			// entry order.
			final String TAG_NAME = "iptc_value_";

			LinearLayout layout;
			TextView valueLabel, infoLabel;
			LinearLayout headerLine, modeContainer;
			CheckBox useIptcCheck;
			RadioGroup modeRadio;
			RadioButton writeRadio, preserveRadio;

			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			useIptcCheck = ViewUtils.newStartCenteredView(context);
			useIptcCheck.setText(LocaleManager.getString2(context, 419));
			layout.addView(useIptcCheck);

			modeRadio = new RadioGroup(context);
			modeRadio.setOrientation(RadioGroup.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMarginStart(LocaleManager.dpToPx(context, 24));
			layout.addView(modeRadio, lp);

			writeRadio = ViewUtils.newStartCenteredCompatView(context);
			writeRadio.setText(LocaleManager.getString2(context, 420));
			modeRadio.addView(writeRadio);

			preserveRadio = ViewUtils.newStartCenteredCompatView(context);
			preserveRadio.setText(LocaleManager.getString2(context, 421));
			modeRadio.addView(preserveRadio);

			modeContainer = new LinearLayout(context);
			modeContainer.setOrientation(LinearLayout.VERTICAL);
			RadioGroup.LayoutParams rp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			rp.setMarginStart(LocaleManager.dpToPx(context, 32));
			// The value container is a child of the radio group, placed below the two radios and
			// indented further than them.
			modeRadio.addView(modeContainer, rp);
			modeLayout[0] = modeContainer;

			int padding = LocaleManager.dpToPx(context, 4);
			for (MetadataModel.MetadataEntry metaEntry: metaEntries) {
				if (metaEntry.getIptcInfo() != null) {
					headerLine = new LinearLayout(context);
					headerLine.setOrientation(LinearLayout.HORIZONTAL);
					headerLine.setPadding(0, padding, 0, padding);
					modeContainer.addView(headerLine);
					valueLabel = ViewUtils.newStartAlignedTextView(context);
					valueLabel.setText(metaEntry.getLabel(context));
					headerLine.addView(valueLabel);
					valueLabel = ViewUtils.newStartAlignedTextView(context);
					valueLabel.setText(" : ");
					headerLine.addView(valueLabel);
					infoLabel = ViewUtils.newStartAlignedTextView(context);
					// Tagged with the entry order so setIptcValue can find this label later.
					infoLabel.setTag(TAG_NAME + metaEntry.getOrder());
					headerLine.addView(infoLabel);
				}
			}

			boolean ok, showValue;
			ok = ((flags & FLAG_IPTC) != 0);
			showValue = ((flags & FLAG_IPTC_PRESERVE) != 0);

			// Initial states are set before the listeners are attached, so building the view does
			// not rewrite flags.
			useIptcCheck.setChecked(ok);
			useIptcCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ViewUtils.setViewEnabled(modeRadio, isChecked);
					if (isChecked) {
						flags |= FLAG_IPTC;
					} else {
						flags &= ~(FLAG_IPTC);
					}
				}
			});
			ViewUtils.setViewEnabled(modeRadio, ok);

			final LinearLayout finalModeContainer = modeContainer;

			// INVISIBLE rather than GONE keeps the space of the value rows while preserve is
			// selected.
			modeContainer.setVisibility(showValue ? View.INVISIBLE : View.VISIBLE);
			if (showValue) {
				preserveRadio.setChecked(true);
			} else {
				writeRadio.setChecked(true);
			}


			// Only preserveRadio has a listener; the radio group unchecks it when writeRadio is
			// picked, which fires this with false and clears the flag.
			preserveRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					finalModeContainer.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
					if (isChecked) {
						flags |= FLAG_IPTC_PRESERVE;
					} else {
						flags &= ~(FLAG_IPTC_PRESERVE);
					}
				}
			});

			return (layout);
		}

		/**
		 * Does nothing when no label carries that order, e.g. for an entry without IPTC info.
		 */
		public static void setIptcValue(LinearLayout layout, int order, String value) {
			final String TAG_NAME = "iptc_value_";
			TextView infoLabel;
			infoLabel = (TextView) layout.findViewWithTag(TAG_NAME + order);
			if (infoLabel != null) {
				infoLabel.setText(value);
			}
		}

		public View createXmpView(Context context) {
			CheckBox ok;
			LinearLayout layout, contents;
			TextView tv;

			Group std[];

			// Nine section checkboxes, each bound to one flag bit; the order here is the on-screen
			// order.
			std = new Group[] {
					new Group(context, "Dublin Core", FLAG_XMP_DC),
					new Group(context, "XMP Basic", FLAG_XMP_BASIC),
					new Group(context, "XMP Rights", FLAG_XMP_RIGHTS),
					new Group(context, "XMP Media", FLAG_XMP_MEDIA),
					new Group(context, "EXIF", FLAG_XMP_EXIF),
					new Group(context, "Photoshop", FLAG_XMP_PHOTOSHOP),
					new Group(context, "Camera Raw", FLAG_XMP_CAMERARAW),
					new Group(context, "IPTC", FLAG_XMP_IPTC),
					new Group(context, LocaleManager.getString2(context, 425), FLAG_XMP_ETC),
			};

			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			ok = ViewUtils.newStartCenteredView(context);
			ok.setText(LocaleManager.getString2(context, 422));
			layout.addView(ok);

			contents = new LinearLayout(context);
			contents.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMarginStart(LocaleManager.dpToPx(context, 32));
			lp.topMargin = LocaleManager.dpToPx(context, 8);
			layout.addView(contents, lp);

			tv = ViewUtils.newStartAlignedTextView(context);
			tv.setText(LocaleManager.getString2(context, 423));
			contents.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rp.weight = 1;

			// Lays the checkboxes out two per row: a new row starts when cols reaches MAX_COLS.
			// Nine groups give five rows, the last holding one box.
			LinearLayout row = null;
			int cols = 0;
			final int MAX_COLS = 2;
			for (final Group item: std) {
				if (row == null || cols == MAX_COLS) {
					row = new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setGravity(Gravity.CENTER_VERTICAL);
					contents.addView(row);
					cols = 0;
				}
				// Each checkbox reads its bit once here and then toggles only that bit on click,
				// leaving other flags untouched.
				item.use.setChecked((item.flag & flags) != 0);
				item.use.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.use.isChecked()) {
							flags |= item.flag;
						} else {
							flags &= ~(item.flag);
						}
					}
				});
				row.addView(item.use, rp);
				cols += 1;
			}

			// Pads the last row with empty weighted views so its lone checkbox keeps the width of
			// those above; with nine items one filler is added. row is non-null here because std
			// has nine entries.
			while (cols < MAX_COLS) {
				row.addView(new TextView(context), rp);
				cols += 1;
			}

			// The section checkboxes are enabled or disabled with the master FLAG_XMP box, but
			// their own bits are kept when it is unchecked.
			boolean enabled = (flags & FLAG_XMP) != 0;
			ok.setChecked(enabled);
			final LinearLayout finalContentsLayout = contents;
			ViewUtils.setViewEnabled(finalContentsLayout, enabled);
			ok.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					boolean enabled = buttonView.isChecked();
					ViewUtils.setViewEnabled(finalContentsLayout, enabled);
					if (enabled) {
						flags |= FLAG_XMP;
					} else {
						flags &= ~(FLAG_XMP);
					}
				}
			});

			return (layout);
		}

		private static class Group {
			public CheckBox use;
			public String label;
			public long flag;

			public Group(Context context, String labelText, long flagValue) {
				label = labelText;
				flag = flagValue;
				use = ViewUtils.newStartCenteredView(context);
				use.setText(labelText);
			}
		}
	}

	/**
	 * Sets the unit label and makes preset column 0 visible for unit 1 or column 1 for unit 2; any
	 * other unit leaves the text and columns as they were. layout must have at least two children.
	 */
	static void updateDensityButton(Button button, FrameLayout layout, DimensionValue dimension) {
		Context context = button.getContext();
		if (dimension.getUnit() == 1) {
			button.setText(UnitConverter.unitLabel(context, 0) + '/' + UnitConverter.unitLabel(context, 1));
			layout.getChildAt(0).setVisibility(View.VISIBLE);
			layout.getChildAt(1).setVisibility(View.INVISIBLE);
		} else if (dimension.getUnit() == 2) {
			button.setText(UnitConverter.unitLabel(context, 0) + '/' + UnitConverter.unitLabel(context, 3));
			layout.getChildAt(0).setVisibility(View.INVISIBLE);
			layout.getChildAt(1).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Edits mode and the GPano flag through a dialog; nothing is written unless button 0 is
	 * pressed, and mode is written only while its checkbox is visible (showOptions true), so when
	 * hidden the current mode is kept.
	 */
	private static void showXmpOptions(final BaseActivity activity, final XmpSettings settings) {
		LinearLayout layout;
		LinearLayout.LayoutParams lp;
		final CheckBox enableCheck, gpanoCheck;

		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		enableCheck = ViewUtils.newStartCenteredView(activity);
		enableCheck.setText(LocaleManager.getString2(activity, 418));
		// Checked only for mode 1; pressing button 0 with it unchecked turns any mode, including 2
		// or 4, into 0.
		enableCheck.setChecked(settings.mode == 1);
		enableCheck.setVisibility(settings.showOptions ? View.VISIBLE : View.GONE);
		layout.addView(enableCheck, lp);

		gpanoCheck = ViewUtils.newStartCenteredView(activity);
		gpanoCheck.setText(LocaleManager.getString2(activity, 424));
		// FLAG_GPANO is a private instance constant of XmpSettings, reachable here because both
		// classes sit in the same outer class.
		gpanoCheck.setChecked((settings.flags & settings.FLAG_GPANO) != 0);
		layout.addView(gpanoCheck, lp);

		final MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitleAndMessage(LocaleManager.getString2(activity, 416), null);
		dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(activity, 49));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					if (enableCheck.getVisibility() == View.VISIBLE) {
						if (enableCheck.isChecked()) {
							settings.mode = 1;
						} else {
							settings.mode = 0;
						}
					}
					if (gpanoCheck.isChecked()) {
						settings.flags |= settings.FLAG_GPANO;
					} else {
						settings.flags &= (~(settings.FLAG_GPANO));
					}
				}
			}
		});
		dialog.setCustomView(layout);
		dialog.show();
	}

	/**
	 * Returns the setting row for one output type. With allowInPlace, a vertical stack holds the
	 * preserve-density toggle and density button on one line, then the mode and options buttons,
	 * then the non-empty-only checkbox whose visibility follows the mode; otherwise one horizontal
	 * line holds density, mode and options buttons.
	 */
	public static View createSettingRow(final BaseActivity activity, final int type, boolean allowInPlace, final MetadataModel model, final XmpSettings settings) {
		LinearLayout mainbar, bar, rowLayout;
		final CheckBox modeIsSeparated;
		ImageButton button;
		LinearLayout.LayoutParams lp1;
		lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		final Button densityButton = ViewUtils.newCompatFrameView(activity);
		densityButton.setSingleLine(true);
		densityButton.setMinimumWidth(LocaleManager.dpToPx(activity, 100));
		// Labels the button from the slot activeDensity selects, source or target.
		setDensityLabel(densityButton, settings.activeDensity());
		densityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDensityDialog(activity, densityButton, settings);
			}
		});

		if (allowInPlace) {
			mainbar = new LinearLayout(activity);
			mainbar.setOrientation(mainbar.VERTICAL);
			int padding = LocaleManager.dpToPx(activity, 6);

			bar = new LinearLayout(activity);
			bar.setOrientation(bar.HORIZONTAL);
			bar.setPadding(0, 0, 0, padding);
			mainbar.addView(bar);
			final Button preserveDensityButton = ViewUtils.newCompatFrameView(activity);
			setDpiLabel(preserveDensityButton, settings.preserveDensity);
			bar.addView(preserveDensityButton, lp1);
			// Density is editable only while preserveDensity is off, a pairing the toggle listener
			// below keeps; in the other layout the button stays enabled whatever preserveDensity
			// is.
			densityButton.setEnabled(!settings.preserveDensity);
			bar.addView(densityButton, lp1);
			preserveDensityButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					settings.preserveDensity = !settings.preserveDensity;
					densityButton.setEnabled(!settings.preserveDensity);
					setDpiLabel(preserveDensityButton, settings.preserveDensity);
				}
			});

			bar = new LinearLayout(activity);
			bar.setOrientation(bar.HORIZONTAL);
			bar.setPadding(0, 0, 0, padding);
			mainbar.addView(bar);
			final CheckBox updateNonEmptyOnlyCheck = ViewUtils.newStartCenteredView(activity);
			updateNonEmptyOnlyCheck.setText(LocaleManager.getString2(activity, 426));
			updateNonEmptyOnlyCheck.setChecked(settings.updateNonEmptyOnly);
			updateNonEmptyOnlyCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					settings.updateNonEmptyOnly = updateNonEmptyOnlyCheck.isChecked();
				}
			});
			mainbar.addView(updateNonEmptyOnlyCheck);
			// Passed to setModeLabel so its visibility tracks the mode; it is null in the other
			// layout, which setModeLabel allows.
			modeIsSeparated = updateNonEmptyOnlyCheck;
			// The mode and options buttons go on this second line, not beside the density button.
			rowLayout = bar;
		} else {
			modeIsSeparated = null;
			mainbar = new LinearLayout(activity);
			mainbar.setOrientation(mainbar.HORIZONTAL);
			mainbar.addView(densityButton);
			rowLayout = mainbar;
		}

		final Button optionButton = ViewUtils.newCompatFrameView(activity);
		optionButton.setSingleLine(true);
		// setModeLabel also normalizes settings.mode for this type, so building the row may change
		// the stored mode.
		setModeLabel(type, optionButton, modeIsSeparated, settings);
		optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModeDialog(activity, type, optionButton, modeIsSeparated, model, settings);
			}
		});
		rowLayout.addView(optionButton, lp1);

		button = ViewUtils.newPlainCompatViewH(activity);
		button.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_option));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showXmpOptions(activity, settings);
			}
		});
		rowLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return (mainbar);
	}

	/**
	 * Units other than 1 and 2 are shown with unit 1's label and a dash; a value of 0 or below
	 * also shows a dash. E.g. unit 2 with 0 gives '- ' plus its label, unit 1 with 300 gives '300
	 * ' plus its label.
	 */
	private static void setDensityLabel(Button densityButton, DimensionValue value) {
		Context context = densityButton.getContext();
		String unitName;
		String label;
		int density;

		if (value.getUnit() == 1) {
			unitName = UnitConverter.unitLabel(context, 0) + '/' + UnitConverter.unitLabel(context, 1);
			density = value.getValue();
		} else if (value.getUnit() == 2) {
			unitName = UnitConverter.unitLabel(context, 0) + '/' + UnitConverter.unitLabel(context, 3);
			density = value.getValue();
		} else {
			unitName = UnitConverter.unitLabel(context, 0) + '/' + UnitConverter.unitLabel(context, 1);
			density = 0;
		}

		if (density <= 0) {
			label = "-";
		} else {
			label = "" + density;
		}
		densityButton.setText(label + ' ' + unitName);
	}

	/**
	 * Edits a copy of the active density so cancelling leaves settings untouched; the unit is
	 * switched through DensityClickListener, preset buttons fill the text field, and button 0
	 * commits the typed number, the possibly converted unit and the ignore-source choice.
	 */
	private static void showDensityDialog(BaseActivity activity, Button button, final XmpSettings settings) {
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(activity, 49));

		LinearLayout entireLayout = new LinearLayout(activity);
		entireLayout.setOrientation(LinearLayout.VERTICAL);
		entireLayout.setFocusableInTouchMode(true);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		entireLayout.addView(layout);

		final DimensionValue value = new DimensionValue();
		value.copyFrom(settings.activeDensity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		final EditText input = ViewUtils.newTextInputEditText(activity);
		input.setText("" + value.getValue());
		ViewUtils.moveCursorToEndPosted(input);
		// Digits only, at most four characters, so typed values stay within 0..9999; an empty
		// field is read as 0 on commit.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		layout.addView(input, lp);
		final Button unitButton = ViewUtils.newCompatFrameView(activity);
		layout.addView(unitButton, lp);

		// Shared by every preset button: each carries its number as an Integer tag, so one
		// listener serves all.
		View.OnClickListener presetValueClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if (obj != null && obj instanceof Integer) {
					input.setText(String.valueOf((Integer) obj));
					ViewUtils.moveCursorToEnd(input);
				}
			}
		};

		Button presetValueButton = ViewUtils.newCompatFrameView(activity);
		presetValueButton.setText(LocaleManager.getString2(activity, 110));
		// Tag 0 makes this button set the field to 0.
		presetValueButton.setTag(Integer.valueOf(0));
		presetValueButton.setOnClickListener(presetValueClickListener);
		entireLayout.addView(presetValueButton);

		// Holds one preset column per list stacked on top of each other; updateDensityButton keeps
		// only one visible, column 0 for unit 1 and column 1 for unit 2.
		FrameLayout layout2 = new FrameLayout(activity);
		entireLayout.addView(layout2);

		int i, n;
		final int MAX_COLS = 4;
		final int[][] plist = new int[][] {
			{ 72, 96, 100, 120, 144, 150, 160, 170, 180, 200, 240, 300, 320, 350, 400, 500, 600, 800, 1200, 2400 },
			{ 30, 40, 50, 60, 70, 80, 90, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650, 700 }
		};

		LinearLayout column = null;
		LinearLayout row = null;
		for (int list = 0; list < plist.length; list++) {
			int[] presets = plist[list];
			column = new LinearLayout(activity);
			column.setOrientation(column.VERTICAL);
			layout2.addView(column);

			n = 0;
			lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			for (i = 0; i < presets.length; i++) {
				// n restarts at 0 for each list, so each list opens a fresh row in its own column;
				// 20 presets at four per row give five rows per column.
				if (row == null || n % MAX_COLS == 0) {
					row = new LinearLayout(activity);
					row.setOrientation(row.HORIZONTAL);
					column.addView(row);
				}
				n += 1;

				int presetValue = presets[i];
				Button b = ViewUtils.newCompatFrameView(activity);
				b.setText("" + presetValue);
				b.setTag(Integer.valueOf(presetValue));
				b.setOnClickListener(presetValueClickListener);
				row.addView(b, lp);
			}
		}

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.topMargin = LocaleManager.dpToPx(activity, 8);

		final CheckBox clearCheck;
		clearCheck = ViewUtils.newStartCenteredView(activity);
		clearCheck.setText(LocaleManager.getString2(activity, 89));
		clearCheck.setChecked(settings.densityIgnoreSource);
		entireLayout.addView(clearCheck, lp2);

		// The unit listener shares value, input and layout2 with this dialog, so a unit change
		// converts the copy and swaps the visible preset column in place.
		unitButton.setOnClickListener(new DensityClickListener(activity, value, input, unitButton, layout2));

		updateDensityButton(unitButton, layout2, value);

		dialog.setCustomView(entireLayout);
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int which) {
				dialog.dismiss();
				// Parsing again picks up edits made since the last unit change; the unit comes
				// from value, which DensityChoiceListener may have converted.
				if (which == 0) {
					value.setValueUnit(ViewUtils.parseIntOrDefault(input, 0), value.getUnit());
					settings.setDensity(value, clearCheck.isChecked());
					// Relabels from activeDensity, which after setDensity is the source slot
					// whenever the checkbox was ticked.
					setDensityLabel(button, settings.activeDensity());
				}
			}
		});
		dialog.show();
	}

	private static void setDpiLabel(Button button, boolean preserveDensity) {
		Context context = button.getContext();
		if (preserveDensity) {
			button.setText("DPI: " + LocaleManager.getString2(context, 385));
		} else {
			button.setText("DPI: " + LocaleManager.getString2(context, 386));
		}
	}

	/**
	 * Builds the mode label and, as a side effect, resets an unsupported mode: type 1 keeps 2 or 4
	 * else sets 1, type 2 keeps 0, 2 or 4 else sets 1, other types keep 0 else set 4. E.g. mode 0
	 * with type 1 becomes 1.
	 */
	private static void setModeLabel(int type, Button button, CheckBox modeCheck, XmpSettings settings) {
		String label;
		Context context = button.getContext();

		String prefix = LocaleManager.getString2(context, 86) + ": ";
		if (type == 1) {
			if (settings.mode == 2) {
				label = prefix + LocaleManager.getString2(context, 386);
			} else if (settings.mode == 4) {
				label = prefix + LocaleManager.getString2(context, 387);
			} else {
				settings.mode = 1;
				label = prefix + LocaleManager.getString2(context, 385);
			}
		} else if (type == 2) {
			if (settings.mode == 0) {
				label = prefix + LocaleManager.getString2(context, 384) + " & " + LocaleManager.getString2(context, 386);
			} else if (settings.mode == 2) {
				label = prefix + LocaleManager.getString2(context, 386);
			} else if (settings.mode == 4) {
				label = prefix + LocaleManager.getString2(context, 387);
			} else {
				settings.mode = 1;
				label = prefix + LocaleManager.getString2(context, 385);
			}
		} else {
			if (settings.mode == 0) {
				label = prefix + LocaleManager.getString2(context, 384);
			} else {
				settings.mode = 4;
				label = prefix + LocaleManager.getString2(context, 383);
			}
		}
		button.setText(label);

		// The non-empty-only checkbox is shown only for modes 0 and 2.
		if (modeCheck != null) {
			modeCheck.setVisibility((settings.mode == 0 || (settings.mode == 2)) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Offers the modes valid for the type, the same sets setModeLabel accepts; the current mode's
	 * button is marked selected and, for modes 0 or 2, carries the captionDefault suffix. Picking
	 * 0 or 2 also opens a MetadataEditorPage over model and settings.
	 */
	private static void showModeDialog(final BaseActivity activity, final int type, final Button button, final CheckBox modeCheck, final MetadataModel model, final XmpSettings settings) {
		final OverflowPopup popup = new OverflowPopup(activity);

		LinearLayout column;
		column = new LinearLayout(activity);
		column.setOrientation(column.VERTICAL);

		int[] modeList;
		String[] labelList;
		String captionDefault = " (" + LocaleManager.getString2(activity, 67) + ")";
		int n = 0;
		if (type == 1) {
			modeList = new int[3];
			labelList = new String[3];
			modeList[n] = 1;
			labelList[n] = LocaleManager.getString2(activity, 385);
			n += 1;
			modeList[n] = 2;
			labelList[n] = LocaleManager.getString2(activity, 386) + ((settings.mode == 2) ? captionDefault : "");
			n += 1;
			modeList[n] = 4;
			labelList[n] = LocaleManager.getString2(activity, 387);
			n += 1;
		} else if (type == 2) {
			modeList = new int[4];
			labelList = new String[4];
			modeList[n] = 1;
			labelList[n] = LocaleManager.getString2(activity, 385);
			n += 1;
			String bothLabel = LocaleManager.getString2(activity, 384) + " & " + LocaleManager.getString2(activity, 386);
			modeList[n] = 0;
			labelList[n] = bothLabel + ((settings.mode == 0) ? captionDefault : "");
			n += 1;
			modeList[n] = 2;
			labelList[n] = LocaleManager.getString2(activity, 386) + ((settings.mode == 2) ? captionDefault : "");
			n += 1;
			modeList[n] = 4;
			labelList[n] = LocaleManager.getString2(activity, 387);
			n += 1;
		} else {
			modeList = new int[2];
			labelList = new String[2];
			modeList[n] = 4;
			labelList[n] = LocaleManager.getString2(activity, 383);
			n += 1;
			modeList[n] = 0;
			labelList[n] = LocaleManager.getString2(activity, 384) + ((settings.mode == 0) ? captionDefault : "");
			n += 1;
		}

		int i;
		final int btnWidth = LocaleManager.dpToPx(activity, 160);
		// n equals the filled length of both arrays, so each mode gets one button in list order.
		for (i = 0; i < n; i++) {
			final int choiceMode = modeList[i];
			Button b = ViewUtils.newCompatFrameView(activity);
			b.setText(labelList[i]);
			b.setMinimumWidth(btnWidth);
			b.setSelected(choiceMode == settings.mode);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					// Mode is stored before setModeLabel runs, so the label and checkbox
					// visibility reflect the new choice.
					settings.mode = choiceMode;
					setModeLabel(type, button, modeCheck, settings);

					if (settings.mode == 0 || settings.mode == 2) {
						MetadataEditorPage page = new MetadataEditorPage(activity);
						page.buildEditor(model, settings);
					}
				}
			});
			column.addView(b);
		}

		popup.setContentView(column);
		// Makes the popup at least as wide as its anchor button; getWidth is 0 if the button has
		// not been laid out yet.
		column.setMinimumWidth(button.getWidth());
		popup.showAbove(button);
	}
}
