/*
 * Builds a screen of four icon buttons that export or import the app's settings and its filter
 * presets as tab-separated text files, each headed by a tag and a version number. Export gets a
 * destination either from the system document creator or from a path dialog, chosen by
 * useDocumentProvider, which onResume refreshes. The chosen URI goes to ConfigExportCallback or
 * PresetExportCallback, whose runnable calls writeConfig or writePresets. Import picks a file with
 * FilePicker and runs readConfig or readPresets through LoadingDialog.runWithDelay. Each worker
 * fills a two-slot results array, success text in slot 0 and error text in slot 1, which
 * showResult turns into a dialog when the loading dialog calls its cancel listener.
 */
package app.activity;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.activity.imageoptions.CellGrid;
import app.activity.imageoptions.FilenameTemplate;
import app.ads.AdBannerView;
import base.settings.SettingsStore;
import base.settings.SettingsStore.FilterValues;
import lib.exception.LException;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import lib.file.Errno;
import lib.file.FileUtils;
import app.filesaver.Template;
import common.io.UriStreams;
import app.log.LogHelper;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;

// Config Import/Export Screen

public class BackupActivity extends BaseActivity {

    /**
     * Receives the destination URI an export settles on, whether it came from the system document
     * creator or from a typed path turned into a file URI; ConfigExportCallback and
     * PresetExportCallback implement it.
     */
    interface UriCallback {
        void onUriPicked(Uri uri);
    }

    /**
     * Set by buildButtonGrid and read by updateIconSizes, so updateIconSizes must not run before
     * the grid is built.
     */
    private CellGrid iconGrid;
    private AdBannerView adBanner;
    /**
     * Chooses between the system document creator and the plain path dialog in showExportDialog,
     * and decides whether writeFile creates parent directories itself; it is read again from
     * AppSettings on every resume.
     */
    private boolean useDocumentProvider;
    /**
     * Screen density seen by the last icon resize; the initial -1 lets the first updateIconSizes
     * call apply the sizes when the density is any other value.
     */
    private int lastScale = -1;

    /**
     * Creates the four action buttons in the order of their action indexes and wraps them in the
     * CellGrid kept in iconGrid. Each label string id is also the title of the matching export
     * dialog or import result.
     */
    private View buildButtonGrid() {
        // Construct action buttons list
        ArrayList<View> buttons = new ArrayList<>();
        buttons.add(createIconButton(R.drawable.backup_export_config, 660, 0));
        buttons.add(createIconButton(R.drawable.backup_import_config, 661, 1));
        buttons.add(createIconButton(R.drawable.backup_export_preset, 662, 2));
        buttons.add(createIconButton(R.drawable.backup_import_preset, 663, 3));
        this.iconGrid = new CellGrid(this, buttons, 2, 2);
        return this.iconGrid;
    }

    // Export the config to a file
    private void exportConfig() {
        // Define a callback for picking a config file to save
        String suffix = ".pec";
        // String 660 is also the export button's label, so the save dialog and the result dialog
        // carry the same title as the button that opened them.
        String title = LocaleManager.getString2(this, 660);
        // The callback receives the chosen URI from either branch of showExportDialog and starts
        // the write behind a loading dialog.
        showExportDialog(title, suffix, new ConfigExportCallback(this, title));
    }

    // Export the presets to a file
    private void exportPresets() {
        // Get a callback for picking a file to save presets
        String suffix = ".pep";
        // Same flow as exportConfig, with the .pep suffix and the preset export button's label as
        // title.
        String title = LocaleManager.getString2(this, 662);
        showExportDialog(title, suffix, new PresetExportCallback(this, title));
    }

    // Open a config file to import
    private void importConfig() {
        // The MIME type and a filename regex are handed to FilePicker; the regex accepts names
        // ending in .pec and also names where .pec is followed by space-separated text, so 'a.pec'
        // and 'a.pec (1)' both match while 'a.pep' does not.
        final String mimeConfig = "application/octet-stream";
        String filter = "\\.pec( .+)*$";
        // The picker starts in the directory stored under Backup.Dir by an earlier import or
        // plain-path export, or in the external storage path when none is stored.
        String initialPath = SettingsStore.getInstance().getString("Backup.Dir",
                StorageUtils.getExternalPath((String) null));

        FilePicker.pickFileOrUri(this, initialPath,
                filter, mimeConfig, "Backup.Uri",
                new FilePicker.UriCallback() {
                    @Override
                    public void onResult(final Uri uri) {
                        // Get file name or path
                        final String fileName;
                        // For plain file URIs the name comes from the path and the parent
                        // directory is stored as Backup.Dir for the next picker; other schemes get
                        // their display name from StorageUtils and leave Backup.Dir unchanged.
                        if ("file".equals(uri.getScheme())) {
                            File file = new File(uri.getPath());
                            fileName = file.getName();
                            File parent = file.getParentFile();
                            // A bare file name has no parent, so the root directory is stored
                            // instead of null.
                            String initialPath = parent != null ? parent.getAbsolutePath() : "/";
                            SettingsStore.getInstance().putString("Backup.Dir", initialPath);
                        } else {
                            fileName = StorageUtils.getDisplayName(BackupActivity.this, uri);
                        }

                        // Decide message to show on the dialog resultView
                        final String[] results = new String[] {null, null};

                        // Create a loading dialog
                        LoadingDialog dialog = new LoadingDialog(BackupActivity.this);
                        dialog.setCancelListener(new LoadingDialog.OnCancelListener() {
                            @Override
                            public void onCancel(LoadingDialog dialog) {
                                // Whatever readConfig has stored by the time the loading dialog
                                // calls this listener is shown under the import button's title.
                                showResult(LocaleManager.getString2(BackupActivity.this, 661), results);
                            }
                        });

                        // Start loading
                        dialog.runWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                // fileName was resolved before the dialog started, so the message
                                // templates can name the file even for content URIs.
                                readConfig(uri, fileName, results);
                            }
                        });
                    }
                });
    }

    // Open a preset file to import
    private void importPresets() {
        // Same flow as importConfig, but for .pep preset files, with readPresets doing the work.
        final String mimeConfig = "application/octet-stream";
        String filter = "\\.pep( .+)*$";
        String initialPath = SettingsStore.getInstance().getString("Backup.Dir",
                StorageUtils.getExternalPath((String) null));

        FilePicker.pickFileOrUri(this, initialPath,
                filter, mimeConfig, "Backup.Uri",
                new FilePicker.UriCallback() {
                    @Override
                    public void onResult(final Uri uri) {
                        // Get file name for showing on the message dialog
                        final String fileName;
                        // File URIs update Backup.Dir just as in importConfig, so both imports and
                        // plain exports share one remembered directory.
                        if ("file".equals(uri.getScheme())) {
                            File file = new File(uri.getPath());
                            fileName = file.getName();
                            File parent = file.getParentFile();
                            String initialPath = parent != null ? parent.getAbsolutePath() : "/";
                            SettingsStore.getInstance().putString("Backup.Dir", initialPath);
                        } else {
                            fileName = StorageUtils.getDisplayName(BackupActivity.this, uri);
                        }

                        // Decide message to show on the dialog resultView
                        final String[] results = new String[]{null, null};

                        // Create a loading dialog
                        LoadingDialog dialog = new LoadingDialog(BackupActivity.this);
                        dialog.setCancelListener(new LoadingDialog.OnCancelListener() {
                            @Override
                            public void onCancel(LoadingDialog dialog) {
                                // String 663 is the preset import button's label, reused as the
                                // result title.
                                showResult(LocaleManager.getString2(BackupActivity.this, 663), results);
                            }
                        });

                        // Start loading
                        dialog.runWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                readPresets(uri, fileName, results);
                            }
                        });
                    }
                });
    }

    /**
     * Resizes the icon in every grid cell to the dimension resources, but only when the screen
     * density differs from the last call; the cell arrangement for the current orientation is
     * redone on every call.
     */
    private void updateIconSizes() {
        int scale = DisplayUtil.getDensity(this);
        if (this.lastScale != scale) {
            this.lastScale = scale;

            // Get button size from resources
            int width = LocaleManager.getDimensionSize(this, R.dimen.icon_button_width);
            int height = LocaleManager.getDimensionSize(this, R.dimen.icon_button_height);

            // Get all child views
            View[] children = this.iconGrid.getViews();

            // Set fixed icon sizes
            for (View child : children) {
                // Looks up the icon inside the view inflated by createIconButton; cells without
                // that id are left alone.
                View iconView = child.findViewById(R.id.image_view);
                if (iconView != null) {
                    ViewGroup.LayoutParams lp = iconView.getLayoutParams();
                    if (lp != null) {
                        // Layout params are reassigned only when a dimension differs, which avoids
                        // requesting a new layout when nothing changed.
                        if (lp.width != width || lp.height != height) {
                            lp.width = width;
                            lp.height = height;
                            iconView.setLayoutParams(lp);
                        }
                    }
                }
            }
        }

        // Arrange layout by orientation
        this.iconGrid.arrangeCells(isPortrait());
    }

    /**
     * Action indexes come from buildButtonGrid: 0 is config export, 1 is config import, 2 is preset
     * export, 3 is preset import. Any other value does nothing.
     */
    private void onButtonClicked(int action) {
        // Perform corresponding action
        if (action == 0) {
            exportConfig();
        } else if (action == 1) {
            importConfig();
        } else if (action == 2) {
            exportPresets();
        } else if (action == 3) {
            importPresets();
        }
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        // Metric changes may alter density or orientation, so icon sizes and cell arrangement are
        // recomputed after the base class has handled the change.
        updateIconSizes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize controls
        LinearLayout layoutWrapper = createBaseLayout();

        // Toolbar
        setTitleText(LocaleManager.getString2(this, 659));

        // Add buttons
        View buttonWrapper = buildButtonGrid();
        // Zero height with weight 1 gives the grid all the vertical space left after the banner
        // takes its wrapped height.
        LinearLayout.LayoutParams buttonWrapperLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1.f);
        layoutWrapper.addView(buttonWrapper, buttonWrapperLp);

        // Banner
        this.adBanner = new AdBannerView(this);
        LinearLayout.LayoutParams adBannerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutWrapper.addView(this.adBanner, adBannerLp);

        // This needs iconGrid, so buildButtonGrid must have run before it.
        updateIconSizes();
    }

    /**
     * The banner is released before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        // Destroy the banner
        this.adBanner.destroy();
        super.onDestroy();
    }

    /**
     * The banner is paused before the base class pause runs.
     */
    @Override
    protected void onPause() {
        // Pause the banner
        this.adBanner.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // useDocumentProvider is refreshed here, so a storage mode changed elsewhere takes effect
        // when this screen returns, and export dialogs opened afterwards use the new value.
        super.onResume();

        // Immersive Mode
        applyFullScreen(AppSettings.isStatusBarShown());

        // Resume the banner
        this.adBanner.updateVisibility();

        // See if we are in the SAF mode
        this.useDocumentProvider = AppSettings.isSafEnabled();
    }

    /**
     * Writes output as UTF-8 to uri and returns null on success or a localized error message on
     * failure. In plain-path mode it first resolves the URI to a file path, creates missing parent
     * directories and remembers the directory as Backup.Dir; in document mode it goes straight to
     * the stream.
     */
    private String writeFile(Uri uri, String output) {
        if (!this.useDocumentProvider) {
            // Resolve the plain file path
            String filePath = StorageUtils.getPathFromUri(this, uri);
            // Only absolute paths are handled here; a null or relative result skips directory
            // creation, and the write below still proceeds through the URI stream.
            if (filePath != null && filePath.startsWith("/")) {
                // Create all directories
                String directory = null;
                String fileName = null;
                // Example: '/storage/Backup/a.pec' splits at its last slash into directory
                // '/storage/Backup' and file name 'a.pec'.
                int sep = filePath.lastIndexOf('/');
                if (sep >= 0) {
                    directory = filePath.substring(0, sep);
                    fileName = filePath.substring(sep + 1);
                    try {
                        File dirFile = new File(directory);
                        FileUtils.mkdirs(dirFile);
                    } catch (LException ex) {
                        // An already existing directory counts as success; any other mkdirs
                        // failure ends the method with error string 31 before a stream is opened.
                        if (!ex.matchesCode(Errno.EEXIST)) {
                            return LocaleManager.getString2(this, 31);
                        }
                    }
                }

                // Remember path for later use
                if (directory != null && fileName != null) {
                    // Both parts are set only when a slash was found, so the directory remembered
                    // here is the one mkdirs was just asked to create.
                    SettingsStore.getInstance().putString("Backup.Dir", directory);
                }
            }
        }

        // Write the text
        OutputStream outputStream = null;
        try {
            // The stream is closed inside the try and then nulled, so a failed close is reported
            // as a write failure and the finally block does not close it a second time.
            outputStream = UriStreams.openOutputStream(this, uri);
            outputStream.write(output.getBytes(StandardCharsets.UTF_8));
            outputStream.close();
            outputStream = null;
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Reached after any exception while opening, writing or closing the stream.
        return LocaleManager.getString2(this, 31);
    }

    /**
     * Builds one grid cell: a vertical, centered container holding the inflated icon_button
     * layout, with icon and label tinted by the same theme color. The click listener sits on the
     * container and forwards the captured action index to onButtonClicked.
     */
    private View createIconButton(int iconId, int textId, final int action) {
        // Create a container view
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        // Create button wrapper
        View iconButton = LayoutInflater.from(this).inflate(R.layout.icon_button, null);
        // Lets the inflated button show the pressed and focused states of the clickable container
        // around it.
        iconButton.setDuplicateParentStateEnabled(true);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.addView(iconButton, buttonLayout);

        // Tint color for drawables and labels
        ColorStateList tintColor = LocaleManager.getTintColorFromAttr(this, R.attr.myListActionColor);

        // Add icon to the button
        ImageView imageView = iconButton.findViewById(R.id.image_view);
        imageView.setImageDrawable(LocaleManager.getTintedDrawable(this, iconId, tintColor));

        // Add label to the button
        TextView textView = iconButton.findViewById(R.id.text_view);
        textView.setText(LocaleManager.getString2(this, textId));
        textView.setTextColor(tintColor);

        // Set click listener
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(action);
            }
        });

        // Return button view
        return layout;
    }

    /**
     * Returns the whole content of uri as a string, or null if the first bytes differ from
     * expectPrefix, the stream cannot be read, or memory runs out while buffering. The prefix
     * bytes stay in the result, so callers can check the full header line and its version
     * themselves.
     */
    private String readFile(Uri uri, String expectPrefix) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;

        try {
            byte[] prefix = expectPrefix.getBytes(StandardCharsets.UTF_8);
            inputStream = getContentResolver().openInputStream(uri);
            outputStream = new ByteArrayOutputStream();

            // Check magic header
            for (int i = 0; i < prefix.length; i++) {
                // The header is compared byte by byte; end of stream returns -1, which none of the
                // ASCII prefix bytes equals, so a file shorter than the prefix is rejected as
                // well.
                int ch = inputStream.read();
                if (ch == prefix[i]) {
                    outputStream.write(ch);
                } else {
                    LogHelper.error(BackupActivity.class, "readFile: invalid file format");
                    return null;
                }
            }

            // Read the entire file
            byte[] buffer = new byte[1024];
            // Copies the rest in 1024-byte chunks until read signals end of stream with -1.
            for (; ; ) {
                int ret = inputStream.read(buffer, 0, buffer.length);
                if (ret == -1) break;
                outputStream.write(buffer, 0, ret);
            }

            return outputStream.toString();
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        } finally {
            // Both streams are closed here whether the content return, the early null return or an
            // exception ends the method.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Serializes every stored preset as one line of name, value field and serialized filter data
     * separated by tabs, below the header 'PhotoEditor:Preset:1', writes it through writeFile and
     * fills results. Package-private so PresetExportRunnable can call it.
     */
    void writePresets(Uri uri, String[] results) {
        // Get all presets
        List<FilterValues> presets = SettingsStore.getInstance().getPresets(null);

        // Generate preset string
        StringBuilder builder = new StringBuilder();
        // readPresets checks this tag and then requires the remaining text of the line to be
        // exactly '1'.
        builder.append("PhotoEditor:Preset:1\n"); // Tag and version
        for (FilterValues preset : presets) {
            // Write individual escaped preset header, key and value to the text builder
            String name = preset.name.replace("\t", "\\t").replace("\n", "\\n");
            // Tabs and newlines inside a field become the two-character sequences backslash-t and
            // backslash-n, so a record stays on one line with exactly two tab separators;
            // readPresets reverses the replacement.
            String key = preset.value.replace("\t", "\\t").replace("\n", "\\n");
            String value = preset.serialize().replace("\t", "\\t").replace("\n", "\\n");
            builder.append(name);
            builder.append('\t');
            builder.append(key);
            builder.append('\t');
            builder.append(value);
            builder.append('\n');
        }

        // Write text to the file
        String errorMessage = writeFile(uri, builder.toString());

        // Decide message to show on the dialog resultView
        if (errorMessage == null) {
            // On success, string 664 is filled with the display name and the number of presets
            // written; for 5 presets n becomes '5'.
            String fileName = StorageUtils.getDisplayName(BackupActivity.this, uri);
            Template template = new Template(LocaleManager.getString2(this, 664));
            template.setValue("filename", fileName);
            template.setValue("n", "" + presets.size());
            results[0] = template.render();

            // Scan file
            StorageUtils.scanFile(this, StorageUtils.getPathFromUri(this, uri), null);
        } else {
            results[1] = errorMessage;
        }
    }

    /**
     * Imports presets from a file written by writePresets. After the header and version checks,
     * each three-column line is unescaped, parsed into a FilterValues and added under its key
     * unless a preset with the same name and identical serialized data already existed; results[0]
     * then reports added and skipped counts, while a read or header failure stores an error in
     * results[1].
     */
    private void readPresets(Uri uri, final String fileName, String[] results) {
        // Read the entire file
        String fileContent = readFile(uri, "PhotoEditor:Preset:");
        if (fileContent == null) {
            // String 666 reports a file that could not be read or does not start with the preset
            // tag.
            Template template = new Template(LocaleManager.getString2(this, 666));
            template.setValue("filename", fileName);
            results[1] = template.render();
            return;
        }

        // Group existing presets by name
        Map<String, LinkedList<FilterValues>> presetMap = new HashMap<>();
        // Existing presets are grouped by name once, before the loop; presets added during this
        // import are not put into the map, so lines are compared only with presets stored
        // beforehand.
        for (FilterValues existingPreset : SettingsStore.getInstance().getPresets(null)) {
            String presetName = existingPreset.name;
            LinkedList<FilterValues> presetList;
            if (presetMap.containsKey(presetName)) {
                presetList = presetMap.get(presetName);
            } else {
                presetList = new LinkedList<>();
                presetMap.put(presetName, presetList);
            }
            presetList.add(existingPreset);
        }

        // Split text by line
        String[] lines = fileContent.split("\n");
        int lineCount = lines.length;
        if (lineCount < 1) {
            Template template = new Template(LocaleManager.getString2(this, 667));
            template.setValue("filename", fileName);
            results[1] = template.render();
            return;
        }

        // Check magic tag and version
        String magicHeader = lines[0];
        if (!magicHeader.startsWith("PhotoEditor:Preset:")) {
            Template template = new Template(LocaleManager.getString2(this, 667));
            template.setValue("filename", fileName);
            results[1] = template.render();
            return;
        }

        // Example: header 'PhotoEditor:Preset:1' leaves '1' and passes; 'PhotoEditor:Preset:2'
        // leaves '2' and is rejected with string 667.
        String version = magicHeader.substring("PhotoEditor:Preset:".length());
        if (!version.equals("1")) {
            Template template = new Template(LocaleManager.getString2(this, 667));
            template.setValue("filename", fileName);
            results[1] = template.render();
            return;
        }

        // Read preset line by line
        int numPresetsAdded = 0;
        int numPresetsSkipped = 0;
        for (int i = 1; i < lineCount; i++) {
            // Split name, key and value
            String line = lines[i];
            String[] parts = line.split("\t");
            // Lines without exactly three tab-separated columns, such as a blank line, are ignored
            // and counted neither as added nor as skipped.
            if (parts.length != 3) continue;

            // Decode escaped data
            String presetName = parts[0].replace("\\t", "\t").replace("\\n", "\n");
            String presetKey = parts[1].replace("\\t", "\t").replace("\\n", "\n");
            String presetValue = parts[2].replace("\\t", "\t").replace("\\n", "\n");

            // Parse preset value
            FilterValues preset = new FilterValues();
            preset.name = presetName;
            // The duplicate check below compares serialize output on both sides rather than the
            // raw text from the file.
            preset.parse(presetValue);
            String presetData = preset.serialize();

            // Insert the preset if an identical one doesn't exist under the same name
            boolean presetExists = false;
            LinkedList<FilterValues> existingPresets = presetMap.get(presetName);
            if (existingPresets != null) {
                for (FilterValues existingPreset : existingPresets) {
                    if (existingPreset.serialize().equals(presetData)) {
                        presetExists = true;
                        break;
                    }
                }
            }

            if (!presetExists) {
                // The second column, written from the preset's value field on export, becomes the
                // first argument of addPreset.
                SettingsStore.getInstance().addPreset(presetKey, preset);
                ++numPresetsAdded;
            } else {
                ++numPresetsSkipped;
            }
        }

        // Decide message to show on the dialog resultView
        Template template = new Template(LocaleManager.getString2(this, 665));
        // Example: 4 valid lines of which 1 matches an existing preset give add = '3' and skip =
        // '1'.
        template.setValue("filename", fileName);
        template.setValue("add", "" + numPresetsAdded);
        template.setValue("skip", "" + numPresetsSkipped);
        results[0] = template.render();
    }

    /**
     * Obtains an export destination and hands it to callback. In document mode the system document
     * creator proposes a generated file name; otherwise a dialog lets the user edit a path, browse
     * for a directory and allow overwriting, and the confirmed path plus suffix becomes a file
     * URI. Closing the plain dialog with the other button does not call callback.
     */
    private void showExportDialog(String title, final String suffix, final UriCallback callback) {
        // In SAF mode, let the system create the file
        if (this.useDocumentProvider) {
            // Use SAF file picker for creating the new file
            String mimeConfig = "application/octet-stream";
            String fileName = "PhotoEditor{#date#}";
            // FilenameTemplate expands the date placeholder; sanitizeName receives the suffix
            // length, and the suffix is appended only after sanitizing.
            fileName = new FilenameTemplate(fileName).formatFilename("", 0L, 0L, 0L);
            fileName = StorageUtils.sanitizeName(fileName, suffix.length()) + suffix;

            StorageHelper.showCreateDocumentOption("BACKUP_CREATE_FILE",
                    this, mimeConfig, fileName, "Backup.Uri",
                    new StorageHelper.UriResultCallback() {
                        @Override
                        public void onUri(Uri uri) {
                            // The document URI from StorageHelper is passed on unchanged;
                            // writeFile then skips directory handling because document mode is on.
                            callback.onUriPicked(uri);
                        }
                    }
            );

            return;
        }

        // Build a control panel
        MessageDialog dialog = new MessageDialog(this);
        final String defaultDir = StorageUtils.getExternalPath((String) null);
        // The directory stored under Backup.Dir seeds the path field, falling back to the external
        // storage path.
        String userDir = SettingsStore.getInstance().getString("Backup.Dir", defaultDir);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        final int paddingSize = LocaleManager.dpToPx(this, 8);

        // Input field layout
        LinearLayout fileLayout = new LinearLayout(this);
        fileLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(fileLayout);

        // Input field for the file name
        final EditText pathEdit = ViewUtils.newPlainCompatView(this);
        String defaultName = "PhotoEditor{#date#}";
        defaultName = new FilenameTemplate(defaultName).formatFilename("", 0L, 0L, 0L);
        defaultName = StorageUtils.sanitizeName(defaultName, suffix.length());
        // When Backup.Dir holds a content path rather than a file path, the field starts in the
        // external storage directory instead.
        if (StorageHelper.isContentPath(userDir)) {
            pathEdit.setText(defaultDir + "/" + defaultName);
        } else {
            pathEdit.setText(userDir + "/" + defaultName);
        }
        pathEdit.setSingleLine(true);
        ViewUtils.moveCursorToEndPosted(pathEdit);
        pathEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        pathEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        pathEdit.setMinimumWidth(LocaleManager.dpToPx(this, 200));
        fileLayout.addView(pathEdit, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Label for the file type (suffix)
        TextView extentionLabel = ViewUtils.newStartAlignedTextView(this);
        extentionLabel.setText(suffix);
        LinearLayout.LayoutParams extentionLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        extentionLp.setMarginEnd(LocaleManager.dpToPx(this, 8));
        fileLayout.addView(extentionLabel, extentionLp);

        // The field holds the path without the suffix; each listener below appends it whenever the
        // path is read.
        final String sfx = suffix;

        // Add a show files button
        ImageButton showFilesButton = ViewUtils.newPlainCompatViewH(this);
        showFilesButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_plus));
        // Browsing keeps the typed name and replaces only its directory: the suffix is added so
        // splitExtension can take it off again, the parent directory seeds the picker, and the
        // picked directory is joined with the kept name.
        showFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get full path name
                File absolutePath = new File(pathEdit.getText().toString().trim() + sfx);

                // File name without the extension
                final String currentName = StorageUtils.splitExtension(absolutePath.getName())[0];

                // Get parent directory
                String defaultDir = null;
                try {
                    // A path with no directory part has no parent, and the resulting exception
                    // leaves defaultDir null for the picker.
                    defaultDir = absolutePath.getParentFile().getAbsolutePath();
                } catch (Exception ex) {
                    // Ignore error
                }

                // Show current directory and set up edit box
                FilePicker.pickText(BackupActivity.this, defaultDir, new FilePicker.StringCallback() {
                    @Override
                    public void onResult(String defaultDir) {
                        pathEdit.setText(defaultDir + "/" + currentName);
                    }
                });
            }
        });
        fileLayout.addView(showFilesButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // Secondary panel
        LinearLayout switchLayout = new LinearLayout(this);
        switchLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(switchLayout);

        // Checkbox to auto overwrite existing files
        final CheckBox overwriteCheckBox = ViewUtils.newStartCenteredView(this);
        overwriteCheckBox.setText(LocaleManager.getString2(this, 369));
        switchLayout.addView(overwriteCheckBox,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));

        // Error prompt for file exists
        final TextView errorPrompt = ViewUtils.newGravityTextView(this, Gravity.CENTER_HORIZONTAL);
        errorPrompt.setText(LocaleManager.getString2(this, 35));
        errorPrompt.setTextColor(LocaleManager.getDialogStyleFromAttr(this, R.attr.colorError));
        errorPrompt.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        // Hidden until a confirm finds an existing file while overwrite is not checked.
        errorPrompt.setVisibility(View.GONE);
        layout.addView(errorPrompt);

        // Set info to the dialog
        dialog.setTitleAndMessage(title, null);
        // Button 1 gets string 47 and button 0 string 352; only a click reported as 0 goes on to
        // save, any other just dismisses.
        dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(this, 352));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dlg, int which) {
                if (which == 0) {
                    // Check if the file already exists
                    String fileName = pathEdit.getText().toString().trim();
                    // The suffix shown beside the field is appended here, and the existence check
                    // runs on the path getSafePath returns.
                    String savePath = StorageUtils.getSafePath(fileName + sfx);
                    boolean fileExists = new File(savePath).exists();

                    // Do we need to prompt overwrite confirmation?
                    if (fileExists && !overwriteCheckBox.isChecked()) {
                        // The dialog stays open so the user can change the name or tick overwrite
                        // and confirm again.
                        errorPrompt.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Write config to the file
                    dlg.dismiss3();
                    // The dialog is dismissed first, then the file URI goes to the export
                    // callback, which starts the write.
                    callback.onUriPicked(Uri.fromFile(new File(savePath)));
                } else {
                    dlg.dismiss3();
                }
            }
        });
        dialog.setCustomView(layout);

        // Show dialog window
        dialog.show();
    }

    // Show the result message, or the error if there is one
    void showResult(String title, String[] results) {
        // Shows results[0] in a dialog when present; otherwise results[1] goes to onError; when
        // both are null nothing is shown.
        if (results[0] != null) {
            // Create a new alert dialog for the success message
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitleAndMessage(title, results[0]);
            dialog.setButtonLabel(0, LocaleManager.getString2(this, 44));
            dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dlg, int which) {
                    dlg.dismiss3();
                }
            });
            dialog.show();
        } else if (results[1] != null) {
            onError(results[1], (String) null, (LException) null);
        }
    }

    /**
     * Writes every stored setting as key, tab, value lines below the header 'PhotoEditor:Config:1'
     * and fills results; the count reported on success is the number of entries getAll returned.
     * Package-private so ConfigExportRunnable can call it.
     */
    void writeConfig(Uri uri, String[] results) {
        // Get all settings
        Map<String, String> settings = SettingsStore.getInstance().getAll();

        // Generate settings string
        StringBuilder builder = new StringBuilder();
        builder.append("PhotoEditor:Config:1\n"); // Tag and version
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            // Write individual escaped settings key and value to the text builder
            String key = entry.getKey().replace("\t", "\\t").replace("\n", "\\n");
            // Same escaping as writePresets, reversed by readConfig.
            String value = entry.getValue().replace("\t", "\\t").replace("\n", "\\n");
            builder.append(key);
            builder.append('\t');
            builder.append(value);
            builder.append('\n');
        }

        // Write text to the file
        String errorMessage = writeFile(uri, builder.toString());

        // Decide message to show on the dialog resultView
        if (errorMessage == null) {
            String fileName = StorageUtils.getDisplayName(BackupActivity.this, uri);
            Template template = new Template(LocaleManager.getString2(this, 664));
            template.setValue("filename", fileName);
            template.setValue("n", "" + settings.size());
            results[0] = template.render();

            // Scan file
            StorageUtils.scanFile(this, StorageUtils.getPathFromUri(this, uri), null);
        } else {
            results[1] = errorMessage;
        }
    }

    /**
     * Restores settings from a file written by writeConfig: after the header and version checks,
     * each two-column line is unescaped and stored with putString, replacing any setting of the
     * same name. Lines with an empty name are counted as skipped; read and header failures put an
     * error in results[1].
     */
    private void readConfig(Uri uri, final String fileName, String[] results) {
        // Read the entire file
        String fileContent = readFile(uri, "PhotoEditor:Config:");
        if (fileContent == null) {
            Template template = new Template(LocaleManager.getString2(this, 666));
            template.setValue("filename", fileName);
            results[1] = template.render();
            return;
        }

        // Split text by line
        String[] lines = fileContent.split("\n");
        int lineCount = lines.length;
        if (lineCount < 1) {
            Template template = new Template(LocaleManager.getString2(this, 667));
            template.setValue("filename", fileName);
            results[1] = template.render();
            return;
        }

        // Check magic tag and version
        String magicHeader = lines[0];
        if (!magicHeader.startsWith("PhotoEditor:Config:")) {
            Template template = new Template(LocaleManager.getString2(this, 667));
            template.setValue("filename", fileName);
            results[1] = template.render();
            return;
        }

        // Only version '1' is accepted; any other text after the tag is rejected with string 667.
        String version = magicHeader.substring("PhotoEditor:Config:".length());
        if (!version.equals("1")) {
            Template template = new Template(LocaleManager.getString2(this, 667));
            template.setValue("filename", fileName);
            results[1] = template.render();
            return;
        }

        // Read configs line by line
        int numSettingsAdded = 0;
        int numSettingsSkipped = 0;
        for (int i = 1; i < lineCount; i++) {
            // Split name and value
            String line = lines[i];
            String[] parts = line.split("\t", -1);
            // Lines without exactly two fields are ignored and not counted. An empty value keeps
            // its empty field, so such settings are restored too.
            if (parts.length != 2) continue;

            // Decode escaped data
            String settingName = parts[0].replace("\\t", "\t").replace("\\n", "\n");
            String settingValue = parts[1].replace("\\t", "\t").replace("\\n", "\n");
            // Example: of the lines 'a\t1', '\t2' and 'x', the first is stored, the second is
            // counted as skipped for its empty name, and the third is ignored by the column check.
            if (settingName.length() > 0) {
                numSettingsAdded++;
                SettingsStore.getInstance().putString(settingName, settingValue);
            } else {
                numSettingsSkipped++;
            }
        }

        // Dirty the config so the interface can reload
        if (numSettingsAdded > 0) {
            // The change flag is raised only when at least one setting was written.
            SettingsStore.markChanged(true);
        }

        // Decide message to show on the dialog resultView
        Template template = new Template(LocaleManager.getString2(this, 665));
        template.setValue("filename", fileName);
        template.setValue("add", "" + numSettingsAdded);
        template.setValue("skip", "" + numSettingsSkipped);
        results[0] = template.render();
    }
}
