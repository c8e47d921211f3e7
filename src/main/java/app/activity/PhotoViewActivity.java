/*
 * Hosts the photo editor by building a PhotoEditLayout in onCreate, registering the home page and
 * every tool panel with it, and keeping the HomeEditorPage as the loader for incoming images.
 * Lifecycle, focus, back, activity-result and screen-metric callbacks are forwarded to that
 * layout. Each resume also re-applies AppSettings values to its photo view and then registers the
 * activity with PhotoRegistry. parseIntent runs its body at most once per instance: it either
 * restores a pending result after recreation or loads the image or images the intent names. The
 * registration is dropped on a finishing pause and again on destroy.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.billing.BillingActivity;
import core.editor.PhotoRegistry;
import app.drawing.AnchorPosition;
import app.log.LogHelper;
import app.storage.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor screen. onCreate registers every tool panel with one PhotoEditLayout. Each resume pushes the
 * current settings into its photo view, and the launch intent is opened the first time a resume
 * finds isPermissionPending() true.
 */
public class PhotoViewActivity extends BillingActivity {

    /**
     * Created in onCreate; every other lifecycle method dereferences it, so they all rely on
     * onCreate having run first.
     */
    private PhotoEditLayout presenter;
    /**
     * The same HomeEditorPage object that was registered as a panel, cast back from registerPanel;
     * parseIntent uses it both to restore state and to load images.
     */
    private HomeEditorPage mediaLoader;

    /**
     * A new instance starts false, so a recreated activity can run parseIntent again.
     */
    private boolean intentHandled = false;
    // Handles the launch intent once: resumes a pending load or opens the shared/viewed images.
    private void parseIntent() {
        if (intentHandled) {
            return;
        }
        // The flag is set before any work, so a run that returns early after a successful
        // restoreState still counts as handled.
        intentHandled = true;
        presenter.switchPanel("Home");

        // After recreation, the pending result is offered to the loader first; only when
        // restoreState returns false does the normal intent handling below run.
        if (this.consumeRecreated()) {
            if (mediaLoader.restoreState(takePendingResult())) {
                return;
            }
        }

        // Only one of these is used at the end: the list when it is non-null, otherwise the single
        // uri, which may still be null.
        ArrayList<Uri> uris = null;
        Uri uri = null;

        Intent intent = getIntent();
        String action = intent.getAction();
        LogHelper.info(this, "parseIntent: action=" + action);
        if (action != null) {
            if (Intent.ACTION_SEND.equals(action)) {
                Bundle extras = intent.getExtras();
                // When ACTION_SEND has no EXTRA_STREAM, uri stays null and loadImage is called
                // with null.
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    uris = null;
                    uri = extras.getParcelable(Intent.EXTRA_STREAM);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                    uri = null;
                }
            } else if ("PhotoViewActivity.OPEN_MULTIPLE".equals(action)) {
                uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                uri = null;
            } else {
                // Any other action, such as the ACTION_VIEW intent sent from the recent-photos
                // list, takes the image from the intent's data URI.
                uri = getIntent().getData();
            }
        } else {
            uri = getIntent().getData();
        }

        if (uris != null) {
            mediaLoader.loadImages(uris);
        } else {
            // Only the exact string "true" counts as modified; a missing extra or any other value
            // gives false.
            boolean modifyed = "true".equals(intent.getStringExtra("Modified"));
            mediaLoader.loadImage(uri, modifyed);
        }
    }

    @Override
    protected boolean isSecureScreen() {
        return true;
    }

    @Override
    public List<MenuEntry> getMenuItems() {
        return NavMenu.getNavigationItems(this);
    }
    @Override
    public boolean onMenuItemSelected(int id) {
        return NavMenu.onNavigationItemClick(this, id);
    }

    @Override
    public void prepareDestroy() {
        super.prepareDestroy();
    }


    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        presenter.onConfigurationChanged();
    }

    /**
     * The base request runs first, then the layout pauses its ad and recomputes its bottom
     * padding.
     */
    @Override
    public void requestStoragePermission() {
        super.requestStoragePermission();
        presenter.pauseAd();
        presenter.fixBottomPadding();
    }

    /**
     * Always reports the key as handled; when the base class does not handle it, the restart
     * dialog is shown instead.
     */
    @Override
    protected boolean handleRecreated(String key) {
        if (!super.handleRecreated(key)) {
            ImagePickerLauncher.showRestartDialog(this, key);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult2 gets the first claim on the result; when it returns true, the layout
        // never sees it.
        if (onActivityResult2(requestCode, resultCode, data)) {
            return;
        }
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While isPanelActive() returns true, the default back handling is skipped.
        if (!presenter.isPanelActive()) {
            super.onBackPressed();
        }
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Stays false if the query throws; the value is only logged.
        boolean isHardwareAccelerated = false;
        try {
            isHardwareAccelerated = getWindow().getDecorView().isHardwareAccelerated();
        } catch(Exception e) {
            e.printStackTrace();
        }
        LogHelper.info(this, "onAttachedToWindow: isHardwareAccelerated="+isHardwareAccelerated);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout container1 = createBaseLayout();

        presenter = new PhotoEditLayout(this);
        mediaLoader = (HomeEditorPage) presenter.registerPanel(new HomeEditorPage(presenter));
        presenter.registerPanel(new ColorPanel(presenter));
        presenter.registerPanel(new ColorCurvePanel(presenter));
        presenter.registerPanel(new ColorCurveFilterPanel(presenter));
        presenter.registerPanel(new FilterPanelItem(presenter, "Filter.Effect"));
        presenter.registerPanel(new FilterPanelItem(presenter, "Filter.Effect2"));
        presenter.registerPanel(new FilterPanelItem(presenter, "Filter.Frame"));
        presenter.registerPanel(new CorrectionFilterPanel(presenter));
        presenter.registerPanel(new DenoiseTool(presenter));
        presenter.registerPanel(new DrawingToolPanel(presenter));
        presenter.registerPanel(new PixelTool(presenter));
        presenter.registerPanel(new CloneToolPanel(presenter));
        presenter.registerPanel(new CutoutPanel(presenter));
        presenter.registerPanel(new ObjectEditorPanel(presenter));
        presenter.registerPanel(new RotationTab(presenter));
        presenter.registerPanel(new StraightenPanel(presenter));
        presenter.registerPanel(new CropPanel(presenter));
        presenter.registerPanel(new CropFreeFilterPanel(presenter));
        presenter.registerPanel(new ImageResizeTool(presenter));
        presenter.registerPanel(new ResizeFitPanel(presenter));
        // Runs only after every panel has been registered.
        presenter.initFloatingPanel();
        // -1 is MATCH_PARENT in both dimensions, so the editor fills the base container.
        container1.addView(presenter, new LinearLayout.LayoutParams(-1, -1));
        long availableMemory = MemoryLimits.getAvailableMemory(this);
        // The memory cap is set once per creation, from the value measured at that moment.
        presenter.getPhotoView().setMaxMemorySize(availableMemory);
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        PhotoRegistry.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A finishing pause unregisters right away; onDestroy unregisters again later.
        boolean finishing = isFinishing();
        presenter.onActivityPause(finishing);
        if (finishing) {
            PhotoRegistry.getInstance().unregister(this);
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        presenter.onRestoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are read again on every resume, so changes made on another screen take effect
        // when the user returns.
        applyFullScreen(AppSettings.isStatusBarShown());
        DisplayUtil.applyBrightness(this, AppSettings.getBrightness());
        presenter.getPhotoView().setMaxRecent(AppSettings.getRecentMax());
        presenter.getPhotoView().setBackgroundCheckerboardScale(AppSettings.getCheckerboardSize());
        presenter.getPhotoView().setBackgroundCheckerboardColor(AppSettings.getCheckerboardColor());
        presenter.getPhotoView().setBackgroundGridSize(AppSettings.getGridSize());
        presenter.getPhotoView().setBackgroundGridColor(AppSettings.getGridColor());
        AnchorPosition position = new AnchorPosition(false);
        // The saved grid-position string is parsed into horizontal and vertical parts that are
        // passed separately.
        position.parse(AppSettings.getGridPosition());
        presenter.getPhotoView().setGridPosition(position.getHorizontal(), position.getVertical());
        presenter.getPhotoView().setCanvasBackgroundColor(AppSettings.getCanvasBackgroundColor());
        presenter.getPhotoView().setCanvasForceBitmapInterpolation(AppSettings.isForceBitmapInterpolation());
        presenter.getPhotoView().setBackgroundMode(AppSettings.getBackgroundMode());
        presenter.getPhotoView().setUndoEnabled(AppSettings.getUndoEnabled());
        // The lossless threshold comes from the remote config key "undo_lossless_threshold", not
        // from AppSettings.
        presenter.getPhotoView().setUndoStoreEngineLosslessThreshold(base.cloud.ConfigReader.getLong("undo_lossless_threshold"));
        presenter.onResume();
        // Registration happens only after the settings are applied and the layout has resumed.
        PhotoRegistry.getInstance().register(this);
        // The intent is opened only on a resume where isPermissionPending() is true. Later resumes
        // return early inside parseIntent.
        if (isPermissionPending()) {
            parseIntent();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        presenter.handleWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.onSaveState(outState);
    }
}
