/*
 * Drives the About, About detail, Restart and Main screens under Robolectric. It clicks views
 * found by the localized text that LocaleManager.getString2 returns, and checks the next started
 * intent or the shown dialog. The click, dialog, find and waitFor helpers come from
 * LanguageSettingsBackupTest. The release-notes test relies on the "notice" preferences storing
 * the last version code shown.
 */
package app.activity;

import static app.activity.LanguageSettingsBackupTest.click;
import static app.activity.LanguageSettingsBackupTest.dialog;
import static app.activity.LanguageSettingsBackupTest.find;
import static app.activity.LanguageSettingsBackupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.res.LocaleManager;
import lib.exception.LOutOfMemoryException;

/** About and its details, restart and bug report, release notes once per version. */
@RunWith(RobolectricTestRunner.class)
public class AboutRestartNoticeTest {

    /**
     * Depth-first search returning the first view of the type in child order, or null.
     */
    private static <T extends View> T findType(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findType(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True when any TextView in the tree contains the text as a substring.
     */
    private static boolean shows(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Consumes the next started intent from Robolectric's queue, so calls must follow the order in
     * which activities were started.
     */
    private static Intent next(Activity activity, Class<?> target) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aboutOpensChangelogAndTranslators() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View root = about.getWindow().getDecorView();
        // Each click is followed by next(), so each captured intent belongs to the click just
        // before it.
        click(root, LocaleManager.getString2(about, 703));
        Intent translators = next(about, AboutDetailActivity.class);
        click(root, LocaleManager.getString2(about, 702));
        Intent changelog = next(about, AboutDetailActivity.class);

        AboutDetailActivity list = Robolectric.buildActivity(AboutDetailActivity.class, translators).setup().get();
        // Lets posted work run before the list is searched.
        ShadowLooper.idleMainLooper();
        assertNotNull(find(list.getWindow().getDecorView(), "English", TextView.class));

        AboutDetailActivity notes = Robolectric.buildActivity(AboutDetailActivity.class, changelog).setup().get();
        WebView web = findType(notes.getWindow().getDecorView(), WebView.class);
        // The changelog page URL carries the version code as a query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("changelog/index.html?v=2020012600"));
    }

    @Test
    public void restartScreenErrorDialogAndBugReportMail() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadowOf(about).clickMenuItem(105));
        next(about, RestartActivity.class);
        RestartActivity restart = Robolectric.buildActivity(RestartActivity.class).setup().get();
        click(restart.getWindow().getDecorView(), LocaleManager.getString2(restart, 47));
        // The button on the restart screen finishes it.
        assertTrue(restart.isFinishing());

        // Out of memory: the error dialog offers the restart screen.
        about.onError("failed", null, new LOutOfMemoryException());
        // Lets the error dialog show before it is clicked.
        ShadowLooper.idleMainLooper();
        click(dialog(), LocaleManager.getString2(about, 328));
        next(about, RestartActivity.class);

        // Nav 103: the report goes out as a mail with the device information.
        assertTrue(shadowOf(about).clickMenuItem(103));
        ShadowLooper.idleMainLooper();
        click(dialog(), LocaleManager.getString2(about, 726));
        // The report is the next started intent after the dialog's button is clicked.
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("bugreport@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 10.01.01] Bug Report"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[Device Information]"));
    }

    @Test
    public void releaseNotesShowOncePerVersion() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // First start: the notes of this version, read from the asset.
        assertTrue(shows(dialog(), "v10.01.01"));
        assertTrue(shows(dialog(), "\u2022 Tools: crop puzzle"));
        SharedPreferences prefs = main.getSharedPreferences("notice", 0);
        // The first notice records the current version code.
        assertEquals(2020012600, prefs.getInt("LastVersionCode", 0));
        int shown = ShadowDialog.getShownDialogs().size();
        // No new dialog may appear, which the unchanged shown-dialog count confirms.
        main.onResult(0);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // After an update with ads on, the notes link to the settings screen.
        prefs.edit().putInt("LastVersionCode", 2019120100).commit();
        VersionNotice.showNoticeIfUpdated(main, true);
        final String link = LocaleManager.getString2(main, 719);
        // Polls because the notice can appear asynchronously.
        waitFor(() -> shows(dialog(), link));
        click(dialog(), link);
        next(main, SettingsActivity.class);
    }
}
