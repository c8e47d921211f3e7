/*
 * Shows a modal dialog that browses the file system and hands the tapped file to a callback.
 * show() builds the dialog's views and then calls showDirectory(). showDirectory() runs
 * loadDirectory() through a LoadingDialog; that dialog's cancel listener pushes the sorted entries
 * into a new adapter and updates the up button and the path label. currentDir, entries, listener
 * and the dialog reference are shared by all these callbacks, and dismissing the dialog clears the
 * filter, the listener and the dialog reference. On API 26 and later, navigation can never go
 * above the external storage path.
 */
package app.activity.filebrowser;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.activity.StorageChooser;
import app.activity.imageoptions.ListPositionCache;

import com.guru.rummy.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import app.res.LocaleManager;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.ViewUtils;

public class FileChooser implements AdapterView.OnItemClickListener {
	
	private Context context;
	private MessageDialog dialog;
	private ImageButton upButton;
	private TextView pathLabel;
	private ListView listView;
	private FileListAdapter adapter;
	
	/**
	 * Directory whose contents are currently in entries; it is null until the first load and is
	 * written only by loadDirectory. The up button, item clicks and the path label all read it.
	 */
	private File currentDir = null;
	
	/**
	 * Compiled case-insensitively in show(); it is applied to file names only, because directories
	 * always pass the filter.
	 */
	private Pattern filterPattern = null;
	private FileChooserCallback listener = null;
	
	/**
	 * Reused for every load, being cleared and then refilled; the adapter takes its own array copy
	 * in setItems.
	 */
	private ArrayList<FileItem> entries = new ArrayList<>();
	
	/**
	 * Keyed by a directory's absolute path, so each directory keeps its own remembered scroll
	 * offset.
	 */
	private ListPositionCache scrollMemory = new ListPositionCache();
	
	// Root directory path for API 26+, null for older versions (no restriction)
	private final String rootPath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		? StorageUtils.getExternalPath(null) : null;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// Reads from whichever adapter is attached at the moment, which is the one the latest
		// showDirectory call installed.
		FileItem item = (FileItem) parent.getAdapter().getItem(position);
		
		File file = item.file;
		if (file.isDirectory()) {
			if (file.canRead()){
				// The scroll position is stored under the directory being left, so the up button
				// can later restore it there; the child itself always opens at the top.
				scrollMemory.saveState(listView, currentDir.getAbsolutePath());
				showDirectory(file, false);
			} else {
				// An unreadable directory leaves the view where it is and only shows an error.
				ErrorDialog.show(context, 28, null, null);
			}
		} else {
			// A file is selected
			try {
				// A throwing callback is only printed, so the dismiss below still runs.
				listener.onFileSelected(Uri.fromFile(file));
			} catch (Exception e){
				e.printStackTrace();
			}
			// Dismissing fires the dismiss callback set in show(), which clears listener,
			// filterPattern and the dialog field.
			dialog.dismiss();
		}
	}
	
	
	// Show the contents of the directory
	                              
	private void showDirectory(final File dir, final boolean restoreScroll){
		// Each navigation creates its own LoadingDialog; the background is left undimmed.
		LoadingDialog loadingDialog = new LoadingDialog(context);
		loadingDialog.setDimBackground(false);
		loadingDialog.setCancelListener(new LoadingDialog.OnCancelListener(){
			@Override
			public void onCancel(LoadingDialog dialog){
				// A new adapter receives its own snapshot of entries, so a later clear of entries
				// does not change the rows on screen.
				adapter = new FileListAdapter();
				listView.setAdapter(adapter);
				adapter.setItems(entries);
				// Scroll is restored only when the up button was used; the key is the directory
				// that was just loaded. Example: opening /a/b from /a saves /a's offset, and going
				// back up restores it.
				if (restoreScroll) scrollMemory.restoreState(listView, currentDir.getAbsolutePath());
				
				// The up button is disabled at the lowest reachable directory: rootPath on API 26
				// and later, or "/" otherwise. Because loadDirectory clamps to rootPath,
				// currentDir never lies above it.
				if (currentDir.getAbsolutePath().equals(rootPath != null ? rootPath : "/")){
					upButton.setEnabled(false);
				} else {
					upButton.setEnabled(true);
				}
				
				pathLabel.setText(currentDir.getPath());
			}
		});
		
		loadingDialog.runWithDelay(new Runnable(){
			@Override
			public void run(){
				// A null dir comes from getParentFile() of "/". It maps to "/", which the rootPath
				// clamp then lifts to rootPath on API 26 and later.
				loadDirectory(dir != null ? dir.getAbsolutePath() : "/");
			}
		});
	}
	
	
	// Load directory contents to the internal entries variable
	
	private synchronized void loadDirectory(String path){
		// The synchronized modifier keeps two overlapping loads from interleaving their writes to
		// currentDir and entries. The requested path is canonicalized before it is checked against
		// rootPath.
		currentDir = new File(StorageUtils.canonicalizePath(path));

		// Enforce root path as lower bound (API 26+)
		if(rootPath != null){
			String current = currentDir.getAbsolutePath();
			// Appending "/" to the prefix stops a sibling from passing. For a root of /sdcard,
			// /sdcard/DCIM stays, while /sdcard2 falls back to the root.
			if(!current.equals(rootPath) && !current.startsWith(rootPath + "/")){
				currentDir = new File(rootPath);
			}
		}

		// If listFiles returns null, for an unreadable directory or a path that is not a
		// directory, entries stays empty and the list shows no rows.
		entries.clear();

		File[] fileList = null;
		if(filterPattern != null){
			FileFilter fileFilter = new FileFilter(){
				@Override
				public boolean accept(File file){
					if(file.isDirectory()){
						return true;
					} else {
						// find() matches anywhere in the name. For example, the pattern "\.png$"
						// accepts "Photo.PNG" because the case is ignored.
						return filterPattern.matcher(file.getName()).find();
					}
				}
			};
			fileList = currentDir.listFiles(fileFilter);
		} else {
			fileList = currentDir.listFiles();
		}
		
		if(fileList != null){
			for (File file : fileList){
				if (file.isDirectory()){
					// Directories get a trailing "/" in their label, and every row is enabled, so
					// both files and folders can be tapped.
					entries.add(new FileItem(file, file.getName() + "/", true));
				} else {
					entries.add(new FileItem(file, file.getName(), true));
				}
			}
			// Directories are placed first, and names are then ordered under the context's locale.
			Collections.sort(entries, new FileItemComparator(LocaleManager.getLocale(context)));
		}
	}
	
	
	// Constructor
	
	public FileChooser(Context context){
		// Only the context is stored; the views and the dialog are built in show().
		this.context = context;
	}
	
	
	// Show the browser as a modal dialog with the given callback
	
	public void show(String initialPath, String filterString, boolean attachOkButton, FileChooserCallback fileChooserCallback){
		// An invalid regular expression throws PatternSyntaxException here, before any dialog is
		// created.
		if (filterString != null){
			filterPattern = Pattern.compile(filterString, Pattern.CASE_INSENSITIVE);
		} else {
			filterPattern = null;
		}
		
		listener = fileChooserCallback;
		
		dialog = new MessageDialog(context);
		// Button 1 only closes the dialog; a file is chosen by tapping its row.
		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
			@Override
			public void onButtonClicked(MessageDialog dialog, int buttonId){
				dialog.dismiss();
			}
		});
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		int padding = LocaleManager.dpToPx(context, 2);
		// The up button's minimum width is 48dp when the density class is 2 or lower, and 64dp
		// otherwise.
		int maxWidth = LocaleManager.dpToPx(context, DisplayUtil.getDensityClass(context) <= 2 ? 48 : 64);
		
		LinearLayout topLayout = new LinearLayout(context);
		topLayout.setOrientation(LinearLayout.HORIZONTAL);
		topLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.addView(topLayout);

		upButton = ViewUtils.newPlainCompatViewH(context);
		upButton.setMinimumWidth(maxWidth);
		upButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_folder_up));
		upButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// getParentFile() of "/" is null, which showDirectory maps back to "/"; passing
				// true restores the parent's saved scroll position.
				FileChooser.this.showDirectory(currentDir.getParentFile(), true);
			}
		});
		topLayout.addView(upButton);
		
		pathLabel = ViewUtils.newStartAlignedTextView(context);
		pathLabel.setSingleLine(true);
		// Ellipsizing at the start keeps the deepest part of a long path visible.
		pathLabel.setEllipsize(TextUtils.TruncateAt.START);
		ViewUtils.setTextSizeRes(pathLabel, R.dimen.file_browser_row_text);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1.0f;
		layoutParams.leftMargin = padding;
		layoutParams.rightMargin = padding;
		topLayout.addView(pathLabel, layoutParams);

		AppCompatImageButton homeButton = ViewUtils.newPlainCompatViewH(context);
		homeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_folder_home));
		homeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// The storage popup is anchored to the home button, and a chosen storage path
				// opens at the top with no scroll restore.
				StorageChooser.showPathPopup(context, homeButton, new StorageChooser.SelectionListener(){
					@Override
					public void onSelected(String path){
						showDirectory(new File(path), false);
					}
				});
			}
		});
		topLayout.addView(homeButton);

		listView = ViewUtils.newListView(context);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(this);
		
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);
		
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		mainLayout.addView(listView, layoutParams);
		
		if (attachOkButton){
			Button okButton = ViewUtils.newCompatFrameView(context);
			okButton.setText(LocaleManager.getString2(context, 170));
			okButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					// The listener is copied first, in case the dismiss callback clears the field
					// before onConfirm is reached.
					final FileChooserCallback listenerFinal = listener;
					dialog.dismiss();
					try {
						listenerFinal.onConfirm();
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = LocaleManager.dpToPx(context, 4);
			layoutParams.gravity = Gravity.END;
			
			mainLayout.addView(okButton, layoutParams);
		}
		
		dialog.setCustomView(mainLayout);
		
		dialog.setDismissCallback(new MessageDialog.DismissCallback(){
			@Override
			public void onDialogDismissed(MessageDialog dialog){
				filterPattern = null;
				listener = null;
				FileChooser.this.dialog = null;
			}
		});
		
		dialog.setLandscapeSize(100, 90);
		dialog.show();
		
		File initialDir = null;
		// Only a non-empty absolute path is honoured. A relative one such as "Download", an empty
		// one or null falls back to the external storage path.
		if ( (initialPath != null) && (initialPath.length() > 0)
					&& initialPath.startsWith("/")){
			
			initialDir = new File(initialPath);
		} else {
			initialDir = new File(StorageUtils.getExternalPath(null));
		}
		showDirectory(initialDir, false);
	}
	
	
	// Interface for the callback for the file chooser
	
	public interface FileChooserCallback {
		public void onFileSelected(Uri fileUri);
		/**
		 * Called only from the optional OK button, after the dialog has been dismissed.
		 */
		public void onConfirm();
	}

}
