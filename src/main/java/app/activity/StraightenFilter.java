/*
 * Straightens an image by rotating it a user-given angle and cropping to a centered rectangle with
 * the source's aspect ratio, as a save task. loadSettings and saveSettings keep the angle under
 * "StraightenAngle". setupPage builds a signed decimal input with id 1000, which validate reads
 * back and checks against -15 to 15 degrees, rejecting 0. writeImage loads the source within
 * getMaxPixels, runs processBitmap, recycles both bitmaps and saves the result to the job's temp
 * path; a null bitmap from either step makes it return false.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.filesaver.Template;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.ViewUtils;
import base.settings.SettingsStore.FilterValues;
import app.res.LocaleManager;

public class StraightenFilter extends ImageSaveTask {
    private Paint paint;
    private final Template messageTemplate;
    private float straightenAngle;

    public StraightenFilter(Context context, String src, String dst) {
        super(context, src, dst);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        this.paint = paint;

        messageTemplate = new Template(LocaleManager.getString2(context, 255));
    }

    @Override
    public void loadSettings(FilterValues v) {
        // Defaults to 0. validate rejects 0, so the user must enter a nonzero angle.
        straightenAngle = v.getFloat("StraightenAngle", 0.0f);
    }

    @Override
    public void saveSettings(FilterValues v) {
        v.putFloat("StraightenAngle", straightenAngle);
    }

    @Override
    public void setupPage(BasePage panel, Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        EditText editText = ViewUtils.newTextInputEditText(context);
        editText.setId(1000);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setMinEms(6);
        // Shows the stored angle as text, for example "0.0" on first use.
        editText.setText("" + straightenAngle);
        ViewUtils.moveCursorToEndPosted(editText);

        TextInputLayout inputLayout = ViewUtils.newTextInputLayout(context);
        inputLayout.addView(editText);
        inputLayout.setHint(LocaleManager.getString2(context, 129));
        layout.addView(inputLayout);

        TextView textView = ViewUtils.newStartAlignedTextView(context);
        textView.setText("\u00b0 ( -15\u00b0 ~ 15\u00b0 )");
        layout.addView(textView);

        panel.bindView(layout);
    }

    @Override
    protected boolean writeImage(final Context context, final ImageJob job) {
        final Bitmap src = this.loadBitmap(context, job, this.getMaxPixels());
        if (src == null) {
            return false;
        }
        Bitmap transformed = this.processBitmap(job, src);
        // The source is recycled as soon as processing ends, because processBitmap draws into a
        // new bitmap.
        BitmapUtils.recycle(src);
        if (transformed == null) {
            return false;
        }
        try {
            // Format, quality, background color and extras all come from the job's options.
            LBitmapCodec.saveBitmap(transformed, job.tempPath, job.options.format, job.options.quality, job.options.backgroundColor, job.options.extras);
        } catch (LException e) {
            e.printStackTrace();
            this.setErrorMessage(this.getString(254) + ": #1");
            return false;
        } finally {
            // The result is recycled whether the save succeeds or throws.
            BitmapUtils.recycle(transformed);
        }
        return true;
    }

    @Override
    public String validate(BasePage panel) {
        // Page view 0 and id 1000 match the EditText built in setupPage; the fallback value is 0,
        // which the zero check below then rejects.
        EditText editText = panel.findView(0).findViewById(1000);
        // The parsed value is stored in the field, so a later saveSettings persists exactly what
        // validate checked.
        straightenAngle = ViewUtils.parseFloatOrDefault(editText, 0.0f);

        // Zero and out-of-range angles return the same message, with the field name taken from
        // string 129, the input's hint; null means valid.
        if( straightenAngle == 0 ) {
            this.messageTemplate.setValue("name", this.getString(129));
            return this.messageTemplate.render();
        } else if( straightenAngle < -15 || straightenAngle > 15) {
            this.messageTemplate.setValue("name", this.getString(129));
            return this.messageTemplate.render();
        }

        return null;
    }

    @Override
    protected Bitmap processBitmap(ImageJob job, Bitmap bitmap) {
        int sw = bitmap.getWidth();
        int sh = bitmap.getHeight();

        RectF rbox = new RectF();
        BitmapUtils.getRotatedBounds(rbox, sw, sh, this.straightenAngle);
        float dw = rbox.width();
        float dh = rbox.height();

        // Shrink the source size so the rotated image fits the original bounds
        float scale = Math.max(dw / sw, dh / sh);
        int tw = (int) (sw / scale);
        int th = (int) (sh / scale);

        Bitmap target;

        try {
            // An out-of-memory failure and any other LException set different messages; either way
            // the null return makes writeImage fail.
            target = BitmapUtils.createBitmap(tw, th, bitmap.getConfig());
        } catch (LException e) {
            if (e instanceof LOutOfMemoryException) {
                this.setErrorMessage(getString(24));
            } else {
                this.setErrorMessage(getString(39));

            }
            return null;
        }

        // Computed in int arithmetic before widening: (1000-714)/2 = 143 and (500-357)/2 = 71.
        float dx = (sw - tw) / 2;
        float dy = (sh - th) / 2;

        final Canvas canvas = new Canvas(target);
        // Rotating about the target's center while drawing the source at -dx, -dy keeps both
        // images sharing one center, so the crop is centered.
        canvas.rotate(this.straightenAngle, (float) tw / 2, (float) th / 2);
        // The last argument is true for any angle that is not a multiple of 90, which includes
        // every angle validate accepts.
        BitmapUtils.drawBitmap(canvas, bitmap, -dx, -dy, this.paint, this.straightenAngle % 90 != 0);
        BitmapUtils.releaseCanvas(canvas);

        // The job's output size is the cropped size, not the source size.
        job.outputWidth = target.getWidth();
        job.outputHeight = target.getHeight();

        return target;
    }
}
