/*
 * Builds and runs the home screen: a two-page pager holding a grid of action buttons and a media
 * picker gallery, a title bar that switches between the pages, an optional navigation drawer, a
 * bottom ad banner and an exit interstitial. setupContent, called once from onCreate, creates
 * these views, and it must finish before the lifecycle callbacks run, because they all dereference
 * titleBar, adBanner and the gallery. Grid buttons, the title-bar popup and activity results all
 * end in openMenuItem or in openPhoto or openPhotos, which pause the gallery and start
 * PhotoViewActivity. The selected album key and the camera state survive recreation through the
 * saved instance state. The active tab and the gallery sort order persist in SettingsStore.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdBannerView;
import app.ads.InterstitialAd;
import app.activity.imageoptions.AppLinks;
import app.activity.imageoptions.CellGrid;
import app.application.ConsentDialog;
import app.billing.BillingActivity;
import app.config.BuildFlavor;
import app.filesaver.Template;
import app.res.LocaleManager;
import base.settings.SettingsStore;
import app.storage.DisplayUtil;
import app.storage.FeatureFlags;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lib.ui.widget.LPageLayout;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

/**
 * Acts as its own listener: the exit interstitial reports closing to onAdClosed, and the consent
 * dialog reports its outcome to onResult.
 */
public class MainActivity extends BillingActivity implements InterstitialAd.CloseListener,
        ConsentDialog.ConsentCallback {

    /**
     * Custom title view that also keeps the pager and gallery references once bindGallery has run;
     * its gallery methods need bindGallery to have run first.
     */
    private TitleBarView titleBar;
    private CellGrid albumGrid;
    private MediaPickerView galleryView;
    private AdBannerView adBanner;
    private InterstitialAd exitInterstitial;
    private ConsentDialog consentDialog;

    /**
     * Album filter reported by the gallery through onFilterChanged and handed back through
     * getSelectedBucket. It is restored from the "AlbumKey" state entry, which yields null when
     * the key is absent.
     */
    private String albumKey = "";
    /**
     * Holds the pending capture target between launchCamera and consumeUri. Its state goes into
     * the saved instance state alongside albumKey.
     */
    private CameraHelper cameraHelper = new CameraHelper();
    /**
     * Set once the exit interstitial has been shown, so the next back press goes straight to the
     * default handling.
     */
    private boolean exitRequested = false;
    /**
     * Created when the interstitial closes, and closed by the back press that follows
     * exitRequested.
     */
    private SplashOverlay splashOverlay = null;
    /**
     * Starts at -1 so the first applyLayoutMode call always applies the sizes. Later calls resize
     * only when the screen mode changes.
     */
    private int lastLayoutMode = -1;

    /**
     * Guards requestConsent so the dialog is shown at most once per activity instance, even
     * though onResume calls it on every resume while the permission is pending.
     */
    private boolean consentRequested = false;

    private void requestConsent() {
        if (consentRequested) {
            return;
        }
        consentRequested = true;
        // Passes this activity both as the host and as the ConsentCallback, so the outcome comes
        // back through onResult.
        consentDialog.request(this, this);
    }

    /**
     * Resizes only when DisplayUtil reports a different layout mode. On every call, even when the
     * mode is unchanged, it still refreshes the title bar and rearranges the grid cells for the
     * current orientation.
     */
    private void applyLayoutMode() {
        int newMode = DisplayUtil.getLayoutMode(this);
        if (newMode != lastLayoutMode) {
            lastLayoutMode = newMode;

            int btnWidth = LocaleManager.getDimensionSize(this, R.dimen.icon_button_width);
            int btnHeight = LocaleManager.getDimensionSize(this, R.dimen.icon_button_height);

            // Each grid cell wraps an inflated icon_button whose image_view gets the icon button
            // size for the new mode. Layout params are reassigned only when a dimension actually
            // differs, since setLayoutParams requests a new layout.
            View[] cells = albumGrid.getViews();
            for (View cell : cells) {
                View img = cell.findViewById(R.id.image_view);
                if (img != null) {
                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                    if (lp != null && (lp.width != btnWidth || lp.height != btnHeight)) {
                        lp.width = btnWidth;
                        lp.height = btnHeight;
                        img.setLayoutParams(lp);
                    }
                }
            }

            // The drawer view comes from the inflated base_drawer_layout, so this depends on
            // setupContent having set the content view first.
            int drawerW = LocaleManager.getDimensionSize(this, R.dimen.widget_drawer_width);
            LinearLayout drawerView = (LinearLayout) findViewById(R.id.base_drawer_view);
            ViewGroup.LayoutParams lp = drawerView.getLayoutParams();
            if (lp != null && lp.width != drawerW) {
                lp.width = drawerW;
                drawerView.setLayoutParams(lp);
            }
        }

        titleBar.refreshLayout();

        boolean portrait = isPortrait();
        albumGrid.arrangeCells(portrait);
    }

    /**
     * Dispatches a menu id shared by the grid buttons and the popup: 0 picker, 1 picker chooser, 2
     * camera, 3 FileBrowserActivity, 4 create dialog, 5 BatchActivity, 6 RecentPhotosActivity, 7
     * ToolActivity, 8 gallery sort menu; any other id does nothing. Picker launches use request
     * code 1000 and the camera uses 1010, which onActivityResult matches against.
     */
    private void openMenuItem(int item) {
        if (item == 0) {
            // With scopedStorage the first entry opens the URI-based picker, otherwise the system
            // picker. Both pass the same tag "@MAIN_GET_PHOTOS" and source "Main".
            if (FeatureFlags.scopedStorage) {
                ImagePickerLauncher.startOpenUriPicker(this, 1000, true,
                        "@MAIN_GET_PHOTOS", "Main");
            } else {
                ImagePickerLauncher.startSystemPicker(this, 1000, true,
                        "@MAIN_GET_PHOTOS", "Main");
            }
        } else if (item == 1) {
            ImagePickerLauncher.showPickerChooser(this, 1000, true,
                    "@MAIN_GET_PHOTOS", "Main");
        } else if (item == 2) {
            cameraHelper.launchCamera(this, 1010, true);
        } else if (item == 3) {
            startActivity(new Intent(this, FileBrowserActivity.class));
        } else if (item == 4) {
            // The Uri of the created image opens like a picked photo, without the Modified extra.
            CreateImageDialog.showCreateDialog(this, new CreateImageDialog.CreateCallback() {
                @Override
                public void onCreated(Uri uri) {
                    MainActivity.this.openPhoto(uri, false);
                }
            });
        } else if (item == 5) {
            startActivity(new Intent(this, BatchActivity.class));
        } else if (item == 6) {
            startActivity(new Intent(this, RecentPhotosActivity.class));
        } else if (item == 7) {
            startActivity(new Intent(this, ToolActivity.class));
        } else if (item == 8) {
            galleryView.showSortMenu();
        }
    }

    /**
     * When a drawer exists, the navigation items live there instead, so null is returned here.
     */
    @Override
    public List<MenuEntry> getMenuItems() {
        return hasDrawer() ? null : NavMenu.getNavigationItems(this);
    }

    /**
     * Reapplies sizes for the new metrics and lets the gallery adjust its own layout.
     */
    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        applyLayoutMode();
        galleryView.onConfigChanged();
    }

    /**
     * Pauses the banner while the permission request runs and recomputes whether the banner is
     * shown.
     */
    @Override
    public void requestStoragePermission() {
        super.requestStoragePermission();
        adBanner.pause();
        adBanner.updateVisibility();
    }

    /**
     * Runs when the exit interstitial closes. It turns off auto-restore, so later gallery reloads
     * pass false, and it puts up the splash overlay that the next back press closes.
     */
    @Override
    public void onAdClosed() {
        titleBar.setAutoRestore(false);
        splashOverlay = new SplashOverlay(this);
    }

    @Override
    public void onDrawerClosed(int item) {
        NavMenu.onNavigationItemClick(this, item);
    }

    /**
     * Picked URIs for request 1000 are checked first: one opens singly and several go to
     * openPhotos. Only when none came back is camera request 1010 considered, and a successful
     * capture opens with the Modified extra set.
     */
    @Override
    protected void onActivityResult(int id, int resultCode, Intent data) {
        super.onActivityResult(id, resultCode, data);
        ArrayList<Uri> uris = ImagePickerLauncher.getPickedUris(1000, id, resultCode, data, "Main");
        if (uris != null && uris.size() > 0) {
            if (uris.size() == 1) {
                openPhoto(uris.get(0), false);
            } else {
                openPhotos(uris);
            }
        } else if (id == 1010 && resultCode == RESULT_OK) {
            openPhoto(cameraHelper.consumeUri(this), true);
        }
    }

    /**
     * Tries each consumer in order: after an interstitial was shown, exit and close the splash
     * overlay; otherwise the drawer; otherwise the gallery page's own back handling; otherwise
     * show the exit interstitial once. The default back runs only when none of these applies.
     */
    @Override
    public void onBackPressed() {
        if (exitRequested) {
            super.onBackPressed();
            if (splashOverlay != null) {
                splashOverlay.close();
                splashOverlay = null;
            }
            return;
        }
        if (handleDrawerKey(0)) {
            return;
        }

        boolean handled = titleBar.applyTitleAppearance();
        if (handled) {
            return;
        }

        // A true result from showAd means the ad is up. The flag makes the following back press
        // finish normally instead of showing the ad again.
        if (exitInterstitial.showAd(this, this)) {
            exitRequested = true;
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedState) {
        // Ads are enabled only outside the EEA. Inside it, the banner and interstitial receive
        // showAds false, and onResult loads them when the consent result is 2.
        super.onCreate(savedState);
        consentDialog = new ConsentDialog(this);
        setupContent(!consentDialog.isEea());
    }

    @Override
    protected void onDestroy() {
        // Releases the gallery and destroys the banner before the superclass teardown.
        titleBar.clearGallery();
        adBanner.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the gallery through pauseGallery, which calls the gallery's onDestroy, and pauses
        // the banner before the superclass pause.
        titleBar.pauseGallery();
        adBanner.pause();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Restores the camera state and album key written in onSaveInstanceState; the keys must
        // stay in step with that method.
        cameraHelper.restoreState(savedState);
        albumKey = savedState.getString("AlbumKey");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full-screen mode follows the status bar setting on every resume, so a changed setting
        // applies when the user returns to this screen.
        super.applyFullScreen(AppSettings.isStatusBarShown());
        adBanner.updateVisibility();
        // While the permission is pending, consent is asked for once, and the gallery either
        // reloads or marks itself for reload, depending on the current page.
        if (super.isPermissionPending()) {
            requestConsent();
            titleBar.resumeGallery();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        cameraHelper.saveState(outState);
        outState.putString("AlbumKey", albumKey);
    }

    @Override
    protected void onStop() {
        // Calls the gallery's onPause through stopGallery before the superclass stop.
        titleBar.stopGallery();
        super.onStop();
    }

    /**
     * Builds the screen in a required order. First comes the content view, so the drawer and the
     * title center view exist. Then the pager with the grid page and the gallery page, then the
     * banner below it. Last come bindGallery and applyLayoutMode, which need the pager, gallery
     * and grid already created. showAds is handed to both ad objects.
     */
    private void setupContent(boolean showAds) {
        View drawerLayout = LayoutInflater.from(this).inflate(
                R.layout.base_drawer_layout, null);
        LinearLayout contentLayout = (LinearLayout) drawerLayout.findViewById(R.id.base_content_layout);

        this.setHomeAsUp(false);
        setContentView(drawerLayout);
        this.addDrawerHeader((LinearLayout) drawerLayout.findViewById(R.id.base_drawer_view));

        titleBar = new TitleBarView(this);
        titleBar.updateRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showSortMenu(MainActivity.this, v);
            }
        });

        this.setTitleCenterView(titleBar);

        LPageLayout pageLayout = new LPageLayout(this);
        // Width match-parent plus height 0 with weight 1 lets the pager take all the space left
        // after the wrap-content banner added below it.
        contentLayout.addView(pageLayout, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        ArrayList<View> views = new ArrayList<>();
        // Each button pairs an icon, a label string id and the openMenuItem id it triggers.
        // Because ids are fixed per action, reordering the grid does not change what a button
        // does. The scopedStorage build leaves out the file browser and puts recent before batch.
        views.add(this.createMenuButton(R.drawable.main_gallery, 204, 0));
        if (FeatureFlags.scopedStorage) {
            views.add(this.createMenuButton(R.drawable.main_gallery_apps, 205, 1));
        }

        // The camera entry is shown only when an image capture activity can be resolved
        boolean hasCamera = false;
        // With checkCameraFeature off the check is skipped and the camera button is always added.
        // With it on, camera hardware is checked before the capture intent is resolved.
        if (BuildFlavor.checkCameraFeature) {
            boolean hasCamHw = DisplayUtil.hasCameraHardware(this);
            if (hasCamHw) {
                Intent camIntent = new Intent();
                camIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                hasCamera = DisplayUtil.canResolve(this, camIntent);
            }
        } else {
            hasCamera = true;
        }
        if (hasCamera) {
            views.add(this.createMenuButton(R.drawable.main_camera, 206, 2));
        }

        if (!FeatureFlags.scopedStorage) {
            views.add(this.createMenuButton(R.drawable.main_file_browser, 207, 3));
            views.add(this.createMenuButton(R.drawable.main_new, 208, 4));
            views.add(this.createMenuButton(R.drawable.main_batch, 210, 5));
            views.add(this.createMenuButton(R.drawable.main_recent, 209, 6));
            views.add(this.createMenuButton(R.drawable.main_tool, 211, 7));
        } else {
            views.add(this.createMenuButton(R.drawable.main_new, 208, 4));
            views.add(this.createMenuButton(R.drawable.main_recent, 209, 6));
            views.add(this.createMenuButton(R.drawable.main_batch, 210, 5));
            views.add(this.createMenuButton(R.drawable.main_tool, 211, 7));
        }

        // Store builds get an extra rate button. Its label comes from template string 324 with
        // app_name filled from string 1, and it runs AppLinks.rateApp instead of an openMenuItem
        // id.
        if (AppLinks.isStoreBuild()) {
            Template appNameTmpl = new Template(
                    LocaleManager.getString2(this, 324));
            appNameTmpl.setValue("app_name", LocaleManager.getString2(this, 1));

            views.add(this.createMenuButtonWithAction(R.drawable.main_recommend,
                    appNameTmpl.render(), new Runnable() {
                        @Override
                        public void run() {
                            AppLinks.rateApp(MainActivity.this);
                        }
                    }));
        }

        // Grid size depends on how many buttons are shown
        int itemCount = views.size();
        // Seven or more buttons use three columns, otherwise two. rows is the ceiling of count
        // over columns, and cellHeight is the ceiling of count over two. Example: 8 buttons give 3
        // columns, rows 8/3+1 = 3 and cellHeight 4; 6 buttons give 2 columns, rows 3 and
        // cellHeight 3.
        int cols = itemCount > 6 ? 3 : 2;
        int rows = itemCount / cols + (itemCount % cols != 0 ? 1 : 0);
        int cellHeight = itemCount / 2 + (itemCount % 2 != 0 ? 1 : 0);

        albumGrid = new CellGrid(this,
                views, rows,
                cellHeight);
        pageLayout.addView(albumGrid);

        // With multi-selection on, picks arrive either one at a time through onPicked or as a
        // confirmed list through onSelectionConfirmed.
        galleryView = new MediaPickerView(this);
        galleryView.setMultiSelectionEnabled(true);
        galleryView.setOnEventListener(new MediaPickerView.PickerCallback() {
            @Override
            public void onPicked(Uri uri) {
                MainActivity.this.openPhoto(uri, false);
            }

            @Override
            public String getSelectedBucket() {
                return albumKey;
            }

            @Override
            public void onSelectionConfirmed(ArrayList<Uri> uris) {
                // A single confirmed item opens like a direct pick; any other count, including
                // zero, goes to openPhotos.
                if (uris.size() == 1) {
                    MainActivity.this.openPhoto(uris.get(0), false);
                } else {
                    MainActivity.this.openPhotos(uris);
                }
            }

            @Override
            public void onSortChanged(String sortKey) {
                // Sort order persists under "Home.Gallery.Sort", which getSortOrder reads back
                // with an empty default.
                SettingsStore.getInstance().putString(
                        "Home.Gallery.Sort", sortKey);
            }

            @Override
            public void onAlbumPicked(String folderPath, int itemCount) {
                // Shows the folder path with its item count in parentheses: path p with 12 items
                // becomes "p(12)". A null path clears the subtitle.
                if (folderPath != null) {
                    titleBar.setSubtitle(folderPath + "(" + itemCount + ")");
                } else {
                    titleBar.setSubtitle("");
                }
            }

            @Override
            public void onFilterChanged(String value) {
                albumKey = value;
            }

            @Override
            public String getSortOrder() {
                return SettingsStore.getInstance().getString(
                        "Home.Gallery.Sort", "");
            }
        });
        pageLayout.addView(galleryView);

        // The banner sits below the pager at wrap-content height. Both ad objects get the showAds
        // decision made in onCreate.
        adBanner = new AdBannerView(this, 1, showAds);
        contentLayout.addView(adBanner, new LinearLayout.LayoutParams(-1, -2));
        exitInterstitial = new InterstitialAd(this, showAds);

        // Must follow the creation of galleryView: bindGallery stores the pager and gallery,
        // restores the saved tab and links gallery selection to an action mode.
        titleBar.bindGallery(pageLayout, galleryView);

        applyLayoutMode();
    }

    /**
     * Consent result 1 closes the whole task. 2 loads the banner and interstitial and then, like
     * every other value, goes on to the update notice. refreshUi runs only when
     * updateNoticeEnabled is set, because && short-circuits.
     */
    @Override
    public void onResult(int pendingAction) {
        if (pendingAction == 1) {
            finishAndRemoveTask();
        } else {
            if (pendingAction == 2) {
                adBanner.load();
                exitInterstitial.loadAd(this);
            }
            boolean showNotice = BuildFlavor.updateNoticeEnabled &&
                    this.refreshUi();
            VersionNotice.showNoticeIfUpdated(this, showNotice);
        }
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        return NavMenu.onNavigationItemClick(this, itemId);
    }

    /**
     * Wraps the inflated icon_button in a centered vertical layout that takes the click.
     * Duplicating parent state lets the inner button show the wrapper's pressed state. Icon and
     * label share one tint taken from myListActionColor.
     */
    private View createMenuButton(int iconRes, int labelRes, int menuId) {
        LinearLayout cellLayout = new LinearLayout(this);
        cellLayout.setOrientation(LinearLayout.VERTICAL);
        cellLayout.setGravity(Gravity.CENTER);

        View buttonView = LayoutInflater.from(this).inflate(
                R.layout.icon_button, null);
        buttonView.setDuplicateParentStateEnabled(true);

        cellLayout.addView(buttonView, new LinearLayout.LayoutParams(-2, -2));

        ColorStateList iconTint = LocaleManager
                .getTintColorFromAttr(this, R.attr.myListActionColor);
        ImageView imgView = (ImageView) buttonView.findViewById(R.id.image_view);
        imgView.setImageDrawable(LocaleManager.getTintedDrawable(
                this, iconRes, iconTint));

        TextView textView = (TextView) buttonView.findViewById(R.id.text_view);
        textView.setText(LocaleManager.getString2(this, labelRes));
        textView.setTextColor(iconTint);

        cellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openMenuItem(menuId);
            }
        });
        return cellLayout;
    }

    /**
     * Same cell layout as createMenuButton, but with a ready label string and any action in place
     * of a menu id.
     */
    private View createMenuButtonWithAction(int iconRes,
                                            String label, final Runnable action) {
        LinearLayout cellLayout = new LinearLayout(this);
        cellLayout.setOrientation(LinearLayout.VERTICAL);
        cellLayout.setGravity(Gravity.CENTER);

        View buttonView = LayoutInflater.from(this).inflate(
                R.layout.icon_button, null);
        buttonView.setDuplicateParentStateEnabled(true);

        cellLayout.addView(buttonView, new LinearLayout.LayoutParams(-2, -2));

        ColorStateList iconTint = LocaleManager
                .getTintColorFromAttr(this, R.attr.myListActionColor);
        ImageView imgView = (ImageView) buttonView.findViewById(R.id.image_view);
        imgView.setImageDrawable(LocaleManager.getTintedDrawable(
                this, iconRes, iconTint));

        TextView textView = (TextView) buttonView.findViewById(R.id.text_view);
        textView.setText(label);
        textView.setTextColor(iconTint);

        cellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        return cellLayout;
    }

    /**
     * Fills the drawer only when hasDrawer is true. It adds a header whose icon and title both
     * send key 107 to handleDrawerKey, then a 1dp divider, then a list of the navigation items
     * that fills the remaining height below an 8dp top margin.
     */
    private void addDrawerHeader(LinearLayout drawerView) {
        if (!hasDrawer()) {
            return;
        }
        LinearLayout headerLayout = (LinearLayout) LayoutInflater
                .from(this).inflate(R.layout.drawer_header, null);
        View.OnClickListener toggleDrawer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.handleDrawerKey(107);
            }
        };
        headerLayout.findViewById(R.id.icon).setOnClickListener(toggleDrawer);
        TextView headerText = (TextView) headerLayout.findViewById(R.id.title);
        // Upper-casing with Locale.US keeps the result independent of the device locale's case
        // rules.
        headerText.setText(LocaleManager.getDefaultLocaleName().toUpperCase(Locale.US));
        ViewUtils.setTextSizePx(headerText, LocaleManager.dpToPx(this, 18));
        headerText.setOnClickListener(toggleDrawer);

        drawerView.addView(headerLayout, new LinearLayout.LayoutParams(-1, -2));

        ImageView divider = ViewUtils.newPlainCompatViewI(this);
        divider.setBackgroundColor(LocaleManager.getColorCompat(this,
                R.color.common_mask_high));
        drawerView.addView(divider, new LinearLayout.LayoutParams(-1,
                LocaleManager.dpToPx(this, 1)));

        List<MenuEntry> menuItems = NavMenu.getNavigationItems(this);
        DrawerAdapter adapter = new DrawerAdapter(menuItems);
        adapter.setOnItemClickListener(new DrawerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(MenuEntry item) {
                // Each drawer row sends its MenuEntry id to handleDrawerKey, the same path the
                // header key takes.
                MainActivity.this.handleDrawerKey(item.id);
            }
        });

        RecyclerView recyclerView = ViewUtils.newVerticalRecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        lp.topMargin = LocaleManager.dpToPx(this, 8);
        drawerView.addView(recyclerView, lp);
    }

    /**
     * Pauses the gallery before leaving, then opens the Uri in PhotoViewActivity with ACTION_VIEW.
     * In this activity the Modified extra, the string "true", is set only for camera captures.
     */
    private void openPhoto(Uri uri, boolean showToast) {
        titleBar.pauseGallery();
        Intent intent = new Intent(this, PhotoViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        if (showToast) {
            intent.putExtra("Modified", "true");
        }
        startActivity(intent);
    }

    /**
     * Several URIs travel as a parcelable EXTRA_STREAM list instead of as the intent data, and the
     * gallery is paused first as in openPhoto.
     */
    private void openPhotos(ArrayList<Uri> uris) {
        titleBar.pauseGallery();
        Intent intent = new Intent(this, PhotoViewActivity.class);
        intent.setAction("PhotoViewActivity.OPEN_MULTIPLE");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);
    }

    /**
     * Builds a popup that mirrors the grid actions with the same openMenuItem ids and label
     * strings, plus id 8 for gallery sorting. Unlike the grid, it always lists the camera and
     * never has the rate entry. Every icon is bounded to a 24dp square, and the popup opens above
     * the anchor, which is the add button.
     */
    private void showSortMenu(Context ctx, View anchor) {
        OverflowPopup popup = new OverflowPopup(ctx);
        ArrayList<OverflowPopup.MenuItem2> menuItems = new ArrayList<>();

        ColorStateList iconTint = LocaleManager.getIconTintColor(ctx);
        menuItems.add(new OverflowPopup.MenuItem2(0,
                LocaleManager.getString2(ctx, 204),
                LocaleManager.getTintedDrawable(ctx, R.drawable.main_gallery, iconTint)));
        if (FeatureFlags.scopedStorage) {
            menuItems.add(new OverflowPopup.MenuItem2(1,
                    LocaleManager.getString2(ctx, 205),
                    LocaleManager.getTintedDrawable(ctx, R.drawable.main_gallery_apps, iconTint)));
        }
        menuItems.add(new OverflowPopup.MenuItem2(2,
                LocaleManager.getString2(ctx, 206),
                LocaleManager.getTintedDrawable(ctx, R.drawable.main_camera, iconTint)));
        if (!FeatureFlags.scopedStorage) {
            menuItems.add(new OverflowPopup.MenuItem2(3,
                    LocaleManager.getString2(ctx, 207),
                    LocaleManager.getTintedDrawable(ctx, R.drawable.main_file_browser, iconTint)));
        }
        menuItems.add(new OverflowPopup.MenuItem2(4,
                LocaleManager.getString2(ctx, 208),
                LocaleManager.getTintedDrawable(ctx, R.drawable.main_new, iconTint)));
        menuItems.add(new OverflowPopup.MenuItem2(6,
                LocaleManager.getString2(ctx, 209),
                LocaleManager.getTintedDrawable(ctx, R.drawable.main_recent, iconTint)));
        menuItems.add(new OverflowPopup.MenuItem2(5,
                LocaleManager.getString2(ctx, 210),
                LocaleManager.getTintedDrawable(ctx, R.drawable.main_batch, iconTint)));
        menuItems.add(new OverflowPopup.MenuItem2(7,
                LocaleManager.getString2(ctx, 211),
                LocaleManager.getTintedDrawable(ctx, R.drawable.main_tool, iconTint)));
        menuItems.add(new OverflowPopup.MenuItem2(8,
                LocaleManager.getString2(ctx, 233),
                LocaleManager.getTintedDrawable(ctx, R.drawable.ic_sort, iconTint)));

        int iconSize = LocaleManager.dpToPx(ctx, 24);
        int count = menuItems.size();
        OverflowPopup.MenuItem2[] items = new OverflowPopup.MenuItem2[count];
        for (int i = 0; i < count; i++) {
            OverflowPopup.MenuItem2 item = menuItems.get(i);
            item.setIconBounds(0, 0, iconSize, iconSize);
            items[i] = item;
        }

        popup.showList(items, new OverflowPopup.ItemClickListener() {
            @Override
            public void onItemClick(OverflowPopup p, int itemId) {
                MainActivity.this.openMenuItem(itemId);
            }
        });
        popup.showAbove(anchor);
    }

    /**
     * Keeps the caller's list rather than a copy, so rows show that list's contents at bind time.
     */
    private static class DrawerAdapter extends TouchAwareAdapter<DrawerAdapter.DrawerViewHolder> {

        private final List<MenuEntry> items;
        private ItemClickListener itemClickListener;

        public DrawerAdapter(List<MenuEntry> items) {
            this.items = items;
        }

        public void setOnItemClickListener(ItemClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public void onBindViewHolder(DrawerViewHolder holder, int position) {
            MenuEntry item = items.get(position);

            // The tint is resolved again on each bind from the row's own context.
            Context ctx = holder.icon.getContext();
            ColorStateList iconTint = LocaleManager.getTintColorFromAttr(ctx, R.attr.myListActionColor);
            holder.icon.setImageDrawable(LocaleManager.getTintedDrawable(ctx, item.iconRes, iconTint));
            holder.title.setText(item.title);
        }

        @Override
        public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_list_item, null);
            // The row is inflated without a parent, so explicit RecyclerView params give it full
            // width and wrap-content height.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
            TextView titleView = (TextView) itemView.findViewById(R.id.title);

            DrawerViewHolder holder = new DrawerViewHolder(itemView, iconView, titleView);
            bindListeners(holder, true, false, null);
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Exceptions thrown by the listener are caught and printed, so a failing navigation action
         * does not escape the click handling.
         */
        @Override
        public void onItemClick(int position, DrawerViewHolder holder) {
            ItemClickListener listener = itemClickListener;
            if (listener != null) {
                try {
                    listener.onItemClick(items.get(position));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public interface ItemClickListener {
            void onItemClick(MenuEntry item);
        }

        public static class DrawerViewHolder extends TouchAwareAdapter.ItemViewHolder {
            public final ImageView icon;
            public final TextView title;

            public DrawerViewHolder(View itemView, ImageView iconView, TextView titleView) {
                super(itemView);
                this.icon = iconView;
                this.title = titleView;
            }
        }
    }

    /**
     * Toolbar center view that tracks the current pager page (0 the grid, 1 the gallery) and shows
     * the gallery buttons only on page 1. It also turns gallery selection into an action mode with
     * a single apply item.
     */
    private static class TitleBarView extends ActionToolbar implements ActionMode.Callback {

        private LinearLayout buttonRow;
        private TextView titleText;
        private ImageButton refreshButton;
        private ImageButton addButton;
        private ImageButton tabToggleButton;

        private LPageLayout pager;
        private MediaPickerView galleryController;
        private ActionMode actionMode;

        /**
         * Passed to deferred gallery reloads. It starts true and is cleared once the exit
         * interstitial closes.
         */
        private boolean autoRestore = true;
        /**
         * Records a resume that happened while the grid page was shown, so the next switch to the
         * gallery reloads with autoRestore instead of false.
         */
        private boolean needsRefresh = false;

        public TitleBarView(Context ctx) {
            super(ctx);
            setTitleText(LocaleManager.getString2(ctx, 1));
        }

        @Override
        protected void applyButtonSizes() {
            super.applyButtonSizes();
            // The three extra buttons get the toolbar's minimum button width; they must already
            // exist, so this relies on initExtraViews having run.
            int padding = this.getMinButtonWidth();
            refreshButton.setMinimumWidth(padding);
            addButton.setMinimumWidth(padding);
            tabToggleButton.setMinimumWidth(padding);
        }

        public View updateRightButton() {
            return addButton;
        }

        /**
         * Consumes the back press only when the gallery page is current and the gallery itself
         * handled the press; the && skips the gallery on the grid page.
         */
        public boolean applyTitleAppearance() {
            if (this.pager.getCurrentItem() == 1 && galleryController.onBackPressed()) {
                return true;
            }
            return false;
        }

        public void clearGallery() {
            galleryController.release();
        }

        /**
         * Called before photos open and when the activity pauses; it forwards to the gallery's
         * onDestroy.
         */
        public void pauseGallery() {
            galleryController.onDestroy();
        }

        /**
         * Reloads at once when the gallery is visible; otherwise it defers by setting
         * needsRefresh, which updateTabState consumes.
         */
        public void resumeGallery() {
            if (this.pager.getCurrentItem() == 1) {
                needsRefresh = false;
                galleryController.reload(autoRestore);
            } else {
                needsRefresh = true;
            }
        }

        public void stopGallery() {
            galleryController.onPause();
        }

        /**
         * When initialSetup is true (the call from bindGallery), only the visuals are set. Later
         * calls from page changes also reload the gallery and persist Home.Tab as "Gallery" or
         * empty, which bindGallery reads on the next start.
         */
        private void updateTabState(boolean initialSetup) {
            if (this.pager.getCurrentItem() == 1) {
                this.setTitleTextVisible(false);
                tabToggleButton.setImageDrawable(LocaleManager
                        .getThemeTintedDrawable(getThemedContext(), R.drawable.ic_nav_home));
                buttonRow.setVisibility(View.VISIBLE);
                if (!initialSetup) {
                    // Example: after a resume on the grid page, needsRefresh is true, so switching
                    // to the gallery reloads with autoRestore; a plain switch reloads with false.
                    galleryController.reload(needsRefresh ? autoRestore : false);
                    needsRefresh = false;
                }
                if (!initialSetup) {
                    SettingsStore.getInstance().putString("Home.Tab", "Gallery");
                }
            } else {
                this.setTitleTextVisible(true);
                tabToggleButton.setImageDrawable(LocaleManager
                        .getThemeTintedDrawable(getThemedContext(), R.drawable.ic_nav_gallery));
                buttonRow.setVisibility(View.GONE);
                if (!initialSetup) {
                    SettingsStore.getInstance().putString("Home.Tab", "");
                }
            }
        }

        public void setAutoRestore(boolean enabled) {
            autoRestore = enabled;
        }

        @Override
        protected void initExtraViews(Context ctx) {
            buttonRow = new LinearLayout(ctx);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            // buttonRow takes the remaining toolbar width with weight 1, and inside it the title
            // text takes what the two buttons leave.
            this.addView(buttonRow, new LinearLayout.LayoutParams(-1, -1, 1.0f));

            titleText = ViewUtils.newGravityTextView(ctx, Gravity.CENTER);
            titleText.setSingleLine(true);
            titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            buttonRow.addView(titleText, new LinearLayout.LayoutParams(-1, -1, 1.0f));

            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-2, -1);

            refreshButton = ViewUtils.newPlainCompatViewH(ctx);
            refreshButton.setImageDrawable(LocaleManager
                    .getThemeTintedDrawable(ctx, R.drawable.ic_refresh));
            refreshButton.setBackgroundResource(R.drawable.widget_control_bg);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refresh calls the gallery's onResume and clears any deferred reload.
                    galleryController.onResume();
                    needsRefresh = false;
                }
            });
            this.buttonRow.addView(refreshButton, btnLp);

            addButton = ViewUtils.newPlainCompatViewH(ctx);
            addButton.setImageDrawable(LocaleManager
                    .getThemeTintedDrawable(ctx, R.drawable.ic_plus));
            addButton.setBackgroundResource(R.drawable.widget_control_bg);
            this.buttonRow.addView(addButton, btnLp);

            tabToggleButton = ViewUtils.newPlainCompatViewH(ctx);
            tabToggleButton.setBackgroundResource(R.drawable.widget_control_bg);
            tabToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between page 0 and page 1; the page listener registered in bindGallery
                    // then updates the title bar.
                    pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
                }
            });
            // The tab toggle is added to the toolbar itself rather than to buttonRow, so it stays
            // visible when buttonRow is hidden on the grid page.
            this.addView(tabToggleButton, btnLp);
        }

        public void bindGallery(LPageLayout pageLayout,
                                MediaPickerView gallery) {
            this.pager = pageLayout;
            this.galleryController = gallery;
            galleryController.setOnSelectionEventListener(new MediaPickerView.SelectionListener() {
                @Override
                public void onSelectionModeChanged(boolean active) {
                    if (active) {
                        // Only one action mode is started. The field is reset to null in onDestroyActionMode
                        // below, which allows a new one to begin.
                        if (actionMode == null) {
                            actionMode = ((BaseActivity) getContext())
                                    .beginActionMode(TitleBarView.this);
                        }
                    } else if (actionMode != null) {
                        actionMode.finish();
                    }
                }

                @Override
                public void onSelectionCountChanged(int count) {
                    if (actionMode != null) {
                        // The action mode title shows the bare selection count, for example "3".
                        actionMode.setTitle("" + count);
                    }
                }
            });

            // Only the exact value "Gallery" starts on the gallery page; anything else, including
            // the empty default, starts on the grid.
            boolean hasSavedTab = "Gallery".equals(
                    SettingsStore.getInstance().getString("Home.Tab", ""));
            int initialItem = hasSavedTab ? 1 : 0;
            this.pager.setCurrentItem(initialItem);
            this.updateTabState(true);
            this.pager.addOnPageChangeListener(new LPageLayout.PageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float offset,
                                           int offsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Switching page also ends any active gallery selection, after the title bar
                    // state is updated.
                    TitleBarView.this.updateTabState(false);
                    galleryController.exitSelectionMode(true);
                }
            });
        }

        public void setSubtitle(String subtitle) {
            titleText.setText(subtitle);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Adds one always-visible apply item with id 1000, which onActionItemClicked matches.
            MenuItem item = menu.add(0, 1000, 0, "");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(LocaleManager.getActionIconDrawable(getThemedContext(),
                    R.drawable.ic_menu_apply));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that nothing in the menu changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Apply first lets the gallery finish the selection and then ends the mode;
            // onDestroyActionMode follows, leaving selection mode and clearing actionMode.
            if (item.getItemId() == 1000) {
                galleryController.finishSelection();
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including the back button, so selection mode is left and
            // clearing the field allows the next action mode to start.
            galleryController.exitSelectionMode(true);
            actionMode = null;
        }
    }
}
