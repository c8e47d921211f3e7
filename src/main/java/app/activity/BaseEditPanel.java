/*
 * Base for editor pages that lend three vertical LinearLayouts to a PhotoEditLayout host. show
 * attaches them into the host's containers and hidePanels detaches them again. Subclasses supply a
 * page key, a layout id and canEdit, and override the empty hooks; the base class catches
 * exceptions from the hooks it calls itself. The right-button action given to setActionParams only
 * reaches the action view on the next show, so it must be set before the page is shown. loadPhoto
 * records the outcome of a load in loadState and loadError, which its cancel listener reads.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import lib.file.Errno;
import app.storage.DisplayUtil;
import core.editor.PhotoView;
import app.editor.ToolEvent;
import lib.exception.LException;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.ViewUtils;
import app.activity.imageoptions.AlertDialogs;

public abstract class BaseEditPanel implements PhotoView.EventListener {
    /**
     * Most setters forward to the host's action view and hold no copy, so they act on whatever
     * page the host shows now.
     */
    private PhotoEditLayout host;
    private Context context;
    private LinearLayout bottomLayout;
    private LinearLayout middleLayout;
    private String pageTitle;
    private String pageName;
    /**
     * Kept so refresh and show can reapply it; setZoom applies it at once as well.
     */
    private int zoom;
    /**
     * These three are stored by setActionParams and passed to the action view only in show.
     */
    private int actionCode;
    private String actionHint;
    private Runnable actionCallback;
    /**
     * 0 means no result yet, 1 loaded, 2 failed with loadError set; loadPhoto resets both before
     * each load.
     */
    private int loadState = 0;
    private LException loadError = null;
    private LinearLayout photoBottomLayout;
    private CoordinatorLayout.LayoutParams panelParams;
    private FrameLayout.LayoutParams photoParams;

    public BaseEditPanel(PhotoEditLayout host) {
        context = host.getContext();
        this.host = host;
        panelParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        photoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The layouts start GONE and detached, and stay so until show.
        middleLayout = new LinearLayout(context);
        middleLayout.setOrientation(LinearLayout.VERTICAL);
        middleLayout.setVisibility(View.GONE);

        photoBottomLayout = new LinearLayout(context);
        photoBottomLayout.setOrientation(LinearLayout.VERTICAL);
        photoBottomLayout.setVisibility(View.GONE);

        bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setVisibility(View.GONE);
    }

    public final Context getContext() {
        return context;
    }

    public abstract int getLayoutId();

    public abstract String getPageKey();

    public void onLayoutChanged(boolean diffFullScreen) {}

    public void onShow() {}

    public void onPause() {}

    public void onResume() {}

    public void onDestroy() {}

    public void onAfterShow() {}

    public void onPanelVisibilityChanged(boolean sidePanelVisible) {}

    public void onFullScreenChanged(boolean isFullScreen) {}

    public void applyPhotoSettings() {
        // Turns the magnifier on only for pages whose key is in the app's magnifier list, using
        // the configured size.
        host.getPhotoView().setMagnifier(AppSettings.getMagnifierSize(), AppSettings.isInMagnifierList(getPageKey()));
    }

    /**
     * Reapplies the title and zoom, then calls onLayoutChanged with whether the host's side panel
     * is shown.
     */
    public final void refresh() {
        updateTitle();
        applyZoom();
        try {
            onLayoutChanged(isHostReady());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void show() {
        middleLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        photoBottomLayout.setVisibility(View.VISIBLE);

        // Detaching first lets show run again without adding a view that already has a parent.
        ViewUtils.detachFromParent(middleLayout);
        host.getMiddleLayout().addView(middleLayout, panelParams);

        ViewUtils.detachFromParent(photoBottomLayout);
        host.getPhotoBottomLayout().addView(photoBottomLayout, photoParams);

        ViewUtils.detachFromParent(bottomLayout);
        host.getBottomLayout().addView(bottomLayout, photoParams);

        // The layouts are attached and the photo view is set up before the hooks run. Hook
        // exceptions are caught so a failing subclass cannot leave the panel half shown.
        // The action is set first: setRightButtonAction enables the button, and the page's event
        // 1 (sent by setPage) then sets the state it starts with.
        host.getActionView().setRightButtonAction(actionCode, actionHint, actionCallback);
        host.getPhotoView().setPage(getPageKey(), getLayoutId());

        try {
            onAfterShow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            onLayoutChanged(isHostReady());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * onPause runs while the layouts are still attached, before they are hidden and detached.
     */
    public final void hidePanels() {
        try {
            onPause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        middleLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        photoBottomLayout.setVisibility(View.GONE);

        ViewUtils.detachFromParent(middleLayout);
        ViewUtils.detachFromParent(photoBottomLayout);
        ViewUtils.detachFromParent(bottomLayout);
    }

    public final boolean isHostReady() { return host.isSidePanelShown(); }

    public final boolean isActionReady() {
        return host.getActionView().isRightButtonEnabled();
    }

    public final boolean isPanelAtTop() {
        return host.getLayoutPanelPosition();
    }

    public final void setPanelAtTop(boolean top) { host.setLayoutPanelPosition(top); }

    public final void setPageTitles(String titleIcon, String title) {
        // The first argument is kept as the page name, which onBackPressed passes to the menu
        // dialog; the second is the title bar text.
        pageName = titleIcon;
        pageTitle = title;
        updateTitle();
    }

    public final void navigate(String pageName) {
        host.switchPanel(pageName);
    }

    /**
     * Always consumes the back press. A page that can be edited returns Home at once; otherwise
     * the menu dialog is shown and Home is reached only through its callback.
     */
    public boolean onBackPressed() {
        if (canEdit()) {
            navigate("Home");
        } else {
            AlertDialogs.showMenuDialog(getContext(), pageName, true, new Runnable() {
                @Override
                public void run() {
                    navigate("Home");
                }
            }, getPageKey());
        }
        return true;
    }

    public void onSave(Bundle out) {
    }

    public void onRestore(Bundle in) {
    }

    public void onResult(int requestCode, int resultCode, Intent data) {}

    public final void setActionState(boolean showSave, boolean showAnalyze) {
        host.getActionView().setControlsVisible(showSave, showAnalyze);
    }

    public final void setExtraTitle(String text) {
        host.getActionView().setTitleExtraText(text);
    }

    public final void setZoom(int zoom) {
        this.zoom = zoom;
        applyZoom();
    }

    public final void setScaleEnabled(boolean scaleEnabled) {
        host.getActionView().setScaleEnabled(scaleEnabled);
    }

    public final void setCompareEnabled(boolean enabled) {
        host.getActionView().setCompareEnabled(enabled);
    }

    public final void setActionParams(int code, String hint, Runnable callback) {
        this.actionCode = code;
        this.actionHint = hint;
        this.actionCallback = callback;
    }

    /**
     * Only forwards to the action view; the panel's own action code is not used here.
     */
    public final String formatActionLabel(int actionCode, int fileCount, boolean hasOverwrite) {
        return host.getActionView().formatSize(actionCode, fileCount, hasOverwrite);
    }

    public final void setFullScreen(boolean fullScreen) {
        host.setFullScreenMode(fullScreen);
    }

    public final void setRightButtonEnabled(boolean enabled) {
        host.getActionView().setRightButtonEnabled(enabled);
    }

    @Override
    public void onEvent(ToolEvent event) {}

    public void onZoomChanged(float zoom) {}

    public final FloatingPanel getFloatingPanel() {
        return host.getFloatingPanel();
    }

    public final LinearLayout getBottomLayout() {
        return bottomLayout;
    }

    public final LinearLayout getMiddleLayout() {
        return middleLayout;
    }

    public final LinearLayout getPhotoBottomLayout() {
        return photoBottomLayout;
    }

    public final PhotoView getPhotoView() {
        return host.getPhotoView();
    }

    public final PhotoEditLayout getEditorHost() {
        return host;
    }

    /**
     * The load runs through the loading dialog. The listener acts only on a recorded result:
     * success goes Home, and failure shows an error. If loadImage returns false, the state stays 0
     * and the listener does nothing.
     */
    public void loadPhoto(final String inputFile) {
        final LoadingDialog loading = new LoadingDialog(getContext());
        loading.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                if (loadState == 1) {
                    navigate("Home");
                } else if (loadState == 2) {
                    // Read-only file system, permission denied and missing file get the first
                    // message with no exception attached; every other failure passes the exception
                    // to the dialog.
                    if (loadError.matchesCode(Errno.EROFS) || loadError.matchesCode(Errno.EACCES) || loadError.matchesCode(Errno.ENOENT)) {
                        ErrorDialog.show(getContext(), 31, loadError.describe(getContext()), null);
                    } else {
                        ErrorDialog.show(getContext(), 39, loadError.describe(getContext()), loadError);
                    }
                }
            }
        });
        loadState = 0;
        loadError = null;
        loading.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getPhotoView().loadImage(inputFile)) {
                        loadState = 1;
                    }
                } catch (LException ex) {
                    loadState = 2;
                    loadError = ex;
                } catch (Exception ex) {
                    loadState = 2;
                    // Non-library exceptions are wrapped so the listener always has an LException
                    // to describe.
                    loadError = new LException(ex);
                }
            }
        });
    }

    private void applyZoom() {
        host.getActionView().setZoomForDisplay(zoom);
    }

    private void updateTitle() {
        // Below 480dp of screen width the title is cleared, leaving the space to the action view's
        // other controls.
        if (DisplayUtil.getScreenWidthDp(context) < 480) {
            host.getActionView().setTitleText("");
        } else {
            host.getActionView().setTitleText(pageTitle);
        }
    }

    public abstract boolean canEdit();
}
