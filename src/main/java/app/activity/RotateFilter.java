/*
 * Rotates each image job's bitmap by -90, +90 or 180 degrees, or draws it unrotated for the fourth
 * button (labeled EXIF, angle 0), then saves it to the job's temporary path. The angle is loaded
 * from and saved to the filter settings. setupPage shows it as a radio group, and validate reads
 * it back from the checked button. processBitmap uses it, and writeImage calls processBitmap
 * between loading and saving.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import base.settings.SettingsStore;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.ViewUtils;

public class RotateFilter extends ImageSaveTask {

	private int rotateAngle;
	private Paint paint;

	@Override
	public void loadSettings(SettingsStore.FilterValues params) {
		rotateAngle = params.getInt("RotateAngle", -90);
	}

	public RotateFilter(Context context, String category, String keyName) {
		super(context, category, keyName);
		// Filtered, anti-aliased drawing smooths the pixels when the bitmap is drawn through the
		// rotated canvas.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		this.paint = paint;
	}

	@Override
	public void saveSettings(SettingsStore.FilterValues params) {
		params.putInt("RotateAngle", rotateAngle);
	}

	@Override
	public void setupPage(BasePage page, final Context context) {
		final RadioGroup mainGroup = new RadioGroup(context);
		// prepare and validate are linked by these ids: the group is found by 999 and the
		// angle is read from buttons 1000 to 4000.
		mainGroup.setId(999);
		mainGroup.setOrientation(LinearLayout.HORIZONTAL);
		RadioGroup.LayoutParams layoutParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1f);
		RadioButton n90 = ViewUtils.newStartCenteredCompatView(context);
		n90.setId(1000);
		n90.setText("-90\u00b0");
		mainGroup.addView(n90, layoutParam);
		RadioButton p90 = ViewUtils.newStartCenteredCompatView(context);
		p90.setId(2000);
		p90.setText("+90\u00b0");
		mainGroup.addView(p90, layoutParam);
		RadioButton p180 = ViewUtils.newStartCenteredCompatView(context);
		p180.setId(3000);
		p180.setText("180\u00b0");
		mainGroup.addView(p180, layoutParam);
		RadioButton off = ViewUtils.newStartCenteredCompatView(context);
		off.setId(4000);
		off.setText("EXIF");
		mainGroup.addView(off, layoutParam);

		// set prefered angle
		if (rotateAngle == -90)
			mainGroup.check(1000);
		else if (rotateAngle == 90)
			mainGroup.check(2000);
		else if (rotateAngle == 180)
			mainGroup.check(3000);
		else if (rotateAngle == 0)
			mainGroup.check(4000);
		else {
			// A stored angle outside the four choices is replaced by -90 and that button is
			// checked.
			rotateAngle = -90;
			mainGroup.check(1000);
		}

		// put the group on the page
		page.bindView(mainGroup);
	}

	@Override
	protected boolean writeImage(Context context, ImageJob item) {
		Bitmap input = loadBitmap(context, item, getMaxPixels());
		if (input == null)
			return false;

		// do the transform
		Bitmap tmp = processBitmap(item, input);
		// The input is recycled as soon as the rotated copy exists, so only the output is held
		// during the save; the finally block recycles the output whether saving succeeds or fails.
		BitmapUtils.recycle(input);
		if (tmp == null)
			return false;

		// Save
		try {
			LBitmapCodec.saveBitmap(tmp, item.tempPath, item.options.format, item.options.quality, item.options.backgroundColor, item.options.extras);
		} catch (LException e) {
			e.printStackTrace();
			setErrorMessage(getString(254) + ": #1");
			return false;
		} finally {
			BitmapUtils.recycle(tmp);
		}
		return true;
	}

	@Override
	public String validate(BasePage page) {
		RadioGroup mainGroup = (RadioGroup) page.findView(0).findViewById(999);
		int idx = mainGroup.getCheckedRadioButtonId();
		if (idx == 1000)
			rotateAngle = -90;
		else if (idx == 2000)
			rotateAngle = 90;
		else if (idx == 3000)
			rotateAngle = 180;
		else if (idx == 4000)
			rotateAngle = 0;
		else {
			// With no button checked, the angle becomes 0 and the non-null string reports failure;
			// null means the choice is accepted.
			rotateAngle = 0;
			return "ERROR";
		}
		return null;
	}

	@Override
	protected Bitmap processBitmap(ImageJob item, Bitmap input) {
		item.outputWidth = input.getWidth();
		item.outputHeight = input.getHeight();
		// Quarter turns swap width and height; e.g. a 400x300 input at -90 or 90 gives a 300x400
		// output, while 180 and 0 keep 400x300.
		int fullOutputWidth = rotateAngle == -90 || rotateAngle == 90 ? item.outputHeight : item.outputWidth;
		int fullOutputHeight = rotateAngle == -90 || rotateAngle == 90 ? item.outputWidth : item.outputHeight;

		// construct a new target bitmap
		Bitmap output;
		try {
			output = BitmapUtils.createBitmap(fullOutputWidth, fullOutputHeight, input.getConfig());
		} catch (LException e) {
			// Out-of-memory and other allocation failures set different error messages, and
			// returning null makes writeImage fail.
			if (e instanceof LOutOfMemoryException)
				setErrorMessage(getString(24));
			else
				setErrorMessage(getString(39));
			return null;
		}

		// do the processing
		Canvas c = new Canvas(output);
		// Each translate moves the origin so the rotated image lands inside the output. For -90
		// with a 400x300 input, the origin moves to (0, 400) in the 300x400 output, and input
		// point (x, y) maps to (y, 400 - x), so x in 0..400 fills the full height.
		if (rotateAngle == -90) {
			c.translate(0, item.outputWidth);
			c.rotate(rotateAngle, 0, 0);
		} else if (rotateAngle == 90) {
			c.translate(item.outputHeight, 0);
			c.rotate(rotateAngle, 0, 0);
		} else if (rotateAngle == 180) {
			c.translate(item.outputWidth, item.outputHeight);
			c.rotate(rotateAngle, 0, 0);
		}
		BitmapUtils.drawBitmap(c, input, 0, 0, paint, rotateAngle % 90 != 0);

		// release the bitmap canvas
		BitmapUtils.releaseCanvas(c);

		// and finally set result
		item.outputWidth = output.getWidth();
		item.outputHeight = output.getHeight();
		return output;
	}

}
