package app.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import app.application.LApplication;

/**
 * Android backup of what is not bound to this device: the release-notice and consent
 * preferences, the settings store and the locale files. The licence preferences are left out
 * (they are encrypted with a device fingerprint).
 */
public class LBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        addHelper("prefs", new SharedPreferencesBackupHelper(this, "notice", "consent"));
        // FileBackupHelper names files relative to getFilesDir(); the settings database lives
        // beside it in databases/.
        addHelper("files", new FileBackupHelper(this, "locale.config", "layout.ltr", "../databases/settings.db"));
    }

    /**
     * Asks for a backup pass after backed-up data changed.
     */
    public static void notifyDataChanged() {
        notifyDestroyed(LApplication.getAppContext());
    }

    /**
     * Asks for a backup pass when the last screen goes away.
     */
    public static void notifyDestroyed(Context context) {
        if (context == null) {
            return;
        }
        try {
            new BackupManager(context).dataChanged();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
