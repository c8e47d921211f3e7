/*
 * Handles a pick in the compression-level dialog. The chosen index equals the level, since items
 * run from 0 to 9. It is written into the shared array, the button label is rebuilt from it, and
 * the dialog closes.
 */
package app.activity;

import android.widget.Button;

import lib.ui.widget.MessageDialog;

class CompressionLevelSelectListener implements MessageDialog.ChoiceListener {
    final CompressionLevelClickListener owner;

    CompressionLevelSelectListener(CompressionLevelClickListener click) {
        owner = click;
    }

    @Override
    public void onChoiceSelected(MessageDialog dialog, int which) {
        CompressionLevelClickListener click = owner;
        int[] level = click.levels;
        level[0] = which;
        Button button = click.levelButton;
        button.setText(click.activity.getLevelLabel(click.activity, level[0]));
        dialog.dismiss3();
    }
}
