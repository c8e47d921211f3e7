/*
 * Shows a choice dialog listing compression levels 0 through 9, each labelled with the activity's
 * description for that level. The current choice is preselected from the one-element array shared
 * with the save dialog. Because items are added from level 0 upward, an item's index equals its
 * level. A pick is handled by CompressionLevelSelectListener, and the single labelled button only
 * closes the dialog.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import lib.ui.widget.MessageDialog;
import app.res.LocaleManager;

class CompressionLevelClickListener implements View.OnClickListener {
    final ToolZipActivity activity;
    /**
     * One-element holder shared with the save dialog, its save listener and its dismiss callback,
     * so a level chosen here is used when zipping and is stored in settings.
     */
    final int[] levels;
    final Button levelButton;

    CompressionLevelClickListener(ToolZipActivity owner, int[] levelHolder, Button button) {
        this.activity = owner;
        this.levels = levelHolder;
        this.levelButton = button;
    }

    @Override
    public void onClick(View v) {
        MessageDialog dlg = new MessageDialog(this.activity);
        ArrayList<MessageDialog.ChoiceItem> list = new ArrayList();

        for (int level = 0; level <= 9; ++level) {
            String key = String.valueOf(level);
            String label = this.activity.getLevelDescription(this.activity, level);
            MessageDialog.ChoiceItem item = new MessageDialog.ChoiceItem(key, label);
            list.add(item);
        }

        dlg.setItemList(list, levels[0]);
        dlg.setButtonLabel(1, LocaleManager.getString2(activity, 47));
        dlg.setChoiceListener(new CompressionLevelSelectListener(this));
        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int which) {
                dialog.dismiss3();
            }
        });
        dlg.show();
    }
}
