package app.storage;

import android.os.Build;

/**
 * Storage feature switches. They all read one condition: scoped storage (Android 10, API 29, and
 * later), where direct SD-card paths are off and files go through the Storage Access Framework
 * and MediaStore.
 */
public final class FeatureFlags {

    public static final boolean scopedStorage = Build.VERSION.SDK_INT >= 29;

    private FeatureFlags() {
    }
}
