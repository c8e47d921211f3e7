/*
 * Lets the user browse folders and image files on device storage, to pick files for a calling app,
 * open them in the photo viewer, or share and delete them. Each directory change goes through
 * loadDirectory, which hands scanDirectory to a LoadingDialog and applies the result to the grid
 * in that dialog's cancel callback. scanDirectory refills the shared items list and sorts it with
 * FileComparator through applySortTask. FileListAdapter holds its own copy of those items plus the
 * selection, which FileItem.checked and the adapter's selected-file list track together. Sort
 * order, layout and the last directory live in SettingsStore under keys that initPrefKeys builds
 * in onCreate, before onResume reads them.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.guru.rummy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.activity.imageoptions.AlertDialogs;
import app.activity.imageoptions.ListPositionCache;
import app.provider.FileShareProvider;
import app.ads.AdBannerView;
import base.cloud.Analytics;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.image.bitmap.ScaleModes;
import lib.ui.widget.CheckableLinearLayout;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.RecyclingAdapter;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;
import lib.file.FileUtils;
import app.filesaver.Template;
import app.image.MediaThumbnailLoader;
import app.metadata.ExifManager;
import app.metadata.MetadataModel;
import app.text.AlphanumComparator;

public class FileBrowserActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Both values double as adapter view types, so they must stay within the two types that
	 * FileListAdapter.getViewTypeCount reports.
	 */
	private static final int DISPLAY_LIST = 0;
	private static final int DISPLAY_GRID = 1;
	private GridView fileGrid;
	private ImageButton viewToggleButton, sortButton, multiSelectButton, refreshButton;
	private Button shareButton;
	private LinearLayout multiSelectBar;
	private Button selectAllButton, clearSelectionButton;
	private AdBannerView bannerAd;
	private ImageButton upButton;
	private TextView pathText;
	private FileListAdapter adapter;
	/**
	 * Used as a set of lower-case extensions with a leading dot; only files whose extension is a
	 * key are listed.
	 */
	private final HashMap<String, Boolean> imageExtensions = new HashMap<>();
	/**
	 * allowMultiple decides whether the multi-select button is shown at all; multiSelectionOn is
	 * the mode currently in force.
	 */
	private boolean allowMultiple = false;
	private boolean multiSelectionOn = false;
	private int viewMode = DISPLAY_LIST;
	/**
	 * currentDir persists between scans and is the fallback when loadDirectory is given null;
	 * currentPath is its absolute path, cleared in onPause after being saved.
	 */
	private File currentDir = null;
	private String currentPath = null;
	/**
	 * Values such as "name:asc" and "dir" or "file", parsed by FileComparator and reloaded from
	 * settings in onResume.
	 */
	private String sortOrder = "", sortTarget = "";
	/**
	 * Working list refilled by scanDirectory and sorted in place; the adapter sees it only through
	 * setItems, which copies it.
	 */
	private ArrayList<FileItem> items = new ArrayList<>();
	private int columnWidth;
	/**
	 * Keeps a scroll position per directory path when a subfolder is entered, so that moving back
	 * up can restore it.
	 */
	private ListPositionCache scrollMemory = new ListPositionCache();
	private String lastDirKey, sortKey, sortModeKey, layoutKey;
	private final ExifManager keywordReader = new ExifManager();
	/**
	 * From API 26 browsing is clamped to the primary external storage path; below that it is null,
	 * so there is no clamp and "/" counts as the top.
	 */
	private final String rootPath = Build.VERSION.SDK_INT >= 26 ? StorageUtils.getExternalPath((String) null) : null;
	/**
	 * Shared by scanDirectory and the sort dialog. Keywords are read only when a keyword order is
	 * chosen, and only once per item, because keywordLoaded stays set until the next scan creates
	 * fresh items.
	 */
	private Runnable applySortTask = new Runnable() {
		@Override
		public void run() {
			// Read keywords
			if (sortOrder.startsWith("keyword:")) {
				Locale locale = LocaleManager.getLocale(FileBrowserActivity.this);
				for (FileItem item : items) {
					if (!item.keywordLoaded) {
						item.keywordLoaded = true;
						item.keyword = readKeyword(item.file, locale);
					}
				}
			}
			// Sort
			Collections.sort(items, new FileComparator(sortOrder, sortTarget));
		}
	};

	@Override
	public boolean onMenuItemSelected(int position) {
		return NavMenu.onNavigationItemClick(this, position);
	}

	@Override
	public List<MenuEntry> getMenuItems() {
		return NavMenu.getNavigationItems(this);
	}

	@Override
	public void onBackPressed() {
		// confirmExit consumes the back press when a selection would be lost and shows a
		// confirmation instead.
		if (confirmExit() == true)
			return;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Supported formats
		imageExtensions.put(".jpg", true);
		imageExtensions.put(".jpeg", true);
		imageExtensions.put(".png", true);
		imageExtensions.put(".gif", true);
		imageExtensions.put(".bmp", true);
		imageExtensions.put(".webp", true);
		// Start up
		Intent intent = getIntent();
		String action = intent.getAction();
		// A GET_CONTENT request offers multiple selection only if the caller allows it, and the
		// custom extra can start it already on; any other action disables it, and a launcher start
		// always enables it.
		if (action != null) {
			// Start from an external app
			if (Intent.ACTION_GET_CONTENT.equals(action) == true) {
				allowMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
				if (allowMultiple == true)
					multiSelectionOn = intent.getBooleanExtra("FileBrowserActivity.extra.MULTI_SELECTION_ON", false);
				else
					multiSelectionOn = false;
			} else {
				allowMultiple = false;
			}
		} else {
			// Start from launcher
			allowMultiple = true;
		}

		// Initialize parameters
		initPrefKeys(intent.getStringExtra("FileBrowserActivity.extra.CONFIG"));

		// Set up screen
		LinearLayout rootLayout = createBaseLayout();
		setTitleText(LocaleManager.getString2(this, 207));
		int verticalSpacing = LocaleManager.dpToPx(this, 2); // 2dp
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Header
		LinearLayout headerLayout = new LinearLayout(this);
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(headerLayout);

		// First line: Buttons
		LinearLayout firstLine = new LinearLayout(this);
		firstLine.setOrientation(LinearLayout.HORIZONTAL);
		firstLine.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		headerLayout.addView(firstLine);

		// Second line: Operation bar for multiple file selection
		multiSelectBar = new LinearLayout(this);
		multiSelectBar.setOrientation(LinearLayout.HORIZONTAL);
		multiSelectBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		headerLayout.addView(multiSelectBar);

		// Third line: Path and drop down
		LinearLayout pathBarLayout = new LinearLayout(this);
		pathBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		pathBarLayout.setGravity(Gravity.CENTER_VERTICAL);
		pathBarLayout.setPadding(0, verticalSpacing, 0, 0);
		headerLayout.addView(pathBarLayout);

		// Button size, smaller on low density screens
		int dp = 64;
		// Density classes 2 and below get 48dp buttons instead of 64dp.
		if (DisplayUtil.getDensityClass(this) <= 2)
			dp = 48;
		int buttonWidth = LocaleManager.dpToPx(this, dp);
		ColorStateList iconTint = LocaleManager.getIconTintColor(this);

		// Refresh button
		{
			refreshButton = ViewUtils.newPlainCompatViewH(this);
			refreshButton.setMinimumWidth(buttonWidth);
			Drawable icon = LocaleManager.getTintedDrawable(this, R.drawable.ic_refresh, iconTint);
			refreshButton.setImageDrawable(icon);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null path keeps the current directory, so this rescans it and rebuilds the
					// adapter.
					loadDirectory(null, true, false);
				}
			});
			firstLine.addView(refreshButton, btnParams);
		}

		// View switch
		{
			viewToggleButton = ViewUtils.newPlainCompatViewH(this);
			viewToggleButton.setMinimumWidth(buttonWidth);
			Drawable icon = LocaleManager.getTintedDrawable(this,
					viewMode == DISPLAY_LIST ? R.drawable.ic_icon_view : R.drawable.ic_list_view,
					iconTint);
			viewToggleButton.setImageDrawable(icon);
			viewToggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewMode(viewMode == DISPLAY_LIST ? DISPLAY_GRID : DISPLAY_LIST);
				}
			});
			firstLine.addView(viewToggleButton, btnParams);
		}

		// Sorting
		{
			sortButton = ViewUtils.newPlainCompatViewH(this);
			sortButton.setMinimumWidth(buttonWidth);
			Drawable icon = LocaleManager.getTintedDrawable(this, R.drawable.ic_sort, iconTint);
			sortButton.setImageDrawable(icon);
			sortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSortDialog();
				}
			});
			firstLine.addView(sortButton, btnParams);
		}

		// Multiple selection (enable/disable)
		{
			multiSelectButton = ViewUtils.newPlainCompatViewH(this);
			multiSelectButton.setMinimumWidth(buttonWidth);
			Drawable d = LocaleManager.loadDrawable(this, R.drawable.ic_multiselection);
			multiSelectButton.setImageDrawable(d);
			multiSelectButton.setSelected(false);
			multiSelectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles multi-select; switching in either direction clears the selection.
					applyOrientation(multiSelectionOn == false);
				}
			});
			firstLine.addView(multiSelectButton, btnParams);
			multiSelectButton.setVisibility(allowMultiple == true ? View.VISIBLE : View.GONE);
		}

		// Done (multiple selection)
		{
			shareButton = ViewUtils.newCompatFrameView(this);
			shareButton.setSingleLine(true);
			shareButton.setEllipsize(TextUtils.TruncateAt.END);
			shareButton.setText(LocaleManager.getString2(this, 78));
			shareButton.setSelected(false);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Turns the adapter's selected files into file URIs and returns or opens them
					// through finishWithUris.
					ArrayList<Uri> uris = new ArrayList<>();
					for (File file : adapter.getSelectedFiles())
						uris.add(Uri.fromFile(file));
					finishWithUris(uris);
				}
			});
			firstLine.addView(shareButton, btnParams);
			// Stays hidden and disabled until multi-select is on and at least one file is chosen.
			shareButton.setVisibility(View.GONE);
			shareButton.setEnabled(false);
		}

		// Select all
		{
			selectAllButton = ViewUtils.newCompatFrameView(this);
			selectAllButton.setText(LocaleManager.getString2(this, 226));
			selectAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectAll();
				}
			});
			multiSelectBar.addView(selectAllButton, btnParams);
		}

		// Clear selection
		{
			clearSelectionButton = ViewUtils.newCompatFrameView(this);
			clearSelectionButton.setText(LocaleManager.getString2(this, 227));
			clearSelectionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearSelection();
				}
			});
			multiSelectBar.addView(clearSelectionButton, btnParams);
		}

		// Move up
		{
			upButton = ViewUtils.newPlainCompatViewH(this);
			upButton.setMinimumWidth(buttonWidth);
			Drawable icon = LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_folder_up);
			upButton.setImageDrawable(icon);
			upButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While files are selected, leaving the directory is refused and the
					// dispatcher is notified instead, so the selection survives. At the filesystem
					// top getParentFile gives null, which loadDirectory treats as reloading the
					// current directory. The last argument restores the position that was saved
					// when this parent was left.
					if (multiSelectionOn == true && adapter.getSelectedCount() > 0)
						ResultDispatcher.dispatchResult(FileBrowserActivity.this, 228, false);
					else
						loadDirectory(currentDir.getParentFile(), true, true);
				}
			});
			pathBarLayout.addView(upButton);
		}

		// Directory path
		{
			pathText = ViewUtils.newStartAlignedTextView(this);
			pathText.setSingleLine(true);
			// Ellipsizing at the start keeps the deepest part of a long path visible.
			pathText.setEllipsize(TextUtils.TruncateAt.START);
			ViewUtils.setTextSizePx(pathText, LocaleManager.getDimensionSize(this, R.dimen.file_browser_row_text));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1f;
			params.leftMargin = verticalSpacing;
			params.rightMargin = verticalSpacing;
			pathBarLayout.addView(pathText, params);
		}

		// Storage list
		{
			final ImageView arrowButton = ViewUtils.newPlainCompatViewH(this);
			arrowButton.setMinimumWidth(buttonWidth);
			Drawable icon = LocaleManager.getThemeTintedDrawable(this, R.drawable.ic_folder_home);
			arrowButton.setImageDrawable(icon);
			arrowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StorageChooser.showPathPopup(FileBrowserActivity.this, arrowButton, new StorageChooser.SelectionListener() {
						@Override
						public void onSelected(String path) {
							// The same rule as the up button: with a selection present, switching
							// storage is refused.
							if (multiSelectionOn == true && adapter.getSelectedCount() > 0)
								ResultDispatcher.dispatchResult(FileBrowserActivity.this, 228, false);
							else
								loadDirectory(new File(path), true, false);
						}
					});
				}
			});
			pathBarLayout.addView(arrowButton);
		}

		// File list
		columnWidth = computeColumnWidth();
		// The column width is also the adapter's thumbnail size, so the two must be updated
		// together, as onScreenMetricChanged does.
		fileGrid = ViewUtils.newGridView(this);
		fileGrid.setColumnWidth(columnWidth);
		fileGrid.setNumColumns(1); // List view is initially set
		fileGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		fileGrid.setHorizontalSpacing(0);
		fileGrid.setVerticalSpacing(0);
		fileGrid.setFastScrollEnabled(true);
		fileGrid.setOnItemClickListener(this);
		fileGrid.setOnItemLongClickListener(this);
		adapter = new FileListAdapter(this, columnWidth);
		fileGrid.setAdapter(adapter);
		rootLayout.addView(fileGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		// Banner ad
		bannerAd = new AdBannerView(this);
		rootLayout.addView(bannerAd, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Start up
		applyOrientation(multiSelectionOn);
	}

	@Override
	public void onScreenMetricChanged() {
		super.onScreenMetricChanged();
		// Adjust layout
		columnWidth = computeColumnWidth();
		fileGrid.setColumnWidth(columnWidth);
		// When the adapter reports a changed thumbnail size, setting the adapter again forces
		// every row to be rebuilt with the updated layout params.
		if (adapter != null) {
			adapter.setContext(this);
			if (adapter.updateColumnWidth(this, columnWidth) == true)
				fileGrid.setAdapter(adapter);
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles the adapter so that its thumbnail loader clears its images before the activity
		// goes away.
		if (adapter != null) {
			adapter.recycle();
			adapter = null;
		}
		bannerAd.destroy();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are always CheckableLinearLayout, as built in FileListAdapter.getView.
		CheckableLinearLayout itemView = (CheckableLinearLayout)view;
		if (multiSelectionOn == true) {
			// In multi-select mode directories are not selectable. A tap on one cancels the move
			// if files are selected, and otherwise opens it.
			if (adapter.isSelectable(position) == false) {
				if (adapter.getSelectedCount() > 0) {
					// Deselect
					adapter.setSelected(position, false);
					itemView.setChecked(false);
					ResultDispatcher.dispatchResult(FileBrowserActivity.this, 228, false);
				} else {
					// Enter an item
					FileItem item = (FileItem)parent.getAdapter().getItem(position);
					File file = item.file;
					if (file.canRead() == true) {
						// The scroll position is saved under the current path before leaving, so a
						// later move up restores it.
						scrollMemory.saveState(fileGrid, currentPath);
						loadDirectory(file, true, false);
					} else {
						onError(28, null, null);
					}
				}
			} else {
				// Toggle selection
				if (adapter.isChecked(position) == true) {
					adapter.setSelected(position, false);
					itemView.setChecked(false);
				} else {
					adapter.setSelected(position, true);
					itemView.setChecked(true);
				}
				// The done button is enabled only while at least one file is selected.
				shareButton.setEnabled(adapter.getSelectedCount() > 0);
			}
		} else {
			// Not in multiple selection mode
			FileItem item = (FileItem)parent.getAdapter().getItem(position);
			File file = item.file;
			if (file.isDirectory() == true) {
				// Directory
				if (file.canRead() == true) {
					scrollMemory.saveState(fileGrid, currentPath);
					loadDirectory(file, true, false);
				} else {
					onError(28, null, null);
				}
			} else {
				// File
				Uri uri = Uri.fromFile(file);
				// A single file is returned to the caller or opened in the viewer by openUri.
				openUri(uri);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long longId) {
		// Final so that the popup listener can still use it after this method returns.
		final ArrayList<File> selected = new ArrayList<>();
		CheckableLinearLayout itemView = (CheckableLinearLayout)view;
		if (multiSelectionOn == true) {
			// Drop down menu for the selected items
			if (adapter.isSelectable(position) == false)
				return true;
			// A long press on an unchecked file selects it first, so the menu always acts on the
			// full selection, including this file.
			if (adapter.isChecked(position) == false) {
				adapter.setSelected(position, true);
				itemView.setChecked(true);
			}
			shareButton.setEnabled(adapter.getSelectedCount() > 0);
			selected.addAll(adapter.getSelectedFiles());
		} else {
			// Drop down menu for one file
			FileItem item = (FileItem)parent.getAdapter().getItem(position);
			File file = item.file;
			// Directories get no menu; returning true still consumes the long press, so no click
			// follows.
			if (file.isDirectory() == true) {
				return true;
			}
			selected.add(file);
		}

		// Show menu
		OverflowPopup.MenuItem2[] items = new OverflowPopup.MenuItem2[] {
				new OverflowPopup.MenuItem2(0, LocaleManager.getString2(this, 68)),
				new OverflowPopup.MenuItem2(1, LocaleManager.getString2(this, 73)),
		};
		final OverflowPopup popup = new OverflowPopup(this);
		popup.showList(items, new OverflowPopup.ItemClickListener() {
			@Override
			public void onItemClick(OverflowPopup popup, int id) {
				// Menu id 0 deletes after a confirmation; id 1 shares or opens the files.
				if (id == 0) {
					confirmDelete(selected);
				} else if (id == 1) {
					openFiles(selected);
				}
			}
		});
		// Anchored at the horizontal centre of the pressed item's top edge.
		popup.showAboveAt(view, view.getWidth() / 2, 0);
		return true;
	}

	@Override
	protected void onPause() {
		// Record current directory
		if (currentPath != null) {
			// Saves the directory for the next start; clearing currentPath means it is saved once
			// per pause and set again by the next scan.
			SettingsStore.getInstance().putString(lastDirKey, currentPath);
			currentPath = null;
		}

		// Pause thumbnail loading
		if (adapter != null)
			adapter.pauseLoading();

		bannerAd.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Runs after onCreate and on each return. Settings are re-read first, then the directory
		// reloads into the existing adapter; on first start currentDir is still null, so
		// scanDirectory falls back to the saved directory.
		super.onResume();
		// Initialize parameters
		sortOrder = SettingsStore.getInstance().getString(sortKey, "name:asc");
		sortTarget = SettingsStore.getInstance().getString(sortModeKey, "dir");
		String layout = SettingsStore.getInstance().getString(layoutKey, "list");
		// setViewMode acts only on a change, so a saved grid layout is restored while a matching
		// mode costs nothing.
		setViewMode(layout.equals("grid") ? DISPLAY_GRID : DISPLAY_LIST);

		// Re-enable thumbnail loader
		if (adapter != null)
			adapter.resumeLoading();

		// Load the last saved directory
		loadDirectory(null, false, false);

		// Apply status bar setting
		applyFullScreen(AppSettings.isStatusBarShown());
		bannerAd.updateVisibility();
	}

	@Override
	protected void onStop() {
		if (adapter != null)
			adapter.stopLoading();
		super.onStop();
	}

	/**
	 * Turn multiple selection mode on or off
	 *
	 * @param checked
	 *            Whether multiple selection mode is on
	 */
	private void applyOrientation(boolean checked) {
		// Despite its name, this switches multiple selection mode on or off. Every call, including
		// one that repeats the current mode, clears the selection and disables the done button.
		multiSelectionOn = checked;

		// Multiple selection button
		multiSelectButton.setSelected(multiSelectionOn);

		// Done button
		shareButton.setVisibility(multiSelectionOn == true ? View.VISIBLE : View.GONE);
		shareButton.setEnabled(false);

		// Select all, clear selection
		multiSelectBar.setVisibility(multiSelectionOn == true ? View.VISIBLE : View.GONE);

		// Reset file selection
		adapter.clearSelection();
		// Redraws the visible rows so their checked state reflects the cleared selection.
		fileGrid.invalidateViews();
	}

	/**
	 * Switch view mode (list/grid)
	 *
	 * @param viewMode
	 *            View mode
	 */
	private void setViewMode(int viewMode) {
		// Only a real change updates the icon, the adapter, the column count and the stored
		// layout.
		if (this.viewMode != viewMode) {
			this.viewMode = viewMode;
			Drawable icon = LocaleManager.getThemeTintedDrawable(this,
					this.viewMode == DISPLAY_LIST ? R.drawable.ic_icon_view : R.drawable.ic_list_view);
			viewToggleButton.setImageDrawable(icon);
			// Changes the view type for all rows; recycled views from the other mode are kept
			// apart by that type.
			adapter.setViewType(viewMode);
			if (viewMode == DISPLAY_LIST)
				fileGrid.setNumColumns(1);
			else
				fileGrid.setNumColumns(GridView.AUTO_FIT);
			SettingsStore.getInstance().putString(layoutKey, viewMode == DISPLAY_LIST ? "list" : "grid");
		}
	}

	/**
	 * Orders directories and files into two blocks, then by the chosen key. Order strings map to
	 * primaryOrder 0 for name, 1 for time, 2 for size and 3 for keyword, and to direction 0 for
	 * ascending and 1 for descending. An unknown order string falls back to name ascending, and
	 * any target other than "file" puts directories first.
	 */
	private static class FileComparator implements Comparator<FileItem> {
		final int primaryOrder;
		final int direction;
		final boolean dirsFirst;

		public FileComparator(String strOrder, String strTarget) {
			// Primary order
			if ("name:asc".equals(strOrder) == true) {
				primaryOrder = 0;
				direction = 0;
			} else if ("name:desc".equals(strOrder) == true) {
				primaryOrder = 0;
				direction = 1;
			} else if ("time:asc".equals(strOrder) == true) {
				primaryOrder = 1;
				direction = 0;
			} else if ("time:desc".equals(strOrder) == true) {
				primaryOrder = 1;
				direction = 1;
			} else if ("size:asc".equals(strOrder) == true) {
				primaryOrder = 2;
				direction = 0;
			} else if ("size:desc".equals(strOrder) == true) {
				primaryOrder = 2;
				direction = 1;
			} else if ("keyword:asc".equals(strOrder) == true) {
				primaryOrder = 3;
				direction = 0;
			} else if ("keyword:desc".equals(strOrder) == true) {
				primaryOrder = 3;
				direction = 1;
			} else {
				primaryOrder = 0;
				direction = 0;
			}
			// Directories or files first
			if ("file".equals(strTarget) == true)
				dirsFirst = false;
			else
				dirsFirst = true;
		}

		@Override
		public int compare(FileItem item1, FileItem item2) {
			// Folder vs. File
			if (item1.file.isDirectory() == true) {
				// A directory compared with a file is decided here, before any key is compared.
				if (item2.file.isDirectory() == false)
					return dirsFirst == true ? -1 : 1;
			} else {
				if (item2.file.isDirectory() == true)
					return dirsFirst == true ? 1 : -1;
			}
			// Sort by value
			long diff;
			// Example for time descending: item1 modified at 1000 and item2 at 2000 give a diff of
			// -1000, negated to 1000, so compare returns 1 and the newer item2 sorts first.
			if (primaryOrder == 1) {
				// Sort by date modified
				diff = item1.file.lastModified() - item2.file.lastModified();
				if (direction == 1)
					diff = -diff;
			} else if (primaryOrder == 2) {
				// Sort by size
				diff = item1.file.length() - item2.file.length();
				if (direction == 1)
					diff = -diff;
			} else if (primaryOrder == 3) {
				// Sort by keyword
				if (item1.keyword == null) {
					// Items without a keyword sort after those with one in either direction,
					// because only a comparison between two keywords is negated.
					diff = (item2.keyword == null) ? 0 : 1;
				} else {
					diff = (item2.keyword == null) ? -1 : item1.keyword.compareTo(item2.keyword);
					if (item2.keyword != null && direction == 1)
						diff = -diff;
				}
			} else {
				// Sort by file name
				diff = AlphanumComparator.compare(item1.lowerName, item2.lowerName);
				if (direction == 1)
					diff = -diff;
			}
			// Only the sign of the long difference is returned, so large time or size gaps never
			// overflow an int result.
			if (diff > 0)
				return 1;
			if (diff < 0)
				return -1;
			// Secondary order by name
			if (primaryOrder == 0)
				return 0;
			// Ties on time, size or keyword fall back to ascending name order; a tie on the name
			// itself stays equal.
			return AlphanumComparator.compare(item1.lowerName, item2.lowerName);
		}
	}

	/**
	 * One listed entry. name is displayed, while lowerName is what the alphanumeric comparator
	 * compares. checked mirrors membership in the adapter's selected list, and applySortTask fills
	 * keyword lazily.
	 */
	private static class FileItem {
		public final File file;
		public final String name;
		public final String lowerName;
		public boolean checked;
		public String keyword;
		public boolean keywordLoaded;

		public FileItem(File file, String name, String lowerName) {
			super();
			this.file = file;
			this.name = name;
			this.lowerName = lowerName;
		}
	}

	/**
	 * Select all files
	 */
	private void selectAll() {
		// Select all files
		adapter.selectAllFiles();
		// Redraws the rows so the new checked states show; only files are selected, and
		// directories are left unchecked.
		fileGrid.invalidateViews();
		// Enable done button
		shareButton.setEnabled(adapter.getSelectedCount() > 0);
	}

	/**
	 * Clear the file selection
	 */
	private void clearSelection() {
		adapter.clearSelection();
		fileGrid.invalidateViews();
		shareButton.setEnabled(false);
	}

	/**
	 * Show sorting dialog
	 */
	private void showSortDialog() {
		// Builds two radio groups in which each button's id is 100 plus its index, so the chosen
		// index is recovered by subtracting 100. A stored value that matches nothing preselects
		// index 0.
		ScrollView scrollView = new ScrollView(this);
		RadioButton b;

		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setMinimumWidth(LocaleManager.dpToPx(this, 280));
		scrollView.addView(rootLayout);

		// Sort order
		final RadioGroup groupOrder = new RadioGroup(this);
		groupOrder.setOrientation(LinearLayout.VERTICAL);
		groupOrder.setBackgroundColor(LocaleManager.getColorCompat(this, R.color.common_mask_low));
		rootLayout.addView(groupOrder);

		String[] itemOrder_name = new String[] {
				LocaleManager.getString2(this, 234),
				LocaleManager.getString2(this, 235),
				LocaleManager.getString2(this, 236),
				LocaleManager.getString2(this, 237),
				LocaleManager.getString2(this, 240),
				LocaleManager.getString2(this, 241),
				LocaleManager.getString2(this, 242),
				LocaleManager.getString2(this, 243) };
		final String[] itemOrder_value = new String[] {
				"name:asc", "name:desc", "time:asc", "time:desc",
				"size:asc", "size:desc", "keyword:asc", "keyword:desc" };
		// For example, a stored "time:desc" matches index 3, so id 103 is checked.
		int current_id = 0;
		for (int i = 0; i < itemOrder_value.length; i++) {
			if (itemOrder_value[i].equals(sortOrder) == true)
				current_id = i;
			b = ViewUtils.newStartCenteredCompatView(this);
			b.setId(100 + i);
			b.setText(itemOrder_name[i]);
			groupOrder.addView(b);
		}
		groupOrder.check(100 + current_id);

		// Sort order of files and directories
		final RadioGroup groupTarget = new RadioGroup(this);
		groupTarget.setOrientation(LinearLayout.VERTICAL);
		groupTarget.setBackgroundColor(LocaleManager.getColorCompat(this, R.color.common_mask_low));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = LocaleManager.dpToPx(this, 4);
		rootLayout.addView(groupTarget, lp);

		String[] itemTarget_name = new String[] {
				LocaleManager.getString2(this, 245),
				LocaleManager.getString2(this, 246) };
		final String[] itemTarget_value = new String[] {
				"dir", "file" };
		current_id = 0;
		for (int i = 0; i < itemTarget_value.length; i++) {
			if (itemTarget_value[i].equals(sortTarget) == true)
				current_id = i;
			b = ViewUtils.newStartCenteredCompatView(this);
			// These ids repeat those of the first group; each group is read only through its own
			// getCheckedRadioButtonId.
			b.setId(100 + i);
			b.setText(itemTarget_name[i]);
			groupTarget.addView(b);
		}
		groupTarget.check(100 + current_id);

		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitleAndMessage(LocaleManager.getString2(this, 233), null);
		dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
		dialog.setButtonLabel(0, LocaleManager.getString2(this, 49));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int button_id) {
				dialog.dismiss3();
				// Button 0 applies the choice. The new order is stored and the list is resorted
				// through applySortTask, then copied into the adapter in the loader's cancel
				// callback, which also drops saved scroll positions because they no longer match
				// the new order.
				if (button_id == 0) {
					sortOrder = itemOrder_value[groupOrder.getCheckedRadioButtonId() - 100];
					sortTarget = itemTarget_value[groupTarget.getCheckedRadioButtonId() - 100];
					SettingsStore.getInstance().putString(sortKey, sortOrder);
					SettingsStore.getInstance().putString(sortModeKey, sortTarget);
					if (adapter != null) {
						if (sortOrder.startsWith("keyword:") == true) {
							ResultDispatcher.dispatchResult(FileBrowserActivity.this, 244, true);
						}
						LoadingDialog loader = new LoadingDialog(FileBrowserActivity.this);
						loader.setCancelListener(new LoadingDialog.OnCancelListener() {
							@Override
							public void onCancel(LoadingDialog dialog) {
								adapter.setItems(items);
								scrollMemory.clear();
							}
						});
						loader.runWithDelay(applySortTask);
					}
				}
			}
		});
		dialog.setCustomView(scrollView);
		dialog.show();
	}

	/**
	 * Finish this activity with a set of selected file
	 *
	 * @param uriList
	 *            List of file URIs to return
	 */
	private void finishWithUris(ArrayList<Uri> uriList) {
		// Pauses thumbnail loading before leaving or opening the viewer.
		if (adapter != null)
			adapter.pauseLoading();

		String action = getIntent().getAction();
		if (action != null) {
			if (Intent.ACTION_GET_CONTENT.equals(action) == true) {
				Intent result = new Intent();
				int size = uriList.size();
				// One URI goes in the data field and several go in EXTRA_STREAM; an empty list
				// returns RESULT_OK with neither set.
				if (size == 1) {
					// A file to return
					result.setData(uriList.get(0));
				} else if (size > 1) {
					// Multiple files to return
					result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
				}
				setResult(RESULT_OK, result);
			} else {
				setResult(RESULT_CANCELED, new Intent());
			}
			finish();
		} else {
			// Open multiple files in viewer
			Intent intent = new Intent(this, PhotoViewActivity.class);
			// Without an action the browser stays open, and the viewer receives the whole list.
			intent.setAction("PhotoViewActivity.OPEN_MULTIPLE");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			startActivity(intent);
		}
	}

	/**
	 * Holds a copy of the item list, the selected files and the shared layout params. It builds
	 * rows for two view types: a horizontal list row and a grid cell.
	 */
	private static class FileListAdapter extends RecyclingAdapter {
		private int viewType = DISPLAY_LIST;
		private final MediaThumbnailLoader thumbnailLoader;
		private ArrayList<FileItem> items;
		private int thumbSize;
		/**
		 * Kept in step with each FileItem.checked by setSelected, selectAllFiles and
		 * clearSelection.
		 */
		private ArrayList<File> selectedFiles = new ArrayList<>();
		private ImageView.ScaleType scaleType;
		private final ColorStateList textColor;
		private final int itemPadding, textIndent;
		/**
		 * Each of these params objects is shared by every row this adapter builds, so changing one
		 * changes all rows.
		 */
		private final LinearLayout.LayoutParams fullRowParams, thumbParams, weightedParams, wrapParams;

		public FileListAdapter(Context context, int thumbSize) {
			this.thumbSize = thumbSize;
			this.scaleType = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());
			this.thumbnailLoader = new MediaThumbnailLoader(context, thumbSize, thumbSize);
			this.items = new ArrayList<>();
			this.itemPadding = LocaleManager.dpToPx(context, 2); // 2dp
			this.textIndent = LocaleManager.dpToPx(context, 6); // 6dp
			// Grid cells are thumbSize tall, matching the column width.
			this.fullRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.thumbSize);
			int width = LocaleManager.getDimensionSize(context, R.dimen.file_browser_row_thumbnail_width);
			int height = LocaleManager.getDimensionSize(context, R.dimen.file_browser_row_thumbnail_height);
			this.thumbParams = new LinearLayout.LayoutParams(width, height);
			this.weightedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
			this.wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			this.textColor = LocaleManager.getTintColorFromAttr(context, R.attr.myListTextColor);
		}

		public boolean updateColumnWidth(Context context, int newWidth) {
			// Returns true only when the size changed, which tells the caller to set the adapter
			// again; the row thumbnail size is re-read from resources at the same time.
			if (newWidth != this.thumbSize) {
				this.thumbSize = newWidth;
				this.fullRowParams.height = this.thumbSize;
				int width = LocaleManager.getDimensionSize(context, R.dimen.file_browser_row_thumbnail_width);
				int height = LocaleManager.getDimensionSize(context, R.dimen.file_browser_row_thumbnail_height);
				this.thumbParams.width = width;
				this.thumbParams.height = height;
				this.thumbnailLoader.onSizeChanged(this.thumbSize, this.thumbSize);
				return true;
			}
			return false;
		}

		@Override
		public int getViewTypeCount() {
			// The two types match DISPLAY_LIST 0 and DISPLAY_GRID 1, so getItemViewType must never
			// return a value outside that range.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Every row shares the current mode, so after a mode switch only views built for the
			// new type are reused.
			return viewType;
		}

		public boolean isChecked(int position) {
			return items.get(position).checked;
		}

		public void setViewType(int viewType) {
			this.viewType = viewType;
			notifyDataSetChanged();
		}

		public int getSelectedCount() {
			return selectedFiles.size();
		}

		public ArrayList<File> getSelectedFiles() {
			// Returns the live list rather than a copy, so a caller that keeps it sees later
			// selection changes.
			return selectedFiles;
		}

		public void pauseLoading() {
			thumbnailLoader.trimIfNeeded();
		}

		public void resumeLoading() {
			// Re-enable thumbnail loader
			thumbnailLoader.refreshPending();

			// Reload the thumbnail scale mode
			ImageView.ScaleType scale = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());
			// Re-read so that a thumbnail scale change made elsewhere applies to rows bound after
			// resuming.
			if (scale != scaleType)
				scaleType = scale;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			int type = getItemViewType(position);
			ViewHolder holder;
			// New rows are built for their view type; reused rows carry their child views in the
			// tag holder.
			if (convertView == null) {
				// Create a linear layout
				CheckableLinearLayout itemLayout = new CheckableLinearLayout(context);
				convertView = itemLayout;
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemLayout.setBackgroundResource(R.drawable.widget_item_bg);
				itemLayout.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
				// The same id 12345 is given to the label below, so the two values must stay
				// equal.
				itemLayout.setCheckableId(12345);
				// Create a layout for icon and label
				CheckableLinearLayout layout = new CheckableLinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setDuplicateParentStateEnabled(true);
				// Create an image view
				ImageView icon = ViewUtils.newPlainCompatViewI(context);
				trackView(icon);
				// Create a text view
				TextView label = new androidx.appcompat.widget.AppCompatCheckedTextView(context);
				label.setId(12345);
				label.setSingleLine(true);
				label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				label.setClickable(false);
				label.setFocusable(false);
				label.setTextColor(textColor);
				label.setDuplicateParentStateEnabled(true);
				if (type == DISPLAY_LIST) {
					// List mode
					itemLayout.addView(layout);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					layout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					layout.setBackgroundColor(Color.TRANSPARENT);
					layout.addView(icon, thumbParams);
					ViewUtils.setTextSizePx(label, LocaleManager.getDimensionSize(context, R.dimen.file_browser_row_text));
					label.setPaddingRelative(textIndent, 0, 0, 0);
					layout.addView(label, wrapParams);
				} else {
					// Thumbnail mode
					itemLayout.addView(layout, fullRowParams);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setGravity(Gravity.CENTER);
					layout.addView(icon, weightedParams);
					// Grid labels use 80% of the row text size, truncated to whole pixels; for
					// example, 41px becomes 32px.
					ViewUtils.setTextSizePx(label,
							(int)(LocaleManager.getDimensionSize(context, R.dimen.file_browser_row_text) * 0.8));
					label.setPadding(0, 0, 0, 0);
					layout.addView(label, wrapParams);
				}
				// Set up view holder
				holder = new ViewHolder();
				holder.row = layout;
				holder.icon = icon;
				holder.label = label;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Checked state
			CheckableLinearLayout itemLayout = (CheckableLinearLayout)convertView;
			FileItem item = (FileItem)getItem(position);
			// The checked state comes from the item on every bind, because a reused view may still
			// show another item's state.
			itemLayout.setChecked(item.checked);
			// Thumbnail
			boolean isDirectory = item.file.isDirectory();
			// Directories show a folder icon in list mode. In grid mode the icon is emptied and
			// hidden below, leaving only the label on a darker background.
			if (isDirectory == true) {
				if (viewType == DISPLAY_LIST) {
					// Folder icon
					thumbnailLoader.loadDrawable(holder.icon, LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_folder));
					holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					thumbnailLoader.loadDrawable(holder.icon, null);
					holder.icon.setScaleType(scaleType);
				}
			} else {
				// Photo thumbnail
				thumbnailLoader.load(item.file.getAbsolutePath(), holder.icon);
				holder.icon.setScaleType(scaleType);
			}
			// File name label
			holder.label.setText(item.name);
			// Items when displaying in thumbnail mode
			if (viewType != DISPLAY_LIST) {
				// Row background color
				holder.row.setBackgroundColor(LocaleManager.getColorCompat(context,
						isDirectory ? R.color.common_mask_medium : R.color.common_mask_low));
				// Visibility
				holder.icon.setVisibility(isDirectory ? View.GONE : View.VISIBLE);
			}
			return convertView;
		}

		public void stopLoading() {
			thumbnailLoader.notifyReset();
		}

		public void selectAllFiles() {
			// Rebuilds the selection from scratch with every file in the current list, and
			// unchecks directories.
			selectedFiles.clear();
			for (FileItem item : items) {
				if (item.file.isDirectory() == false) {
					item.checked = true;
					selectedFiles.add(item.file);
				} else {
					item.checked = false;
				}
			}
		}

		public void clearSelection() {
			// Reset file selection
			for (FileItem item : items)
				item.checked = false;
			selectedFiles.clear();
		}

		@Override
		protected void onRecycle() {
			thumbnailLoader.clearAll();
		}

		public void setContext(Context context) {
			thumbnailLoader.resizeCache(context);
		}

		/**
		 * Update file list
		 *
		 * @param newItems
		 *            List of file items
		 */
		public void setItems(ArrayList<FileItem> newItems) {
			// Update items
			items.clear();
			// Copies into the adapter's own list, so the activity can clear and refill its items
			// during the next scan without touching what is shown.
			items.addAll(newItems);
			this.notifyDataSetChanged();
		}

		/**
		 * Determine whether a file item is selectable.
		 *
		 * @param index
		 *            Index in the item list
		 * @return Whether the item is selectable
		 */
		public boolean isSelectable(int index) {
			// Only files can be selected.
			return (items.get(index).file.isDirectory() == false);
		}

		/**
		 * Set the selection state of an item in the specified index.
		 *
		 * @param index
		 *            Index in the item list
		 * @param checked
		 *            Whether the item must be selected
		 */
		public void setSelected(int index, boolean checked) {
			FileItem item = items.get(index);
			item.checked = checked;
			// Removing first keeps each file in the list at most once, whether it is being checked
			// again or unchecked.
			selectedFiles.remove(item.file);
			if (checked == true)
				selectedFiles.add(item.file);
		}

		private static class ViewHolder {
			public CheckableLinearLayout row;
			public ImageView icon;
			public TextView label;
		}
	}

	/**
	 * Start activity to open files
	 *
	 * @param filesToOpen
	 *            List of files to open
	 */
	private void openFiles(ArrayList<File> filesToOpen) {
		// Return if no file is selected
		if (filesToOpen.size() <= 0)
			return;

		// Get intent
		final Intent intent;
		if (filesToOpen.size() == 1) {
			// Single file
			File item = filesToOpen.get(0);
			String mimeType = StorageUtils.getMimeType(this, Uri.fromFile(item));
			if (mimeType == null)
				mimeType = "image/unknown";
			FileShareProvider fileShareProvider = FileShareProvider.getInstance();
			Uri sharedUri = fileShareProvider.getShareUri(item.getPath(), null, mimeType);
			// A null share URI, like a failed registration below, reports an error and starts
			// nothing.
			if (sharedUri == null) {
				onError(372, null, null);
				return;
			}
			intent = IntentFactory.createShareIntent(mimeType, sharedUri);
		} else {
			// Multiple files
			ArrayList<FileShareProvider.MediaEntry> entries = new ArrayList<>();
			for (File item : filesToOpen) {
				String mimeType = StorageUtils.getMimeType(this, Uri.fromFile(item));
				if (mimeType == null)
					mimeType = "image/unknown";
				entries.add(new FileShareProvider.MediaEntry(item.getPath(), mimeType));
			}
			FileShareProvider fileShareProvider = FileShareProvider.getInstance();
			if (fileShareProvider.registerEntries(entries) == false) {
				onError(372, null, null);
				return;
			}
			// Each entry's uri is read only after registerEntries has succeeded.
			ArrayList<Uri> shareUris = new ArrayList<>();
			for (FileShareProvider.MediaEntry entry : entries)
				shareUris.add(entry.uri);
			intent = IntentFactory.createShareIntent("image/*", shareUris);
		}

		// Start activity
		try {
			// Any exception from startActivity, such as no app handling the intent, becomes an
			// error message instead of a crash.
			startActivity(intent);
		} catch (Exception e) {
			onError(19, null, null);
		}
	}

	/**
	 * Delete files selected in dialog
	 *
	 * @param files
	 *            Selected files
	 */
	private void deleteFiles(final ArrayList<File> files) {
		// A final array lets the worker runnable count results that the cancel callback reads
		// afterwards: index 0 holds successes and index 1 failures.
		final int[] counts = new int[] { 0, 0 }; // Success, fail
		// Delete
		LoadingDialog loader = new LoadingDialog(FileBrowserActivity.this);
		loader.setCancelListener(new LoadingDialog.OnCancelListener() {
			@Override
			public void onCancel(LoadingDialog dialog) {
				int success = counts[0];
				int fail = counts[1];
				// With no failures the directory reloads at once. Otherwise a summary shows the
				// totals, for example 5 files with 3 deleted give n 5, nsuccess 3 and nerror 2.
				// The reload then waits until the message is dismissed, and happens only if
				// something was deleted.
				if (fail == 0) {
					// Update folder list
					loadDirectory(null, true, false);
				} else {
					Template template = new Template(LocaleManager.getString2(FileBrowserActivity.this, 232));
					template.setValue("n", "" + files.size());
					template.setValue("nsuccess", "" + success);
					template.setValue("nerror", "" + fail);
					MessageDialog msgDialog = new MessageDialog(FileBrowserActivity.this);
					msgDialog.setTitleAndMessage(null, template.render());
					msgDialog.setButtonLabel(0, LocaleManager.getString2(FileBrowserActivity.this, 44));
					msgDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
						@Override
						public void onButtonClicked(MessageDialog dialog, int button_id) {
							dialog.dismiss3();
						}
					});
					if (success > 0) {
						msgDialog.setDismissCallback(new MessageDialog.DismissCallback() {
							@Override
							public void onDialogDismissed(MessageDialog dialog) {
								// Update folder list
								loadDirectory(null, true, false);
							}
						});
					}
					msgDialog.show();
				}
			}
		});
		loader.runWithDelay(new Runnable() {
			@Override
			public void run() {
				for (File file : files) {
					boolean result = true;
					// Delete a file
					try {
						// A failure on one file is counted, and the loop carries on with the rest.
						FileUtils.delete3(file);
					} catch (LException e) {
						result = false;
						e.printStackTrace();
					}
					// Result
					if (result == true) {
						// Success
						counts[0]++;
						// Also removes the deleted path from the media store.
						StorageUtils.deleteImageFromMediaStore(FileBrowserActivity.this, file.getAbsolutePath());
					} else {
						// Error
						counts[1]++;
					}
				}
			}
		});
	}

	/**
	 * Set whether hidden files are shown in the file browser
	 *
	 * @param context
	 *            Context
	 * @param isHighThroughput
	 *            true shows hidden files
	 */
	public static void setShowHiddenFiles(Context context, boolean isHighThroughput) {
		// Stored as 2 for on and 0 for off; isShowHiddenFiles treats any value other than 2 as off.
		SettingsStore.getInstance().putInt("Options.ShowHiddenFiles", isHighThroughput == true ? 2 : 0);
		Analytics.logEvent(context, "etc", isHighThroughput ? "filebrowser-hidden-on" : "filebrowser-hidden-off");
	}

	/**
	 * Whether hidden files are shown in the file browser
	 *
	 * @return true represents showing hidden files
	 */
	public static boolean isShowHiddenFiles() {
		return SettingsStore.getInstance().getInt("Options.ShowHiddenFiles", 0) == 2;
	}

	/**
	 * Returns true while a selection is in progress, after showing a confirmation whose action
	 * finishes the activity; false lets normal back handling run.
	 */
	private boolean confirmExit() {
		// In multiple selection mode, ask confirmation before leaving
		if (multiSelectionOn == true && adapter.getSelectedCount() > 0) {
			AlertDialogs.showMenuDialog(this, LocaleManager.getString2(this, 207), false, new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, "FileBrowser");
			return true;
		}
		return false;
	}

	private void initPrefKeys(String prefix) {
		String key0 = "FileBrowser.";
		// Example: prefix "X" gives keys such as "FileBrowser.X.Sort", while null or empty gives
		// "FileBrowser.Sort", so callers with different prefixes keep separate settings.
		if (prefix != null && prefix.isEmpty() == false)
			key0 += prefix + ".";
		lastDirKey = key0 + "LastDir";
		sortKey = key0 + "Sort";
		sortModeKey = key0 + "SortMode";
		layoutKey = key0 + "Layout";
	}

	private void openUri(Uri uri) {
		if (adapter != null)
			adapter.pauseLoading();

		String nextAction = getIntent().getAction();
		if (nextAction != null) {
			// A GET_CONTENT caller receives the single URI, and any other action cancels; both
			// cases finish the activity.
			if (Intent.ACTION_GET_CONTENT.equals(nextAction) == true) {
				// Open a file
				Intent result = new Intent();
				result.setData(uri);
				setResult(RESULT_OK, result);
			} else {
				setResult(RESULT_CANCELED, new Intent());
			}
			finish();
		} else {
			// Start viewer internally
			Intent intent = new Intent(this, PhotoViewActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		}
	}

	private int computeColumnWidth() {
		// The column width is the screen width divided by 3.2, capped at 160dp: 360dp gives 112dp
		// after truncation, and 600dp gives 160dp.
		return LocaleManager
				.dpToPx(this, (int)Math.min(DisplayUtil.getScreenWidthDp(this) / 3.2f, 160f));
	}

	/**
	 * Returns the first line of the Keywords metadata entry, trimmed and lower-cased, so
	 * "Beach\nSunset" gives "beach". A directory, an empty value, a missing entry or any error
	 * gives null.
	 */
	private String readKeyword(File item, Locale locale) {
		if (item.isFile() == false)
			return null;
		try {
			keywordReader.load(this, Uri.fromFile(item));
			for (MetadataModel.MetadataEntry metadata : keywordReader.getTagSettings().getEntries()) {
				if (metadata.getName().equals("Keywords") == true) {
					String value = metadata.getOriginalValue().split("\n")[0].trim();
					return value.length() > 0 ? value.toLowerCase(locale) : null;
				}
			}
		} catch (Throwable ignored) {
			ignored.printStackTrace();
		}
		return null;
	}

	/**
	 * Scans nextPath, or the current directory when it is null, through a LoadingDialog and
	 * applies the result to the views in its cancel callback. resetAdapter swaps in a fresh
	 * adapter, and leaveScrollPosition restores the position saved for the new directory.
	 */
	private void loadDirectory(final File nextPath, final boolean resetAdapter, final boolean leaveScrollPosition) {
		LoadingDialog loader = new LoadingDialog(FileBrowserActivity.this);
		loader.setCancelListener(new LoadingDialog.OnCancelListener() {
			@Override
			public void onCancel(LoadingDialog dialog) {
				// Clear selection
				shareButton.setEnabled(false);
				// Any move or reload drops the selection.
				adapter.clearSelection();

				// Non-blocking change of adapter
				if (resetAdapter == true) {
					// The new adapter gets the current view type before it is attached, and the
					// old one is recycled only after the grid has switched.
					FileListAdapter oldAdapter = adapter;
					adapter = new FileListAdapter(FileBrowserActivity.this, columnWidth);
					adapter.setViewType(viewMode);
					fileGrid.setAdapter(adapter);
					if (oldAdapter != null)
						oldAdapter.recycle();
				}

				// Apply items
				adapter.setItems(items);

				// Return to the last scroll position
				if (leaveScrollPosition == true)
					scrollMemory.restoreState(fileGrid, currentPath);

				// Root directory
				if (currentDir.getAbsolutePath().equals(rootPath != null ? rootPath : "/") == true) {
					// The up button is disabled only at rootPath, or at "/" when no root is set.
					upButton.setEnabled(false); // Top directory
				} else {
					upButton.setEnabled(true); // Sub-directory or external trees
				}

				// Path text
				pathText.setText(currentDir.getPath());
			}
		});
		loader.runWithDelay(new Runnable() {
			@Override
			public void run() {
				scanDirectory(nextPath);
			}
		});
	}

	/**
	 * Resolves the directory, then refills and sorts items; being synchronized keeps two scans
	 * from running through the shared list at once.
	 */
	private synchronized void scanDirectory(File nextPathArg) {
		// Initialize working parameters
		boolean showhidden = FileBrowserActivity.isShowHiddenFiles();

		// Try to get the last path
		currentDir = (nextPathArg != null ? nextPathArg : currentDir);
		// Resolution order: the argument, then the directory already shown, then the saved last
		// directory, which defaults to primary external storage.
		if (currentDir == null) {
			// Start from the last directory, or primary storage
			String path = SettingsStore.getInstance().getString(lastDirKey,
					StorageUtils.getExternalPath((String) null));
			currentDir = new File(path);
		}
		// Hidden file check
		if (showhidden == false) {
			String nextPath = currentDir.getAbsolutePath();
			// With hidden files off, a hidden directory or one holding a .nomedia file is replaced
			// by primary external storage.
			if (StorageUtils.isHidden(nextPath) == true || new File(currentDir, ".nomedia").exists() == true)
				currentDir = new File(StorageUtils.getExternalPath((String) null));
		}
		// Root directory check
		if (rootPath != null) {
			String inPath = currentDir.getAbsolutePath();
			// The "/" suffix stops a sibling with a longer name from counting as inside: with root
			// "/r", "/r/x" stays, while "/r2" is moved back to "/r".
			boolean outside = (inPath.equals(rootPath) == false && inPath.startsWith(rootPath + "/") == false);
			if (outside == true)
				currentDir = new File(rootPath);
		}
		currentPath = currentDir.getAbsolutePath();

		// Initialize items buffer
		Locale locale = LocaleManager.getLocale(this);
		items.clear();

		String name, lower_name;
		File file;
		// listFiles returns null when the directory cannot be listed, and that leaves the list
		// empty.
		File[] files = currentDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Get item
				file = files[i];
				name = file.getName();
				if (name.equals(".") == true || name.equals("..") == true)
					continue;
				// With hidden files off, dot-names are skipped, and so are directories containing
				// .nomedia.
				if (showhidden == false && name.startsWith(".") == true)
					continue;
				if (file.isDirectory() == true) {
					// Directory
					if (showhidden == false && new File(file, ".nomedia").exists() == true)
						continue;
					lower_name = name.toLowerCase(locale);
					items.add(new FileItem(file, name, lower_name));
				} else {
					// File
					String ext = StorageUtils.getExtension(file.getPath()).toLowerCase(Locale.US);
					if (imageExtensions.containsKey(ext) == true) {
						lower_name = name.toLowerCase(locale);
						items.add(new FileItem(file, name, lower_name));
					}
				}
			}
		}
		// Sorts on the same thread as the scan, using the current sort settings.
		applySortTask.run();
	}

	/**
	 * Confirm deleting files
	 */
	private void confirmDelete(final ArrayList<File> files) {
		// Return if no file is selected
		if (files.size() <= 0)
			return;
		// Message
		Template template;
		// A single file is named in the message; several are only counted.
		if (files.size() == 1) {
			template = new Template(LocaleManager.getString2(this, 230));
			template.setValue("filename", "" + files.get(0).getName());
		} else {
			template = new Template(LocaleManager.getString2(this, 231));
			template.setValue("n", "" + files.size());
		}
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitleAndMessage(LocaleManager.getString2(this, 68), template.render());
		dialog.setButtonLabel(1, LocaleManager.getString2(this, 47));
		// Button 0 carries the delete label and is the only one that deletes.
		dialog.setButtonLabel(0, LocaleManager.getString2(this, 68));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int button_id) {
				dialog.dismiss3();
				// Delete
				if (button_id == 0) {
					deleteFiles(files);
				}
			}
		});
		dialog.show();
	}
}
