/*
 * Saves each picture resized by one of seven modes: a fixed width, a fixed height, a
 * width-by-height box, the long side, the short side, a long-by-short box, or a percentage.
 * setupPage builds one input row with three stacked variants (two fields, one field, a percent
 * field), and refreshControls shows the variant for the current mode. readControls copies the
 * visible fields back into per-mode fields, which saveSettings and loadSettings persist under the
 * mode's name. validate reads the controls and returns an error message or null before any image
 * is processed. writeImage calls createBitmap, which decodes a sampled bitmap, resizes it to the
 * computed target, and then applies the EXIF orientation, swapping the job's source dimensions
 * when that orientation transposes the image.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;

import app.filesaver.Template;
import app.metadata.ImageOrientation;
import app.res.LocaleManager;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

public class ResizeOperation extends ImageSaveTask {
	/**
	 * Current mode, one of the RESIZE_ constants; it selects which fields readControls, validate
	 * and decodeToTarget use.
	 */
	private int resizeMode;
	
	/**
	 * Target for the single-field width and height modes; they share one edit box but keep
	 * separate values, so switching modes restores each one.
	 */
	private int sizeWidth;
	private int sizeHeight;
	/**
	 * Width and height for the box mode; they are kept apart from sizeWidth/sizeHeight even though
	 * the box mode reuses the width/height edits of the long-and-short mode.
	 */
	private int sizeWidth2;
	private int sizeHeight2;
	private boolean keepAspectRatio;
	/**
	 * Single-field targets for the long-side and short-side modes.
	 */
	private int axisLong;
	private int axisShort;
	/**
	 * Long and short side for the long-and-short mode, which reuses the WIDTH/HEIGHT edits and has
	 * its own aspect-ratio flag.
	 */
	private int axisLong2;
	private int axisShort2;
	private boolean axisKeepAspectRatio;
	/**
	 * Percent for RESIZE_PERCENT; validate accepts only 1..100.
	 */
	private int ratio;
	/**
	 * When set, a side already smaller than its target is left as is; it is ignored in percent
	 * mode, whose checkbox is hidden.
	 */
	private boolean noEnlargement;
	
	/**
	 * Templates are built once and filled with setValue just before each render, so values from an
	 * earlier call stay until they are overwritten.
	 */
	private final Template tooLargeTemplate;
	private final Template missingValueTemplate;
	private final Template maxPixelsTemplate;
	
	/**
	 * Loads the three message templates from localized strings; tooLarge is filled with width,
	 * height, pixels and maxPixels, missingValue with name, and maxPixels with maxPixels and
	 * currentPixels.
	 */
	public ResizeOperation(Context context, String tag, String name) {
		super(context, tag, name);
		this.maxPixelsTemplate = new Template(LocaleManager.getString2(context, 261));
		this.tooLargeTemplate = new Template(LocaleManager.getString2(context, 256));
		this.missingValueTemplate = new Template(LocaleManager.getString2(context, 255));
	}
	
	/**
	 * Copies only the active mode's edits into fields and leaves the other modes' fields
	 * unchanged. Unparsable or empty text becomes 0, which validate reports because it rejects
	 * values <= 0. noEnlargement is read in every mode.
	 */
	private void readControls(BasePage page) {
		View view = page.findView(PAGE_VIEW);
		CheckBox keepAspectRatioCheck = (CheckBox)page.findView(KEEP_ASPECT_RATIO_ID);
		CheckBox noEnlargementCheck = (CheckBox)page.findView(NO_ENLARGEMENT_ID);
		
		// The four single-value modes share SINGLE_EDIT_ID, so which field gets the number depends
		// only on resizeMode.
		if(resizeMode == RESIZE_WIDTH) {
			EditText widthEdit = (EditText)view.findViewById(SINGLE_EDIT_ID);
			sizeWidth = ViewUtils.parseIntOrDefault(widthEdit, 0);
		} else if(resizeMode == RESIZE_HEIGHT) {
			EditText heightEdit = (EditText)view.findViewById(SINGLE_EDIT_ID);
			sizeHeight = ViewUtils.parseIntOrDefault(heightEdit, 0);
		} else if(resizeMode == RESIZE_LONG_SIDE) {
			EditText axisLongEdit = (EditText)view.findViewById(SINGLE_EDIT_ID);
			axisLong = ViewUtils.parseIntOrDefault(axisLongEdit, 0);
		} else if(resizeMode == RESIZE_SHORT_SIDE) {
			EditText axisShortEdit = (EditText)view.findViewById(SINGLE_EDIT_ID);
			axisShort = ViewUtils.parseIntOrDefault(axisShortEdit, 0);
		} else if(resizeMode == RESIZE_LONG_AND_SHORT_SIDE) {
			EditText axisLongEdit = (EditText)view.findViewById(WIDTH_EDIT_ID);
			axisLong2 = ViewUtils.parseIntOrDefault(axisLongEdit, 0);
			EditText axisShortEdit = (EditText)view.findViewById(HEIGHT_EDIT_ID);
			axisShort2 = ViewUtils.parseIntOrDefault(axisShortEdit, 0);
			axisKeepAspectRatio = keepAspectRatioCheck.isChecked();
		} else if(resizeMode == RESIZE_PERCENT) {
			EditText ratioEdit = (EditText)view.findViewById(PERCENT_EDIT_ID);
			ratio = ViewUtils.parseIntOrDefault(ratioEdit, 0);
		} else {
			EditText widthEdit = (EditText)view.findViewById(WIDTH_EDIT_ID);
			sizeWidth2 = ViewUtils.parseIntOrDefault(widthEdit, 0);
			EditText heightEdit = (EditText)view.findViewById(HEIGHT_EDIT_ID);
			sizeHeight2 = ViewUtils.parseIntOrDefault(heightEdit, 0);
			keepAspectRatio = keepAspectRatioCheck.isChecked();
		}
		
		noEnlargement = noEnlargementCheck.isChecked();
	}

	/**
	 * Reverse of readControls: writes the active mode's stored values and hints into the shared
	 * edits, shows the matching variant, and toggles both checkboxes. Because the edits are
	 * shared, values typed in the old mode must be read before this runs, or they are overwritten.
	 */
	private void refreshControls(BasePage page) {
		LinearLayout layout = (LinearLayout)page.findView(PAGE_VIEW);
		// The frame is child 0 of the PAGE_VIEW row, and its children follow the order setupPage
		// adds them: 0 = two fields, 1 = single field, 2 = percent. currentIndex relies on that
		// order.
		FrameLayout frame = (FrameLayout)layout.getChildAt(0);
		int currentIndex;
		CheckBox keepAspectRatioCheck = (CheckBox)page.findView(KEEP_ASPECT_RATIO_ID);
		CheckBox noEnlargementCheck = (CheckBox)page.findView(NO_ENLARGEMENT_ID);
		
		if(resizeMode == RESIZE_WIDTH) {
			currentIndex = 1;
			EditText widthEdit = (EditText)frame.findViewById(SINGLE_EDIT_ID);
			widthEdit.setText(Integer.toString(sizeWidth));
			// Posting the cursor move places the caret after the digits just set by setText.
			ViewUtils.moveCursorToEndPosted(widthEdit);
			TextInputLayout inputLayout = (TextInputLayout)frame.findViewById(SINGLE_INPUT_ID);
			inputLayout.setHint(LocaleManager.getString2(inputLayout.getContext(), 98));
		} else if(resizeMode == RESIZE_HEIGHT) {
			currentIndex = 1;
			EditText heightEdit = (EditText)frame.findViewById(SINGLE_EDIT_ID);
			heightEdit.setText(Integer.toString(sizeHeight));
			ViewUtils.moveCursorToEndPosted(heightEdit);
			TextInputLayout inputLayout = (TextInputLayout)frame.findViewById(SINGLE_INPUT_ID);
			inputLayout.setHint(LocaleManager.getString2(inputLayout.getContext(), 99));
		} else if(resizeMode == RESIZE_LONG_SIDE) {
			currentIndex = 1;
			EditText axisLongEdit = (EditText)frame.findViewById(SINGLE_EDIT_ID);
			axisLongEdit.setText(Integer.toString(axisLong));
			ViewUtils.moveCursorToEndPosted(axisLongEdit);
			TextInputLayout inputLayout = (TextInputLayout)frame.findViewById(SINGLE_INPUT_ID);
			inputLayout.setHint(LocaleManager.getString2(inputLayout.getContext(), 100));
		} else if(resizeMode == RESIZE_SHORT_SIDE) {
			currentIndex = 1;
			EditText axisShortEdit = (EditText)frame.findViewById(SINGLE_EDIT_ID);
			axisShortEdit.setText(Integer.toString(axisShort));
			ViewUtils.moveCursorToEndPosted(axisShortEdit);
			TextInputLayout inputLayout = (TextInputLayout)frame.findViewById(SINGLE_INPUT_ID);
			inputLayout.setHint(LocaleManager.getString2(inputLayout.getContext(), 101));
		} else if(resizeMode == RESIZE_LONG_AND_SHORT_SIDE) {
			currentIndex = 0;
			EditText axisLongEdit = (EditText)frame.findViewById(WIDTH_EDIT_ID);
			axisLongEdit.setText(Integer.toString(axisLong2));
			ViewUtils.moveCursorToEndPosted(axisLongEdit);
			TextInputLayout axisLongInputLayout = (TextInputLayout)frame.findViewById(WIDTH_INPUT_ID);
			axisLongInputLayout.setHint(LocaleManager.getString2(axisLongInputLayout.getContext(), 100));
			EditText axisShortEdit = (EditText)frame.findViewById(HEIGHT_EDIT_ID);
			axisShortEdit.setText(Integer.toString(axisShort2));
			ViewUtils.moveCursorToEndPosted(axisShortEdit);
			TextInputLayout axisShortInputLayout = (TextInputLayout)frame.findViewById(HEIGHT_INPUT_ID);
			axisShortInputLayout.setHint(LocaleManager.getString2(axisShortInputLayout.getContext(), 101));
			keepAspectRatioCheck.setChecked(axisKeepAspectRatio);
		} else if(resizeMode == RESIZE_PERCENT) {
			currentIndex = 2;
			EditText ratioEdit = (EditText)frame.findViewById(PERCENT_EDIT_ID);
			ratioEdit.setText(Integer.toString(ratio));
			ViewUtils.moveCursorToEndPosted(ratioEdit);
			TextInputLayout ratioInputLayout = (TextInputLayout)frame.findViewById(PERCENT_INPUT_ID);
			ratioInputLayout.setHint(LocaleManager.getString2(ratioInputLayout.getContext(), 147));
		} else {
			currentIndex = 0;
			EditText widthEdit = (EditText)frame.findViewById(WIDTH_EDIT_ID);
			widthEdit.setText(Integer.toString(sizeWidth2));
			ViewUtils.moveCursorToEndPosted(widthEdit);
			TextInputLayout widthInputLayout = (TextInputLayout)frame.findViewById(WIDTH_INPUT_ID);
			widthInputLayout.setHint(LocaleManager.getString2(widthInputLayout.getContext(), 98));
			EditText heightEdit = (EditText)frame.findViewById(HEIGHT_EDIT_ID);
			heightEdit.setText(Integer.toString(sizeHeight2));
			ViewUtils.moveCursorToEndPosted(heightEdit);
			TextInputLayout heightInputLayout = (TextInputLayout)frame.findViewById(HEIGHT_INPUT_ID);
			heightInputLayout.setHint(LocaleManager.getString2(heightInputLayout.getContext(), 99));
			keepAspectRatioCheck.setChecked(keepAspectRatio);
		}
		
		// Hides every variant but currentIndex, so only one input group occupies the frame at a
		// time.
		int count = frame.getChildCount();
		for(int index = 0; index < count; index++) {
			View child = frame.getChildAt(index);
			child.setVisibility((index == currentIndex) ? View.VISIBLE : View.GONE);
		}
		
		// Only the two box modes use the aspect-ratio flag; the single-side modes always scale
		// proportionally.
		keepAspectRatioCheck.setVisibility((resizeMode == RESIZE_SIZE || resizeMode == RESIZE_LONG_AND_SHORT_SIDE) ? View.VISIBLE : View.GONE);
		
		noEnlargementCheck.setChecked(noEnlargement);
		noEnlargementCheck.setVisibility((resizeMode == RESIZE_PERCENT) ? View.GONE : View.VISIBLE);
		
		// Refreshes the pixel info line for the newly shown mode.
		updateInfo(page);
	}
	
	/**
	 * In the two box modes, shows the live pixel count of the typed width x height against
	 * getMaxPixels and flags it when it exceeds the limit; other modes clear the line. It reads
	 * the edits directly rather than the fields, so it reflects unsaved typing.
	 */
	@Override
	public void updateInfo(BasePage page) {
        if(resizeMode == RESIZE_SIZE || resizeMode == RESIZE_LONG_AND_SHORT_SIDE) {
			View view = page.findView(PAGE_VIEW);
			EditText widthEdit = (EditText)view.findViewById(WIDTH_EDIT_ID);
			int width = ViewUtils.parseIntOrDefault(widthEdit, 0);
			EditText heightEdit = (EditText)view.findViewById(HEIGHT_EDIT_ID);
			int height = ViewUtils.parseIntOrDefault(heightEdit, 0);
			// The product is taken in long because two five-digit values, e.g. 99999 x 99999
			// (about 1e10), overflow int.
			long pixels = (long)width * height;
			long maxPixels = this.getMaxPixels();
			maxPixelsTemplate.setValue("maxPixels", this.formatMegapixels(maxPixels));
			maxPixelsTemplate.setValue("currentPixels", this.formatMegapixels(pixels));
			page.display(maxPixelsTemplate.render(), (pixels > maxPixels));
        } else {
            page.display("", false);
        }
    }

	/**
	 * Percent mode decodes, scales and then rotates; every other mode goes through
	 * decodeWithSampling, which computes its target before decoding pixels. Both return null with
	 * an error message set on failure.
	 */
	protected Bitmap createBitmap(Context context, ImageJob imageJob) {
		Bitmap bitmap;
		if(this.resizeMode == RESIZE_PERCENT) {
			bitmap = this.decodeRotated(context, imageJob);
		} else {
			bitmap = this.decodeWithSampling(context, imageJob);
		}
		return bitmap;
	}
	
	@Override
	protected Bitmap processBitmap(ImageJob imageJob, Bitmap bitmap) {
		return null;
	}

	/**
	 * Writes every mode's values, not only the active one's, so each mode's last entry survives a
	 * restart. The mode is stored by its name from modeName.
	 */
	@Override
	public void saveSettings(SettingsStore.FilterValues filterValues) {
		filterValues.putString("ResizeMode", modeName(resizeMode));
		filterValues.putInt("ResizeSizeWidth", sizeWidth);
		filterValues.putInt("ResizeSizeHeight", sizeHeight);
		filterValues.putInt("ResizeSizeWidth2", sizeWidth2);
		filterValues.putInt("ResizeSizeHeight2", sizeHeight2);
		filterValues.putBoolean("ResizeSizeKeepAspectRatio", keepAspectRatio);
		filterValues.putInt("ResizeAxisLong", axisLong);
		filterValues.putInt("ResizeAxisShort", axisShort);
		filterValues.putInt("ResizeAxisLong2", axisLong2);
		filterValues.putInt("ResizeAxisShort2", axisShort2);
		filterValues.putBoolean("ResizeAxisKeepAspectRatio", axisKeepAspectRatio);
		filterValues.putInt("ResizeRatio", ratio);
		filterValues.putBoolean("ResizeNoEnlargement", noEnlargement);
	}

	/**
	 * Defaults used when nothing is stored: box mode, 500 for every side value, 50 percent, and
	 * both checkboxes on. An unknown mode name falls back to box mode through modeFromName.
	 */
	@Override
	public void loadSettings(SettingsStore.FilterValues filterValues) {
		resizeMode = modeFromName(filterValues.getString("ResizeMode", "Size"));
		sizeWidth = filterValues.getInt("ResizeSizeWidth", 500);
		sizeHeight = filterValues.getInt("ResizeSizeHeight", 500);
		sizeWidth2 = filterValues.getInt("ResizeSizeWidth2", 500);
		sizeHeight2 = filterValues.getInt("ResizeSizeHeight2", 500);
		keepAspectRatio = filterValues.getBoolean("ResizeSizeKeepAspectRatio", true);
		axisLong = filterValues.getInt("ResizeAxisLong", 500);
		axisShort = filterValues.getInt("ResizeAxisShort", 500);
		axisLong2 = filterValues.getInt("ResizeAxisLong2", 500);
		axisShort2 = filterValues.getInt("ResizeAxisShort2", 500);
		axisKeepAspectRatio = filterValues.getBoolean("ResizeAxisKeepAspectRatio", true);
		ratio = filterValues.getInt("ResizeRatio", 50);
		noEnlargement = filterValues.getBoolean("ResizeNoEnlargement", true);
	}

	/**
	 * Scales by percent first, then applies the EXIF orientation. Percent scaling is the same for
	 * both axes, so the target needs no swapping before rotation.
	 */
	private Bitmap decodeRotated(Context context, ImageJob imageJob) {
		Bitmap target = this.decodeByPercent(context, imageJob);
		if(target == null) {
			return null;
		}
		
		Bitmap bitmap;
		int orientation = this.getExif().getOrientation();
		if(ImageOrientation.hasNonDefaultOrientation(orientation)) {
			// The unrotated bitmap is recycled in the finally block whether or not rotation
			// succeeds.
			try {
				bitmap = BitmapUtils.applyOrientation(target, orientation);
			} catch (LException e) {
				e.printStackTrace();
				this.setErrorMessage(e.toString());
				return null;
			} finally {
				BitmapUtils.recycle(target);
			}
			
			// After a 90 or 270 degree turn, the job's source dimensions are swapped so they
			// describe the picture as displayed, e.g. 4000x3000 becomes 3000x4000.
			if(ImageOrientation.isTransposed(orientation)) {
				int temp = imageJob.sourceWidth;
				imageJob.sourceWidth = imageJob.sourceHeight;
				imageJob.sourceHeight = temp;
			}
		} else {
			bitmap = target;
		}
		
		return bitmap;
	}
	
	/**
	 * Inverse of modeName; any unrecognized string, including a stored "Size", yields RESIZE_SIZE.
	 */
	private int modeFromName(String name) {
		if(name.equals("Width")) {
			return RESIZE_WIDTH;
		} else if(name.equals("Height")) {
			return RESIZE_HEIGHT;
		} else if(name.equals("Long")) {
			return RESIZE_LONG_SIDE;
		} else if(name.equals("Short")) {
			return RESIZE_SHORT_SIDE;
		} else if(name.equals("Axis")) {
			return RESIZE_LONG_AND_SHORT_SIDE;
		} else if(name.equals("Ratio")) {
			return RESIZE_PERCENT;
		} else {
			return RESIZE_SIZE;
		}
	}

	/**
	 * Labels for the mode picker; the box modes join two labels with " x ".
	 */
	private String modeLabel(Context context, int mode) {
		if(mode == RESIZE_WIDTH) {
			return LocaleManager.getString2(context, 98);
		} else if(mode == RESIZE_HEIGHT) {
			return LocaleManager.getString2(context, 99);
		} else if(mode == RESIZE_LONG_SIDE) {
			return LocaleManager.getString2(context, 100);
		} else if(mode == RESIZE_SHORT_SIDE) {
			return LocaleManager.getString2(context, 101);
		} else if(mode == RESIZE_LONG_AND_SHORT_SIDE) {
			return LocaleManager.getString2(context, 100) + " x " + LocaleManager.getString2(context, 101);
		} else if(mode == RESIZE_PERCENT) {
			return LocaleManager.getString2(context, 147);
		} else {
			return LocaleManager.getString2(context, 98) + " x " + LocaleManager.getString2(context, 99);
		}
	}

	/**
	 * Decodes and resizes before rotating. When the orientation transposes, decodeToTarget is told
	 * to swap width and height targets so the rotated result has the requested dimensions.
	 */
	private Bitmap decodeWithSampling(Context context, ImageJob imageJob) {
		Bitmap bitmap;
		int orientation = this.getExif().getOrientation();
		if(ImageOrientation.hasNonDefaultOrientation(orientation)) {
			boolean transposed = ImageOrientation.isTransposed(orientation);
			Bitmap dest = this.decodeToTarget(context, imageJob, transposed);
			if(dest == null) {
				return null;
			}
			
			try {
				bitmap = BitmapUtils.applyOrientation(dest, orientation);
			} catch (LException e) {
				e.printStackTrace();
				this.setErrorMessage(e.toString());
				return null;
			} finally {
				BitmapUtils.recycle(dest);
			}
			
			// The swap happens after rotation succeeds, so on failure the job keeps the decoded,
			// unrotated dimensions.
			if(transposed) {
				int temp = imageJob.sourceWidth;
				imageJob.sourceWidth = imageJob.sourceHeight;
				imageJob.sourceHeight = temp;
			}
		} else {
			bitmap = this.decodeToTarget(context, imageJob, false);
		}
		return bitmap;
	}
	
	/**
	 * Records the final bitmap size in the job, encodes it to tempPath with the job's format
	 * options, and recycles the bitmap after either outcome. A null bitmap means the decode
	 * helpers have already set an error message.
	 */
	@Override
	protected boolean writeImage(Context context, ImageJob imageJob) {
		Bitmap bitmap = this.createBitmap(context, imageJob);
		if(bitmap == null) {
			return false;
		}
		
		imageJob.outputWidth = bitmap.getWidth();
		imageJob.outputHeight = bitmap.getHeight();
		
		try {
			LBitmapCodec.saveBitmap(bitmap, imageJob.tempPath, imageJob.options.format, imageJob.options.quality, imageJob.options.backgroundColor, imageJob.options.extras);
		} catch (LException e) {
			e.printStackTrace();
			// The encoder's own message is replaced by a generic localized one with a fixed
			// suffix.
			this.setErrorMessage(getString(254) + ": #1");
			return false;
		} finally {
			BitmapUtils.recycle(bitmap);
		}
		
		return true;
	}

	/**
	 * Lists the seven modes in picker order and preselects the current one. currentIndex stays -1
	 * only if resizeMode is none of them.
	 */
	private void showModePicker(final BasePage page, BaseActivity activity) {
		MessageDialog messageDialog = new MessageDialog(activity);
		messageDialog.setTitleAndMessage(null, null);
		messageDialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
		int[] modes = new int[] {RESIZE_WIDTH, RESIZE_HEIGHT, RESIZE_SIZE, RESIZE_LONG_SIDE, RESIZE_SHORT_SIDE, RESIZE_LONG_AND_SHORT_SIDE, RESIZE_PERCENT};
		ArrayList<MessageDialog.ChoiceItem> itemList = new ArrayList<MessageDialog.ChoiceItem>();
		int currentIndex = -1;
		for(int index = 0; index < modes.length; index++) {
			itemList.add(new MessageDialog.ChoiceItem(modeLabel(activity, modes[index])));
			if(modes[index] == resizeMode) {
				currentIndex = index;
			}
		}
		messageDialog.setItemList(itemList, currentIndex);
		messageDialog.setChoiceListener(new MessageDialog.ChoiceListener() {
			@Override
			public void onChoiceSelected(MessageDialog messageDialog, int i) {
				// Choosing an item closes the dialog and switches the mode; refreshControls then
				// reloads the edits with the new mode's stored values.
				messageDialog.dismiss3();
				
				resizeMode = modes[i];
				refreshControls(page);
			}
		});
		// The single button only closes the dialog and leaves the mode unchanged.
		messageDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog messageDialog, int i) {
				messageDialog.dismiss3();
			}
		});
		messageDialog.show();
	}
	
	/**
	 * Builds the page. The header row holds a frame with three stacked input groups plus a menu
	 * button, followed by the two checkboxes. The order of the three bindView calls lines up with
	 * PAGE_VIEW, KEEP_ASPECT_RATIO_ID and NO_ENLARGEMENT_ID (0, 1, 2), and the frame's child order
	 * lines up with the indexes in refreshControls.
	 */
	@Override
	public void setupPage(final BasePage page, final Context context) {
		LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		inputLayoutParams.weight = 1f;
		
		FrameLayout frameLayout = new FrameLayout(context);
		
		LinearLayout linearLayout2 = new LinearLayout(context);
		linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
		frameLayout.addView(linearLayout2);
		
		// Five digits limit side values to 99999; TYPE_CLASS_NUMBER admits no sign, so only an
		// empty field yields 0.
		InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(5)};
		
		EditText widthEdit = ViewUtils.newTextInputEditText(context);
		widthEdit.setId(WIDTH_EDIT_ID);
		widthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		widthEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		widthEdit.setFilters(filters);
		LinearLayout widthInputLayout = ViewUtils.newTextInputLayout(context);
		widthInputLayout.setId(WIDTH_INPUT_ID);
		widthInputLayout.addView(widthEdit);
		linearLayout2.addView(widthInputLayout, inputLayoutParams);
		
		TextView separatorView = ViewUtils.newStartAlignedTextView(context);
		separatorView.setText("x");
		linearLayout2.addView(separatorView);
		
		EditText heightEdit = ViewUtils.newTextInputEditText(context);
		heightEdit.setId(HEIGHT_EDIT_ID);
		heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		heightEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		heightEdit.setFilters(filters);
		LinearLayout heightInputLayout = ViewUtils.newTextInputLayout(context);
		heightInputLayout.setId(HEIGHT_INPUT_ID);
		heightInputLayout.addView(heightEdit);
		linearLayout2.addView(heightInputLayout, inputLayoutParams);
		
		// Only the two-field edits get this watcher, because updateInfo shows pixel counts only
		// for the box modes that use them.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				updateInfo(page);
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			}
		};
		widthEdit.addTextChangedListener(textWatcher);
		heightEdit.addTextChangedListener(textWatcher);
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		frameLayout.addView(linearLayout);
		
		EditText singleEdit = ViewUtils.newTextInputEditText(context);
		singleEdit.setId(SINGLE_EDIT_ID);
		singleEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		singleEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		singleEdit.setFilters(filters);
		LinearLayout singleInputLayout = ViewUtils.newTextInputLayout(context);
		singleInputLayout.setId(SINGLE_INPUT_ID);
		singleInputLayout.addView(singleEdit);
		linearLayout.addView(singleInputLayout, inputLayoutParams);
		
		// An empty view with the same weight as the single field keeps that field at half the row
		// width.
		TextView axisPlaceholderView = new TextView(context);
		linearLayout.addView(axisPlaceholderView, inputLayoutParams);

		LinearLayout linearLayout3 = new LinearLayout(context);
		linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout3.setGravity(Gravity.CENTER_VERTICAL);
		frameLayout.addView(linearLayout3);

		EditText percentEdit = ViewUtils.newTextInputEditText(context);
		percentEdit.setId(PERCENT_EDIT_ID);
		percentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		percentEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		percentEdit.setMinEms(6);
		// Three digits allow up to 999, but validate reports any ratio outside 1..100.
		percentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
		LinearLayout percentInputLayout = ViewUtils.newTextInputLayout(context);
		percentInputLayout.setId(PERCENT_INPUT_ID);
		percentInputLayout.addView(percentEdit);
		linearLayout3.addView(percentInputLayout, inputLayoutParams);

		TextView percentView = ViewUtils.newStartAlignedTextView(context);
		percentView.setText("%");
		linearLayout3.addView(percentView, inputLayoutParams);
		
		// The menu opens the mode picker; context must be a BaseActivity because of the cast.
		ImageButton menuButton = ViewUtils.newPlainCompatViewH(context);
		menuButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_menu));
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves what the user typed in the current mode before the picker can switch modes
				// and refreshControls overwrites the shared edits.
				readControls(page);
				showModePicker(page, (BaseActivity)context);
			}
		});
		
		LinearLayout headerLayout = new LinearLayout(context);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setGravity(Gravity.CENTER_VERTICAL);
		headerLayout.addView(frameLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		headerLayout.addView(menuButton);
		page.bindView(headerLayout);
		
		CheckBox keepAspectRatioCheck = ViewUtils.newStartCenteredView(context);
		keepAspectRatioCheck.setText(getString(164));
		page.bindView(keepAspectRatioCheck);
		
		CheckBox noEnlargementCheck = ViewUtils.newStartCenteredView(context);
		noEnlargementCheck.setText(getString(657));
		page.bindView(noEnlargementCheck);
		
		// Fills the new controls from the loaded settings and shows the current mode's variant.
		refreshControls(page);
	}
	
	/**
	 * Decodes the source with a sample size derived from maxPixels, then scales it to ratio
	 * percent of the original (unsampled) dimensions. Example: 4000x3000 at 50 percent becomes
	 * 2000x1500 = 3,000,000 pixels; if that is within maxPixels the sampled bitmap is resized to
	 * exactly that, otherwise it is recycled and a too-large error is raised. Failures set an
	 * error message and return null.
	 */
	private Bitmap decodeByPercent(final Context context, final ImageJob imageJob) {
		long maxPixels = this.getMaxPixels();
		BitmapFactory.Options options = BitmapUtils.createOptions(Bitmap.Config.ARGB_8888, true);
		
		try {
			final int[] size = new int[2];
			// The callback records the source dimensions in both the job and size. It sets
			// inSampleSize and clears inJustDecodeBounds, so the decode that follows returns
			// pixels instead of only bounds.
			BitmapUtils.OptionsCallback factory = new BitmapUtils.OptionsCallback() {
				@Override
				public void configure(BitmapFactory.Options options, LBitmapCodec.ImageFormat format) {
					imageJob.sourceWidth = options.outWidth;
					imageJob.sourceHeight = options.outHeight;
					size[0] = imageJob.sourceWidth;
					size[1] = imageJob.sourceHeight;
					options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, maxPixels);
					options.inJustDecodeBounds = false;
				}
			};
			Bitmap bitmap;
			if(imageJob.item.uri != null) {
				bitmap = BitmapUtils.decodeUri(context, imageJob.item.uri, options, true, true, factory);
			} else {
				bitmap = BitmapUtils.decodeFile(imageJob.item.path, options, true, true, factory);
			}
			
			// Integer division floors the result, and Math.max keeps each side at least 1, e.g. a
			// 1-pixel side at 50 percent gives 0 and then 1.
			int width = Math.max(size[0] * ratio / 100, 1);
			int height = Math.max(size[1] * ratio / 100, 1);
			long pixels = (long)width * height;
			
			if(pixels <= maxPixels) {
				bitmap = resizeBitmap(context, bitmap, width, height);
				return bitmap;
			}

			BitmapUtils.recycle(bitmap);
			this.tooLargeTemplate.setValue("width", formatNumber(width));
			this.tooLargeTemplate.setValue("height", formatNumber(height));
			this.tooLargeTemplate.setValue("pixels", formatResolution(width, height));
			this.tooLargeTemplate.setValue("maxPixels", this.formatMegapixels(maxPixels));
			// This LException is caught by the last catch below, which turns the rendered message
			// into the error message.
			throw new LException(this.tooLargeTemplate.render());
		} catch (LFileNotFoundException e) {
			this.setErrorMessage(getString(20));
		} catch (LFileDecodeException e) {
			this.setErrorMessage(getString(21));
		} catch (LOutOfMemoryException e) {
			this.setErrorMessage(getString(24));
		} catch (LException e) {
			e.printStackTrace();
			this.setErrorMessage(e.toString());
		}
		return null;
	}

	/**
	 * Reads the controls and returns the first problem found as a message, or null when the active
	 * mode's values can be used. Single-value modes only need a positive number; percent must be
	 * 1..100; the box modes also reject a product above getMaxPixels. updateInfo is called before
	 * those returns so the info line matches what is being rejected.
	 */
	@Override
	public String validate(BasePage page) {
		this.readControls(page);
		
		if(resizeMode == RESIZE_WIDTH) {
			if(sizeWidth <= 0) {
				this.missingValueTemplate.setValue("name", getString(98));
				return this.missingValueTemplate.render();
			}
		} else if(resizeMode == RESIZE_HEIGHT) {
			if(sizeHeight <= 0) {
				this.missingValueTemplate.setValue("name", getString(99));
				return this.missingValueTemplate.render();
			}
		} else if(resizeMode == RESIZE_LONG_SIDE) {
			if(axisLong <= 0) {
				this.missingValueTemplate.setValue("name", getString(100));
				return this.missingValueTemplate.render();
			}
		} else if(resizeMode == RESIZE_SHORT_SIDE) {
			if(axisShort <= 0) {
				this.missingValueTemplate.setValue("name", getString(101));
				return this.missingValueTemplate.render();
			}
		} else if(resizeMode == RESIZE_LONG_AND_SHORT_SIDE) {
			long maxPixels = this.getMaxPixels();
			if(axisLong2 <= 0) {
				updateInfo(page);
				this.missingValueTemplate.setValue("name", getString(100));
				return this.missingValueTemplate.render();
			}
			if(axisShort2 <= 0) {
				updateInfo(page);
				this.missingValueTemplate.setValue("name", getString(101));
				return this.missingValueTemplate.render();
			}
			// Long arithmetic keeps the product exact for values up to 99999 per side.
			long pixels = (long)axisLong2 * axisShort2;
			if(pixels > maxPixels) {
				updateInfo(page);
				this.tooLargeTemplate.setValue("width", formatNumber(axisLong2));
				this.tooLargeTemplate.setValue("height", formatNumber(axisShort2));
				this.tooLargeTemplate.setValue("pixels", formatResolution(axisLong2, axisShort2));
				this.tooLargeTemplate.setValue("maxPixels", this.formatMegapixels(maxPixels));
				return this.tooLargeTemplate.render();
			}
		} else if(resizeMode == RESIZE_PERCENT) {
			// Out-of-range percentages reuse the missing-value message with the percent label.
			if(ratio <= 0 || ratio > 100) {
				this.missingValueTemplate.setValue("name", getString(147));
				return this.missingValueTemplate.render();
			}
		} else {
			long maxPixels = this.getMaxPixels();
			if(sizeWidth2 <= 0) {
				updateInfo(page);
				this.missingValueTemplate.setValue("name", getString(98));
				return this.missingValueTemplate.render();
			}
			if(sizeHeight2 <= 0) {
				updateInfo(page);
				this.missingValueTemplate.setValue("name", getString(99));
				return this.missingValueTemplate.render();
			}
			long pixels = (long)sizeWidth2 * sizeHeight2;
			if(pixels > maxPixels) {
				updateInfo(page);
				this.tooLargeTemplate.setValue("width", formatNumber(sizeWidth2));
				this.tooLargeTemplate.setValue("height", formatNumber(sizeHeight2));
				this.tooLargeTemplate.setValue("pixels", formatResolution(sizeWidth2, sizeHeight2));
				this.tooLargeTemplate.setValue("maxPixels", this.formatMegapixels(maxPixels));
				return this.tooLargeTemplate.render();
			}
		}
		
		return null;
	}

	/**
	 * Returns source unchanged when it already has the requested size. Otherwise BitmapHolder
	 * produces a resized bitmap, and the holder is recycled in every outcome. Callers replace
	 * their reference with the result and do not use the original afterwards.
	 */
	private Bitmap resizeBitmap(Context context, Bitmap source, int width, int height) throws LException {
		if(source.getWidth() != width || source.getHeight() != height) {
			BitmapHolder holder = new BitmapHolder(context);
			holder.setBitmap(source);
			try {
				source = holder.resize(width, height, 1);
			} catch (LException e) {
				e.printStackTrace();
				throw e;
			} finally {
				holder.recycle();
			}
		}
		return source;
	}
	
	/**
	 * Decodes a sampled bitmap and resizes it to a target worked out from the mode and the real
	 * source dimensions, in the decoded image's orientation, swapping the width/height targets
	 * when swapTarget is set. A target side of 0 means it follows from the other side. Returns
	 * null with an error message set on any failure.
	 */
	private Bitmap decodeToTarget(final Context context, final ImageJob imageJob, final boolean swapTarget) {
		final long maxPixels = this.getMaxPixels();
		final int[] target = {0, 0};
		// Only the two box modes honor a checkbox; single-side modes pass false because their
		// missing side is always derived proportionally.
		boolean keepAspectRatio = (resizeMode == RESIZE_SIZE) ? this.keepAspectRatio : (resizeMode == RESIZE_LONG_AND_SHORT_SIDE) ? this.axisKeepAspectRatio : false;
		
		BitmapFactory.Options options = BitmapUtils.createOptions(Bitmap.Config.ARGB_8888, true);
		
		try {
			Bitmap bitmap;
			BitmapUtils.OptionsCallback factory = new BitmapUtils.OptionsCallback() {
				@Override
				public void configure(BitmapFactory.Options options, LBitmapCodec.ImageFormat format) {
					imageJob.sourceWidth = options.outWidth;
					imageJob.sourceHeight = options.outHeight;
					// With swapTarget, a width request is aimed at the decoded height, because
					// that axis becomes the width after the transposing rotation.
					if(resizeMode == RESIZE_WIDTH) {
						if(swapTarget) {
							target[0] = 0;
							target[1] = sizeWidth;
						} else {
							target[0] = sizeWidth;
							target[1] = 0;
						}
					} else if(resizeMode == RESIZE_HEIGHT) {
						if(swapTarget) {
							target[0] = sizeHeight;
							target[1] = 0;
						} else {
							target[0] = 0;
							target[1] = sizeHeight;
						}
					} else if(resizeMode == RESIZE_LONG_SIDE) {
						// The long side is chosen from the decoded dimensions, and the rotation
						// keeps it the long side, so no swap is needed; a square image counts as
						// tall here.
						if(options.outWidth > options.outHeight) {
							target[0] = axisLong;
							target[1] = 0;
						} else {
							target[0] = 0;
							target[1] = axisLong;
						}
					} else if(resizeMode == RESIZE_SHORT_SIDE) {
						// A square image takes the else branch and targets its height.
						if(options.outWidth < options.outHeight) {
							target[0] = axisShort;
							target[1] = 0;
						} else {
							target[0] = 0;
							target[1] = axisShort;
						}
					} else if(resizeMode == RESIZE_LONG_AND_SHORT_SIDE) {
						// The long value goes to the longer decoded axis, e.g. 4000x3000 with long
						// 1000 and short 500 gives a target of 1000x500.
						if(options.outWidth > options.outHeight) {
							target[0] = axisLong2;
							target[1] = axisShort2;
						} else {
							target[0] = axisShort2;
							target[1] = axisLong2;
						}
					} else {
						if(swapTarget) {
							target[0] = sizeHeight2;
							target[1] = sizeWidth2;
						} else {
							target[0] = sizeWidth2;
							target[1] = sizeHeight2;
						}
					}
					// Sampling depends only on the source size and maxPixels; the exact target
					// size comes from the resize steps below.
					options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, maxPixels);
					options.inJustDecodeBounds = false;
				}
			};
			if(imageJob.item.uri != null) {
				bitmap = BitmapUtils.decodeUri(context, imageJob.item.uri, options, true, true, factory);
			} else {
				bitmap = BitmapUtils.decodeFile(imageJob.item.path, options, true, true, factory);
			}
			
			int targetWidth = target[0];
			int targetHeight = target[1];
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			
			// Height-only target: the width is scaled by the same factor, e.g. a 4000x3000 sample
			// to height 600 gives 4000 * 0.2 + 0.5 = 800.5, which is 800.
			if(targetWidth <= 0) {
				// The comparison is made against the sampled bitmap, not the source dimensions.
				if(bitmapHeight < targetHeight && noEnlargement) {
					// keep the original size
				} else {
					int width;
					int height;
					if(bitmapHeight != targetHeight) {
						width = Math.max((int)(bitmapWidth * ((float)targetHeight / bitmapHeight) + 0.5f), 1);
						height = targetHeight;
					} else {
						width = bitmapWidth;
						height = bitmapHeight;
					}
					// Only the single-side paths check maxPixels here; the two-sided targets were
					// already checked in validate.
					long pixels = (long)width * height;
					if(pixels <= maxPixels) {
						bitmap = resizeBitmap(context, bitmap, width, height);
					} else {
						BitmapUtils.recycle(bitmap);
						this.tooLargeTemplate.setValue("width", formatNumber(width));
						this.tooLargeTemplate.setValue("height", formatNumber(height));
						this.tooLargeTemplate.setValue("pixels", formatResolution(width, height));
						this.tooLargeTemplate.setValue("maxPixels", this.formatMegapixels(maxPixels));
						throw new LException(this.tooLargeTemplate.render());
					}
				}
			} else if(targetHeight <= 0) {
				if(bitmapWidth < targetWidth && noEnlargement) {
					// keep the original size
				} else {
					int width;
					int height;
					if(bitmapWidth != targetWidth) {
						width = targetWidth;
						height = Math.max((int)(bitmapHeight * ((float)targetWidth / bitmapWidth) + 0.5f), 1);
					} else {
						width = bitmapWidth;
						height = bitmapHeight;
					}
					long pixels = (long)width * height;
					if(pixels <= maxPixels) {
						bitmap = resizeBitmap(context, bitmap, width, height);
					} else {
						BitmapUtils.recycle(bitmap);
						this.tooLargeTemplate.setValue("width", formatNumber(width));
						this.tooLargeTemplate.setValue("height", formatNumber(height));
						this.tooLargeTemplate.setValue("pixels", formatResolution(width, height));
						this.tooLargeTemplate.setValue("maxPixels", this.formatMegapixels(maxPixels));
						throw new LException(this.tooLargeTemplate.render());
					}
				}
			} else {
				boolean resizeToTarget = false;
				if(noEnlargement) {
					if(keepAspectRatio) {
						if(bitmapWidth >= targetWidth || bitmapHeight >= targetHeight) {
							resizeToTarget = true;
						}
					} else if(bitmapWidth >= targetWidth || bitmapHeight >= targetHeight) {
						// shrink only the side that exceeds the target
						if(bitmapWidth < targetWidth) {
							bitmap = resizeBitmap(context, bitmap, bitmapWidth, targetHeight);
						} else if(bitmapHeight < targetHeight) {
							bitmap = resizeBitmap(context, bitmap, targetWidth, bitmapHeight);
						} else {
							resizeToTarget = true;
						}
					}
				} else {
					resizeToTarget = true;
				}
				
				if(resizeToTarget) {
					int width;
					int height;
					if(bitmapWidth == targetWidth && bitmapHeight == targetHeight) {
						width = bitmapWidth;
						height = bitmapHeight;
					} else {
						// The image is fitted inside the box using the smaller factor: 4000x3000
						// into 1000x1000 gives min(0.25, 0.333) = 0.25 and 1000x750.
						if(keepAspectRatio) {
							float widthRatio = (float)targetWidth / bitmapWidth;
							float heightRatio = (float)targetHeight / bitmapHeight;
							float ratio = Math.min(widthRatio, heightRatio);
							width = (int)(bitmapWidth * ratio + 0.5f);
							if(width < 1) {
								width = 1;
							}
							height = (int)(bitmapHeight * ratio + 0.5f);
							if(height < 1) {
								height = 1;
							}
						} else {
							width = targetWidth;
							height = targetHeight;
						}
					}
					bitmap = resizeBitmap(context, bitmap, width, height);
				}
			}
			
			return bitmap;
		} catch (LFileNotFoundException e) {
			this.setErrorMessage(getString(20));
		} catch (LFileDecodeException e) {
			this.setErrorMessage(getString(21));
		} catch (LOutOfMemoryException e) {
			this.setErrorMessage(getString(24));
		} catch (LException e) {
			e.printStackTrace();
			this.setErrorMessage(e.toString());
		}
		
		return null;
	}

	/**
	 * These names are what saveSettings persists. Renaming one makes previously stored settings load
	 * as "Size".
	 */
	private String modeName(int mode) {
		if(mode == RESIZE_WIDTH) {
			return "Width";
		} else if(mode == RESIZE_HEIGHT) {
			return "Height";
		} else if(mode == RESIZE_LONG_SIDE) {
			return "Long";
		} else if(mode == RESIZE_SHORT_SIDE) {
			return "Short";
		} else if(mode == RESIZE_LONG_AND_SHORT_SIDE) {
			return "Axis";
		} else if(mode == RESIZE_PERCENT) {
			return "Ratio";
		} else {
			return "Size";
		}
	}

	/**
	 * View ids for the edits and their input layouts, used by findViewById within the frame.
	 */
	private static final int WIDTH_EDIT_ID = 1000;
	private static final int WIDTH_INPUT_ID = 1001;
	private static final int HEIGHT_EDIT_ID = 2000;
	private static final int HEIGHT_INPUT_ID = 2001;
	
	private static final int SINGLE_EDIT_ID = 3000;
	private static final int SINGLE_INPUT_ID = 3001;
	
	private static final int PERCENT_EDIT_ID = 4000;
	private static final int PERCENT_INPUT_ID = 4001;
	
	/**
	 * Mode values; they must stay distinct, since every dispatch in this class compares against
	 * them.
	 */
	private static final int RESIZE_SIZE = 2;
	private static final int RESIZE_LONG_AND_SHORT_SIDE = 5;
	private static final int RESIZE_PERCENT = 6;
	
	private static final int RESIZE_WIDTH = 0;
	private static final int RESIZE_HEIGHT = 1;
	private static final int RESIZE_LONG_SIDE = 3;
	private static final int RESIZE_SHORT_SIDE = 4;
	
	/**
	 * Indexes into the page's bound views in setupPage's bindView order: the header row, then the
	 * aspect-ratio and no-enlargement checkboxes.
	 */
	private static final int PAGE_VIEW = 0;
	
	private static final int KEEP_ASPECT_RATIO_ID = 1;
	private static final int NO_ENLARGEMENT_ID = 2;
}
