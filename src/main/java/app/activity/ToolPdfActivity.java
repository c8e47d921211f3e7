/*
 * Lets the user tag picked photos with named entries, rotate and sort them, and export them as one
 * PDF. The option button opens the assign dialog, which sets entries on the selection and leads to
 * the entry, rotate and sort dialogs. The save button opens the save dialog, whose listener calls
 * startExport. startExport shows a progress dialog and runs PdfExportTask in the background. For
 * each page the task decodes the image, writes a temporary JPEG and adds it to a PdfWriter.
 * currentTask lets the progress dialog cancel the run, and useSaf chooses between file paths and
 * document URIs.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.imageoptions.ImageOptionsView;
import app.activity.imageoptions.ImageQualityView;
import app.activity.imageoptions.PaperSizeRow;
import app.provider.FileShareProvider;

import base.settings.SettingsStore;

import com.guru.rummy.R;

import lib.file.Errno;
import lib.file.FileUtils;
import app.metadata.ImageOrientation;
import common.io.UriStreams;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;

import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.PdfWriter;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

import app.res.LocaleManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ToolPdfActivity extends PhotoPickerActivity {

    /**
     * This is the default output folder. It is also shown when the stored save path is a content
     * path, which cannot be edited as a file path.
     */
    private static final String defaultSavePath = StorageUtils.getExternalPath("output");
    /**
     * Entry colors, picked by the current entry count modulo the array length. With these 17
     * colors, the entry added when 17 already exist reuses the first one.
     */
    private static int[] colorPalette = new int[]{
            0xff9e9e9e, 0xfff44336, 0xff673ab7, 0xff03a9f4, 0xffffeb3b,
            0xffff5722, 0xff607d8b, 0xffe91e63, 0xff3f51b5, 0xff00bcd4,
            0xff8bc34a, 0xffffc107, 0xff795548, 0xff2196f3, 0xff009688, 0xffcddc39, 0xffff9800};

    /**
     * A named group that pages can be tagged with. Its color tints the tagged items and its row in
     * the entry list. Its name is passed to PdfWriter as an outline title and again with each page
     * that carries it.
     */
    private static class FileEntry {
        public String displayName;
        public int color;

        public FileEntry(String name, int color) {
            this.displayName = name;
            this.color = color;
        }

        /**
         * An empty name, as held by the entry that onSetupViews creates, is shown as a slash. The
         * context argument is not used.
         */
        public String getDisplayName(Context context) {
            if (displayName.length() > 0) {
                return displayName;
            } else {
                return "/";
            }
        }
    }

    /**
     * Entries in creation order. onSetupViews puts an unnamed entry at index 0, and the assign
     * dialog relies on that through entries.get(0). addEntryDialog only appends; nothing removes
     * entries apart from the clear in onSetupViews.
     */
    private ArrayList<FileEntry> entries = new ArrayList<>();
    private ImageButton optionButton;
    private ImageButton saveButton;

    /**
     * Builds the options dialog for assigning photos to entries. The two branches build the same
     * set of buttons with different labels and differ only in the flag passed to setSelectedValue. The
     * flag follows whether a selection exists.
     */
    private void showAssignDialog() {
        final MessageDialog dialog = new MessageDialog(this);

        LinearLayout containerView = new LinearLayout(this);
        containerView.setOrientation(LinearLayout.VERTICAL);
        containerView.setGravity(Gravity.CENTER_HORIZONTAL);
        // One 8 dp margin, converted to pixels, serves the dialog's outer spacing and its button
        // gaps.
        int mgn = LocaleManager.dpToPx(this, 8);
        LinearLayout.LayoutParams linearParamsFMFM = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParamsFMFM.leftMargin = mgn;
        linearParamsFMFM.rightMargin = mgn;
        linearParamsFMFM.topMargin = mgn;
        linearParamsFMFM.bottomMargin = mgn;

        // Read once, so every label, itemPrefix and the flag each button passes reflect the
        // selection when the dialog opened. For example, three selected items show " (3)" and no
        // selection shows " (*)".
        final boolean hasSelection = hasSelection();
        String itemPrefix = " (" + (hasSelection ? getSelectedCount() : "*") + ")";
        LinearLayout.LayoutParams linearParamsMFWC = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParamsMFWC.bottomMargin = mgn;

        {
            TextView textView = ViewUtils.newStartAlignedTextView(this);
            textView.setText(LocaleManager.getString2(this, 276) + itemPrefix);
            containerView.addView(textView);
        }

        LinearLayout buttonContainer = new LinearLayout(this);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        containerView.addView(buttonContainer, linearParamsFMFM);
        if (hasSelection) {
            {
                Button button = ViewUtils.newCompatFrameView(this);
                button.setText(LocaleManager.getString2(this, 282));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedValue(true, entries.get(0));
                        clearSelection();
                        dialog.dismiss3();
                    }
                });
                buttonContainer.addView(button, linearParamsMFWC);
            }
            // Choosing from a list is offered only when entries beyond the first exist. Otherwise
            // the dialog shows just the first-entry, new-entry and null buttons.
            if (entries.size() > 1) {
                Button button = ViewUtils.newCompatFrameView(this);
                button.setText(LocaleManager.getString2(this, 283));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickEntry(new EntryCallback() {
                            @Override
                            public void onEntryChosen(FileEntry entry) {
                                setSelectedValue(true, entry);
                                clearSelection();
                                dialog.dismiss3();
                            }
                        });
                    }
                });
                buttonContainer.addView(button, linearParamsMFWC);
            }
            {
                Button button = ViewUtils.newCompatFrameView(this);
                button.setText(LocaleManager.getString2(this, 284));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new entry is created first and then assigned the same way as a picked
                        // one; the assign dialog closes only once that entry is chosen.
                        addEntryDialog(new EntryCallback() {
                            @Override
                            public void onEntryChosen(FileEntry entry) {
                                setSelectedValue(true, entry);
                                clearSelection();
                                dialog.dismiss3();
                            }
                        });
                    }
                });
                buttonContainer.addView(button, linearParamsMFWC);
            }
            {
                Button button = ViewUtils.newCompatFrameView(this);
                button.setText(LocaleManager.getString2(this, 285));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes null in place of an entry. The item styler and the export task
                        // both treat a null tag as having no entry.
                        setSelectedValue(true, null);
                        clearSelection();
                        dialog.dismiss3();
                    }
                });
                buttonContainer.addView(button, linearParamsMFWC);
            }
        } else {
            {
                Button button = ViewUtils.newCompatFrameView(this);
                button.setText(LocaleManager.getString2(this, 278));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedValue(false, entries.get(0));
                        clearSelection();
                        dialog.dismiss3();
                    }
                });
                buttonContainer.addView(button, linearParamsMFWC);
            }
            if (entries.size() > 1) {
                Button button = ViewUtils.newCompatFrameView(this);
                button.setText(LocaleManager.getString2(this, 279));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickEntry(new EntryCallback() {
                            @Override
                            public void onEntryChosen(FileEntry entry) {
                                setSelectedValue(false, entry);
                                clearSelection();
                                dialog.dismiss3();
                            }
                        });
                    }
                });
                buttonContainer.addView(button, linearParamsMFWC);
            }
            {
                Button button = ViewUtils.newCompatFrameView(this);
                button.setText(LocaleManager.getString2(this, 280));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addEntryDialog(new EntryCallback() {
                            @Override
                            public void onEntryChosen(FileEntry entry) {
                                setSelectedValue(false, entry);
                                clearSelection();
                                dialog.dismiss3();
                            }
                        });
                    }
                });
                buttonContainer.addView(button, linearParamsMFWC);
            }
            {
                Button button = ViewUtils.newCompatFrameView(this);
                button.setText(LocaleManager.getString2(this, 281));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedValue(false, null);
                        clearSelection();
                        dialog.dismiss3();
                    }
                });
                buttonContainer.addView(button, linearParamsMFWC);
            }
        }

        {
            ImageView divider = ViewUtils.newPlainCompatViewI(this);
            divider.setBackgroundColor(LocaleManager.getColorCompat(this, R.color.common_mask_medium));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(this, 1));
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = 0;
            params.bottomMargin = mgn;
            containerView.addView(divider, params);

        }

        LinearLayout bottomButtonContainer = new LinearLayout(this);
        bottomButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
        containerView.addView(bottomButtonContainer);
        LinearLayout.LayoutParams linearParams11 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        {
            Button button = ViewUtils.newCompatFrameView(this);
            button.setText(LocaleManager.getString2(this, 649) + itemPrefix);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hasSelection is passed on, so the rotation uses the same flag the assignment
                    // buttons use.
                    showRotateDialog(dialog, hasSelection);
                }
            });
            bottomButtonContainer.addView(button, linearParams11);
        }
        {
            Button button = ViewUtils.newCompatFrameView(this);
            button.setText(LocaleManager.getString2(this, 233));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortDialog(dialog);
                }
            });
            bottomButtonContainer.addView(button, linearParams11);
        }

        // There is only a close button; each action button dismisses the dialog itself after
        // applying its change.
        dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog d, int buttonIndex) {
                d.dismiss3();
            }
        });
        ScrollView scrollView = new ScrollView(this);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(containerView);
        dialog.setCustomView(scrollView);
        dialog.setSizeLimits(360, 0);
        dialog.show();
    }

    /**
     * Builds and shows the save dialog: quality, image options, fit to first image, paper size, an
     * output path row and an overwrite box. Stored settings fill it in. The dismiss callback
     * writes them back, and SaveDialogListener handles the save and close buttons.
     */
    private void removeSelected() {
        final MessageDialog dialog = new MessageDialog(this);
        // The stored quality defaults to 95, and 95 is also set below as the quality view's
        // default.
        final int qValue = SettingsStore.getInstance().getInt("Tool.Pdf.SaveQuality", 95);
        String tmpSizeMode = SettingsStore.getInstance().getString("Tool.Pdf.SaveSizeMode", "");
        String tmp = SettingsStore.getInstance().getString("Tool.Pdf.SavePath", defaultSavePath);
        // The last saved filename split into base and extension. Element 0 fills in the path edit
        // and names the suggested SAF document.
        final String [] sArray = StorageUtils.splitExtension(SettingsStore.getInstance().getString("Tool.Pdf.SaveFilename", "a.pdf"));

        LinearLayout containerView = new LinearLayout(this);
        containerView.setOrientation(LinearLayout.VERTICAL);
        containerView.setGravity(Gravity.CENTER_HORIZONTAL);
        containerView.setMinimumWidth(LocaleManager.dpToPx(this, 280));
        int mgn = LocaleManager.dpToPx(this, 8);
        LinearLayout.LayoutParams linearParamsWMWC = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams linearParamsMFWC = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        linearParamsMFWC.topMargin = mgn;

        // This map is shared. It is handed to the quality view and the paper size row, then
        // through startExport to PdfExportTask, which reads its Size and ScaleMode keys.
        final HashMap<String, Object> options = new HashMap<>();
        final ImageQualityView qualityView = new ImageQualityView(this, LBitmapCodec.ImageFormat.PDF, false, true, options);
        qualityView.setQuality(qValue);
        qualityView.setDefaultQuality(95);
        containerView.addView(qualityView, linearParamsWMWC);

        final ImageOptionsView imageOptionView = new ImageOptionsView(this, LBitmapCodec.ImageFormat.PDF);
        containerView.addView(imageOptionView, linearParamsMFWC);

        final CheckBox fitCheckBox = ViewUtils.newStartCenteredView(this);
        fitCheckBox.setText(LocaleManager.getString2(this, 275));
        // Size mode "firstImage" means the page size follows the first image. While the box is
        // ticked the paper size button is disabled, and the click listener below keeps the two in
        // step.
        fitCheckBox.setChecked("firstImage".equals(tmpSizeMode));
        containerView.addView(fitCheckBox, linearParamsMFWC);
        final PaperSizeRow paperSizeRow = new PaperSizeRow(this, "Tool.Pdf.", options);
        paperSizeRow.setSizeButtonEnabled(!fitCheckBox.isChecked());
        containerView.addView(paperSizeRow, linearParamsMFWC);
        fitCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paperSizeRow.setSizeButtonEnabled(!fitCheckBox.isChecked());
            }
        });

        LinearLayout pathLayout1 = new LinearLayout(this);
        pathLayout1.setOrientation(LinearLayout.HORIZONTAL);
        containerView.addView(pathLayout1, linearParamsMFWC);
        final EditText pathEdit = ViewUtils.newTextInputEditText(this);
        // A content path is replaced by the default folder. For example, a stored folder /dir/out
        // with saved name a.pdf fills in /dir/out/a, and the .pdf is shown beside the edit.
        if (StorageHelper.isContentPath(tmp)) {
            pathEdit.setText(defaultSavePath + "/" + sArray[0]);
        } else {
            pathEdit.setText(tmp + "/" + sArray[0]);
        }
        pathEdit.setSingleLine(true);
        ViewUtils.moveCursorToEndPosted(pathEdit);
        pathEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        pathEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        pathEdit.setMinimumWidth(LocaleManager.dpToPx(this, 240));
        pathLayout1.addView(pathEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        {
            TextView textView = ViewUtils.newStartAlignedTextView(this);
            // This extension is only a label. SaveDialogListener appends .pdf to the typed text
            // itself.
            textView.setText(".pdf");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(LocaleManager.dpToPx(this, 8));
            pathLayout1.addView(textView, params);
        }
        {
            ImageButton browseButton = ViewUtils.newPlainCompatViewH(this);
            browseButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_plus));
            browseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String savePath = pathEdit.getText().toString().trim();
                    final File saveFile = new File(savePath + ".pdf");
                    final String fileNameNoExt = StorageUtils.splitExtension(saveFile.getName())[0];
                    String path = null;
                    // A bare name has no parent, so getParentFile returns null and the call
                    // throws. path then stays null, and the picker gets no starting folder.
                    try {
                        path = saveFile.getParentFile().getAbsolutePath();
                    } catch (Exception ignore) {
                    }
                    FilePicker.pickText(ToolPdfActivity.this, path, new FilePicker.StringCallback() {
                        @Override
                        public void onResult(String path) {
                            // The picked folder replaces the directory and the typed base name is
                            // kept. For example, /dir/a with folder /new picked becomes /new/a.
                            pathEdit.setText(path + "/" + fileNameNoExt);
                        }
                    });
                }
            });
            pathLayout1.addView(browseButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        LinearLayout optionLayout = new LinearLayout(this);
        optionLayout.setOrientation(LinearLayout.HORIZONTAL);
        containerView.addView(optionLayout);

        final CheckBox overwriteCheckBox = ViewUtils.newStartCenteredView(this);
        overwriteCheckBox.setText(LocaleManager.getString2(this, 369));
        optionLayout.addView(overwriteCheckBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Stays hidden until SaveDialogListener finds the target file exists while overwrite is
        // unticked.
        final TextView errorView = ViewUtils.newGravityTextView(this, 1);
        errorView.setText(LocaleManager.getString2(this, 35));
        errorView.setTextColor(LocaleManager.getDialogStyleFromAttr(this, R.attr.colorError));
        errorView.setPadding(mgn, mgn, mgn, mgn);
        errorView.setVisibility(View.GONE);
        containerView.addView(errorView);

        // With SAF the location comes from the document picker, so the path and overwrite rows are
        // hidden. Only the image settings remain.
        if (useSaf) {
            pathLayout1.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        }

        dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(this, 352));
        dialog.setButtonClickListener(new SaveDialogListener(this, sArray, qualityView, imageOptionView,
                options, fitCheckBox, pathEdit, overwriteCheckBox, errorView));
        // Runs on every dismissal, including close. The last quality, size mode and paper size are
        // therefore stored even when nothing is exported.
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog d) {
                SettingsStore.getInstance().putInt("Tool.Pdf.SaveQuality", qualityView.getQuality());
                SettingsStore.getInstance().putString("Tool.Pdf.SaveSizeMode", fitCheckBox.isChecked() ? "firstImage" : "");
                paperSizeRow.saveSettings();
            }
        });
        dialog.setCustomView(containerView);
        dialog.show();
    }

    /**
     * Cancels the running export, allowing interruption, and drops the reference. The progress
     * dialog's cancel button and its dismissal both call this. Once the task has completed,
     * AsyncTask.cancel changes nothing.
     */
    private void toggleSelectAll() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    private interface EntryCallback {
        void onEntryChosen(FileEntry fileEntry);
    }

    /**
     * Lists entries by display name, each in its own color. It holds the activity's entries list
     * itself rather than a copy, so the rows follow that list's current contents.
     */
    private static class EntryListAdapter extends TouchAwareAdapter<EntryListAdapter.EntryViewHolder> {
        private ArrayList<FileEntry> items;
        private OnEntryClickListener clickListener3;

        public interface OnEntryClickListener {
            void onEntryClicked(FileEntry entry);
        }

        public EntryListAdapter(ArrayList<FileEntry> entries) {
            items = entries;
        }

        public void setOnEntryClickListener(OnEntryClickListener listener) {
            clickListener3 = listener;
        }

        public static class EntryViewHolder extends ItemViewHolder {
            public final TextView label;

            public EntryViewHolder(TextView view) {
                super(view);
                this.label = view;
            }
        }

        @Override
        public void onBindViewHolder(EntryViewHolder holder, int position) {
            FileEntry entry = items.get(position);
            holder.label.setText(entry.getDisplayName(holder.label.getContext()));
            holder.label.setTextColor(entry.color);
        }

        @Override
        public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Each row is a single-line, end-ellipsized text view, so long entry names do not grow
            // the row height.
            TextView view = ViewUtils.newGravityTextView(context, 16);
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setBackgroundResource(R.drawable.widget_item_bg);
            int padding = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
            view.setPadding(padding, 0, padding, 0);
            view.setMinimumHeight(LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height));
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            EntryViewHolder holder = new EntryViewHolder(view);
            bindListeners(holder, true, false, null);
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Exceptions from the listener are printed rather than propagated out of the click
         * handling.
         */
        @Override
        public void onItemClick(int position, EntryViewHolder holder) {
            if (clickListener3 != null) {
                try {
                    clickListener3.onEntryClicked(items.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows all entries in a scrolling list. A tap dismisses this dialog first and then passes the
     * entry to the callback. Anything the callback throws is printed and swallowed.
     */
    private void pickEntry(final EntryCallback callback) {
        final MessageDialog dialog = new MessageDialog(this);
        LinearLayout containerView = new LinearLayout(this);
        containerView.setOrientation(LinearLayout.VERTICAL);

        final EntryListAdapter adapter = new EntryListAdapter(entries);
        adapter.setOnEntryClickListener(new EntryListAdapter.OnEntryClickListener() {
            @Override
            public void onEntryClicked(FileEntry entry) {
                dialog.dismiss3();
                try {
                    callback.onEntryChosen(entry);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        RecyclerView recyclerView = ViewUtils.newVerticalRecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        containerView.addView(recyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        dialog.setTitleAndMessage(LocaleManager.getString2(this, 277), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog d, int buttonIndex) {
                d.dismiss3();
            }
        });
        dialog.setCustomView(containerView);
        dialog.setSizeLimits(420, 0);
        dialog.show();
    }

    /**
     * Writes the pages to the output URI as a PDF on a background thread. For each page, it
     * decodes within bufferLimit, applies the stored orientation and extra rotation, saves a JPEG
     * to outputPath, then adds it to the writer. Progress lines reach the listener as HTML.
     * errorMessage and failedIndex describe a failure for the final report, and the listener's
     * onFinished receives the outcome on the main thread.
     */
    private static class PdfExportTask extends AsyncTask<Void, Integer, Void> {
        public interface ExportProgressListener {
            void onProgress(int progress, String info);

            void onFinished(String error, boolean cancelled);
        }

        private BaseActivity context;
        /**
         * Snapshot of the items taken by startExport. Each item's tag is its FileEntry or null.
         */
        private ArrayList<ImageSource> pages;
        /**
         * Entry names in entries order, handed to PdfWriter as outline titles.
         */
        private ArrayList<String> outputPaths;
        private Uri sourceUri;
        private int quality;
        private int backgroundColor;
        private HashMap<String, Object> options;
        private boolean fitToPage;
        /**
         * Temp JPEG path, reused for every page.
         */
        private String outputPath;
        private ExportProgressListener progressListener;
        private String errorMessage;
        /**
         * Index of the page that failed, or -1 when no page is to blame.
         */
        private int failedIndex;
        private boolean cancelled;
        private long bufferLimit;
        private final String errorColorHex;

        public PdfExportTask(BaseActivity context, ArrayList<ImageSource> pages, ArrayList<String> outputPaths, Uri uri,
                             int quality, int backgroundColor, HashMap<String, Object> options,
                             boolean fitToPage, String outputPath, ExportProgressListener progressListener) {
            this.context = context;
            // Decode budget: available memory minus two screen-sized buffers, split eight ways and capped
            long memoryBudget = MemoryLimits.getMemoryBudget(this.context);
            long screenArea = 2 * DisplayUtil.getScreenWidth(this.context) * DisplayUtil.getScreenHeight(this.context);
            long limit = (memoryBudget - screenArea) / 8;
            // For example, a budget of 256,000,000 and a 1080 by 1920 screen give (256,000,000 -
            // 4,147,200) / 8 = 31,481,600, which the cap lowers to 30,000,000.
            bufferLimit = limit <= 30000000L ? limit : 30000000L;
            this.pages = pages;
            this.outputPaths = outputPaths;
            sourceUri = uri;
            this.quality = quality;
            // Sets the top byte to all ones, so the color given to the JPEG encoder is opaque:
            // 0x00123456 becomes 0xff123456.
            this.backgroundColor = 0xff000000 | backgroundColor;
            this.options = options;
            this.fitToPage = fitToPage;
            this.outputPath = outputPath;
            this.progressListener = progressListener;
            cancelled = false;
            failedIndex = -1;
            int errorColor = LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError);
            // Drops the alpha byte and prints six uppercase hex digits for HTML font tags. For
            // example, 0xff123456 gives #123456.
            errorColorHex = String.format(Locale.US, "#%06X", errorColor & 0x00FFFFFF);
        }

        /**
         * An untagged page gives null, and a page tagged with the unnamed first entry gives an
         * empty string. A tag of another type fails the cast, which is caught and also gives null.
         */
        private String getEntryName(int index) {
            try {
                FileEntry entry = (FileEntry) pages.get(index).tag;
                return entry != null ? entry.displayName : null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        private String getPageLabel(int index) {
            ImageSource item = pages.get(index);
            return StorageUtils.stripExtension(item.title);
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel has been requested, so the
         * listener still gets its final report.
         */
        @Override
        protected final void onCancelled() {
            super.onCancelled();
            progressListener.onFinished(errorMessage, cancelled);
        }

        @Override
        protected Void doInBackground(Void... params) {
            BufferedOutputStream stream = null;
            PdfWriter writer = null;
            Bitmap bitmap = null;
            int index = -1;
            // Default page size, kept when options hold no two-element Size array.
            int pageWidth = 598;
            int pageHeight = 842;
            try {
                stream = new BufferedOutputStream(UriStreams.openOutputStream(context, sourceUri), 0x20000);
                // Stays 0 unless options hold an Integer under ScaleMode, and is passed unchanged
                // with every page.
                int scaleMode = 0;
                if (options != null) {
                    int[] size = (int[]) options.get("Size");
                    if (size != null && size.length == 2) {
                        pageWidth = size[0];
                        pageHeight = size[1];
                    }
                    Object obj;
                    obj = options.get("ScaleMode");
                    if (obj instanceof Integer) {
                        scaleMode = ((Integer) obj).intValue();
                    }
                }
                int i = 0;
                int pageCount;
                while (true) {
                    pageCount = pages.size();
                    if (i < pageCount) {
                        ImageSource item = pages.get(i);
                        index = i;
                        bitmap = decodeRotated(item, bufferLimit, item.position);
                        // A null bitmap ends the loop with this page marked as failed. Any reason
                        // is left in errorMessage by decodeSource or decodeRotated.
                        if (bitmap == null) {
                            failedIndex = i;
                            break;
                        }
                        // The writer is opened on the first page only. With fitToPage the document
                        // size therefore comes from the first image. A failure on page 0 leaves
                        // the writer null, so finish below is skipped.
                        if (i == 0) {
                            writer = new PdfWriter();
                            writer.setOutlineTitles(outputPaths);
                            if (fitToPage) {
                                writer.open(stream, bitmap.getWidth(), bitmap.getHeight());
                            } else {
                                writer.open(stream, pageWidth, pageHeight);
                            }
                        }
                        // Every page is written to the same temp path and handed to addImage
                        // before the next page overwrites it.
                        LBitmapCodec.saveBitmap(bitmap, outputPath, LBitmapCodec.ImageFormat.JPEG, quality, backgroundColor, options);
                        writer.addImage(outputPath, bitmap.getWidth(), bitmap.getHeight(), scaleMode, getEntryName(i), getPageLabel(i));
                        // The bitmap is recycled and nulled before the cancel check, so breaking
                        // here leaves nothing for the cleanup after the loop.
                        bitmap = BitmapUtils.recycle(bitmap);
                        if (isCancelled()) {
                            cancelled = true;
                            break;
                        }
                        // Reports the finished page index; onProgressUpdate turns it into a
                        // percentage and a log line.
                        publishProgress(i);
                        ++i;
                        continue;
                    }
                    break;
                }
                // Errors while finishing are not tied to a page
                index = -1;
                if (writer != null) {
                    try {
                        // If an error is already recorded, a failure in finish is dropped so the
                        // earlier message stays. Otherwise it goes to the catch below with index
                        // -1.
                        writer.finish();
                    } catch (LException e) {
                        if (errorMessage == null) {
                            throw e;
                        }
                    }
                }
                stream.close();
                if (bitmap != null) {
                    BitmapUtils.recycle(bitmap);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                errorMessage = e.toString();
                // index is the page in progress, or -1 if the failure came while opening the
                // stream or finishing the document.
                failedIndex = index;
                if (bitmap != null) {
                    BitmapUtils.recycle(bitmap);
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            // One extra update carries the error. A page index yields a line with that page's
            // title, and -1 yields a standalone line.
            if (errorMessage != null) {
                publishProgress(failedIndex);
            }
            return null;
        }

        @Override
        protected final void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int index = values[0];
            // A negative index marks an error tied to no page. The progress value -1 tells the
            // listener to leave the bar where it is.
            if (index < 0) {
                String errorInfo = "<font color=\"" + errorColorHex + "\">" + errorMessage + "</font>" + "<br><br>\n";
                progressListener.onProgress(-1, errorInfo);
            } else {
                String name = pages.get(index).title;
                String info;
                if (index == failedIndex) {
                    info = name + " : <font color=\"" + errorColorHex + "\">" + errorMessage + "</font>";
                } else {
                    info = name;
                }
                info = info + "<br><br>\n";
                // With integer division, index 2 of 8 pages gives 3 * 100 / 8 = 37 percent, and
                // the last page gives 100.
                progressListener.onProgress((index + 1) * 100 / pages.size(), info);
            }
        }

        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressListener.onFinished(errorMessage, cancelled);
        }

        /**
         * Decodes from the URI when there is one, otherwise from the path. The callback reads the
         * measured outWidth and outHeight, picks inSampleSize against bufferLimit and clears
         * inJustDecodeBounds so the next pass decodes pixels. Not-found, decode and out-of-memory
         * failures become localized messages in errorMessage, and the method returns null.
         */
        private Bitmap decodeSource(ImageSource source, final long bufferLimit) {
            Bitmap bitmap = null;
            BitmapFactory.Options options = BitmapUtils.createOptions(Bitmap.Config.ARGB_8888, true);
            try {
                BitmapUtils.OptionsCallback callback = new BitmapUtils.OptionsCallback() {
                    @Override
                    public void configure(BitmapFactory.Options options, LBitmapCodec.ImageFormat format) {
                        options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, bufferLimit);
                        options.inJustDecodeBounds = false;
                    }
                };
                if (source.uri != null) {
                    bitmap = BitmapUtils.decodeUri(context, source.uri, options, true, true, callback);
                } else {
                    bitmap = BitmapUtils.decodeFile(source.path, options, true, true, callback);
                }
            } catch (LFileNotFoundException e) {
                errorMessage = LocaleManager.getString2(context, 20);
            } catch (LFileDecodeException e) {
                errorMessage = LocaleManager.getString2(context, 21);
            } catch (LOutOfMemoryException e) {
                errorMessage = LocaleManager.getString2(context, 24);
            } catch (LException e) {
                e.printStackTrace();
                errorMessage = e.toString();
            }
            return bitmap;
        }

        /**
         * Reads the orientation from the source before decoding, applies it, then applies the
         * extra rotation. In each step, finally recycles that step's input bitmap whether the step
         * succeeds or throws. A failing step sets errorMessage and returns null.
         */
        private Bitmap decodeRotated(ImageSource source, long bufferLimit, int rotation) {
            int orientation = 0;
            if (source.uri != null) {
                orientation = ImageOrientation.getOrientation(context, source.uri);
            } else {
                orientation = ImageOrientation.getOrientation(source.path);
            }
            Bitmap bitmap = decodeSource(source, bufferLimit);
            if (bitmap == null) {
                return null;
            }
            if (ImageOrientation.hasNonDefaultOrientation(orientation)) {
                Bitmap orientedBitmap;
                try {
                    orientedBitmap = BitmapUtils.applyOrientation(bitmap, orientation);
                } catch (LException e) {
                    e.printStackTrace();
                    errorMessage = e.toString();
                    return null;
                } finally {
                    bitmap = BitmapUtils.recycle(bitmap);
                }
                bitmap = orientedBitmap;
            }
            // Multiples of 360 are skipped. -90 % 360 is -90, so negative angles still rotate,
            // while 360 and 0 do not.
            if (rotation % 360 != 0) {
                try {
                    // The rotated bitmap is evaluated as the return value before finally recycles
                    // the input.
                    return BitmapUtils.rotate(bitmap, rotation);
                } catch (LException e) {
                    e.printStackTrace();
                    errorMessage = e.toString();
                    return null;
                } finally {
                    BitmapUtils.recycle(bitmap);
                }
            }
            return bitmap;
        }
    }

    /**
     * Asks for a new entry name. Empty text, or a name already in entries, keeps the dialog open
     * and adds nothing. Otherwise the dialog closes, the entry is appended with the next palette
     * color and handed to the callback. Errors from the callback are printed.
     */
    private void addEntryDialog(final EntryCallback callback) {
        final MessageDialog dialog = new MessageDialog(this);
        LinearLayout containerView = new LinearLayout(this);
        containerView.setOrientation(LinearLayout.VERTICAL);
        final EditText input = ViewUtils.newTextInputEditText(this);
        input.setSingleLine(true);
        input.setMinimumWidth(LocaleManager.dpToPx(this, 280));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        containerView.addView(input);
        dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(this, 44));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog d, int buttonIndex) {
                if (buttonIndex == 0) {
                    String text = input.getText().toString().trim();
                    if (text.length() > 0) {
                        for (FileEntry fileEntry : entries) {
                            if (fileEntry.displayName.equals(text)) {
                                return;
                            }
                        }
                        d.dismiss3();
                        try {
                            // The index is the count before adding. For example, with 3 entries
                            // the new one gets colorPalette[3].
                            int color = colorPalette[entries.size() % colorPalette.length];
                            FileEntry fileEntry = new FileEntry(text, color);
                            entries.add(fileEntry);
                            callback.onEntryChosen(fileEntry);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    d.dismiss3();
                }
            }
        });
        dialog.setCustomView(containerView);
        dialog.show();
    }

    /**
     * Both this dialog and the assign dialog are dismissed before the choice becomes degrees, so
     * an unknown choice just closes them. The third argument tells setSelectedRotation whether the
     * angle is non-zero.
     */
    private void showRotateDialog(final MessageDialog dialog, final boolean isSave) {
        final MessageDialog rotateDialog = new MessageDialog(this);
        String[] items = new String[4];
        items[0] = "0°";
        items[1] = "-90°";
        items[2] = "+90°";
        items[3] = "+180°";
        rotateDialog.setItems(items, -1);
        rotateDialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog d, int item) {
                int rotation = 0;
                d.dismiss3();
                dialog.dismiss3();
                if (item == 0) {
                    rotation = 0;
                } else if (item == 1) {
                    rotation = -90;
                } else if (item == 2) {
                    rotation = 90;
                } else if (item == 3) {
                    rotation = 180;
                } else {
                    return;
                }
                setSelectedRotation(isSave, rotation, rotation != 0);
                clearSelection();
            }
        });
        rotateDialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        rotateDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog d, int buttonIndex) {
                d.dismiss3();
            }
        });
        rotateDialog.show();
    }

    /**
     * Both dialogs close, then the choice becomes a sort key passed to setSearchText. A choice
     * outside the four items changes nothing.
     */
    private void showSortDialog(final MessageDialog dialog) {
        final MessageDialog sortDialog = new MessageDialog(this);
        String[] items = new String[4];
        items[0] = LocaleManager.getString2(this, 234);
        items[1] = LocaleManager.getString2(this, 235);
        items[2] = LocaleManager.getString2(this, 236);
        items[3] = LocaleManager.getString2(this, 237);
        sortDialog.setItems(items, -1);
        sortDialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog d, int item) {
                d.dismiss3();
                dialog.dismiss3();
                if (item == 0) {
                    setSearchText("name:asc");
                } else if (item == 1) {
                    setSearchText("name:desc");
                } else if (item == 2) {
                    setSearchText("time:asc");
                } else if (item == 3) {
                    setSearchText("time:desc");
                }
            }
        });
        sortDialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        sortDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog d, int buttonIndex) {
                d.dismiss3();
            }
        });
        sortDialog.show();
    }

    /**
     * The export in progress. toggleSelectAll cancels it and replaces it with null.
     */
    private PdfExportTask currentTask;
    /**
     * Refreshed from AppSettings on each resume. The save dialog, SaveDialogListener and
     * startExport read it to choose document URIs over file paths.
     */
    boolean useSaf;

    @Override
    protected String getSubtitle() {
        return LocaleManager.getString2(this, 274);
    }

    @Override
    protected void updateActionState() {
        // Both actions need at least one item; updateActionState re-enables them when items
        // appear.
        optionButton.setEnabled(getItemCount() > 0);
        saveButton.setEnabled(getItemCount() > 0);
    }

    @Override
    protected String getKeyPrefix() {
        return "Tool.Pdf";
    }

    /**
     * Items tagged with an entry are tinted with its color and labeled " B ". Untagged items get a
     * fixed default color and no label. A tag of another type falls back to the base styler's
     * color and no label.
     */
    @Override
    protected ItemStyler createItemStyler() {
        return new ItemStyler() {
            @Override
            public int getBackgroundColor(Object tag) {
                try {
                    FileEntry entry = (FileEntry) tag;
                    return entry != null ? entry.color : 0xffffffff;
                } catch (Exception e) {
                    e.printStackTrace();
                    return super.getBackgroundColor(tag);
                }
            }

            @Override
            public String getLabel(Object tag) {
                try {
                    FileEntry entry = (FileEntry) tag;
                    return entry != null ? " " + "B" + " " : null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public int getLabelColor(Object tag) {
                return super.getLabelColor(tag);
            }

            @Override
            public Object getItemValue() {
                return null;
            }
        };
    }

    @Override
    protected void onSetupViews() {
        // Each setup starts from one unnamed entry, so entries.get(0) exists for the assign dialog
        // and the palette starts at its first color.
        entries.clear();
        entries.add(new FileEntry("", colorPalette[0]));

        optionButton = addImageButton(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_option));
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAssignDialog();
            }
        });
        saveButton = addImageButton(LocaleManager.getActionIconDrawable(this, R.drawable.ic_save));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelected();
            }
        });

        applyOrientation(true);
        setMultiSelectMode(true);
    }

    @Override
    protected void onReleaseViews() {
    }

    @Override
    protected void onResumeViews() {
        useSaf = AppSettings.isSafEnabled();
    }

    @Override
    protected void onPauseViews() {
    }

    @Override
    protected void onPickerResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Stores the chosen name and folder, prepares a temp path and shows a non-cancelable progress
     * dialog. It then runs PdfExportTask on a copy of the items, with the entry names in order.
     * When the task finishes the temp file is deleted. Success shows the result row and scans the
     * file; failure or cancel deletes the partial output.
     */
    final void startExport(Uri uri, int quality, int backgroundColor, HashMap<String, Object> options, boolean fitToPage) {
        if (useSaf) {
            String fileName = StorageUtils.getDisplayName(this, uri);
            if (fileName == null) {
                fileName = "a.pdf";
            }
            // Adds .pdf unless the name already ends with it in any case. For example, scan
            // becomes scan.pdf and SCAN.PDF is kept.
            if (!fileName.toLowerCase(Locale.US).endsWith(".pdf")) {
                fileName += ".pdf";
            }
            SettingsStore.getInstance().putString("Tool.Pdf.SaveFilename", fileName);
        } else {
            String path = uri.getPath();
            String fileName = null;
            String filePath = null;
            // Splits at the last slash: /dir/out/scan.pdf gives folder /dir/out and name scan.pdf.
            // A path without a slash stores nothing and creates no folder.
            int slashPos = path.lastIndexOf('/');
            if (slashPos >= 0) {
                filePath = path.substring(0, slashPos);
                fileName = path.substring(slashPos + 1);
                try {
                    FileUtils.mkdirs(new File(filePath));
                } catch (LException e) {
                    // An existing folder is accepted. Any other failure reports an error and
                    // returns before any dialog or task starts.
                    if (!e.matchesCode(Errno.EEXIST)) {
                        onError(31, e.describe(this), null);
                        return;
                    }
                }
            }
            if (filePath != null && fileName != null) {
                SettingsStore.getInstance().putString("Tool.Pdf.SavePath", filePath);
                SettingsStore.getInstance().putString("Tool.Pdf.SaveFilename", fileName);
            }
        }

        final String tempPath;
        try {
            // The per-page JPEGs go here, and onFinished deletes the file whatever the outcome.
            tempPath = StorageUtils.getCacheDir(ToolPdfActivity.this) + "/tool-pdf.tmp";
        } catch (LException e) {
            onError(31, e.describe(this), null);
            return;
        }

        View view = LayoutInflater.from(ToolPdfActivity.this).inflate(R.layout.batch_worker, null);
        final TextView logTextView = (TextView) view.findViewById(R.id.log_textview);
        final ProgressBar progressBarSmall = (ProgressBar) view.findViewById(R.id.progressbar_small);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        progressBar.setProgress(0);
        final LinearLayout progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        final LinearLayout resultLayout = (LinearLayout) view.findViewById(R.id.result_layout);
        LinearLayout layout = resultLayout;
        ((TextView) layout.findViewById(R.id.result_textview)).setText(StorageUtils.getDisplayName(this, uri));
        final ImageButton button = (ImageButton) layout.findViewById(R.id.result_button);
        button.setImageDrawable(LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_share));
        button.setMinimumWidth(LocaleManager.dpToPx(this, 64));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A file URI is turned into a provider URI before another app is asked to view it.
                // If no share URI can be made, an error is shown instead.
                Uri shareUri = uri;
                if ("file".equals(uri.getScheme())) {
                    shareUri = FileShareProvider.getInstance().getShareUri(uri.getPath(), null, "application/pdf");
                    if (shareUri == null) {
                        ToolPdfActivity.this.onError(39, null, null);
                        return;
                    }
                }
                try {
                    startActivity(IntentFactory.createViewIntent("application/pdf", shareUri));
                } catch (Exception e) {
                    onError(19, null, null);
                }
            }
        });
        MessageDialog dialog = new MessageDialog(ToolPdfActivity.this);
        dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(this, 44));
        // The back key cannot close it. Button 1 cancels the task, and button 0, enabled only
        // after finishing, closes the dialog.
        dialog.setCancelable(false);
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog d, int buttonIndex) {
                if (buttonIndex == 1) {
                    toggleSelectAll();
                } else {
                    d.dismiss3();
                }
            }
        });
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog d) {
                // Dismissal also cancels a task that is still running; after completion this has
                // no effect.
                toggleSelectAll();
            }
        });
        dialog.setButtonEnabled(1, true);
        dialog.setButtonEnabled(0, false);
        dialog.setCustomView(view);
        dialog.setLandscapeSize(90, 90);
        dialog.show();
        // Entry names in entries order, so index 0 is the unnamed first entry's empty name.
        final ArrayList<String> names = new ArrayList<>();
        for (FileEntry entry : entries) {
            names.add(entry.displayName);
        }
        currentTask = new PdfExportTask(ToolPdfActivity.this, getItemsCopy(), names, uri, quality, backgroundColor,
                options, fitToPage, tempPath, new PdfExportTask.ExportProgressListener() {
            @Override
            public void onProgress(int progress, String message) {
                logTextView.append(LocaleManager.fromHtml(message));
                // The task sends -1 for standalone error lines, which only append text.
                if (progress >= 0) {
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onFinished(String error, boolean cancelled) {
                progressBarSmall.setVisibility(View.INVISIBLE);
                // Once finished, cancel is disabled and the close button enabled, whether the
                // export succeeded, failed or was cancelled.
                dialog.setButtonEnabled(1, false);
                dialog.setButtonEnabled(0, true);
                if (error == null && !cancelled) {
                    progressBar.setProgress(100);
                    progressLayout.setVisibility(View.INVISIBLE);
                    resultLayout.setVisibility(View.VISIBLE);
                }
                try {
                    FileUtils.delete2(tempPath);
                } catch (LException ignore) {
                }
                if (error == null && !cancelled) {
                    StorageUtils.scanFile(ToolPdfActivity.this, StorageUtils.getPathFromUri(ToolPdfActivity.this, uri), null);
                } else {
                    // delete unfinished document
                    if (useSaf) {
                        try {
                            DocumentsContract.deleteDocument(getContentResolver(), uri);
                        } catch (Throwable e) {
                        }
                    } else {
                        try {
                            FileUtils.delete2(uri.getPath());
                        } catch (LException e) {
                        }
                    }
                }
                DisplayUtil.setKeepScreenOn(ToolPdfActivity.this, false);
            }
        });
        currentTask.execute();
        // The screen stays on while the export runs; onFinished turns this off.
        DisplayUtil.setKeepScreenOn(ToolPdfActivity.this, true);
    }
}
