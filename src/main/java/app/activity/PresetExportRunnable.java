/*
 * Work item run by the preset export loading dialog: it calls writePresets, which writes all
 * presets to the URI and stores the outcome message in the shared results array.
 */
package app.activity;

import android.net.Uri;

class PresetExportRunnable implements Runnable {
    final PresetExportCallback parent;
    final Uri uri;
    final String[] results;

    PresetExportRunnable(PresetExportCallback parent, Uri uri, String[] results) {
        this.parent = parent;
        this.uri = uri;
        this.results = results;
    }

    @Override
    public void run() {
        // Write presets to the file
        this.parent.activity.writePresets(this.uri, this.results);
    }
}
