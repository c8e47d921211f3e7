/*
 * Static helpers that send info, warning and error messages to android.util.Log and return its
 * result, deriving the tag from whatever object is passed.
 */
package app.log;

import android.util.Log;

public final class LogHelper {

    /**
     * A String is used as the tag, a Class gives its simple name, any other object gives its
     * class's simple name, and null gives an empty tag. For example, info(this, ...) from a
     * BitmapCache subclass is tagged with that subclass's name.
     */
    private static String tagOf(Object set) {
        if (set instanceof String) {
            return (String) set;
        } else if (set instanceof Class) {
            return ((Class<?>) set).getSimpleName();
        } else if (set != null) {
            return set.getClass().getSimpleName();
        }
        return "";
    }

    public static int info(Object set, String msg) {
        return Log.i(LogHelper.tagOf(set), msg);
    }

    public static int warning(Object set, String msg) {
        return Log.w(LogHelper.tagOf(set), msg);
    }


    public static int error(Object set, String msg) {
        return Log.e(LogHelper.tagOf(set), msg);
    }

}
