/*
 * Writes an integer pair from the pixel-size picker into both fields after unlocking the aspect
 * ratio, so the watchers keep both values.
 */
package app.activity;

import app.activity.imageoptions.ManualSizeDialog;
import lib.ui.widget.ViewUtils;

class PresetSizeListener implements ManualSizeDialog.PairListener {
    final MoreClickListener owner;

    PresetSizeListener(MoreClickListener clickListener) {
        this.owner = clickListener;
    }

    public void onSizeChosen(int w, int h) {
        owner.state[2] = 0;
        owner.keepRatioBox.setChecked(false);
        owner.widthEdit.setText("" + w);
        owner.heightEdit.setText("" + h);
        ViewUtils.moveCursorToEnd(owner.widthEdit);
        ViewUtils.moveCursorToEnd(owner.heightEdit);
    }
}
