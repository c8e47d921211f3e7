/*
 * Receives the width and height chosen in the pixel size dialog and writes them into the size
 * fields of the ManualSizeClickListener that opened it, moving each cursor to the end of its text.
 */
package app.activity;

import app.activity.imageoptions.ManualSizeDialog;
import lib.ui.widget.ViewUtils;

class ManualSizeCallback implements ManualSizeDialog.PairListener {
    final ManualSizeClickListener listener;

    ManualSizeCallback(ManualSizeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSizeChosen(int width, int height) {
        // The crop dialog's CropInputState reads these fields on its next readInputs, so the new
        // size counts on confirm, swap or tab change.
        this.listener.widthInput.setText("" + width);
        this.listener.heightInput.setText("" + height);
        ViewUtils.moveCursorToEnd(this.listener.widthInput);
        ViewUtils.moveCursorToEnd(this.listener.heightInput);
    }
}
