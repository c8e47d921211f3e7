/*
 * Adds one overlay, a text element, a decoded picture or a vector shape, onto each image of a
 * batch save. setupPage builds the option page, and the text dialog, the image picker answered in
 * onActivityResult and the shape popup fill textObject, imageUri or shapeObject. validate copies
 * the form into fields and refuses to go on without an overlay or with bad sizes. In Image mode
 * getSourceName decodes the picture into imageBitmap and cleanup recycles it. writeImage then
 * loads each source, processBitmap redraws it with the overlay placed by anchor and margins, and
 * the result is encoded to the job's temp path.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.drawing.AnchorPosition;
import app.drawing.BlendMode;
import app.drawing.DatePlaceholders;
import app.drawing.ArrowShape;
import app.drawing.ShapeLayer;
import app.drawing.TextElement;
import app.filesaver.Template;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import base.settings.SettingsStore;

/**
 * All options live in fields that validate fills from the form and that processBitmap reads again
 * for each image of the job.
 */
public class ObjectModeEditor extends ImageSaveTask {
	/**
	 * Selected overlay type, "Text", "Image" or "Shape"; loadSettings, setupPage and validate set
	 * it, and getSourceName and processBitmap read it to pick their branch.
	 */
	private String mode;
	private int textSize = 0;
	/**
	 * Text overlay confirmed in the editor dialog; it stays null until the first confirmation, and
	 * validate reports that as an error in Text mode.
	 */
	private TextElement textObject = null;
	/**
	 * Raw text copied from textObject in validate, then set back on it for every image so that
	 * placeholders expand per image.
	 */
	private String text = "";
	/**
	 * Holds the wrap length copied from textObject in validate; it is -1 until then.
	 */
	private int textAlignment = -1;
	private boolean textWrap = false;
	/**
	 * Placeholder values rebuilt for each image from its source name and EXIF data, and cleared
	 * first so values from the previous image don't carry over.
	 */
	private DatePlaceholders placeholders = new DatePlaceholders();
    private int imageWidth = 0;
	private int imageHeight = 0;
	private boolean keepImageAspect = true;
	/**
	 * Picture chosen in the picker; validate rejects Image mode while this is null.
	 */
	private Uri imageUri = null;
	/**
	 * Overlay picture decoded at reduced size by getSourceName; this class owns it and recycles it
	 * before each new decode and in cleanup.
	 */
	private Bitmap imageBitmap = null;
	private int shapeWidth = 0;
	private int shapeHeight = 0;
	private boolean keepShapeAspect = true;
	/**
	 * Shape confirmed in the shape popup; the shape branch of processBitmap uses it without a null
	 * check.
	 */
	private ShapeLayer shapeObject = null;
	private int marginX = 0;
	private int marginY = 0;
    private int alpha = 255;
    private BlendMode blendMode = new BlendMode();
    /**
     * Anchor shared by all three overlay types; processBitmap reads a negative horizontal or
     * vertical value as left or top, a positive one as right or bottom, and zero as centered.
     */
    private AnchorPosition position = new AnchorPosition(false);

	/**
	 * Shared by every draw in processBitmap, so its alpha and blend mode are reset before the base
	 * image is drawn.
	 */
	private Paint paint;

	//---------------------------------------------------------------------------------------------
    public ObjectModeEditor(Context context, String name, String mode) {
        super(context, name, mode);
		// Antialiasing and bitmap filtering smooth the scaled overlay picture, and dithering is
		// off.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
	}

	/**
	 * Returns null on success or an error message. In Image mode it decodes the overlay picture
	 * with a sample size chosen from the target box, so a large photo is not decoded at full
	 * resolution; the other modes need no preparation.
	 */
	@Override
	protected String getSourceName(BasePage page) {
		if("Image".equals(mode)){
			// Recycles any picture left by an earlier call before decoding again.
			imageBitmap = BitmapUtils.recycle(imageBitmap);
			String head = getString(259)
					+" : "+imageUri.toString()+" : ";
			// ARGB_8888 keeps an alpha channel, so transparent parts of the picture stay
			// transparent when it is drawn.
			BitmapFactory.Options options = BitmapUtils.createOptions(Bitmap.Config.ARGB_8888, true);
			try {
				imageBitmap = BitmapUtils.decodeUri(page.getContext(), imageUri, options, true, false, new BitmapUtils.OptionsCallback() {
					@Override
					public void configure(BitmapFactory.Options options, LBitmapCodec.ImageFormat format) {
						// Runs with the source bounds already read into outWidth and outHeight,
						// and picks a power-of-two inSampleSize.
						if(keepImageAspect){
							int w = options.outWidth;
							int h = options.outHeight;
							int ll = 1;
							int l = imageWidth * 2;
							int hl = imageHeight * 2;
							// Doubles the sample size until both decoded sides fall below twice
							// the target box. For a 4000x3000 source and a 120x90 box the limits
							// are 240 and 180, so the loop stops at 32 and decodes about 125x93,
							// which keeps at least the box size on one side. Needs imageWidth and
							// imageHeight above zero, which validate enforces with its
							// 1..4096 check.
							for(; w >= l * ll || h >= hl * ll; ll *= 2) {}
							options.inSampleSize = ll;
						}else{
							// Without aspect keeping, it compares pixel areas instead of sides:
							// the sample size doubles until the decoded area falls under four
							// times the target area.
							long wh = (long) options.outWidth * (long) options.outHeight;
							long hw = (long) imageWidth * (long) imageHeight * 4;
							int ll = 1;
							// For a 4000x3000 source (12,000,000 pixels) and a 120x90 box, four
							// times the target area is 43,200. At 16 the limit is 11,059,200,
							// still below, so the loop stops at 32 and decodes about 125x93. The
							// long arithmetic keeps large sides from overflowing int.
							for(; wh >= hw * ll * ll; ll *= 2) {}
							options.inSampleSize = ll;
						}
						// Cleared so that the decode after this callback returns pixels and not
						// only the bounds.
						options.inJustDecodeBounds = false;
					}
				});
				// Null tells the caller the overlay is ready.
				return null;
			} catch(LFileNotFoundException e) {
				// Each failure is reported as the header, which names the URI, followed by a
				// message for the kind of failure.
				return head+ getString(20);
			} catch(LFileDecodeException e) {
				return head+ getString(21);
			} catch(LOutOfMemoryException e) {
				return head+ getString(24);
			} catch(LException e) {
				return head+e.toString();
			}
		}else{
			return null;
		}
	}

	@Override
	protected void cleanup() {
		// Recycles the decoded overlay when the task ends.
		if(imageBitmap != null) imageBitmap = BitmapUtils.recycle(imageBitmap);
	}

	/**
	 * Persists only sizes, aspect flags, margins, alpha, blend mode and anchor. The text element,
	 * picture URI and shape stay in fields and must be chosen again in a new session.
	 */
	@Override
	public void saveSettings(SettingsStore.FilterValues pref) {
		pref.putString("ObjectMode", mode);
		pref.putInt("ObjectTextSize", textSize);
		pref.putInt("ObjectImageWidth", this.imageWidth);
		pref.putInt("ObjectImageHeight", imageHeight);
		pref.putBoolean("ObjectImageKeepAspectRatio", this.keepImageAspect);
		pref.putInt("ObjectShapeWidth", this.shapeWidth);
		pref.putInt("ObjectShapeHeight", shapeHeight);
		pref.putBoolean("ObjectShapeKeepAspectRatio", this.keepShapeAspect);
		pref.putInt("ObjectMarginX", marginX);
		pref.putInt("ObjectMarginY", marginY);
		pref.putInt("ObjectAlpha", alpha);
		pref.putString("ObjectBlendMode", blendMode.serialize());
		pref.putString("ObjectPosition", position.serialize());
	}

	@Override
	public void loadSettings(SettingsStore.FilterValues pref) {
		// Defaults apply when a key is absent: Text mode, text size 16, a 120x90 picture box, a
		// 100x100 shape box, 8 pixel margins and full opacity.
		mode = pref.getString("ObjectMode", "Text");
		textSize = pref.getInt("ObjectTextSize", 16);
		imageWidth = pref.getInt("ObjectImageWidth", 120);
		imageHeight = pref.getInt("ObjectImageHeight", 90);
		this.keepImageAspect = pref.getBoolean("ObjectImageKeepAspectRatio", true);
		shapeWidth = pref.getInt("ObjectShapeWidth", 100);
		shapeHeight = pref.getInt("ObjectShapeHeight", 100);
		this.keepShapeAspect = pref.getBoolean("ObjectShapeKeepAspectRatio", true);
		this.marginX = pref.getInt("ObjectMarginX", 8);
		this.marginY = pref.getInt("ObjectMarginY", 8);
		this.alpha = pref.getInt("ObjectAlpha", 255);
		this.blendMode.deserialize(pref.getString("ObjectBlendMode", ""));
		this.position.parse(pref.getString("ObjectPosition", ""));
	}

	//---------------------------------------------------------------------------------------------
	/** テキストオブジェクトを編集する */
    private void openTextEditor(final BasePage page, final Context context, final Button button) {
		// Edits a copy so that cancelling leaves textObject untouched; the copy takes the page's
		// current alpha and blend mode, so the dialog starts from the form values.
		final MessageDialog dialog = new MessageDialog(context);
		final TextElement textElement = new TextElement(context);
		if(this.textObject != null) {
			textElement.copyFrom(this.textObject);
		}
		textElement.setAlpha(alpha);
		textElement.getBlendMode().copyFrom(blendMode);
		// ツールパネルにテキストエディタを設定
		final TextPropertyPanel panel = new TextPropertyPanel(context, textElement, true, new TextPropertyPanel.TextPanelHost() {
			@Override
			public String getKeyPrefix() {
				return getMenuText();
			}

			@Override
			public Map<String, String> getExtras() {
				return null;
			}

			@Override
			public boolean hasEtcPanel() {
				return false;
			}

			@Override
			public boolean isPickerEnabled() {
				return false;
			}

			@Override
			public BitmapHolder getImageSource() {
				return null;
			}
		});

		dialog.setButtonLabel(1, getString(47));
		dialog.setButtonLabel(0, getString(49));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int which) {
				// Button 0 confirms; any other button only dismisses.
				if(which == 0) {
					// An invalid panel keeps the dialog open and shows a message.
					if(!panel.validate()) {
						ResultDispatcher.showMessage(dialog, 605, false);
						return;
					}
					// The edited copy replaces the stored element, the edit button shows its text,
					// and the text is added to the saved "Object.Text.Text" entries.
					textObject = textElement;
					button.setText(textObject.getText());
					List<SettingsStore.PrefEntry> texts = SettingsStore.getInstance().getEntries("Object.Text.Text");
					SettingsStore.getInstance().addEntry("Object.Text.Text", texts, textElement.getText(), 50);
					// Carries the alpha and blend mode chosen in the dialog back to the page's
					// slider and blend button.
					updateAlphaAndBlend(page, context, textObject.getAlpha(), textObject.getBlendMode());
				}
				dialog.dismiss3();
			}
		});
		dialog.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog dialog) {
				// History is saved on every dismissal, whether or not the text was confirmed.
				panel.saveHistory();
			}
		});
		dialog.setCloseListener(panel);
		dialog.setCustomView(panel.getView());
		dialog.setPaddingMode(0);
		dialog.setLandscapeSize(100, 0);
		// The dialog opens only after fonts are ready. For a first text, the panel history is
		// loaded with the page's alpha and blend mode so the new element starts from them.
		FontPicker.ensureFontsThen((BaseActivity) context, new Runnable() {
			@Override
			public void run() {
				if(textObject == null) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("Alpha", alpha+"");
					map.put("BlendMode", blendMode.serialize());
					panel.loadHistory(map);
				}
				dialog.show();
			}
		});
    }

	/**
	 * Finds the slider in bound view 4 and the blend button in bound view 5 by their IDs, so it
	 * works only after setupPage has bound them in that order.
	 */
	private void updateAlphaAndBlend(BasePage page, Context context, int alpha, BlendMode blendMode) {
		View v = page.findView(4);
		LSlider s = v.findViewById(6000);
		s.setProgress(alpha);
		this.blendMode.copyFrom(blendMode);
		Button b = page.findView(5).findViewById(7000);
		b.setText(this.blendMode.getLabel(context));
	}

	/** シェイプオブジェクトを編集する */
    private void openShapePicker(BasePage page, Context context, Button button) {
		// Opens the shape editor on the current shape, null for a new one, with the page's alpha
		// and blend mode. Applying or editing replaces shapeObject, relabels the button and syncs
		// alpha and blend back to the page; onDelete does nothing.
		ShapePopup popup = new ShapePopup();
		popup.setPickerEnabled(false);
		popup.showShapeEditor(context, getMenuText(), 1f, shapeObject,
                this.alpha, blendMode.serialize(),null,
				new ShapePopup.ShapeCallback() {
            @Override
            public void onDelete() {}

            @Override
            public void onApply(ShapeLayer shape) {
                shapeObject = shape;
				Context context = page.getContext();
				button.setText(LocaleManager.getString2(context, 67));
				updateAlphaAndBlend(page, context, shapeObject.getAlpha(), shapeObject.getBlendMode());
            }

			@Override
			public void onEdit(ShapeLayer oldInstance, ShapeLayer newInstance) {
				shapeObject = newInstance;
				Context context = page.getContext();
				button.setText(LocaleManager.getString2(context, 67));
				updateAlphaAndBlend(page, context, shapeObject.getAlpha(), shapeObject.getBlendMode());
			}
        });
    }

	//---------------------------------------------------------------------------------------------
	@Override
	public void setupPage(final BasePage page, final Context context) {
		// オブジェクトのタイプを選択
		LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mparams.weight = 1.0f;
		RadioGroup typeGroup = new RadioGroup(context);
		typeGroup.setOrientation(RadioGroup.HORIZONTAL);
		RadioGroup.LayoutParams hparams = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		hparams.weight = 1.0f;

		// Radio IDs 1000, 2000 and 3000 stand for Text, Image and Shape; validate checks only the
		// first two and treats any other state as Shape.
		RadioButton button0 = ViewUtils.newStartCenteredCompatView(context);
		button0.setId(1000);
		button0.setText(LocaleManager.getString2(context, 568));
		typeGroup.addView(button0, hparams);

        RadioButton imageTypeButton = ViewUtils.newStartCenteredCompatView(context);
		imageTypeButton.setId(2000);
		imageTypeButton.setText(LocaleManager.getString2(context, 569));
		typeGroup.addView(imageTypeButton, hparams);

		RadioButton button2 = ViewUtils.newStartCenteredCompatView(context);
		button2.setId(3000);
		button2.setText(LocaleManager.getString2(context, 570));
		typeGroup.addView(button2, hparams);

		// page.findView follows the order of bindView calls: 0 type group, 1 edit buttons, 2
		// options, 3 margins, 4 alpha, 5 blend and position. validate, onActivityResult
		// and updateAlphaAndBlend depend on that order and on the view IDs set here.
		page.bindView(typeGroup);
		// 編集ボタン
		LinearLayout subBase = new LinearLayout(context);
		subBase.setOrientation(LinearLayout.VERTICAL);
        // Each type has its own edit button, with IDs 1100, 2100 and 3100, and only the one for
        // the checked type is visible.
        final Button textEditButton = ViewUtils.newCompatFrameView(context);
        textEditButton.setId(1100);
		textEditButton.setSingleLine(true);
		textEditButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textEditButton.setText(LocaleManager.getString2(context, 605));
        textEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTextEditor(page,context,textEditButton);
            }
        });
        subBase.addView(textEditButton,mparams);
        final Button imageTextButton = ViewUtils.newCompatFrameView(context);
        imageTextButton.setId(2100);
		imageTextButton.setSingleLine(true);
		imageTextButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        imageTextButton.setText(LocaleManager.getString2(context, 606));
        imageTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Request code 3000 must match the code that onActivityResult passes to
				// getPickedUri.
				ImagePickerLauncher.showPickerMenu((BaseActivity) context,3000, imageTextButton, false, true);
            }
        });
        subBase.addView(imageTextButton,mparams);
        final Button shapeTextButton = ViewUtils.newCompatFrameView(context);
        shapeTextButton.setId(3100);
		shapeTextButton.setSingleLine(true);
		shapeTextButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        shapeTextButton.setText(LocaleManager.getString2(context, 612));
        shapeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShapePicker(page,context,shapeTextButton);
            }
        });
        subBase.addView(shapeTextButton,mparams);
        page.bindView(subBase);
		// テキスト
		LinearLayout optionBase = new LinearLayout(context);
		optionBase.setOrientation(LinearLayout.VERTICAL);

		// Option fields use ID 1200 for text size, 2200, 2300 and 2400 for the picture box and its
		// aspect box, and 3200, 3300 and 3400 for the shape; validate finds them by these IDs
		// inside bound view 2.
		EditText textSizeEdit = ViewUtils.newTextInputEditText(context);
		textSizeEdit.setId(1200);
		textSizeEdit.setText(textSize+"");
		ViewUtils.moveCursorToEndPosted(textSizeEdit);
		textSizeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		textSizeEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
		TextInputLayout textSizeLayout = ViewUtils.newTextInputLayout(context);
		textSizeLayout.addView(textSizeEdit);
		textSizeLayout.setHint(LocaleManager.getString2(context, 604));
		optionBase.addView(textSizeLayout, mparams);

		// 画像
		LinearLayout imageBase = new LinearLayout(context);
		imageBase.setOrientation(LinearLayout.VERTICAL);
		// The picture and shape blocks share a container with the text size field, and the type
		// listener hides all but one of them.
		optionBase.addView(imageBase,mparams);
		LinearLayout sizeBase = new LinearLayout(context);
		sizeBase.setOrientation(LinearLayout.HORIZONTAL);
		sizeBase.setGravity(Gravity.CENTER_VERTICAL);
		imageBase.addView(sizeBase, mparams);

		EditText sizeWEdit = ViewUtils.newTextInputEditText(context);
		sizeWEdit.setId(2200);
		sizeWEdit.setText(imageWidth+"");
		ViewUtils.moveCursorToEndPosted(sizeWEdit);
		sizeWEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		sizeWEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
		TextInputLayout sizeWLayout = ViewUtils.newTextInputLayout(context);
		sizeWLayout.addView(sizeWEdit);
		sizeWLayout.setHint(LocaleManager.getString2(context, 98));
		sizeBase.addView(sizeWLayout,mparams);

		TextView xLabel = ViewUtils.newStartAlignedTextView(context);
		xLabel.setText("x");
		sizeBase.addView(xLabel);

		EditText sizeHEdit = ViewUtils.newTextInputEditText(context);
		sizeHEdit.setId(2300);
		sizeHEdit.setText(imageHeight+"");
		ViewUtils.moveCursorToEndPosted(sizeHEdit);
		sizeHEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		sizeHEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
		TextInputLayout sizeHLayout = ViewUtils.newTextInputLayout(context);
		sizeHLayout.addView(sizeHEdit);
		sizeHLayout.setHint(LocaleManager.getString2(context, 99));
		sizeBase.addView(sizeHLayout,mparams);
		CheckBox aspectBox = ViewUtils.newStartCenteredView(context);
		aspectBox.setId(2400);
		aspectBox.setText(LocaleManager.getString2(context, 164));
		aspectBox.setChecked(keepImageAspect);
		imageBase.addView(aspectBox);
		// シェイプ
		LinearLayout shapeBase = new LinearLayout(context);
		shapeBase.setOrientation(LinearLayout.VERTICAL);
		optionBase.addView(shapeBase,mparams);
		LinearLayout shapeSizeBase = new LinearLayout(context);
		shapeSizeBase.setOrientation(LinearLayout.HORIZONTAL);
		shapeSizeBase.setGravity(Gravity.CENTER_VERTICAL);
		shapeBase.addView(shapeSizeBase, mparams);
		EditText shapeSizeWEdit = ViewUtils.newTextInputEditText(context);
		shapeSizeWEdit.setId(3200);
		shapeSizeWEdit.setText(shapeWidth+"");
		ViewUtils.moveCursorToEndPosted(shapeSizeWEdit);
		shapeSizeWEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		shapeSizeWEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
		TextInputLayout shapeSizeWLayout = ViewUtils.newTextInputLayout(context);
		shapeSizeWLayout.addView(shapeSizeWEdit);
		shapeSizeWLayout.setHint(LocaleManager.getString2(context, 98));
		shapeSizeBase.addView(shapeSizeWLayout,mparams);
		TextView xxLabel = ViewUtils.newStartAlignedTextView(context);
		xxLabel.setText("x");
		shapeSizeBase.addView(xxLabel);
		EditText shapeSizeHEdit = ViewUtils.newTextInputEditText(context);
		shapeSizeHEdit.setId(3300);
		shapeSizeHEdit.setText(shapeHeight+"");
		ViewUtils.moveCursorToEndPosted(shapeSizeHEdit);
		shapeSizeHEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		shapeSizeHEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
		TextInputLayout shapeSizeHLayout = ViewUtils.newTextInputLayout(context);
		shapeSizeHLayout.addView(shapeSizeHEdit);
		shapeSizeHLayout.setHint(LocaleManager.getString2(context, 99));
		shapeSizeBase.addView(shapeSizeHLayout,mparams);
		CheckBox shapeAspectBox = ViewUtils.newStartCenteredView(context);
		shapeAspectBox.setId(3400);
		shapeAspectBox.setText(LocaleManager.getString2(context, 164));
		shapeAspectBox.setChecked(keepShapeAspect);
		shapeBase.addView(shapeAspectBox);

		page.bindView(optionBase);
		// マージンの入力欄へ
		LinearLayout marginBase = new LinearLayout(context);
		marginBase.setOrientation(LinearLayout.HORIZONTAL);
		marginBase.setGravity(Gravity.CENTER_VERTICAL);

		// validate reads the margin fields back from bound view 3 by IDs 4000 and 5000, with 0 as
		// the default.
		EditText marginXEdit = ViewUtils.newTextInputEditText(context);
		marginXEdit.setId(4000);
		marginXEdit.setText(marginX+"");
		ViewUtils.moveCursorToEndPosted(marginXEdit);
		marginXEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		marginXEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
		TextInputLayout marginXLayout = ViewUtils.newTextInputLayout(context);
		marginXLayout.addView(marginXEdit);
		marginXLayout.setHint(LocaleManager.getString2(context, 112)+"(X)");
		marginBase.addView(marginXLayout, mparams);

		TextView xLabel2 = ViewUtils.newStartAlignedTextView(context);
		xLabel2.setText("x");
		marginBase.addView(xLabel2);

		EditText marginYEdit = ViewUtils.newTextInputEditText(context);
		marginYEdit.setId(5000);
		marginYEdit.setText(marginY+"");
		ViewUtils.moveCursorToEndPosted(marginYEdit);
		marginYEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		marginYEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
		TextInputLayout marginYLayout = ViewUtils.newTextInputLayout(context);
		marginYLayout.addView(marginYEdit);
		marginYLayout.setHint(LocaleManager.getString2(context, 112)+"(Y)");
		marginBase.addView(marginYLayout, mparams);
		
		page.bindView(marginBase);
		// 透明度/ブレンドモード/アンカー位置をさらに
		LSlider alphaSlider = new LSlider(context);
		alphaSlider.setId(6000);
		alphaSlider.setRange(0, 255);
		alphaSlider.setProgress(alpha);
		// Every slider change is written straight into alpha, which processBitmap and both editors
		// read.
		alphaSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
				alpha = progress;
			}
			@Override
			public String formatValue(int progress) {
				return null;
			}
			@Override
			public void onStartTrackingTouch(LSlider slider) {}
			@Override
			public void onStopTrackingTouch(LSlider slider) {}
		});
		int buttonSizeDp = 120;
		// Limits the range button's width to 120 dp converted to pixels.
		int buttonSizeSP = LocaleManager.dpToPx(context, buttonSizeDp);
		LRangeButton buttonAlphaRange = new LRangeButton(alphaSlider, context);
		buttonAlphaRange.setText(LocaleManager.getString2(context, 97));
		buttonAlphaRange.setMaxWidth(buttonSizeSP);
		LinearLayout baseAlphaRange = new LinearLayout(context);
		baseAlphaRange.setOrientation(LinearLayout.HORIZONTAL);
		baseAlphaRange.addView(buttonAlphaRange, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		baseAlphaRange.addView(alphaSlider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		page.bindView(baseAlphaRange);

		LinearLayout blendPosBase = new LinearLayout(context);
		blendPosBase.setOrientation(LinearLayout.HORIZONTAL);
		blendPosBase.setGravity(Gravity.CENTER_VERTICAL);
		final Button blendButton = ViewUtils.newCompatFrameView(context);
		blendButton.setId(7000);
		blendButton.setSingleLine(true);
		blendButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		blendButton.setText(blendMode.getLabel(context));
		blendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is opened on the blendMode field itself, which processBitmap reads
				// later.
				blendMode.showPicker(context, blendButton, null, null);
			}
		});
		blendPosBase.addView(blendButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		final Button positionButton = ViewUtils.newCompatFrameView(context);
		positionButton.setSingleLine(true);
		positionButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		positionButton.setText(position.getLabel(context));
		positionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The anchor picker works the same way on position, which validate and
				// processBitmap read.
				position.showPicker(context, LocaleManager.getString2(context, 111), positionButton);
			}
		});
		blendPosBase.addView(positionButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		page.bindView(blendPosBase);
		// 入力欄の表示を切り替え
		final RadioButton button0Final = button0;
		final RadioButton button2Final = button2;
		final View textSizeLayoutFinal = textSizeLayout;
		final View shapeBaseFinal = shapeBase;
		final RadioButton imageType0Final = imageTypeButton;
        final LinearLayout imageBaseFinal = imageBase;
		// Shows only the edit button and option block of the checked type; in Text mode that block
		// is just the text size field.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(button0Final.isChecked()) {
					textEditButton.setVisibility(View.VISIBLE);
					imageTextButton.setVisibility(View.GONE);
					shapeTextButton.setVisibility(View.GONE);
					textSizeLayoutFinal.setVisibility(View.VISIBLE);
					imageBaseFinal.setVisibility(View.GONE);
					shapeBaseFinal.setVisibility(View.GONE);
				}else if(imageType0Final.isChecked()) {
					textEditButton.setVisibility(View.GONE);
					imageTextButton.setVisibility(View.VISIBLE);
					shapeTextButton.setVisibility(View.GONE);
					textSizeLayoutFinal.setVisibility(View.GONE);
					imageBaseFinal.setVisibility(View.VISIBLE);
					shapeBaseFinal.setVisibility(View.GONE);
				}else{
					textEditButton.setVisibility(View.GONE);
					imageTextButton.setVisibility(View.GONE);
					shapeTextButton.setVisibility(View.VISIBLE);
					textSizeLayoutFinal.setVisibility(View.GONE);
					imageBaseFinal.setVisibility(View.GONE);
					shapeBaseFinal.setVisibility(View.VISIBLE);
				}
			}
		};
		button0.setOnClickListener(listener);
		imageType0Final.setOnClickListener(listener);
		button2.setOnClickListener(listener);
		// Restores the selection from mode and runs the listener once so that visibility matches
		// it; any value other than Image or Shape becomes Text.
		if("Image".equals(mode)) {
			imageType0Final.setChecked(true);
			listener.onClick(imageType0Final);
		}else if("Shape".equals(mode)) {
			button2Final.setChecked(true);
			listener.onClick(button2Final);
		}else{
			mode = "Text";
			button0Final.setChecked(true);
			listener.onClick(button0Final);
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean writeImage(Context context, ImageJob job) {
		// Loads the source, limited by getMaxPixels, draws the overlay into a new bitmap and
		// encodes it with the job's format, quality, background colour and extras. Both bitmaps
		// are recycled on every path: the source right after drawing, the result in finally.
		final Bitmap src = loadBitmap(context,job,getMaxPixels());
		if(src == null) return false;
		final Bitmap result = processBitmap(job,src);
		BitmapUtils.recycle(src);
		if(result == null) {
			return false;
		}
		try {
			LBitmapCodec.saveBitmap(result, job.tempPath, job.options.format,
					job.options.quality, job.options.backgroundColor, job.options.extras);
		} catch(LException e) {
			// An encoding failure sets a message and returns false.
			e.printStackTrace();
			setErrorMessage(getString(254)+": #1");
			return false;
		}finally{
			BitmapUtils.recycle(result);
		}
		return true;
	}

	@Override
	public void onActivityResult(final BasePage page, final int requestCode, final int resultCode, final Intent data) {
		// A null URI returns early, so the earlier picture and its label stay as they were.
		Uri selectedImage = ImagePickerLauncher.getPickedUri(3000, requestCode, resultCode, data);
		if(selectedImage == null) return;
		imageUri = selectedImage;
		Context context = page.getContext();
		// The image edit button in bound view 1 shows the picked file's display name.
		Button button = page.findView(1).findViewById(2100);
		button.setText(imageUri == null ? LocaleManager.getString2(context, 606) : StorageUtils.getDisplayName(context, imageUri));
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public String validate(BasePage page) {
		// マージンのUIから値の取得
		View subBase = page.findView(3);
		// マージン
        EditText marginXEdit = subBase.findViewById(4000);
		// Margins are read for every type, before the type branch runs.
		marginX = ViewUtils.parseIntOrDefault(marginXEdit, 0);
        EditText marginYEdit = subBase.findViewById(5000);
		marginY = ViewUtils.parseIntOrDefault(marginYEdit, 0);
		// タイプを判定
		View baseView = page.findView(0);
		RadioButton button0 = baseView.findViewById(1000);
		RadioButton button1 = baseView.findViewById(2000);
		// Each branch reads only its own fields, so the values of hidden types keep what they held
		// before.
		if(button0.isChecked()){
			mode = "Text";
			subBase = page.findView(2);
			// テキスト
			EditText textSizeEdit = subBase.findViewById(1200);
			// A size of zero or less, including the default 0, fails below with a message naming
			// the field.
			textSize = ViewUtils.parseIntOrDefault(textSizeEdit, 0);
			// テキスト情報の取得
            if(textObject == null) return LocaleManager.getString2(page.getContext(), 605);
			if(textSize <= 0) {
				Template template = new Template(getString(255));
				template.setValue("name", getString(604));
				return template.render();
			}
			// The text, wrap values and anchor are copied out here so processBitmap can reapply them
			// to each image.
			textObject.setTextSize(textSize);
			// Text always keeps its aspect ratio, and its initial position takes the page's
			// anchor.
			textObject.setKeepAspectRatio(true);
			textObject.getInitialPosition().set(position);
			text = textObject.getText();
			textAlignment = textObject.getWrapLength();
			textWrap = textObject.isWrapBreakWord();
		}else if(button1.isChecked()){
			mode = "Image";
			subBase = page.findView(2);
			// 画像
			EditText imageWidthEdit = subBase.findViewById(2200);
			imageWidth = ViewUtils.parseIntOrDefault(imageWidthEdit, 0);
			EditText imageHeightEdit = subBase.findViewById(2300);
			imageHeight = ViewUtils.parseIntOrDefault(imageHeightEdit, 0);
			CheckBox aspectBox = subBase.findViewById(2400);
			keepImageAspect = aspectBox.isChecked();
			// Both the check and the message use 4096 as the largest side.
			if(imageUri == null) {
                return LocaleManager.getString2(page.getContext(), 606);
			}else if(imageWidth <= 0 || imageHeight <= 0
					|| imageWidth > 4096 || imageHeight > 4096) {
				Template template = new Template(getString(197));
				template.setValue("maxWidth", String.valueOf(4096));
				template.setValue("maxHeight", String.valueOf(4096));
				return template.render();
			}
		}else{
			mode = "Shape";
			subBase = page.findView(2);
			// シェイプ
			EditText shapeSizeWEdit = subBase.findViewById(3200);
			shapeWidth = ViewUtils.parseIntOrDefault(shapeSizeWEdit, 0);
			EditText shapeSizeHEdit = subBase.findViewById(3300);
			shapeHeight = ViewUtils.parseIntOrDefault(shapeSizeHEdit, 0);
			CheckBox shapeAspectBox = subBase.findViewById(3400);
			keepShapeAspect = shapeAspectBox.isChecked();
			// Shape mode needs a confirmed shape and positive box sides; no upper limit is checked
			// here.
			if(shapeObject == null) {
				return LocaleManager.getString2(page.getContext(), 612);
			}else if(shapeWidth <= 0 || shapeHeight <= 0) {
				Template template = new Template(getString(255));
				template.setValue("name", getString(146));
				return template.render();
			}
		}
		// Null means the form is accepted.
		return null;
	}

	@Override
	protected Bitmap processBitmap(ImageJob job, Bitmap bitmap) {
		// The output keeps the source size, so any part of an overlay that reaches past an edge is
		// clipped by the canvas.
		job.outputWidth = bitmap.getWidth();
		job.outputHeight = bitmap.getHeight();
		Bitmap result;
		try {
			result = BitmapUtils.createBitmap(job.outputWidth, job.outputHeight, bitmap.getConfig());
		} catch(LException e) {
			// Out of memory gets its own message, and any other failure gets a generic one.
			if(e instanceof LOutOfMemoryException) {
				setErrorMessage(getString(24));
			} else {
				setErrorMessage(getString(39));
			}
			return null;
		}
		Canvas canvas = new Canvas(result);
		// 元画像を描画
		paint.setAlpha(255);
		BlendMode.clearMode(paint);
		BitmapUtils.drawBitmap(canvas, bitmap, 0, 0, paint, false);
		if("Text".equals(mode)) {
			if(textObject != null) {
				placeholders.clear();
				// The name placeholder takes the first element that splitExtension returns for the
				// job's source name, and EXIF values are added after it.
				placeholders.setName(StorageUtils.splitExtension(job.sourceName)[0]);
				placeholders.addFrom(getExif());
				// Alpha and blend mode come from the page for every image and override what the
				// dialog stored in the element.
				textObject.setAlpha(alpha);
				textObject.getBlendMode().copyFrom(blendMode);
				// Sets the raw text stored by validate again, so date placeholders expand
				// against this image's values.
				textObject.setText(text, placeholders.getValues(), textAlignment, textWrap);
				// Lays the text out over the whole output, so it places itself from the anchor
				// that validate set as its initial position.
				textObject.setAnchor(job.outputWidth, job.outputHeight);
				textObject.onLayout(0, 0, job.outputWidth, job.outputHeight);
				// アンカー位置より描画位置を計算
				int hp = position.getHorizontal();
				int vp = position.getVertical();
				// Only the margin is applied here: left or top anchors shift by plus the margin,
				// right or bottom ones by minus it, and centered ones not at all. For marginX 8
				// and a right anchor, ox is -8.
				int ox = hp < 0 ? 0 + marginX : hp > 0 ? 0 - marginX : 0;
				int oy = vp < 0 ? 0 + marginY : vp > 0 ? 0 - marginY : 0;
				// キャンバス位置を調整
				canvas.translate(ox, oy);
				textObject.drawContent(canvas, true, false);
			}
		} else if("Image".equals(mode)) {
			if(imageBitmap != null) {
				// アスペクト比に応じて描画幅・高さを計算
				int oiw = imageBitmap.getWidth();
				int oih = imageBitmap.getHeight();
				int tw;
				int th;
				if(keepImageAspect){
				    // Fits the decoded picture inside the box. For a 125x93 decode and a 120x90
				    // box, scaleX is 0.96 and scaleY about 0.968, so the smaller scale gives
				    // 120x89. The max with 1 avoids dividing by zero or drawing a zero side.
				    float scaleX = (float)imageWidth / (float) Math.max(oiw,1);
				    float scaleY = (float)imageHeight / (float) Math.max(oih,1);
				    float scale = Math.min(scaleX,scaleY);
				    tw = Math.max((int)((float)oiw * scale), 1);
					th = Math.max((int)((float)oih * scale), 1);
                }else{
					tw = imageWidth;
					th = imageHeight;
                }
				// アンカー位置より描画位置を計算
				int hp = position.getHorizontal();
				int vp = position.getVertical();
				// Right and bottom anchors keep the far edge a margin inside the border. For a
				// 1000x800 output, margins of 8 and a 120x89 picture at bottom right, ox is 872
				// and oy is 703. Centered placement ignores the margins.
				int ox = hp < 0 ? marginX + 0 : hp > 0 ? job.outputWidth - marginX - tw : (job.outputWidth - tw)/2;
				int oy = vp < 0 ? marginY + 0 : vp > 0 ? job.outputHeight - marginY - th : (job.outputHeight - th)/2;
				// 描画
				Rect tmpSrcRect = new Rect(0,0,oiw,oih);
				Rect tmpDstRect = new Rect(ox,oy,ox+tw,oy+th);
				// Unlike the base image, the overlay uses the page's alpha and blend mode.
				paint.setAlpha(alpha);
				blendMode.applyTo(paint);
				BitmapUtils.drawBitmap(canvas, imageBitmap,tmpSrcRect,tmpDstRect, paint, false);
			}
		} else {
			// Reached for any mode other than Text and Image. Relies on validate having
			// refused to continue without a shape.
			shapeObject.setAlpha(alpha);
			shapeObject.getBlendMode().copyFrom(blendMode);
			// Scale is reset to 1 and the shape is laid out in the box before its size is measured
			// below.
			shapeObject.setScale(1.0f);
			shapeObject.onLayout(0, 0, shapeWidth, shapeHeight);
			// 描画サイズを計算
			int ww;
			int wh;
			// An arrow is drawn as a horizontal line from (0,0) to (shapeWidth,0). Its height for
			// placement is the arrow size, and the aspect flag is ignored.
			if(shapeObject instanceof ArrowShape){
				ww = shapeWidth;
				wh = ((ArrowShape) shapeObject).getArrowSize();
				shapeObject.setBounds(0.0f,0.0f,ww,0.0f);
			}else if(keepShapeAspect){
				// With the aspect kept, the shape's own width and height are scaled by the smaller
				// ratio; a 200x100 shape in a 100x100 box scales by 0.5 to 100x50.
				float tw = shapeObject.getWidth();
				float th = shapeObject.getHeight();
				float scaleX = (float)shapeWidth / tw;
				float scaleY = (float)shapeHeight / th;
				float scale = Math.min(scaleX,scaleY);
				int ww0 = Math.max((int)(tw * scale),1);
				int wh0 = Math.max((int)(th * scale),1);
				ww = ww0;
				wh = wh0;
				shapeObject.setBounds(0.0f,0.0f,ww,wh);
			}else{
				ww = shapeWidth;
				wh = shapeHeight;
				shapeObject.setBounds(0.0f,0.0f,ww,wh);
			}
			// アンカー位置より描画位置を計算
			int hp = position.getHorizontal();
			int vp = position.getVertical();
			// Same placement rule as the picture branch, using the drawn size ww by wh.
			int ox = hp < 0 ? marginX + 0 : hp > 0 ? job.outputWidth - marginX - ww : (job.outputWidth - ww)/2;
			int oy = vp < 0 ? marginY + 0 : vp > 0 ? job.outputHeight - marginY - wh : (job.outputHeight - wh)/2;
			// キャンバス位置を調整
			canvas.translate(ox, oy);
			shapeObject.drawContent(canvas, true, false);
		}
		// The canvas is released before the result goes back to writeImage.
		BitmapUtils.releaseCanvas(canvas);
		return result;
	}

}
