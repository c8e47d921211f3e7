/*
 * Shows a grid of device images to pick from, with several allowed only when started for
 * GET_CONTENT with the allow-multiple extra. Picks go back to the caller as the result intent's
 * data for one uri or as clip data for several. The current album and sort order are saved on
 * pause under keys with a per-config prefix and reloaded on resume, and the grid reads them
 * through its callback. A nested toolbar shows the album title and refresh and sort buttons, opens
 * an action mode while the grid is in selection mode, and passes the activity's lifecycle calls on
 * to the grid.
 */
package app.activity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.guru.rummy.R;
import app.ads.AdBannerView;
import base.settings.SettingsStore;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

import java.util.ArrayList;

public class ImageBrowserActivity extends BaseActivity {
	private MediaPickerView imageGrid;
	private AdBannerView adBanner;
	private ImageBrowserToolbar toolbar;
	/**
	 * Updated through the grid callbacks and read back by the grid through getSelectedBucket and
	 * getSortOrder.
	 */
	private String albumName;
	private String sortOrder;
	/**
	 * Both keys are set by setConfigPrefix in onCreate, before onResume or onPause use them.
	 */
	private String lastAlbumKey;
	private String sortKey;

	/**
	 * A name "Pick" gives "ImageBrowser.Pick.LastAlbum" and "ImageBrowser.Pick.Sort", while null
	 * or empty gives "ImageBrowser.LastAlbum", so each config name keeps its own saved values.
	 */
	private void setConfigPrefix(String name) {
		String prefix = "ImageBrowser.";
		if (name != null && !name.isEmpty()) {
			prefix = "ImageBrowser." + name + ".";
		}
		lastAlbumKey = prefix + "LastAlbum";
		sortKey = prefix + "Sort";
	}

	@Override
	public void onScreenMetricChanged() {
		super.onScreenMetricChanged();
		imageGrid.onConfigChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final String action = getIntent().getAction();

		boolean allowMultiple = false;
		// Multiple selection stays off for a null action or any action other than GET_CONTENT.
		if (action != null) {
			if (Intent.ACTION_GET_CONTENT.equals(action)) {
				allowMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			}
		}

		String configName = intent.getStringExtra("ImageBrowserActivity.extra.CONFIG");
		setConfigPrefix(configName);

		LinearLayout root = createBaseLayout();

		toolbar = new ImageBrowserToolbar(this);
		setTitleCenterView(toolbar);

		imageGrid = new MediaPickerView(this);
		imageGrid.setMultiSelectionEnabled(allowMultiple);
		imageGrid.setOnEventListener(new MediaPickerView.PickerCallback() {
			@Override
			public void onPicked(Uri uri) {
				// A single pick returns at once with its uri as the result data and closes the
				// activity.
				Intent intent = new Intent();
				intent.setData(uri);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public String getSelectedBucket() {
				return albumName;
			}

			@Override
			public void onSortChanged(String s) {
				sortOrder = s;
			}
			
			@Override
			public void onSelectionConfirmed(ArrayList<Uri> uris) {
				// For GET_CONTENT one uri becomes the data, while 3 uris give a ClipData whose
				// first item comes from the constructor and items 1 and 2 from the loop; zero uris
				// still return OK with an empty intent, and other actions return canceled.
				if (Intent.ACTION_GET_CONTENT.equals(action)) {
					Intent intent = new Intent();
					int count = uris.size();
					if (count == 1) {
						intent.setData(uris.get(0));
					} else if (count > 1) {
						ClipData srcClips = new ClipData(null,
										new String[]{ClipDescription.MIMETYPE_TEXT_URILIST},
										new ClipData.Item(uris.get(0)));
						for (int i = 1; i < count; i++) {
							srcClips.addItem(new ClipData.Item(uris.get(i)));
						}
						intent.setClipData(srcClips);
					}
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_CANCELED, new Intent());
				}
				finish();
			}

			@Override
			public void onAlbumPicked(String albumName, int count) {
				if (albumName != null) {
					// For example an album "Camera" with 12 images shows "Camera(12)"; a null
					// album clears the title.
					String title = albumName + "(" + count + ")";
					toolbar.setTitleText2(title);
				} else {
					toolbar.setTitleText2("");
				}
			}

			@Override
			public void onFilterChanged(String albumName) {
				// The parameter hides the field, so the field is named through the outer class.
				ImageBrowserActivity.this.albumName = albumName;
			}

			@Override
			public String getSortOrder() {
				return sortOrder;
			}
		});

		// Height 0 with weight 1 lets the grid take all space left by the banner, which keeps its
		// wrapped height below it.
		root.addView(imageGrid, new LinearLayout.LayoutParams(-1, 0, 1));

		adBanner = new AdBannerView(this);
		root.addView(adBanner, new LinearLayout.LayoutParams(-1, -2));

		// Every toolbar button and the selection listener use imageGrid, so binding has to follow
		// creation of the grid here.
		toolbar.bindImageGrid(imageGrid);
	}

	@Override
	protected void onDestroy() {
		// The grid is released before the banner and before the base class tears down.
		toolbar.updateRightButton();
		adBanner.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Null values are stored as "", so after a pause and resume a null album comes back as "".
		SettingsStore.getInstance().putString(lastAlbumKey, albumName == null? "" : albumName);
		SettingsStore.getInstance().putString(sortKey, sortOrder == null? "" : sortOrder);
		toolbar.applyTitleAppearance();
		adBanner.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here replaces whatever the callbacks set since the last pause with the saved
		// values.
		albumName = SettingsStore.getInstance().getString(lastAlbumKey, "");
		sortOrder = SettingsStore.getInstance().getString(sortKey, "");
		toolbar.resume();
		applyFullScreen(AppSettings.isStatusBarShown());
		adBanner.updateVisibility();
	}

	@Override
	protected void onStop() {
		toolbar.stop();
		super.onStop();
	}

	private static class ImageBrowserToolbar extends ActionToolbar
			implements ActionMode.Callback {
		private MediaPickerView imageGrid;
		private LinearLayout buttonRow;
		private TextView titleView2;
		private ImageButton refreshButton;
		private ImageButton sortButton;
		/**
		 * Non-null only from beginActionMode until onDestroyActionMode, which keeps a second
		 * action mode from being started.
		 */
		private ActionMode actionMode;

		public ImageBrowserToolbar(Context context) {
			super(context);
			setTitleTextVisible(false);
		}

		@Override
		protected void initExtraViews(Context context) {
			buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			// The row fills the toolbar, and the title's weight gives it the width left by the two
			// wrap-width buttons.
			addView(buttonRow, new LinearLayout.LayoutParams(-1, -1, 1));

			titleView2 = ViewUtils.newGravityTextView(context, Gravity.CENTER);
			titleView2.setSingleLine(true);
			// Middle truncation keeps both the start of the album name and the trailing count
			// visible.
			titleView2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			buttonRow.addView(titleView2, new LinearLayout.LayoutParams(-1, -1, 1));

			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(-2, -1);

			refreshButton = ViewUtils.newPlainCompatViewH(context);
			refreshButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_refresh));
			refreshButton.setBackgroundResource(R.drawable.widget_control_bg);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refresh reloads the grid by running its resume step again.
					imageGrid.onResume();
				}
			});
			buttonRow.addView(refreshButton, lparams);

			sortButton = ViewUtils.newPlainCompatViewH(context);
			sortButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_sort));
			sortButton.setBackgroundResource(R.drawable.widget_control_bg);
			sortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageGrid.showSortMenu();
				}
			});
			buttonRow.addView(sortButton, lparams);

		}

		@Override
		protected void applyButtonSizes() {
			super.applyButtonSizes();

			// Both buttons take the same minimum width the base toolbar uses for its own buttons.
			int buttonSize = getMinButtonWidth();
			refreshButton.setMinimumWidth(buttonSize);
			sortButton.setMinimumWidth(buttonSize);
		}

		public void updateRightButton() {
			imageGrid.release();
		}

		public void applyTitleAppearance() {
			imageGrid.onDestroy();
		}

		public void resume() {
			imageGrid.onResume();
		}

		public void stop() {
			imageGrid.onPause();
		}

		public void bindImageGrid(MediaPickerView view) {
			imageGrid = view;
			imageGrid.setOnSelectionEventListener(new MediaPickerView.SelectionListener() {
				@Override
				public void onSelectionModeChanged(boolean selectionMode) {
					// Leaving selection mode finishes the action mode, which then calls
					// onDestroyActionMode and clears the field.
					if (selectionMode) {
						if (actionMode == null) {
							actionMode = ((BaseActivity) getContext()).beginActionMode(ImageBrowserToolbar.this);
						}
					} else if (actionMode != null) {
						actionMode.finish();
					}
				}

				@Override
				public void onSelectionCountChanged(int numSelections) {
					if (actionMode != null) {
						// The count is shown as plain text, for example "3".
						actionMode.setTitle("" + numSelections);
					}
				}
			});
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The single apply item uses id 1000, the value matched in onActionItemClicked.
			MenuItem item = menu.add(Menu.NONE, 1000, Menu.NONE, "");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(LocaleManager.getActionIconDrawable(getThemedContext(), R.drawable.ic_menu_apply));
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			if (id == 1000) {
				// The grid finishes the selection first; closing the mode afterwards still runs
				// exitSelectionMode through onDestroyActionMode.
				imageGrid.finishSelection();
				mode.finish();
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs both after apply and when the mode is dismissed any other way, so the grid
			// always leaves selection mode.
			imageGrid.exitSelectionMode(true);
			actionMode = null;
		}

		public void setTitleText2(String text) {
			titleView2.setText(text);
		}
	}
}
