/*
 * Base for a save task that runs a stored preset through a subclass filter. The options page has a
 * button listing the presets saved under getKey(); picking one stores it and labels the button,
 * and validate refuses to continue until a preset is chosen. For each image, writeImage loads the
 * bitmap within getMaxPixels, and processBitmap allocates an output of the same size and config
 * and hands source, output and preset to applyFilter. The result is then encoded to the job's temp
 * path with the job's format options. The settings hooks store nothing, so the choice lasts only
 * for this instance.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import app.filesaver.Template;
import app.res.LocaleManager;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

public abstract class ListBitmapOperation extends ImageSaveTask {

    /**
     * Null until the user picks a preset; validate checks it and applyFilter receives it.
     */
    private SettingsStore.FilterValues selectedItem = null;

    public ListBitmapOperation(Context context, String key, String name) {
        super(context, key, name);
    }

    @Override
    protected boolean writeImage(Context context, ImageJob job) {
        // A null source ends the job with false.
        Bitmap src = loadBitmap(context, job, getMaxPixels());

        if(src == null) {
            return false;
        }

        Bitmap dst = processBitmap(job, src);
        // The source is recycled whatever processBitmap returned, so processBitmap must not return
        // src itself.
        BitmapUtils.recycle(src);

        if(dst == null) {
            return false;
        }

        // An encoding failure sets an error and returns false; dst is recycled in finally on every
        // path.
        try {
            LBitmapCodec.saveBitmap(dst, job.tempPath, job.options.format, job.options.quality, job.options.backgroundColor, job.options.extras);
        } catch(LException e) {
            e.printStackTrace();
            setErrorMessage(getString(254) + ": #1");
            return false;
        } finally {
            BitmapUtils.recycle(dst);
        }

        return true;
    }

    // Lets the user pick one of the presets stored for this operation.
    private void showChoices(BasePage page, BaseActivity context) {
        final List<SettingsStore.FilterValues> values = SettingsStore.getInstance().getPresets(getKey());

        // With no presets, an error naming the operation's options path is shown and no dialog
        // opens.
        if(values.size() <= 0) {
            Template template = new Template(LocaleManager.getString2(page.getContext(), 258));
            template.setValue("functionPath", getOptionsText());

            context.onError(template.render(), null, null);
            return;
        }

        final MessageDialog dlg = new MessageDialog(context);
        dlg.setTitleAndMessage(getString(631), null);
        dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));

        ArrayList<MessageDialog.ChoiceItem> items = new ArrayList<>();
        for(int i = 0, size = values.size(); i < size; i++) {
            String title = values.get(i).name;
            items.add(new MessageDialog.ChoiceItem(title));
        }

        // -1 preselects no row.
        dlg.setItemList(items, -1);
        dlg.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog dlg, int index) {
                dlg.dismiss3();

                // findView(0) is the button bound in setupPage; its label shows the chosen preset.
                Button btnChoose = (Button)page.findView(0);
                selectedItem = values.get(index);
                btnChoose.setText(selectedItem.name);
            }
        });
        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dlg, int which) {
                // The single button only closes the dialog and keeps any earlier choice.
                dlg.dismiss3();
            }
        });
        dlg.show();
    }

    @Override
    public void setupPage(BasePage page, Context context) {
        Button btnChoose = ViewUtils.newCompatFrameView(context);
        btnChoose.setText(LocaleManager.getString2(page.getContext(), 257));
        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices(page, (BaseActivity)context);
            }
        });

        page.bindView(btnChoose);
    }

    @Override
    public String validate(BasePage page) {
        String desc = null;

        // The button's prompt text doubles as the complaint; null means valid.
        if(selectedItem == null) {
            desc = LocaleManager.getString2(page.getContext(), 257);
        }

        return desc;
    }

    /**
     * The chosen preset is deliberately not persisted: both hooks are empty.
     */
    @Override
    public void loadSettings(SettingsStore.FilterValues values) {
    }


    @Override
    public void saveSettings(SettingsStore.FilterValues values) {
    }


    @Override
    protected Bitmap processBitmap(ImageJob job, Bitmap src) {
        Bitmap dst;

        // The output keeps the source dimensions, which are also recorded on the job.
        job.outputWidth = src.getWidth();
        job.outputHeight = src.getHeight();
        try {
            dst = BitmapUtils.createBitmap(job.outputWidth, job.outputHeight, src.getConfig());
        } catch(LException e) {
            // Out-of-memory and other allocation failures get different messages; null makes
            // writeImage return false.
            if(e instanceof LOutOfMemoryException) {
                setErrorMessage(getString(24));
            } else {
                setErrorMessage(getString(39));
            }

            return null;
        }

        applyFilter(src, dst, selectedItem);

        return dst;
    }

    /**
     * Settings key whose stored presets are offered.
     */
    protected abstract String getKey();
    /**
     * Writes into dst, which already has the size and config of src.
     */
    protected abstract void applyFilter(Bitmap src, Bitmap dst, SettingsStore.FilterValues values);
}
