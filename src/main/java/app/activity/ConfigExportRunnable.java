/*
 * Work item run by the config export loading dialog: it calls writeConfig, which writes all
 * settings to the URI and stores the outcome message in the shared results array.
 */
package app.activity;

import android.net.Uri;

class ConfigExportRunnable implements Runnable {
    final ConfigExportCallback parent;
    final Uri uri;
    final String[] results;

    ConfigExportRunnable(ConfigExportCallback parent, Uri uri, String[] results) {
        this.parent = parent;
        this.uri = uri;
        this.results = results;
    }

    @Override
    public void run() {
        // Write settings to the file
        this.parent.activity.writeConfig(this.uri, this.results);
    }
}
