/*
 * Keeps settings in memory as string key/value pairs and serialises them either as
 * newline-separated "key=value" lines (appendTo and parseLine) or as one "&"-joined query string.
 * Typed put methods store each value as text, and the matching getters parse it back. The getters
 * fall back to the caller's default when the key is absent or the text does not parse. Keys and
 * values are escaped so that "%", "&", "=", CR and LF never appear raw in either format.
 */
package app.drawing;

import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class PrefStore {
    /**
     * Every put method stores a String; the getters still check or cast, and serialisation skips
     * any value that is not a String.
     */
    private final HashMap<String, Object> values = new HashMap<>();

    /**
     * Undoes escape; "%25" is replaced last so an escaped percent cannot form a new sequence:
     * "%2526" becomes "%26", not "&".
     */
    private static String unescape(String str) {
        String s = str.replace("%0a", "\n");
        s = s.replace("%0d", "\r");
        s = s.replace("%3d", "=");
        s = s.replace("%26", "&");
        return s.replace("%25", "%");
    }

    /**
     * "%" is escaped first so the "%" that later replacements add is not escaped again; "a&b=c"
     * becomes "a%26b%3dc".
     */
    private static String escape(String str) {
        String s = str.replace("%", "%25");
        s = s.replace("&", "%26");
        s = s.replace("=", "%3d");
        s = s.replace("\r", "%0d");
        return s.replace("\n", "%0a");
    }

    public void clear() {
        this.values.clear();
    }

    public void putBoolean(String key, boolean value) {
        this.values.put(key, value ? "1" : "0");
    }

    public void remove(String key) {
        this.values.remove(key);
    }

    /**
     * Reads the "1" or "0" that putBoolean wrote; any integer above zero counts as true, and
     * non-numeric text prints a stack trace and returns defValue.
     */
    public boolean getBoolean(String key, boolean defValue) {
        Object val = this.values.get(key);
        if (val != null) {
            try {
                return Integer.parseInt((String) val) > 0;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    public void putInt(String key, int value) {
        this.values.put(key, "" + value);
    }

    public void putFloat(String key, float value) {
        this.values.put(key, "" + value);
    }

    public void putString(String key, String value) {
        // Null is stored as "", so getString later returns "" rather than defValue.
        if (value == null) {
            value = "";
        }
        this.values.put(key, value);
    }

    public int getInt(String key, int defValue) {
        Object val = this.values.get(key);
        if (val != null) {
            try {
                return Integer.parseInt((String) val);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * Entries with a null key or value are dropped, and keys and values are escaped so the "&" and
     * "=" separators stay unambiguous. Through toQueryString this text is escaped a second time;
     * parseQueryString and getStringMap each undo one level.
     */
    public void putStringMap(String key, Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        int itemCount = 0;
        for (Map.Entry<String, String> e : map.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (k != null && v != null) {
                if (itemCount > 0) {
                    builder.append("&");
                }
                builder.append(PrefStore.escape(k));
                builder.append("=");
                builder.append(PrefStore.escape(v));
                itemCount++;
            }
        }
        this.values.put(key, builder.toString());
    }

    public float getFloat(String key, float defValue) {
        Object val = this.values.get(key);
        if (val != null) {
            try {
                return Float.parseFloat((String) val);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    public String getString(String key, String defValue) {
        Object val = this.values.get(key);
        if (val == null || !(val instanceof String)) {
            return defValue;
        }
        return (String) val;
    }

    /**
     * A present key always replaces defValue with a new map, even an empty one. Items lacking "="
     * or with an empty key are skipped, and keys and values are trimmed, so surrounding spaces are
     * lost.
     */
    public Map<String, String> getStringMap(String key, Map<String, String> defValue) {
        Object val = this.values.get(key);
        if (val != null && val instanceof String) {
            defValue = new HashMap<>();
            String[] items = ((String) val).split("&");
            for (String item : items) {
                item = item.trim();
                if (item.length() > 0) {
                    int pos = item.indexOf("=");
                    if (pos > 0) {
                        defValue.put(PrefStore.unescape(item.substring(0, pos).trim()), PrefStore.unescape(item.substring(pos + 1).trim()));
                    }
                }
            }
        }
        return defValue;
    }

    /**
     * Stored as "left,top,right,bottom", for example "0,0,100,50", which getRect splits on commas.
     */
    public void putRect(String key, Rect rect) {
        this.values.put(key, "" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
    }

    public void putRectF(String key, RectF rect) {
        this.values.put(key, "" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
    }

    public void putUri(String key, Uri uri) {
        this.values.put(key, uri != null ? uri.toString() : "");
    }

    /**
     * Stores the font's spec so getFontFace can rebuild it with FontFace.fromSpec.
     */
    public void putFontFace(String key, FontFace fontFace) {
        this.values.put(key, fontFace.getFontPath());
    }

    /**
     * Fewer than four parts, or a part that is not an integer, returns defValue; parts beyond the
     * fourth are ignored.
     */
    public Rect getRect(String key, Rect defValue) {
        Object val = this.values.get(key);
        if (val != null) {
            try {
                String[] items = ((String) val).split(",");
                if (items.length >= 4) {
                    return new Rect(
                            Integer.parseInt(items[0]),
                            Integer.parseInt(items[1]),
                            Integer.parseInt(items[2]),
                            Integer.parseInt(items[3])
                    );
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * Writes one escaped "key=value" per line; because line breaks in keys and values are escaped,
     * each line holds exactly one entry. HashMap iteration means entries come out in no fixed
     * order.
     */
    public void appendTo(StringBuilder builder) {
        int itemCount = 0;
        for (Map.Entry<String, Object> e : this.values.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (v instanceof String) {
                if (itemCount > 0) {
                    builder.append('\n');
                }
                builder.append(PrefStore.escape(k));
                builder.append("=");
                builder.append(PrefStore.escape((String) v));
                itemCount++;
            }
        }
    }

    /**
     * Reads one line written by appendTo and trims both sides; returns false for an empty line, or
     * one with no "=" after its first character.
     */
    public boolean parseLine(String line) {
        if (line.length() > 0) {
            int pos = line.indexOf("=");
            if (pos > 0) {
                this.values.put(PrefStore.unescape(line.substring(0, pos).trim()), PrefStore.unescape(line.substring(pos + 1).trim()));
                return true;
            }
        }
        return false;
    }

    public String toQueryString() {
        StringBuilder builder = new StringBuilder();
        int itemCount = 0;
        for (Map.Entry<String, Object> e : this.values.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (v instanceof String) {
                if (itemCount > 0) {
                    builder.append('&');
                }
                builder.append(PrefStore.escape(k));
                builder.append("=");
                builder.append(PrefStore.escape((String) v));
                itemCount++;
            }
        }
        return builder.toString();
    }

    /**
     * Replaces all current values rather than merging with them.
     */
    public void parseQueryString(String queryStr) {
        this.values.clear();
        String[] items = queryStr.split("&");
        for (String item : items) {
            item = item.trim();
            if (item.length() > 0) {
                int pos = item.indexOf("=");
                if (pos > 0) {
                    this.values.put(PrefStore.unescape(item.substring(0, pos).trim()), PrefStore.unescape(item.substring(pos + 1).trim()));
                }
            }
        }
    }

    public RectF getRectF(String key, RectF defValue) {
        Object val = this.values.get(key);
        if (val != null) {
            try {
                String[] items = ((String) val).split(",");
                if (items.length >= 4) {
                    return new RectF(
                            Float.parseFloat(items[0]),
                            Float.parseFloat(items[1]),
                            Float.parseFloat(items[2]),
                            Float.parseFloat(items[3])
                    );
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * An empty string, which putUri stores for null, returns defValue.
     */
    public Uri getUri(String key, Uri defValue) {
        Object val = this.values.get(key);
        if (val != null) {
            try {
                String uriStr = (String) val;
                if (!uriStr.isEmpty()) {
                    return Uri.parse(uriStr);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * fromSpec itself falls back to the default font for unknown specs, so defValue is returned
     * only when the key is absent, the value is not a String, or fromSpec throws.
     */
    public FontFace getFontFace(String key, FontFace defValue) {
        Object val = this.values.get(key);
        if (val != null && val instanceof String) {
            try {
                return FontFace.fromSpec((String) val);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }
}
