/*
 * Writes a unit-formatted width and height from ManualSizeDialog into the manual dialog. state[2]
 * is cleared before the text is set so that the width watcher does not overwrite the height.
 */
package app.activity;

import app.activity.imageoptions.ManualSizeDialog;
import app.format.UnitConverter;
import lib.ui.widget.ViewUtils;

class PresetScaleListener implements ManualSizeDialog.SizeListener {
    final PresetClickListener owner;

    PresetScaleListener(PresetClickListener clickListener) {
        this.owner = clickListener;
    }

    @Override
    public void onSizeSelected(float width, float height, int unit) {
        owner.state[2] = 0;
        owner.keepRatioBox.setChecked(false);
        owner.widthEdit.setText(UnitConverter.formatValueShort(width, unit));
        owner.heightEdit.setText(UnitConverter.formatValueShort(height, unit));
        ViewUtils.moveCursorToEnd(owner.widthEdit);
        ViewUtils.moveCursorToEnd(owner.heightEdit);
    }
}
