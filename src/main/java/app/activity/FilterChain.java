/*
 * Builds a page where the user switches an optional resize on or off and adds, edits or removes
 * filter rows, each row holding its own TaskHistoryPage in its tag. The listener and callback
 * classes in this package drive those dialogs and change the rows and the resize label. validate
 * copies the rows' hosts into filters and reads the resize flag. writeImage then resizes or
 * plainly loads the bitmap, passes it through each filter in row order and writes the result.
 * session routes activity results to the filter page opened last, while resizeSession keeps the
 * one resize step for the life of this task.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.Iterator;

import base.settings.SettingsStore;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

/**
 * An ImageSaveTask that runs an optional resize and then a user-built list of up to 10 filter
 * steps on one bitmap before saving it. validate reads the list and the resize flag from the
 * page.
 */
public class FilterChain extends ImageSaveTask {
    /**
     * Copied from the resize label's enabled state in validate; writeImage reads it to choose
     * between resizing and a plain load.
     */
    private boolean resizeEnabled;
    /**
     * Rebuilt by validate in row order, top to bottom; until then it is empty, so getSourceName
     * returns null and cleanup does nothing.
     */
    private ArrayList<ImageSaveTask> filters = new ArrayList<>();
    /**
     * The filter page whose dialog was opened last, by the picker or by a row's button; null until
     * one of those runs, in which case activity results are ignored.
     */
    TaskHistoryPage session;
    /**
     * Wraps the single resize step; the label and icon listeners open its dialog, and writeImage
     * casts its host back to ResizeOperation.
     */
    TaskHistoryPage resizeSession;

    public FilterChain(Context context, String name, String description) {
        super(context, name, description);
        ResizeOperation resize = new ResizeOperation(context, "Resize", LocaleManager.getString2(context, 651));
        this.resizeSession = new TaskHistoryPage((BaseActivity) context);
        this.resizeSession.setHost(resize);
    }

    private void showFilterPicker(BasePage page, Context context) {
        // The row container is found by id 2000 on the page's first view and handed to the choice
        // listener, so a confirmed filter gets its row there.
        LinearLayout container = (LinearLayout) page.findView(0).findViewById(2000);
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleAndMessage(LocaleManager.getString2(context, 247), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        // The order of these 13 labels must match the indices 0 to 12 that FilterTypeListener maps
        // to filter types, and each label is passed to the new step.
        String[] labels = {LocaleManager.getString2(context, 433), LocaleManager.getString2(context, 441), LocaleManager.getString2(context, 442), LocaleManager.getString2(context, 454), LocaleManager.getString2(context, 455), LocaleManager.getString2(context, 456), LocaleManager.getString2(context, 542), LocaleManager.getString2(context, 552), LocaleManager.getString2(context, 567), LocaleManager.getString2(context, 649), LocaleManager.getString2(context, 650), LocaleManager.getString2(context, 643), LocaleManager.getString2(context, 658)};
        dialog.setItems(labels, -1);
        dialog.setChoiceListener(new FilterTypeListener(this, context, labels, container));
        // Any button only closes the picker; nothing is added.
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int whichButton) {
                dialog.dismiss3();
            }
        });
        dialog.show();
    }

    @Override
    protected String getSourceName(BasePage page) {
        // Returns the first non-null source name in row order, so an earlier filter's name wins;
        // an empty list gives null.
        Iterator<ImageSaveTask> iter = this.filters.iterator();
        while (iter.hasNext()) {
            String sourceName = iter.next().getSourceName(page);
            if (sourceName != null) {
                return sourceName;
            }
        }
        return null;
    }

    @Override
    protected void cleanup() {
        // Passes cleanup to every filter collected by the last validate.
        Iterator<ImageSaveTask> iter = this.filters.iterator();
        while (iter.hasNext()) {
            iter.next().cleanup();
        }
    }

    @Override
    public void onActivityResult(BasePage basePage, int i, int i2, Intent intent) {
        // Only the page in session gets the result; any exception from it is printed and not
        // rethrown.
        TaskHistoryPage session = this.session;
        if (session != null) {
            try {
                session.dispatchActivityResult(i, i2, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // The add button (kept in the container's tag) is hidden once 10 filters are added
    void updateVisibility(LinearLayout linearLayout) {
        try {
            ((View) linearLayout.getTag()).setVisibility(linearLayout.getChildCount() < 10 ? 0 : 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one row for a confirmed filter page: a wide button labelled with the step's options
     * text that reopens its dialog, and a minus button that removes the row.
     */
    void addFilterRow(LinearLayout linearLayout, TaskHistoryPage taskHistoryPage) {
        Context context = linearLayout.getContext();
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(0);
        // The row's tag is the step's page. onStart and validate read it, and removing a row
        // clears it first.
        linearLayout2.setTag(taskHistoryPage);
        linearLayout.addView(linearLayout2);
        // Runs after the row is attached, so the count already includes it.
        updateVisibility(linearLayout);
        Button buttonNewCompatFrameView = ViewUtils.newCompatFrameView(context);
        buttonNewCompatFrameView.setText(taskHistoryPage.getHost().getOptionsText());
        // The row is removed if the reopened dialog returns false.
        buttonNewCompatFrameView.setOnClickListener(new RowClickListener(this, taskHistoryPage, linearLayout2, linearLayout));
        // Width -1 (MATCH_PARENT) with weight 1 lets the label fill the space beside the minus
        // button.
        linearLayout2.addView(buttonNewCompatFrameView, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        ImageButton imageButtonNewPlainCompatViewH = ViewUtils.newPlainCompatViewH(context);
        imageButtonNewPlainCompatViewH.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_minus));
        imageButtonNewPlainCompatViewH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    linearLayout2.setTag(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Removes the row without asking, then shows the add button again once the count
                // drops below 10.
                ViewUtils.detachFromParent(linearLayout2);
                updateVisibility(linearLayout);
            }
        });
        linearLayout2.addView(imageButtonNewPlainCompatViewH);
    }

    @Override
    public void onBeforeExecute(BasePage basePage) {
        // Calls clearViews on each row's page before the job runs; every child must carry a
        // TaskHistoryPage tag, and removed rows are detached, so they are not visited.
        LinearLayout container = (LinearLayout) basePage.findView(0).findViewById(2000);
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((TaskHistoryPage) container.getChildAt(i).getTag()).clearViews();
        }
    }

    @Override
    public void setupPage(BasePage page, Context context) {
        ColorStateList iconTintColor = LocaleManager.getIconTintColor(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(topRow);

        Button resizeLabel = ViewUtils.newCompatFrameView(context);
        // validate looks up id 1000. The label's enabled state is the resize on/off flag,
        // and it starts off.
        resizeLabel.setId(1000);
        resizeLabel.setEnabled(false);
        resizeLabel.setText(LocaleManager.getString2(context, 651));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 lets the label take the row beside
        // the icon.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.weight = 1.0f;
        topRow.addView(resizeLabel, lp);

        // This icon is the on/off switch: ic_plus while resize is off, ic_minus once it is on.
        ImageButton addIcon = ViewUtils.newPlainCompatViewH(context);
        addIcon.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTintColor));
        topRow.addView(addIcon);

        // Tapping the label reopens the resize settings and turns resize off if that dialog
        // returns false; tapping the icon turns resize on after a true result, or turns it off at
        // once.
        resizeLabel.setOnClickListener(new PlusClickListener(this, resizeLabel, addIcon, context, iconTintColor));
        addIcon.setOnClickListener(new MinusClickListener(this, resizeLabel, addIcon, context, iconTintColor));

        LinearLayout filtersContainer = new LinearLayout(context);
        filtersContainer.setOrientation(LinearLayout.VERTICAL);
        // The picker, onStart and validate find the filter rows through id 2000.
        filtersContainer.setId(2000);
        root.addView(filtersContainer);

        ImageButton addFilterButton = ViewUtils.newPlainCompatViewH(context);
        addFilterButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTintColor));
        addFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterChain.this.showFilterPicker(page, context);
            }
        });
        root.addView(addFilterButton);
        // Set before any row can be added, since updateVisibility casts this tag to a View.
        filtersContainer.setTag(addFilterButton);
        page.bindView(root);
    }

    @Override
    protected boolean writeImage(Context context, ImageJob job) {
        Bitmap resized;

        // Step 1: get initial bitmap, resized if enabled
        if (resizeEnabled) {
            // The resize step gets this task's EXIF data and builds the first bitmap itself; when
            // it returns null, its error message is passed on.
            ResizeOperation resizeOp = (ResizeOperation) resizeSession.getHost();
            resizeOp.setExif(getExif());
            resized = resizeOp.createBitmap(context, job);
            if (resized == null) {
                setErrorMessage(resizeOp.getErrorMessage());
                return false;
            }
            // Output size starts at the resized size, and each filter below overwrites it.
            job.outputWidth = resized.getWidth();
            job.outputHeight = resized.getHeight();
        } else {
            // Without resize, the source is loaded capped at getMaxPixels; a null result returns
            // false without setting a message here.
            resized = loadBitmap(context, job, getMaxPixels());
            if (resized == null) {
                return false;
            }
        }

        // Records the size after the optional resize and before any filter. job.outputWidth and
        // job.outputHeight then track each step.
        job.sourceWidth = resized.getWidth();
        job.sourceHeight = resized.getHeight();

        // Step 2: apply filter chain
        for (ImageSaveTask filter : filters) {
            filter.setExif(getExif());
            Bitmap output = filter.processBitmap(job, resized);
            // The input is recycled before the null check, so a failed step leaves nothing to
            // free, and a filter has to return a bitmap other than its input.
            BitmapUtils.recycle(resized);
            if (output == null) {
                setErrorMessage(filter.getErrorMessage());
                return false;
            }
            job.outputWidth = output.getWidth();
            job.outputHeight = output.getHeight();
            resized = output;
        }

        // Step 3: save result
        try {
            // Writes to the job's temporary path using the format, quality, background color and
            // extras from its options.
            LBitmapCodec.saveBitmap(resized, job.tempPath, job.options.format,
                    job.options.quality, job.options.backgroundColor, job.options.extras);
        } catch (LException e) {
            e.printStackTrace();
            // A save failure becomes getString(254) with a "#1" suffix; the finally block frees
            // the last bitmap on both paths.
            setErrorMessage(getString(254) + ": #1");
            return false;
        } finally {
            BitmapUtils.recycle(resized);
        }

        return true;
    }

    @Override
    public String validate(BasePage page) {
        // Copies page state into this task for writeImage; an empty container returns
        // getString(260) and leaves filters and resizeEnabled as they were.
        View view = page.findView(0);
        LinearLayout container = (LinearLayout) view.findViewById(2000);
        int childCount = container.getChildCount();
        if (childCount <= 0) {
            return getString(260);
        }
        this.resizeEnabled = ((Button) view.findViewById(1000)).isEnabled();
        // Cleared so that rows removed since the last validate drop out.
        this.filters.clear();
        for (int i = 0; i < childCount; i++) {
            TaskHistoryPage session = (TaskHistoryPage) container.getChildAt(i).getTag();
            this.filters.add(session.getHost());
        }
        return null;
    }

    /**
     * Returns null; the chain runs its steps in writeImage, which does not call this method.
     */
    @Override
    protected Bitmap processBitmap(ImageJob imageJob, Bitmap bitmap) {
        return null;
    }

    @Override
    public void loadSettings(SettingsStore.FilterValues filterValues) {
    }

    @Override
    public void saveSettings(SettingsStore.FilterValues filterValues) {
    }

}
