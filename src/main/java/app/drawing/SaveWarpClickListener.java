/*
 * Opens the preset dialog for text warps on click, seeding it with the current warp serialized
 * under the key "data". It keeps the editor view, pager and both panels so that the
 * SaveWarpCallback it hands over can reach them once a preset is picked.
 */
package app.drawing;

import android.content.Context;
import android.view.View;

import app.activity.imageoptions.PresetDialog;
import base.settings.SettingsStore;
import lib.ui.widget.LPageLayout;

final class SaveWarpClickListener implements View.OnClickListener {
    final TextEditorView editor;
    final Context context;
    final LPageLayout pager;
    final WarpEditorDialog.WarpOptionsPanel optionsPanel;
    final WarpEditorDialog.WarpControlPanel controlPanel;

    SaveWarpClickListener(TextEditorView editorView, Context ctx, LPageLayout pagerLayout, WarpEditorDialog.WarpOptionsPanel options, WarpEditorDialog.WarpControlPanel controls) {
        this.editor = editorView;
        this.context = ctx;
        this.pager = pagerLayout;
        this.optionsPanel = options;
        this.controlPanel = controls;
    }

    // Interface    View.OnClickListener
    @Override
    public void onClick(View view) {
        SettingsStore.FilterValues filterValues = new SettingsStore.FilterValues();
        filterValues.putString("data", this.editor.getWarp().serialize());
        // Presets are grouped under "Object.Text.Warp"; SaveWarpCallback parses the same "data"
        // key back into the editor's warp.
        new PresetDialog(this.context, "Object.Text.Warp").showPresetDialog(new SaveWarpCallback(this), filterValues);
    }
}
