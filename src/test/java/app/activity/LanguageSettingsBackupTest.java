/*
 * Drives the translation tool, the settings screen and the backup screen under Robolectric, only
 * through the text shown on screen. find does a depth-first search for the first view of a type
 * whose text matches exactly, and click climbs from that label to the nearest ancestor with a
 * click listener. pick confirms the storage notice and then answers the document request with a
 * file URI. waitFor and waitForResult poll while idling the main looper, so the backup screen's
 * worker can finish after the click. Tests share state through the SettingsStore singleton and
 * LocaleManager, and they read back the files they write.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.guru.rummy.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.res.LocaleManager;
import base.settings.SettingsStore;
import base.settings.SettingsStore.FilterValues;

/** Translation tool, settings screen, settings and preset backup. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSettingsBackupTest {

    /**
     * Pre-order search in child order that returns the first hit. A view matches only if it is
     * both the wanted type and a TextView and its text equals the label exactly, case included.
     * Returns null when nothing matches.
     */
    static <T extends View> T find(View root, String text, Class<T> type) {
        if (type.isInstance(root) && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), text, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest view around the text that takes clicks. */
    static void click(View root, String text) {
        View view = find(root, text, TextView.class);
        assertNotNull(text, view);
        // A label often sits inside a row or cell that holds the listener, so parents are climbed
        // until one has it.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs what the click posted to the main looper before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    static View dialog() {
        // This is Robolectric's record of the most recently shown dialog. Its decor view is
        // returned so find can search the whole dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Confirms the storage-picker notice, then answers the document picker with file. */
    static Intent pick(Activity activity, File file) {
        click(dialog(), LocaleManager.getString2(activity, 58));
        // Confirming the notice must start an activity for result. The shadow records that
        // request, and receiveResult answers it with RESULT_OK as if the user had chosen file.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        // The request is returned so a test can check what kind of document was asked for.
        return request;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each wait, for at most 500 rounds of a 10 ms sleep plus a
        // main looper idle, about five seconds. It then asserts once more, so a timeout fails the
        // test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The backup screen's worker is done once its result dialog shows. */
    static void waitForResult(Activity activity, int message) throws InterruptedException {
        // The message is resolved once. The poll then looks for that exact text in whichever
        // dialog was shown last.
        final String text = LocaleManager.getString2(activity, message);
        waitFor(() -> find(dialog(), text, TextView.class) != null);
    }

    @Test
    public void fifthTapOnTranslatorsEnablesTranslationToolThatExportsImportsAndUnloads() throws Exception {
        AboutDetailActivity translators = Robolectric.buildActivity(AboutDetailActivity.class,
                new Intent("translators")).setup().get();
        ShadowLooper.idleMainLooper();
        View contact = find(translators.getWindow().getDecorView(),
                "If you would like to participate in the translation, please contact us.", TextView.class);
        // Five taps in a row turn the translation tool on, and the activity then starts
        // MainActivity.
        for (int i = 0; i < 5; i++) {
            contact.performClick();
        }
        assertTrue(LocaleManager.hasTranslationTool(translators));
        assertEquals(MainActivity.class.getName(), shadowOf(translators).getNextStartedActivity().getComponent().getClassName());

        // Nav entry 104 opens the tool; the current-language export writes every key.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The menu item is clicked through the shadow; true means an item with id 104 handled it.
        assertTrue(shadowOf(about).clickMenuItem(104));
        ShadowLooper.idleMainLooper();
        View tool = dialog();
        // The entry label is built from string 3 followed by the fixed suffix for the current
        // language.
        click(tool, LocaleManager.getString2(about, 3) + " 10.01.01 English");
        File export = new File(about.getCacheDir(), "strings.export.txt");
        // The export asks for a new document, and pick answers it with a cache file the test can
        // read.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(about, export).getAction());
        String text = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        // Lines end in CR LF. Key 47, with no text loaded, is exported as #47, the same value the
        // test expects after unloading.
        assertTrue(text.contains("\r\ns47=#47\r\n"));

        // Import replaces the text of a key and restarts the home screen; unload brings it back.
        File ini = new File(about.getCacheDir(), "mine.ini");
        // The import file ends its line with a bare LF, unlike the export.
        Files.write(ini.toPath(), "s47=Hello\n".getBytes(StandardCharsets.UTF_8));
        click(tool, LocaleManager.getString2(about, 4));
        pick(about, ini);
        assertEquals("Hello", LocaleManager.getString2(about, 47));
        // Importing restarts the home screen, which shows up as a started MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // The tool is opened again, and the unload entry is then looked up in the newest dialog.
        assertTrue(shadowOf(about).clickMenuItem(104));
        ShadowLooper.idleMainLooper();
        click(dialog(), LocaleManager.getString2(about, 5));
        // After unloading, key 47 falls back to #47 again.
        assertEquals("#47", LocaleManager.getString2(about, 47));
    }

    @Test
    public void settingsChangesAreStoredAndOpenScreensReload() {
        // An About screen is paused and stopped so it stands as an open screen below settings,
        // letting the test see whether it reloads.
        ActivityController<AboutActivity> below = Robolectric.buildActivity(AboutActivity.class).setup();
        below.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();

        click(root, settings.getString(R.string.settings_new_filename));
        View editor = dialog();
        // The filename editor is found by its prefilled text, which is the current setting, and is
        // given a new pattern.
        find(editor, AppSettings.getNewFilename(), EditText.class).setText("NEW_{#date#}");
        // Confirmed with the dialog button labelled by string 44. The setting is stored at once,
        // as the next line checks.
        click(editor, LocaleManager.getString2(settings, 44));
        assertEquals("NEW_{#date#}", AppSettings.getNewFilename());

        click(root, settings.getString(R.string.settings_theme));
        click(dialog(), settings.getString(R.string.settings_theme_light));
        assertEquals("light", AppSettings.getTheme());

        // The screen below comes back rebuilt in the new theme.
        below.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("light", LocaleManager.getThemeName(below.get()));
    }

    @Test
    public void settingsAndPresetsExportAndImportBack() throws Exception {
        SettingsStore store = SettingsStore.getInstance();
        // Seeds one plain setting and one preset, so each export kind has a known entry to find
        // again.
        store.putString("Test.Key", "one");
        FilterValues preset = new FilterValues();
        preset.name = "Mine";
        preset.putInt("size", 7);
        store.addPreset("Test.Section", preset);

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(shadowOf(about).clickMenuItem(106));
        // The menu only starts BackupActivity and Robolectric does not launch it, so it is built
        // separately below.
        assertEquals(BackupActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        View root = backup.getWindow().getDecorView();

        File pec = new File(backup.getCacheDir(), "b.pec");
        click(root, LocaleManager.getString2(backup, 660));
        pick(backup, pec);
        // Exports wait for message 664 and imports wait for message 665, each shown in the result
        // dialog once the worker is done.
        waitForResult(backup, 664);
        String text = new String(Files.readAllBytes(pec.toPath()), StandardCharsets.UTF_8);
        // A settings export starts with a fixed header line and holds one line per setting: the
        // key, a TAB, then the value.
        assertTrue(text.startsWith("PhotoEditor:Config:1\n"));
        assertTrue(text.contains("\nTest.Key\tone\n"));

        // The file is edited on disk, so importing it has to change Test.Key from one to two.
        Files.write(pec.toPath(), text.replace("Test.Key\tone", "Test.Key\ttwo").getBytes(StandardCharsets.UTF_8));
        // Taken before the import, so the check below proves the import registered as a change.
        final int changes = SettingsStore.getChangeCount();
        click(root, LocaleManager.getString2(backup, 661));
        pick(backup, pec);
        waitForResult(backup, 665);
        assertTrue(SettingsStore.getChangeCount() > changes);
        assertEquals("two", store.getString("Test.Key", ""));

        File pep = new File(backup.getCacheDir(), "b.pep");
        click(root, LocaleManager.getString2(backup, 662));
        pick(backup, pep);
        waitForResult(backup, 664);
        // Deleting the preset by its id leaves the section empty, so the import below has to
        // recreate it.
        store.deletePreset(preset.id);
        assertTrue(store.getPresets("Test.Section").isEmpty());
        click(root, LocaleManager.getString2(backup, 663));
        pick(backup, pep);
        waitForResult(backup, 665);
        // Both the name and the int value come back from the preset file.
        assertEquals("Mine", store.getPresets("Test.Section").get(0).name);
        assertEquals(7, store.getPresets("Test.Section").get(0).getInt("size", 0));
    }

    @Test
    public void settingWithEmptyValueIsRestoredFromExport() throws Exception {
        SettingsStore store = SettingsStore.getInstance();
        // An empty string is stored as a value, not left absent.
        store.putString("Test.Empty", "");
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        View root = backup.getWindow().getDecorView();

        File pec = new File(backup.getCacheDir(), "e.pec");
        click(root, LocaleManager.getString2(backup, 660));
        pick(backup, pec);
        waitForResult(backup, 664);
        // The empty value is written as the key, a TAB and nothing more.
        assertTrue(new String(Files.readAllBytes(pec.toPath()), StandardCharsets.UTF_8).contains("\nTest.Empty\t\n"));

        // The value is changed so the import has to overwrite it.
        store.putString("Test.Empty", "changed");
        click(root, LocaleManager.getString2(backup, 661));
        pick(backup, pec);
        waitForResult(backup, 665);
        // The null default tells an absent key, which would give null, apart from the restored
        // empty string.
        assertEquals("", store.getString("Test.Empty", null));
    }

    @Test
    @Config(qualifiers = "ar")
    public void rtlSystemLanguageLaysTheHomeScreenOutRightToLeftUnlessForcedLeftToRight() {
        // With an Arabic system locale, the home screen's content root is laid out right to left.
        ViewGroup content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        assertEquals(View.LAYOUT_DIRECTION_RTL, content.getChildAt(0).getLayoutDirection());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.getWindow().getDecorView(), settings.getString(R.string.settings_force_ltr));
        // Turning force-LTR on makes a newly built home screen lay out left to right.
        click(dialog(), settings.getString(R.string.settings_on));
        content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        assertEquals(View.LAYOUT_DIRECTION_LTR, content.getChildAt(0).getLayoutDirection());
        // The setting is turned off again directly through LocaleManager once the checks pass.
        LocaleManager.setForceLtrLayoutEnabled(settings, false);
    }
}
