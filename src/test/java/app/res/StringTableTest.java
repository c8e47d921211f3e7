/*
 * Exercises LocaleManager. It maps numeric ids to text, lets a strings.ini file in the app's
 * private files override entries until unloaded, and exports and re-imports that file. It also
 * stores the chosen locale and layout flags as small files. setUp and tearDown unload any override
 * and clear the saved locale, so every test starts from built-in text, where id n reads as "#n".
 * Plural templates are read through SizeFormatter, which fills in the count.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filesaver.SizeFormatter;

/** Text by number: id ranges, '|' templates, strings.ini (translation tool), locale files. */
@RunWith(RobolectricTestRunner.class)
public class StringTableTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Unloading and clearing the locale first keeps each test independent of files written by
        // another.
        LocaleManager.unloadStringResource(context);
        LocaleManager.setLocale(context, null);
        LocaleManager.loadSavedLocale(context);
    }

    @After
    public void tearDown() {
        LocaleManager.unloadStringResource(context);
        LocaleManager.setLocale(context, null);
    }

    private void writeIni(String text) throws Exception {
        // Writes the override into the private files folder, where readStringResource finds it and
        // unloadStringResource deletes it.
        try (FileOutputStream out = context.openFileOutput("strings.ini", Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void idRangesReadTheirArrays() {
        // Ids below 1 and above 729 give an empty string, and ids 1..729 read the built-in text.
        assertEquals("", LocaleManager.getString2(context, 0));
        assertEquals("", LocaleManager.getString2(context, -3));
        assertEquals("#1", LocaleManager.getString2(context, 1));
        assertEquals("#16", LocaleManager.getString2(context, 16));
        assertEquals("#17", LocaleManager.getString2(context, 17));
        assertEquals("#475", LocaleManager.getString2(context, 475));
        assertEquals("#729", LocaleManager.getString2(context, 729));
        assertEquals("", LocaleManager.getString2(context, 730));
        // A plural template is not plain text.
        assertEquals("", LocaleManager.getString2(context, 198));
        // The app name (id 1) of the default language is what the bug report and header show.
        assertEquals("#1", LocaleManager.getDefaultLocaleName());
    }

    @Test
    public void templateCarriesIdAndValue() {
        SizeFormatter f = new SizeFormatter(context);
        // The template for id 198 fills in the count with grouping, so 1234 becomes 1,234.
        assertEquals("#198 1", f.formatLabeledCount(1));
        assertEquals("#198 1,234", f.formatLabeledCount(1234));
        // Only template entries format; plain entries give "".
        assertEquals("", LocaleManager.getFormattedString(context, 47, 3));
    }

    @Test
    public void stringsIniOverridesUntilUnloaded() throws Exception {
        // The file opens with a byte-order mark and uses CRLF line ends. A # line is a comment,
        // the @ key decodes its backslash-n escape into a line break, and a plain entry shows '|'
        // as a space.
        writeIni("\uFEFF# comment\r\ns47=Hello\r\n@s48=Line\\nTwo\r\ns49=a|b\r\n"
                + "s198:one=One {#n#}\r\ns198:Other=Many {#n#}\r\ns198:bogus=x\r\nnokey=zzz\r\n");
        // Plural parts match their category whatever its case, so Other serves 3. The bogus part
        // and the keyless line do not disturb the loaded entries.
        assertTrue(LocaleManager.readStringResource(context));
        assertTrue(LocaleManager.isStringResourceLoaded());
        assertEquals("Hello", LocaleManager.getString2(context, 47));
        assertEquals("Line\nTwo", LocaleManager.getString2(context, 48));
        assertEquals("a b", LocaleManager.getString2(context, 49));
        // Not overridden: English.
        assertEquals("#50", LocaleManager.getString2(context, 50));
        SizeFormatter f = new SizeFormatter(context);
        assertEquals("One 1", f.formatLabeledCount(1));
        assertEquals("Many 3", f.formatLabeledCount(3));

        // Unloading deletes strings.ini and returns every id, the template included, to built-in
        // text.
        assertTrue(LocaleManager.unloadStringResource(context));
        assertFalse(context.getFileStreamPath("strings.ini").exists());
        assertEquals("#47", LocaleManager.getString2(context, 47));
        assertEquals("#198 3", f.formatLabeledCount(3));
    }

    @Test
    public void exportedFileImportsBack() throws Exception {
        writeIni("s47=Hello\ns198:one=One {#n#}\ns198:other=Many {#n#}\n");
        assertTrue(LocaleManager.readStringResource(context));
        File out = new File(context.getCacheDir(), "strings.export.ini");
        // Export writes CRLF lines and fills ids without an override from the built-in text. It
        // also splits templates into one line per plural part.
        assertTrue(LocaleManager.exportStringResource(context, true, Uri.fromFile(out)));
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("s47=Hello\r\n"));
        // Not overridden: English; templates come out as one line per part.
        assertTrue(text.contains("\r\ns50=#50\r\n"));
        assertTrue(text.contains("\r\ns198:one=One {#n#}\r\n"));
        assertTrue(text.contains("\r\ns729=#729\r\n"));

        LocaleManager.unloadStringResource(context);
        assertEquals("#47", LocaleManager.getString2(context, 47));
        // Loading from a URI brings back both the plain override and the plural template.
        assertTrue(LocaleManager.loadStringResource(context, Uri.fromFile(out)));
        assertEquals("Hello", LocaleManager.getString2(context, 47));
        assertEquals("Many 2", new SizeFormatter(context).formatLabeledCount(2));
    }

    @Test
    public void localeAndLtrFilesPersist() {
        // setLocale saves the code to a file that loadSavedLocale reads, and null removes
        // locale.config.
        assertTrue(LocaleManager.setLocale(context, "en_US"));
        LocaleManager.loadSavedLocale(context);
        assertEquals("en_US", LocaleManager.getLanguage(context));
        assertEquals(new Locale("en", "US"), LocaleManager.getLocale(context));
        assertEquals("English", LocaleManager.getLocaleName("en", null));

        // An unknown saved code falls back to English.
        assertTrue(LocaleManager.setLocale(context, "xx"));
        // The unknown code xx is still saved, but loading it falls back to en and the built-in
        // text.
        LocaleManager.loadSavedLocale(context);
        assertEquals("en", LocaleManager.getLanguage(context));
        assertEquals("#47", LocaleManager.getString2(context, 47));

        assertTrue(LocaleManager.setLocale(context, null));
        assertFalse(context.getFileStreamPath("locale.config").exists());

        // Force-LTR is stored as the presence of layout.ltr. The translation tool flag is toggled
        // and read back through its own setter and getter.
        assertTrue(LocaleManager.setForceLtrLayoutEnabled(context, true));
        assertTrue(context.getFileStreamPath("layout.ltr").exists());
        assertTrue(LocaleManager.isForceLtrLayoutEnabled(context));
        assertTrue(LocaleManager.setForceLtrLayoutEnabled(context, false));
        assertFalse(LocaleManager.isForceLtrLayoutEnabled(context));

        assertTrue(LocaleManager.setTranslationToolEnabled(context, true));
        assertTrue(LocaleManager.hasTranslationTool(context));
        assertTrue(LocaleManager.setTranslationToolEnabled(context, false));
        assertFalse(LocaleManager.hasTranslationTool(context));
    }
}
