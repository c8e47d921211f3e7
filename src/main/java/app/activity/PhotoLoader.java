/*
 * Loads an image URI into a PhotoView and reports success or failure through a ResultCallback.
 * load runs the loader work under a LoadingDialog and sends outcomes to two WeakHandlers that
 * share handleMessage. resultHandler turns what 0 or 1 into the callback's success flag.
 * samplingHandler receives images that need downsampling, so the sample size can be picked from
 * the saved preference or a dialog before deliverPhoto runs. showError maps failures to error
 * dialogs, and a failed load clears the PhotoView's current image.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import app.storage.StorageUtils;
import app.filesaver.Template;
import app.filesaver.WeakHandler;
import app.editor.LoadBitmapInfo;
import core.editor.PhotoView;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.exception.LOutOfMemoryException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.activity.imageoptions.AlertDialogs;

/**
 * Photo loader.
 */
public class PhotoLoader implements WeakHandler.MessageCallback {

    private final Context context;
    private final PhotoView loader;
    /**
     * Replaced on each load call, so results still pending from an earlier load reach the latest
     * callback.
     */
    private ResultCallback callback;
    /**
     * Both handlers call back into this object; handleMessage tells them apart by identity.
     */
    private WeakHandler resultHandler = new WeakHandler(this);
    private WeakHandler samplingHandler = new WeakHandler(this);

    private final static String[] IMAGE_EXTENSIONS = new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp"};

    public PhotoLoader(Context context, PhotoView loader) {
        this.context = context;
        this.loader = loader;
    }

    @Override
    public void handleMessage(WeakHandler h, Message msg) {
        // what 0 means success, 1 failure, and obj is the URI; other values and a null callback
        // are ignored, and callback exceptions are only logged.
        if (h == resultHandler) {
            if (callback != null) {
                try {
                    if (msg.what == 0) {
                        callback.onResult(true, (Uri) msg.obj);
                    } else if (msg.what == 1) {
                        callback.onResult(false, (Uri) msg.obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (h == samplingHandler) {
            final LoadBitmapInfo info = (LoadBitmapInfo) msg.obj;
            if (info == null) {
                return;
            }
            // The flag passed to load arrives encoded in what, 1 for true and 0 for false.
            boolean flag = (msg.what != 0);
            int[] sampleSizeOptions = info.getSampleSizeOptions();
            final String samplingMode = AppSettings.getSamplingMode();
            // An image that cannot be subsampled is loaded at index 0 after a notice shown through
            // showDoNotShowAgainDialog; loading starts from the dialog's Runnable.
            if (!info.supportsSubsampling()) {
                info.setSampleIndex(0);
                String text; {
                    final Template t = new Template(LocaleManager.getString2(context, 216));
                    t.setValue("width", "" + info.getImageWidth());
                    t.setValue("height", "" + info.getImageHeight());
                    t.setValue("newWidth", "" + info.getSampledWidth(0));
                    t.setValue("newHeight", "" + info.getSampledHeight(0));
                    text = t.render();
                }
                final boolean finalFlag = flag;
                AlertDialogs.showDoNotShowAgainDialog(context, text, new Runnable() {
                    @Override
                    public void run() {
                        deliverInBackground(info, finalFlag);
                    }
                }, "PhotoLoader.SamplingNotice");
            } else if (samplingMode.equals("BestQuality")) {
                info.setSampleIndex(0);
                deliverInBackground(info, flag);
            } else if (samplingMode.equals("BestResolution")) {
                info.setSampleIndex(sampleSizeOptions[sampleSizeOptions.length - 1]);
                deliverInBackground(info, flag);
            } else {
                // With no saved mode, a dialog lets the user pick the size and make a radio choice
                // that savePreference may store for later loads.
                MessageDialog dialog = new MessageDialog(context);
                dialog.setTitleAndMessage(LocaleManager.getString2(context, 214), null);
                LinearLayout contentView = new LinearLayout(context);
                contentView.setOrientation(LinearLayout.VERTICAL);
                int padding = LocaleManager.dpToPx(context, 8);
                contentView.setPadding(padding, 0, padding, padding);
                TextView textView = ViewUtils.newStartAlignedTextView(context);
                textView.setPadding(0, 0, 0, padding);
                contentView.addView(textView);
                String text = LocaleManager.getString2(context, 215);
                final RadioGroup group = new RadioGroup(context);
                group.setOrientation(RadioGroup.VERTICAL);
                group.setPadding(0, 0, 0, padding);
                contentView.addView(group);
                RadioButton button0 = ViewUtils.newStartCenteredCompatView(context);
                // Radio ids 100 to 102 map to savePreference indexes 0 to 2 by subtracting 100;
                // 100 is checked by default and stores nothing.
                button0.setId(100);
                button0.setText(LocaleManager.getString2(context, 682));
                button0.setChecked(false);
                group.addView(button0);
                RadioButton button1 = ViewUtils.newStartCenteredCompatView(context);
                button1.setId(101);
                button1.setText(LocaleManager.getString2(context, 683));
                button1.setChecked(false);
                group.addView(button1);
                RadioButton button2 = ViewUtils.newStartCenteredCompatView(context);
                button2.setId(102);
                button2.setText(LocaleManager.getString2(context, 684));
                button2.setChecked(false);
                group.addView(button2);
                group.check(100);
                // With several sample options, each gets its own button showing the sampled size.
                // A click dismisses the dialog, sets that option, starts delivery and saves the
                // radio choice.
                if (sampleSizeOptions.length > 1) {
                    {
                        final Template t = new Template(LocaleManager.getString2(context, 217));
                        t.setValue("width", "" + info.getImageWidth());
                        t.setValue("height", "" + info.getImageHeight());
                        text += "\n\n" + t.render();
                    }
                    textView.setText(text);
                    padding = LocaleManager.dpToPx(context, 16);
                    for (int option : sampleSizeOptions) {
                        // value is captured per iteration, so each button's listener applies its
                        // own option.
                        final int value = option;
                        Button button = ViewUtils.newCompatFrameView(context);
                        {
                            final Template t = new Template(info.getDescription(context, value));
                            t.setValue("width", "" + info.getSampledWidth(value));
                            t.setValue("height", "" + info.getSampledHeight(value));
                            button.setText(t.render());
                        }
                        button.setPadding(padding, padding, padding, padding);
                        final LoadBitmapInfo info2 = info;
                        final boolean flag2 = flag;
                        final MessageDialog dialog2 = dialog;
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2.dismiss();
                                info2.setSampleIndex(value);
                                deliverInBackground(info2, flag2);
                                // The radio state is read at click time, so a change made just
                                // before choosing a size is what gets saved.
                                savePreference(group.getCheckedRadioButtonId() - 100);
                            }
                        });
                        contentView.addView(button);
                    }
                } else {
                    {
                        // With a single option the dialog describes the downsampled size, and its
                        // one button delivers the info with the sample index it already has.
                        final Template t = new Template(LocaleManager.getString2(context, 216));
                        t.setValue("width", "" + info.getImageWidth());
                        t.setValue("height", "" + info.getImageHeight());
                        t.setValue("newWidth", "" + info.getSampledWidth(0));
                        t.setValue("newHeight", "" + info.getSampledHeight(0));
                        text += "\n\n" + t.render();
                    }
                    textView.setText(text);
                    dialog.setButtonLabel(0, LocaleManager.getString2(context, 44));
                    final LoadBitmapInfo info2 = info;
                    final boolean flag2 = flag;
                    dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClicked(MessageDialog dialog, int which) {
                            dialog.dismiss();
                            deliverInBackground(info2, flag2);
                            savePreference(group.getCheckedRadioButtonId() - 100);
                        }
                    });
                }
                // The content is wrapped in a ScrollView so a long list of option buttons stays
                // reachable on a short screen.
                ScrollView scrollView = new ScrollView(context);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.addView(contentView);
                dialog.setCustomView(scrollView);
                dialog.show();
            }
        }
    }

    /**
     * Runs deliverPhoto through a LoadingDialog after a dialog choice, the same way load runs its
     * work.
     */
    private void deliverInBackground(final LoadBitmapInfo info, final boolean flag) {
        final LoadingDialog ld = new LoadingDialog(context);
        ld.runWithDelay(new Runnable() {
            @Override
            public void run() {
                deliverPhoto(info, flag);
            }
        });
    }

    private void showError(LException e, String str) {
        e.printStackTrace();
        // Maps the failure to an ErrorDialog code: not found is 20, decode failures 21 by default,
        // and out-of-memory 39. Anything else shows a message built from string 39 and the URI
        // text.
        if (e instanceof LFileNotFoundException) {
            ErrorDialog.show(context, 20, e.describe(context), null);
        } else if (e instanceof LFileDecodeException) {
            int code = 21;
            LFileDecodeException decodeException = (LFileDecodeException) e;
            // A decode failure on an absolute file path that is not a media-store video or audio
            // content URI is refined by checking the file: missing gives 20, zero length gives 22.
            if (str != null) {
                String resolvedPath = decodeException.getResolvedPath();
                if ((!str.startsWith("content://media/external/video") && !str.startsWith("content://media/external/audio"))
                        && (resolvedPath != null && resolvedPath.startsWith("/"))) {
                    try {
                        File f = new File(resolvedPath);
                        if (!f.exists()) {
                            code = 20;
                        } else if (f.length() <= 0) {
                            code = 22;
                        } else {
                            String ext = StorageUtils.getExtension(resolvedPath);
                            for (String imageExt : IMAGE_EXTENSIONS) {
                                if (ext.equalsIgnoreCase(imageExt)) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception t) {
                        t.printStackTrace();
                    }
                }
            }
            ErrorDialog.show(context, code, e.describe(context), null);
        } else if (e instanceof LOutOfMemoryException) {
            ErrorDialog.show(context, 39, null, e);
        } else {
            ErrorDialog.show(context, LocaleManager.getString2(context, 39) + " : " + str, e.describe(context), e);
        }
    }

    /**
     * There are three URI kinds. Null fails at once. The create and recent schemes on the fixed
     * authority open through open and openRecent. Anything else has its info loaded first.
     */
    public void load(final Uri uri, final boolean flag, ResultCallback callback) {
        this.callback = callback;
        if (uri == null) {
            loader.clearCurrent();
            showError(new LFileNotFoundException(null, null), null);
            // The failure is still posted through resultHandler, so the callback runs from the
            // handler rather than inside load.
            resultHandler.sendMessage(resultHandler.obtainMessage(1, uri));
        } else if ("create".equals(uri.getScheme()) && "com.iudesk.android.photo.editor".equals(uri.getAuthority())) {
            final LoadingDialog ld = new LoadingDialog(context);
            ld.runWithDelay(new Runnable() {
                @Override
                public void run() {
                    // create and recent URIs skip the sampling step entirely; result becomes 1
                    // only when the loader throws.
                    int result = 0;
                    try {
                        loader.open(uri);
                    } catch (LException e) {
                        result = 1;
                        loader.clearCurrent();
                        showError(e, uri.toString());
                    }
                    resultHandler.sendMessage(resultHandler.obtainMessage(result, uri));
                }
            });
        } else if ("recent".equals(uri.getScheme()) && "com.iudesk.android.photo.editor".equals(uri.getAuthority())) {
            final LoadingDialog ld = new LoadingDialog(context);
            ld.runWithDelay(new Runnable() {
                @Override
                public void run() {
                    int result = 0;
                    try {
                        loader.openRecent(uri);
                    } catch (LException e) {
                        result = 1;
                        loader.clearCurrent();
                        showError(e, uri.toString());
                    }
                    resultHandler.sendMessage(resultHandler.obtainMessage(result, uri));
                }
            });
        } else {
            final LoadingDialog ld = new LoadingDialog(context);
            ld.runWithDelay(new Runnable() {
                @Override
                public void run() {
                    LoadBitmapInfo info = null;
                    try {
                        info = loader.loadInfo(uri);
                        // A sample size above 1 at index 0 means the image needs downsampling.
                        // That choice is handed to samplingHandler so any dialog is built from the
                        // handler, while a full-size image is delivered directly.
                        if (info.getSampleSize(0) > 1) {
                            samplingHandler.sendMessage(samplingHandler.obtainMessage(flag ? 1 : 0, info));
                        } else {
                            deliverPhoto(info, flag);
                        }
                    } catch (LException e) {
                        // On any loader failure the PhotoView's current image is cleared before
                        // the error is shown and the failure is posted.
                        loader.clearCurrent();
                        showError(e, uri.toString());
                        resultHandler.sendMessage(resultHandler.obtainMessage(1, uri));
                    }
                }
            });
        }
    }

    private void deliverPhoto(LoadBitmapInfo info, boolean flag) {
        int result = 0;
        try {
            loader.deliver(info, flag);
        } catch (LException e) {
            result = 1;
            loader.clearCurrent();
            showError(e, info.getUri().toString());
        }
        // Posts what 0 or 1 with the info's URI, which handleMessage turns into the callback's
        // success flag.
        resultHandler.sendMessage(resultHandler.obtainMessage(result, info.getUri()));
    }

    /**
     * Index 0 leaves the saved mode unchanged, so the dialog appears again next time; 1 and 2
     * store BestQuality and BestResolution.
     */
    private void savePreference(int index) {
        if (index == 1) {
            AppSettings.setSamplingMode("BestQuality");
        } else if (index == 2) {
            AppSettings.setSamplingMode("BestResolution");
        }
    }

    public interface ResultCallback {
        void onResult(boolean success, Uri uri);
    }
}
