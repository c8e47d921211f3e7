/*
 * Applies one image filter to a decoded image and writes the result to the job's temporary path.
 * writeImage loads a bitmap capped by getMaxPixels and hands it to processBitmap, which allocates
 * a same-sized output and runs the filter into it. It then saves the output using the job's format
 * options. setupPage adds a title button and a button showing the filter's first parameter choice;
 * tapping the second opens a dialog whose selection changes that parameter, so later processBitmap
 * runs use it.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import app.res.LocaleManager;
import base.settings.SettingsStore.FilterValues;
import app.filter.ChoiceOption;
import app.filter.ImageFilter;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

public class ImageEffectTask extends ImageSaveTask {
	/**
	 * Shared by processBitmap and the options dialog, so a choice made in the dialog changes what
	 * the filter does.
	 */
	private ImageFilter effect;

	public ImageEffectTask(Context context, String str, String str2, ImageFilter[] imageFilterArr) {
		super(context, str, str2);
		// Only the element at index 1 is kept; an array shorter than two throws
		// ArrayIndexOutOfBoundsException.
		this.effect = imageFilterArr[1];
	}

	@Override
	protected boolean writeImage(Context context, app.activity.ImageJob job) {
		Bitmap decodeBitmap = this.loadBitmap(context, job, this.getMaxPixels());
		if (decodeBitmap == null) {
			return false;
		}
		Bitmap transform = this.processBitmap(job, decodeBitmap);
		// The source is recycled before checking the result, so it is freed on both the success
		// and failure paths.
		BitmapUtils.recycle(decodeBitmap);
		if (transform == null) {
			return false;
		}
		try {
			lib.image.bitmap.LBitmapCodec.saveBitmap(transform, job.tempPath, job.options.format, job.options.quality, job.options.backgroundColor, job.options.extras);
		}
		catch (LException e) {
			e.printStackTrace();
			this.setErrorMessage("" + this.getString(254) + ": #1");
			return false;
		}
		finally {
			// Runs whether saving succeeded or threw, so the filtered bitmap is always released.
			BitmapUtils.recycle(transform);
		}
		return true;
	}

	@Override
	public void saveSettings(FilterValues filterValues) {
	}

	@Override
	public String validate(app.activity.BasePage basePage) {
		return null;
	}

	@Override // app.activity.ImageSaveTask
	protected Bitmap processBitmap(app.activity.ImageJob job, Bitmap bitmap) {
		Bitmap result;

		// The job's output size is set before allocation, so it holds the source size even when
		// allocation fails.
		job.outputWidth = bitmap.getWidth();
		job.outputHeight = bitmap.getHeight();
		try {
			result = BitmapUtils.createBitmap(job.outputWidth, job.outputHeight, bitmap.getConfig());
		} catch (LException e) {
			// Out-of-memory gets its own message; any other LException gets a generic one, and
			// null makes writeImage return false.
			if (e instanceof LOutOfMemoryException)
				this.setErrorMessage(this.getString(24));
			else
				this.setErrorMessage(this.getString(39));
			return null;
		}
		this.effect.setSize(bitmap.getWidth(), bitmap.getHeight());
		// Sizing and resetting first makes the filter start from a fresh state for this image's
		// dimensions.
		this.effect.reset();
		this.effect.applyFilter(bitmap, result, false);
		return result;
	}

	private void showOptionsDialog(final BasePage basePage, final BaseActivity baseActivity) {
		final MessageDialog dialog = new MessageDialog(baseActivity);
		dialog.setButtonLabel(1, LocaleManager.getString2(baseActivity, 47));
		// Parameter 0 must be a ChoiceOption, or this cast throws ClassCastException.
		final ChoiceOption choiceOption = (ChoiceOption) this.effect.getParam(0);
		ChoiceOption.ChoiceItem[] items = choiceOption.getItems();
		ArrayList<MessageDialog.ChoiceItem> newchoiceitemlist = new ArrayList<>();
		for(ChoiceOption.ChoiceItem choiceItem : items) {
			newchoiceitemlist.add(new MessageDialog.ChoiceItem(choiceItem.label));
		}
		dialog.setTitleAndMessage(choiceOption.getTitle(), null);
		dialog.setItemList(newchoiceitemlist, choiceOption.getSelectedIndex());
		dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
			@Override
			public void onChoiceSelected(MessageDialog messageDialog, int i) {
				messageDialog.dismiss3();
				Button button = (Button) basePage.findView(1);
				// The option is selected before getCurrentItem is read, so the button shows the
				// new label.
				choiceOption.select(i);
				button.setText(choiceOption.getCurrentItem().label);
			}
		});
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog messageDialog, int i) {
				messageDialog.dismiss3();
			}
		});
		dialog.show();
	}

	@Override // app.activity.ImageSaveTask
	public void setupPage(BasePage basePage, final Context context1) {
		final BasePage basePage1 = basePage;
		final Context context = context1;
		Button button = ViewUtils.newCompatFrameView(context1);
		button.setText(this.effect.getTitle());
		basePage1.bindView(button);
		ChoiceOption choiceOption = (ChoiceOption) this.effect.getParam(0);
		Button button1 = ViewUtils.newCompatFrameView(context1);
		button1.setText(choiceOption.getCurrentItem().label);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The context given to setupPage must be a BaseActivity, or this cast fails on
				// click.
				showOptionsDialog(basePage1, (BaseActivity) context);
			}
		});
		basePage1.bindView(button1);
	}

	/**
	 * Nothing is read here or written in saveSettings, so the chosen option does not go through
	 * FilterValues.
	 */
	@Override
	public void loadSettings(FilterValues filterValues) {
	}
}
