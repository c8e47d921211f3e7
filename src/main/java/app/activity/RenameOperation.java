/*
 * Save task that renames images instead of writing new ones, so writeImage and processBitmap are
 * inert. The options page edits a filename template, and a picker inserts tokens and adjusts the
 * serial number. validate trims the text, rejects empty input and builds the FilenameTemplate that
 * buildName and incrementSerial rely on. Before a batch, requestStorageAccess maps the external
 * volumes that hold file-path items and requests access to those that are not writable; renameFile
 * then uses that map, a content URI or a plain file rename. The template text and serial number
 * persist through loadSettings and saveSettings.
 */
package app.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.activity.imageoptions.FilenameTemplate;
import lib.file.Errno;
import lib.file.FileUtils;
import app.filesaver.Template;
import app.log.LogHelper;
import app.res.LocaleManager;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.ui.widget.ViewUtils;

public class RenameOperation extends ImageSaveTask {

    private FilenameTemplate renamer;
    private String name;
    /**
     * Counter fed into numbered filenames; it advances only through incrementSerial or the token
     * picker.
     */
    private long serialNumber;
    /**
     * Maps a volume path to its info. requestStorageAccess fills it and renameFile's SAF branch
     * reads it.
     */
    private Map<String, StorageHelper.StorageVolumeInfo> storageMap = new HashMap<>();

    public RenameOperation(Context context, String key, String name) {
        super(context, key, name);
    }

    @Override
    protected boolean writeImage(Context context, ImageJob job) {
        return false;
    }

    @Override
    protected Bitmap processBitmap(ImageJob job, Bitmap src) {
        return null;
    }

    @Override
    public void setupPage(BasePage page, final Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        final EditText editText = ViewUtils.newTextInputEditText(context);
        // validate finds the field again through id 1000.
        editText.setId(1000);
        // Prefilled from name, so loadSettings must run before setupPage for the saved template to
        // appear.
        editText.setText(name);
        ViewUtils.moveCursorToEndPosted(editText);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Shows a Done action and suppresses the fullscreen extract editor in landscape.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        TextInputLayout editLayout = ViewUtils.newTextInputLayout(context);
        editLayout.addView(editText);
        editLayout.setHint(LocaleManager.getString2(context, 76));

        // Weight 1 lets the field take all the width the plus button leaves.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        layout.addView(editLayout, params);

        ImageButton button = ViewUtils.newPlainCompatViewH(context);
        button.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilenameTemplate.showTokenPicker(context, new FilenameTemplate.TemplateOptions() {
                    @Override
                    public void setNumber(long n) {
                        // The serial number lives on this object, so changes made in the picker
                        // are persisted by saveSettings.
                        serialNumber = n;
                    }

                    @Override
                    public long getNumber() {
                        return serialNumber;
                    }

                    @Override
                    public void insertToken(String token) {
                        // Tokens are appended at the end of the text, not at the cursor.
                        editText.append(token);
                    }

                    @Override
                    public boolean showsNumbers() {
                        return true;
                    }

                    @Override
                    public boolean showsExif() {
                        return true;
                    }

                    @Override
                    public boolean showsName() {
                        return true;
                    }
                });
            }
        });

        layout.addView(button);

        page.bindView(layout);
    }

    @Override
    public void loadSettings(SettingsStore.FilterValues values) {
        // With nothing saved, the template defaults to date plus time and the serial number starts
        // at 1.
        name = values.getString("RenameName", "{#date#}{#time#}");
        serialNumber = values.getLong("RenameSerialNumber", 1L);
    }

    @Override
    public void saveSettings(SettingsStore.FilterValues values) {
        values.putString("RenameName", name);
        values.putLong("RenameSerialNumber", serialNumber);
    }

    @Override
    public String validate(BasePage page) {
        // findView(0) is the row layout bound in setupPage; the field is found inside it by id.
        EditText editText = (EditText)page.findView(0).findViewById(1000);
        // The trimmed text replaces name, so a later saveSettings stores what was validated.
        name = editText.getText().toString().trim();

        if(name.length() <= 0) {
            final Template template = new Template(LocaleManager.getString2(page.getContext(), 255));
            template.setValue("name", LocaleManager.getString2(page.getContext(), 76));
            return template.render();
        }

        // renamer is created only here. validate must succeed before incrementSerial or
        // buildName is called.
        renamer = new FilenameTemplate(name);
        return null;
    }

    public void incrementSerial() {
        // The counter advances only for templates that use numbers.
        if(renamer.usesNumbers()) {
            serialNumber++;
        }
    }

    public String buildName(String time, long width, long height, String suffix) {
        // Uses the serial number as it is now; incrementSerial must be called separately to
        // advance it.
        String name1 = renamer.formatFilename(time, width, height, serialNumber);
        // The suffix is appended before sanitizing, so getSafeName also applies to it.
        name1 = StorageUtils.getSafeName(name1 + suffix);

        return name1;
    }

    // Renames through the document provider when SAF is enabled, otherwise through the file system.
    protected Uri renameFile(Context context, ImageJob job, String name) {
        if(AppSettings.isSafEnabled()) {
            // Content-URI items are renamed directly through their provider.
            if(job.item.uri != null) {
                try {
                    ContentResolver resolver = context.getContentResolver();
                    // A null result is turned into an exception, so both kinds of failure share
                    // one error message.
                    Uri uri = DocumentsContract.renameDocument(resolver, job.item.uri, name);
                    if(uri == null) {
                        throw new LException("rename failed");
                    }

                    return uri;
                } catch(Exception e) {
                    setErrorMessage(getString(39) + ": " + e.toString());
                    return null;
                }
            } else {
                // File-path items: the first mapped volume whose path prefixes the item's path
                // supplies the document URI.
                Set<Map.Entry<String, StorageHelper.StorageVolumeInfo>> entries = storageMap.entrySet();
                for(Map.Entry<String, StorageHelper.StorageVolumeInfo> entry : entries) {
                    String parent = entry.getKey() + "/";
                    String uuId = entry.getValue().uuid;
                    if(!job.item.path.startsWith(parent)) {
                        continue;
                    }

                    // Example: volume /storage/vol and item /storage/vol/DCIM/a.jpg give the
                    // relative path DCIM/a.jpg under that volume's root.
                    Uri treeUri = StorageHelper.buildRootDocumentUri(uuId, job.item.path.substring(parent.length()));
                    LogHelper.info(this, "rename by document provider: uri=" + treeUri + "," + name);

                    try {
                        ContentResolver resolver = context.getContentResolver();
                        Uri uri = DocumentsContract.renameDocument(resolver, treeUri, name);
                        if(uri == null) {
                            throw new LException("rename failed");
                        }

                        return uri;
                    } catch(Exception e) {
                        setErrorMessage(getString(39) + ": " + e.toString());
                        return null;
                    }
                }
            }
        }

        // Reached when SAF is off, or when SAF is on but no mapped volume holds the file path; a
        // content URI cannot be renamed by path.
        if(job.item.uri != null) {
            setErrorMessage(getString(27));
            return null;
        }

        try {
            LogHelper.info(this, "rename by POSIX API: path=" + job.item.path + "," + name);
            // Renames to job.targetPath; here the name argument only appears in the log.
            FileUtils.rename(job.item.path, job.targetPath);
            return Uri.fromFile(new File(job.targetPath));
        } catch(LException e) {
            // Common errno values get specific messages; any other code is described by Errno.
            if(e.matchesCode(Errno.ENOSPC)) {
                setErrorMessage(getString(30));
            } else if(e.matchesCode(Errno.EROFS)) {
                setErrorMessage(getString(26));
            } else if(e.matchesCode(Errno.EACCES)) {
                setErrorMessage(getString(27));
            } else if(e.matchesCode(Errno.ENOENT)) {
                setErrorMessage(getString(29));
            } else {
                setErrorMessage(Errno.describeErrno(e.getErrorCode()));
            }

            e.printStackTrace();
        }

        return null;
    }

    public void requestStorageAccess(Context context, ArrayList<ImageSource> items, Runnable action) {
        // Cleared first, so volumes from a previous batch are not reused.
        storageMap.clear();

        // When SAF is off or scoped storage is on, action runs at once and the map stays empty.
        if(!AppSettings.isSafEnabled()) {
            LogHelper.info(this, "SAF disabled");
            action.run();
            return;
        }

        if(FeatureFlags.scopedStorage) {
            LogHelper.info(this, "Direct SDCard access disabled");
            action.run();
            return;
        }

        ArrayList<StorageHelper.StorageVolumeInfo> storageInfoListForRequest = new ArrayList<>();
        ArrayList<StorageHelper.StorageVolumeInfo> storageInfoList = StorageHelper.listExternalVolumes(context);
        for(ImageSource item : items) {
            for(StorageHelper.StorageVolumeInfo info : storageInfoList) {
                // Skips content-URI items, volumes that do not contain the item, and volumes
                // already recorded, so each volume is checked once.
                if(item.uri != null || !info.containsPath(item.path) || storageMap.containsKey(info.path)) {
                    continue;
                }

                storageMap.put(info.path, info);

                Uri uri = StorageHelper.buildRootDocumentUri(info.uuid, null);
                androidx.documentfile.provider.DocumentFile document = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri);
                // Only volumes whose root document is not writable need a request.
                if(!document.canWrite()) {
                    storageInfoListForRequest.add(info);
                }
            }
        }

        LogHelper.info(this, "storageInfoListForRequest=" + storageInfoListForRequest);

        // action runs now if nothing needs requesting; otherwise it is handed to
        // requestVolumeAccess.
        if(storageInfoListForRequest.size() <= 0) {
            action.run();
        } else {
            BaseActivity activity = (BaseActivity)context;
            StorageHelper.requestVolumeAccess(activity, storageInfoListForRequest, action);
        }
    }
}
