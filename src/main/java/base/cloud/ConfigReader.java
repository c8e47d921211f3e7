package base.cloud;

import java.util.HashMap;

import app.log.LogHelper;

/**
 * Stand-in for remote config (Firebase Remote Config in the store build): it answers with the
 * defaults the app hands to setDefaults at start-up; nothing is fetched. A missing key gives 0,
 * false or "".
 */
public final class ConfigReader {

    private static final HashMap<String, Object> values = new HashMap<>();

    private ConfigReader() {
    }

    public static synchronized void setDefaults(HashMap<String, Object> defaults) {
        if (defaults != null) {
            values.putAll(defaults);
        }
    }

    /** Would fetch and activate new values; the stand-in keeps the defaults. */
    public static void refresh() {
        LogHelper.info(ConfigReader.class, "refresh: defaults only");
    }

    public static synchronized long getLong(String key) {
        Object v = values.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        } else if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    public static synchronized String getString(String key) {
        Object v = values.get(key);
        return v != null ? v.toString() : "";
    }

    public static synchronized boolean isEnabled(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        } else if (v instanceof String) {
            String s = ((String) v).trim();
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
        return false;
    }
}
