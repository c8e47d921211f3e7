/*
 * Runs "Save As": execute shows a dialog with a folder button, a filename field followed by the
 * fixed extension, an overwrite checkbox and a hidden warning. On Save it validates the name and
 * folder, fills the shared fields dirPath, fileName and savedUri, then dismisses the dialog and
 * calls saveInBackground. saveFile writes the image with saveBitmap and copies it either to a
 * plain file path or, for content paths, through SAF. After a successful copy it reports the
 * result, advances the serial number when the template uses one, and updates the media store.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.imageoptions.FilenameTemplate;
import com.guru.rummy.R;
import lib.file.Errno;
import lib.file.FileUtils;
import common.io.UriStreams;
import app.log.LogHelper;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

// Impl: Implements "Save As ..." menu item
//
public class SaveAsDialog extends ImageExporter {
	/**
	 * Passes the "Save As" menu string and icon to ImageExporter.
	 */
	public SaveAsDialog(final Context context) {
		super(context, R.string.menu_Save_As, R.drawable.save_as);
	}

	@Override
	public void execute() {
		final Context context = getContext();

	// Asks user about options to use and filename
	//
		final String initialFilename = getCallbackName();
		// The base name comes from the callback name when there is one, otherwise from the display
		// name; only names[0] is used afterwards.
		final String[] names = StorageUtils.splitExtension(
				initialFilename == null ? StorageUtils.getFileName(getDisplayName()) : initialFilename);
		FilenameTemplate filenameTemplate = new FilenameTemplate(AppSettings.getExternalFilename());
		// Kept so the serial number is advanced only after a successful save.
		counterEnabled = filenameTemplate.usesNumbers();
		String fileName = filenameTemplate.formatFilename(names[0], 0, 0, AppSettings.getExternalSerialNumber());
		// The extension length is passed because the extension is appended later as fixed text,
		// not edited by the user.
		fileName = StorageUtils.sanitizeName(fileName.trim(), getFormatName().length());

  	// A remembered content path is cleared when SAF is disabled, since only SAF can write to it.
  	dirPath = AppSettings.getExternalLocation();
  	if (!AppSettings.isSafEnabled() && StorageHelper.isContentPath(dirPath))
  		dirPath = "";

		final MessageDialog dialog = new MessageDialog(context);
		int padding = LocaleManager.dpToPx(context, 8);

		// Selected folder:  [ ... ]
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		// Selected folder
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = padding;
		final Button folderButton = ViewUtils.newCompatFrameView(context);
		folderButton.setText(StorageHelper.getDisplayPath(context, dirPath));
		folderButton.setSingleLine(false);
		container.addView(folderButton, layoutParams);

		// Filename and extension
  	LinearLayout horzLayout = new LinearLayout(context);
  	horzLayout.setOrientation(LinearLayout.HORIZONTAL);
  	horzLayout.setGravity(Gravity.CENTER_VERTICAL);
  	container.addView(horzLayout, layoutParams);

  	final EditText fileLabel = ViewUtils.newPlainCompatView(context);
  	fileLabel.setText(fileName);
  	fileLabel.setSingleLine(true);
  	ViewUtils.moveCursorToEndPosted(fileLabel);
  	fileLabel.setInputType(InputType.TYPE_CLASS_TEXT);
  	fileLabel.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  	// Zero width with weight 1 makes the name field take all space left beside the extension
  	// label.
  	horzLayout.addView(fileLabel, new LinearLayout.LayoutParams(
  					0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
  	fileLabel.requestFocus();

  	TextView extLabel = ViewUtils.newStartAlignedTextView(context);
  	extLabel.setText(getFormatName());
  	extLabel.setSingleLine(true);
  	horzLayout.addView(extLabel);

  	// Confirms overwriting an existing file
		final CheckBox checkBox = ViewUtils.newStartCenteredView(context);
		checkBox.setText(context.getString(R.string.ask_before_file_overwrite));
		// Shown only for local paths; PathChosenListener reapplies this rule when the folder
		// changes.
		checkBox.setVisibility(StorageHelper.isLocalPath(dirPath) ? View.VISIBLE : View.GONE);
		container.addView(checkBox, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Warning: overwrite
		final TextView warnMsg = ViewUtils.newGravityTextView(context, Gravity.CENTER_HORIZONTAL);
		warnMsg.setText(context.getString(R.string.file_exists));
		warnMsg.setTextColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError));
		warnMsg.setPadding(0, 0, 0, padding);
		warnMsg.setVisibility(View.GONE);
		container.addView(warnMsg);

		//
		// Invoked when 'Folder' button clicked
		//
		folderButton.setOnClickListener(new PathButtonListener(this, folderButton, context, checkBox));

  	dialog.setTitleAndMessage(context.getString(R.string.menu_Save_As), null);
  	dialog.setButtonLabel(1, context.getString(R.string.Cancel));
  	dialog.setButtonLabel(0, context.getString(R.string.Save));
  	dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dlg, int which) {
				// Button 0 is Save and 1 is Cancel, matching the labels set above.
				if (which != 0) {
					dlg.dismiss3();
				}
				else {
					// Check valid name
					String filnam = fileLabel.getText().toString().trim();
					filnam = StorageUtils.sanitizeName(filnam, getFormatName().length());
					// An empty name after sanitizing leaves the dialog open with no message.
					if (filnam.isEmpty())
						return;
					SaveAsDialog.this.fileName = filnam + getFormatName();

					// On any failed check below, the dialog stays open so the user can change the
					// folder or name.
					if (!StorageHelper.isAccessiblePath(dirPath)) {
						ErrorDialog.show(getContext(), getContext().getString(R.string.media_status_ref_lost), null, null);
						return;
					}
					if (!StorageHelper.isPathWritable(context, dirPath, true)) {
						ErrorDialog.show(getContext(), 374, null, null);
						return;
					}

					// Check overwrite if requested
					Uri uri = StorageHelper.getLocalFileUri(context, dirPath, SaveAsDialog.this.fileName);
					if (uri != null && !checkBox.isChecked()) {
						warnMsg.setVisibility(View.VISIBLE);
						return;
					}
					// Kept so saveUsingSaf can reuse this URI instead of looking it up again.
					savedUri = uri;  // SAF

					// Save in background
					dlg.dismiss3();
					saveInBackground();
				}
			}
		});

		dialog.setCustomView(container);
		dialog.setSizeLimits(460, 0);
		dialog.show();
	}

	String dirPath;
	private String fileName;
	private boolean counterEnabled;
	private Uri savedUri;  // Uri of saved file if SAF

	private void saveInBackground() {
		// notifyFinished runs before the save itself, which happens later in the runnable.
		notifyFinished();
		LoadingDialog loadingDialog = new LoadingDialog(getContext());
		loadingDialog.runWithDelay(new Runnable() {
			@Override
			public void run() {
				saveFile();
				// Runs even when saveFile returned early on an error.
				deleteTempFile();
			}
		});
	}

	private void saveFile() {
		LogHelper.info(this, "Save.As: path=" + dirPath + ",filename=" + fileName);
		String srcPath;
		try {
			// saveBitmap yields the path of the written image; if it fails, an error is shown and
			// nothing is copied.
			srcPath = saveBitmap();
		}
		catch (LException ex) {
			ex.printStackTrace();
			ErrorDialog.show(getContext(), 372, ex.describe(getContext()), ex);
			return;
		}

		if (StorageHelper.isContentPath(dirPath)) {
    	// Save to folder with content URI (SAF)
			saveUsingSaf(srcPath);
			return;
		}

		// Save to regular file path
		String copyPath = dirPath + "/" + fileName;
		final File file = new File(copyPath);
		// Read before copying, because after the copy the file always exists; it picks rescanning
		// over inserting below.
		final boolean replace = file.exists();
		try {
			ensureParentDir(getContext(), copyPath);
			FileUtils.copyFile(srcPath, copyPath);
		}
		catch (LException ex) {
			ex.printStackTrace();
			// Read-only, access-denied and missing-path errors are shown as "not writable"; any
			// other error is shown as a saving error.
			if (ex.matchesCode(Errno.EROFS) || ex.matchesCode(Errno.EACCES)
					|| ex.matchesCode(Errno.ENOENT))
				ErrorDialog.show(getContext(), getContext().getString(R.string.file_not_writable), ex.describe(getContext()), null);
			else
				ErrorDialog.show(getContext(), getContext().getString(R.string.file_saving_error), ex.describe(getContext()), ex);
			return;
		}
		onInserted(R.string.file_saved_as_file, Uri.fromFile(file));
		if (counterEnabled)
			AppSettings.setExternalSerialNumber(AppSettings.getExternalSerialNumber() + 1);

		// Register with media store
		if (replace) {
			if (isStandardFormat())
				StorageUtils.removeFromMedia(getContext(), copyPath);
			scanFile(copyPath);
		}
		else {
			if (isStandardFormat())
				insertImageIntoMediaStore(copyPath, true);
			else
				insertFileIntoMediaStore(copyPath, true);
		}
	}

	private void saveUsingSaf(String srcPath) {
		// savedUri is set by the dialog when the file was found there; otherwise a document URI is
		// looked up in the folder, and a null result ends the save with an error.
		Uri uri = (savedUri != null) ? savedUri
				: StorageHelper.findDocumentUri(getContext(), dirPath, getMimeType(), fileName);
		if (uri == null) {
			ErrorDialog.show(getContext(), getContext().getString(R.string.file_saving_error), null, null);
			return;
		}
		LogHelper.info(this, "Save.As: saveUsingSaf: uri=" + uri);
		OutputStream stream = null;
		try {

		// Every failure to open the stream is turned into EACCES, so the outer catch reports it as
		// "not writable".
		try {
			stream = UriStreams.openOutputStream(getContext(), uri);
		}
		catch (FileNotFoundException ex) {
			throw new LException(null, uri.toString(), Errno.EACCES);
		}
		catch (Exception ex) {
			throw new LException(null, uri.toString(), Errno.EACCES);
		}
		FileUtils.copyFileTo(srcPath, stream);
		// A failed close counts as a saving error
		try {
			stream.close();
			// Clearing the stream after a successful close stops the finally block from closing it
			// twice; that block closes it only after a failure.
			stream = null;
		}
		catch (Exception ex) {
			throw new LException(ex);
		}
		}
		catch (LException ex) {
			ex.printStackTrace();
			if (ex.matchesCode(Errno.EROFS) || ex.matchesCode(Errno.EACCES)
					|| ex.matchesCode(Errno.ENOENT))
				ErrorDialog.show(getContext(), getContext().getString(R.string.file_not_writable), ex.describe(getContext()), ex);
			else
				ErrorDialog.show(getContext(), getContext().getString(R.string.file_saving_error), ex.describe(getContext()), ex);
			return;
		}
		finally {
			if (stream != null)
			try { stream.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		onInserted(R.string.file_saved_as_file, uri);
		if (counterEnabled)
			AppSettings.setExternalSerialNumber(AppSettings.getExternalSerialNumber() + 1);
		// The content URI is mapped back to a file path for the media scan.
		scanFile(StorageUtils.getPathFromUri(getContext(), uri));
	}
}
