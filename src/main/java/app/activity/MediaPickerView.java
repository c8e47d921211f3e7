/*
 * Shows the device's images from MediaStore as a grid of albums that opens into a grid of one
 * album's images, with single pick or long-press multi-selection. queryMedia reads the image table
 * in the chosen sort order and groups rows into Album objects by bucket id and name.
 * showMediaPicker runs that query behind a LoadingDialog, then hands the albums, or the remembered
 * album's items, to GalleryAdapter. GalleryAdapter switches between an album mode and an item mode
 * whose position 0 is a back entry; MediaPickerView turns its clicks into selection changes and
 * PickerCallback events. With FeatureFlags.scopedStorage set, a permission panel can replace the
 * grid until access is granted.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.imageoptions.AppLinks;
import app.image.MediaThumbnailLoader;
import app.storage.DisplayUtil;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import app.text.AlphanumComparator;
import app.res.LocaleManager;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

import lib.image.bitmap.ScaleModes;
import lib.ui.widget.CheckableCardView;
import lib.ui.widget.LAutoFitGridLayoutManager;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.SeparatedButtonBar;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

/**
 * Host activity must be a BaseActivity, because the permission code casts the context to it.
 * Callers are expected to forward onResume, onPause, onConfigChanged, onDestroy and onBackPressed
 * to this view.
 */
public class MediaPickerView extends FrameLayout {
	/**
	 * Built with a thumbnail width in pixels from computeColumnCount, not a column count;
	 * onConfigChanged updates it through setItemWidth.
	 */
	private final LAutoFitGridLayoutManager layoutManager;
	/**
	 * Scroll state of the album grid, captured when an album is opened so onBackPressed can return
	 * to the same place in the list.
	 */
	private Parcelable savedLayoutState;
	/**
	 * One of the keys listed in showSortMenu; queryMedia refreshes it from the callback before
	 * each query, and an unknown or empty key falls back to newest-modified first.
	 */
	private String sortOrder = "";
	private final RecyclerView recyclerView;
	private final LinearLayout emptyLayout;
	private final TextView deniedText;
	/**
	 * Set to null by release, so lifecycle methods check it before use.
	 */
	private GalleryAdapter adapter;
	private SelectionListener selectionListener;
	private PickerCallback callback;
	/**
	 * True while long-press multi-selection is active; it is changed only by enterSelectionMode
	 * and exitSelectionMode, which also notify the SelectionListener.
	 */
	private boolean selectionMode = false;
	/**
	 * When false, long presses are declined and the view only supports single picks.
	 */
	private boolean multiSelectionEnabled = false;
	/**
	 * Filled by queryMedia, one entry per bucket, already sorted by AlbumComparator; the adapter
	 * gets a copy through showAlbums.
	 */
	private final ArrayList<Album> albums = new ArrayList<Album>();

	public MediaPickerView(final Context context) {
		super(context);

		// The value is a pixel width, about a third of the screen and at most 160dp, used both for
		// grid sizing and as the square thumbnail size.
		final int columns = this.computeColumnCount(context);
		this.layoutManager = new LAutoFitGridLayoutManager(context, columns);
		this.recyclerView = ViewUtils.newFastScrollRecyclerView(context);
		this.recyclerView.setLayoutManager(this.layoutManager);
		this.addView(this.recyclerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		this.adapter = new GalleryAdapter(context, columns);
		this.adapter.setItemListener(new GalleryAdapter.OnItemActionListener() {
			@Override
			public void onItemClick(final int position, final Object item, final CheckableCardView view) {
				if (item instanceof Album) {
					final Album album = (Album) item;
					// Saved before showItems replaces the content, otherwise the album grid's
					// scroll position would be lost.
					MediaPickerView.this.savedLayoutState = MediaPickerView.this.layoutManager.onSaveInstanceState();
					MediaPickerView.this.adapter.showItems(album.items);
					ViewUtils.scrollToPositionCentered(recyclerView, 0, false);
					MediaPickerView.this.dispatchAlbum(album.name, album.items.size());
					// The album key is reported so the host can return it later from
					// getSelectedBucket, which lets a reload reopen this album.
					MediaPickerView.this.dispatchFilter(album.key);
				} else if (item instanceof MediaItem) {
					MediaPickerView.this.handleItemClick((MediaItem) item, position, view);
				}
			}

			@Override
			public boolean onItemLongClick(final int position, final Object item, final CheckableCardView view) {
				// Returning false leaves the long press unconsumed, so a plain click path still
				// applies.
				if (!MediaPickerView.this.multiSelectionEnabled || !(item instanceof MediaItem)) {
					return false;
				}
				return MediaPickerView.this.enterSelectionMode(position, view);
			}
		});

		// The permission panel is only built on scoped-storage builds; otherwise both panel fields
		// stay null and the grid is always shown.
		if (FeatureFlags.scopedStorage) {
			this.emptyLayout = new LinearLayout(context);
			this.emptyLayout.setOrientation(LinearLayout.VERTICAL);
			this.emptyLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			this.emptyLayout.setVisibility(View.GONE);
			this.addView(this.emptyLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// The same weighted zero-height Space params are reused above and below the content,
			// splitting free space equally to centre it vertically.
			final LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(1, 0, 1.0F);
			this.emptyLayout.addView(new Space(context), weightedParams);
			final TextView emptyText = ViewUtils.newGravityTextView(context, Gravity.CENTER_HORIZONTAL);
			emptyText.setText(LocaleManager.getString2(context, 43));
			this.emptyLayout.addView(emptyText);
			this.deniedText = ViewUtils.newGravityTextView(context, Gravity.CENTER_HORIZONTAL);
			this.deniedText.setText(LocaleManager.getString2(context, 27));
			this.deniedText.setTextColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError));
			this.deniedText.setVisibility(View.GONE);
			this.emptyLayout.addView(this.deniedText);
			final SeparatedButtonBar buttonBar = new SeparatedButtonBar(context);
			buttonBar.setGravity(Gravity.CENTER);
			buttonBar.addButton(LocaleManager.getString2(context, 61), 0, new OnClickListener() {
				public void onClick(final View v) {
					final BaseActivity activity = (BaseActivity) context;
					// On success the panel is swapped for the grid and loading starts at once; on
					// refusal only the denial text is revealed and the buttons remain available.
					StorageHelper.requestStoragePermission(activity, new StorageHelper.PermissionResultListener() {
						@Override
						public void onResult(final boolean allowed) {
							if (allowed) {
								MediaPickerView.this.emptyLayout.setVisibility(View.GONE);
								MediaPickerView.this.recyclerView.setVisibility(View.VISIBLE);
								MediaPickerView.this.showMediaPicker();
							} else {
								MediaPickerView.this.deniedText.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			});
			// Opens this app's system settings page by package name; if no activity can handle the
			// intent, an error dialog is shown instead of crashing.
			buttonBar.addButton(LocaleManager.getString2(context, 42), 0, new OnClickListener() {
				public void onClick(final View v) {
					final Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + context.getPackageName()));
					try {
						context.startActivity(intent);
					} catch (final Exception e) {
						e.printStackTrace();
						ErrorDialog.show(context, 19, null, null);
					}
				}
			});
			// Third button sends the user to a help page through AppLinks.
			buttonBar.addButton(LocaleManager.getString2(context, 57), 0, new OnClickListener() {
				public void onClick(final View v) {
					AppLinks.openUrl(context, "https://www.vendor.example/photoeditor/help/q-permissions.html");
				}
			});
			this.emptyLayout.addView(buttonBar);
			this.emptyLayout.addView(new Space(context), weightedParams);
			// Checked once at construction; reload repeats the check later so granting access in
			// system settings is picked up on resume.
			if (!StorageHelper.hasStoragePermission((BaseActivity) context)) {
				this.recyclerView.setVisibility(View.GONE);
				this.emptyLayout.setVisibility(View.VISIBLE);
			}
		} else {
			this.emptyLayout = null;
			this.deniedText = null;
		}

		// Attached only after the panel setup, so the adapter is set on the grid in both storage
		// modes.
		this.recyclerView.setAdapter(this.adapter);
	}

	public void setMultiSelectionEnabled(final boolean enabled) {
		this.multiSelectionEnabled = enabled;
	}

	public void setOnEventListener(final PickerCallback listener) {
		this.callback = listener;
	}

	public void setOnSelectionEventListener(final SelectionListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Set when a load starts and left set afterwards; only reload(true) and a sort change clear
	 * it, so reload(false) otherwise returns without querying again.
	 */
	private boolean reloadPending = false;

	/**
	 * Clicks are locked before the query starts and unlocked when the cancel listener calls
	 * showAlbums or showItems, so stale items cannot be clicked while albums are rebuilt.
	 */
	private void showMediaPicker() {
		this.reloadPending = true;
		final LoadingDialog loadingDialog = new LoadingDialog(this.getContext());
		loadingDialog.setCancelListener(new LoadingDialog.OnCancelListener() {
			@Override
			public void onCancel(final LoadingDialog dialog) {
				// If the host still reports an opened album, that album is shown again instead of
				// the album list.
				final int position = MediaPickerView.this.findAlbumPosition();
				ArrayList<Uri> selectedUris = null;
				if (position < 0) {
					// When the remembered album is gone and the grid was showing items, any
					// selection refers to vanished positions, so selection mode is dropped before
					// showing albums.
					if (!MediaPickerView.this.adapter.isAlbumMode()) {
						MediaPickerView.this.exitSelectionMode(true);
					}
					MediaPickerView.this.adapter.showAlbums(MediaPickerView.this.albums);
					MediaPickerView.this.dispatchAlbum(null, 0);
				} else {
					if (MediaPickerView.this.selectionMode) {
						// Selection is carried across the reload as URIs, because positions can
						// shift once items are re-sorted or added.
						selectedUris = MediaPickerView.this.adapter.getSelectedUris();
					}
					final Album album = MediaPickerView.this.albums.get(position);
					MediaPickerView.this.adapter.showItems(album.items);
					MediaPickerView.this.dispatchAlbum(album.name, album.items.size());
					if (selectedUris != null && selectedUris.size() > 0) {
						// If none of the previously selected images still exist in the album,
						// selection mode ends; otherwise the listener gets the new count, which
						// may be lower.
						if (MediaPickerView.this.adapter.restoreSelection(selectedUris) <= 0) {
							MediaPickerView.this.exitSelectionMode(true);
						} else {
							MediaPickerView.this.notifySelectionChanged();
						}
					}
				}
			}
		});
		this.adapter.setClickLocked(true);
		// The query runs through runWithDelay while the dialog is active, keeping the albums list
		// untouched until queryMedia repopulates it.
		loadingDialog.runWithDelay(new Runnable() {
			@Override
			public void run() {
				MediaPickerView.this.queryMedia();
			}
		});
	}

	/** Columns queried on scoped storage (API 29+) and on legacy storage. */
	private static final String[] MEDIA_SELECT_FIELDS_SCOPED = new String[] {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DISPLAY_NAME,
		MediaStore.Images.ImageColumns.TITLE,
		MediaStore.Images.ImageColumns.BUCKET_ID,
		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Images.ImageColumns.VOLUME_NAME,
	};
	/**
	 * The legacy set ends with DATA, the file path used for thumbnails when scoped storage is off;
	 * queryMedia reads index 5 of whichever array it picks.
	 */
	private static final String[] MEDIA_SELECT_FIELDS_LEGACY = new String[] {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DISPLAY_NAME,
		MediaStore.Images.ImageColumns.TITLE,
		MediaStore.Images.ImageColumns.BUCKET_ID,
		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Images.ImageColumns.DATA,
	};

	/**
	 * Synchronized so two queries cannot clear and refill the shared albums list at the same time.
	 */
	private synchronized void queryMedia() {
		if (this.callback != null) {
			try {
				this.sortOrder = this.callback.getSortOrder();
			} catch (final Throwable ignored) {
				ignored.printStackTrace();
			}
		}
		String sortOrderStr;
		// Each key maps to an SQL ORDER BY clause passed to the content resolver; name sorting
		// falls back to title when the display name is null and ignores case.
		if ("name:asc".equals(this.sortOrder)) {
			sortOrderStr = "LOWER(IFNULL(_display_name,title)) ASC";
		} else if ("name:desc".equals(this.sortOrder)) {
			sortOrderStr = "LOWER(IFNULL(_display_name,title)) DESC";
		} else if ("time:asc".equals(this.sortOrder)) {
			sortOrderStr = "date_modified ASC";
		} else if ("time:desc".equals(this.sortOrder)) {
			sortOrderStr = "date_modified DESC";
		} else if ("time-taken:asc".equals(this.sortOrder)) {
			// datetaken is in milliseconds and date_modified in seconds, so rows without a capture
			// time use date_modified*1000; a row modified at 1500 s sorts as 1500000 ms beside
			// real capture times.
			sortOrderStr = "CASE WHEN IFNULL(datetaken,0) <= 0 THEN date_modified*1000 ELSE datetaken END ASC";
		} else if ("time-taken:desc".equals(this.sortOrder)) {
			sortOrderStr = "CASE WHEN IFNULL(datetaken,0) <= 0 THEN date_modified*1000 ELSE datetaken END DESC";
		} else if ("size:asc".equals(this.sortOrder)) {
			sortOrderStr = "_size ASC";
		} else if ("size:desc".equals(this.sortOrder)) {
			sortOrderStr = "_size DESC";
		} else {
			sortOrderStr = "date_modified DESC";
		}

		this.albums.clear();
		// The column set follows the running API level, while thumbnail loading in the adapter
		// follows FeatureFlags.scopedStorage.
		final boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		final Locale lococale = LocaleManager.getLocale(this.getContext());
		final HashMap<String, Integer> version = new HashMap<String, Integer>();
		final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final String[] fields = scopedStorage ? MEDIA_SELECT_FIELDS_SCOPED : MEDIA_SELECT_FIELDS_LEGACY;
		Cursor cursor = null;
		try {
			// Any failure while querying or reading rows is printed and the albums collected so
			// far are kept and still sorted.
			cursor = this.getContext().getContentResolver().query(uri, fields, null, null, sortOrderStr);
			if (cursor != null) {
				final int columnID = cursor.getColumnIndexOrThrow(fields[0]);
				final int columnDisplayName = cursor.getColumnIndexOrThrow(fields[1]);
				final int columnTitle = cursor.getColumnIndexOrThrow(fields[2]);
				final int columnBucketID = cursor.getColumnIndexOrThrow(fields[3]);
				final int columnBucketName = cursor.getColumnIndexOrThrow(fields[4]);
				int columnMountPoint = -1;
				int column2Data = -1;
				if (scopedStorage) {
					columnMountPoint = cursor.getColumnIndexOrThrow(fields[5]);
				} else {
					column2Data = cursor.getColumnIndexOrThrow(fields[5]);
				}
				while (cursor.moveToNext()) {
					// Despite its name this holds the row's _ID; rows without an id are skipped
					// because no content URI can be built for them.
					final String modifiedDate = cursor.getString(columnID);
					if (modifiedDate == null) {
						continue;
					}
					final Uri dataUri;
					String cachedData;
					String mountPoint;
					if (scopedStorage) {
						// The content URI is the images collection plus the id, e.g. the
						// collection URI followed by /42 for id 42.
						dataUri = Uri.withAppendedPath(uri, modifiedDate);
						mountPoint = cursor.getString(columnMountPoint);
						// The primary volume is treated as no volume
						if (mountPoint != null && (mountPoint.isEmpty() || "external_primary".equals(mountPoint))) {
							mountPoint = null;
						}
						cachedData = null;
					} else {
						dataUri = Uri.withAppendedPath(uri, modifiedDate);
						cachedData = cursor.getString(column2Data);
						mountPoint = null;
					}
					final String childName = cursor.getString(columnDisplayName);
					String localFile;
					// Display name without extension is preferred, then the title, then "???", so
					// each MediaItem has a non-null label.
					if (childName != null) {
						localFile = StorageUtils.stripExtension(childName);
					} else {
						localFile = cursor.getString(columnTitle);
					}
					if (localFile == null) {
						localFile = "???";
					}
					final String bucketID = cursor.getString(columnBucketID);
					final String bucketName = cursor.getString(columnBucketName);
					// Bucket id and name are both in the key, with null parts as empty strings; id
					// 123 with name Camera gives "123:Camera", and a row with neither gives ":".
					final String albKey = (bucketID != null ? bucketID : "") + ":" + (bucketName != null ? bucketName : "");
					Album album = null;
					// Maps each album key to its index in albums, so every row is added to its
					// album without a linear search.
					final Integer idx = version.get(albKey);
					if (idx == null) {
						// The first row seen for a bucket creates the album and becomes its cover,
						// so the cover is the first image in the chosen sort order.
						album = new Album(dataUri, cachedData, bucketName, albKey, mountPoint, lococale);
						this.albums.add(album);
						version.put(albKey, this.albums.size() - 1);
					} else {
						album = this.albums.get(idx.intValue());
					}
					final MediaItem item = new MediaItem(dataUri, cachedData, localFile);
					album.items.add(item);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Albums are sorted after all rows are read, while items inside each album keep the
		// query's order.
		Collections.sort(this.albums, new AlbumComparator());
	}

	private void notifySelectionChanged() {
		if (this.selectionListener != null) {
			try {
				// Listener exceptions are printed and swallowed so a faulty listener cannot break
				// the selection flow.
				this.selectionListener.onSelectionCountChanged(this.adapter.getSelectedCount());
			} catch (final Throwable ignored) {
				ignored.printStackTrace();
			}
		}
	}

	private void notifySelectionModeChanged() {
		if (this.selectionListener != null) {
			try {
				this.selectionListener.onSelectionModeChanged(this.selectionMode);
			} catch (final Throwable ignored) {
				ignored.printStackTrace();
			}
		}
	}

	/**
	 * Returns the index in albums of the bucket key reported by the callback, or -1 when there is
	 * no callback, it throws, the key is null or empty, or no album matches.
	 */
	private int findAlbumPosition() {
		if (this.callback == null) {
			return -1;
		}
		String selected = null;
		try {
			selected = this.callback.getSelectedBucket();
		} catch (final Throwable ignored) {
			ignored.printStackTrace();
			return -1;
		}
		if (selected == null || selected.length() <= 0) {
			return -1;
		}
		for (int i = 0, n = this.albums.size(); i < n; i++) {
			final Album album = this.albums.get(i);
			if (selected.equals(album.key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns false in the album list so the host handles back itself; in an album, the first
	 * press ends selection mode if active, and the next returns to the album list.
	 */
	public boolean onBackPressed() {
		if (this.adapter.isAlbumMode()) {
			return false;
		}
		if (this.exitSelectionMode(true)) {
			return true;
		}
		this.adapter.showAlbums(this.albums);
		if (this.savedLayoutState != null) {
			this.layoutManager.onRestoreInstanceState(this.savedLayoutState);
		}
		this.dispatchAlbum(null, 0);
		// An empty filter key tells the host no album is selected, so findAlbumPosition yields -1
		// on the next reload.
		this.dispatchFilter("");
		return true;
	}

	public void onDestroy() {
		if (this.adapter != null) {
			this.adapter.destroyLoader();
		}
	}

	public void onResume() {
		// Forced, so returning to the screen requeries MediaStore even after an earlier load.
		this.reload(true);
	}

	public void onConfigChanged() {
		final Context ctx = this.getContext();
		final int columns = this.computeColumnCount(ctx);
		// The value passed here is the thumbnail pixel width, recomputed because screen width in
		// dp changes on rotation.
		this.layoutManager.setItemWidth(columns);
		this.layoutManager.requestLayout();
		if (this.adapter != null) {
			this.adapter.setLoaderContext(ctx);
			// View holders size their height from thumbSize when created, so the adapter is
			// re-attached only when that size changed, forcing new holders.
			if (this.adapter.setColumnWidth(columns)) {
				this.recyclerView.setAdapter(this.adapter);
			}
		}
	}

	public void onPause() {
		if (this.adapter != null) {
			this.adapter.cancelLoading();
		}
	}

	public void showSortMenu() {
		final Context context = this.getContext();
		// Parallel to values by index; the numbers are string ids resolved through LocaleManager.
		final int[] labels = new int[] {
			234,
			235,
			236,
			237,
			238,
			239,
			240,
			241
		};
		final String[] values = new String[] {
			"name:asc",
			"name:desc",
			"time:asc",
			"time:desc",
			"time-taken:asc",
			"time-taken:desc",
			"size:asc",
			"size:desc"
		};
		// Index 3 is "time:desc", the entry preselected when the stored key matches none of the
		// values.
		int current = 3;
		final ArrayList<MessageDialog.ChoiceItem> choices = new ArrayList<MessageDialog.ChoiceItem>();
		for (int i = 0; i < values.length; i++) {
			choices.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, labels[i])));
			if (values[i].equals(this.sortOrder)) {
				current = i;
			}
		}
		final MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleAndMessage(LocaleManager.getString2(context, 233), null);
		dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
		dialog.setItemList(choices, current);
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(final MessageDialog dialog, final int id) {
				dialog.dismiss3();
			}
		});
		dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
			@Override
			public void onChoiceSelected(final MessageDialog dialog, final int which) {
				dialog.dismiss3();
				final String newSortOrder = values[which];
				// Picking the current order only closes the dialog; any other choice is reported
				// to the callback and triggers a reload.
				if (!newSortOrder.equals(MediaPickerView.this.sortOrder)) {
					MediaPickerView.this.sortOrder = newSortOrder;
					if (MediaPickerView.this.callback != null) {
						try {
							MediaPickerView.this.callback.onSortChanged(MediaPickerView.this.sortOrder);
						} catch (final Throwable ignored) {
							ignored.printStackTrace();
						}
					}
					// Cleared so the reload is not skipped; queryMedia then reads the order back
					// from the callback, so the callback's getSortOrder decides which order is
					// used.
					MediaPickerView.this.reloadPending = false;
					MediaPickerView.this.reload(false);
				}
			}
		});
		dialog.show();
	}

	public void finishSelection() {
		// URIs are read before exitSelectionMode, which clears the checked positions; passing
		// false skips redrawing.
		final ArrayList<Uri> uris = this.adapter.getSelectedUris();
		this.exitSelectionMode(false);
		if (this.callback != null) {
			try {
				this.callback.onSelectionConfirmed(uris);
			} catch (final Throwable ignored) {
				ignored.printStackTrace();
			}
		}
	}

	/**
	 * Returns a pixel size, not a count: a 360dp wide screen gives 360/3.2 = 112.5, truncated to
	 * 112dp, and a 600dp screen gives 187.5, capped at 160dp.
	 */
	private int computeColumnCount(final Context context) {
		final float screenWidthDp = DisplayUtil.getScreenWidthDp(context);
		final int minWidthDp = (int) Math.min(screenWidthDp / 3.2F, 160.0F);
		return LocaleManager.dpToPx(context, minWidthDp);
	}

	/**
	 * A forced reload clears the pending flag and resets the thumbnail loader; refresh(false)
	 * updates loader state without notifying the grid.
	 */
	public void reload(final boolean force) {
		if (force) {
			this.reloadPending = false;
			if (this.adapter != null) {
				this.adapter.pauseLoading();
				this.adapter.refresh(false);
			}
		}
		if (this.reloadPending) {
			return;
		}
		// When the grid is hidden by the permission panel, loading starts only if access has been
		// granted since, and the panel is then replaced by the grid.
		if (this.recyclerView.getVisibility() == View.VISIBLE) {
			this.showMediaPicker();
		} else if (StorageHelper.hasStoragePermission((BaseActivity) this.getContext())) {
			this.emptyLayout.setVisibility(View.GONE);
			this.recyclerView.setVisibility(View.VISIBLE);
			this.showMediaPicker();
		}
	}

	/**
	 * Returns true only if selection mode was active; refresh redraws the grid so check marks
	 * disappear.
	 */
	public boolean exitSelectionMode(final boolean refresh) {
		if (this.selectionMode) {
			this.selectionMode = false;
			this.adapter.clearSelection();
			this.notifySelectionModeChanged();
			if (refresh) {
				this.adapter.notifyDataSetChanged();
			}
			return true;
		}
		return false;
	}

	private void handleItemClick(final MediaItem item, final int position, final CheckableCardView view) {
		// Position 0 is the entry that leads back to the album list
		if (position <= 0) {
			this.onBackPressed();
			return;
		}
		if (this.selectionMode) {
			final boolean checked = !this.adapter.isChecked(position);
			this.adapter.setChecked(position, checked);
			view.setChecked(checked);
			this.notifySelectionChanged();
			// Unchecking the last selected image ends selection mode automatically.
			if (this.adapter.getSelectedCount() <= 0) {
				this.exitSelectionMode(true);
			}
		} else {
			this.dispatchPick(item);
		}
	}

	private boolean enterSelectionMode(final int position, final CheckableCardView view) {
		// The back tile cannot start a selection, and a long press during an active selection is
		// declined.
		if (position <= 0 || this.selectionMode) {
			return false;
		}
		this.selectionMode = true;
		// The selection is cleared before the pressed item is checked, so the count reported next
		// is 1.
		this.adapter.clearSelection();
		this.notifySelectionModeChanged();
		this.adapter.setChecked(position, true);
		view.setChecked(true);
		this.notifySelectionChanged();
		return true;
	}

	private void dispatchPick(final MediaItem item) {
		if (this.callback != null) {
			try {
				this.callback.onPicked(item.uri);
			} catch (final Throwable ignored) {
				ignored.printStackTrace();
			}
		}
	}

	private void dispatchAlbum(final String albumName, final int mediaCount) {
		if (this.callback != null) {
			try {
				this.callback.onAlbumPicked(albumName, mediaCount);
			} catch (final Throwable ignored) {
				ignored.printStackTrace();
			}
		}
	}

	private void dispatchFilter(final String key) {
		if (this.callback == null) {
			return;
		}
		try {
			this.callback.onFilterChanged(key);
		} catch (final Throwable ignored) {
			ignored.printStackTrace();
		}
	}

	/**
	 * After this, the null checks in onPause, onDestroy, onConfigChanged and reload skip the
	 * adapter work.
	 */
	void release() {
		if (this.adapter != null) {
			this.adapter.releaseLoader();
			this.adapter = null;
		}
	}

	/**
	 * Reports selection mode starting or ending, and the number of checked images after each
	 * change.
	 */
	public interface SelectionListener {
		void onSelectionModeChanged(boolean enabled);

		void onSelectionCountChanged(int count);
	}

	/**
	 * getSelectedBucket and getSortOrder are read during each reload; onFilterChanged receives an
	 * album key or an empty string, and onAlbumPicked receives null with 0 for the album list.
	 */
	public interface PickerCallback {
		String getSelectedBucket();

		String getSortOrder();

		void onSortChanged(String key);

		void onFilterChanged(String key);

		void onPicked(Uri uri);

		void onSelectionConfirmed(ArrayList<Uri> uris);

		void onAlbumPicked(String albumName, int mediaCount);
	}

	/**
	 * Orders albums on the primary volume (null volume name) first, then other volumes by name,
	 * then by lower-case album name through AlphanumComparator, with the key as tie-break so equal
	 * names from different buckets still get a fixed order.
	 */
	private static class AlbumComparator implements Comparator<Album> {

		@Override
		public int compare(final Album lhs, final Album rhs) {
			if (lhs.volumeName == null) {
				if (rhs.volumeName != null) {
					return -1;
				}
			} else if (rhs.volumeName == null) {
				return 1;
			} else if (!lhs.volumeName.equals(rhs.volumeName)) {
				return lhs.volumeName.compareTo(rhs.volumeName);
			}
			int ret = AlphanumComparator.compare(lhs.lowerName, rhs.lowerName);
			if (ret == 0) {
				ret = lhs.key.compareTo(rhs.key);
			}
			return ret;
		}
	}

	/**
	 * Has two modes: album mode shows the albums list, item mode shows a back tile at position 0
	 * followed by an album's images; checked positions only have meaning in item mode.
	 */
	private static class GalleryAdapter extends TouchAwareAdapter<GalleryAdapter.ItemViewHolder> {
		private final ArrayList<Album> albums;
		private final ArrayList<MediaItem> items;
		/**
		 * Insertion-ordered, so getSelectedUris returns images in the order the user checked them.
		 */
		private final LinkedHashSet<Integer> checkedPositions;
		private final MediaThumbnailLoader imageLoader;
		private OnItemActionListener itemListener;
		private int thumbSize;
		private ImageView.ScaleType scaleType;
		private boolean albumMode;
		/**
		 * While true, normal clicks are ignored; showAlbums and showItems clear it.
		 */
		private boolean clickLocked;

		public GalleryAdapter(final Context context, final int thumbWidth) {
			this.thumbSize = thumbWidth;
			this.scaleType = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());
			this.imageLoader = new MediaThumbnailLoader(context, this.thumbSize, this.thumbSize);
			this.albums = new ArrayList<Album>();
			this.items = new ArrayList<MediaItem>();
			this.checkedPositions = new LinkedHashSet<Integer>();
			this.albumMode = true;
			this.clickLocked = false;
		}

		public void setItemListener(final OnItemActionListener listener) {
			this.itemListener = listener;
		}

		public boolean isAlbumMode() {
			return this.albumMode;
		}

		public boolean isChecked(final int position) {
			// Out-of-range positions and album mode report unchecked instead of throwing.
			return !this.albumMode && position >= 0 && position < this.items.size() && this.checkedPositions.contains(position);
		}

		public void clearSelection() {
			if (!this.albumMode) {
				this.checkedPositions.clear();
			}
		}

		public int getSelectedCount() {
			return this.checkedPositions.size();
		}

		public ArrayList<Uri> getSelectedUris() {
			final ArrayList<Uri> uris = new ArrayList<Uri>();
			if (!this.albumMode) {
				final int n = this.items.size();
				// Positions outside the current item list are skipped.
				for (final int idx : this.checkedPositions) {
					if (idx >= 0 && idx < n) {
						uris.add(this.items.get(idx).uri);
					}
				}
			}
			return uris;
		}

		/**
		 * Rebuilds checked positions by URI against the current items and returns how many
		 * matched; with selection [A, C] and items [back, C, B, A], positions 3 and 1 are checked
		 * and 2 is returned.
		 */
		public int restoreSelection(final ArrayList<Uri> uris) {
			this.checkedPositions.clear();
			if (!this.albumMode) {
				final HashMap<Uri, Integer> lookup = new HashMap<Uri, Integer>();
				for (int i = 0, n = this.items.size(); i < n; i++) {
					// The back tile at index 0 has a null URI and is mapped too; selected URIs
					// come from positions above 0, so none of them match it.
					final Object item = this.items.get(i);
					lookup.put(((MediaItem) item).uri, Integer.valueOf(i));
				}
				for (final Uri uri : uris) {
					final Integer pos = lookup.get(uri);
					if (pos != null) {
						this.checkedPositions.add(pos);
					}
				}
			}
			return this.checkedPositions.size();
		}

		public void showAlbums(final ArrayList<Album> data) {
			this.albums.clear();
			this.items.clear();
			if (data != null) {
				this.albums.addAll(data);
			}
			this.checkedPositions.clear();
			this.albumMode = true;
			this.clickLocked = false;
			this.notifyDataSetChanged();
		}

		/**
		 * Position 0 gets a placeholder item with no URI or path, drawn as the back arrow and
		 * handled as back by the click code.
		 */
		public void showItems(final ArrayList<MediaItem> data) {
			this.albums.clear();
			this.items.clear();
			// Placeholder at position 0 for the back entry
			this.items.add(new MediaItem(null, null, ""));
			if (data != null) {
				this.items.addAll(data);
			}
			this.checkedPositions.clear();
			this.albumMode = false;
			this.clickLocked = false;
			this.notifyDataSetChanged();
		}

		public void setClickLocked(final boolean locked) {
			this.clickLocked = locked;
		}

		/**
		 * Returns true when the size changed, telling the caller to re-attach the adapter so
		 * holders are created at the new height.
		 */
		public boolean setColumnWidth(final int width) {
			if (width != this.thumbSize) {
				this.thumbSize = width;
				this.imageLoader.onSizeChanged(this.thumbSize, this.thumbSize);
				return true;
			}
			return false;
		}

		public void setChecked(final int position, final boolean checked) {
			if (!this.albumMode && position >= 0 && position < this.items.size()) {
				if (checked) {
					this.checkedPositions.add(position);
				} else {
					this.checkedPositions.remove(position);
				}
			}
		}

		public void setLoaderContext(final Context context) {
			this.imageLoader.resizeCache(context);
		}

		/**
		 * Marks the grid as changed when the loader reports a change or the thumbnail scale
		 * setting differs from the cached one, but only notifies when postEvent is true.
		 */
		public void refresh(final boolean postEvent) {
			this.imageLoader.refreshPending();
			boolean changed = this.imageLoader.consumeFlag();
			final ImageView.ScaleType newScaleType = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());
			if (newScaleType != this.scaleType) {
				this.scaleType = newScaleType;
				changed = true;
			}
			if (changed && postEvent) {
				this.notifyDataSetChanged();
			}
		}

		public void pauseLoading() {
			this.imageLoader.notifyReset();
		}

		public void cancelLoading() {
			this.imageLoader.notifyReset();
		}

		public void destroyLoader() {
			this.imageLoader.trimIfNeeded();
		}

		public void releaseLoader() {
			this.imageLoader.clearAll();
		}

		@Override
		public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final Context ctx = parent.getContext();
			final CheckableCardView itemView = new CheckableCardView(ctx);
			itemView.setBackgroundResource(R.drawable.widget_item_bg);
			// Cells are square in practice: height is thumbSize and width fills the grid column
			// sized from the same value.
			final int desiredHeight = this.thumbSize;
			final RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, desiredHeight);
			itemView.setLayoutParams(layoutParams);
			final ImageView imageView = itemView.createImageView();
			final TextView textView = itemView.createTitleView();
			final Drawable icon = LocaleManager.getThemeTintedDrawable(ctx, R.drawable.ic_external_storage);
			final ItemViewHolder holder = new ItemViewHolder(itemView, imageView, textView, icon);
			this.bindListeners(holder, true, true, null);
			return holder;
		}

		@Override
		public void onBindViewHolder(final ItemViewHolder holder, final int position) {
			final Object item = this.getItem(position);
			boolean checked = false;
			if (item instanceof Album) {
				final Album album = (Album) item;
				holder.thumbView.setScaleType(this.scaleType);
				if (FeatureFlags.scopedStorage) {
					// Scoped builds load covers by content URI string and legacy builds by file
					// path; a missing value loads as an empty string.
					this.imageLoader.load(album.coverUri != null ? album.coverUri.toString() : "", holder.thumbView);
				} else {
					this.imageLoader.load(album.coverPath != null ? album.coverPath : "", holder.thumbView);
				}
				// Tile title shows the album name and item count, e.g. Camera(12); the storage
				// icon marks albums on a non-primary volume.
				holder.titleView.setText(album.name + "(" + album.items.size() + ")");
				holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(album.volumeName != null ? holder.folderIcon : null, null, null, null);
			} else if (item instanceof MediaItem) {
				final MediaItem mediaItem = (MediaItem) item;
				// The back tile gets a centered arrow instead of a thumbnail and is never shown as
				// checked.
				if (position == 0) {
					holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					this.imageLoader.loadDrawable(holder.thumbView, LocaleManager.getThemeTintedDrawable(holder.thumbView.getContext(), R.drawable.ic_backward));
					checked = false;
					holder.titleView.setText(" ");
					holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
				} else {
					holder.thumbView.setScaleType(this.scaleType);
					if (FeatureFlags.scopedStorage) {
						this.imageLoader.load(mediaItem.uri != null ? mediaItem.uri.toString() : "", holder.thumbView);
					} else {
						this.imageLoader.load(mediaItem.path != null ? mediaItem.path : "", holder.thumbView);
					}
					checked = this.checkedPositions.contains(position);
					holder.titleView.setText(mediaItem.displayName);
					holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
				}
			} else {
				this.imageLoader.loadDrawable(holder.thumbView, null);
				holder.titleView.setText(" ");
				holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
				checked = false;
			}
			holder.itemView.setChecked(checked);
		}

		@Override
		public int getItemCount() {
			// In item mode the count includes the back tile, so an album of 5 images gives 6.
			final int size = this.albumMode ? this.albums.size() : this.items.size();
			return size;
		}

		@Override
		public void onItemClick(final int position, final ItemViewHolder holder) {
			if (this.clickLocked) {
				return;
			}
			if (this.itemListener != null) {
				try {
					this.itemListener.onItemClick(position, this.getItem(position), holder.itemView);
				} catch (final Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}

		@Override
		public boolean onItemLongClick(final int position, final ItemViewHolder holder) {
			if (this.itemListener != null) {
				try {
					return this.itemListener.onItemLongClick(position, this.getItem(position), holder.itemView);
				} catch (final Exception ignored) {
					ignored.printStackTrace();
				}
			}
			return false;
		}

		/**
		 * Returns null for positions outside the active list, which the bind and click code handle
		 * as an empty cell.
		 */
		private Object getItem(final int index) {
			if (this.albumMode) {
				return index >= 0 && index < this.albums.size() ? this.albums.get(index) : null;
			}
			return index >= 0 && index < this.items.size() ? this.items.get(index) : null;
		}

		public interface OnItemActionListener {
			void onItemClick(int position, Object item, CheckableCardView cardView);

			boolean onItemLongClick(int position, Object item, CheckableCardView cardView);
		}

		public static class ItemViewHolder extends TouchAwareAdapter.ItemViewHolder {
			public final CheckableCardView itemView;
			public final ImageView thumbView;
			public final TextView titleView;
			/**
			 * Storage icon shown beside titles of albums on non-primary volumes.
			 */
			public final Drawable folderIcon;

			public ItemViewHolder(final CheckableCardView view, final ImageView image, final TextView textView, final Drawable icon) {
				super(view);
				this.itemView = view;
				this.thumbView = image;
				this.titleView = textView;
				this.folderIcon = icon;
			}
		}
	}

	private static class MediaItem {
		public final Uri uri;
		/**
		 * File path from the legacy DATA column; null when the scoped column set was queried.
		 */
		public final String path;
		public final String displayName;

		public MediaItem(final Uri uri, final String path, final String displayName) {
			this.uri = uri;
			this.path = path;
			this.displayName = displayName;
		}
	}

	private static class Album {
		public final Uri coverUri;
		public final String coverPath;
		public final String name;
		public final String lowerName;
		public final String key;
		public final String volumeName;
		public final ArrayList<MediaItem> items;

		/**
		 * An album without a bucket name is titled with its volume name, or an empty string, and
		 * gets an empty sort name; names are lower-cased with the app locale for sorting.
		 */
		public Album(final Uri cover, final String coverPath, final String albumName, final String albumKey, final String volumeName, final Locale locale) {
			this.coverUri = cover;
			this.coverPath = coverPath;
			if (albumName == null) {
				this.name = volumeName != null ? volumeName : "";
				this.lowerName = "";
			} else {
				this.name = albumName;
				this.lowerName = albumName.toLowerCase(locale);
			}
			this.key = albumKey;
			this.volumeName = volumeName;
			this.items = new ArrayList<MediaItem>();
		}
	}

}
