/*
 * A shared base for the app's screens on top of AppCompatActivity. onCreate picks the theme and
 * hardware acceleration before the window is built, registers the screen with ActivityStack and
 * may ask for storage permissions. setContentView makes a Toolbar found in the layout the support
 * action bar and can attach a navigation drawer. Launch helpers remember a request id and at most
 * one ResultCallback; the id is saved across recreation so onRestoreInstanceState can mark the new
 * instance as recreated and results can be routed or stashed. Configuration and multi-window
 * changes update the tracked screen metrics and refresh the toolbar, while the start, resume,
 * pause and stop callbacks keep settings, analytics user properties and a PendingTaskManager in
 * step.
 */
package app.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import base.cloud.Analytics;
import base.cloud.ConfigReader;

import app.activity.imageoptions.AppLinks;
import app.application.ActivityStack;
import app.backup.LBackupAgent;

import com.guru.rummy.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import lib.exception.LException;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.PendingTaskManager;
import lib.ui.widget.ResultListener;
import lib.ui.widget.SeparatedButtonBar;
import lib.ui.widget.ToastView;

import app.res.LocaleManager;

import app.storage.DisplayUtil;
import app.storage.FeatureFlags;
import app.log.LogHelper;

/**
 * Subclasses customize it through the protected switches near the end (permission request, base
 * layout, custom theme, secure flag) and the overridable menu, drawer and metric callbacks; the
 * switches are read during onCreate, so overrides must not depend on state set later.
 */
public class BaseActivity extends AppCompatActivity
                          implements ActivityCallbacks, PendingTaskManager.TaskHost, ResultListener {
    /**
     * Receives only the names whose grant result was PERMISSION_GRANTED for a
     * requestPermissionsWithCallback request; denied names are left out, so an empty array means
     * nothing was granted.
     */
    public interface PermissionCallback {
        void onPermissionResult(String[] granted_permissions_array);
    }

    /**
     * Static, so shared by every instance in the process: trackSettings compares against these so
     * that an analytics user property is sent only when its value changes, not on each resume.
     */
    private static int lastTheme = -1;
    private static int lastHwAccel = -1;
    /**
     * Null until the first trackSettings call in the process, after which the app store property
     * is not sent again.
     */
    private static String appStore = null;
    /**
     * 0 for the default theme, 1 for light, 2 for black, set in onCreate; -1 only before onCreate
     * runs.
     */
    private int themeMode = -1;
    /**
     * 1 or 0 when onCreate applied or skipped hardware acceleration for a base-layout screen, -1
     * when usesBaseLayout is false, which keeps trackSettings from reporting it.
     */
    private int hwAccelMode = -1;
    // The settings change count this screen was built with (see onResume).
    private int settingsChangeCount = base.settings.SettingsStore.getChangeCount();
    /**
     * Seeded in onCreate from the current configuration and compared again in
     * onConfigurationChanged; smallestWidthDp starting at 0 makes the first real value count as a
     * change.
     */
    private int screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
    private int smallestWidthDp = 0;
    private int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * The full-screen state to restore when multi-window mode ends; onMultiWindowModeChanged
     * stores the window's prior state here when multi-window mode is entered.
     */
    private boolean fullscreenRequested = true;
    /**
     * Set when multi-window mode ends while the activity is stopped, so that onStart applies the
     * orientation that could not be applied then.
     */
    private boolean configPending = false;
    private static int lastScreenSize = -1;
    private static String lastLanguage;
    /**
     * True between onStart and onStop; onMultiWindowModeChanged uses it to decide whether to act
     * at once or defer.
     */
    private boolean isStarted = false;
    private ArrayList<Runnable> pendingRunnables = null;
    /**
     * Driven by this activity's lifecycle: onStart and onStop call its onResume and onPause,
     * onPause dismisses entries not yet shown, onActivityResult forwards every result to it and
     * onDestroy dismisses all.
     */
    private PendingTaskManager hooks = new PendingTaskManager();
    /**
     * Created lazily on the UI thread by onResult and attached to the root coordinator layout.
     */
    private ToastView toast;
    /**
     * Set in setContentView only when the layout contains a Toolbar; while it is null, the menu,
     * title and action bar methods do nothing.
     */
    private ActionBar actionBar;
    /**
     * Read once by setContentView, so setHomeAsUp must be called before the layout is installed;
     * false also allows the drawer toggle when a drawer layout exists.
     */
    private boolean homeAsUp = true;
    private DrawerToggle drawerToggle;
    /**
     * menuEnabled is applied to the single action item with id 0 each time onCreateOptionsMenu
     * runs; menuShowAsAction adds the with-text flag to that item.
     */
    private boolean menuEnabled, menuShowAsAction = false;
    private int menuIcon;
    private String menuTitle;
    private Runnable menuAction;
    /**
     * Id of the launch in progress, saved in onSaveInstanceState and passed to handleRecreated
     * after recreation; cleared on any activity result and on a failed launch.
     */
    private String pendingRequestId = null;
    /**
     * 1 while a ResultCallback launch is outstanding, 0 otherwise; onActivityResult calls
     * resultCallback only for a result carrying this code.
     */
    private int requestCode = 0;
    private ResultCallback resultCallback = null;
    /**
     * Index 0 lets onActivityResult2 stash one result after recreation, and index 1 is reported
     * once by consumeRecreated; onRestoreInstanceState sets both and onPause clears both.
     */
    private boolean[] recreatedFlags = new boolean[] {false, false};
    /**
     * A result stashed by onActivityResult2 for takePendingResult; dropped in onPause so it never
     * carries over to a later resume.
     */
    private ActivityResult pendingResult = null;
    /**
     * Together with storageGranted, lets isPermissionPending tell whether the storage request made
     * by this instance is still unanswered or was denied.
     */
    private boolean permissionRequested = false;
    private boolean storageGranted = false;

    /**
     * Answer target for request code 3; each requestPermissionsWithCallback call replaces it, and
     * it is cleared after being invoked.
     */
    private PermissionCallback permissionCallback;

    /**
     * onResult receives the outcome of a launch made by startActivityForCallback or
     * startIntentSenderWithCallback; onFailure receives the exception when the launch itself
     * throws, and onResult is then not called.
     */
    public interface ResultCallback {
        void onResult(int result_code, Intent data);
        void onFailure(Exception ex);
    }

    /**
     * Reruns the steps that depend on screen metrics after a size or orientation change: the task
     * manager gets its flushIfResumed call, and the toolbar is restyled because the theme's action
     * bar height can differ per configuration. The overridable onScreenMetricChanged is called
     * last.
     */
    private void refreshUi() {
        hooks.flushIfResumed();

        styleToolbar();

        onScreenMetricChanged();
    }

    /**
     * Asks for both storage permissions with request code 2, and the answer arrives in
     * onRequestPermissionsResult. Nothing is requested when scoped storage is on, below Android M
     * where permissions are granted at install, or when both are already granted.
     */
    private void requestStoragePermission() {
        if (FeatureFlags.scopedStorage) { return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return; }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
         && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Marked before the request, so isPermissionPending reports false until the grant is
        // recorded.
        permissionRequested = true;
        requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    /**
     * Shown when storage access was refused; it offers a help button, plus an app-details settings
     * button only if DisplayUtil reports that the settings intent can be resolved.
     */
    private void showPermissionDialog() {
        final Intent setting_intent = new Intent();
        setting_intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        setting_intent.setData(Uri.parse("package:" + getPackageName()));

        // A one-element array lets the anonymous listener record the chosen intent; it stays null
        // unless the settings button was pressed.
        final Intent[] setting_intent_holder = new Intent[] {null};
        final MessageDialog mDialog = new MessageDialog(this);
        mDialog.setTitleAndMessage(LocaleManager.getString2(this, 17),
                                   LocaleManager.getString2(this, 41));
        SeparatedButtonBar buttons = new SeparatedButtonBar(this);
        buttons.addButton(LocaleManager.getString2(this, 57), R.drawable.ic_help,
                          new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLinks.openUrl(BaseActivity.this, "https://www.app-help.example/help/m-permissions.html");
                }
            }
        );

        if (DisplayUtil.canResolve(this, setting_intent)) {
            buttons.addButton(LocaleManager.getString2(this, 42), R.drawable.ic_option,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setting_intent_holder[0] = setting_intent;
                        mDialog.dismiss3();
                    }
                }
            );
        }

        mDialog.setContentView(buttons, false);

        mDialog.setButtonLabel(0, LocaleManager.getString2(this, 44));

        mDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button_id) {
                dialog.dismiss3();
            }
        });

        // Every way of closing the dialog finishes this screen; the settings page is started after
        // finish only when its button closed the dialog.
        mDialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog dialog) {
                finish();

                if (setting_intent_holder[0] != null) {
                    startActivity(setting_intent_holder[0]);
                }
            }
        });

        mDialog.show();
    }

    /**
     * Applies the action bar title and subtitle text styles and sizes the toolbar to the theme's
     * actionBarSize; a theme without that attribute yields height 0, and any failure while reading
     * or applying the size is only logged.
     */
    private void styleToolbar() {
        View v = findViewById(R.id.toolbar_actionbar);
        if (!(v instanceof Toolbar)) {
            return;
        }
        Toolbar toolbar = (Toolbar)v;
        toolbar.setTitleTextAppearance(toolbar.getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        toolbar.setSubtitleTextAppearance(toolbar.getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle);
        try {
            TypedArray a = getTheme().obtainStyledAttributes(new int[] {R.attr.actionBarSize});
            int actionBarHeight = a.getDimensionPixelSize(0, 0);
            a.recycle();
            toolbar.setMinimumHeight(actionBarHeight);

            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            // A toolbar not yet attached to a parent has no layout params, so new full-width ones
            // are created with the action bar height.
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight);
            } else {
                layoutParams.height = actionBarHeight;
            }
            toolbar.setLayoutParams(layoutParams);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends analytics user properties for theme, hardware acceleration, app store, screen size and
     * language, each only when it differs from the process-wide last value. For example, themeMode
     * 2 reports black, 1 reports light and 0 reports dark.
     */
    private void trackSettings() {
        if (themeMode != lastTheme) {
            lastTheme = themeMode;
            String value = (lastTheme == 2) ? "black" : ((lastTheme == 1) ? "light" : "dark");
            Analytics.setUserProperty(this, "theme", value);
        }

        // -1 means this screen did not decide hardware acceleration, so nothing is reported for
        // it.
        if (hwAccelMode != -1 && hwAccelMode != lastHwAccel) {
            lastHwAccel = hwAccelMode;
            Analytics.setUserProperty(this, "hwaccel", (lastHwAccel > 0 ? "1" : "0"));
        }

        if (appStore == null) {
            appStore = "google";
            Analytics.setUserProperty(this, "appstore", appStore);
        }

        // Masking screenLayout keeps just the size bucket. A bucket at or below SMALL, including
        // the undefined value 0, reports small; NORMAL and LARGE report their own names, and
        // anything larger reports xlarge.
        int screen_size = getResources().getConfiguration().screenLayout &
                          Configuration.SCREENLAYOUT_SIZE_MASK;
        if (lastScreenSize != screen_size) {
            lastScreenSize = screen_size;
            String size = "xlarge";
            if (screen_size <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
                size = "small";
            } else if (screen_size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                size = "normal";
            } else if (screen_size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                size = "large";
            }
            Analytics.setUserProperty(this, "screensize", size);
        }

        String language = LocaleManager.getLanguage(this);
        if (language != null && !language.equals(lastLanguage)) {
            lastLanguage = language;
            Analytics.setUserProperty(this, "lang", language);
        }
    }

    /**
     * Locks the screen to portrait when not in multi-window mode and DisplayUtil's size class is
     * below 2; otherwise it leaves orientation to the system. An IllegalStateException from
     * setRequestedOrientation is logged, and the log line then shows the requested value next to
     * the one actually in effect.
     */
    private void applyOrientation(boolean in_multi_window_mode) {
        // smaller screen types stay in portrait unless the flag is set
        int requested_orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (!in_multi_window_mode && DisplayUtil.getScreenSizeClass(this) < 2) {
            requested_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        try {
            setRequestedOrientation(requested_orientation);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        LogHelper.info(this, "initializeOrientation: type=" + DisplayUtil.getScreenSizeClass(this) +
                             ",req=" + requested_orientation + " " + getRequestedOrientation());
    }

    /**
     * Only writes a log entry; subclasses may override it.
     */
    public void prepareDestroy() {
        LogHelper.info(this, "onPrepareDestroy");
    }

    /**
     * Called by refreshUi after a screen size or orientation change; the base version only logs
     * the new metrics, and subclasses that depend on them can override it.
     */
    public void onScreenMetricChanged() {
        LogHelper.info(this, "onScreenMetricChanged: mScreenSize=" + screenSize +
               ",mScreenSmallestWidthDp=" + smallestWidthDp +
               ",mScreenOrientation=" + screenOrientation
        );
    }

    /**
     * Inflates the shared base layout with no parent and installs it through the overridden
     * setContentView, so its toolbar and drawer get wired; it returns the inner linear layout that
     * subclasses fill with their own content.
     */
    public LinearLayout createBaseLayout() {
        CoordinatorLayout root_layout = (CoordinatorLayout) LayoutInflater.from(this).inflate(R.layout.base_layout, null);
        LinearLayout base_content_layout = (LinearLayout)root_layout.findViewById(R.id.base_content_layout);
        setContentView(root_layout);
        return base_content_layout;
    }

    /**
     * Takes effect only when called before setContentView, which reads homeAsUp once.
     */
    public void setHomeAsUp(boolean use_home_as_up) {
        homeAsUp = use_home_as_up;
    }

    /**
     * Does nothing without an action bar; exceptions from show or hide are logged.
     */
    public void setActionBarVisible(boolean show) {
        if (actionBar != null) {
            try {
                if (show) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hides the action bar for full screen and reapplies the orientation, passing fullscreen_mode
     * as the multi-window argument, so full screen leaves orientation unspecified instead of
     * locked to portrait.
     */
    public void setFullscreenMode(boolean fullscreen_mode) {
        setActionBarVisible(!fullscreen_mode);
        applyOrientation(fullscreen_mode);
    }

    /**
     * Ignored without an action bar; otherwise the stored value is applied to item 0 when the
     * invalidated menu is rebuilt.
     */
    public void setMenuItemEnabled(boolean enabled) {
        if (actionBar != null) {
            menuEnabled = enabled;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * was_fullscreen is true when FLAG_FULLSCREEN is clear. The flag is rewritten only when the
     * request differs from that value: true clears the flag and false sets it. In multi-window
     * mode the caller's value is kept in fullscreenRequested and true is used instead, so the flag
     * ends up cleared. The method returns the state seen before any change, which
     * onMultiWindowModeChanged keeps for later restoring.
     */
    public boolean applyFullScreen(boolean enable_fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            fullscreenRequested = enable_fullscreen;
            enable_fullscreen = true;
        }
        boolean was_fullscreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        if (enable_fullscreen != was_fullscreen) {
            try {
                getWindow().setFlags(enable_fullscreen ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return was_fullscreen;
    }

    /**
     * Pairs with the startActivity overrides so that screens fade both in and out.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public final PendingTaskManager getTaskManager() {
        return hooks;
    }

    /**
     * Clears pendingRequestId for any result. Only a result whose code matches requestCode (1 for
     * callback launches) goes to resultCallback, which is taken and nulled before the call so that
     * a callback starting another launch can install its own. Every result, callback ones
     * included, is then forwarded to the task manager.
     */
    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        LogHelper.info(this, "onActivityResult: " +
                          (recreatedFlags[0] ? "recreated: " : "") +
                          "requestCode=" + request_code + ",resultCode=" + result_code +
                          ",data=" + data);
        pendingRequestId = null;
        if (request_code == requestCode) {
            requestCode = 0;
            ResultCallback callback = resultCallback;
            resultCallback = null;
            if (callback != null) {
                try {
                    callback.onResult(result_code, data);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
        hooks.onActivityResult(request_code, result_code, data);
    }

    /**
     * An IllegalStateException from the default back handling is logged, and the activity is
     * closed through finishAfterTransition instead, with an analytics event recording the case.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            super.finishAfterTransition();
            Analytics.logEvent(this, "etc", "activity-back-exception");
        }
    }

    /**
     * The drawer toggle is given the new configuration as ActionBarDrawerToggle expects. Bit 1
     * marks a size change and bit 2 an orientation change, and the UI is refreshed once if either
     * bit is set.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }

        int screen_changes = 0;
        if (updateScreenSize(newConfig)) {
            screen_changes = 1;
        }
        if (updateScreenOrientation(newConfig)) {
            screen_changes |= 2;
        }
        if (screen_changes != 0) {
            refreshUi();
        }
    }

    /**
     * The theme is set before super.onCreate so that it is in place before any view is created; a
     * stored value other than light or black keeps the manifest theme and mode 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handle Theme
        if (usesCustomTheme()) {
            String theme_value = AppSettings.getTheme();
            if ("light".equals(theme_value)) {
                setTheme(R.style.LTheme_Light);
                themeMode = 1;
            } else if ("black".equals(theme_value)) {
                setTheme(R.style.LTheme_Black);
                themeMode = 2;
            } else {
                themeMode = 0;
            }
        } else {
            themeMode = 0;
        }

        super.onCreate(savedInstanceState);

        if (usesBaseLayout()) {
            // Hardware acceleration is decided from the settings and the device memory class and
            // set on the window before any content view exists; screens without the base layout
            // skip the decision and get mode -1.
            if (AppSettings.isHardwareAccelerated(MemoryLimits.getMemoryClass(this))) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                     WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                hwAccelMode = 1;
            } else {
                hwAccelMode = 0;
            }
        } else {
            hwAccelMode = -1;
        }

        // Registers the screen with ActivityStack, passing the result of the overridable
        // isSecureScreen.
        ActivityStack.getInstance().onActivityCreated(this, isSecureScreen());

        LocaleManager.applyDefaultLocale(this);

        // The return values are ignored here; these calls only seed the fields that
        // onConfigurationChanged later compares against.
        updateScreenSize(getResources().getConfiguration());
        updateScreenOrientation(getResources().getConfiguration());
        applyOrientation(false);

        if (shouldRequestPermissions()) {
            requestStoragePermission();
        }
    }

    /**
     * Runs each time the menu is invalidated. Item id 0 is the single action item, shown as an
     * action when menuAction is set; entries from getMenuItems go to the overflow with their own
     * ids, which should not be 0 because onOptionsItemSelected routes id 0 to menuAction. Returns
     * true only when at least one item was added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (actionBar == null) {
            return false;
        }

        menu.clear();
        if (menuAction != null) {
            MenuItem item = menu.add(0, 0, 0, menuTitle);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                     (menuShowAsAction ? MenuItem.SHOW_AS_ACTION_WITH_TEXT : 0));
            item.setIcon(LocaleManager.getActionIconDrawable(actionBar.getThemedContext(), menuIcon));
            item.setEnabled(menuEnabled);
        }

        List<MenuEntry> items2 = getMenuItems();
        if (items2 != null) {
            int num_items = items2.size();
            for (int i = 0; i < num_items; i++) {
                MenuEntry item2 = items2.get(i);
                MenuItem item = menu.add(0, item2.id, 0, item2.title);
                item.setShowAsAction(0);
                if (!item2.enabled) {
                    item.setEnabled(false);
                }
            }
        }

        return (menu.size() > 0);
    }

    /**
     * Unregisters the screen from ActivityStack, dismisses the task manager's entries and drops
     * the result callback so that no result reaches a destroyed screen, then notifies the backup
     * agent.
     */
    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().onActivityDestroyed(this);

        hooks.dismissAll();

        resultCallback = null;

        LBackupAgent.notifyDestroyed(getApplicationContext());

        super.onDestroy();
    }

    /**
     * On entering multi-window mode, applyFullScreen(true) first stores true in
     * fullscreenRequested and then returns the earlier state, which overwrites it, so the field
     * holds the pre-multi-window state. On leaving, a started activity reapplies its orientation,
     * refreshes the UI and restores that state, while a stopped one defers the orientation to
     * onStart through configPending.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        LogHelper.info(this, "onMultiWindowModeChanged: " + isInMultiWindowMode);
        if (isInMultiWindowMode) {
            fullscreenRequested = applyFullScreen(true);
        } else {
            if (isStarted) {
                configPending = false;
                applyOrientation(false);
                refreshUi();
                applyFullScreen(fullscreenRequested);
            } else {
                configPending = true;
            }
        }
    }

    /**
     * The drawer toggle gets the first chance and handles the home item when a drawer is attached.
     * With an action bar present, id 0 is consumed even when menuAction is null, other ids go to
     * onMenuItemSelected, and unhandled items fall back to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (actionBar != null) {
            if (item.getItemId() == 0) {
                if (menuAction != null) {
                    try {
                        menuAction.run();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return true;
            } else if (onMenuItemSelected(item.getItemId())) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses the task manager's entries not yet shown and forgets the recreation state, so the
     * flags and any stashed result apply only to the first resume after recreation.
     */
    @Override
    protected void onPause() {
        hooks.dismissUnshown();

        // clear recreation flags
        recreatedFlags[0] = recreatedFlags[1] = false;

        pendingResult = null;

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Runs after each resume: analytics properties are re-sent only if they changed, and the
     * remote config is refreshed.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        trackSettings();
        ConfigReader.refresh();
    }

    /**
     * Without an action bar, no menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (actionBar == null) {
            return false;
        }
        return (menu.size() > 0);
    }

    /**
     * Code 2 is the storage request from onCreate: fewer than two answers are ignored, two grants
     * record storageGranted and call onPermissionsGranted, and anything else shows the dialog that
     * ends by finishing the screen. Code 3 answers requestPermissionsWithCallback with only the
     * granted names.
     */
    @Override
    public void onRequestPermissionsResult(int request_code, final String permissions[], final int[] grant_results) {
        if (request_code == 2) {
            if (permissions.length < 2 || grant_results.length < 2) { return; }
            if (grant_results[0] == PackageManager.PERMISSION_GRANTED
             && grant_results[1] == PackageManager.PERMISSION_GRANTED) {
                storageGranted = true;
                onPermissionsGranted();
            } else {
                showPermissionDialog();
            }
        } else if (request_code == 3) {
            ArrayList<String> granted_permissions = new ArrayList<String>();
            for (int i = 0, l = permissions.length; i < l; i++) {
                if (grant_results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted_permissions.add(permissions[i]);
                }
            }
            // Exceptions from the callback are logged, and the callback is cleared either way, so
            // each request is answered at most once.
            try {
                permissionCallback.onPermissionResult(granted_permissions.toArray(
                        new String[granted_permissions.size()]));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            permissionCallback = null;
        }
    }

    /**
     * The ActivityId key, written only by onSaveInstanceState, marks a bundle from an earlier
     * instance of this screen; both recreation flags are then set, and the saved request id is
     * checked by handleRecreated.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        LogHelper.info(this, "onRestoreInstanceState");

        if (savedInstanceState != null) {
            String localClassName = savedInstanceState.getString("ActivityId");
            if (localClassName != null) {
                recreatedFlags[0] = recreatedFlags[1] = true;
                handleRecreated(savedInstanceState.getString("ActivityRequestId"));
            }
        }
    }

    /**
     * Each queued runnable runs once, failures are logged, and the queue is emptied so nothing
     * runs twice.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (pendingRunnables != null && pendingRunnables.size() > 0) {
            for (Runnable run : pendingRunnables) {
                try {
                    run.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            pendingRunnables.clear();
        }

        // Settings were changed elsewhere (settings screen, config import) since this screen read
        // them: it is rebuilt, so theme, language and layout direction follow.
        if (settingsChangeCount != base.settings.SettingsStore.getChangeCount()) {
            settingsChangeCount = base.settings.SettingsStore.getChangeCount();
            recreate();
        }
    }

    /**
     * Stores the class name as the recreation marker, together with the outstanding request id,
     * which may be null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LogHelper.info(this, "onSaveInstanceState");

        String localClassName = getLocalClassName();
        outState.putString("ActivityId", localClassName);
        outState.putString("ActivityRequestId", pendingRequestId);
    }

    /**
     * isStarted is set before the deferred orientation is applied; the task manager's onResume is
     * tied to start, not to resume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
        if (configPending) {
            configPending = false;
            applyOrientation(false);
        }
        hooks.onResume();
    }

    /**
     * The task manager is paused before isStarted drops, mirroring onStart.
     */
    @Override
    protected void onStop() {
        hooks.onPause();
        isStarted = false;
        super.onStop();
    }

    /**
     * Returns true with scoped storage, when this instance made no storage request, or once
     * storage was granted; it returns false only while a request made here is unanswered or was
     * denied.
     */
    protected boolean isPermissionPending() {
        if (FeatureFlags.scopedStorage) {
            return true;
        }
        return !permissionRequested || storageGranted;
    }

    /**
     * Hands out the stashed result once and clears it.
     */
    protected ActivityResult takePendingResult() {
        ActivityResult result = pendingResult;
        pendingResult = null;
        return result;
    }

    /**
     * Forces left-to-right on the view tree. If the layout has a Toolbar, the Toolbar becomes the
     * support action bar, home-as-up is enabled when homeAsUp is set, navigation clicks go to
     * onBackPressed and the Toolbar is styled. With homeAsUp false and a base drawer layout
     * present, a DrawerToggle is attached as the drawer's listener.
     */
    @Override
    public void setContentView(View view) {
        LocaleManager.forceViewLtr(view);
        super.setContentView(view);
        View toolbar_view = view.findViewById(R.id.toolbar_actionbar);
        if (toolbar_view instanceof Toolbar) {
            final Toolbar toolbar = (Toolbar)toolbar_view;
            setSupportActionBar(toolbar);

            actionBar = getSupportActionBar();
            if (actionBar != null && homeAsUp) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            styleToolbar();

            if (!homeAsUp) {
                DrawerLayout drawer_layout = (DrawerLayout)findViewById(R.id.base_drawer_layout);
                if (drawer_layout != null) {
                    drawerToggle = new DrawerToggle(this, drawer_layout, toolbar,
                                                    R.string.app_name, R.string.app_name);
                    drawer_layout.addDrawerListener(drawerToggle);
                }
            }
        }
    }

    /**
     * A null view switches the custom title off again; the call is ignored without an action bar.
     */
    public void setTitleCenterView(View view) {
        if (actionBar != null) {
            if (view != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(view, new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                actionBar.setDisplayShowCustomEnabled(false);
            }
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int code) {
        super.startActivityForResult(intent, code);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Null when the installed layout has no base coordinator, and onResult then drops its
     * messages.
     */
    public CoordinatorLayout getRootCoordinatorLayout() {
        return (CoordinatorLayout)findViewById(R.id.base_coordinator_layout);
    }

    /**
     * Reports recreation once: the first call after onRestoreInstanceState returns true and clears
     * both flags, so onActivityResult2 no longer stashes a result either.
     */
    protected final boolean consumeRecreated() {
        boolean recreated = recreatedFlags[1];
        recreatedFlags[0] = recreatedFlags[1] = false;
        return recreated;
    }

    protected boolean hasDrawer() {
        return (drawerToggle != null);
    }

    public final boolean isPortrait() {
        return (screenOrientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Returns true and stores the new values when the size bucket or the smallest width in dp
     * differs from the stored ones. Rotating a device changes neither, because the smallest width
     * does not depend on orientation, so only updateScreenOrientation reports that change.
     */
    private boolean updateScreenSize(Configuration cfg) {
        int screen_size = (cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        int smallest_width_dp = cfg.smallestScreenWidthDp;
        if (screen_size != screenSize || smallest_width_dp != smallestWidthDp) {
            LogHelper.info(this, "updateScreenSize: " +
                        screenSize + "->" + screen_size + "," +
                        smallestWidthDp + "->" + smallest_width_dp
            );
            screenSize = screen_size;
            smallestWidthDp = smallest_width_dp;
            return true;
        }
        return false;
    }

    private boolean updateScreenOrientation(Configuration cfg) {
        int orientation = cfg.orientation;
        if (orientation != screenOrientation) {
            LogHelper.info(this, "updateScreenOrientation: " + screenOrientation + "->" + orientation);
            screenOrientation = orientation;
            return true;
        }
        return false;
    }

    /**
     * True only when a drawer exists and was open at the start edge; the key code is then passed
     * to onDrawerClosed as the selected item.
     */
    public boolean handleDrawerKey(int key_code) {
        if (drawerToggle != null) {
            return drawerToggle.closeDrawerWithItem(key_code);
        }
        return false;
    }

    /**
     * The default adds no overflow entries; subclasses return them for onCreateOptionsMenu.
     */
    public List<MenuEntry> getMenuItems() {
		return null;
	}

    /**
     * Starts the support action mode (the selection toolbar of the home gallery and the image
     * browser) on this activity's action bar.
     */
    public androidx.appcompat.view.ActionMode beginActionMode(androidx.appcompat.view.ActionMode.Callback callback) {
        return startSupportActionMode(callback);
    }

    public void setTitleText(String text) {
        if (actionBar != null) {
            actionBar.setTitle(text);
        }
    }

    public void onDrawerOpened() {
    }

    public void onDrawerClosed(int selected_item) {
    }

    public boolean onMenuItemSelected(int item_id) {
        return false;
    }

    /**
     * Records the request id for a launch whose result the subclass handles; if the launch throws,
     * the id is cleared and the exception is rethrown.
     */
    public void startActivityWithRequest(String request_id, Intent intent, int request_code) {
        try {
            pendingRequestId = request_id;
            startActivityForResult(intent, request_code);
        } catch (Exception ex) {
            pendingRequestId = null;
            throw ex;
        }
    }

    /**
     * After recreation, shows a warning dialog when the always-finish-activities developer setting
     * is on and an outstanding request id does not start with '@'. It returns true when the dialog
     * was shown, and a failure to read the setting counts as off.
     */
    protected boolean handleRecreated(String request_id) {
        LogHelper.info(this, "onRecreated: activityRequestId=" + request_id);
        int always_finish_activities = 0;
        try {
            always_finish_activities = Settings.Global.getInt(getContentResolver(),
                                                              Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (always_finish_activities > 0 && request_id != null && !request_id.startsWith("@")) {
            final MessageDialog mDialog = new MessageDialog(this);
            SeparatedButtonBar buttons = new SeparatedButtonBar(this);
            buttons.addButton(LocaleManager.getString2(this, 57), R.drawable.ic_help,
                                        new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLinks.openFaq(BaseActivity.this, "developer-options-afa");
                }
            });
            buttons.addButton(LocaleManager.getString2(this, 37), R.drawable.ic_option,
                                        new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The development settings button logs its analytics event even when starting
                    // that page failed and onError reported the failure.
                    mDialog.dismiss3();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    intent.addFlags(524288);
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onError(19, null, null);
                    }
                    Analytics.logEvent(BaseActivity.this, "etc", "dev-opt-afa-settings");
                }
            });

            mDialog.setTitleAndMessage(LocaleManager.getString2(this, 17),
                                       LocaleManager.getString2(this, 38));
            mDialog.setContentView(buttons, false);

            mDialog.setButtonLabel(0, LocaleManager.getString2(this, 44));

            mDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog, int button_id) {
                    dialog.dismiss3();
                }
            });

            mDialog.show();
            Analytics.logEvent(this, "etc", "dev-opt-afa");
            return true;
        }
        return false;
    }

    /**
     * Like startActivityWithRequest, but a failed launch is logged and reported through onError
     * with the caller's error code instead of being thrown.
     */
    public void startActivityWithFallback(String request_id, Intent intent, int request_code, int error_code) {
        try {
            pendingRequestId = request_id;
            startActivityForResult(intent, request_code);
        } catch (Exception ex) {
            pendingRequestId = null;
            ex.printStackTrace();
            onError(error_code, null, null);
        }
    }

    /**
     * Uses the fixed request code 1 so that onActivityResult can route the result to the callback;
     * only one callback launch can be outstanding, because a new one replaces these fields. A
     * launch exception resets the state and goes to callback.onFailure.
     */
    public void startActivityForCallback(String request_id, Intent intent, ResultCallback callback) {
        try {
            pendingRequestId = request_id;
            requestCode = 1;
            resultCallback = callback;
            startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            pendingRequestId = null;
            requestCode = 0;
            resultCallback = null;
            ex.printStackTrace();
            callback.onFailure(ex);
        }
    }

    /**
     * Same as startIntentSenderWithCallback, with no request id to save.
     */
    public void startIntentSenderForCallback(PendingIntent pi, ResultCallback callback) {
        startIntentSenderWithCallback(null,
                                      pi, callback);
    }

    /**
     * Like startActivityForCallback, but launches the PendingIntent's IntentSender with no fill-in
     * intent and no flags.
     */
    public void startIntentSenderWithCallback(String request_id,
                                                 PendingIntent pi, ResultCallback callback) {
        try {
            pendingRequestId = request_id;
            requestCode = 1;
            resultCallback = callback;
            super.startIntentSenderForResult(pi.getIntentSender(),
                                             requestCode, null, 0, 0, 0);
        } catch (Exception ex) {
            pendingRequestId = null;
            requestCode = 0;
            resultCallback = null;
            ex.printStackTrace();
            callback.onFailure(ex);
        }
    }

    /**
     * When this is the first result after recreation, stores it for takePendingResult and returns
     * true, clearing index 0 so that later results pass through. Otherwise it clears any stored
     * result and returns false.
     */
    protected boolean onActivityResult2(int request_code, int result_code, Intent data) {
        // keep the result for later if the activity was recreated
        if (recreatedFlags[0]) {
            recreatedFlags[0] = false;
            pendingResult = new ActivityResult(request_code, result_code, data);
            return true;
        }
        pendingResult = null;
        return false;
    }

    /**
     * Resolves the string id through LocaleManager and shows it like the text variant.
     */
    @Override
    public void onResult(int string_id, boolean use_long_duration) {
        onResult(LocaleManager.getString2(this, string_id), use_long_duration);
    }

    /**
     * Can be called from any thread. The toast is shown on the UI thread and created on first use;
     * the message is dropped with a log entry when there is no root coordinator layout.
     */
    @Override
    public void onResult(final String text, final boolean use_long_duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    CoordinatorLayout layout = getRootCoordinatorLayout();
                    if (layout == null) {
                        LogHelper.error(BaseActivity.this, "LToast: rootCoordinatorLayout == null");
                        return;
                    }
                    toast = ToastView.attach(layout, 0);
                }
                toast.show(text, use_long_duration);
            }
        });
    }

    @Override
    public void onError(int string_id, String error_text, LException error) {
        onError(LocaleManager.getString2(this, string_id), error_text, error);
    }

    /**
     * Hands the error to ErrorReporter's dialog on the UI thread.
     */
    @Override
    public void onError(final String log_text, final String error_text, final LException error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorReporter.showErrorDialog(BaseActivity.this, log_text, error_text, error);
            }
        });
    }

    /**
     * Only checks the permission and never prompts: true below Android M or when it is granted.
     */
    public boolean requestLicense(String permission_name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int permission_status = ContextCompat.checkSelfPermission(this, permission_name);
        return (permission_status == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Below Android M nothing is requested and the callback is not called; otherwise the callback
     * from any earlier call is replaced.
     */
    public void requestPermissionsWithCallback(String permissions[], PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        permissionCallback = callback;
        requestPermissions(permissions, 3);
    }

    /**
     * Called after both storage permissions are granted through the request made in onCreate.
     */
    protected void onPermissionsGranted() {
    }

    /**
     * Overridable switches read in onCreate: whether to request storage, whether the base layout
     * is used (which gates the hardware acceleration decision), whether the custom theme applies,
     * and the secure flag passed to ActivityStack.
     */
    protected boolean shouldRequestPermissions() {
        return true;
    }

    protected boolean usesBaseLayout() {
        return true;
    }

    protected boolean usesCustomTheme() {
        return true;
    }

    protected boolean isSecureScreen() {
        return false;
    }

    /**
     * Forwards drawer open and close events to the activity. It holds the activity and drawer only
     * through weak references, so callbacks are skipped once either is gone. pendingItemId carries
     * the item chosen by closeDrawerWithItem into onDrawerClosed and is 0 when the drawer was
     * closed any other way.
     */
    private static class DrawerToggle extends ActionBarDrawerToggle {
        private WeakReference<BaseActivity> activityRef;
        private WeakReference<DrawerLayout> drawerRef;
        private int pendingItemId;

        public DrawerToggle(BaseActivity activity, DrawerLayout drawerLayout,
                            Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
            activityRef = new WeakReference<>(activity);
            drawerRef = new WeakReference<>(drawerLayout);
            pendingItemId = 0;
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Opening resets any item id left from a close that never completed.
            pendingItemId = 0;
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDrawerOpened();
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            int item_id = pendingItemId;
            pendingItemId = 0;
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDrawerClosed(item_id);
            }
        }

        public boolean closeDrawerWithItem(int item_id) {
            DrawerLayout drawerLayout = drawerRef.get();
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                // The id is stored here and handed to onDrawerClosed by onDrawerClosed(View), which then resets
                // it.
                pendingItemId = item_id;
                drawerLayout.closeDrawers();
                return true;
            }
            return false;
        }
    }
}
