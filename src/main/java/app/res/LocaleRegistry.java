package app.res;

import android.os.Build;

import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The languages the app ships strings for, and the '|' plural templates of the string table.
 *
 * A template is "|key=text|key=text|" with CLDR plural keys (zero, one, two, few, many, other);
 * getFormattedString picks one part through formatOverride and the caller fills {#n#} with
 * Template.
 */
public final class LocaleRegistry {

    /** One language: its tag (e.g. "en", "pt_BR") and the string array that holds it. */
    public static final class Entry {
        /** Language tag, as saved in locale.config. */
        public final String tag;
        /** Name of the language in itself. */
        public final String name;
        /** Name of the language in English. */
        public final String translatedName;
        /** Translators, tab-separated "text|link" parts. */
        public final String contributors;
        /** Listed only while it is the current language. */
        public final boolean hidden;
        /** R.array of its 713 strings (ids 17..729); empty slots fall back to English. */
        public final int arrayId;
        /** Replaces string id 1 (the app name) in this language; null keeps lang_common. */
        final String firstOverride;

        Entry(String tag, String name, String translatedName, String contributors, boolean hidden, int arrayId, String firstOverride) {
            this.tag = tag;
            this.name = name;
            this.translatedName = translatedName;
            this.contributors = contributors;
            this.hidden = hidden;
            this.arrayId = arrayId;
            this.firstOverride = firstOverride;
        }
    }

    private static final String[] PLURAL_KEYS = {"zero", "one", "two", "few", "many", "other"};

    private static final List<Entry> ENTRIES;

    static {
        ArrayList<Entry> list = new ArrayList<>();
        // "#1" is id 1 of lang_common, the app name as the string table shows it.
        list.add(new Entry("en", "English", "English", "", false, R.array.lang_en, "#1"));
        ENTRIES = Collections.unmodifiableList(list);
    }

    private LocaleRegistry() {
    }

    public static List<Entry> getEntries() {
        return ENTRIES;
    }

    /**
     * Finds a language by tag, ignoring case and '-' vs '_'; "pt_BR" falls back to "pt" when only
     * the language is known. Null when not known.
     */
    public static Entry find(String tag) {
        if (tag == null) {
            return null;
        }
        String t = tag.trim().replace('-', '_');
        for (Entry e : ENTRIES) {
            if (e.tag.equalsIgnoreCase(t)) {
                return e;
            }
        }
        int p = t.indexOf('_');
        if (p > 0) {
            String lang = t.substring(0, p);
            for (Entry e : ENTRIES) {
                if (e.tag.equalsIgnoreCase(lang)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The text that replaces string id 1 in this language, or null. */
    public static String firstOverride(String tag) {
        Entry e = find(tag);
        return e != null ? e.firstOverride : null;
    }

    /** The plural key a strings.ini part name stands for ("One" -> "one"), or null. */
    public static String keyOf(String part) {
        if (part == null) {
            return null;
        }
        String k = part.trim().toLowerCase(Locale.US);
        for (String key : PLURAL_KEYS) {
            if (key.equals(k)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Picks the part of template tmpl that fits value in the given language (null: English
     * rules). Falls back to "other", then to the first part; "" when the template has none.
     */
    public static String formatOverride(String language, String tmpl, long value) {
        LinkedHashMap<String, String> parts = new LinkedHashMap<>();
        if (tmpl != null) {
            for (String part : tmpl.split("\\|")) {
                if (part.isEmpty()) {
                    continue;
                }
                int p = part.indexOf('=');
                String key = (p > 0 ? keyOf(part.substring(0, p)) : null);
                if (key != null) {
                    parts.put(key, part.substring(p + 1));
                } else if (!parts.containsKey("other")) {
                    parts.put("other", p > 0 ? part.substring(p + 1) : part);
                }
            }
        }
        String s = parts.get(pluralKey(language, value));
        if (s == null) {
            s = parts.get("other");
        }
        if (s == null && !parts.isEmpty()) {
            s = parts.values().iterator().next();
        }
        return s != null ? s : "";
    }

    /**
     * strings.ini text for one string: "key=value\r\n", a newline in the value written as "\n".
     * A '|' template is written as one "key:part=value" line per part, the form
     * readStringResource reads templates back from.
     */
    public static String entryLine(String key, String value) {
        if (value.length() > 0 && value.charAt(0) == '|') {
            StringBuilder sb = new StringBuilder();
            for (String part : value.split("\\|")) {
                int p = part.indexOf('=');
                if (p > 0) {
                    sb.append(key).append(':').append(part, 0, p).append('=')
                            .append(escapeLine(part.substring(p + 1))).append("\r\n");
                }
            }
            if (sb.length() > 0) {
                return sb.toString();
            }
            return key + "=\r\n";
        }
        return key + "=" + escapeLine(value) + "\r\n";
    }

    private static String escapeLine(String value) {
        return value.replace("\r\n", "\n").replace("\n", "\\n");
    }

    private static String pluralKey(String language, long value) {
        if (language != null && !language.isEmpty() && Build.VERSION.SDK_INT >= 24) {
            try {
                String[] tag = language.replace('-', '_').split("_");
                Locale locale = tag.length >= 2 ? new Locale(tag[0], tag[1]) : new Locale(tag[0]);
                return android.icu.text.PluralRules.forLocale(locale).select(value);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // English: 1 is "one", everything else "other".
        return value == 1 ? "one" : "other";
    }
}
