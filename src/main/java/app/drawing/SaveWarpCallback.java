/*
 * Applies a preset picked in the preset dialog to the warp being edited, then brings the pager,
 * preview and both panels in line with it.
 */
package app.drawing;

import app.activity.imageoptions.PresetDialog;
import base.settings.SettingsStore;

class SaveWarpCallback implements PresetDialog.PresetSelectListener {
    SaveWarpClickListener clickListener;

    SaveWarpCallback(SaveWarpClickListener saveWarpClickListener) {
        this.clickListener = saveWarpClickListener;
    }

    // Interface    PresetDialog.PresetSelectListener
    @Override
    public void onPresetSelected(SettingsStore.FilterValues values) {
        this.clickListener.editor.getWarp().parse(values.getString("data", ""));
        // Page mode 1 opens the second page and any other mode the first, the same rule the dialog
        // uses when it opens.
        this.clickListener.pager.setCurrentItem(this.clickListener.editor.getWarp().getPageMode() != 1 ? 0 : 1, false);
        this.clickListener.editor.refreshContent();
        this.clickListener.optionsPanel.refresh();
        this.clickListener.controlPanel.refresh();
    }
}
