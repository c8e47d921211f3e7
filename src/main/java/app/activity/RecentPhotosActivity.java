/*
 * Lists recently edited photos from PhotoRegistry in a RecyclerView, with a toolbar for reloading
 * or clearing them and an ad banner at the bottom. The list is shown only when
 * BitmapHolder.isPersistMode reports true for the undo setting; otherwise applyOrientation shows
 * an empty view that links to SettingsActivity and disables both toolbar buttons. Loading goes
 * through a LoadingDialog: its worker refills the shared photos list, and the OnCancelListener set
 * on the dialog builds a new adapter from that list. Tapping a row opens PhotoViewActivity and
 * sets openingPhoto, so the next resume forces a reload; other resumes load only once.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdBannerView;
import core.editor.PhotoRegistry;
import app.editor.ThumbnailCache;
import app.filesaver.SizeFormatter;
import app.res.LocaleManager;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.ScaleModes;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;
import app.activity.imageoptions.AlertDialogs;

public class RecentPhotosActivity extends BaseActivity {
    /**
     * Set true as soon as a load starts; after that, a call with loadNow false does not load
     * again.
     */
    private boolean loaded = false;
    private LinearLayout emptyView;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first load's dialog callback builds it, which is why every lifecycle
     * method checks it for null.
     */
    private RecentPhotosAdapter adapter = null;
    private AdBannerView adView;
    /**
     * Filled by the dialog worker and read when a new adapter is built. The adapter copies it in
     * its constructor, so a later clear() here does not change the rows on screen until the next
     * adapter replaces them.
     */
    private ArrayList<PhotoRegistry.PhotoItem> photos = new ArrayList<>();
    /**
     * Set when a row is tapped; onResume reads it and resets it, so only the first resume after
     * opening a photo forces a reload.
     */
    private boolean openingPhoto = false;
    private RecentToolbar toolbar;

    /**
     * An ActionToolbar with two extra icon buttons, delete and refresh, whose clicks go to a
     * single ToolbarListener.
     */
    private static class RecentToolbar extends ActionToolbar {
    private ImageButton deleteButton;
    private ImageButton refreshButton;
    public interface ToolbarListener {
    void onRefresh();
    void onDelete();
    }
        private ToolbarListener listener;
    public RecentToolbar(Context context) {
            super(context);
    }

    @Override
    protected void applyButtonSizes() {
            // Requires both buttons to exist, that is, initExtraViews must already have run; both
            // then get the toolbar's minimum button width.
            super.applyButtonSizes();
        int minButtonWidth = getMinButtonWidth();
        deleteButton.setMinimumWidth(minButtonWidth);
        refreshButton.setMinimumWidth(minButtonWidth);
    }
    @Override
        protected void initExtraViews(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ColorStateList tintColor = LocaleManager.getIconTintColor(context);

        deleteButton = ViewUtils.newPlainCompatViewH(context);
        deleteButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_delete, tintColor));
        deleteButton.setBackgroundResource(R.drawable.widget_control_bg);
        // Delete starts disabled and is enabled only by applyOrientation once a loaded list is
        // non-empty.
        deleteButton.setEnabled(false);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    // Clicks before setListener is called, or after it is given null, are ignored.
                    if (listener != null) {
                        listener.onDelete();
                    }
                }
            });
        addView(deleteButton, params);

        refreshButton = ViewUtils.newPlainCompatViewH(context);
        refreshButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_refresh, tintColor));
        refreshButton.setBackgroundResource(R.drawable.widget_control_bg);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
            });
        addView(refreshButton, params);
    }
    public void setListener(ToolbarListener listener) {
            this.listener = listener;
    }
    public void setDeleteEnabled(boolean enabled) {
            deleteButton.setEnabled(enabled);
    }
    public void setRefreshEnabled(boolean enabled) {
            refreshButton.setEnabled(enabled);
    }
    }

    /**
     * Opens the editor with ACTION_VIEW and the photo's URI as data; PhotoViewActivity.parseIntent
     * reads that URI through its fallback branch.
     */
    private RecentPhotosAdapter.ItemClickListener itemClickListener = new RecentPhotosAdapter.ItemClickListener() {
        @Override
        public void onPhotoClick(PhotoRegistry.PhotoItem photo) {
            // Set before startActivity, so the resume that follows the return from the editor
            // reloads the list.
            openingPhoto = true;
            Intent intent = new Intent(RecentPhotosActivity.this, PhotoViewActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(photo.uri);
            startActivity(intent);
        }
    };

    // Asks for confirmation, then clears all recent photos and reloads the list.
    private void confirmClearAll() {
        // The Runnable runs only on confirmation. It clears the registry on the LoadingDialog's
        // worker, and the dialog's cancel listener then calls applyOrientation(true), which
        // bypasses the loaded flag and reloads the now-emptied list.
        AlertDialogs.showConfirmDialog(this, LocaleManager.getString2(this, 265), LocaleManager.getString2(this, 264), LocaleManager.getString2(this, 47), null, new Runnable() {
            @Override
            public void run() {
                LoadingDialog loadDialog = new LoadingDialog(RecentPhotosActivity.this);
                loadDialog.setCancelListener(new LoadingDialog.OnCancelListener() {
                    @Override
                    public void onCancel(LoadingDialog dialog) {
                        applyOrientation(true);
                    }
                });
                loadDialog.runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        PhotoRegistry.getInstance().clearAll(RecentPhotosActivity.this);
                    }
                });
            }
        }, "Recent.DeleteAll");
    }

    /**
     * Chooses between the list and the empty view, sets the toolbar buttons to match, and starts a
     * load when loadNow is true or nothing has been loaded yet.
     */
    private void applyOrientation(boolean loadNow) {
        // Persist mode depends on the undo setting; when it is off there is nothing to list and no
        // load is started.
        boolean persist = BitmapHolder.isPersistMode(AppSettings.getUndoEnabled());
        if (!persist) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            toolbar.setDeleteEnabled(false);
            toolbar.setRefreshEnabled(false);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        // Uses the count from the previous load, so right after a reload starts the button still
        // reflects the old list until the dialog callback updates it.
        toolbar.setDeleteEnabled(photos.size() > 0);
        toolbar.setRefreshEnabled(true);

        // Worked case: on the first resume loaded is false, so a load runs; on a plain later
        // resume loadNow is false and loaded is true, so it returns here; after returning from the
        // editor loadNow is true and the list reloads.
        if (!loadNow) {
            if (loaded) {
                return;
            }
        }
        loaded = true;
        LoadingDialog loadingDialog = new LoadingDialog(RecentPhotosActivity.this);
        loadingDialog.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                // A new adapter is built from the refreshed list on every load, which also picks
                // up the current thumbnail scale mode.
                adapter = new RecentPhotosAdapter(RecentPhotosActivity.this, photos);
                adapter.setListener(itemClickListener);
                recyclerView.setAdapter(adapter);

                toolbar.setDeleteEnabled(photos.size() > 0);
                toolbar.setRefreshEnabled(true);
            }
        });

        loadingDialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                // The worker clears the list before refilling it, so entries that are no longer in
                // the registry disappear.
                photos.clear();
                photos.addAll(PhotoRegistry.getInstance().loadRecent(RecentPhotosActivity.this));
            }
        });
    }

    @Override
    public List<MenuEntry> getMenuItems() {
        return NavMenu.getNavigationItems(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout mainLayout = createBaseLayout();

        toolbar = new RecentToolbar(this);
        toolbar.setListener(new RecentToolbar.ToolbarListener() {
            @Override
            public void onRefresh() {
                applyOrientation(true);
            }
            @Override
            public void onDelete() {
                confirmClearAll();
            }
        });
        toolbar.setTitleText(LocaleManager.getString2(this, 209));
        setTitleCenterView(toolbar);

        // Height 0 with weight 1; both the list and the empty view get the same params, and only
        // one is visible at a time, so the visible one fills the space above the banner.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        recyclerView = ViewUtils.newVerticalRecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mainLayout.addView(recyclerView, params);

        emptyView = new LinearLayout(this);
        emptyView.setOrientation(LinearLayout.VERTICAL);
        emptyView.setGravity(Gravity.CENTER);

        mainLayout.addView(emptyView, params);
        TextView descTextView = ViewUtils.newStartAlignedTextView(this);
        descTextView.setText(LocaleManager.getString2(this, 263));
        emptyView.addView(descTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Shown only in the empty view and opens SettingsActivity.
        Button settingsButton = ViewUtils.newCompatFrameView(this);
        settingsButton.setBackgroundResource(R.drawable.widget_button_bg_borderless);
        settingsButton.setText(LocaleManager.getString2(this, 668));
        settingsButton.setTextColor(LocaleManager.getDialogStyleFromAttr(this, R.attr.colorAccent));

        ViewUtils.setUnderline(settingsButton, true);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecentPhotosActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        settingsParams.topMargin = LocaleManager.dpToPx(this, 16);
        emptyView.addView(settingsButton, settingsParams);

        // The empty view stays hidden until applyOrientation finds persist mode off.
        emptyView.setVisibility(View.GONE);
        // Added last, so the banner sits below the weighted list or empty view.
        adView = new AdBannerView(this);
        int adMatchParent = -1;
        int adWrapContent = -2;
        mainLayout.addView(adView, new LinearLayout.LayoutParams(adMatchParent, adWrapContent));
    }

    @Override
    protected void onDestroy() {
        // Releases the thumbnail loader and drops the adapter before the banner is destroyed.
        if (adapter != null) {
            adapter.releaseLoader();
            adapter = null;
        }
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adapter != null) {
            adapter.pauseLoader();
        }
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullScreen(AppSettings.isStatusBarShown());
        // The recent-photo limit is pushed to the registry before any load this resume might
        // start.
        PhotoRegistry.getInstance().setRecentMax(AppSettings.getRecentMax());
        adView.updateVisibility();

        // The thumbnail loader resumes even when the permission check below returns early.
        if (adapter != null) {
            adapter.resumeLoader();
        }
        // No list work happens until isPermissionPending() returns true.
        if (!isPermissionPending()) {
            return;
        }
        // Reads and clears the flag together, so only one resume per photo tap forces a reload.
        boolean loadNow = openingPhoto;
        openingPhoto = false;
        applyOrientation(loadNow);
    }

    @Override
    protected void onStop() {
        if (adapter != null) {
            adapter.stopLoader();
        }
        super.onStop();
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        return NavMenu.onNavigationItemClick(this, id);
    }

    /**
     * Shows one row per recent photo, with a thumbnail and four text fields, and reports taps to
     * an ItemClickListener.
     */
    private static class RecentPhotosAdapter extends TouchAwareAdapter<RecentPhotosAdapter.PhotoViewHolder> {
        private final SizeFormatter sizeFormatter;

        public static class PhotoViewHolder extends TouchAwareAdapter.ItemViewHolder {
            public final TextView dateText;
            public final TextView dimensionText;
            public final ImageView thumbnail;
            public final TextView titleText;
            public final TextView sizeText;
            public PhotoViewHolder(View itemView, ImageView thumbnail, TextView title, TextView size, TextView dimension, TextView date) {
                super(itemView);
                this.thumbnail = thumbnail;
                this.titleText = title;
                this.sizeText = size;
                this.dimensionText = dimension;
                this.dateText = date;
            }
        }

        public interface ItemClickListener {
            void onPhotoClick(PhotoRegistry.PhotoItem photoItem);
        }

        private final ThumbnailCache thumbnailLoader;
        private final ArrayList<PhotoRegistry.PhotoItem> photos = new ArrayList<>();

        private ItemClickListener itemListener;
        private ImageView.ScaleType scaleType;
        public RecentPhotosAdapter(Context context, ArrayList<PhotoRegistry.PhotoItem> photos) {
            // The scale type is captured at construction; resumeLoader compares the current
            // setting against it to detect changes.
            this.scaleType = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());
            this.photos.addAll(photos);
            this.thumbnailLoader = new ThumbnailCache(context);
            this.sizeFormatter = new SizeFormatter(context);
        }

        public void releaseLoader() {
            thumbnailLoader.clearAll();
        }

        public void pauseLoader() {
            thumbnailLoader.trimIfNeeded();
        }

        /**
         * A full rebind happens when the cache's consumeFlag() returns true or the thumbnail scale
         * setting has changed since construction or the last check.
         */
        public void resumeLoader() {
            thumbnailLoader.refreshPending();
            boolean shouldRefresh = thumbnailLoader.consumeFlag();
            ImageView.ScaleType currentScaleType = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());
            if (currentScaleType != this.scaleType) {
                this.scaleType = currentScaleType;
                shouldRefresh = true;
            }
            if (shouldRefresh) {
                notifyDataSetChanged();
            }
        }

        public void stopLoader() {
            thumbnailLoader.notifyReset();
        }

        public void setListener(ItemClickListener listener) {
            this.itemListener = listener;
        }


        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            PhotoRegistry.PhotoItem item = photos.get(position);
            // A null entry leaves a recycled holder showing whatever it last displayed.
            if (item == null) {
                return;
            }

            // The scale type is set before the load so the thumbnail is drawn with the current
            // mode.
            holder.thumbnail.setScaleType(scaleType);
            thumbnailLoader.load(item.path, holder.thumbnail);
            holder.titleText.setText(item.name);
            // One formatter is shared by all rows.
            holder.sizeText.setText(sizeFormatter.formatBytes(item.size, true));

            // For example, a 1920 by 1080 photo shows "1920 x 1080".
            String dimensionText = item.width + " x " + item.height;
            holder.dimensionText.setText(dimensionText);
            holder.dateText.setText(item.date);
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            rowLayout.setBackgroundResource(R.drawable.widget_item_bg);

            int padding = LocaleManager.dpToPx(context, 4);
            rowLayout.setPadding(padding, padding, padding, padding);
            rowLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            ImageView thumbView = ViewUtils.newPlainCompatViewI(context);
            int thumbWidth = LocaleManager.getDimensionSize(context, R.dimen.file_browser_row_thumbnail_width);
            int thumbHeight = LocaleManager.getDimensionSize(context, R.dimen.file_browser_row_thumbnail_height);
            rowLayout.addView(thumbView, new LinearLayout.LayoutParams(thumbWidth, thumbHeight));

            LinearLayout textLayout = new LinearLayout(context);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            textLayout.setPadding(padding, 0, padding, 0);
            rowLayout.addView(textLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // rowParams splits the text column's height equally between the two lines; cellParams
            // lets the title and the date take whatever width the wrap-sized fields leave.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

            LinearLayout topRow = new LinearLayout(context);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            textLayout.addView(topRow, rowParams);

            TextView titleText = ViewUtils.newGravityTextView(context, Gravity.START | Gravity.CENTER_VERTICAL);
            titleText.setSingleLine(true);
            titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            topRow.addView(titleText, cellParams);

            TextView sizeText = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
            sizeText.setSingleLine(true);
            sizeText.setPaddingRelative(padding, 0, 0, 0);
            topRow.addView(sizeText, wrapParams);

            LinearLayout bottomRow = new LinearLayout(context);
            bottomRow.setOrientation(LinearLayout.HORIZONTAL);
            textLayout.addView(bottomRow, rowParams);

            TextView dimensionText = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
            dimensionText.setSingleLine(true);
            dimensionText.setPaddingRelative(0, 0, padding, 0);
            bottomRow.addView(dimensionText, wrapParams);

            TextView dateText = ViewUtils.newGravityTextView(context, Gravity.END | Gravity.CENTER_VERTICAL);
            dateText.setSingleLine(true);
            bottomRow.addView(dateText, cellParams);

            PhotoViewHolder viewHolder = new PhotoViewHolder(rowLayout, thumbView, titleText, sizeText, dimensionText, dateText);
            bindListeners(viewHolder, true, false, null);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        @Override
        public void onItemClick(int index, PhotoViewHolder holder) {
            // The listener is read into a local before the null check. Any exception from the tap,
            // including an out-of-range index or a failing startActivity, is printed instead of
            // being thrown.
            ItemClickListener listener = this.itemListener;
            if (listener != null) {
                try {
                    listener.onPhotoClick(photos.get(index));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
