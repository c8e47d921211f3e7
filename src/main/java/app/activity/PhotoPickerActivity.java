/*
 * Hosts an editable grid of images that the user gathers from gallery pickers, a file browser or
 * an incoming ACTION_SEND_MULTIPLE intent, then selects, removes, reorders by dragging, tags and
 * rotates before a subclass acts on them. The activity builds the grid, a row of action buttons
 * and an ad banner, and forwards each lifecycle step to a subclass hook and to the adapter's
 * thumbnail loader. PhotoAdapter owns the ImageSource list. Every add or remove that changes the
 * list runs refreshRunnable, which updates the buttons and lets the subclass update its own
 * actions. RotatableImageView draws each thumbnail turned in quarter turns and scaled by one of
 * three rules.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdBannerView;
import app.activity.imageoptions.AlertDialogs;
import app.log.LogHelper;
import app.res.LocaleManager;
import app.storage.DisplayUtil;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import app.image.MediaThumbnailLoader;
import lib.image.bitmap.ScaleModes;
import lib.ui.widget.CheckableCardView;
import lib.ui.widget.LAutoFitGridLayoutManager;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

import com.guru.rummy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class PhotoPickerActivity extends BaseActivity {
    private LAutoFitGridLayoutManager gridLayoutManager;
    private LinearLayout buttonRow;
    private RecyclerView recyclerView;
    private ImageButton removeButton;
    private ImageButton selectMultiButton;
    private PhotoAdapter photoAdapter;
    /**
     * Shared callback passed to every adapter call that can add or remove items. It enables the
     * remove and select-all buttons only while the list is non-empty, then calls
     * updateActionState. It dereferences both buttons, so it must not run before onCreate assigns
     * them.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            boolean enabled = photoAdapter.getItemCount() > 0;
            removeButton.setEnabled(enabled);
            selectMultiButton.setEnabled(enabled);
            updateActionState();
        }
    };
    /**
     * Guards parseIntent so the launching intent's shared URIs are added only once, even though
     * onResume runs many times.
     */
    private boolean intentParsed = false;
    private AdBannerView bannerView;

    /**
     * Returns true, consuming the back press, when the grid holds any item; the dialog then
     * decides, and its callback finishes the activity. With an empty grid it returns false so the
     * normal back handling runs.
     */
    private boolean confirmDiscardSelection() {
        int count = getItemCount();
        if (count > 0) {
            AlertDialogs.showMenuDialog(this, getSubtitle(), false, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, getKeyPrefix());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the images sent with ACTION_SEND_MULTIPLE from EXTRA_STREAM; any other action, or a
     * missing extra, leaves the grid unchanged. The flag is set before the checks, so an intent
     * without images is still never examined again.
     */
    private void parseIntent() {
        if (intentParsed) {
            return;
        }
        intentParsed = true;
        Intent intent = getIntent();
        String action = intent.getAction();
        LogHelper.info(this, "parseIntent: action=" + action);
        if (action != null && Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                photoAdapter.addUris(this, uris, refreshRunnable);
            }
        }
    }

    private void removeSelected() {
        photoAdapter.removeSelectedItems(refreshRunnable);
    }

    /**
     * Selects every item when none is selected and clears all selections otherwise; toggleAll
     * changes only the flags, so the full rebind here is what updates the checkboxes.
     */
    private void toggleSelectAll() {
        photoAdapter.toggleAll();
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public List<MenuEntry> getMenuItems() {
        return NavMenu.getNavigationItems(this);
    }

    /**
     * Recomputes the cell size when screen metrics change. setItemSize returns true only for a new
     * size. The adapter is then set again so RecyclerView rebuilds its views, and new cells take
     * the new height from onCreateViewHolder; the drag helper is attached again to the same view.
     */
    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        int itemSize = computeColumnCount(this);
        gridLayoutManager.setItemWidth(itemSize);
        gridLayoutManager.requestLayout();
        if (photoAdapter != null) {
            photoAdapter.attachContext(this);
            if (photoAdapter.setItemSize(itemSize)) {
                recyclerView.setAdapter(photoAdapter);
                photoAdapter.attachToRecyclerView(recyclerView);
            }
        }
    }

    /**
     * These two read the adapter directly, unlike the null-guarded accessors below, so they are
     * meant for use between onCreate and onDestroy.
     */
    protected final int getSelectedCount() {
        return photoAdapter.countSelected();
    }

    protected final int getItemCount() {
        return photoAdapter.getItemCount();
    }

    /**
     * Returns a new list holding the same ImageSource objects, so changing the list leaves the
     * grid alone but changing an item's fields does not; after onDestroy it returns an empty list.
     */
    protected ArrayList<ImageSource> getItemsCopy() {
        if (photoAdapter != null) {
            return photoAdapter.getItemsCopy();
        } else {
            return new ArrayList<ImageSource>();
        }
    }

    /**
     * Tag of the first selected item in grid order, or null when nothing is selected or the
     * adapter is gone.
     */
    protected Object getSelectedValue() {
        return photoAdapter != null ? photoAdapter.getSelectedValue() : null;
    }

    protected boolean hasSelection() {
        return photoAdapter != null ? photoAdapter.hasSelection() : false;
    }

    /**
     * Rebinds every cell from the items' current selected flags; the flags themselves are not
     * changed here.
     */
    protected void clearSelection() {
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        return NavMenu.onNavigationItemClick(this, itemId);
    }

    /**
     * Turns drag reordering on or off; each cell's drag handle follows isDragEnabled at bind time,
     * so cells already bound keep their handle state until they are rebound.
     */
    public void applyOrientation(boolean isMulti) {
        photoAdapter.setDragEnabled(isMulti);
    }

    /**
     * With this on, added images are kept even if their path is already in the grid; with it off,
     * images whose path is already present are skipped.
     */
    protected void setMultiSelectMode(boolean isMulti) {
        if (photoAdapter != null) {
            photoAdapter.setMultiSelectEnabled(isMulti);
        }
    }

    /**
     * Request code 90 matches every picker launched from the button row. Results that yield at
     * least one URI go to the grid; every other result, such as one where getPickedUris returns
     * null or an empty list, goes to onPickerResult.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<Uri> uris = ImagePickerLauncher.getPickedUris(90, requestCode, resultCode, data, getKeyPrefix());
        if (uris != null && uris.size() > 0) {
            photoAdapter.addUris(this, uris, refreshRunnable);
        } else {
            onPickerResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back is swallowed while the grid has items so the confirmation dialog can decide whether to
     * leave.
     */
    @Override
    public void onBackPressed() {
        if (!confirmDiscardSelection()) {
            super.onBackPressed();
        }
    }

    /**
     * Builds the layout in order: grid, button row, subclass setup, then banner. The order
     * matters: refreshRunnable reads the remove and select buttons, so it runs only after they
     * exist and after onSetupViews, which lets updateActionState see the subclass's views.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int itemSize = computeColumnCount(this);
        ColorStateList tintColor = LocaleManager.getIconTintColor(this);
        LinearLayout rootLayout = createBaseLayout();

        setTitleText(getSubtitle());
        photoAdapter = new PhotoAdapter(this, itemSize, createItemStyler());
        gridLayoutManager = new LAutoFitGridLayoutManager(this, itemSize);

        recyclerView = ViewUtils.newFastScrollRecyclerView(this);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(photoAdapter);
        photoAdapter.attachToRecyclerView(recyclerView);

        // Height 0 with weight 1.0 gives the grid whatever space the root layout has left after
        // its other children.
        rootLayout.addView(recyclerView, new LinearLayout.LayoutParams(-1, 0, 1.0F));

        buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(buttonRow);

        // Launches a pick under request code 90, through the open-URI picker when SAF is enabled
        // or through the system picker otherwise; onActivityResult collects the result.
        ImageButton addGalleryButton = addImageButton(LocaleManager.getTintedDrawable(this, R.drawable.ic_gallery, tintColor));
        addGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.isSafEnabled()) {
                    ImagePickerLauncher.startOpenUriPicker(PhotoPickerActivity.this, 90, true, "ABS_GET_PHOTOS", getKeyPrefix());
                } else {
                    ImagePickerLauncher.startSystemPicker(PhotoPickerActivity.this, 90, true, "ABS_GET_PHOTOS", getKeyPrefix());
                }
            }
        });
        // The second add button depends on the scoped storage flag: it opens showPickerChooser
        // when the flag is set and the file browser when it is not. Both report back under request
        // code 90.
        if (FeatureFlags.scopedStorage) {
            ImageButton addMultiFileButton = addImageButton(LocaleManager.getTintedDrawable(this, R.drawable.ic_gallery_apps, tintColor));
            addMultiFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImagePickerLauncher.showPickerChooser(PhotoPickerActivity.this, 90, true, "ABS_GET_PHOTOS", getKeyPrefix());
                }
            });
        } else {
            ImageButton addMultiFileButton = addImageButton(LocaleManager.getTintedDrawable(this, R.drawable.ic_file_browser, tintColor));
            addMultiFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImagePickerLauncher.startFileBrowser2(PhotoPickerActivity.this, 90, "ABS_GET_PHOTOS", getKeyPrefix());
                }
            });
        }

        removeButton = addImageButton(LocaleManager.getTintedDrawable(this, R.drawable.ic_remove_outline, tintColor));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSelected();
            }
        });

        selectMultiButton = addImageButton(LocaleManager.getTintedDrawable(this, R.drawable.ic_select_multi, tintColor));
        selectMultiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelectAll();
            }
        });

        // Runs after all built-in buttons are in the row, so buttons the subclass adds through
        // addTextButton or addImageButton follow them.
        onSetupViews();
        // The grid is still empty here, so this disables remove and select-all and gives the
        // subclass its first updateActionState call.
        refreshRunnable.run();

        // Banner Ad View
        bannerView = new AdBannerView(this);
        // The banner is added last, after the button row.
        rootLayout.addView(bannerView, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Subclass views are released first, while the adapter still exists. The loader is then
     * cleared and the adapter dropped, after which the null-guarded accessors return empty
     * results.
     */
    @Override
    protected final void onDestroy() {
        onReleaseViews();

        if (photoAdapter != null) {
            photoAdapter.releaseLoader();
            photoAdapter = null;
        }
        bannerView.destroy();
        super.onDestroy();
    }

    /**
     * Reverse of onResume: the subclass hook, the loader trim and the banner pause all run before
     * super.onPause.
     */
    @Override
    protected final void onPause() {
        onPauseViews();

        if (photoAdapter != null) {
            photoAdapter.pauseLoading();
        }
        bannerView.pause();
        super.onPause();
    }

    /**
     * super runs first. Shared intent images are then added when isPermissionPending returns true,
     * the loader catches up and may rebind, and only then does the subclass resume.
     */
    @Override
    protected final void onResume() {
        super.onResume();
        applyFullScreen(AppSettings.isStatusBarShown());

        if (isPermissionPending()) {
            parseIntent();
        }
        if (photoAdapter != null) {
            photoAdapter.resumeLoading();
        }
        onResumeViews();

        // Banner Ad View
        bannerView.updateVisibility();
    }

    /**
     * Resets the loader on stop; the adapter keeps its items.
     */
    @Override
    protected final void onStop() {
        if (photoAdapter != null) {
            photoAdapter.stopLoading();
        }
        super.onStop();
    }

    /**
     * Returns the cell side in pixels: density divided by 3.2, capped and truncated to int, then
     * converted from dp. A density of 320 gives 100 dp, while 640 gives 200, which the cap reduces
     * to 160.
     */
    private int computeColumnCount(Context context) {
        // Item size in pixels, capped at 160
        float density = DisplayUtil.getDensity(context);
        int itemWidth = (int) Math.min(density / 3.2F, 160.0f);
        return LocaleManager.dpToPx(context, itemWidth);
    }

    /**
     * Adds a single-line text button to the action row. Every button gets weight 1, so all buttons
     * split the row equally.
     */
    protected Button addTextButton(String label) {
        Button button = ViewUtils.newCompatFrameView(this);
        button.setText(label);
        button.setSingleLine(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        params.weight = 1.0F;
        buttonRow.addView(button, params);
        return button;
    }

    // ==================== Abstract Methods ====================

    protected abstract String getKeyPrefix();

    /**
     * Used both as the title text and for the discard dialog shown on back.
     */
    protected abstract String getSubtitle();

    /**
     * Called through refreshRunnable after every add or remove that changes the list, and once at
     * the end of onCreate.
     */
    protected abstract void updateActionState();

    /**
     * Called in onCreate after the grid and built-in buttons exist and before the banner is added.
     */
    protected abstract void onSetupViews();

    /**
     * Called first in onDestroy, while the adapter and its items are still available.
     */
    protected abstract void onReleaseViews();

    /**
     * Called at the start of onPause, before the loader is trimmed.
     */
    protected abstract void onPauseViews();

    /**
     * Called at the end of onResume, after intent images are added and the loader has resumed.
     */
    protected abstract void onResumeViews();

    /**
     * Receives every activity result that produced no picked URIs.
     */
    protected abstract void onPickerResult(int requestCode, int resultCode, Intent data);

    /**
     * Reorders the items with a FileSortComparator built from the text and rebinds the grid; no
     * item is removed or hidden.
     */
    protected void setSearchText(String query) {
        if (photoAdapter != null) {
            photoAdapter.sortItems(query);
        }
    }

    /**
     * Removes every grid item whose path equals the path of an item in the given list. Matching is
     * by path only, so a different ImageSource with the same path also matches; the refresh runs
     * only when something was removed.
     */
    protected void setItems(ArrayList<ImageSource> items) {
        if (photoAdapter != null) {
            photoAdapter.removeItems(items, refreshRunnable);
        }
    }

    /**
     * The rule for allItems is the one in setItemValues. Cells are not rebound here, so labels
     * change on the next bind.
     */
    protected void setSelectedValue(boolean allItems, Object value) {
        if (photoAdapter != null) {
            photoAdapter.setItemValues(allItems, value);
        }
    }

    /**
     * With isRelative the degrees are added to each chosen item's stored rotation, otherwise they
     * replace it; the allItems rule matches setSelectedValue. Cells are not rebound here.
     */
    protected void setSelectedRotation(boolean allItems, int degrees, boolean isRelative) {
        if (photoAdapter != null) {
            photoAdapter.setItemRotations(allItems, degrees, isRelative);
        }
    }

    /**
     * Icon counterpart of addTextButton; callers keep the returned button to attach listeners or
     * change its enabled state.
     */
    protected ImageButton addImageButton(Drawable drawable) {
        ImageButton imageButton = ViewUtils.newPlainCompatViewH(this);
        imageButton.setImageDrawable(drawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        params.weight = 1.0F;
        buttonRow.addView(imageButton, params);
        return imageButton;
    }

    /**
     * Default returns null, which gives new items a null tag and hides every label.
     */
    protected ItemStyler createItemStyler() {
        return null;
    }

    /**
     * Supplies per-item label text and colors from an item's tag, plus the initial tag for newly
     * added items. A null or empty label hides the label view. As an inner class, subclasses need
     * an enclosing activity instance.
     */
    public abstract class ItemStyler {
        public abstract String getLabel(Object itemTag);

        public int getLabelColor(Object itemTag) {
            return 0xFF000000;
        }

        /**
         * Defaults are opaque black text on white with alpha 0xAA, so the thumbnail shows through
         * the label.
         */
        public int getBackgroundColor(Object itemTag) {
            return 0xAAFFFFFF;
        }

        public abstract Object getItemValue();
    }

    /**
     * Holds the ImageSource list behind the grid and changes it in place; methods that do not call
     * notify leave rebinding to the caller. A MediaThumbnailLoader sized to the cell loads
     * thumbnails by item path.
     */
    private static class PhotoAdapter extends TouchAwareAdapter<PhotoAdapter.PhotoViewHolder> {
        private final ArrayList<ImageSource> items = new ArrayList<>();
        private final MediaThumbnailLoader imageLoader;
        private final ItemStyler itemStyler;
        private boolean multiSelectEnabled = false;
        /**
         * Cell side in pixels; both the cell height and the loader size follow it.
         */
        private int itemSize;
        /**
         * Holds the value from ScaleModes.parseMode, which is passed to
         * RotatableImageView.setScaleType at bind time.
         */
        private int thumbnailSize;

        public PhotoAdapter(Context context, int size, ItemStyler itemStyler) {
            itemSize = size;
            thumbnailSize = ScaleModes.parseMode(AppSettings.getThumbnailScaleMode());
            imageLoader = new MediaThumbnailLoader(context, itemSize, itemSize);
            this.itemStyler = itemStyler;
        }

        public int countSelected() {
            int count = 0;
            for (ImageSource item : items) {
                if (item.selected) {
                    ++count;
                }
            }
            return count;
        }

        public Object getSelectedValue() {
            for (ImageSource item : items) {
                if (item.selected) {
                    return item.tag;
                }
            }
            return null;
        }

        public ArrayList<ImageSource> getItemsCopy() {
            ArrayList<ImageSource> copy = new ArrayList<>();
            copy.addAll(items);
            return copy;
        }

        public boolean hasSelection() {
            for (ImageSource item : items) {
                if (item.selected) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns true only when the size actually changed, after resizing the loader, telling the
         * caller that existing cells are stale.
         */
        public boolean setItemSize(int size) {
            if (size != itemSize) {
                itemSize = size;
                imageLoader.onSizeChanged(itemSize, itemSize);
                return true;
            }
            return false;
        }

        public void pauseLoading() {
            imageLoader.trimIfNeeded();
        }

        /**
         * A full rebind happens only when the loader reports a change or the stored scale mode
         * differs from the current setting; otherwise visible cells stay as they are.
         */
        public void resumeLoading() {
            imageLoader.refreshPending();
            boolean changed = imageLoader.consumeFlag();
            int newMode = ScaleModes.parseMode(AppSettings.getThumbnailScaleMode());
            if (newMode != thumbnailSize) {
                thumbnailSize = newMode;
                changed = true;
            }
            if (changed) {
                notifyDataSetChanged();
            }
        }

        public void stopLoading() {
            imageLoader.notifyReset();
        }

        /**
         * If any item is selected, all are cleared; otherwise all are selected. Three items with
         * one selected end with none selected, and an empty list is left as is. Nothing is rebound
         * here.
         */
        public void toggleAll() {
            boolean hasSelected = false;
            for (ImageSource item : items) {
                if (item.selected) {
                    hasSelected = true;
                    break;
                }
            }
            for (ImageSource item : items) {
                item.selected = !hasSelected;
            }
        }

        public void attachContext(Context context) {
            imageLoader.resizeCache(context);
        }

        public void setMultiSelectEnabled(boolean enabled) {
            multiSelectEnabled = enabled;
        }

        /**
         * Turns URIs into ImageSource entries and appends them. File URIs use their path. Content
         * URIs use a resolved absolute path when there is one, or else the URI string as the path,
         * with the URI kept on the entry. Null URIs, URIs without a scheme and other schemes are
         * skipped. Names are lowercased with LocaleManager's locale for searching.
         */
        private void insertUris(Context context, ArrayList<Uri> uris, Runnable runOnUi) {
            if (uris == null) {
                return;
            }

            Locale locale = LocaleManager.getLocale(context);
            ArrayList<ImageSource> newItems = new ArrayList<>();
            HashMap<String, Boolean> pathSet = new HashMap<>();

            for (Uri uri : uris) {
                String scheme = uri != null ? uri.getScheme() : null;
                if (scheme == null) {
                    continue;
                }

                if (scheme.equals("file")) {
                    // File scheme: extract path directly
                    String filePath = uri.getPath();
                    if (filePath != null) {
                        File file = new File(filePath);
                        String displayName = file.getName();
                        String searchQuery = displayName.toLowerCase(locale);
                        long dateModified = file.lastModified();

                        ImageSource imageSource = new ImageSource(filePath, displayName, searchQuery, dateModified, null,
                                itemStyler != null ? itemStyler.getItemValue() : null);
                        newItems.add(imageSource);
                        pathSet.put(filePath, Boolean.TRUE);
                    }
                } else if (scheme.equals("content")) {
                    // Content scheme: try to resolve to real path first
                    String resolvedPath = StorageUtils.getPathFromUri(context, uri);
                    if (resolvedPath != null && resolvedPath.startsWith("/")) {
                        File file = new File(resolvedPath);
                        String displayName = file.getName();
                        String searchQuery = displayName.toLowerCase(locale);
                        long dateModified = file.lastModified();

                        ImageSource imageSource = new ImageSource(resolvedPath, displayName, searchQuery, dateModified, null,
                                itemStyler != null ? itemStyler.getItemValue() : null);
                        newItems.add(imageSource);
                        pathSet.put(resolvedPath, Boolean.TRUE);
                    } else {
                        // Fall back to URI-based loading for unresolvable content URIs
                        String uriString = uri.toString();
                        if (uriString != null) {
                            String displayName = StorageUtils.getDisplayName(context, uri);
                            String searchQuery = displayName.toLowerCase(locale);
                            long dateModified = StorageUtils.getDateModified(context, uri);

                            ImageSource imageSource = new ImageSource(uriString, displayName, searchQuery, dateModified, uri,
                                    itemStyler != null ? itemStyler.getItemValue() : null);
                            newItems.add(imageSource);
                            pathSet.put(uriString, Boolean.TRUE);
                        }
                    }
                }
            }

            // Without multi-select, pathSet is reduced to paths not yet in the grid. Example: the
            // grid holds a and the pick is a and b; pathSet {a, b} loses a, so only b is added.
            // Repeats within one pick stay in the set, so both copies of a new path are added.
            int addedCount = 0;
            if (multiSelectEnabled) {
                // Add every new item
                items.addAll(newItems);
                addedCount += newItems.size();
            } else {
                // Add only new items whose path is not already in the list
                for (ImageSource item : items) {
                    pathSet.remove(item.path);
                }
                for (ImageSource item : newItems) {
                    if (pathSet.containsKey(item.path)) {
                        items.add(item);
                        ++addedCount;
                    }
                }
            }

            newItems.clear();
            // When every URI was skipped or already present, neither the notify nor the refresh
            // callback runs.
            if (addedCount > 0) {
                notifyDataSetChanged();
                runOnUi.run();
            }
        }

        /**
         * Without the scoped storage flag, or when no URI is an external document URI, the URIs
         * are inserted at once. Otherwise storage permission is checked first; if it must be
         * requested, insertion runs in the callback whether or not permission was granted. On that
         * path, context must be a BaseActivity and uris must not be null.
         */
        public void addUris(final Context context, final ArrayList<Uri> uris, final Runnable runOnUi) {
            if (!FeatureFlags.scopedStorage) {
                insertUris(context, uris, runOnUi);
                return;
            }
            boolean allReal = true;
            for (Uri uri : uris) {
                if (StorageHelper.isExternalDocumentUri(uri)) {
                    allReal = false;
                    break;
                }
            }
            if (allReal) {
                insertUris(context, uris, runOnUi);
                return;
            }
            BaseActivity activity = (BaseActivity) context;
            if (StorageHelper.hasStoragePermission(activity)) {
                insertUris(context, uris, runOnUi);
            } else {
                StorageHelper.requestStoragePermission(activity, new StorageHelper.PermissionResultListener() {
                    @Override
                    public void onResult(boolean granted) {
                        insertUris(context, uris, runOnUi);
                    }
                });
            }
        }

        protected void releaseLoader() {
            imageLoader.clearAll();
        }

        /**
         * Walks from the end so that removing an element never shifts an index still to be
         * visited.
         */
        public void removeSelectedItems(Runnable runOnUi) {
            int removedCount = 0;
            for (int i = items.size() - 1; i >= 0; --i) {
                if (items.get(i).selected) {
                    items.remove(i);
                    ++removedCount;
                }
            }
            if (removedCount > 0) {
                notifyDataSetChanged();
                runOnUi.run();
            }
        }

        /**
         * Builds a path set from the given items, then removes matching grid items, walking
         * backward for the same reason as removeSelectedItems.
         */
        public void removeItems(ArrayList<ImageSource> itemsToRemove, Runnable runOnUi) {
            HashMap<String, Boolean> pathSet = new HashMap<>();
            for (ImageSource item : itemsToRemove) {
                pathSet.put(item.path, Boolean.TRUE);
            }
            int removedCount = 0;
            for (int i = items.size() - 1; i >= 0; --i) {
                if (pathSet.containsKey(items.get(i).path)) {
                    items.remove(i);
                    ++removedCount;
                }
            }
            if (removedCount > 0) {
                notifyDataSetChanged();
                runOnUi.run();
            }
        }

        /**
         * When allItems is true, only selected items get the value; when false, every item does.
         * Nothing is rebound here.
         */
        public void setItemValues(boolean allItems, Object value) {
            if (allItems) {
                for (ImageSource item : items) {
                    if (item.selected) {
                        item.tag = value;
                    }
                }
            } else {
                for (ImageSource item : items) {
                    item.tag = value;
                }
            }
        }

        /**
         * The position field holds degrees. Example: a relative 90 on an item at 270 gives 360,
         * which RotatableImageView draws with no turn.
         */
        public void setItemRotations(boolean allItems, int rotation, boolean isRelative) {
            if (allItems) {
                for (ImageSource item : items) {
                    if (item.selected) {
                        if (isRelative) {
                            item.position += rotation;
                        } else {
                            item.position = rotation;
                        }
                    }
                }
            } else {
                for (ImageSource item : items) {
                    if (isRelative) {
                        item.position += rotation;
                    } else {
                        item.position = rotation;
                    }
                }
            }
        }

        public void sortItems(String query) {
            Collections.sort(items, new FileSortComparator(query));
            notifyDataSetChanged();
        }

        /**
         * Binds one cell: the checkbox from the selected flag, the thumbnail's quarter-turn
         * rotation and scale mode, image loading by path (which may be a content URI string), and
         * the tag label, shown only when the styler returns non-empty text.
         */
        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            ImageSource imageSource = items.get(position);
            holder.checkBox.setChecked(imageSource.selected);
            holder.thumbnailView.setRotation(imageSource.position);
            holder.thumbnailView.setScaleType(thumbnailSize);
            imageLoader.load(imageSource.path, holder.thumbnailView);
            holder.nameView.setText(imageSource.title);

            ImageView handleView = holder.handleView;
            handleView.setVisibility(isDragEnabled() ? View.VISIBLE : View.GONE);

            if (itemStyler != null) {
                String labelText = itemStyler.getLabel(imageSource.tag);
                if (labelText != null && labelText.length() > 0) {
                    TextView labelView = holder.labelView;
                    labelView.setText(labelText);
                    labelView.setTextColor(itemStyler.getLabelColor(imageSource.tag));
                    labelView.setBackgroundColor(itemStyler.getBackgroundColor(imageSource.tag));
                    labelView.setVisibility(View.VISIBLE);
                } else {
                    holder.labelView.setVisibility(View.GONE);
                }
            } else {
                holder.labelView.setVisibility(View.GONE);
            }
        }

        /**
         * Builds a cell in code: a checkable card of height itemSize holding the thumbnail, a
         * title, a drag handle of at least 42 dp as header, and a label with 2 dp padding. Because
         * the height is fixed here, a size change needs new cells.
         */
        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            CheckableCardView checkableView = new CheckableCardView(context);
            checkableView.setBackgroundResource(R.drawable.widget_item_bg);
            checkableView.setLayoutParams(new RecyclerView.LayoutParams(-1, itemSize));

            RotatableImageView thumbnailView = new RotatableImageView(context);
            checkableView.addContentView(thumbnailView);

            TextView nameView = checkableView.createTitleView();

            ImageView handleView = ViewUtils.newPlainCompatViewI(context);
            handleView.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_dnd_handle_bg));
            handleView.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_move_handle));
            handleView.setScaleType(ImageView.ScaleType.CENTER);
            int handleSize = LocaleManager.dpToPx(context, 42);
            handleView.setMinimumWidth(handleSize);
            handleView.setMinimumHeight(handleSize);
            checkableView.setHeaderView(handleView);

            int padding = LocaleManager.dpToPx(context, 2);
            TextView labelView = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
            labelView.setPadding(padding, padding, padding, padding);
            checkableView.addContentView(labelView);

            PhotoViewHolder viewHolder = new PhotoViewHolder(checkableView, thumbnailView, nameView, handleView, labelView);
            bindListeners(viewHolder, true, false, handleView);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Toggles the card, then copies its state into the item so the selection survives
         * rebinding and is seen by countSelected and removeSelectedItems.
         */
        @Override
        public void onItemClick(int position, PhotoViewHolder holder) {
            holder.checkBox.toggle();
            items.get(position).selected = holder.checkBox.isChecked();
        }

        /**
         * Moves one item by swapping neighbours step by step, which shifts the items in between by
         * one place. Moving from 1 to 4 swaps (1,2), (2,3), (3,4): the item ends at 4, and the
         * former items at 2, 3 and 4 move to 1, 2 and 3. Every move is accepted.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; ++i) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; --i) {
                    Collections.swap(items, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        public static class PhotoViewHolder extends TouchAwareAdapter.ItemViewHolder {
            public final CheckableCardView checkBox;
            public final RotatableImageView thumbnailView;
            public final TextView nameView;
            public final ImageView handleView;
            public final TextView labelView;

            public PhotoViewHolder(CheckableCardView checkBox, RotatableImageView thumbnailView, TextView nameView, ImageView handleView, TextView labelView) {
                super(checkBox);
                this.checkBox = checkBox;
                this.thumbnailView = thumbnailView;
                this.nameView = nameView;
                this.handleView = handleView;
                this.labelView = labelView;
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundResource(R.drawable.widget_item_bg);
                ImageView handleView = this.handleView;
                handleView.setBackgroundColor(LocaleManager.getColorCompat(handleView.getContext(), R.color.common_dnd_handle_bg));
            }

            /**
             * Replaces the card and handle backgrounds with one highlight color; onItemClear
             * restores the card drawable and handle color set in onCreateViewHolder.
             */
            @Override
            public void onItemSelected() {
                int bgColor = LocaleManager.getColorCompat(itemView.getContext(), R.color.common_dnd_bg);
                itemView.setBackgroundColor(bgColor);
                handleView.setBackgroundColor(bgColor);
            }
        }
    }

    /**
     * Image view that draws its drawable itself, centred, turned in quarter turns and scaled by
     * its own mode. The int overloads of setRotation and setScaleType do not change View's
     * rotation property or ImageView's scale type.
     */
    private static class RotatableImageView extends androidx.appcompat.widget.AppCompatImageView {
        /**
         * Quarter turns, 0 to 3.
         */
        private int rotation = 0;
        /**
         * 0 fits the image inside the view, 2 stretches each axis separately, and any other value
         * fills the view; the starting value 1 fills.
         */
        private int scaleType = 1;

        public RotatableImageView(Context context) {
            super(context);
        }

        /**
         * Reduces degrees to quarter turns, dropping any partial turn. For negatives, Java
         * division truncates toward zero: -450 becomes -450 - (-360) + 360 = 270, or 3 turns, and
         * -360 becomes 360, or 0 turns. 100 degrees gives 1 turn. It redraws only on change.
         */
        public final void setRotation(int degrees) {
            if (degrees < 0) {
                degrees = degrees - degrees / 360 * 360 + 360;
            }
            int normalized = (degrees % 360) / 90;
            if (normalized != rotation) {
                rotation = normalized;
                postInvalidate();
            }
        }

        public final void setScaleType(int type) {
            if (type != scaleType) {
                scaleType = type;
                postInvalidate();
            }
        }

        /**
         * super.onDraw is not called, so ImageView's own matrix and scale type play no part.
         * Nothing is drawn when there is no drawable or its intrinsic size is not positive.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            Drawable drawable = super.getDrawable();
            if (drawable == null) {
                return;
            }

            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                return;
            }

            drawable.setBounds(0, 0, drawableWidth, drawableHeight);
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            // For one or three quarter turns, the view's sides are swapped so the scales are
            // computed against the box the turned image must fill.
            if (rotation == 1 || rotation == 3) {
                int temp = viewWidth;
                viewWidth = viewHeight;
                viewHeight = temp;
            }

            // Example: a 200×100 view and a 400×400 drawable give scales 0.5 and 0.25. Mode 0 uses
            // 0.25 and draws 100×100, mode 2 draws 200×100, and other modes use 0.5 and draw
            // 200×200, extending past the view.
            float scaleX = (float) viewWidth / drawableWidth;
            float scaleY = (float) viewHeight / drawableHeight;
            if (scaleType == 0) {
                scaleX = scaleY = (scaleX > scaleY) ? scaleY : scaleX;
            } else if (scaleType != 2) {
                scaleX = scaleY = (scaleX < scaleY) ? scaleY : scaleX;
            }

            // Canvas operations apply to the drawable in reverse order: its centre moves to the
            // origin, then it is scaled, turned, and moved to the view's centre.
            canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);
            if (rotation != 0) {
                canvas.rotate(rotation * 90);
            }
            canvas.scale(scaleX, scaleY);
            canvas.translate(-drawableWidth * 0.5f, -drawableHeight * 0.5f);
            drawable.draw(canvas);
        }
    }
}
