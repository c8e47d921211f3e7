/*
 * Starts image selection through one of several routes and decodes what comes back: the platform
 * GET_CONTENT picker, the StorageHelper document-open flow, the app's own image or file browser,
 * or a dialog listing installed gallery apps. Each route starts its activity with the caller's
 * request code plus a fixed offset. The offset is 0 for the platform picker and app chooser, 1 for
 * the image browser, 2 for the file browser and 3 for the document flow. getPickedUri and
 * getPickedUris read that offset back from the result code to find where the Uris sit in the
 * returned Intent. The short startImagePicker methods fix a preference key and the prefix
 * "ImagePicker" and delegate to the general launchers, and showPickerMenu lets the user choose
 * among them.
 */
package app.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.filesaver.Template;
import app.storage.FeatureFlags;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import base.cloud.Analytics;

/**
 * Holds no state between a launch and its result, so callers must pass the same request code back
 * to the getPicked methods, and for the document flow the same prefix.
 */
public class ImagePickerLauncher
{
    // Launches system Picker
    public static void startImagePickerSystem(final BaseActivity activity, final int requestCode, final boolean allowMultiple) {
        // The system picker, the document flow and the chooser all share this preference key, and
        // it is the only key showRestartDialog reacts to.
        final String mPrefKey = "IMAGE_PICKER_SYSTEM";
        final String mMimePrefix = "ImagePicker";

        startSystemPicker(activity, requestCode, allowMultiple, mPrefKey, mMimePrefix);
    }

    // Launches Open Uri Picker
    public static void startImagePickerOpenUri(final BaseActivity activity, final int requestCode, final boolean allowMultiple) {
        final String mPrefKey = "IMAGE_PICKER_SYSTEM";
        final String mMimePrefix = "ImagePicker";

        startOpenUriPicker(activity, requestCode, allowMultiple, mPrefKey, mMimePrefix);
    }

    // Launches built-in file browser
    public static void startImagePickerFileBrowser(final BaseActivity activity, final int requestCode, final boolean allowMultiple) {
        // Each built-in browser has its own key, which is handed to startActivityWithFallback
        // together with the intent.
        final String mPrefKey = "IMAGE_PICKER_FILE_BROWSER";
        final String mMimePrefix = "ImagePicker";

        startFileBrowser(activity, requestCode, allowMultiple, mPrefKey, mMimePrefix);
    }

    // Launches built-in image browser
    public static void startImagePickerImageBrowser(final BaseActivity activity, final int requestCode, final boolean allowMultiple) {
        final String mPrefKey = "IMAGE_PICKER_IMAGE_BROWSER";
        final String mMimePrefix = "ImagePicker";

        startImageBrowser(activity, requestCode, allowMultiple, mPrefKey, mMimePrefix);
    }

    // Lets the user choose the app that picks the image
    public static void startImagePickerChooserSystem(final BaseActivity activity, final int requestCode, final boolean allowMultiple) {
        final String mPrefKey = "IMAGE_PICKER_SYSTEM";
        final String mMimePrefix = "ImagePicker";

        // The chooser delivers its result under the unshifted request code, so that result is
        // decoded exactly like one from the system picker.
        showPickerChooser(activity, requestCode, allowMultiple, mPrefKey, mMimePrefix);
    }

    // --------------------------------------------------------------------

    // Launches system Picker
    // Normal open picker
    public static void startSystemPicker(final BaseActivity activity, final int requestCode,
                                         final boolean allowMultiple, final String mPrefKey, final String mMimePrefix) {
        // An implicit GET_CONTENT with CATEGORY_OPENABLE asks only for content the handling app
        // can open as a stream. The result comes back under requestCode itself, offset 0.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The extra is added only when true. Without it a picker returns one Uri in getData. With
        // it a picker may return several Uris in ClipData, which only getPickedUris reads.
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("image/*"); // MIME type filter

        activity.startActivityWithFallback(mPrefKey, intent, requestCode, 19);
    }

    // Opens document picker
    public static void startOpenUriPicker(final BaseActivity activity, final int requestCode,
                                          final boolean allowMultiple, final String mPrefKey, final String mMimePrefix) {
        final String prefix;
        // The prefix given to StorageHelper must be rebuilt the same way when the result is
        // decoded. With "ImagePicker" both sides use "ImagePicker.OpenUri", and a null or empty
        // prefix becomes null on both sides.
        if (mMimePrefix != null && !mMimePrefix.isEmpty())
            prefix = mMimePrefix + ".OpenUri";
        else
            prefix = null;

        final String mime = "image/*"; // MIME type filter

        if (allowMultiple) {
            // The launch is wrapped in a Runnable handed to StorageHelper instead of being run
            // here, so the intent is built and started only if and when StorageHelper invokes it.
            StorageHelper.showOpenDocumentsOption(activity, new Runnable()
            {
                @Override
                public void run()
                {
                    final Intent intent = StorageHelper.createOpenMultipleDocumentsIntent(prefix, mime);
                    // Offset +3 routes the result through StorageHelper.getUriFromResult(s) instead of
                    // data.getData().
                    activity.startActivityWithFallback(mPrefKey, intent, requestCode + 3, 19);
                }
            });
        }
        else {
            StorageHelper.showOpenDocumentOption(activity, new Runnable()
            {
                @Override
                public void run()
                {
                    final Intent intent = StorageHelper.createOpenDocumentIntent(prefix, mime);
                    // Single and multiple selection share offset +3, which getPickedUri and
                    // getPickedUris both route to StorageHelper.
                    activity.startActivityWithFallback(mPrefKey, intent, requestCode + 3, 19);
                }
            });
        }
    }

    // Launches built-in document picker
    public static void startFileBrowser(final BaseActivity activity, final int requestCode,
                                        final boolean allowMultiple, final String mPrefKey, final String mMimePrefix) {
        // An empty prefix is turned into null, so the browser's config extra holds either a real
        // string or null.
        final String config;
        if (mMimePrefix == null || mMimePrefix.isEmpty()) {
            config = null;
        }
        else {
            config = mMimePrefix;
        }

        // This is an explicit intent to the app's own FileBrowserActivity. Its result uses offset
        // +2, where getPickedUris looks for the list under EXTRA_STREAM.
        final Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("image/*"); // MIME type filter
        intent.putExtra("FileBrowserActivity.extra.CONFIG", config);

        activity.startActivityWithFallback(mPrefKey, intent, requestCode + 2, 0);
    }


    /**
     * Works like startFileBrowser, but multiple selection is always on and the browser's own
     * multi-selection extra is added, so it takes no allowMultiple flag.
     */
    public static void startFileBrowser2(final BaseActivity activity, final int requestCode,
                                         final String mPrefKey, final String mMimePrefix) {
        final String config;
        if (mMimePrefix == null || mMimePrefix.isEmpty()) {
            config = null;
        }
        else {
            config = mMimePrefix;
        }

        final Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*"); // MIME type filter
        intent.putExtra("FileBrowserActivity.extra.CONFIG", config);
        intent.putExtra("FileBrowserActivity.extra.MULTI_SELECTION_ON", true); // MULTI Mode

        activity.startActivityWithFallback(mPrefKey, intent, requestCode + 2, 0);
    }


    // Launches built-in image browser
    public static void startImageBrowser(final BaseActivity activity, final int requestCode,
                                         final boolean allowMultiple, final String mPrefKey, final String mMimePrefix) {
        final String config;
        if (mMimePrefix == null || mMimePrefix.isEmpty()) {
            config = null;
        }
        else {
            config = mMimePrefix;
        }

        // This is an explicit intent to ImageBrowserActivity. Offset +1 makes getPickedUris read
        // ClipData or getData, the same way as for the system picker.
        final Intent intent = new Intent(activity, ImageBrowserActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("image/*"); // MIME type filter
        intent.putExtra("ImageBrowserActivity.extra.CONFIG", config);

        activity.startActivityWithFallback(mPrefKey, intent, requestCode + 1, 0);
    }

    // Shows a dialog to let the user choose a gallery app
    public static void showPickerChooser(final BaseActivity activity, final int requestCode,
                                         final boolean allowMultiple, final String mPrefKey, final String mMimePrefix) {
        // The intent is built first so queryApps can match installed handlers against it, and so
        // the chosen app can later be set on this same object.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("image/*");

        // Installed apps that can handle the intent
        final GalleryAppsAdapter adapter = new GalleryAppsAdapter();
        // A count of zero or less shows the error dialog and returns before any dialog or view is
        // created.
        final int choices = adapter.queryApps(activity, intent);

        if (choices <= 0) {
            ErrorDialog.show(activity, 19, null, null);
            return;
        }

        final MessageDialog dialog = new MessageDialog(activity);
        final LinearLayout vgContent = new LinearLayout(activity);
        vgContent.setOrientation(LinearLayout.VERTICAL);

        final RecyclerView listView = ViewUtils.newVerticalRecyclerView(activity);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.setAdapter(adapter);
        adapter.setListener(new GalleryAppsAdapter.OnAppSelectedListener()
        {
            @Override
            public void onAppSelected(final String packageName, final String className)
            {
                // Dismissing here also fires the dismiss callback, so adapter.clear() runs on
                // this path too.
                dialog.dismiss();

                // setClassName turns the implicit intent into an explicit one for the chosen
                // activity, keeping the action, category, type and multiple-selection extra
                // already set.
                intent.setClassName(packageName, className);

                try {
                    // The launch uses startActivityWithRequest with the plain request code, so if
                    // it throws, the catch block shows the error dialog instead of the exception
                    // leaving this listener.
                    activity.startActivityWithRequest(mPrefKey, intent, requestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Couldn't find an activity to handle the intent.
                    ErrorDialog.show(activity, 19, null, null);
                }
            }
        });
        // Weight 1 in the vertical layout lets the list take up the height left over in the
        // content view.
        vgContent.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));


        // The adapter may return no footer, and it is attached as dialog content only when
        // non-null.
        final View footer = adapter.createSelectedView(activity);

        // Button 1 only dismisses the dialog. Closing it this way still runs the dismiss callback
        // below.
        dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener()
        {
            @Override
            public void onButtonClicked(final MessageDialog dlg, final int button)
            {
                dlg.dismiss();
            }
        });
        dialog.setDismissCallback(new MessageDialog.DismissCallback()
        {
            @Override
            public void onDialogDismissed(final MessageDialog dlg)
            {
            // Because this callback runs on every dismissal, the adapter's app list is cleared
            // whether the dialog closed by selection, by button 1 or by any other dismissal.
            adapter.clear();
            }
        });

        dialog.setCustomView(vgContent);
        if (footer != null) {
            dialog.setContentView(footer, true);
        }

        dialog.setSizeLimits(420, 0);
        dialog.show();
    }


    //--------------------------------------------------------------------------

    // Get picked Uri, or null
    public static Uri getPickedUri(final int requestCode, final int activityCode,
                                   final int resultCode, final Intent data) {
        // Defaults the prefix to "ImagePicker", the same value the startImagePicker launchers
        // pass, so the offset +3 lookup rebuilds "ImagePicker.OpenUri".
        return getPickedUri(requestCode, activityCode, resultCode, data, "ImagePicker");
    }
    public static Uri getPickedUri(final int requestCode, final int activityCode,
                                   final int resultCode, final Intent data,
                                   final String mimePrefix)
    {
        // Example with requestCode 100: result codes 100, 101 and 102 return data.getData(), and
        // 103 goes through StorageHelper. Any other code, a result other than RESULT_OK, or null
        // data yields null. Other request codes used by the activity must stay outside 100 to 103,
        // or they would be read as one of these routes.
        if (activityCode == requestCode
         || activityCode == requestCode + 1
         || activityCode == requestCode + 2)
        {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Only one Uri is read here. A multiple selection needs getPickedUris to see every
                // item.
                return data.getData(); // single Uri
            }
        } else if (activityCode == requestCode + 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final String prefix;
                if (mimePrefix != null && !mimePrefix.isEmpty())
                    prefix = mimePrefix + ".OpenUri";
                else
                    prefix = null;

                return StorageHelper.getUriFromResult(prefix, data);
            }
        }
        return null;
    }

    //-----------------------------------------------------

    public static void startTypedPicker(final BaseActivity activity, final int requestCode,
                                        final String mMimeType, final boolean allowMultiple,
                                        final String mPrefKey, final String mMimePrefix) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType(mMimeType); // MIME type filter

        activity.startActivityWithFallback(mPrefKey, intent, requestCode, 19);
    }

    // Opens document picker
    public static void startTypedOpenUriPicker(final BaseActivity activity, final int requestCode,
                                               final String mMimeType, final boolean allowMultiple,
                                               final String mPrefKey, final String mMimePrefix) {
        // Uses the same prefix rule as startOpenUriPicker. Results use offset +3 and need the same
        // prefix when they are read back.
        final String prefix;
        if (mMimePrefix != null && !mMimePrefix.isEmpty())
            prefix = mMimePrefix + ".OpenUri";
        else
            prefix = null;

        final String mime = mMimeType; // MIME type filter

        if (allowMultiple) {
            StorageHelper.showOpenDocumentsOption(activity, new Runnable()
            {
                @Override
                public void run()
                {
                    final Intent intent = StorageHelper.createOpenMultipleDocumentsIntent(prefix, mime);
                    activity.startActivityWithFallback(mPrefKey, intent, requestCode + 3, 19);
                }
            });
        }
        else {
            StorageHelper.showOpenDocumentOption(activity, new Runnable()
            {
                @Override
                public void run()
                {
                    final Intent intent = StorageHelper.createOpenDocumentIntent(prefix, mime);
                    activity.startActivityWithFallback(mPrefKey, intent, requestCode + 3, 19);
                }
            });
        }
    }

    //-----------------------------------------------------

    // Shows a popup menu with the available image pickers
    public static void showPickerMenu(final BaseActivity activity, final int requestCode, final View anchor,
                                      final boolean compact, final boolean anchored) {
        // With scoped storage the menu offers the document flow (id 0), the app chooser (id 3) and
        // the image browser (id 1). Without it, the menu offers the system picker (id 0), the
        // image browser (id 1) and the file browser (id 2). The click handler goes by id, not by
        // position.
        final OverflowPopup.MenuItem2[] items = FeatureFlags.scopedStorage
            ? new OverflowPopup.MenuItem2[]{
                new OverflowPopup.MenuItem2(0, LocaleManager.getString2(activity, 204)),
                new OverflowPopup.MenuItem2(3, LocaleManager.getString2(activity, 205)),
                new OverflowPopup.MenuItem2(1, LocaleManager.getString2(activity, 221))}
            : new OverflowPopup.MenuItem2[]{
                new OverflowPopup.MenuItem2(0, LocaleManager.getString2(activity, 204)),
                new OverflowPopup.MenuItem2(1, LocaleManager.getString2(activity, 221)),
                new OverflowPopup.MenuItem2(2, LocaleManager.getString2(activity, 207))};

        final OverflowPopup popup = new OverflowPopup(activity);
        popup.showList(items, new OverflowPopup.ItemClickListener()
        {
            @Override
            public void onItemClick(final OverflowPopup popupMenu, final int id)
            {
                // Id 0 maps to a different route depending on the same flag, so its result offset
                // is 3 under scoped storage and 0 otherwise. getPickedUri and getPickedUris handle
                // both offsets.
                if (id == 0) {
                    if (FeatureFlags.scopedStorage) {
                        // Every route started from this menu asks for single selection.
                        ImagePickerLauncher.startImagePickerOpenUri(activity, requestCode, false);
                    }
                    else {
                        ImagePickerLauncher.startImagePickerSystem(activity, requestCode, false);
                    }
                }
                else if (id == 1) {
                    ImagePickerLauncher.startImagePickerImageBrowser(activity, requestCode, false);
                }
                else if (id == 2) {
                    ImagePickerLauncher.startImagePickerFileBrowser(activity, requestCode, false);
                }
                else if (id == 3) {
                    ImagePickerLauncher.startImagePickerChooserSystem(activity, requestCode, false);
                }
            }
        });

        // compact and anchored choose among four placements: both true uses showAt, only compact
        // uses showBelow, only anchored uses showDropDown, and neither uses showAbove.
        if (compact) {
            if (anchored) {
                popup.showAt(anchor, 2, 10);
            }
            else {
                popup.showBelow(anchor);
            }
        }
        else if (anchored) {
            popup.showDropDown(anchor, 2, 34, 0, 0, true);
        }
        else {
            popup.showAbove(anchor);
        }
    }

    //-----------------------------------------------------

    // Get picked Uris, or null
    public static ArrayList<Uri> getPickedUris(final int requestCode, final int activityCode,
                                               final int resultCode, final Intent data) {
        return getPickedUris(requestCode, activityCode, resultCode, data, "ImagePicker");
    }
    public static ArrayList<Uri> getPickedUris(final int requestCode, final int activityCode,
                                               final int resultCode, final Intent data,
                                               final String mimePrefix)
    {
        // Offsets 0 and 1 cover the system picker, the chooser and the image browser. These return
        // several items in ClipData, and items whose Uri is null are skipped. Without ClipData the
        // single getData Uri is used. Example: requestCode 100, result code 101 and three clip
        // items give a list of three.
        if (activityCode == requestCode || activityCode == requestCode + 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final ArrayList<Uri> list = new ArrayList<Uri>();
                final ClipData clipData = data.getClipData();
                if (clipData == null)
                    list.add(data.getData());
                else {
                    final int count = clipData.getItemCount();
                    for (int idx = 0; idx < count; ++idx) {
                        final Uri uri = clipData.getItemAt(idx).getUri();
                        if (uri != null)
                            list.add(uri);
                    }
                }
                return list;
            }
        }
        else if (activityCode == requestCode + 2) {
            // Offset 2 is the file browser, which returns a parcelable list under EXTRA_STREAM.
            // Its entries are copied as they are, and getData is used only when that extra is
            // absent.
            if (resultCode == Activity.RESULT_OK && data != null) {
                final ArrayList<Uri> list = new ArrayList<Uri>();
                final ArrayList<Uri> clips = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (clips == null)
                    list.add(data.getData());
                else
                    list.addAll(clips);
                return list;
            }
        }
        else if (activityCode == requestCode + 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final String prefix;
                if (mimePrefix != null && !mimePrefix.isEmpty())
                    prefix = mimePrefix + ".OpenUri";
                else
                    prefix = null;

                // StorageHelper decodes both single and multiple document results under the
                // rebuilt prefix.
                return StorageHelper.getUrisFromResult(prefix, data);
            }
        }
        // null, not an empty list, marks an unrecognised code, a result other than RESULT_OK, or
        // missing data, so callers must check for null.
        return null;
    }

    /**
     * Acts only for the shared system key, so a call with either browser key does nothing.
     */
    public static void showRestartDialog(final BaseActivity activity, final String mPrefKey) {
        if ("IMAGE_PICKER_SYSTEM".equals(mPrefKey)) {
            final MessageDialog dialog = new MessageDialog(activity);
            // The localized message is a template. Its app_name and image_picker_builtin
            // placeholders are filled before rendering, so the text names the app and uses the
            // same built-in picker label as menu id 1.
            final Template template = new Template(LocaleManager.getString2(activity, 222));
            template.setValue("app_name", LocaleManager.getString2(activity, 1));
            template.setValue("image_picker_builtin", LocaleManager.getString2(activity, 221));

            dialog.setTitleAndMessage(LocaleManager.getString2(activity, 17), template.render());

            dialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
            dialog.setButtonClickListener(new MessageDialog.ButtonClickListener()
            {
                @Override
                public void onButtonClicked(final MessageDialog dlg, final int index)
                {
                    dlg.dismiss();
                }
            });
            dialog.show();

            // The analytics event is logged right after show(), once for each time this dialog is
            // displayed.
            Analytics.logEvent(activity, "etc", "image-picker-restart");

        }
    }
}
