/*
 * Batch image task that renders every image through one filter picked by the user, optionally with
 * a stored set of parameter values. The constructor orders the filters by a saved order string and
 * drops index 0. The page shows a filter button and a preset button, and their choices are kept in
 * selectedIndex and selectedOption. validate blocks a run when the filter needs parameters but no
 * preset is chosen. writeImage loads each image, has processBitmap render it into a new bitmap,
 * cropped when the filter reports a rectangle, and saves the result to the job's temp path.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import app.filesaver.Template;
import app.filter.FilterParameter;
import app.filter.ImageFilter;
import app.drawing.DatePlaceholders;
import app.storage.StorageUtils;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class FilterListEffect extends ImageSaveTask {
    /**
     * Holds the sorted filters from index 1 on; selectedIndex and the picker dialog use positions
     * in this list.
     */
    private ArrayList<ImageFilter> filterList = new ArrayList<>();
    /**
     * Preset chosen for the current filter; null means the filter keeps its reset values.
     */
    private SettingsStore.FilterValues selectedOption = null;
    /**
     * Reused for each image and cleared before the new name and EXIF entries are added.
     */
    private DatePlaceholders textMapBuilder = new DatePlaceholders();
    private Paint paint;
    private int selectedIndex = 0;

    public FilterListEffect(Context context, String sectionKey, String title, ImageFilter[] filters) {
        super(context, sectionKey, title);
        SettingsStore settings = SettingsStore.getInstance();
        // The order string is read per section key and defaults to empty; FilterOrderUtil fills
        // sortedFilters from it.
        String orderString = settings.getString(sectionKey + ".FilterOrder", "");
        ImageFilter[] sortedFilters = new ImageFilter[filters.length];
        FilterOrderUtil.applyOrderString(orderString, filters, sortedFilters);
        // index 0 is the neutral filter and is not listed
        for (int i = 1; i < filters.length; ++i) {
            this.filterList.add(sortedFilters[i]);
        }
        // Used only to copy the crop region in processBitmap.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        this.paint = p;
    }

    @Override
    public void setupPage(final BasePage page, Context context) {
        final Context activityContext = context;
        // The two buttons are bound in this order, so bindFilterRow finds the filter button at
        // view 0 and the preset button at view 1.
        Button selectorButton = ViewUtils.newCompatFrameView(context);
        selectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPicker(page, (BaseActivity) activityContext);
            }
        });
        page.bindView(selectorButton);
        Button subSelectButton = ViewUtils.newCompatFrameView(context);
        subSelectButton.setText("");
        subSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubOptions(page, (BaseActivity) activityContext);
            }
        });
        page.bindView(subSelectButton);
        bindFilterRow(page, this.selectedIndex);
    }

    /**
     * Switching filters clears any chosen preset. The preset button shows only for filters with
     * parameters, and its label goes back to the placeholder text.
     */
    private void bindFilterRow(BasePage page, int filterIndex) {
        this.selectedIndex = filterIndex;
        this.selectedOption = null;
        ImageFilter filter = this.filterList.get(this.selectedIndex);
        boolean hasOptions = filter.getParamCount() > 0;
        Button filterLabel = (Button) page.findView(0);
        filterLabel.setText(filter.getTitle());
        Button optionsBtn = (Button) page.findView(1);
        optionsBtn.setVisibility(hasOptions ? View.VISIBLE : View.GONE);
        optionsBtn.setText(LocaleManager.getString2(page.getContext(), 257));
    }

    @Override
    public void loadSettings(SettingsStore.FilterValues values) {

    }

    @Override
    public void saveSettings(SettingsStore.FilterValues values) {

    }

    private void showFilterPicker(final BasePage page, final BaseActivity activity) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitleAndMessage(getOptionsText(), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
        ArrayList<MessageDialog.ChoiceItem> choices = new ArrayList<>();
        int count = this.filterList.size();
        for (int i = 0; i < count; i++) {
            choices.add(new MessageDialog.ChoiceItem(this.filterList.get(i).getTitle()));
        }
        // The current filter is checked in the list, and picking an entry rebinds the row at that
        // position.
        dialog.setItemList(choices, this.selectedIndex);
        dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog dlg, int position) {
                dlg.dismiss3();
                bindFilterRow(page, position);
            }
        });
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int which) {
                dialog.dismiss3();
            }
        });
        dialog.show();
    }

    private void showSubOptions(BasePage page, BaseActivity activity) {
        // Presets are looked up under menu text, a dot and the filter name. With none saved, an
        // error naming the options path and filter title is reported and no dialog opens.
        final List<SettingsStore.FilterValues> optionsList = SettingsStore.getInstance().getPresets(getMenuText() + "." + this.filterList.get(this.selectedIndex).getName());
        if (optionsList.size() <= 0) {
            Template template = new Template(LocaleManager.getString2(page.getContext(), 258));
            template.setValue("functionPath", getOptionsText() + "/" + this.filterList.get(this.selectedIndex).getTitle());
            activity.onError(template.render(), (String) null, (LException) null);
            return;
        }
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitleAndMessage(getString(631), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
        ArrayList<MessageDialog.ChoiceItem> choices = new ArrayList<>();
        int count = optionsList.size();
        for (int i = 0; i < count; i++) {
            choices.add(new MessageDialog.ChoiceItem(optionsList.get(i).name));
        }
        // Passes -1 as the checked position instead of a list index, unlike the filter picker.
        dialog.setItemList(choices, -1);
        dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog dlg, int position) {
                dlg.dismiss3();
                Button optionsBtn = (Button) page.findView(1);
                // The chosen preset is stored for processBitmap and its name is shown on the
                // button; the listener indexes the same final list that filled the dialog.
                selectedOption = optionsList.get(position);
                optionsBtn.setText(selectedOption.name);
            }
        });
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int which) {
                dialog.dismiss3();
            }
        });
        dialog.show();
    }

    @Override
    public String validate(BasePage page) {
        ImageFilter filter = this.filterList.get(this.selectedIndex);
        // Passes (null) when filter flag 1024 is set, when the filter has no parameters or when a
        // preset is chosen. Otherwise it returns the same text as the preset button's placeholder.
        if ((filter.getFlags() & 1024) != 0 || filter.getParamCount() <= 0 || this.selectedOption != null) {
            return null;
        }
        return LocaleManager.getString2(page.getContext(), 257);
    }

    @Override
    protected boolean writeImage(Context context, ImageJob options) {
        // The source is loaded within getMaxPixels; a null load fails this item without setting a
        // message here.
        Bitmap bitmap = loadBitmap(context, options, getMaxPixels());
        if (bitmap == null) {
            return false;
        }
        // The source is recycled once the rendered copy exists, and the finally block recycles the
        // rendered copy whether saving succeeds or fails.
        Bitmap dstBitmap = processBitmap(options, bitmap);
        BitmapUtils.recycle(bitmap);
        if (dstBitmap == null) {
            return false;
        }
        try {
            LBitmapCodec.saveBitmap(dstBitmap, options.tempPath, options.options.format, options.options.quality, options.options.backgroundColor, options.options.extras);
            return true;
        } catch (LException e) {
            e.printStackTrace();
            setErrorMessage(getString(254) + ": #1");
            return false;
        } finally {
            BitmapUtils.recycle(dstBitmap);
        }
    }

    @Override
    protected Bitmap processBitmap(ImageJob job, Bitmap bitmap) {
        // The output size starts as the source size and changes only when the render is cropped.
        job.outputWidth = bitmap.getWidth();
        job.outputHeight = bitmap.getHeight();
        Bitmap alloc;
        try {
            alloc = BitmapUtils.createBitmap(job.outputWidth, job.outputHeight, bitmap.getConfig());
        } catch (LException exception) {
            // Out of memory sets message 24 and any other failure sets 39. A null return makes
            // writeImage return false.
            if (exception instanceof LOutOfMemoryException) {
                setErrorMessage(getString(24));
            } else {
                setErrorMessage(getString(39));
            }
            return null;
        }
        ImageFilter filter = this.filterList.get(this.selectedIndex);
        filter.setSize(bitmap.getWidth(), bitmap.getHeight());
        // Sizing and then resetting clears values left from the previous image before any preset
        // values are restored onto each parameter.
        filter.reset();
        if (this.selectedOption != null) {
            for (FilterParameter parameter : filter.getParameters()) {
                EditStateUtil.restoreParameter(this.selectedOption, parameter);
            }
        }
        // The text map gives the filter the source's base name and its EXIF entries; for example,
        // photo.jpg yields photo.
        this.textMapBuilder.clear();
        this.textMapBuilder.setName(StorageUtils.splitExtension(job.sourceName)[0]);
        this.textMapBuilder.addFrom(getExif());
        filter.setExtra("textMap", this.textMapBuilder.snapshot());
        Rect rect = filter.applyFilter(bitmap, alloc, false);
        Bitmap result;
        if (rect != null) {
            // crop the rendered bitmap to the rectangle reported by the filter
            BitmapUtils.recycle(bitmap);
            // For example, rect (10, 20, 110, 70) gives a 100 x 50 bitmap, and drawing at (-10,
            // -20) puts pixel (10, 20) of the render at the origin. The job's output size then
            // becomes 100 x 50.
            int width = rect.width();
            int height = rect.height();
            try {
                result = BitmapUtils.createBitmap(width, height, alloc.getConfig());
            } catch (LException exception2) {
                if (exception2 instanceof LOutOfMemoryException) {
                    setErrorMessage(getString(24));
                } else {
                    setErrorMessage(getString(39));
                }
                // The full render is recycled on failure too, and the source was already recycled
                // above.
                BitmapUtils.recycle(alloc);
                return null;
            }
            Canvas canvas = new Canvas(result);
            BitmapUtils.drawBitmap(canvas, alloc, -rect.left, -rect.top, this.paint, false);
            BitmapUtils.releaseCanvas(canvas);
            BitmapUtils.recycle(alloc);
            job.outputWidth = result.getWidth();
            job.outputHeight = result.getHeight();
        } else {
            // Without a rectangle, the full-size render is returned as it is.
            result = alloc;
        }
        return result;
    }
}
