/*
 * Deletes a user-chosen mix of fonts and font directories on a background thread while a dialog
 * shows a growing HTML log and a percentage bar. showSelectionDialog lists directories first, then
 * fonts, in a checkable list, and hands the checked items to runBatchWithProgress.
 * runBatchWithProgress builds the progress dialog, connects a ProgressListener to its views and
 * buttons, and starts the task. doInBackground handles one item per step, stores that item's log
 * line in logLines, then publishes the item's index; onProgressUpdate turns the index into a
 * percentage and the matching line. Normal completion and cancellation both report successCount
 * through onFinished.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.drawing.FontFace;
import app.drawing.TypefaceCache;
import lib.file.FileUtils;
import app.storage.DisplayUtil;
import lib.exception.LException;
import lib.ui.widget.CheckableListAdapter;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class BatchFileTask extends AsyncTask<Void, Integer, Void> {
	
	/**
	 * Every call to these methods comes from the AsyncTask UI-thread hooks (onProgressUpdate,
	 * onPostExecute, onCancelled), so implementations may update views directly.
	 */
	public interface ProgressListener {
		void onFinished(int filesDone);
		void onProgress(int progressPercent, String status);
	}
	
	/**
	 * Each element is expected to be a FontFace or a File; any other object still advances the
	 * progress bar, but its log line is only the trailing line breaks.
	 */
	private ArrayList<Object> items;
	/**
	 * Filled by the background thread; line i is always added before publishProgress(i), so the
	 * UI-thread lookup by index finds it.
	 */
	private ArrayList<String> logLines;
	private ProgressListener listener;
	/**
	 * Counts only items whose deletion succeeded, not items attempted.
	 */
	private int successCount;
	private final String errorSuffix;
	
	public BatchFileTask(Context context, ArrayList<Object> items, ProgressListener listener) {
		super();
		this.items = items;
		logLines = new ArrayList<String>(items.size());
		this.listener = listener;
		successCount = 0;
		
		int errorColor = LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError); 
		// Masking to 24 bits drops the alpha byte so the HTML colour has six hex digits, e.g.
		// 0xFFB00020 becomes "#B00020".
		errorSuffix = " : <font color=\"" + String.format(Locale.US, "#%06X", (0xFFFFFF & errorColor)) + "\">" + LocaleManager.getString2(context, 39) + "</font>";
	}
	
	/**
	 * Deletes each plain file directly inside the directory, skipping any that throw, and evicts
	 * the cache key "*<dirName>/<fileName>" for names not starting with a dot; returns the result
	 * of deleting the directory itself, which is false while any entry remains.
	 */
	private boolean deleteRecursively(File directory) {
		// Delete all sub files
		File[] children = directory.listFiles();
		// listFiles returns null if the path is not a directory or cannot be read; the loop is
		// skipped and only the final delete is attempted.
		if (children != null) {
			for (File child : children) {
				if (child.isFile()) {
					try {
						FileUtils.delete3(child);
						String fileName = child.getName();
						if (!fileName.startsWith(".")) {
							TypefaceCache.getInstance().remove("*" + directory.getName() + "/" + fileName);
						}
					} catch (LException e) {
						e.printStackTrace();
					}
				} // no directories supported
			}
		}
		// The directory is now empty so delete it as well
		return directory.delete();
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after cancel(), so the listener still learns
	 * how many items were deleted before the loop stopped.
	 */
	@Override
	protected final void onCancelled() {
		super.onCancelled();
		listener.onFinished(successCount);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		int length = items.size();
		for (int i=0; i<length; ++i) {
			Object item = items.get(i);
			String log = "";
			if (item instanceof FontFace) {
				FontFace fontFace = (FontFace)item;
				log += fontFace.getDisplayName();
				
				// A null resolved path counts as a failure and nothing is deleted.
				String filePath = FontFace.resolvePath(fontFace.getFontPath());
				if (filePath != null) {
					try {
						FileUtils.delete2(filePath);
						// The cache is keyed by the unresolved font path, and entries are evicted
						// only after the file is actually deleted.
						TypefaceCache.getInstance().remove(fontFace.getFontPath());
						++successCount;
					} catch (LException e) {
						e.printStackTrace();
						log += errorSuffix;
					}
				} else {
					log += errorSuffix;
				}
				
			} else if (item instanceof File) {
				File file = (File)item;
				log += file.getName();
				
				// A File that is not a directory is marked failed without any deletion attempt,
				// because of the short-circuit.
				if (file.isDirectory() && deleteRecursively(file)) {
					++successCount;
				} else {
					log += errorSuffix;
				}
			}
			log += "<br><br>\n";
			logLines.add(log);
			
			// Sends the index rather than a percentage; onProgressUpdate needs the index to fetch
			// the log line.
			publishProgress(i);
			
			// Cancellation is checked only between items, so the current item always finishes and
			// its line is published.
			if (isCancelled())
				break;
		}
		return null;
	}
	
	@Override
	protected final void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		int i = values[0];
		// With 4 items, i=1 gives 2*100/4 = 50 and the last item gives 100; integer division
		// rounds down, so 3 items give 33 after the first.
		int progressPercent = ((i + 1) * 100 / items.size());
		listener.onProgress(progressPercent, logLines.get(i));
	}
	
	@Override
	protected final void onPostExecute(Void result) {
		super.onPostExecute(result);
		listener.onFinished(successCount);
	}

	/**
	 * The dialog starts with button 1 (cancel the task) enabled and button 0 (close) disabled;
	 * onFinished swaps them. Dismissal cancels any task still running, clears keep-screen-on,
	 * dismisses the caller's dialog, and runs onFinish only if at least one item was deleted.
	 */
	public static void runBatchWithProgress(final BaseActivity activity, final ArrayList<Object> files, final MessageDialog dialog, final Runnable onFinish) {
		View workView = LayoutInflater.from(activity).inflate(R.layout.batch_worker, null);
		final TextView logView = (TextView) workView.findViewById(R.id.log_textview);
		final ProgressBar smallProgressBar = (ProgressBar) workView.findViewById(R.id.progressbar_small);
		final ProgressBar progressBar = (ProgressBar) workView.findViewById(R.id.progressbar);
		progressBar.setProgress(0);

		final MessageDialog progressDialog = new MessageDialog(activity);
		// One-element arrays let the anonymous listeners write the final count and clear the task
		// reference, since captured locals must be effectively final.
		int[] fileCount = {0};
		final int[] finalCount = fileCount;
		// Cleared after cancelling, so a dismissal that follows an explicit cancel does not cancel
		// a second time.
		final BatchFileTask[] taskRef = { null };
		final BatchFileTask task = new BatchFileTask(activity, files, new BatchFileTask.ProgressListener() {
			@Override
			public void onProgress(int progressPercent, String status) {
				// status is HTML from doInBackground; appending builds the full log in order.
				logView.append(LocaleManager.fromHtml(status));
				if (progressPercent >= 0)
					progressBar.setProgress(progressPercent);
			}
			@Override
			public void onFinished(int filesDone) {
				finalCount[0] = filesDone;
				smallProgressBar.setVisibility(View.INVISIBLE);
				progressDialog.setButtonEnabled(1, false);
				progressDialog.setButtonEnabled(0, true);
			}
		});
		taskRef[0] = task;
		progressDialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
		progressDialog.setButtonLabel(0, LocaleManager.getString2(activity, 44));
		// With back and outside taps disabled, the dialog is closed through the button listener,
		// which triggers the dismiss callback below.
		progressDialog.setCancelable(false);
		progressDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog d, int which) {
				if (which == 1) {
					if (taskRef[0] != null) {
						// The loop stops after its current item; onCancelled then calls
						// onFinished, which enables the close button.
						taskRef[0].cancel(true);
						taskRef[0] = null;
					}
				} else {
					d.dismiss3();
				}
			}
		});
		progressDialog.setDismissCallback(new MessageDialog.DismissCallback() {
			@Override
			public void onDialogDismissed(MessageDialog d) {
				if (taskRef[0] != null) {
					taskRef[0].cancel(true);
					taskRef[0] = null;
				}
				DisplayUtil.setKeepScreenOn(activity, false);
				dialog.dismiss3();
				
				if (onFinish != null) {
					if (finalCount[0] > 0) {
						// The Handler is bound to the looper of the thread running this callback,
						// and onFinish runs 500 ms after dismissal.
						new Handler().postDelayed(onFinish, 500);
					}
				}
			}
		});
		progressDialog.setButtonEnabled(1, true);
		progressDialog.setButtonEnabled(0, false);
		progressDialog.setCustomView(workView);
		progressDialog.setLandscapeSize(90, 90);
		progressDialog.show();
		
		// Started after show() so the first progress update has a visible dialog; the screen stays
		// on until the dismiss callback turns it off.
		task.execute();
		DisplayUtil.setKeepScreenOn(activity, true);
	}
	
	/**
	 * Directories are added before fonts, so adapter positions index straight into fontsAndFiles.
	 */
	public static void showSelectionDialog(final BaseActivity activity, ArrayList<FontFace> fonts, ArrayList<File> directories, final Runnable onFinish) {
		final MessageDialog tempDialog = new MessageDialog(activity);
		
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final ArrayList<Object> fontsAndFiles = new ArrayList<Object>();
		fontsAndFiles.addAll(directories);
		fontsAndFiles.addAll(fonts);
		final FileListAdapter adapter = new FileListAdapter(activity, fontsAndFiles, false);
		RecyclerView list = ViewUtils.newVerticalRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		
		int padding = LocaleManager.dpToPx(activity, (DisplayUtil.getDensityClass(activity) <= 2) ? 48 : 64);
		ImageButton toggleButton = ViewUtils.newPlainCompatViewH(activity);
		toggleButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_select_multi));
		toggleButton.setMinimumWidth(padding);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If anything is checked, every item is unchecked; otherwise every item is
				// checked.
				adapter.setAllChecked(!adapter.hasChecked());
			}
		});
		LinearLayout.LayoutParams toggleLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		toggleLayout.gravity = Gravity.START;
		layout.addView(toggleButton, toggleLayout);
		
		final MessageDialog dialog = tempDialog;
		dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(activity, 68));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog d, int which) {
				if (which == 0) {
					ArrayList<Object> selectedFiles = new ArrayList<Object>();
					// When nothing is checked, the dialog stays open and nothing runs. Otherwise
					// it stays open under the progress dialog, which dismisses it later through
					// the passed d.
					for (int i : adapter.getCheckedPositions()) {
						Object item = fontsAndFiles.get(i);
						if (item != null)
							selectedFiles.add(item);
					}
					if (selectedFiles.size() > 0) {
						BatchFileTask.runBatchWithProgress(activity, selectedFiles, d, onFinish);
					}
				} else {
					d.dismiss3();
				}
			}
		});
		dialog.setCustomView(layout);
		dialog.setSizeLimits(420, 0);
		dialog.show();
	}
	
	/**
	 * Shows fonts in their own typeface and directories with a theme-tinted folder icon.
	 */
	private static class FileListAdapter extends CheckableListAdapter<Object> {
		private Drawable folderIcon;
		
		public FileListAdapter(Context context, ArrayList<Object> files, boolean showRadioBoxes) {
			super(context, files, showRadioBoxes);
			folderIcon = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_folder);
		}
		
		@Override
		protected String getItemText(Object item) {
			return (item instanceof FontFace) ? ((FontFace)item).getDisplayName()
					: (item instanceof File) ? ((File)item).getName() : "";
		}

		@Override
		protected void bindItemText(Object item, CheckBox view) {
			if (item instanceof FontFace) {
				view.setTypeface(((FontFace)item).getTypeface());
				// Typeface and drawables are reset on every branch because recycled CheckBox views
				// may still carry a previous item's icon or font.
				view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
				
			} else if (item instanceof File) {
				view.setTypeface(null);
				view.setCompoundDrawablesRelativeWithIntrinsicBounds(folderIcon, null, null, null);
				
			} else {
				view.setTypeface(null);
				view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
			}
		}
	}
}
