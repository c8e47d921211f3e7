/*
 * Builds an animated GIF from images the user picks, shows it, and lets the user share it or save
 * it. The toolbar's option button opens frame settings (delay, rotation, sort order). The save
 * button opens the output-settings dialog, which calls startEncoding. startEncoding runs
 * GifEncodeTask in the background to write a temporary file, then hands that file to previewGif.
 * From the preview, openGif shares the file; saveGif, optionally through finishSave, leads to
 * writeGifToUri, which copies it out. encodeTask is the only run that can be cancelled, and
 * useDocumentPicker (refreshed on resume) picks the save flow. Sizes, colours, delay, fit mode and
 * save location are kept in SettingsStore under "Tool.Gif" keys.
 */
package app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import app.activity.imageoptions.ImageOptionsView;
import app.provider.FileShareProvider;
import lib.file.Errno;
import lib.file.FileUtils;
import common.io.UriStreams;
import app.metadata.ImageOrientation;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;
import app.filesaver.Template;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ScaleModeButton;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class ToolGifActivity extends PhotoPickerActivity{
	/**
	 * Runs the frame loop off the main thread: each frame is decoded, rotated, scaled onto one
	 * reused output bitmap and added to the codec's open GIF. Progress lines and the final result
	 * go to the listener from AsyncTask's UI-thread callbacks.
	 */
	private static class GifEncodeTask extends AsyncTask<Void, Integer, Void>{
		/**
		 * Called on the UI thread. onProgress takes a percentage, or -1 when no frame index
		 * applies, plus an HTML log line. onFinished gets a null message only when no error was
		 * recorded.
		 */
		public interface ProgressListener {
			void onProgress(int progress, String log);
			void onFinished(String errMsg, boolean cancelled);
		}

		private BaseActivity context;
		private ArrayList<ImageSource> frames;
		private ProgressListener listener;
		/**
		 * errorMessage is set by any failing step and stays set. Once non-null, it marks the run
		 * as failed for onFinished and for the close step in doInBackground.
		 */
		private String outputPath, errorMessage, colorHex;
		private int outputWidth;
		private int outputHeight;
		private int offsetX;
		private int offsetY;
		private int colorMode;
		private int fitMode;
		/**
		 * Index of the frame that failed, or -1 when the failure is not tied to a frame.
		 * onProgressUpdate uses it to decide where to append the error text.
		 */
		private int errorIndex;
		/**
		 * Set only when the loop notices isCancelled(). It is reported next to errorMessage so the
		 * caller can tell a user cancel from a failure.
		 */
		private boolean cancelled;
		private long maxMemory; // max memory to be allocated for each frame of GIF

		public GifEncodeTask(BaseActivity context, ArrayList<ImageSource> frames,
		                     String output, int width, int height, int offsetX, int offsetY,
		                     int colorMode, int fitMode, ProgressListener listener){
			// The per-frame budget is the memory budget minus screen height × density × 2, split
			// eight ways. A budget of 200,000,000 with height 2000 and density 480 dpi gives
			// (200,000,000 − 1,920,000)/8 = 24,760,000, which is under the 30,000,000 cap.
			this.context = context;
			// per-frame memory budget derived from the available memory
			maxMemory = (MemoryLimits.getMemoryBudget(context) -
				DisplayUtil.getScreenHeight(context)*DisplayUtil.getDensity(context)*2)/8;

			// cap the per-frame memory budget
			if(maxMemory > 30000000) maxMemory = 30000000;
			this.frames = frames;
			outputPath = output;
			outputWidth = width;
			outputHeight = height;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.colorMode = colorMode;
			this.fitMode = fitMode;
			this.listener = listener;
			cancelled = false;
			errorIndex = -1;
			// The alpha byte is masked off so the colour fits an HTML font tag. For example,
			// 0xFFB00020 becomes "#B00020", which is used to tint error text in the progress log.
			int col = 0xFFFFFF&LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError);
			colorHex = String.format(Locale.US,"#%06X", col);
		}

		@Override
		protected Void doInBackground(Void... params){
			// input is declared outside the loop so the finally block can free a frame still held
			// when an exception escapes mid-iteration.
			Bitmap output = null, input = null;
			Paint paint = null;
			Canvas canvas = null;
			try{
				// One ARGB_8888 canvas of the full output size is allocated once and redrawn for
				// every frame. If it can't be allocated, the task reports a general error line and
				// stops before the codec is opened.
				output = BitmapUtils.createBitmap(
					outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
			}
			catch(LException e){
				e.printStackTrace();
				errorMessage = e.toString();
				publishProgress(errorIndex);
				return null;
			}
			canvas = new Canvas(output);
			paint = new Paint();
			// transparent color
			PorterDuffXfermode eraser = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
			// index of the frame being processed, -1 outside of the frame loop
			int current = -1;
			try{
				// The codec is driven in a fixed order: open once with the output size, add each
				// composed frame, then close. Closing is also attempted after a failure.
				LBitmapCodec.openAniGif(outputPath, outputWidth, outputHeight);
				for(int i = 0; i < frames.size(); i++){
					current = i;
					ImageSource frame = frames.get(i);
					// frame.position is passed as the rotation angle. A null result means decoding
					// or a transform failed, with errorMessage usually set by the helper.
					input = decodeAndRotateFrame(frame, maxMemory, frame.position);

					if(input != null){
						canvas.save();
						// scale
						float scaleX = outputWidth/(float)input.getWidth();
						float scaleY = outputHeight/(float)input.getHeight();
						// stretch, keep both scales
						if(fitMode == 2){ }
						// best fit, smallest scale, all image is visible
						else if(fitMode == 0){
							// Best fit takes the smaller factor, 0.5 in that example. left =
							// (500/0.5 − 1000)/2 = 0 and top = (1000 − 500)/2 = 250 in scaled
							// units, which is 125 output pixels of empty band above and below.
							scaleX = Math.min(scaleX, scaleY);
							scaleY = scaleX;
						}
						// center crop, largest scale
						else{
							// Crop takes the larger factor, 1.0 in that example. left = (500 −
							// 1000)/2 = −250, so 250 pixels are cut from each side and the output
							// is fully covered.
							scaleX = Math.max(scaleX, scaleY);
							scaleY = scaleX;
						}
						// The offsets below are computed in the scaled coordinate space, so the
						// image is centred after the scale is applied to the canvas.
						canvas.scale(scaleX, scaleY);
						// calculate the center position
						float left = (outputWidth/scaleX - input.getWidth())/2f;
						float top = (outputHeight/scaleY - input.getHeight())/2f;
						// clear the canvas
						paint.setXfermode(eraser);
						// The CLEAR mode wipes the whole bitmap before each frame. Without it, the
						// previous frame would show through letterbox bands and transparent
						// pixels, because the output bitmap is reused.
						canvas.drawPaint(paint);
						paint.setXfermode(null);
						BitmapUtils.drawBitmap(canvas,input, left,top, paint, false);
						// remove the scale
						canvas.restore();
						// release the decoded frame
						input = BitmapUtils.recycle(input);
						// The delay comes from the item's tag. A tag that is not an Integer makes
						// the cast throw, and the 500 ms default stays.
						int position = 500;// default 500ms
						if(frame.tag!=null) {
							try{
								position = (int) frame.tag;
							} catch (Exception e) {e.printStackTrace();}
						}
						// The fourth and fifth constructor arguments reach the codec here as
						// offsetX and offsetY, next to colorMode.
						LBitmapCodec.addAniGifFrame(output, position, offsetX, offsetY, colorMode);
					}
					else{
						// Stops the loop at the frame that failed. The error is published after
						// the codec is closed, not here.
						errorIndex = i;
						break;
					}
					// Cancellation is checked only between frames, after the current frame has
					// been added. A frame being decoded still finishes first.
					if(isCancelled()){
						cancelled = true;
						break;
					}
					// Percentage of frames done: with 3 frames, i = 0, 1, 2 gives 33, 66 and 100.
					publishProgress(i);
				}
				// Resetting to -1 means a failure in closeAniGif is reported without blaming the
				// last frame.
				current = -1;
				try{
					LBitmapCodec.closeAniGif();
				}
				catch(LException e){
					// A close failure is swallowed if an earlier error is already recorded, so the
					// first cause is kept. Otherwise it is rethrown to the catch below.
					if(errorMessage == null) throw e;
				}
			}
			catch(Throwable e){
				e.printStackTrace();
				errorMessage = e.toString();
				// current holds the frame index when the throw came from inside the loop, and -1
				// when it came from opening or closing.
				errorIndex = current;
				try{
					LBitmapCodec.closeAniGif();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
			finally{
				// The output bitmap and any frame still held are released whether the run
				// succeeded, failed or was cancelled.
				BitmapUtils.releaseCanvas(canvas);
				if(output!=null) BitmapUtils.recycle(output);
				if(input!=null) BitmapUtils.recycle(input);
			}
			// The error is published once, at the end, after all other progress lines. An index of
			// -1 gives a standalone error line; a frame index appends the error to that frame's
			// title.
			if(errorMessage != null) publishProgress(errorIndex);
			return null;
		}

		/**
		 * AsyncTask calls either this or onPostExecute, so onFinished runs once per execution.
		 * This path covers cancel(true), which can interrupt the task before the loop sees
		 * isCancelled().
		 */
		@Override
		protected final void onCancelled(){
			super.onCancelled();
			listener.onFinished(errorMessage, cancelled);
		}

		@Override
		protected final void onProgressUpdate(Integer... values){
			super.onProgressUpdate(values);
			int i = values[0];
			// A negative index carries no frame, so -1 is passed and the listener leaves the
			// progress bar where it was.
			if(i < 0){
				listener.onProgress(-1, "<font color=\""+colorHex+"\">"+errorMessage+"</font><br><br>\n");
			}
			else{
				ImageSource input = frames.get(i);
				String itemText = input.title;
				// When the failed frame is published, its title is followed by the error in the
				// error colour. Its progress still counts as i+1.
				if(i == errorIndex){
					itemText += " : <font color=\""+colorHex+"\">"+errorMessage+"</font>";
				}
				listener.onProgress(((i+1)*100/frames.size()), itemText +"<br><br>\n");
			}
		}

		@Override
		protected final void onPostExecute(Void result){
			super.onPostExecute(result);
			listener.onFinished(errorMessage, cancelled);
		}

		/**
		 * Returns null when decoding fails and stores a localized or raw message in errorMessage
		 * for the log. Each exception type picks its own message.
		 */
		private Bitmap decodeFrame(ImageSource image, long maxMemory){
			Bitmap input = null;
			BitmapFactory.Options options = BitmapUtils
				.createOptions(Bitmap.Config.ARGB_8888, true);

			try{
				// Content URIs and plain paths take separate decode calls, but both use the same
				// sampling callback.
				if(image.uri != null){
					input = BitmapUtils.decodeUri(context, image.uri,
																				options, true, true, new BitmapUtils.OptionsCallback(){
								@Override
								public void configure(BitmapFactory.Options options, LBitmapCodec.ImageFormat format){
									// The callback first receives the image bounds. It picks a
									// sample size that keeps the decoded frame within maxMemory,
									// then clears inJustDecodeBounds so the next pass decodes
									// pixels.
									options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth,
																																				 options.outHeight, maxMemory);
									options.inJustDecodeBounds = false;
								}
							});
				}
				else{
					input = BitmapUtils.decodeFile(image.path, options,
																				 true, true, new BitmapUtils.OptionsCallback(){
								@Override
								public void configure(BitmapFactory.Options options, LBitmapCodec.ImageFormat format){
									options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth,
																																				 options.outHeight, maxMemory);
									options.inJustDecodeBounds = false;
								}
							});
				}
			}
			catch(LFileNotFoundException e){
				errorMessage = LocaleManager.getString2(context, 20);
			}
			catch(LFileDecodeException e){
				errorMessage = LocaleManager.getString2(context, 21);
			}
			catch(LOutOfMemoryException e){
				errorMessage = LocaleManager.getString2(context, 24);
			}
			catch(LException e){
				e.printStackTrace();
				errorMessage = e.toString();
			}
			return input;
		}

		/**
		 * Decode one GIF frame, apply its stored orientation and then rotate it
		 * by the given angle.
		 */
		private Bitmap decodeAndRotateFrame(ImageSource image, long maxMemory,
		                                    int rotationAngle){
			// Each stage recycles its own input in a finally block, so an intermediate bitmap is
			// freed even when the next transform throws.
			Bitmap input = null;
			Bitmap output = null;

			// The stored orientation is read from the same source, URI or path, that decodeFrame
			// will use.
			int orientation = image.uri != null ?
				ImageOrientation.getOrientation(context, image.uri) :
				ImageOrientation.getOrientation(image.path);

			input = decodeFrame(image, maxMemory);
			if(input == null){
				return null;
			}

			if(ImageOrientation.hasNonDefaultOrientation(orientation)){
				try{
					output = BitmapUtils.applyOrientation(input, orientation);
				}
				catch(LException e){
					e.printStackTrace();
					errorMessage = e.toString();
					return null;
				}
				finally{
					BitmapUtils.recycle(input);
				}
				input = output;
			}

			// Angles are tested modulo 360. −90 and 180 rotate, while 0 and 360 leave the bitmap
			// as it is.
			if(rotationAngle % 360 != 0){
				try{
					output = BitmapUtils.rotate(input, rotationAngle);
				}
				catch(LException e){
					e.printStackTrace();
					errorMessage = e.toString();
					return null;
				}
				finally{
					BitmapUtils.recycle(input);
				}
				input = output;
			}
			return input;
		}
	}

	/**
	 * The default save directory, computed once. saveGif also falls back to it when the stored
	 * save path is a content path.
	 */
	private static final String defaultSavePath = StorageUtils
		.getExternalPath("output");
	
	private ImageButton optionButton, saveButton;
	/**
	 * Refreshed in onResumeViews. When true, saving goes through a create-document picker, and the
	 * height field's IME action becomes Done.
	 */
	private boolean useDocumentPicker;
	/**
	 * The single running encode. toggleSelectAll cancels it and clears the field, so a second
	 * cancel or a dismissal afterwards does nothing.
	 */
	private GifEncodeTask encodeTask;

	@Override
	protected String getKeyPrefix(){
		// Prefix for item settings. saveGif appends ".SaveUri" to it when asking for a document.
		return "Tool.Gif";
	}

	@Override
	protected PhotoPickerActivity.ItemStyler createItemStyler(){
		return new PhotoPickerActivity.ItemStyler(){
			@Override
			public Object getItemValue(){
				// New items get the stored frame delay, clamped the same way the options dialog
				// clamps it, so items always start with a valid delay.
				return clampFrameDelay(SettingsStore.getInstance().getInt("Tool.Gif.FrameDelay", 500));
			}

			@Override
			public String getLabel(Object item){
				try{
					// Labels show the delay in seconds, so 1500 becomes "1.5s". A value that is
					// not an Integer gets a null label.
					int val = (int)item;
					return (val/1000d)+"s";
				}
				catch(Exception e){e.printStackTrace();}
				return null;
			}
		};
	}

	@Override
	protected String getSubtitle(){
		return LocaleManager.getString2(this, 287);
	}




	@Override
	protected void onSetupViews(){
		optionButton = addImageButton(LocaleManager
																	.getThemeTintedDrawable(this, R.drawable.ic_option));
		optionButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					showFrameOptionsDialog();
				}
			});
		saveButton = addImageButton(LocaleManager
			.getActionIconDrawable(this, R.drawable.ic_save));
		// This button opens the output-settings dialog, which leads to startEncoding. It does not
		// remove items.
		saveButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					removeSelected();
				}
			});

		applyOrientation(true);
		setMultiSelectMode(true);
	}

	@Override
	protected void onResumeViews(){
		// Read on each resume so a change to the storage-access setting applies the next time the
		// save flow runs.
		useDocumentPicker=AppSettings.isSafEnabled();
	}



	@Override
	protected void onPauseViews(){
	}

	@Override
	protected void onReleaseViews(){
	}

	@Override
	protected void updateActionState(){
		// Both dialogs need at least one item, so each button is enabled only when the list is
		// non-empty.
		optionButton.setEnabled(getItemCount() > 0);
		saveButton.setEnabled(getItemCount() > 0);
	}

	/**
	 Returns the path of the temporary GIF file, falling back to the
	 internal files directory if external storage can't be used.
	 */
	private String getTempGifPath() throws LExternalStorageAccessException{
		try{
			// Every run writes the same "animation.gif", replacing the previous result. The
			// internal files directory is tried only when the external call throws an LException.
			return StorageUtils.getExternalFilesDirPath(this, "gif", "animation.gif", true);
		}
		catch(LException e){
			return StorageUtils
				.getFilesDirPath(this, "gif", "animation.gif", true);
		}
	}

	/**
	 Show the frame options: frame delay, rotation and sort order
	 */
	private void showFrameOptionsDialog(){
		final MessageDialog dialog = new MessageDialog(this);
		// The saved delay is clamped on read too, so an out-of-range stored value never reaches
		// the input field.
		int p = SettingsStore.getInstance().getInt("Tool.Gif.FrameDelay", 500);
		p=clampFrameDelay(p);
		// content
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		content.setFocusableInTouchMode(true);
		int paddingHorizontal = LocaleManager.dpToPx(this, 8);
		LinearLayout.LayoutParams updview = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		updview.setMargins(paddingHorizontal, paddingHorizontal, paddingHorizontal, paddingHorizontal);
		boolean hasSelection=hasSelection();
		// The label shows the selected count, or "*" when nothing is selected. The same suffix is
		// reused on the rotate button.
		String num=hasSelection?""+getSelectedCount():"*";
		String n=" ("+num+")";
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView txt=ViewUtils.newStartAlignedTextView(this);
		txt.setText(LocaleManager.getString2(this, 288)+n);
		content.addView(txt);
		LinearLayout cont=new LinearLayout(this);
		cont.setOrientation(LinearLayout.VERTICAL);
		content.addView(cont,updview);
		LinearLayout frame=new LinearLayout(this);
		frame.setOrientation(LinearLayout.HORIZONTAL);
		cont.addView(frame,lp);
		final EditText e=ViewUtils.newPlainCompatView(this);
		e.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Five digits allow at most 99999, the upper bound clampFrameDelay enforces.
		e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
		e.setMinimumWidth(LocaleManager.dpToPx(this, 100));
		LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p1.setMarginEnd(paddingHorizontal);
		frame.addView(e);
		final TextView label=ViewUtils.newStartAlignedTextView(this);
		frame.addView(label);
		// The watcher is added before the text is set further down, so setting the initial text
		// also fills in the seconds label.
		e.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
					int val=ViewUtils.parseIntOrDefault(e,0);
					// Shows two decimals by cutting off digits instead of rounding: 1234 becomes
					// (123)/100 = 1.23 sec.
					label.setText(" ms"+" ( "+(val/10)/100d+"sec )");
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				@Override
				public void afterTextChanged(Editable s){}
			});
		View.OnClickListener listener=new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// An empty or unparsable field reads as 0, which the clamp raises to 10 ms.
				int p2=ViewUtils.parseIntOrDefault(e,0);
				p2=clampFrameDelay(p2);
				// The entered delay goes to the items, the selection is cleared, and the value
				// becomes the new default for later items.
				setSelectedValue(hasSelection,p2);
				clearSelection();
				SettingsStore.getInstance().putInt("Tool.Gif.FrameDelay",p2);
				dialog.dismiss3();
				
			}
		};
		LinearLayout view=new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setPadding(0, paddingHorizontal, 0, 0);
		cont.addView(view,lp);
		if(!hasSelection){
			e.setText(p +"");
			ViewUtils.moveCursorToEndPosted(e);
			Button btnApply = ViewUtils.newCompatFrameView(this);
			btnApply.setText(LocaleManager.getString2(this, 289));
			btnApply.setOnClickListener(listener);
			view.addView(btnApply,lp);
		}else{
			// With a selection, the field starts from the selected item's value, not from the
			// saved default.
			int p3= p;
			try{
				// Falls back to the saved delay when getSelectedValue() throws or cannot be cast to
				// int.
				p3=(int)getSelectedValue();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			e.setText(p3 +"");
			ViewUtils.moveCursorToEndPosted(e);
			Button btnApply = ViewUtils.newCompatFrameView(this);
			btnApply.setText(LocaleManager.getString2(this, 290));
			btnApply.setOnClickListener(listener);
			view.addView(btnApply,lp);
		}
		ImageView v=ViewUtils.newPlainCompatViewI(this);
		v.setBackgroundColor(LocaleManager.getColorCompat(this,R.color.common_mask_medium));
		LinearLayout.LayoutParams sep=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LocaleManager.dpToPx(this, 1));
		sep.setMargins(0,0,0,paddingHorizontal);
		content.addView(v,sep);
		LinearLayout frames=new LinearLayout(this);
		frames.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(frames);
		LinearLayout.LayoutParams frames_p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1);
		Button btn_rotate=ViewUtils.newCompatFrameView(this);
		btn_rotate.setText(LocaleManager.getString2(this, 649)+n);
		btn_rotate.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// hasSelection is captured when this dialog opens, so the rotation applies to
					// the same scope the "(n)" label showed.
					showRotateDialog(dialog, hasSelection);
				}
			});
		frames.addView(btn_rotate,frames_p);
		Button btn_sort=ViewUtils.newCompatFrameView(this);
		btn_sort.setText(LocaleManager.getString2(this, 233));
		btn_sort.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The current options dialog is passed in so picking a sort order closes it
					// too.
					showSortDialog(dialog);
				}
			});
		frames.addView(btn_sort,frames_p);
		dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
				public void onButtonClicked(MessageDialog w, int whichButton){
					w.dismiss3();
				}
			});
		dialog.setCustomView(content);
		dialog.setSizeLimits(360, 0);
		dialog.show();
	}

	/**
	 Show the output settings dialog and start generating the GIF
	 */
	private void removeSelected(){
		final MessageDialog dialog = new MessageDialog(this);

		// Width and height default to 500. ColorMode and Fit default to an empty name, which the
		// option views interpret themselves.
		int width = SettingsStore.getInstance().getInt("Tool.Gif.Width", 500);
		int height = SettingsStore.getInstance().getInt("Tool.Gif.Height", 500);
		int bgColor = SettingsStore.getInstance().getInt("Tool.Gif.BackgroundColor", Color.WHITE);
		final String colorMode = SettingsStore.getInstance().getString("Tool.Gif.ColorMode", "");
		final String scaleMode = SettingsStore.getInstance().getString("Tool.Gif.Fit", "");

		// content
		final LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		content.setMinimumWidth(LocaleManager.dpToPx(this, 280));

		int paddingHorizontal = LocaleManager.dpToPx(this, 8);
		LinearLayout.LayoutParams lp;

		// dimension
		LinearLayout dimension = new LinearLayout(this);
		dimension.setOrientation(LinearLayout.HORIZONTAL);
		dimension.setGravity(Gravity.CENTER_VERTICAL);
		content.addView(dimension);

		// width
		final EditText widthEdit = ViewUtils.newTextInputEditText(this);
		widthEdit.setText(width +"");
		ViewUtils.moveCursorToEndPosted(widthEdit);
		widthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		widthEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
		widthEdit.setMinimumWidth(LocaleManager.dpToPx(this, 90));
		TextInputLayout inp=ViewUtils.newTextInputLayout(this);
		inp.addView(widthEdit);
		inp.setHint(LocaleManager.getString2(this, 98));
		dimension.addView(inp);
		TextView x_label1 = ViewUtils.newStartAlignedTextView(this);
		x_label1.setText(" x ");
		dimension.addView(x_label1);

		// height
		final EditText heightEdit = ViewUtils.newTextInputEditText(this);
		heightEdit.setText(height +"");
		ViewUtils.moveCursorToEndPosted(heightEdit);
		heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		// With the document picker there is no inline path field later in the flow, so Done on the
		// height field ends input.
		if(useDocumentPicker){
			heightEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
		}
		else{
			heightEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
		}
		heightEdit.setMinimumWidth(LocaleManager.dpToPx(this, 90));
		inp=ViewUtils.newTextInputLayout(this);
		inp.addView(heightEdit);
		inp.setHint(LocaleManager.getString2(this, 99));
		dimension.addView(inp);

		// scale button
		final ScaleModeButton scaleModeButton=new ScaleModeButton(this);
		scaleModeButton.setScaleModeByName(scaleMode);
		dimension.addView(scaleModeButton,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));

		ImageOptionsView optionsView=new ImageOptionsView(this, LBitmapCodec.ImageFormat.GIF);
		optionsView.setUseGlobalConfig(false);
		optionsView.setImageBackgroundColor(bgColor);
		optionsView.setGifColorMode(colorMode);

		lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = paddingHorizontal;
		content.addView(optionsView,lp);

		// warning message
		final TextView warningView = ViewUtils.newStartAlignedTextView(this);
		warningView.setPadding(paddingHorizontal, paddingHorizontal,
													 paddingHorizontal, 0);
		warningView.setTextColor(LocaleManager.getDialogStyleFromAttr(this, R.attr.colorError));

		final Template t = new Template(LocaleManager.getString2(this, 197));
		// The limits shown in the warning match the 2048 bound the confirm button checks.
		t.setValue("maxWidth", "2048");
		t.setValue("maxHeight", "2048");
		warningView.setText(t.render());
		warningView.setVisibility(View.INVISIBLE);
		content.addView(warningView);


		// register events
		TextWatcher w=new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// Any non-empty edit hides the warning again. Values are not re-checked until the
				// user confirms.
				if(s.length() > 0) warningView.setVisibility(View.INVISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void afterTextChanged(Editable s){}
		};

		widthEdit.addTextChangedListener(w);
		heightEdit.addTextChangedListener(w);

		// show dialog
		dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(this, 44));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
				@Override
				public void onButtonClicked(MessageDialog w,int which){
					if(which==0){
						int widthValue=ViewUtils.parseIntOrDefault(widthEdit,0);
						int h=ViewUtils.parseIntOrDefault(heightEdit,0);

						// ensure width and height is in a proper range
						if(widthValue<=0||widthValue>2048||h<=0||h>2048){
							// An invalid size keeps the dialog open with the warning showing.
							// Empty fields read as 0 and fail the check.
							warningView.setVisibility(View.VISIBLE);
							return;
						}
						w.dismiss3();
						// The fourth and fifth arguments, carried as offsetX and offsetY, are the
						// codec's minimum opaque alpha and background colour; frames sit at (0,0).
						startEncoding(widthValue,h, optionsView.getGifMinOpaqueValue(), optionsView.getImageBackgroundColor(),0,
													scaleModeButton.getScaleMode());
					}
					else{
						w.dismiss3();
					}
				}
			});

		dialog.setCustomView(content);
		// Settings are saved on every dismissal, including Cancel. An empty size field is stored
		// as 0, and the dialog shows that 0 the next time it opens.
		dialog.setDismissCallback(new MessageDialog.DismissCallback(){
				@Override
				public void onDialogDismissed(MessageDialog dialog){
					SettingsStore.getInstance().putInt("Tool.Gif.Width", ViewUtils.parseIntOrDefault(widthEdit,0));
					SettingsStore.getInstance().putInt("Tool.Gif.Height", ViewUtils.parseIntOrDefault(heightEdit,0));
					SettingsStore.getInstance().putInt("Tool.Gif.BackgroundColor", optionsView.getImageBackgroundColor());
					SettingsStore.getInstance().putString("Tool.Gif.ColorMode", optionsView.getGifColorMode());
					SettingsStore.getInstance().putString("Tool.Gif.Fit",scaleModeButton.getScaleModeName());
				}
			});
		dialog.show();
	}

	/**
	 * Cancel the running encode task, if any
	 */
	private void toggleSelectAll(){
		// Cancels with interruption and drops the reference, so later calls from the progress
		// dialog's button or dismiss callback do nothing.
		if(encodeTask!=null) {
			encodeTask.cancel(true);
			encodeTask = null;
		}
	}
	private int clampFrameDelay(int p) {
		// Clamps to 10..99999, then rounds down to a multiple of 10: 5 becomes 10, 1234 becomes
		// 1230, and 200000 becomes 99990.
		return Math.max(Math.min(p,99999),10)/10*10;
	}
	/**
	 * Start generating the GIF
	 */
	private void startEncoding(final int width, final int height, final int offsetX, final int offsetY,
														 final int colorMode, final int fitMode){
		final String outputPath;
		try{
			// When no output path can be resolved, an error is shown and no dialog or task is
			// created.
			outputPath = getTempGifPath();
		}
		catch(LException e){
			e.printStackTrace();
			onError(372, e.describe(this), e);
			return;
		}


		// show progress dialog
		LayoutInflater inflater = LayoutInflater.from(this);
		View content = inflater.inflate(R.layout.batch_worker, null);

		final TextView logView = (TextView)content.findViewById(R.id.log_textview);
		final ProgressBar smallProgres = (ProgressBar)content.findViewById(R.id.progressbar_small);
		final ProgressBar progressBar = (ProgressBar)content.findViewById(R.id.progressbar);
		progressBar.setProgress(0);

		final MessageDialog dialog = new MessageDialog(this);
		dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
		dialog.setButtonLabel(0, LocaleManager
			.getString2(this, 44));

		// Not cancelable, so the progress dialog closes only through its buttons. Button 1 cancels
		// the encode; button 0 stays disabled until the task finishes.
		dialog.setCancelable(false);
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
				@Override
				public void onButtonClicked(MessageDialog w,int which){
					if(which==1){
						toggleSelectAll();
					}
					else{
						w.dismiss3();
					}
				}
			});
		dialog.setDismissCallback(new MessageDialog.DismissCallback(){
				@Override
				public void onDialogDismissed(MessageDialog dialog){
					// Any dismissal, including the automatic one after success, cancels a task
					// still held in encodeTask and turns keep-screen-on back off.
					toggleSelectAll();
					DisplayUtil.setKeepScreenOn(ToolGifActivity.this, false);
				}
			});

		dialog.setButtonEnabled(1, true);
		dialog.setButtonEnabled(0, false);
		dialog.setCustomView(content);
		dialog.setLandscapeSize(90, 90);
		dialog.show();

		// The task gets the list returned by getItemsCopy, captured at start. Its listener
		// callbacks run on the UI thread and update this dialog.
		encodeTask = new GifEncodeTask(this,getItemsCopy(), outputPath,
		                                        width, height,
		                                        offsetX, offsetY, colorMode, fitMode, new GifEncodeTask.ProgressListener(){
				@Override
				public void onProgress(int p, String text){
					logView.append(LocaleManager.fromHtml(text));
					// A -1 progress adds only the log line and leaves the bar unchanged.
					if(p >= 0) progressBar.setProgress(p);
				}

				@Override
				public void onFinished(String errMsg, boolean cancelled){
					smallProgres.setVisibility(View.INVISIBLE);
					dialog.setButtonEnabled(1, false);
					dialog.setButtonEnabled(0, true);
					// On success the progress dialog closes and the temporary file goes to the
					// preview. On failure or cancel the dialog stays open with its log, and the
					// partial file is deleted, ignoring delete errors.
					if(errMsg == null && !cancelled){
						dialog.dismiss3();
						previewGif(outputPath, width, height);
					}
					else{
						try{
							FileUtils.delete2(outputPath);
						}
						catch(LException e){}
					}
				}
			});
		encodeTask.execute();
		// Keep-screen-on is set after the task starts and cleared in the progress dialog's dismiss
		// callback.
		DisplayUtil.setKeepScreenOn(this,true);
	}

	/**
	 Allow user to preview the generated image
	 */
	private void previewGif(String path, final int imageWidth, final int imageHeight){
		// The file name field starts from the last saved file name with its extension split off,
		// and "animation.gif" is used when none is stored.
		String[]fname= StorageUtils.splitExtension(SettingsStore.getInstance().getString("Tool.Gif.SaveFilename", "animation.gif"));
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setWindowFlags(true);

		// content
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		content.setFocusableInTouchMode(true);

		final int max = Math.max(imageWidth, imageHeight);

		// Large images are shrunk to 80% of the screen width. Example: 2000x1000 on a
		// 1080-pixel-wide screen gives an edge of 864, a scale of 0.432 and 864x432.
		int screenEdge = (int)(DisplayUtil.getScreenWidth(this) * .8f);
		float scale;
		int scaledWidth, scaledHeight;
		if(max > screenEdge){
			scale = (float)screenEdge/max;
			scaledWidth = (int)(imageWidth*scale);
			scaledHeight = (int)(imageHeight*scale);
		}
		else{
			scaledWidth = imageWidth;
			scaledHeight = imageHeight;
			scale = 1f;
		}
		// The scaled sizes are passed through dpToPx, and the WebView's initial zoom multiplies
		// the scale by the density to match.
		int w= LocaleManager.dpToPx(this, scaledWidth);
		int h= LocaleManager.dpToPx(this, scaledHeight);
		final WebView webView = new WebView(this);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setInitialScale( (int)(scale * LocaleManager.getDensity(this) * 100f) );
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		content.addView(webView,new LinearLayout.LayoutParams(w,
		                                                      h,1));

		// file name input with ".gif" extension
		final LinearLayout titleExt = new LinearLayout(this);
		titleExt.setOrientation(LinearLayout.HORIZONTAL);
		titleExt.setGravity(Gravity.CENTER_VERTICAL);
		titleExt.setPadding(0, LocaleManager.dpToPx(this, 8),0,0);
		content.addView(titleExt, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		final EditText titleName = ViewUtils.newPlainCompatView(this);
		titleName.setText(fname[0]);
		titleName.setSingleLine(true);
		ViewUtils.moveCursorToEndPosted(titleName);
		titleName.setInputType(InputType.TYPE_CLASS_TEXT);
		titleName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
		titleExt.addView(titleName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		final TextView titleExtLabel = ViewUtils.newStartAlignedTextView(this);
		titleExtLabel.setText(".gif");
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparam.rightMargin = LocaleManager.dpToPx(this, 4);
		titleExt.addView(titleExtLabel, lparam);

		int dim = LocaleManager.dpToPx(this, 48);
		lparam = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ImageButton btn;
		// share button
		btn = ViewUtils.newPlainCompatViewH(this);
		btn.setImageDrawable(LocaleManager
			.getThemeTintedDrawable(this, R.drawable.ic_share));
		btn.setMinimumWidth(dim);
		btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Sharing uses the typed name plus ".gif" as the display name. The file is
					// still the temporary output path.
					String fname = StorageUtils.sanitizeName(titleName.getText().toString().trim(), 4);
					openGif(path, fname+".gif");
				}
			});
		titleExt.addView(btn, lparam);

		// save button
		btn = ViewUtils.newPlainCompatViewH(this);
		btn.setImageDrawable(LocaleManager
			.getThemeTintedDrawable(this, R.drawable.ic_save));
		btn.setMinimumWidth(dim);
		btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					String fname = StorageUtils.sanitizeName(titleName.getText().toString().trim(), 4);
					// The sanitized name is passed without an extension; both save flows add
					// ".gif" themselves.
					saveGif(path, fname, dialog, titleName);
				}
			});
		titleExt.addView(btn, lparam);


		dialog.setButtonLabel(0, LocaleManager.getString2(this, 48));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
				@Override
				public void onButtonClicked(MessageDialog w, int which){
					w.dismiss3();
				}
			});
		dialog.setDismissCallback(new MessageDialog.DismissCallback(){
				@Override
				public void onDialogDismissed(MessageDialog dialog){
					// The WebView is detached and destroyed on every dismissal, so each preview
					// makes a fresh one.
					ViewUtils.detachFromParent(webView);
					webView.destroy();
				}
			});

		dialog.setCustomView(content);
		dialog.show();
		String strURI=Uri.fromFile(new File(path)).toString();
		// The timestamp query makes the URL unique for each preview, so a cached copy of the
		// earlier "animation.gif" is not shown.
		String url=strURI+"?"+System.currentTimeMillis();
 		// The file URI is the base URL so the image reference resolves against it. The img tag
 		// uses the real output size, and the initial zoom sets the on-screen size.
 		webView.loadDataWithBaseURL(strURI,"<!DOCTYPE html>\n" +
																"<html><head></head><body>" +
																"<img src=\""+url+"\" width=\""+imageWidth+"\" height=\""+imageHeight+"\">" +
																"</body></html>","text/html","UTF-8", null);
	}

	private void openGif(String path, String fname){
		Uri uri=FileShareProvider.getInstance()
		.getShareUri(path, fname, "image/gif");
		// A null share URI or a failing activity start is reported through onError and not thrown.
		if(uri==null){
			onError(39, null, null);
			return;
		}
		try{ startActivity(IntentFactory.createViewIntent("image/gif", uri)); }
		catch(Exception e){ onError(19, null, null); }
	}

	/**
	 Stream the output to the user file
	 */
	private void writeGifToUri(final String path, final Uri uri, final MessageDialog dialog){
		// The preview dialog is hidden during the copy and shown again in the loading dialog's
		// cancel listener, which is where the result is reported.
		dialog.setVisible(false);

		// A one-element array lets the worker Runnable hand its error text to the cancel listener.
		final String[] errMsg = new String[]{null};
		LoadingDialog l = new LoadingDialog(this);
		l.setCancelListener(new LoadingDialog.OnCancelListener(){
				@Override
				public void onCancel(LoadingDialog loadingDialog){
					dialog.setVisible(true);
					if(errMsg[0] == null){
						ResultDispatcher.showMessage(dialog, 370, false);
					}
					else{
						onError(372, errMsg[0], null);
					}
				}
			});

		l.runWithDelay(new Runnable(){
				@Override
				public void run(){
					OutputStream output = null;
					try{
						// The whole temporary file is streamed into the target. Setting output to
						// null after a successful close keeps the finally block from closing it
						// again.
						output = UriStreams.openOutputStream(ToolGifActivity.this, uri);
						FileUtils.copyFileTo(path, output);
						output.close();
						output = null;
					}
					catch(Throwable e){
						e.printStackTrace();

						try{
							// delete uri on fail
							if("file".equals(uri.getScheme())){
								// A failed write removes the partial target: file URIs by path,
								// other URIs as documents. Cleanup errors are ignored so the
								// original error is kept.
								try{ FileUtils.delete2(uri.getPath());}
								catch(LException e2){}
							}
							else{
								DocumentsContract.deleteDocument(getContentResolver(), uri);
							}
						}
						catch(Throwable e2){}
						// The error text is stored only after cleanup, and the cancel listener
						// then shows it through onError.
						errMsg[0] = e.toString();
					}
					finally{
						if(output != null){
							try{
								output.close();
							}
							catch(IOException e){
								e.printStackTrace();
							}
						}
					}

					if(errMsg[0] == null){
						// register the saved file with the media scanner
						StorageUtils.scanFile(ToolGifActivity.this, StorageUtils
							.getPathFromUri(ToolGifActivity.this, uri), null);
					}
				}
			}, 500);
	}

	/**
	 Save the generated GIF to a user chosen file
	 */
	private void saveGif(final String path, String fname, final MessageDialog dialog,final EditText tview){
		// With the document picker, the user picks the target through the system create-document
		// flow, and no path dialog is shown.
		if(useDocumentPicker){
			String fileName=fname + ".gif";
			StorageHelper.showCreateDocumentOption("GIF_CREATE_FILE", this, "image/gif", fileName, getKeyPrefix() +".SaveUri", new StorageHelper.UriResultCallback(){
					@Override
					public void onUri(Uri u){
						String filename=StorageUtils.getDisplayName(ToolGifActivity.this, u);
						// A null display name falls back to "animation.gif". Other names get
						// ".gif" appended unless they already end with it in any case.
						if(filename==null) filename="animation.gif";
						else{
							if(!filename.toLowerCase(Locale.US).endsWith(".gif")){
								filename+=".gif";
							}
						}
						// The chosen name is remembered and the preview's name field is updated
						// before the copy starts.
						SettingsStore.getInstance().putString("Tool.Gif.SaveFilename", filename);
						String[]fname= StorageUtils.splitExtension(filename);
						tview.setText(fname[0]);
						writeGifToUri(path,u,dialog);
					}
				});
			return;
		}

		String savePath = SettingsStore.getInstance().getString("Tool.Gif.SavePath", defaultSavePath);
		final MessageDialog saveDialog = new MessageDialog(this);

		// content
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		content.setMinimumWidth(LocaleManager.dpToPx(this, 280));

		int paddingHorizontal = LocaleManager.dpToPx(this, 8);
		LinearLayout.LayoutParams lp;

		// path input
		LinearLayout pathInput = new LinearLayout(this);
		pathInput.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(pathInput);

		final EditText pathEdit = ViewUtils.newPlainCompatView(this);
		// A stored content path can't be shown as a file path, so the field starts from the
		// default directory instead.
		if(StorageHelper.isContentPath(savePath)){
			pathEdit.setText(defaultSavePath +"/"+ fname);
		} else{
			pathEdit.setText(savePath +"/"+ fname);
		}
		pathEdit.setSingleLine(true);
		ViewUtils.moveCursorToEndPosted(pathEdit);
		pathEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
		pathInput.addView(pathEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		TextView savePathLabel = ViewUtils.newStartAlignedTextView(this);
		savePathLabel.setText(".gif");
		lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMarginEnd(LocaleManager.dpToPx(this, 8));
		pathInput.addView(savePathLabel, lp);

		ImageButton browsePath = ViewUtils.newPlainCompatViewH(this);
		browsePath.setImageDrawable(LocaleManager
			.getThemeTintedDrawable(this, R.drawable.ic_plus));
		browsePath.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The field holds a path without its extension, so ".gif" is added before
					// splitting off the directory and base name.
					File file = new File(pathEdit.getText().toString().trim() + ".gif");
					final String fname = StorageUtils.splitExtension(file.getName())[0];
					String parentPath = null;
					try {
						// With no parent directory, getParentFile returns null and the call
						// throws. The catch leaves parentPath null, and the picker gets no
						// starting directory.
						parentPath = file.getParentFile().getAbsolutePath();
					} catch (Exception e) { }

					FilePicker.pickText(ToolGifActivity.this, parentPath, new FilePicker.StringCallback() {
						@Override
						public void onResult(String path) {
							pathEdit.setText(path + "/" + fname);							
						}
					});

				}
			});
		pathInput.addView(browsePath, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// opt to override
		final LinearLayout overrideOpt = new LinearLayout(this);
		overrideOpt.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(overrideOpt);

		final CheckBox overrideContent = ViewUtils.newStartCenteredView(this);
		overrideContent.setText(LocaleManager.getString2(this, 369));
		overrideOpt.addView(overrideContent, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// error message
		final TextView errMsg = ViewUtils.newGravityTextView(this, Gravity.CENTER_HORIZONTAL);
		errMsg.setText(LocaleManager.getString2(this, 35));
		errMsg.setTextColor(LocaleManager.getDialogStyleFromAttr(this, R.attr.colorError));
		errMsg.setPadding(paddingHorizontal, paddingHorizontal,
										 paddingHorizontal, paddingHorizontal);
		errMsg.setVisibility(View.GONE);
		content.addView(errMsg);


		// save button
		saveDialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
		saveDialog.setButtonLabel(0, LocaleManager.getString2(this, 352));
		saveDialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
				@Override
				public void onButtonClicked(MessageDialog w,int which){
					if(which==0){
						String savePath = pathEdit.getText().toString().trim() + ".gif";
						savePath = StorageUtils.getSafePath(savePath);
						// An existing file is replaced only when the override box is checked.
						// Otherwise the message is shown and the dialog stays open.
						if(new File(savePath).exists() && !overrideContent.isChecked()){
							errMsg.setVisibility(View.VISIBLE);
						}
						else{
							w.dismiss3();
							finishSave(path, savePath, dialog,tview);
						}
					}
					else{
						w.dismiss3();
					}
				}
			});
		saveDialog.setCustomView(content);
		saveDialog.show();
	}

	/**
	 Create the target folder, remember the save location
	 and copy the file to the user choice
	 */
	private void finishSave(String path, String filePath, MessageDialog dialog, EditText edittext){
		File file = new File(filePath);
		String parentPath = null, filename = null;
		// Splits at the last '/'. A path without one skips creating directories and remembering
		// the location, but the copy is still attempted.
		int lastSlash = filePath.lastIndexOf('/');
		if(lastSlash >= 0){
			parentPath = filePath.substring(0, lastSlash);
			filename = filePath.substring(lastSlash + 1);
			try{ FileUtils.mkdirs(new File(parentPath)); }
			catch(LException e){
				// A directory that already exists counts as success. Any other mkdirs error stops
				// the save and shows the error.
				if(!e.matchesCode(Errno.EEXIST)){
					onError(31, e.describe(this), null);
					return;
				}
			}
		}
 
		// The parent folder and the full file name are remembered, so the next save starts in that
		// folder with that name.
		if(parentPath != null && filename != null){
			SettingsStore.getInstance()
				.putString("Tool.Gif.SavePath", parentPath);
			SettingsStore.getInstance()
				.putString("Tool.Gif.SaveFilename", filename);
			edittext.setText(StorageUtils.splitExtension(filename)[0]);
			
		}
		// A file path is written through a file URI, so a failed write is cleaned up by path.
		writeGifToUri(path, Uri.fromFile(file), dialog);
	}

	/**
	 Show a dialog to allow user to sort the frames
	 */
	private void showSortDialog(final MessageDialog dialog){
		// Both the sort dialog and the options dialog close before the chosen order is applied as
		// a search text.
		final MessageDialog sortDialog = new MessageDialog(this);
		sortDialog.setItems(new String[]{
												LocaleManager.getString2(this, 234),
												LocaleManager.getString2(this, 235),
												LocaleManager.getString2(this, 236),
												LocaleManager.getString2(this, 237)
											}, -1);
		sortDialog.setChoiceListener(new MessageDialog.ChoiceListener(){
				@Override
				public void onChoiceSelected(MessageDialog w,int which){
					w.dismiss3();
					dialog.dismiss3();
					
					// Choices 0 to 3 map to name ascending, name descending, time ascending and
					// time descending. Any other index changes nothing.
					if(which==0){
						setSearchText("name:asc");
					}else if(which==1){
						setSearchText("name:desc");
					}else if(which==2){
						setSearchText("time:asc");
					}else if(which==3){
						setSearchText("time:desc");
					}
				}
			});
		sortDialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
		sortDialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
				@Override
				public void onButtonClicked(MessageDialog w,int which
				){
					w.dismiss3();
				}
			});
		sortDialog.show();
	}

	/**
	 Show a dialog to allow user to rotate the selected item
	 */
	private void showRotateDialog(final MessageDialog dialog, final boolean hasSelection){
		final MessageDialog sortDialog = new MessageDialog(this);
		sortDialog.setItems(new String[]{
												"0°",
												"-90°",
												"+90°",
												"+180°"
											}, -1);
		sortDialog.setChoiceListener(new MessageDialog.ChoiceListener(){
				@Override
				public void onChoiceSelected(MessageDialog w, int which){
					w.dismiss3();
					dialog.dismiss3();
					// Choices map to 0, −90, +90 and +180 degrees. The task later skips rotating a
					// frame when its angle modulo 360 is 0.
					int angle = 0;
					switch(which){
						case 0:
							angle = 0;
							break;
						case 1:
							angle = -90;
							break;
						case 2:
							angle = 90;
							break;
						case 3:
							angle = 180;
							break;
						default:
							return;
					}
					// The flag is true for any non-zero angle, so choosing 0° calls the same
					// method with the flag false.
					setSelectedRotation(hasSelection, angle,angle != 0);
					clearSelection();
				}
			});
		sortDialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
		sortDialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
				@Override
				public void onButtonClicked(MessageDialog w, int which){
					w.dismiss3();
				}
			});
		sortDialog.show();
	}

	@Override
	protected void onPickerResult(int requestCode, int resultCode, Intent intent){
	}
}
