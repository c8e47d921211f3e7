/*
 * Sets the current image as the device wallpaper. execute saves the bitmap to a share file on a
 * LoadingDialog and keeps its content URI in wallpaperUri. When the dialog's cancel listener runs
 * with a URI present, the system crop-and-set intent is tried. If starting that intent throws, a
 * message dialog offers button 0, which calls WallpaperManager.setBitmap on another LoadingDialog.
 * Every path that gets as far as startCropAndSetWallpaper deletes the temporary file either after
 * success, after the direct set, or when the dialog is dismissed without choosing button 0.
 */
package app.activity;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import app.log.LogHelper;
import app.provider.LShareProvider;
import app.res.LocaleManager;
import app.storage.StorageUtils;

import com.guru.rummy.R;

import java.io.File;

import lib.exception.LException;
import lib.file.Errno;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;

public class SaveWallpaperAction extends ImageExporter {
	/**
	 * Shared between the background save and the cancel callback. It stays null when preparation
	 * fails, and then the callback does nothing.
	 */
	private Uri wallpaperUri = null;

	public SaveWallpaperAction(Context context) {
		super(context, 355, R.drawable.save_wallpaper);
	}
	
	@Override
	public void execute() {
		// Cleared first so a URI from an earlier run cannot be reused if this run fails.
		wallpaperUri = null;
		LoadingDialog dialog = new LoadingDialog(getContext());
		dialog.setDimBackground(false);
		dialog.setCancelListener(new LoadingDialog.OnCancelListener() {
			@Override
			public void onCancel(LoadingDialog dialog) {
				if (wallpaperUri != null) {
					startCropAndSetWallpaper();
				}
			}
		});
		dialog.runWithDelay(new Runnable() {
			@Override
			public void run() {
				try {
					wallpaperUri = prepareShareUri();
				} catch (LException e) {
					e.printStackTrace();
					// On failure the error is shown and wallpaperUri keeps its null value.
					ErrorDialog.show(getContext(), 372, e.describe(getContext()), e);
				}
			}
		});		
	}

	private void setWallpaper() {
		Bitmap bitmap = getCallbackBitmap();
		try {
			WallpaperManager wm = WallpaperManager.getInstance(getContext());
			// Any exception from setBitmap shows an error and returns before setOutput and
			// onInserted, so a failure is never reported as inserted.
			wm.setBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			LException ex = new LException(e);
			ErrorDialog.show(getContext(), 375, ex.describe(getContext()), null);
			return;
		}		
		setOutput(bitmap, null);
		onInserted(371, null);
	}
	
	private Uri prepareShareUri() throws LException {
		Uri uri;
		// Tries the external app "share" directory with the "e-share" prefix first. An unwritable
		// directory, or any LException while saving there, switches to the internal files
		// directory with "i-share". An exception from that second attempt propagates to execute.
		try {
			String dir = StorageUtils.getExternalFilesDirPath(getContext(), "share", null, true);
			if (new File(dir).canWrite())
				uri = saveToShare("e-share", dir);
			else
				throw new LException("canWrite", dir, Errno.EPERM);
		} catch (LException e1) {
			// fall back to the internal directory
			String dir = StorageUtils.getFilesDirPath(getContext(), "share", null, true);
			uri = saveToShare("i-share", dir);
		}
		// A null URI becomes an LException, so execute sees one failure type.
		if (uri == null)
			throw new LException("uri == null");
		return uri;
	}
	
	private void startCropAndSetWallpaper() {
		LogHelper.info(this, "Save.Wallpaper: try CropAndSetWallpaperIntent: uri=" + wallpaperUri);
		// Called before the intent is tried, so it runs whether or not the crop activity starts.
		notifyFinished();
		try {
			WallpaperManager wm = WallpaperManager.getInstance(getContext()); 
        	Intent intent = wm.getCropAndSetWallpaperIntent(wallpaperUri);
        	getContext().startActivity(intent); // throws ActivityNotFoundException if intent not found
			// The return after a successful start skips the fallback dialog; the temporary file is
			// deleted right after the activity has been launched.
			setOutput(getCallbackBitmap(), null);
			startSaving();
			deleteTempFile();
			return;
        } catch (Exception ex) {
			ex.printStackTrace();
		}

		Context context = getContext();
		final MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleAndMessage(null, LocaleManager.getString2(context, 362));
		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));

		// A one-element array lets the anonymous listeners share a mutable flag. It records that
		// button 0 was chosen, and the dismiss callback deletes the file only while it is still
		// false.
		final boolean[] handled = { false };
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() { // interface ButtonClickListener
			@Override
			public void onButtonClicked(MessageDialog dialog2, int buttonId) {
				dialog2.dismiss3();
				if (buttonId == 0) {
					handled[0] = true;
					setWallpaperAsync();
				}
			}
		});

		dialog.setDismissCallback(new MessageDialog.DismissCallback() { // interface DismissCallback
			@Override
			public void onDialogDismissed(MessageDialog dialog2) {
				if (!handled[0])
					deleteTempFile();
			}
		});

		dialog.show();
	}

	private void setWallpaperAsync() {
		LogHelper.info(this, "Save.Wallpaper: try setBitmap");
		LoadingDialog dialog = new LoadingDialog(getContext());
		dialog.runWithDelay(new Runnable() {
			@Override
			public void run() {
				setWallpaper();
				// Deleted after setWallpaper whether the set succeeded or failed.
				deleteTempFile();
			}
		});
	}

	private Uri saveToShare(String prefix, String dir) throws LException {
		String format = getFormatName();
		// The name is fixed, so each run writes to the same path in dir.
		String name = "wallpaper" + format;
		String path = dir + "/" + name;
		LBitmapCodec.saveBitmap(getCallbackBitmap(), path, getFormat(), getQuality(), getFillColor(), getExtras());
		// The URI is built from the prefix, the current time in milliseconds and the name, not
		// from the full file path.
		return LShareProvider.buildUri(prefix, System.currentTimeMillis(), name);
	}
}
