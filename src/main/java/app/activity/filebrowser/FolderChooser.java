/*
 * Shows a modal dialog for choosing a directory rather than a file. Files are listed but disabled,
 * and tapping a folder descends into it. Button 0 reports the absolute path of the directory on
 * screen, and a separate button creates a subfolder through a name prompt. Loading follows the
 * same path as in FileChooser, through a LoadingDialog whose cancel listener fills a new adapter.
 * Unlike FileChooser, there is no lower bound on navigation, so the up button is disabled only at
 * "/".
 */
package app.activity.filebrowser;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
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
import lib.exception.LException;
import lib.file.Errno;
import lib.file.FileUtils;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.ViewUtils;

public class FolderChooser implements AdapterView.OnItemClickListener {
	
	public interface FolderChooserCallback {
		/**
		 * Receives the absolute path of the directory shown when the user confirms.
		 */
		public void onFolderSelected(String path);
	}
	
	private Context context;
	private MessageDialog dialog;
	private ImageButton upButton;
	private TextView pathLabel;
	private ListView listView;
	private FileListAdapter adapter;
	
	/**
	 * The directory shown on screen, which is also the value that confirming reports.
	 */
	private File currentDir = null;
	
	/**
	 * When set, only files whose name matches are listed; they still appear disabled, and
	 * directories are always listed.
	 */
	private Pattern filterPattern = null;
	private FolderChooserCallback listener = null;
	
	private ArrayList<FileItem> entries = new ArrayList<>();

	private ListPositionCache scrollMemory = new ListPositionCache();
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		FileItem item = (FileItem) parent.getAdapter().getItem(position);
		
		File file = item.file;
		// Only directories react to a tap; file rows are disabled through the adapter and produce
		// no clicks.
		if (file.isDirectory()) {
			if (file.canRead()){
				scrollMemory.saveState(listView, currentDir.getAbsolutePath());
				showDirectory(file, false);
			} else {
				ErrorDialog.show(context, 28, null, null);
			}
		}
	}
	
	
	// Show create folder dialog
	
	private void showCreateFolderDialog(final String parentPath){
		// parentPath is currentDir's absolute path at the moment the new-folder button was
		// pressed.
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		final EditText editName = ViewUtils.newPlainCompatView(context);
		editName.setSingleLine(true);
		editName.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		editName.setMinimumWidth(LocaleManager.dpToPx(context, 260));
		mainLayout.addView(editName);
		
		// This local dialog shadows the chooser's dialog field. Button 0 creates the folder and
		// button 1 cancels.
		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleAndMessage(LocaleManager.getString2(context, 223), null);
		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(context, 44));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
			@Override
			public void onButtonClicked(MessageDialog dialog, int buttonId){
				if (buttonId == 0){
					try {
						// The parent is created first if it is missing. An EEXIST error is
						// tolerated; any other error is shown, and the prompt stays open.
						FileUtils.mkdirs(new File(parentPath));
					} catch(LException e){
						if (e.matchesCode(Errno.EEXIST)){
							// directory already exists
						} else {
							ErrorDialog.show(context, 225,
									e.describe(context), null);
							return;
						}
					}
					// parent directory is available
					String name = editName.getText().toString().trim();
					if ( (name.isEmpty()) || ( ! name.equals(StorageUtils.getSafeName(name)))){
						ErrorDialog.show(context, 224, null, null);
						return;
					}
					String dirPath = parentPath + File.separator + name;
					try {
						// On failure the prompt stays open, which includes the case where the
						// folder already exists, so the name can be corrected.
						FileUtils.mkdir(dirPath);
					} catch(LException e){
						ErrorDialog.show(context, 225,
								e.describe(context), null);
						return;
					}
					dialog.dismiss();
					// The current directory's scroll is saved, and then the new folder is opened,
					// so pressing up returns to the same position.
					scrollMemory.saveState(listView, currentDir.getAbsolutePath());
					showDirectory(new File(currentDir, name), false);
				} else {
					dialog.dismiss();
				}
			}
		});
		dialog.setCustomView(mainLayout);
		dialog.show();
	}
	
	
	// Show the contents of the directory
	                              
	private void showDirectory(final File dir, final boolean restoreScroll){
		LoadingDialog loadingDialog = new LoadingDialog(context);
		loadingDialog.setDimBackground(false);
		loadingDialog.setCancelListener(new LoadingDialog.OnCancelListener(){
			@Override
			public void onCancel(LoadingDialog dialog){
				adapter = new FileListAdapter();
				listView.setAdapter(adapter);
				adapter.setItems(entries);
				if (restoreScroll) scrollMemory.restoreState(listView, currentDir.getAbsolutePath());
				
				// Without the rootPath clamp, "/" is the only place where going up is blocked.
				if (currentDir.getAbsolutePath().equals("/")){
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
				// A null parent of "/" maps back to "/".
				loadDirectory(dir != null ? dir.getAbsolutePath() : "/");
			}
		});
	}
	
	
	// Load directory contents to the internal entries variable
	
	private synchronized void loadDirectory(String path){
		// The path is canonicalized, and any location is accepted, with no lower bound.
		currentDir = new File(StorageUtils.canonicalizePath(path));
		
		entries.clear();
		
		File[] fileList = null;
		if (filterPattern != null){
			FileFilter fileFilter = new FileFilter(){
				@Override
				public boolean accept(File file){
					if (file.isDirectory()){
						return true;
					} else {
						return filterPattern.matcher(file.getName()).find();
					}
				}
			};
			fileList = currentDir.listFiles(fileFilter);
		} else {
			fileList = currentDir.listFiles();
		}
		
		if (fileList != null){
			for (File file : fileList){
				if (file.isDirectory()){
					entries.add(new FileItem(file, file.getName() + "/", true));
				} else {
					// Files are added disabled, so they are visible but cannot be selected.
					entries.add(new FileItem(file, file.getName(), false));
				}
			}

			Collections.sort(entries, new FileItemComparator(LocaleManager.getLocale(context)));
		}
	}
	
	
	// Constructor
	
	public FolderChooser(Context context){
		this.context = context;
	}
	
	
	// Show the browser as a modal dialog with the given callback
	
	public void show(String initialPath, String filterString, FolderChooserCallback folderChooserCallback){
		if (filterString != null){
			filterPattern = Pattern.compile(filterString, Pattern.CASE_INSENSITIVE);
		} else {
			filterPattern = null;
		}
		
		listener = folderChooserCallback;
		
		dialog = new MessageDialog(context);
		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(context, 44));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener(){
			@Override
			public void onButtonClicked(MessageDialog dialog, int buttonId){
				// Button 0 confirms the directory currently shown, reading currentDir at click
				// time; any other button just closes the dialog.
				if (buttonId == 0){
					dialog.dismiss();
					try {
						FolderChooser.this.listener.onFolderSelected(currentDir.getAbsolutePath());
					} catch (Exception e){
						e.printStackTrace();
					}
				} else {
					dialog.dismiss();
				}
			}
		});
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		int padding = LocaleManager.dpToPx(context, 2);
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
				FolderChooser.this.showDirectory(currentDir.getParentFile(), true);
			}
		});
		topLayout.addView(upButton);
		
		pathLabel = ViewUtils.newStartAlignedTextView(context);
		pathLabel.setSingleLine(true);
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
				StorageChooser.showPathPopup(context, homeButton, new StorageChooser.SelectionListener(){
					@Override
					public void onSelected(String path){
						showDirectory(new File(path), false);
					}
				});
			}
		});
		topLayout.addView(homeButton);

		ImageButton newFolderButton = ViewUtils.newPlainCompatViewH(context);
		newFolderButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_mkdir));
		newFolderButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// The new folder is created under the directory shown when the button is pressed.
				showCreateFolderDialog(currentDir.getAbsolutePath());
			}
		});
		topLayout.addView(newFolderButton);
		
		listView = ViewUtils.newListView(context);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(this);
		
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);
		
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		mainLayout.addView(listView, layoutParams);
		
		dialog.setCustomView(mainLayout);
		
		// Dismissing the dialog clears the filter, the callback and the dialog field, so a later
		// show() starts without the previous state.
		dialog.setDismissCallback(new MessageDialog.DismissCallback(){
			@Override
			public void onDialogDismissed(MessageDialog dialog){
				filterPattern = null;
				listener = null;
				FolderChooser.this.dialog = null;
			}
		});
		
		dialog.setLandscapeSize(100, 90);
		dialog.show();
		
		File initialDir = null;
		// A relative, empty or null initial path falls back to the external storage path; only a
		// non-empty absolute path is opened as given.
		if ( (initialPath != null) && (initialPath.length() > 0)
					&& initialPath.startsWith("/")){
			
			initialDir = new File(initialPath);
		} else {
			initialDir = new File(StorageUtils.getExternalPath(null));
		}
		showDirectory(initialDir, false);
	}
}
