/*
 * Lays out a scrolling list of rows and fills it from the values AppSettings and the other stores
 * hold now. Each row shows a title and the current value, and a tap opens a single-choice dialog,
 * a checkbox list or a text editor. The chosen value goes to a setter that writes it and then
 * calls changed. changed either recreates the activity or calls buildRows again, so the list
 * always shows what was stored. Billing callbacks and the release-permissions action also call
 * buildRows, so rows that depend on purchase or permission state appear or vanish.
 */
package app.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;

import app.ads.PurchaseChecker;
import app.application.ConsentDialog;
import app.application.ConsentStore;
import app.billing.BillingActivity;
import app.res.LocaleManager;
import app.res.LocaleRegistry;
import base.settings.SettingsStore;
import lib.ui.widget.MessageDialog;

/**
 * Settings screen (navigation id 100): the preferences no other screen writes, in four groups
 * (display, editor, save and files, ads and privacy). Every change is stored through AppSettings
 * at once and marks the store changed, so other screens reload it; a change of theme, language
 * or acceleration recreates this screen so it shows at once. It is a BillingActivity
 * because the ad-free purchase starts here.
 */
public class SettingsActivity extends BillingActivity {
    /** The only product the app sells; PurchaseChecker.isAdEnabled reads its licence. */
    private static final String SKU_NO_ADS = "no.advertisement";

    /**
     * The container for every row; buildRows empties and refills it, so it must be created in
     * onCreate before the first build.
     */
    private LinearLayout listLayout;

    /** Stores one chosen value. */
    private interface ValueSetter {
        /**
         * Receives the position of the chosen label in the array the row was built from; toggle
         * rows pass 0 for off and 1 for on.
         */
        void set(int index);
    }

    /** Stores one typed text. */
    private interface TextSetter {
        void set(String text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = createBaseLayout();
        setTitleText(LocaleManager.getString2(this, 668));

        ScrollView scrollView = new ScrollView(this);
        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll view take the space createBaseLayout leaves below
        // its other views.
        content.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // Runs after listLayout exists; every later rebuild reuses this same container.
        buildRows();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so the window follows the stored status-bar choice when the
        // screen returns.
        applyFullScreen(AppSettings.isStatusBarShown());
    }

    @Override
    protected boolean shouldRequestPermissions() {
        return false;
    }

    @Override
    public List<MenuEntry> getMenuItems() {
        // 100 is this screen's own navigation id, passed so NavMenu can treat its entry as the
        // open screen.
        return NavMenu.buildNavigationItems(this, 100);
    }

    @Override
    public boolean onMenuItemSelected(int item_id) {
        return NavMenu.onNavigationItemClick(this, item_id);
    }

    /** Billing state changed (a purchase went through or was restored): the remove-ads row follows it. */
    @Override
    public void requestStoragePermission() {
        super.requestStoragePermission();
        // Skips the rebuild if this callback arrives before onCreate has created the list.
        if (listLayout != null) {
            buildRows();
        }
    }

    private void buildRows() {
        // Clearing first means each call redraws every row from the stored values, without
        // duplicates.
        listLayout.removeAllViews();

        // Display
        addHeader(R.string.settings_display);
        // The theme values are index-aligned with the three labels; a stored theme that matches
        // none shows as the first entry (fallback 0).
        final String[] themes = {"", "light", "black"};
        addChoice(R.string.settings_theme,
                new int[] {R.string.settings_theme_dark, R.string.settings_theme_light, R.string.settings_theme_black},
                indexOf(themes, AppSettings.getTheme(), 0), new ValueSetter() {
                    @Override
                    public void set(int index) {
                        AppSettings.setTheme(themes[index]);
                        // Theme is applied when the screen is created, so this change asks for a
                        // recreate.
                        changed(true);
                    }
                });
        addToggle(R.string.settings_status_bar, AppSettings.isStatusBarShown(), new ValueSetter() {
            @Override
            public void set(int index) {
                AppSettings.setStatusBarShown(index == 1);
                // The new status-bar state is applied to the window at once, so a rebuild is
                // enough here.
                applyFullScreen(index == 1);
                changed(false);
            }
        });
        addToggle(R.string.settings_hw_accel,
                AppSettings.isHardwareAccelerated(MemoryLimits.getMemoryClass(this)), new ValueSetter() {
            @Override
            public void set(int index) {
                AppSettings.setHardwareAcceleration(index == 1);
                changed(true);
            }
        });
        addLanguageRow();
        addToggle(R.string.settings_force_ltr, LocaleManager.isForceLtrLayoutEnabled(this), new ValueSetter() {
            @Override
            public void set(int index) {
                LocaleManager.setForceLtrLayoutEnabled(SettingsActivity.this, index == 1);
                changed(true);
            }
        });
        final String[] scales = {"fit", "fill", "stretch"};
        addChoice(R.string.settings_thumbnail_scale,
                new int[] {R.string.settings_thumbnail_fit, R.string.settings_thumbnail_fill, R.string.settings_thumbnail_stretch},
                indexOf(scales, AppSettings.getThumbnailScaleMode(), 1), new ValueSetter() {
                    @Override
                    public void set(int index) {
                        AppSettings.setThumbnailScaleMode(scales[index]);
                        changed(false);
                    }
                });

        // Editor
        addHeader(R.string.settings_editor);
        final int undo = AppSettings.getUndoEnabled();
        addChoice(R.string.settings_undo,
                new int[] {R.string.settings_undo_off, R.string.settings_undo_jpeg, R.string.settings_undo_lz4},
                (undo >= 0 && undo <= 2) ? undo : 1, new ValueSetter() {
                    @Override
                    public void set(int index) {
                        AppSettings.setUndoEnabled(index);
                        changed(false);
                    }
                });
        final String[] recents = {"0", "5", "10", "20", "30"};
        addTextChoice(R.string.settings_recent_max, recents,
                indexOf(recents, "" + AppSettings.getRecentMax(), 1), new ValueSetter() {
                    @Override
                    public void set(int index) {
                        AppSettings.setRecentMax(Integer.parseInt(recents[index]));
                        changed(false);
                    }
                });
        final String[] samplings = {"Ask", "BestQuality", "BestResolution"};
        addChoice(R.string.settings_sampling,
                new int[] {R.string.settings_sampling_ask, R.string.settings_sampling_quality, R.string.settings_sampling_resolution},
                indexOf(samplings, AppSettings.getSamplingMode(), 0), new ValueSetter() {
                    @Override
                    public void set(int index) {
                        AppSettings.setSamplingMode(samplings[index]);
                        changed(false);
                    }
                });
        // AppSettings reads the ratio back clamped to 50..100.
        final String[] ratios = {"50%", "75%", "100%"};
        addTextChoice(R.string.settings_max_resolution, ratios,
                indexOf(ratios, AppSettings.getMaxResolutionRatio() + "%", 2), new ValueSetter() {
                    @Override
                    public void set(int index) {
                        // The index maps back to a percent as (index + 2) * 25: 0 gives 50, 1
                        // gives 75, 2 gives 100, matching the labels; an unlisted ratio shows as
                        // 100% (fallback 2).
                        AppSettings.setMaxResolutionRatio((index + 2) * 25);
                        changed(false);
                    }
                });
        final String[] magnifiers = {"60", "80", "100", "120"};
        addTextChoice(R.string.settings_magnifier_size, magnifiers,
                indexOf(magnifiers, "" + AppSettings.getMagnifierSize(), 1), new ValueSetter() {
                    @Override
                    public void set(int index) {
                        AppSettings.setMagnifierSize(Integer.parseInt(magnifiers[index]));
                        changed(false);
                    }
                });
        addMagnifierPagesRow();

        // Save and files
        addHeader(R.string.settings_files);
        addToggle(R.string.settings_saf, AppSettings.isSafEnabled(), new ValueSetter() {
            @Override
            public void set(int index) {
                AppSettings.setSafEnabled(index == 1);
                changed(false);
            }
        });
        addChoice(R.string.settings_folder_picker,
                new int[] {R.string.settings_folder_picker_system, R.string.settings_folder_picker_app},
                AppSettings.getFolderPicker() == 1 ? 1 : 0, new ValueSetter() {
                    @Override
                    public void set(int index) {
                        AppSettings.setFolderPicker(index);
                        changed(false);
                    }
                });
        // These setters only store the text; addFilenameRow calls changed after a setter has run.
        addFilenameRow(R.string.settings_camera_filename, AppSettings.getCameraFilename(), new TextSetter() {
            @Override
            public void set(String text) {
                AppSettings.setCameraFilename(text);
            }
        });
        addFilenameRow(R.string.settings_new_filename, AppSettings.getNewFilename(), new TextSetter() {
            @Override
            public void set(String text) {
                AppSettings.setNewFilename(text);
            }
        });
        addFilenameRow(R.string.settings_gallery_filename, AppSettings.getGalleryFilename(), new TextSetter() {
            @Override
            public void set(String text) {
                AppSettings.setGalleryFilename(text);
            }
        });
        addFilenameRow(R.string.settings_storage_filename, AppSettings.getStorageFilename(), new TextSetter() {
            @Override
            public void set(String text) {
                AppSettings.setStorageFilename(text);
            }
        });
        addFilenameRow(R.string.settings_external_filename, AppSettings.getExternalFilename(), new TextSetter() {
            @Override
            public void set(String text) {
                AppSettings.setExternalFilename(text);
            }
        });
        // One array serves both the JPEG and the PDF row; a stored value not in it shows as 444
        // (fallback 0).
        final String[] subsamplings = {"444", "422", "420", "411"};
        addTextChoice(R.string.settings_jpeg_subsampling, subsamplings,
                indexOf(subsamplings, "" + AppSettings.getJpegSubsampling(), 0), new ValueSetter() {
                    @Override
                    public void set(int index) {
                        AppSettings.setJpegSubsampling(Integer.parseInt(subsamplings[index]));
                        changed(false);
                    }
                });
        addTextChoice(R.string.settings_pdf_subsampling, subsamplings,
                indexOf(subsamplings, "" + AppSettings.getPdfSubsampling(), 0), new ValueSetter() {
                    @Override
                    public void set(int index) {
                        AppSettings.setPdfSubsampling(Integer.parseInt(subsamplings[index]));
                        changed(false);
                    }
                });
        // This row exists only while persisted permissions remain; the rebuild after releasing
        // them drops it.
        if (!StorageHelper.getPersistedPermissions(this).isEmpty()) {
            addAction(R.string.settings_release_permissions, new Runnable() {
                @Override
                public void run() {
                    StorageHelper.releasePersistedPermissions(SettingsActivity.this);
                    buildRows();
                }
            });
        }

        // Ads and privacy
        addHeader(R.string.settings_privacy);
        // Only a consent choice made in the EEA dialog (status 1 or 2) can be made again.
        int consent = ConsentStore.loadConsent(this).status;
        if (consent == 1 || consent == 2) {
            addAction(R.string.settings_consent, new Runnable() {
                @Override
                public void run() {
                    // Any result the dialog reports rebuilds the list, so the row reflects the new
                    // consent state.
                    ConsentDialog.showIfNeeded(SettingsActivity.this, new ConsentDialog.ConsentCallback() {
                        @Override
                        public void onResult(int result) {
                            changed(false);
                        }
                    });
                }
            });
        }
        // The row is offered only while ads are on; the rebuild in requestStoragePermission
        // removes it once the purchase is recorded.
        if (PurchaseChecker.isAdEnabled(this)) {
            addAction(R.string.settings_remove_ads, new Runnable() {
                @Override
                public void run() {
                    // Passes the product id to the billing base class.
                    requestLicense2(SKU_NO_ADS);
                }
            });
        }
    }

    /** Marks the store changed; the settings read in BaseActivity.onCreate need a new screen. */
    private void changed(boolean recreateScreen) {
        // recreate runs onCreate again, which calls buildRows; otherwise only the list is redrawn
        // to show the new value.
        SettingsStore.markChanged(true);
        if (recreateScreen) {
            recreate();
        } else {
            buildRows();
        }
    }

    private void addLanguageRow() {
        // tags and names stay index-aligned; index 0 is the system-language entry with no tag.
        final ArrayList<String> tags = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        tags.add("");
        names.add(getString(R.string.settings_language_system));
        String current = LocaleManager.getLanguage(this);
        int checked = 0;
        for (LocaleRegistry.Entry entry : LocaleRegistry.getEntries()) {
            // A hidden language is listed only while it is the current one, so a user already on
            // it still sees it in the list.
            if (entry.hidden && !entry.tag.equals(current)) {
                continue;
            }
            tags.add(entry.tag);
            names.add(entry.name);
        }
        final String saved = savedLanguage();
        // The checked index comes from the saved file, not from current. The loop starts at 1 so
        // no saved tag leaves the system entry checked, and a tag listed twice selects its later
        // index.
        for (int i = 1; i < tags.size(); i++) {
            if (tags.get(i).equals(saved)) {
                checked = i;
            }
        }
        final int checkedIndex = checked;
        addRow(getString(R.string.settings_language), names.get(checkedIndex), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(getString(R.string.settings_language),
                        names.toArray(new String[0]), checkedIndex, new ValueSetter() {
                            @Override
                            public void set(int index) {
                                // Index 0 passes the empty tag, which selects the system language;
                                // the language is applied on creation, hence the recreate.
                                LocaleManager.setLocale(SettingsActivity.this, tags.get(index));
                                changed(true);
                            }
                        });
            }
        });
    }

    /** The language saved by setLocale, "" when the system language is followed. */
    private String savedLanguage() {
        // Takes one read of at most 64 bytes and trims it; an empty file, a missing file or any
        // read error counts as following the system language.
        try (java.io.FileInputStream in = openFileInput("locale.config")) {
            byte[] buffer = new byte[64];
            int n = in.read(buffer);
            return n > 0 ? new String(buffer, 0, n, java.nio.charset.StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The editor pages that show the magnifier while a finger is down, stored as their page keys
     * joined by commas (AppSettings.isInMagnifierList looks a page key up in that text).
     */
    private void addMagnifierPagesRow() {
        final String[] keys = {"Home", "Color", "Filter.Color.Curve", "Filter.Color.Level", "Filter.Effect",
                "Filter.Effect2", "Filter.Frame", "Filter.Correction", "Denoise", "Drawing", "Pixel", "Clone",
                "Cutout", "Object", "Rotation", "Straighten", "Crop", "Crop.Free", "Resize", "Fit"};
        // The titles the editor's tool menu gives these pages; the home page has none.
        final int[] titles = {0, 433, 441, 442, 454, 455, 456, 542, 552, 557, 560, 562, 558, 567, 649, 650, 643,
                648, 651, 658};
        final String[] labels = new String[keys.length];
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            labels[i] = i == 0 ? getString(R.string.settings_magnifier_home) : LocaleManager.getString2(this, titles[i]);
            if (AppSettings.isInMagnifierList(keys[i])) {
                // The summary joins the labels of the pages now on with ", "; when none is on, the
                // row shows the Off label.
                value.append(value.length() > 0 ? ", " : "").append(labels[i]);
            }
        }
        addRow(getString(R.string.settings_magnifier_pages),
                value.length() > 0 ? value.toString() : getString(R.string.settings_off), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkboxes are built fresh on each tap from the stored list, so Cancel
                // leaves the stored value as it was.
                final CheckBox[] checks = new CheckBox[keys.length];
                LinearLayout list = new LinearLayout(SettingsActivity.this);
                list.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < keys.length; i++) {
                    checks[i] = new CheckBox(SettingsActivity.this);
                    checks[i].setText(labels[i]);
                    checks[i].setChecked(AppSettings.isInMagnifierList(keys[i]));
                    list.addView(checks[i]);
                }
                ScrollView scroll = new ScrollView(SettingsActivity.this);
                scroll.addView(list);
                showOkCancel(R.string.settings_magnifier_pages, scroll, new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder chosen = new StringBuilder();
                        for (int i = 0; i < keys.length; i++) {
                            if (checks[i].isChecked()) {
                                // Saved as keys joined by bare commas, unlike the label summary;
                                // with nothing checked an empty list is stored.
                                chosen.append(chosen.length() > 0 ? "," : "").append(keys[i]);
                            }
                        }
                        AppSettings.setMagnifierList(chosen.toString());
                        changed(false);
                    }
                });
            }
        });
    }

    /** A file-name template ({#date#}, {#time#}, {#name#}, ...), edited as text. */
    private void addFilenameRow(final int title_res, final String value, final TextSetter setter) {
        addRow(getString(title_res), value, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText edit = new EditText(SettingsActivity.this);
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                edit.setSingleLine(true);
                edit.setText(value);
                showOkCancel(title_res, edit, new Runnable() {
                    @Override
                    public void run() {
                        // The text is trimmed and a blank entry is ignored, so a template cannot
                        // be cleared; changed runs only when something was stored.
                        String text = edit.getText().toString().trim();
                        if (text.length() > 0) {
                            setter.set(text);
                            changed(false);
                        }
                    }
                });
            }
        });
    }

    /** A dialog with content and OK / Cancel; onOk runs after OK closes it. */
    private void showOkCancel(int title_res, View content, final Runnable onOk) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleAndMessage(getString(title_res), null);
        dialog.setContentView(content, false);
        // Button 0 is the one that runs onOk; button 1 only closes the dialog.
        dialog.setButtonLabel(0, LocaleManager.getString2(this, 44));
        dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                // Either button closes the dialog first, and only button 0 then runs the action.
                dialog.dismiss3();
                if (button == 0) {
                    onOk.run();
                }
            }
        });
        dialog.show();
    }

    private void addHeader(int title_res) {
        TextView header = new TextView(this);
        header.setText(getString(title_res));
        header.setTextColor(LocaleManager.getColorCompat(this, R.color.accent));
        int padding = LocaleManager.dpToPx(this, 16);
        header.setPadding(padding, padding, padding, LocaleManager.dpToPx(this, 4));
        listLayout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void addToggle(int title_res, boolean on, ValueSetter setter) {
        // Off is index 0 and On index 1, which is why toggle setters test index == 1.
        addChoice(title_res, new int[] {R.string.settings_off, R.string.settings_on}, on ? 1 : 0, setter);
    }

    private void addChoice(final int title_res, int[] label_res, int checked, ValueSetter setter) {
        String[] labels = new String[label_res.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(label_res[i]);
        }
        addTextChoice(title_res, labels, checked, setter);
    }

    private void addTextChoice(final int title_res, final String[] labels, final int checked, final ValueSetter setter) {
        // checked must be a valid index into labels; callers keep it in range through indexOf
        // fallbacks or explicit range checks.
        addRow(getString(title_res), labels[checked], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(getString(title_res), labels, checked, setter);
            }
        });
    }

    private void addAction(int title_res, final Runnable action) {
        // A null value makes addRow leave out the value line.
        addRow(getString(title_res), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }

    /** One row: title, the current value below it (if any); a tap opens its editor. */
    private void addRow(String title, String value, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Rows are at least 56dp tall, with 16dp side padding and 8dp top and bottom padding.
        row.setMinimumHeight(LocaleManager.dpToPx(this, 56));
        int padding = LocaleManager.dpToPx(this, 16);
        row.setPadding(padding, LocaleManager.dpToPx(this, 8), padding, LocaleManager.dpToPx(this, 8));
        row.setBackgroundResource(R.drawable.widget_item_bg);
        row.setClickable(true);
        row.setOnClickListener(listener);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        row.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (value != null) {
            TextView valueView = new TextView(this);
            valueView.setText(value);
            valueView.setAlpha(0.7f);
            row.addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        listLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void showChoiceDialog(String title, String[] labels, final int checked, final ValueSetter setter) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleAndMessage(title, null);
        dialog.setItems(labels, checked);
        dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog dialog, int index) {
                dialog.dismiss3();
                // Choosing the value already checked, or a negative index, stores nothing and
                // skips the rebuild.
                if (index != checked && index >= 0) {
                    setter.set(index);
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns the first exact match by equals; a null value matches nothing and gives the
     * fallback.
     */
    private static int indexOf(String[] values, String value, int fallback) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return fallback;
    }
}
