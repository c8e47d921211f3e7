/*
 * Saves an editor session's layers to a file, loads layers back, and offers to restore an
 * autosave. For saving, saveLayersToFile asks promptLayersFile for a destination: a
 * document-creation picker when SAF is enabled, otherwise a custom dialog with a path field, an
 * extension label, a folder browse button and an overwrite checkbox. The work then runs inside a
 * LoadingDialog. openLayersOutput opens the stream and session.writeTo writes to it. Each
 * operation fills a two-slot message array (success, error), and the loading dialog's cancel
 * listener passes that array to showResultDialog. Preferences keyed by the pref prefix remember
 * the last folder, file name and URI.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import base.settings.SettingsStore;
import core.editor.EditorSession;
import lib.exception.LException;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import lib.file.Errno;
import lib.file.FileUtils;
import common.io.UriStreams;
import app.storage.StorageUtils;
import app.filesaver.Template;

public class LayerFileHelper {
    /**
     * Computed once when the class loads; it is the fallback folder when no folder has been saved
     * or the saved one is a content path.
     */
    private static final String defaultPath = StorageUtils.getExternalPath(null);

    /**
     * Both branches of promptLayersFile deliver the chosen destination through this: the SAF
     * picker result, or a file URI built from the dialog's path field.
     */
    private interface UriCallback {
        void onUriPicked(Uri uri);
    }

    /**
     * Records the chosen name (and, for plain files, the folder) before opening the stream, so the
     * next prompt starts from it. Any failure to open is rethrown as LException. A failed mkdirs
     * is rethrown as its LException too.
     */
    private static OutputStream openLayersOutput(Context c, String pref, boolean saf, Uri uri) throws LException {
        if(saf) { // display name
            String name = StorageUtils.getDisplayName(c, uri);
            if(name == null)
                name = "layers.ppl";

            // Forces the stored name to a .ppl extension while keeping its base name, so
            // "scene.bin" becomes "scene.ppl" and "scene" becomes "scene.ppl". The lowercase
            // comparison keeps "A.PPL" unchanged.
            if(!name.toLowerCase(Locale.US).endsWith(".ppl")) {
                int pos = name.lastIndexOf('.');
                if(pos >= 0)
                    name = name.substring(0, pos) + ".ppl";
                else
                    name += ".ppl";
            }
            SettingsStore.getInstance().putString(pref + ".LayersFilename", name);
        } else {
            // Only an absolute filesystem path is recorded; a URI with no resolvable path saves no
            // preference but is still opened below.
            String path = StorageUtils.getPathFromUri(c, uri);
            if(path != null && path.startsWith("/")) {
                String parent = null, name = null;
                // Splits at the last slash, so "/sdcard/x/a.ppl" gives parent "/sdcard/x" and name
                // "a.ppl".
                int pos = path.lastIndexOf('/');
                if (pos >= 0) {
                    parent = path.substring(0, pos);
                    name = path.substring(pos + 1);
                    try {
                        // The parent folder is created before the stream is opened, so a path
                        // typed into a folder that does not exist yet can still be written.
                        FileUtils.mkdirs(new File(parent));
                    } catch (LException e) {
                        // An existing folder is expected and ignored. Any other mkdirs error is
                        // rethrown.
                        if (!e.matchesCode(Errno.EEXIST))
                            throw e;
                    }
                }
                // Both preferences are written together, so the next prompt rebuilds the same
                // folder and name pair.
                if(parent != null && name != null) {
                    SettingsStore.getInstance().putString(pref + ".LayersPath", parent);
                    SettingsStore.getInstance().putString(pref + ".LayersFilename", name);
                }
            }
        }
        // Every exception from opening the stream, checked or not, reaches callers as an
        // LException, which saveLayersToFile reports as an error.
        try {
            return UriStreams.openOutputStream(c, uri);
        } catch (Exception e) {
            throw new LException(e);
        }
    }

    /**
     * Asks for a save destination and calls cb only when one is confirmed. fileExt is appended to
     * whatever the user types, so the field never shows the extension.
     */
    private static void promptLayersFile(final Context c, final String pref, boolean saf, final String fileExt, final UriCallback cb) {
        if(saf) {
            String def = SettingsStore.getInstance().getString(pref + ".LayersFilename", "layers.ppl");
            // The saved name keeps its base and takes the requested extension; for example,
            // "layers.ppl" with ".ppl" stays "layers.ppl".
            def = StorageUtils.splitExtension(def)[0] + fileExt; // change extension

            // The picker remembers its last location under the ".LayersUri" key, and the result is
            // forwarded unchanged; the return keeps the plain-file dialog from also opening.
            StorageHelper.showCreateDocumentOption("OBJECT_LAYER_CREATE_FILE", (BaseActivity)c, "application/octet-stream", def, pref + ".LayersUri", new StorageHelper.UriResultCallback() {

                @Override
                public void onUri(Uri uri) {
                    cb.onUriPicked(uri);
                }
            });
            return;
        }

        final MessageDialog dialog = new MessageDialog(c);

        String path = SettingsStore.getInstance().getString(pref + ".LayersPath", defaultPath);
        String filename = SettingsStore.getInstance().getString(pref + ".LayersFilename", "layers.ppl"); // filename may have ppl extension
        // Index 0 is the base name without its extension. It seeds the editable field so the
        // extension label shows the only extension.
        final String[] fileNameExt = StorageUtils.splitExtension(filename);

        final LinearLayout mainContainer = new LinearLayout(c);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        int padding = LocaleManager.dpToPx(c, 8);

        LinearLayout llf1 = new LinearLayout(c);
        llf1.setOrientation(LinearLayout.HORIZONTAL);
        mainContainer.addView(llf1);

        final EditText pathView = ViewUtils.newPlainCompatView(c);
        // A content path cannot be edited as a filesystem folder, so the default external folder
        // is shown in its place, keeping the saved base name.
        if (StorageHelper.isContentPath(path))
            pathView.setText(defaultPath + "/" + fileNameExt[0]);
        else
            pathView.setText(path + "/" + fileNameExt[0]);
        pathView.setSingleLine(true);
        ViewUtils.moveCursorToEndPosted(pathView);
        pathView.setInputType(InputType.TYPE_CLASS_TEXT);
        pathView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        pathView.setMinimumWidth(LocaleManager.dpToPx(c, 200));
        // A zero width with weight 1 lets the field take all the width that the extension label
        // and browse button leave.
        llf1.addView(pathView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView extView = ViewUtils.newStartAlignedTextView(c);
        extView.setText(fileExt);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(LocaleManager.dpToPx(c, 8));
        llf1.addView(extView, lp);

        ImageButton browseBtn = ViewUtils.newPlainCompatViewH(c);
        browseBtn.setImageDrawable(LocaleManager.getThemeTintedDrawable(c, R.drawable.ic_plus));

        browseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field plus extension is turned into a File to recover the base name and the
                // folder that the picker should open on.
                File file = new File(pathView.getText().toString().trim() + fileExt);
                final String name = StorageUtils.splitExtension(file.getName())[0];
                String dir = null;
                try {
                    // getParentFile returns null for a bare name with no slash, and the catch then
                    // leaves dir null for the picker.
                    dir = file.getParentFile().getAbsolutePath();
                } catch(Exception e) {
                    // ignore
                }
                FilePicker.pickText((BaseActivity)c, dir, new FilePicker.StringCallback() {
                    @Override
                    public void onResult(String text) {
                        // The picked folder replaces the directory part and the typed base name is
                        // kept.
                        pathView.setText(text + "/" + name);
                    }
                });
            }
        });
        llf1.addView(browseBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout llf2 = new LinearLayout(c);
        llf2.setOrientation(LinearLayout.HORIZONTAL);
        mainContainer.addView(llf2);

        final CheckBox overwriteCb = ViewUtils.newStartCenteredView(c);
        overwriteCb.setText(LocaleManager.getString2(c, 369));
        llf2.addView(overwriteCb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final TextView errorView = ViewUtils.newGravityTextView(c, Gravity.CENTER_HORIZONTAL);
        errorView.setText(LocaleManager.getString2(c, 35));
        errorView.setTextColor(LocaleManager.getDialogStyleFromAttr(c, R.attr.colorError));
        errorView.setPadding(padding, padding, padding, padding);
        errorView.setVisibility(View.GONE);
        mainContainer.addView(errorView);


        // Button 0 confirms and button 1 cancels; the click listener below relies on that
        // numbering.
        dialog.setButtonLabel(1, LocaleManager.getString2(c, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(c, 352));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dlg, int button) {
                if(button == 0) {

                    String f = pathView.getText().toString().trim();
                    // The extension is appended before the path goes through getSafePath, so the
                    // existence check and the returned URI use the same final path.
                    f = StorageUtils.getSafePath(f + fileExt);
                    // With overwrite unchecked, an existing file keeps the dialog open and reveals
                    // the error line instead of calling back.
                    if (!overwriteCb.isChecked()) {
                        if(new File(f).exists()) {
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }
                    }

                    // The dialog is dismissed before the callback, which starts the loading
                    // dialog.
                    dlg.dismiss3();

                    cb.onUriPicked(Uri.fromFile(new File(f)));
                } else {
                    dlg.dismiss3();
                }
            }
        });

        dialog.setCustomView(mainContainer);
        dialog.show();
    }

    /**
     * Slot 0 (success) takes precedence and slot 1 (error) is shown only when slot 0 is null; when
     * both are null nothing is displayed.
     */
    private static void showResultDialog(Context c, String[] msg) {
        if (msg[0] != null) {
            MessageDialog dlg = new MessageDialog(c);
            dlg.setTitleAndMessage(null, msg[0]);
            dlg.setButtonLabel(0, LocaleManager.getString2(c, 44));
            dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog, int button) {
                    dialog.dismiss3();
                }
            });
            dlg.show();
        } else if (msg[1] != null) {
            ErrorDialog.show(c, msg[1], null, null);
        }
    }

    public static void saveLayersToFile(final Context c, final String pref, final EditorSession session, final boolean oneFile, final boolean referenceImages) {
        final boolean saf = AppSettings.isSafEnabled();
        promptLayersFile(c, pref, saf, ".ppl", new UriCallback() {
            @Override
            public void onUriPicked(final Uri uri) {
                // Filled inside the background run and read later by the cancel listener; each run
                // sets at most one slot.
                final String[] msgs = new String[] {null, null}; // success, error
                final LoadingDialog loadDlg = new LoadingDialog(c);
                loadDlg.setCancelListener(new LoadingDialog.OnCancelListener() {
                    @Override
                    public void onCancel(LoadingDialog dialog) {
                        showResultDialog(c, msgs);
                    }
                });
                loadDlg.runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reference images are requested through bit value 1 of the flags
                            // passed to writeTo.
                            long flags = referenceImages? 1L: 0L;
                            ArrayList<String> errors = new ArrayList<>();
                            // openLayersOutput is called inside the try, so a failure to create
                            // the folder or open the stream is reported through the same error
                            // path as a write failure.
                            int n = session.writeTo(c, oneFile, openLayersOutput(c, pref, saf, uri), flags, errors);

                            Template t = new Template(LocaleManager.getString2(c, 620));
                            t.setValue("filename", StorageUtils.getDisplayName(c, uri));
                            t.setValue("n", "" + n);

                            msgs[0] = t.render();

                            // add error
                            int size = errors.size(), errSize; // size is all, errSize is error only
                            String first = null;
                            errSize = 0;
                            for (String e : errors) {
                                if (e != null) {
                                    if (errSize == 0)
                                        first = e;
                                    errSize++;
                                }
                            }
                            if (errSize > 0) {
                                t = new Template(LocaleManager.getString2(c, 622));
                                t.setValue("n", "" + errSize);
                                t.setValue("total", "" + size);
                                t.setValue("error", first);

                                // The error summary follows the success text after a blank gap
                                // rather than replacing it, because the write still produced
                                // output.
                                msgs[0] += "\n\n\n" + t.render();
                            }
                        } catch (LException e) {
                            e.printStackTrace();

                            Template t = new Template(LocaleManager.getString2(c, 621));
                            t.setValue("filename", StorageUtils.getDisplayName(c, uri));

                            msgs[1] = t.render() + "\n\n" + e.toString();
                            // Returning here leaves msgs[0] null and skips the media scan, so a
                            // failed save is never indexed.
                            return;
                        }

                        // update file
                        StorageUtils.scanFile(c, StorageUtils.getPathFromUri(c, uri), null);
                    }
                }, 500);
            }
        });
    }

    public static void openLayersFile(final Context c, final String pref, final EditorSession session, final LayerView layerView) {
        // The last folder used for saving or loading is where the picker starts.
        final String path = SettingsStore.getInstance().getString(pref + ".LayersPath", defaultPath);

        // The pattern accepts names with no dot at all, or names ending in .pel or .ppl optionally
        // followed by space-separated suffixes, such as "a.ppl (1)".
        FilePicker.pickFileOrUri((BaseActivity)c, path, "(^[^\\.]+$)|(\\.pel( .+)*$)|(\\.ppl( .+)*$)", "application/*",
                pref + ".LayersUri", new FilePicker.UriCallback() {
            @Override
            public void onResult(Uri uri) {
                String filename;
                // Only file URIs update the saved folder; a null parent (a file at the root) is
                // stored as "/". Other URIs take their name from the provider.
                if("file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    filename = file.getName();
                    file = file.getParentFile();
                    SettingsStore.getInstance().putString(pref + ".LayersPath", file != null? file.getAbsolutePath(): "/");
                } else {
                    filename = StorageUtils.getDisplayName(c, uri);
                }

                final String[] msg = new String[] {null, null}; // success, error
                final LoadingDialog loadDlg = new LoadingDialog(c);
                loadDlg.setCancelListener(new LoadingDialog.OnCancelListener() {
                    @Override
                    public void onCancel(LoadingDialog dialog) {
                        // The session is finished before the result is shown. A non-null msg[0]
                        // means the read succeeded, and only then are all layers selected.
                        session.finish();

                        // show result dialog
                        showResultDialog(c, msg);
                        if(msg[0] != null)
                            layerView.selectAll();
                    }
                });

                // filename is assigned in two branches, so a final copy is needed for the
                // anonymous Runnable.
                final String filename2 = filename;
                loadDlg.runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int n = session.readFrom(c, uri);
                            Template t = new Template(LocaleManager.getString2(c, 624));
                            t.setValue("filename", filename2);
                            t.setValue("n", "" + n);

                            msg[0] = t.render();
                        } catch (LException e) {
                            e.printStackTrace();

                            Template t = new Template(LocaleManager.getString2(c, 625));
                            t.setValue("filename", filename2);

                            msg[1] = t.render() + "\n\n" + e.toString();
                        }
                    }
                });
            }
        });
    }

    public static void promptAutoSaveRestore(final Context c, final EditorSession session) {
        // A value of zero or less means there is no autosave, and then no dialog is shown.
        long date = session.getAutoSaveLastModified();
        if(date > 0) {
            String s = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LocaleManager.getLocale(c)).format(date);
            // The bracketed label with the formatted time stands in for a file name in the prompt
            // and in saveWithReport's messages.
            final String filename = "[" + LocaleManager.getString2(c, 628) + " " + s + "]";

            final MessageDialog dlg = new MessageDialog(c);
            // Not cancelable, so the user must choose to restore or discard.
            dlg.setCancelable(false);

            Template t = new Template(LocaleManager.getString2(c, 629));
            t.setValue("name", filename);
            dlg.setTitleAndMessage(null, t.render());

            dlg.setButtonLabel(1, LocaleManager.getString2(c, 68));
            dlg.setButtonLabel(0, LocaleManager.getString2(c, 630));

            dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog, int button) {
                    dialog.dismiss3();
                    // Button 0 restores through saveWithReport; any other button deletes the
                    // autosave.
                    if(button == 0)
                        saveWithReport(c, session, filename);
                    else
                        session.discardAutoSave();
                }
            });

            dlg.show();
        }
    }

    /**
     * Writes the whole session through writeAll and reports the count with the same message
     * templates as loading, using the bracketed autosave label as the file name. Here the result
     * is shown before session.finish, the reverse of openLayersFile.
     */
    private static void saveWithReport(final Context c, final EditorSession session, final String filename) {
        final String[] msg = new String[] {null, null}; // success, error
        final LoadingDialog loadDlg = new LoadingDialog(c);
        loadDlg.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                // show result dialog
                showResultDialog(c, msg);
                session.finish();
            }
        });
        loadDlg.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    int n = session.writeAll(c);

                    Template t = new Template(LocaleManager.getString2(c, 624));
                    t.setValue("filename", filename);
                    t.setValue("n", "" + n);

                    msg[0] = t.render();
                } catch (LException e) {
                    e.printStackTrace();

                    Template t = new Template(LocaleManager.getString2(c, 625));
                    t.setValue("filename", filename);

                    msg[1] = t.render() + "\n\n" + e.toString();
                }
            }
        });
    }
}
