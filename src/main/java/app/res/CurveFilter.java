package app.res;

/** strings.ini keys of the language strings. */
public final class CurveFilter {
    /*
     * strings.ini keys. Each id of the language arrays (17..729, index id - 17) has one key, "s"
     * followed by the id, e.g. "s198". names() and ids() list them in the same order.
     */
    private static final int FIRST_STRING_ID = 17;
    private static final int STRING_COUNT = 713;

    /** The string id a strings.ini key stands for, or -1 for an unknown key. */
    public static int idOf(String name) {
        if (name == null || name.length() < 3 || name.charAt(0) != 's' || name.charAt(1) == '0') {
            return -1;
        }
        int id = 0;
        for (int i = 1; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch < '0' || ch > '9' || i > 4) {
                return -1;
            }
            id = id * 10 + (ch - '0');
        }
        return (id >= FIRST_STRING_ID && id < FIRST_STRING_ID + STRING_COUNT) ? id : -1;
    }

    public static String[] names() {
        String[] names = new String[STRING_COUNT];
        for (int i = 0; i < STRING_COUNT; i++) {
            names[i] = "s" + (FIRST_STRING_ID + i);
        }
        return names;
    }

    public static int[] ids() {
        int[] ids = new int[STRING_COUNT];
        for (int i = 0; i < STRING_COUNT; i++) {
            ids[i] = FIRST_STRING_ID + i;
        }
        return ids;
    }
}
