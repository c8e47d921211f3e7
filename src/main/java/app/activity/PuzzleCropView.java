/*
 * Shows a loaded image scaled to fit with a grid over it, and cuts the image into equal tiles
 * saved as separate files. The grid comes either from column and row counts or from a fixed cell
 * size in pixels; mode picks which pair in sizeSettings applies, and both pairs persist in
 * SettingsStore. loadImage decodes through decodeBitmap into bitmapHolder, and onDraw and
 * saveTiles compute the same cell geometry from it. showSaveDialog collects output options that
 * SaveClickListener and SaveTask pass back into saveTiles. Pixels that don't fill a whole cell are
 * left out, split evenly around the grid.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.activity.imageoptions.FilenameTemplate;
import app.activity.imageoptions.FormatButton;
import app.activity.imageoptions.ImageOptionsView;
import app.activity.imageoptions.ImageQualityView;
import base.settings.SettingsStore;
import lib.file.FileUtils;
import common.io.UriStreams;
import app.metadata.ExifManager;
import app.metadata.ImageOrientation;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class PuzzleCropView extends View {
    /**
     * Output folder used when no directory was saved, or when SAF is disabled and the saved one is
     * a content path.
     */
    private static final String defaultDirectory = StorageUtils.getExternalPath("output");

    private final Paint fillPaint;
    private final Paint gridPaint;
    /**
     * SRC transfer mode makes each tile copy replace the reused target's pixels, alpha included,
     * instead of blending over the previous tile.
     */
    private final Paint clearPaint;

    /**
     * Holds the single decoded image; onDraw, saveTiles and the cancel callback in loadImage all
     * read it.
     */
    private final BitmapHolder bitmapHolder;
    private final ExifManager exif;

    /**
     * Display name of the last loaded image; saveTiles strips its extension to form the base of
     * the tile filenames.
     */
    private String sourcePath;
    /**
     * Pixel limit read by the sample-size callback in decodeBitmap, so it must be set before
     * loadImage to affect the next image.
     */
    private long maxPixels;

    private final ImageLoadListener loadListener;

    // [0] = columns/rows, [1] = cell width/height
    private int[][] sizeSettings = new int[][] { {3, 3}, {100, 100}};
    // 0 = columns/rows, 1 = cell size
    private int mode = 0;

    private final int outerColor;
    private final int innerColor;
    private final int outerWidth;
    private final int innerWidth;

    private Path gridPath = new Path();

    /**
     * Colours and stroke widths are fixed here; the saved mode and both size pairs are then read
     * back from SettingsStore.
     */
    public PuzzleCropView(Context context, ImageLoadListener loadListener) {
        super(context);
        this.loadListener = loadListener;
        outerColor = LocaleManager.getColorCompat(context, R.color.bound_in);
        innerColor = LocaleManager.getColorCompat(context, R.color.bound_out);
        outerWidth = LocaleManager.getDensityMargin(context);
        innerWidth = LocaleManager.getDensityClass(context);

        bitmapHolder = new BitmapHolder(context);
        exif = new ExifManager();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(false);
        fillPaint.setFilterBitmap(true);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setDither(false);
        gridPaint.setFilterBitmap(true);
        gridPaint.setColor(0xffffffff);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeJoin(Paint.Join.ROUND);
        gridPaint.setStrokeCap(Paint.Cap.ROUND);
        gridPaint.setStrokeWidth(0);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setDither(false);
        clearPaint.setFilterBitmap(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // get saved sizes
        String mode_s = SettingsStore.getInstance().getString("Tool.PuzzleCrop.Mode",
            "ColRow");
        // Any stored value other than "CellSize", including the default "ColRow", selects
        // column/row mode.
        mode = mode_s.equals("CellSize")? 1: 0;

        // Stored as "cols,rows"; an empty or one-part value splits into fewer than two parts and
        // keeps the 3x3 default.
        String[] sa_s = SettingsStore.getInstance().getString("Tool.PuzzleCrop.ColRow",
            "").split(",");
        if(sa_s.length >= 2) {
            // A value that fails part-way keeps what was parsed: "4,x" sets columns to 4 and
            // leaves rows at 3.
            try {
                sizeSettings[0][0] = Integer.parseInt(sa_s[0]);
                sizeSettings[0][1] = Integer.parseInt(sa_s[1]);
            }
            catch(Exception ignored) {}
        }

        // Zero or negative counts reset together to 3x3; counts must stay at least 1 because
        // onDraw and saveTiles divide the image size by them.
        if(sizeSettings[0][0] <= 0 || sizeSettings[0][1] <= 0) {
            sizeSettings[0][0] = 3;
            sizeSettings[0][1] = 3;
        }

        sa_s = SettingsStore.getInstance().getString("Tool.PuzzleCrop.CellSize",
            "").split(",");
        if(sa_s.length >= 2) {
            try {
                sizeSettings[1][0] = Integer.parseInt(sa_s[0]);
                sizeSettings[1][1] = Integer.parseInt(sa_s[1]);
            }
            catch(Exception ignored) {}
        }

        if(sizeSettings[1][0] <= 0 || sizeSettings[1][1] <= 0) {
            sizeSettings[1][0] = 100;
            sizeSettings[1][1] = 100;
        }
    }

    /**
     * Label for the active settings, such as "3 : 3" for counts or "100 x 100" for cell size.
     */
    public String getModeText() {
        if(mode == 1) {
            return sizeSettings[1][0]+" x "+sizeSettings[1][1];
        }
        else {
            return sizeSettings[0][0]+" : "+sizeSettings[0][1];
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewUtils.forceSoftwareLayerIfAccelerated(this);
    }

    /**
     * Draws the bitmap scaled to fit the view, centred and enlarged at most twofold, then strokes
     * the tile grid in view pixels on top.
     */
    @Override
    protected synchronized void onDraw(Canvas c) {
        super.onDraw(c);
        if(!bitmapHolder.hasBitmap()) {
            return;
        }

        int dwidth = getWidth();
        int dheight = getHeight();
        int width = bitmapHolder.getWidth();
        int height = bitmapHolder.getHeight();

        // The smaller view-to-image ratio keeps the whole image visible: a 1000x500 view and a
        // 400x400 image give min(2.5, 1.25) = 1.25.
        float zoom = Math.min((float)dwidth/(float)width,
            (float)dheight/(float)height);
        zoom = Math.min(zoom, 2.0f);

        // x and y are in image pixels because the bitmap is drawn after the canvas is scaled; in
        // the example x = (1000/1.25 - 400)/2 = 200 and y = (500/1.25 - 400)/2 = 0, which centres
        // it.
        int x = (int)(((float)dwidth/zoom-(float)width)/2.0f);
        int y = (int)(((float)dheight/zoom-(float)height)/2.0f);

        // col and row are the cell width and height in image pixels, clamped to between 1 and the
        // image size.
        int col;
        int row;
        if(mode == 1) {
            // Cell-size mode uses the stored pixels directly, limited to the image so at least one
            // cell fits.
            col = Math.max(Math.min(sizeSettings[1][0], width), 1);
            row = Math.max(Math.min(sizeSettings[1][1], height), 1);
        }
        else {
            // Count mode divides the image by the counts: 1000 px across 3 columns gives 333 px
            // cells. More columns than pixels gives 0, which the max raises to 1.
            col = Math.max(Math.min(width/sizeSettings[0][0], width), 1);
            row = Math.max(Math.min(height/sizeSettings[0][1], height), 1);
        }

        // Number of whole cells; 1000/333 = 3 here, and 100 px cells on a 350 px image also give
        // 3, leaving 50 px spare.
        int cols = width/col;
        int rows = height/row;

        // the grid is centered inside the image
        int ww = cols*col;
        int wh = rows*row;
        // Spare pixels are halved, with any odd pixel going to the right or bottom: 50 spare gives
        // wx = 25, and 1000 - 999 = 1 gives wx = 0.
        int wx = (width-ww)/2;
        int wy = (height-wh)/2;

        // The scale is undone by restore, so the grid is built in unscaled view pixels and its
        // stroke widths are not multiplied by zoom.
        c.save();
        c.scale(zoom, zoom, 0, 0);
        BitmapUtils.drawBitmap(c, bitmapHolder.getBitmap(),
            x, y, fillPaint, false);
        c.restore();

        // Moves the origin to the grid's top-left in view pixels, which is the image offset x plus
        // the grid offset wx, times zoom.
        c.translate((float)(x+wx)*zoom,
            (float)(y+wy)*zoom);

        gridPath.reset();
        for(int cc = 0; cc <= cols; cc++) {
            gridPath.moveTo(
                (float)(cc*col)*zoom,
                0);
            gridPath.lineTo(
                (float)(cc*col)*zoom,
                (float)wh*zoom);
        }
        for(int rr = 0; rr <= rows; rr++) {
            gridPath.moveTo(
                0,
                (float)(rr*row)*zoom);
            gridPath.lineTo(
                (float)ww*zoom,
                (float)(rr*row)*zoom);
        }

        // The same path is stroked twice: first with the outer colour and width, then with the
        // inner ones painted over it.
        gridPaint.setStrokeWidth(outerWidth);
        gridPaint.setColor(outerColor);
        c.drawPath(gridPath, gridPaint);

        gridPaint.setStrokeWidth(innerWidth);
        gridPaint.setColor(innerColor);
        c.drawPath(gridPath, gridPaint);
    }

    /**
     * Takes effect on the next decode only; an image already loaded is not resampled.
     */
    public void setMaxPixels(long maxPixels) {
        this.maxPixels = maxPixels;
    }

    /**
     * Decodes uri into bitmapHolder, downsampled against maxPixels and turned upright from its
     * EXIF orientation, and records its display name. Each failure shows an error dialog and
     * returns early, leaving sourcePath unchanged.
     */
    private void decodeBitmap(Uri uri) {
        Context context = getContext();

        final BitmapFactory.Options op = BitmapUtils.createOptions(
            Bitmap.Config.ARGB_8888, true);

        // clear current bitmap
        bitmapHolder.recycle();

        // decode bitmap
        Bitmap bitmap;
        // Runs after the existing bitmap is cleared, so old and new images are not held together;
        // on any failure here the old image is not restored.
        try {
            bitmap = BitmapUtils.decodeUri(context, uri, op, true,
                true, new BitmapUtils.OptionsCallback() {
                @Override
                public void configure(BitmapFactory.Options options,
                        LBitmapCodec.ImageFormat imageFormat) {
                    // Picks the sample size from the source dimensions in outWidth/outHeight
                    // against maxPixels; clearing inJustDecodeBounds makes the decode return
                    // pixels rather than only the size.
                    options.inSampleSize = BitmapUtils.calculateSampleSize(
                        options.outWidth, options.outHeight, maxPixels);
                    options.inJustDecodeBounds = false;
                }
            });

            // EXIF is read after a successful decode; an LException here also aborts the load
            // before the bitmap reaches the holder.
            exif.load(context, uri);
        }
        catch(LFileNotFoundException e) {
            ErrorDialog.show(context, 20,
                null, null);
            return;
        }
        catch(LFileDecodeException e) {
            ErrorDialog.show(context, 21,
                null, null);
            return;
        }
        catch(LException e) {
            ErrorDialog.show(context, 39,
                null, e);
            return;
        }

        int orientation = this.exif.getOrientation();
        if(ImageOrientation.hasNonDefaultOrientation(orientation)) {
            Bitmap b2;
            // The finally block recycles the unrotated bitmap on both success and failure,
            // including the early return in the catch.
            try {
                b2 = BitmapUtils.applyOrientation(bitmap, orientation);
            }
            catch(LException e) {
                ErrorDialog.show(context, 39,
                    null, e);
                return;
            }
            finally {
                // the unrotated source is no longer needed
                BitmapUtils.recycle(bitmap);
            }
            bitmap = b2;
        }

        // update bitmap holder
        bitmapHolder.setBitmap(bitmap);
        sourcePath = StorageUtils.getDisplayName(context, uri);
    }

    public void clearBitmap() {
        bitmapHolder.recycle();
    }

    /**
     * Shows a dialog to choose count or cell-size mode and edit both pairs. Button 0 stores the
     * values, runs callback, redraws and persists them, and every button closes the dialog.
     */
    public void showSettings(final Runnable callback) {
        Context context = getContext();

        LayoutInflater li = LayoutInflater.from(context);
        View cview = li.inflate(R.layout.tool_crop_puzzle, null);

        final RadioButton colrow = cview.findViewById(R.id.colrow);
        colrow.setText(LocaleManager.getString2(context, 158)+" : "+LocaleManager.getString2(context, 157));
        final RadioButton cellsize = cview.findViewById(R.id.cellsize);
        cellsize.setText(LocaleManager.getString2(context, 267));
        final EditText col = cview.findViewById(R.id.col);
        final EditText row = cview.findViewById(R.id.row);
        final EditText width = cview.findViewById(R.id.width);
        final EditText height = cview.findViewById(R.id.height);
        final TextInputLayout colInput = cview.findViewById(R.id.col_input);
        colInput.setHint(LocaleManager.getString2(context, 158));
        final TextInputLayout rowInput = cview.findViewById(R.id.row_input);
        rowInput.setHint(LocaleManager.getString2(context, 157));
        final TextInputLayout widthInput = cview.findViewById(R.id.width_input);
        widthInput.setHint(LocaleManager.getString2(context, 98));
        final TextInputLayout heightInput = cview.findViewById(R.id.height_input);
        heightInput.setHint(LocaleManager.getString2(context, 99));

        // The two radio buttons are kept exclusive by hand: checking one unchecks the other and
        // enables only its own pair of fields.
        colrow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cellsize.setChecked(!isChecked);
                colInput.setEnabled(isChecked);
                rowInput.setEnabled(isChecked);
                widthInput.setEnabled(!isChecked);
                heightInput.setEnabled(!isChecked);
            }
        });

        cellsize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                colrow.setChecked(!isChecked);
                colInput.setEnabled(!isChecked);
                rowInput.setEnabled(!isChecked);
                widthInput.setEnabled(isChecked);
                heightInput.setEnabled(isChecked);
            }
        });

        // Done after the listeners exist, so checking the button runs the listener and enables the
        // inputs for the starting mode.
        if(mode == 0) {
            colrow.setChecked(true);
        }
        else {
            cellsize.setChecked(true);
        }

        // Both pairs are filled whatever the mode, so switching modes in the dialog keeps the
        // other pair's saved values.
        col.setText(""+sizeSettings[0][0]);
        ViewUtils.moveCursorToEndPosted(col);
        row.setText(""+sizeSettings[0][1]);
        ViewUtils.moveCursorToEndPosted(row);
        width.setText(""+sizeSettings[1][0]);
        ViewUtils.moveCursorToEndPosted(width);
        height.setText(""+sizeSettings[1][1]);
        ViewUtils.moveCursorToEndPosted(height);

        MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1,
            LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0,
            LocaleManager.getString2(context, 49));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                if(button == 0) {
                    // Whatever is parsed, including the default of 0, is raised to at least 1
                    // below, keeping the divisors in onDraw and saveTiles non-zero.
                    int c = ViewUtils.parseIntOrDefault(col, 0);
                    int r = ViewUtils.parseIntOrDefault(row, 0);
                    int w = ViewUtils.parseIntOrDefault(width, 0);
                    int h = ViewUtils.parseIntOrDefault(height, 0);

                    sizeSettings[0][0] = Math.max(c, 1);
                    sizeSettings[0][1] = Math.max(r, 1);
                    sizeSettings[1][0] = Math.max(w, 1);
                    sizeSettings[1][1] = Math.max(h, 1);
                    if(colrow.isChecked()) {
                        mode = 0;
                    }
                    else {
                        mode = 1;
                    }

                    // Exceptions from the callback are printed and swallowed, so the redraw and
                    // saving below still happen.
                    if(callback != null) {
                        try {
                            callback.run();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    postInvalidate();

                    // save settings
                    SettingsStore.getInstance().putString("Tool.PuzzleCrop.Mode",
                        mode == 1? "CellSize": "ColRow");
                    SettingsStore.getInstance().putString("Tool.PuzzleCrop.ColRow",
                        sizeSettings[0][0]+","+sizeSettings[0][1]);
                    SettingsStore.getInstance().putString("Tool.PuzzleCrop.CellSize",
                        sizeSettings[1][0]+","+sizeSettings[1][1]);
                }
                dialog.dismiss();
            }
        });
        dialog.setCustomView(cview);
        dialog.show();
    }

    /**
     * Builds the save dialog from the saved directory, filename template, overwrite flag, format
     * and quality, and wires its browse, token and save actions. The directory sits in a
     * one-element array shared by DirectoryClickListener, DirectoryPickedCallback,
     * SaveClickListener and the dismiss callback, so all of them see a newly picked folder.
     */
    public void showSaveDialog() {
        Context context = getContext();

        final String[] dir = new String[] { SettingsStore.getInstance().getString("Tool.PuzzleCrop.Directory",
            defaultDirectory) };
        String filename = SettingsStore.getInstance().getString("Tool.PuzzleCrop.Filename",
            "{#name#}");
        boolean overwrite = SettingsStore.getInstance().getBoolean("Tool.PuzzleCrop.Overwrite",
            false);

        LBitmapCodec.ImageFormat format = LBitmapCodec.parseFormat(
            SettingsStore.getInstance().getString("Tool.PuzzleCrop.Format",
            LBitmapCodec.formatName(LBitmapCodec.ImageFormat.JPEG)));

        int quality = SettingsStore.getInstance().getInt("Tool.PuzzleCrop.Quality",
            95);

        ScrollView sview = new ScrollView(context);

        LinearLayout lylist = new LinearLayout(context);
        lylist.setOrientation(LinearLayout.VERTICAL);
        lylist.setFocusableInTouchMode(true);
        sview.addView(lylist, new LinearLayout.LayoutParams(-1, -2, 1));
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(-1, -2);
        lp0.bottomMargin = LocaleManager.dpToPx(context,8);

        TextView label = ViewUtils.newCaptionTextView(context);
        label.setText(LocaleManager.getString2(context, 367));
        lylist.addView(label);
        final Button browse = ViewUtils.newCompatFrameView(context);
        browse.setSingleLine(false);
        lylist.addView(browse, lp0);

        final LinearLayout lyinput = new LinearLayout(context);
        lyinput.setOrientation(LinearLayout.HORIZONTAL);
        lyinput.setGravity(Gravity.CENTER_VERTICAL);
        lylist.addView(lyinput, lp0);

        final EditText filenameInput = ViewUtils.newTextInputEditText(context);
        filenameInput.setText(filename);
        ViewUtils.moveCursorToEndPosted(filenameInput);
        filenameInput.setSingleLine(true);
        filenameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        filenameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
            |EditorInfo.IME_ACTION_DONE);

        TextInputLayout filenameParent = ViewUtils.newTextInputLayout(context);
        filenameParent.addView(filenameInput);
        filenameParent.setHint(LocaleManager.getString2(context, 368));
        lyinput.addView(filenameParent, new LinearLayout.LayoutParams(-1, -2, 1));

        ImageButton add = ViewUtils.newPlainCompatViewH(context);
        add.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
        add.setOnClickListener(new FilenameInsertClickListener(this, context, filenameInput));
        lyinput.addView(add);

        final CheckBox overwriteBox = ViewUtils.newStartCenteredView(context);
        overwriteBox.setText(LocaleManager.getString2(context, 369));
        overwriteBox.setChecked(overwrite);
        lylist.addView(overwriteBox);

        final FormatButton formatButton = new FormatButton(context, format);
        lylist.addView(formatButton, lp0);

        // Shared with the quality view and filled by putOptions in SaveClickListener before
        // saving; saveTiles passes it to the encoder.
        Map<String, Object> options_ = new HashMap<>();

        final ImageQualityView qualityView = new ImageQualityView(context,
            format, false, true, options_);
        qualityView.setQuality(quality);
        lylist.addView(qualityView, lp0);

        final ImageOptionsView optionsView = new ImageOptionsView(context,
            format);
        lylist.addView(optionsView, lp0);

        // Shows the quality control only for formats that support it and moves both views to the
        // chosen format.
        formatButton.setOnFormatChangedListener(new FormatButton.FormatChangedListener() {
            @Override
            public void onFormatSelected(LBitmapCodec.ImageFormat format) {
                qualityView.setImageFormat(format);
                qualityView.setVisibility(LBitmapCodec.
                    supportsQuality(format)? View.VISIBLE: View.GONE);

                optionsView.setImageFormat(format);
            }
        });
        formatButton.setFormat(format);

        // When SAF is disabled, a stored content path is replaced by the default folder.
        if(!AppSettings.isSafEnabled()
                && StorageHelper.isContentPath(dir[0])) {
            dir[0] = defaultDirectory;
        }

        // DirectoryPickedCallback applies the same label and visibility rule after each pick; the
        // content-path branch of saveTiles never reads the overwrite flag.
        browse.setText(StorageHelper.getDisplayPath(context, dir[0]));
        // overwriting is not offered for content paths
        if(StorageHelper.isContentPath(dir[0])) {
            overwriteBox.setVisibility(View.GONE);
        }
        else {
            overwriteBox.setVisibility(View.VISIBLE);
        }
        browse.setOnClickListener(new DirectoryClickListener(this, context, dir, browse, overwriteBox));

        MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1,
            LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0,
            LocaleManager.getString2(context, 352));
        // Button 0 validates and starts the save through SaveClickListener.
        dialog.setButtonClickListener(new SaveClickListener(this, dir, context, filenameInput, overwriteBox, formatButton, qualityView, optionsView, options_));
        // Runs on dismissal, so values edited in the dialog are kept even when nothing is saved;
        // quality is stored only when the chosen format uses it.
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog dialog) {
                SettingsStore.getInstance().putString("Tool.PuzzleCrop.Directory",
                    dir[0].trim());
                SettingsStore.getInstance().putString("Tool.PuzzleCrop.Filename",
                    filenameInput.getText().toString().trim());
                SettingsStore.getInstance().putBoolean("Tool.PuzzleCrop.Overwrite",
                    overwriteBox.isChecked());

                SettingsStore.getInstance().putString("Tool.PuzzleCrop.Format",
                    LBitmapCodec.formatName(formatButton.getFormat()));
                if(LBitmapCodec.supportsQuality(formatButton.getFormat()))
                    SettingsStore.getInstance().putInt("Tool.PuzzleCrop.Quality",
                        qualityView.getQuality());
            }
        });
        dialog.setCustomView(sview);
        dialog.setSizeLimits(460, 0);
        dialog.show();
    }

    public interface ImageLoadListener {
        void onLoaded(boolean success);
    }

    /**
     * Decodes uri inside a loading dialog and redraws when done; exceptions from the decode are
     * printed, not rethrown.
     */
    public void loadImage(final Uri uri) {
        Context context = getContext();

        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                loadListener.onLoaded(bitmapHolder.hasBitmap());
            }
        });
        dialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    decodeBitmap(uri);
                    postInvalidate();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cuts the loaded image into the grid onDraw shows and writes each cell as its own file in
     * dir. Success is reported only when every tile was written. For content-path directories each
     * tile is encoded to one cache file and copied out; other paths are written directly,
     * honouring overwrite.
     */
    final void saveTiles(String dir, String filename, boolean overwrite,
            LBitmapCodec.ImageFormat format, int quality,
            int backgroundColor, Map<String, Object> options) {
        Context context = getContext();
        // content paths are written through a temporary file
        String tmpPath;
        // The encoder writes to a file path, so for content directories each tile is first encoded
        // to this cache file and then copied to its document stream.
        if(StorageHelper.isContentPath(dir)) {
            try {
                tmpPath = StorageUtils.getCacheDir(context)+"/tool-crop-puzzle.tmp";
            }
            catch(Exception e) {
                e.printStackTrace();
                ErrorDialog.show(context,
                    LocaleManager.getString2(context, 254), null, null);
                return;
            }
        }
        else {
            tmpPath = null;
        }

        // The base name is the loaded image's display name without extension, run through the
        // template with zero numbers and then sanitized.
        String filepart = StorageUtils.getFileName(sourcePath);
        filepart = StorageUtils.splitExtension(filepart)[0];

        FilenameTemplate template = new FilenameTemplate(filename);
        final String filepart_ = StorageUtils.sanitizeName(
            template.formatFilename(filepart, 0, 0, 0), 10);

        int ww = bitmapHolder.getWidth();
        int hh = bitmapHolder.getHeight();
        int col;
        int row;
        if(mode == 1) {
            col = Math.max(Math.min(sizeSettings[1][0], ww), 1);
            row = Math.max(Math.min(sizeSettings[1][1], hh), 1);
        }
        else {
            col = Math.max(Math.min(ww/sizeSettings[0][0], ww), 1);
            row = Math.max(Math.min(hh/sizeSettings[0][1], hh), 1);
        }

        int cols = ww/col;
        int rows = hh/row;

        int sww = cols*col;
        int shh = rows*row;

        // The offsets centre the tiles and drop edge pixels that don't fill a whole cell: 350 px
        // with 100 px cells skips 25 px on the left and on the right.
        int offx = (ww-sww)/2;
        int offy = (hh-shh)/2;

        Bitmap source = bitmapHolder.getBitmap();
        Bitmap target;
        try {
            // One tile-sized bitmap is reused for every cell; if it can't be allocated, the temp
            // file is removed and nothing is written.
            target = BitmapUtils.createBitmap(col, row,
                Bitmap.Config.ARGB_8888);
        }
        catch(LException e) {
            ErrorDialog.show(context, 39,
                null, e);
            deleteFile(tmpPath);
            return;
        }

        Rect srcRect = new Rect();
        Rect dstRect = new Rect(0, 0, col, row);
        // Tile numbers start at 1 and run row by row: in a 3-column grid the second row begins at
        // 4, giving names such as photo_4 plus the format's extension.
        int count = 1;
        boolean errored = false;

        Canvas c = new Canvas(target);

        // A break leaves only the inner loop; the errored check here stops the outer loop as well.
        for(int j = 0; j < rows && !errored; j++) {
            for(int i = 0; i < cols; i++) {
                int x = offx+i*col;
                int y = offy+j*row;
                srcRect.set(x, y, x+col, y+row);

                // Source and destination rects are the same size, so each cell fills target
                // exactly at full resolution.
                BitmapUtils.drawBitmap(c, source, srcRect, dstRect,
                    clearPaint, false);

                String filename_ = filepart_+"_"+count+LBitmapCodec.
                    fileExtension(format);
                // Content path: encode to the temp file, then find the document for filename_ and
                // copy the bytes into it.
                if(tmpPath != null) {
                    try {
                        LBitmapCodec.saveBitmap(target, tmpPath,
                            format, quality, backgroundColor, options);
                    }
                    catch(LException e) {
                        e.printStackTrace();
                        ErrorDialog.show(
                            context, LocaleManager.getString2(context,
                                254)+" : "+filename_,
                            e.describe(context), null);
                        errored = true;
                        break;
                    }

                    // A null uri means no document was found for this name, which ends the save
                    // with an error.
                    Uri uri = StorageHelper.findDocumentUri(
                        getContext(), dir, LBitmapCodec.mimeType(format), filename_);
                    if(uri != null) {
                        OutputStream os = null;
                        boolean ok = true;
                        try {
                            os = UriStreams.openOutputStream(context, uri);
                            FileUtils.copyFileTo(tmpPath, os);
                            // Closed inside the try so a close failure counts as a failed tile;
                            // clearing os keeps the finally block from closing it a second time.
                            os.close();
                            os = null;
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            ErrorDialog.show(
                                context, LocaleManager.getString2(context,
                                    254)+" : "+filename_,
                                null, null);
                            ok = false;
                        }
                        finally {
                            if(os != null) {
                                try {
                                    os.close();
                                }
                                catch(IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if(!ok) {
                            errored = true;
                            break;
                        }
                    }
                    else {
                        ErrorDialog.show(
                            context, LocaleManager.getString2(context,
                                254)+" : "+filename_,
                            null, null);
                        errored = true;
                        break;
                    }
                }
                else {
                    // Direct path: an existing file is written only when overwrite is set;
                    // otherwise the save stops with an error at that tile, and earlier tiles stay
                    // in place.
                    String outpath = dir+"/"+filename_;

                    File f = new File(outpath);
                    boolean exists = f.exists();
                    if(overwrite || !exists) {
                        try {
                            LBitmapCodec.saveBitmap(target, outpath,
                                format, quality, backgroundColor, options);
                        }
                        catch(LException e) {
                            e.printStackTrace();
                            ErrorDialog.show(
                                context, LocaleManager.getString2(context,
                                    254)+" : "+filename_,
                                e.describe(context), null);
                            errored = true;
                            break;
                        }

                        scanMedia(outpath, exists);
                    }
                    else {
                        ErrorDialog.show(
                            context, LocaleManager.getString2(context,
                                253)+" : "+filename_,
                            null, null);
                        errored = true;
                        break;
                    }
                }

                count++;
            }
        }

        // Cleanup runs whether the loop finished or stopped on an error; deleteFile skips a null
        // tmpPath.
        BitmapUtils.releaseCanvas(c);
        BitmapUtils.recycle(target);
        deleteFile(tmpPath);

        // The success message is dispatched only if no tile failed; each failure has already shown
        // its own error.
        if(!errored) {
            ResultDispatcher.dispatchResult(context,
                370, false);
        }
    }

    /**
     * Updates the media index for a written file; removeOld first drops the entry of a file that
     * was replaced. A null path does nothing.
     */
    private void scanMedia(String path, boolean removeOld) {
        if(path == null) {
            return;
        }

        Context context = getContext();

        if(removeOld) {
            StorageUtils.removeFromMedia(context, path);
        }

        StorageUtils.scanFile(context, path, null);
    }

    /**
     * Removes the temp file: a null path is skipped and a failed delete is ignored.
     */
    private void deleteFile(String path) {
        if(path == null) {
            return;
        }

        try {
            FileUtils.delete2(path);
        }
        catch(LException ignored) {}
    }
}
