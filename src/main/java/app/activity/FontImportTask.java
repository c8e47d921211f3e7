/*
 * Copies user-picked .ttf and .otf files from content URIs into a font directory on a background
 * AsyncTask, logging one HTML line per file and reporting progress. doInBackground stores each log
 * line in logLines before publishing its index, and onProgressUpdate reads that line on the UI
 * thread and passes it to the listener. The listener's onDone receives the copied count whether
 * the task finishes or is cancelled. importFonts wraps the task in a modal dialog with a log view,
 * progress bars and two buttons, and runs a callback after closing if any font was copied.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.guru.rummy.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.drawing.TypefaceCache;
import lib.file.FileUtils;
import app.filesaver.Template;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.ui.widget.MessageDialog;
import app.res.LocaleManager;

public class FontImportTask extends AsyncTask<Void, Integer, Void> {
	
	private Context context;
	private ArrayList<Uri> uris;
	private String rootDir;
	private String subDir;
	private ArrayList<String> logLines;	
	private ImportListener callback;	
	private int copiedCount;	
	private final String errorColorHex;
	private final String notSupportedMessage;


	public static interface ImportListener {
		void onDone(int copiedCount);
		void onLog(int progress, String log);
	}

	/**
	 * @param rootDir    absolute path of the font root directory
	 * @param subDir     sub directory relative to rootDir, may be empty
	 */
	public FontImportTask(Context context, ArrayList<Uri> uris, String rootDir, String subDir, ImportListener callback) {
		this.context = context;
		this.uris = uris;
		this.rootDir = rootDir;
		this.subDir = subDir;
		this.logLines = new ArrayList<String>(uris.size()); 
		this.callback = callback;
		copiedCount = 0;
		int errorColor = LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError);
		// Keeps only the RGB bits for the HTML font colour; for example, 0xFFB00020 becomes
		// #B00020.
		errorColorHex = String.format(Locale.US, "#%06X", 0xFFFFFF & errorColor);
		notSupportedMessage = LocaleManager.getString2(context, 312);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// After the import, at most 200 font files are allowed, counting those already in the
		// target directory.
		final int maxCount = 200;
		String destDir = subDir.isEmpty() ? rootDir: rootDir + "/" + subDir;
		// TypefaceCache key prefix for files in this directory, for example "*" at the root or
		// "*serif/" for subDir "serif".
		String cacheKeyPrefix = subDir.isEmpty() ? "*" : "*" + subDir + "/";
		// fonts already in the directory count toward the limit
		HashMap<String, Boolean> usedFontFiles = new HashMap<String, Boolean>();
		File file = new File(destDir);
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File font_file : files) {
					if (!font_file.isFile()) continue;
					String fileName = font_file.getName();
					// Dot files are not counted. Keys are lower-cased absolute paths, so names
					// that differ only in case count once.
					if (fileName.startsWith(".")) continue;
					fileName = font_file.getAbsolutePath();			
					usedFontFiles.put(fileName.toLowerCase(Locale.US), true);
				}
			}
		}
		for (int i = 0, size = uris.size(); i < size; i++) {
			Uri uri = uris.get(i);
			String logText = null;
			boolean stopFlag = false;
			InputStream is = null;
			BufferedOutputStream dos = null;
			String fileName, fileNameLower, safeName, destFileName;
			boolean deleteFile = false;
			fileName = StorageUtils.getDisplayName(context, uri);
			fileNameLower = fileName.toLowerCase(Locale.US);
			safeName = StorageUtils.getSafeName(fileName);
			// Imported names never start with a dot, so the count scan above sees them on the next
			// import.
			if (safeName.startsWith(".")) {
				safeName = "_" + safeName.substring(1);
			}
			destFileName = destDir + "/" + safeName;
			// Only the extension is checked; empty names and other extensions are logged as not
			// supported and are not copied.
			if (fileName.isEmpty() || !(fileNameLower.endsWith(".ttf") || fileNameLower.endsWith(".otf"))) {
				logText = notSupportedMessage;
			}
			else {
				// The destination is added before the check, so overwriting an existing name does
				// not raise the count while a new name does. Once the count exceeds 200, the file
				// is skipped and the loop stops.
				usedFontFiles.put(destFileName.toLowerCase(Locale.US), true);
				if (usedFontFiles.size() <= maxCount) {
					try {
						is = context.getContentResolver().openInputStream(uri);
						dos = new BufferedOutputStream(new FileOutputStream(destFileName));
						byte[] buffer = new byte[1024];
						while (true) {
							// Copies 1024 bytes at a time and checks for cancellation after each
							// write.
							int bytesRead = is.read(buffer, 0, 1024);
							if (bytesRead == -1) {
								break;
							}
							dos.write(buffer, 0, bytesRead);
							if (isCancelled()) {
								// the partially copied file is removed below
								deleteFile = true;
								break;
							}
						}
						// Closing here flushes the buffer, and setting dos to null marks the
						// output as finished for the catch and finally blocks.
						dos.close();
						dos = null;
						if (!deleteFile) copiedCount++;
					}
					catch(Exception e) {
						e.printStackTrace();
						logText = e.toString();
						// a partially written file is removed below
						if (dos != null) deleteFile = true;
					}
					finally {
						if (is != null) {
							try {
								is.close();
							}
							catch (IOException e){
								e.printStackTrace();
							}
						}
						if (dos != null) {
							try {
								dos.close();
							}
							catch (IOException e){
								e.printStackTrace();
							}
						}
						if (deleteFile) {
							try {
								FileUtils.delete2(destFileName);
							}
							catch (LException le) {
								le.printStackTrace();
							}
						}
						// The cached typeface for this name is dropped whether or not the copy
						// succeeded, so a replaced file is not served from the cache.
						TypefaceCache.getInstance().remove(cacheKeyPrefix + safeName);
					}
				}
				else {
					stopFlag = true;
					Template tpl = new Template(LocaleManager.getString2(context, 313));
					tpl.setValue("max", "" + maxCount);
					logText = tpl.render();
				}
			}
			// The file name is HTML-escaped and any error text is wrapped in the error colour. A
			// line is published for every URI handled, successful or not.
			logText = TextUtils.htmlEncode(fileName) + (logText == null ? "" : " : <font color=\"" + errorColorHex + "\">" + logText + "</font>") + "<br><br>\n";
			logLines.add(logText);
			publishProgress(i);
			// Stops after the limit message or when cancelled; by this point any partial file has
			// already been deleted.
			if (stopFlag || isCancelled()) {
				break;
			}
		}
		return null;
	}

	@Override
	protected final void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after a cancel, so onDone still reports
		// the files copied so far.
		super.onCancelled();
		callback.onDone(copiedCount);
	}

	@Override
	protected final void onProgressUpdate(Integer... params) {
		super.onProgressUpdate(params);
		int pos = params[0];
		// Percentage of URIs handled; with 3 URIs, indices 0, 1 and 2 give 33, 66 and 100.
		callback.onLog((pos + 1) * 100 / uris.size(), logLines.get(pos));
	}

	@Override
	protected final void onPostExecute(Void result) {
		super.onPostExecute(result);
		callback.onDone(copiedCount);
	}	

	/**
	 * Shows the import dialog and starts the task. Button 1 stays enabled while the task runs and
	 * cancels it; onDone then disables button 1 and enables button 0, which closes the dialog. The
	 * screen is kept on until the dialog is dismissed.
	 */
	public static void importFonts(final BaseActivity activity, ArrayList<Uri> uris, String rootDir, String subDir, final Runnable onFinished) {
		View layout = LayoutInflater.from(activity).inflate(R.layout.batch_worker, null);
		final TextView log = (TextView) layout.findViewById(R.id.log_textview);
		final ProgressBar progressBar_small = (ProgressBar) layout.findViewById(R.id.progressbar_small);
		final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressbar);
		progressBar.setProgress(0);
		final MessageDialog dialog = new MessageDialog(activity);
		// One-element arrays let the anonymous listeners share the count and clear the task
		// reference.
		final int[] copiedCounter = new int[] {0};
		final FontImportTask[] taskRef = new FontImportTask[1];
		taskRef[0] = new FontImportTask(activity, uris, rootDir, subDir, new FontImportTask.ImportListener() {
			
			public void onLog(int progress, String line) {
				log.append(LocaleManager.fromHtml(line));
				if (progress >= 0) progressBar.setProgress(progress);
			}
			
			public void onDone(int count) {
				copiedCounter[0] = count;
				progressBar_small.setVisibility(View.INVISIBLE);
				dialog.setButtonEnabled(1, false);
				dialog.setButtonEnabled(0, true);
			}
		});
		dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
		dialog.setCancelable(false);
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
		
			@Override
			public void onButtonClicked(MessageDialog dialog, int button_id) {
				if (button_id == 1) {
					if (taskRef[0] != null) {
						taskRef[0].cancel(true);
						taskRef[0] = null;
					}
				}
				else {
					dialog.dismiss3();
				}
			}
		});
		dialog.setDismissCallback(new MessageDialog.DismissCallback() {
			
			@Override
			public void onDialogDismissed(MessageDialog dialog) {
				// Dismissing cancels a task that is still running.
				if (taskRef[0] != null) {
					taskRef[0].cancel(true);
					taskRef[0] = null;
				}					
				DisplayUtil.setKeepScreenOn(activity, false);
				// onFinished runs 500 ms later, and only if at least one font was copied.
				if (onFinished != null && copiedCounter[0] > 0) new Handler().postDelayed(onFinished, 500);
			}
		});
		dialog.setButtonEnabled(1, true);
		dialog.setButtonEnabled(0, false);		
		dialog.setCustomView(layout);
		dialog.setLandscapeSize(90, 90);
		dialog.show();
		taskRef[0].execute();		
		DisplayUtil.setKeepScreenOn(activity, true);
	}
	

}
