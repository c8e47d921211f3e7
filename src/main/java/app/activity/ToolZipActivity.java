/*
 * Builds a zip archive from the items picked through the photo-picker base activity. The save
 * button opens a settings dialog whose level and charset live in one-element arrays shared with
 * helper listeners. The dialog's save listener reaches startZip either directly with a file path
 * or, under scoped storage, after the system creates a document. startZip stores the target, shows
 * a progress dialog and runs ZipTask in the background. ZipTask reports per-entry progress and a
 * final result through a callback that updates the dialog, deletes partial output on failure or
 * cancel, and scans the file on success.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.provider.FileShareProvider;
import app.res.LocaleManager;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;
import base.settings.SettingsStore;
import com.guru.rummy.R;
import common.io.UriStreams;
import app.archive.ArchiveWriter;
import lib.exception.LException;
import lib.file.Errno;
import lib.file.FileUtils;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ToolZipActivity extends PhotoPickerActivity {
	/**
	 * Folder offered when no save path is stored, and whenever the stored path is a content path.
	 */
	private static final String
			defaultSavePath = StorageUtils.getExternalPath("output");

	/**
	 * Refreshed on every resume from app settings. It decides whether the target comes from system
	 * document creation or from a typed path, and it changes which rows the save dialog shows.
	 */
	boolean scopedStorage;
	private ImageButton saveButton;

	/**
	 * Task currently writing, or null; cancelZipTask clears it.
	 */
	private ZipTask zipTask;



	/**
	 * Builds the save dialog from stored settings. Level and charset sit in one-element arrays so
	 * nested listeners can change them and the dismiss callback can store them. Element 0 of the
	 * split stored filename is shown before the fixed ".zip" label.
	 */
	private void showSaveDialog() {
		MessageDialog dlg = new MessageDialog(this);
		int[] compressionLevel = new int[1];
		compressionLevel[0] = SettingsStore.getInstance().getInt(
				"Tool.Zip.CompressionLevel", 6);
		final String[] charsetName = new String[1];
		charsetName[0] = SettingsStore.getInstance().getString(
				"Tool.Zip.CommentCharset", "UTF-8");
		String savePath = SettingsStore.getInstance().getString(
				"Tool.Zip.SavePath", defaultSavePath);
		String[] filename = StorageUtils.splitExtension(
				SettingsStore.getInstance().getString(
						"Tool.Zip.SaveFilename", "a.zip"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = LocaleManager.dpToPx(this, 8);
		final int[] compressionLevel2 = compressionLevel;

		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setPadding(0, padding, 0, padding);
		root.addView(view);

		Button compressionLevelButton = ViewUtils.newCompatFrameView(this);
		compressionLevelButton.setText(getLevelLabel(this,
				compressionLevel2[0]));
		view.addView(
				compressionLevelButton,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		// The listener keeps this same array, so a level picked there is what the save listener
		// and the dismiss callback read.
		compressionLevelButton
				.setOnClickListener(new CompressionLevelClickListener(this, compressionLevel2, compressionLevelButton
				));

		view = new LinearLayout(this);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setPadding(0, padding, 0, 0);
		root.addView(view);

		LinearLayout.LayoutParams buttonLayout =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						1.0f);

		TextView textView = ViewUtils.newStartAlignedTextView(this);
		textView.setText(LocaleManager.getString2(this, 87));
		view.addView(textView, buttonLayout);

		final Button charsetButton = ViewUtils.newCompatFrameView(this);
		final String[] charsetName2 = charsetName;
		charsetButton.setText(charsetName[0]);
		charsetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCharsetDialog(charsetName2, charsetButton);

			}
		});
		view.addView(charsetButton, buttonLayout);

		final EditText comment = ViewUtils.newPlainCompatView(this);
		comment.setGravity(Gravity.TOP);
		comment.setSingleLine(false);
		comment.setLines(5);
		comment.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// With scoped storage the filename row is hidden, so the comment is the last field and its
		// IME action ends input instead of moving on.
		if (scopedStorage)
			comment.setImeOptions(EditorInfo.IME_ACTION_DONE
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		else
			comment.setImeOptions(EditorInfo.IME_ACTION_NEXT
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		LinearLayout.LayoutParams layout3 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		layout3.bottomMargin = padding;
		root.addView(comment, layout3);

		view = new LinearLayout(this);
		view.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(view);
		LinearLayout filenameRow = view;

		final EditText filenameText = ViewUtils.newPlainCompatView(this);
		// A content path can't be shown as a folder to type into, so the default folder is used
		// instead.
		if (StorageHelper.isContentPath(savePath))
			filenameText.setText(defaultSavePath + '/' + filename[0]);
		else
			filenameText.setText(savePath + '/' + filename[0]);
		filenameText.setSingleLine(true);
		ViewUtils.moveCursorToEndPosted(filenameText);
		filenameText.setInputType(InputType.TYPE_CLASS_TEXT);
		filenameText.setImeOptions(EditorInfo.IME_ACTION_DONE
				| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		filenameText.setMinimumWidth(LocaleManager.dpToPx(this, 240));
		view.addView(filenameText, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		TextView dot = ViewUtils.newStartAlignedTextView(this);
		dot.setText(".zip");
		LinearLayout.LayoutParams layoutDot = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutDot.setMarginEnd(LocaleManager.dpToPx(this, 8));
		view.addView(dot, layoutDot);

		ImageButton updateFilenameButton = ViewUtils.newPlainCompatViewH(this);
		updateFilenameButton.setImageDrawable(
				LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_plus));
		updateFilenameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ".zip" is appended, as the save listener does, before the parent and base name
				// are taken; for "/x/out" the parent is "/x" and the kept name is "out". With no
				// folder part, getParentFile returns null, the exception is swallowed and the
				// picker gets a null start path.
				File saveFile =
						new File(filenameText.getText().toString().trim() + ".zip");
				final String filename = StorageUtils.splitExtension(saveFile.getName())[0];
				String path = null;
				try {
					path = saveFile.getParentFile().getAbsolutePath();
				} catch (Exception ignored) {
				}
				FilePicker.pickText(ToolZipActivity.this, path,
						new FilePicker.StringCallback() {
							@Override
							public void onResult(String path) {
								// Only the folder changes; the base name typed earlier is kept.
								filenameText.setText(path + '/' + filename);
							}
						});
			}
		});
		view.addView(updateFilenameButton,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		view = new LinearLayout(this);
		view.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(view);

		final CheckBox overwriteCheck = ViewUtils.newStartCenteredView(this);
		overwriteCheck.setText(LocaleManager.getString2(this, 369));
		view.addView(overwriteCheck, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Stays hidden until the save listener finds an existing file while overwrite is
		// unchecked.
		final TextView overwriteText = ViewUtils.newGravityTextView(this, Gravity.CENTER_HORIZONTAL);
		overwriteText.setText(LocaleManager.getString2(this, 35));
		overwriteText.setTextColor(LocaleManager.getDialogStyleFromAttr(this, R.attr.colorError));
		overwriteText.setPadding(padding, padding, padding, padding);
		overwriteText.setVisibility(View.GONE);
		root.addView(overwriteText);

		// Under scoped storage the system picks the location, so the filename row and the
		// overwrite row are hidden.
		if (scopedStorage) {
			filenameRow.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}

		dlg.setButtonLabel(1, LocaleManager.getString2(this, 47));

		// Reads every widget and shared array when a dialog button is clicked; button 0 starts the
		// archive.
		MessageDialog.ButtonClickListener saveDialogListener =
				new ZipSaveDialogListener(this, compressionLevel2, comment, charsetName2, filenameText, overwriteCheck,
						overwriteText);
		dlg.setButtonLabel(0,
				LocaleManager.getString2(this, 352));
		dlg.setButtonClickListener(saveDialogListener);
		// Level and charset are stored whenever the dialog closes, whether or not a zip was
		// started; the folder and filename are stored only by startZip.
		dlg.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog dialog) {
				SettingsStore.getInstance().putInt(
						"Tool.Zip.CompressionLevel", compressionLevel2[0]);
				SettingsStore.getInstance().putString(
						"Tool.Zip.CommentCharset", charsetName2[0]);
			}
		});

		dlg.setCustomView(root);
		dlg.show();
	}

	/**
	 * Requests the task to stop, with interruption, and drops the reference so a repeated call
	 * does nothing. Both the progress dialog's cancel button and its dismissal call this;
	 * cancelling an AsyncTask that has already finished has no effect.
	 */
	private void cancelZipTask() {
		if (zipTask != null) {
			zipTask.cancel(true);
			zipTask = null;
		}
	}

	@Override
	protected String getSubtitle() {
		return LocaleManager.getString2(this, 268);
	}

	@Override
	protected void updateActionState() {
		// The save button is enabled only while getItemCount() returns a positive value.
		saveButton.setEnabled(getItemCount() > 0);
	}

	@Override
	protected void onReleaseViews() {

	}

	@Override
	protected void onSetupViews() {
		saveButton = addImageButton(LocaleManager.getActionIconDrawable(this,	R.drawable.ic_save));
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSaveDialog();
			}
		});
		applyOrientation(true);
	}

	@Override
	protected void onPickerResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Writes every item into an archive at the destination on a background thread. Failures are
	 * not thrown but kept in errorMessage and errorIndex, then sent through publishProgress so the
	 * UI thread can format them in HTML.
	 */
	private static class ZipTask extends AsyncTask<Void, Integer, Void> {
		private boolean cancelled;
		private BaseActivity context;
		private ArrayList<ImageSource> entries;
		private Uri destination;
		private ZipCallback listener;
		private int compressionLevel;
		private String comment;
		private String charset;
		private String errorMessage;
		private int errorIndex;
		/**
		 * Error colour as "#RRGGBB" with alpha removed, computed in the constructor for the HTML
		 * font tags.
		 */
		private final String errorColorHex;

		public ZipTask(BaseActivity context, ArrayList<ImageSource> entries, Uri destination,
			   int compressionLevel, String comment, String charset, ZipCallback listener) {
			this.context = context;
			this.entries = entries;
			this.destination = destination;
			this.compressionLevel = compressionLevel;
			this.comment = comment;
			this.charset = charset;
			this.listener = listener;
			this.cancelled = false;
			// -1 means the error is tied to no entry; onProgressUpdate then logs the message
			// alone.
			this.errorIndex = -1;
			int errorColor = LocaleManager.getDialogStyleFromAttr(this.context, R.attr.colorError);
			// For 0xFFB00020, masking gives 0xB00020 and the string "#B00020".
			this.errorColorHex = String.format(Locale.US, "#%06X", 0xFFFFFF & errorColor);
		}
		@Override
		protected Void doInBackground(Void... args) {
			BufferedOutputStream output = null;
			ArchiveWriter writer = null;
			// Starts at -1 so a failure while opening or beginning the archive is reported without
			// an entry name.
			int index = -1;

			try {
				// The output is buffered in 128 KiB blocks.
				output = new BufferedOutputStream(UriStreams.openOutputStream(
						context, destination), 1024 * 128);
				writer = new ArchiveWriter(output);
				writer.begin(comment, charset);
				// From here on only the writer is closed on failure.
				output = null;
				for (index = 0; index < entries.size(); index++) {
					ImageSource item = entries.get(index);
					// Items with a uri are read as streams and named by their title; the others
					// are added from their file path.
					if (item.uri != null) {
						InputStream input = null;
						try {
							input = UriStreams.openInputStream(context,
									item.uri);
							long modified_date_millis = StorageUtils.getDateModified(context, item.uri);
							// A non-positive modified time falls back to the current time as the
							// entry date.
							Date modified_date =
									(modified_date_millis > 0)? new Date(modified_date_millis) : new Date();
							writer.addStream(input, item.title,	modified_date,	compressionLevel);
						} catch (Exception e) {
							e.printStackTrace();
							// The exception is rethrown after logging, so the outer handler
							// records it against the current index; the finally block closes the
							// input first.
							throw e;
						} finally {
							if (input != null)
								try {
									input.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
						}
					} else
						writer.addFile(new File(item.path), compressionLevel);

					// Cancellation is checked only after an entry is written, so the current entry
					// is completed; the flag tells the listener the stop came from cancel.
					if (isCancelled()) {
						cancelled = true;
						break;
					}

					// Sends the finished index; onProgressUpdate turns it into a percentage.
					publishProgress(index);
				}

				// A failure while finishing the archive is not tied to an entry.
				index = -1;
				writer.close();
			} catch (Throwable e) {
				e.printStackTrace();
				errorMessage = e.toString();
				errorIndex = index;
				if (writer != null)
					try {
						writer.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				if (output != null)
					try {
						output.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
			}
			// The error is published after cleanup, as a last log line marked against the failed
			// entry if there is one.
			if (errorMessage != null)
				publishProgress(errorIndex);

			return null;
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
			listener.onFinished(errorMessage, cancelled);
		}

		@Override
		protected final void onProgressUpdate(Integer... args) {
			super.onProgressUpdate(args);
			// A negative index is an error tied to no entry; progress -1 tells the callback to
			// leave the bar as it is.
			int index = args[0];
			if (index < 0)
				listener.onProgress(
						-1, "<font color=\"" + errorColorHex + "\">" + errorMessage + "</font><br><br>\n");
			else {
				String name = entries.get(index).title;
				String htmlMsg = (index == errorIndex)?
						(name + " : <font color=\"" + errorColorHex + "\">" + errorMessage + "</font>") : name;
				htmlMsg += "<br><br>\n";

				// For 4 entries, finishing index 1 gives (1 + 1) * 100 / 4 = 50.
				listener.onProgress(
						(index + 1) * 100 / entries.size(), htmlMsg);
			}
		}

		@Override
		protected final void onPostExecute(Void result) {
			super.onPostExecute(result);
			listener.onFinished(errorMessage, cancelled);
		}

		/**
		 * Called on the UI thread from onProgressUpdate, onPostExecute and onCancelled.
		 */
		public interface ZipCallback {
			void onProgress(int progress, String info);

			void onFinished(String errorMessage, boolean cancelled);
		}

	}

	@Override
	protected String getKeyPrefix() {
		return "Tool.Zip";
	}

	@Override
	protected void onResumeViews() {
		// Read on every resume, so a changed storage setting applies to the next save dialog.
		scopedStorage = AppSettings.isSafEnabled();
	}

	@Override
	protected void onPauseViews() {

	}


	/**
	 * For level 6 this gives the localized prefix followed by " : #6".
	 */
	final String getLevelLabel(Context context, int compressionLevel) {
		return LocaleManager.getString2(context, 269) + " : #" + compressionLevel;
	}



	/**
	 * Stores the chosen name or folder, shows a progress dialog that can't be dismissed by back or
	 * outside touch, and starts ZipTask. The save dialog listener calls it with a file uri, and
	 * ZipSaveUriCallback calls it with a document uri.
	 */
	void startZip(Uri saveFile,
						 int compressionLevel, String comment, String charsetName) {


		if (scopedStorage) {
			String filename =
					StorageUtils.getDisplayName(this, saveFile);
			// Without a display name a fallback is used. A missing ".zip" suffix, checked
			// case-insensitively, is added before storing, so the next create-document request
			// proposes that name.
			if (filename == null)
				filename = "a.zip";

			if (!filename.toLowerCase(Locale.US).endsWith(".zip"))
				filename += ".zip";
			SettingsStore.getInstance().putString(
					"Tool.Zip.SaveFilename", filename);
		} else {
			// For "/x/out.zip", parent is "/x" and filename is "out.zip". The folder is created
			// first; an already existing folder is not an error, but any other failure shows an
			// error and nothing starts.
			String path = saveFile.getPath();
			int index = path.lastIndexOf('/');

			String parent = null;
			String filename = null;
			if (index >= 0) {
				parent = path.substring(0, index);
				filename = path.substring(index + 1);
				try {
					FileUtils.mkdirs(new File(parent));
				} catch (LException e) {
					if (!e.matchesCode(Errno.EEXIST)) {
						onError(31, e.describe(this), null);
						return;
					}
				}
			}
			// Both values are stored only when the path contains a slash.
			if (parent != null && filename != null) {
				SettingsStore.getInstance().putString("Tool.Zip.SavePath", parent);
				SettingsStore.getInstance().putString("Tool.Zip.SaveFilename",
						filename);
			}

		}
		final Uri uri = saveFile;
		View view = LayoutInflater.from(this).inflate(
				R.layout.batch_worker, null);
		final TextView log = (TextView) view
				.findViewById(R.id.log_textview);
		final ProgressBar bar = (ProgressBar) view
				.findViewById(R.id.progressbar_small);
		final ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.progressbar);
		progressBar.setProgress(0);
		final LinearLayout progress = (LinearLayout) view
				.findViewById(R.id.progress_layout);
		final LinearLayout result = (LinearLayout) view
				.findViewById(R.id.result_layout);
		((TextView) result.findViewById(R.id.result_textview)).setText(
				StorageUtils.getDisplayName(this, uri));
		ImageButton bookmarkButton = (ImageButton) result
				.findViewById(R.id.result_button);
		bookmarkButton.setImageDrawable(
				LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_share));
		bookmarkButton.setMinimumWidth(LocaleManager.dpToPx(this, 64));
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A file uri is turned into a shareable content uri; if none is available an error
				// is shown and nothing is shared.
				Uri shareUri = uri;
				if ("file".equals(shareUri.getScheme())) {
					shareUri = FileShareProvider.getInstance().getShareUri(
							uri.getPath(),
							null, "application/zip");
					if (shareUri == null) {
						onError(39, null, null);
						return;
					}
				}
				try {
					startActivity(IntentFactory.createShareIntent(
							"application/zip", shareUri));
				} catch (Exception e) {
					onError(19, null, null);
				}
			}
		});

		final MessageDialog dlg1 = new MessageDialog(this);
		dlg1.setButtonLabel(1, LocaleManager.getString2(this, 47));
		dlg1.setButtonLabel(0,	LocaleManager.getString2(this, 44));
		// Button 1 cancels the running task. Button 0 closes the dialog and is enabled only once
		// the task finishes.
		dlg1.setCancelable(false);

		dlg1.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int id) {
				if (id == 1)
					cancelZipTask();
				else
					dialog.dismiss3();
			}
		});
		// Any dismissal also cancels the task, so closing the dialog stops the archive from being
		// written further.
		dlg1.setDismissCallback(new MessageDialog.DismissCallback() {

			@Override
			public void onDialogDismissed(MessageDialog dialog) {
				cancelZipTask();
			}
		});
		dlg1.setButtonEnabled(1, true);
		dlg1.setButtonEnabled(0, false);

		dlg1.setCustomView(view);
		dlg1.setLandscapeSize(90, 90);
		dlg1.show();
		zipTask = new ZipTask(this, getItemsCopy(), uri,
				compressionLevel, comment, charsetName,
				new ZipTask.ZipCallback() {
					@Override
					public void onProgress(int progress, String info) {
						// Each message is appended as HTML; a negative progress leaves the bar
						// unchanged.
						log.append(LocaleManager.fromHtml(info));
						if (progress >= 0)
							progressBar.setProgress(progress);
					}

					@Override
					public void onFinished(String errorMessage,
										   boolean cancelled) {
						bar.setVisibility(View.INVISIBLE);
						dlg1.setButtonEnabled(
								1, false);
						dlg1.setButtonEnabled(
								0, true);
						// On success the progress area is replaced by the result row with its
						// share button.
						if (errorMessage == null && !cancelled) {
							progressBar.setProgress(100);
							progress.setVisibility(View.INVISIBLE);
							result.setVisibility(View.VISIBLE);
						}
						// A failed or cancelled run deletes the partial output, through the
						// document provider under scoped storage or as a file otherwise; errors
						// from deleting are ignored. A finished archive is passed to the media
						// scanner instead.
						if (errorMessage != null || cancelled) {
							if (scopedStorage) {
								try {
									DocumentsContract.deleteDocument(
											getContentResolver(), uri);
								} catch (Throwable e) {
								}
							} else
								try {
									FileUtils.delete2(uri.getPath());
								} catch (LException e) {
								}
						} else
							StorageUtils.scanFile(ToolZipActivity.this,
									StorageUtils.getPathFromUri(
											ToolZipActivity.this, uri), null);
						DisplayUtil.setKeepScreenOn(ToolZipActivity.this, false);
					}
				});
		zipTask.execute();

		// Keeps the screen on while writing; onFinished turns this off.
		DisplayUtil.setKeepScreenOn(this, true);

	}

	/**
	 * Only levels 0, 1, 6 and 9 have a description, and the others get an empty string. Values
	 * below 0 or above 9 fall into the first and last cases.
	 */
	String getLevelDescription(Context context, int level) {
		if (level <= 0)
			return LocaleManager.getString2(context, 270);
		else if (level == 1)
			return LocaleManager.getString2(context, 271);
		else if (level == 6)
			return LocaleManager.getString2(context, 272);
		else if (level >= 9)
			return LocaleManager.getString2(context, 273);
		return "";
	}


	private void showCharsetDialog(final String[] charsetName, final Button charsetButton) {
		MessageDialog dlg = new MessageDialog(this);
		dlg.setButtonLabel(1, LocaleManager.getString2(this, 47));
		final String[] charsetList =
				"Big5 Big5-HKSCS EUC-JP EUC-KR GB18030 GB2312 GBK IBM-Thai ISO-8859-1 ISO-8859-2 ISO-8859-3 ISO-8859-4 ISO-8859-5 ISO-8859-6 ISO-8859-7 ISO-8859-8 ISO-8859-9 US-ASCII UTF-8"
						.split(" ");
		// Defaults to the last entry when the stored name is not in the list; otherwise the
		// matching index is selected.
		int selection = charsetList.length - 1;
		for (int i = 0; i < charsetList.length; i++)
			if (charsetList[i].equals(charsetName[0]))
				selection = i;
		dlg.setItems(charsetList, selection);
		dlg.setChoiceListener(new MessageDialog.ChoiceListener() {
			@Override
			public void onChoiceSelected(MessageDialog dialog, int selection) {
				dialog.dismiss3();
				// Writes into the shared array so the save listener and the save dialog's dismiss
				// callback see the new charset.
				charsetName[0] = charsetList[selection];
				charsetButton.setText(charsetName[0]);
			}
		});
		dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int id) {
				dialog.dismiss3();
			}
		});
		dlg.show();
	}


}
