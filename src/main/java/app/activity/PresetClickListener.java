/*
 * Opens ManualSizeDialog's size dialog, seeded with the current width and height text (0 when
 * unparsable). A PresetScaleListener receives this object and uses its edits, state array and
 * keep-ratio box to write the result back.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.activity.imageoptions.ManualSizeDialog;
import lib.ui.widget.ViewUtils;

class PresetClickListener implements View.OnClickListener {
    final EditText widthEdit;
    final EditText heightEdit;
    final Context context;
    final int[] state;
    final CheckBox keepRatioBox;

    PresetClickListener(EditText widthEdit, EditText heightEdit, Context context, int[] state, CheckBox keepRatioBox) {
        this.widthEdit = widthEdit;
        this.heightEdit = heightEdit;
        this.context = context;
        this.state = state;
        this.keepRatioBox = keepRatioBox;
    }

    @Override
    public void onClick(View view) {
        int w = ViewUtils.parseIntOrDefault(widthEdit, 0);
        int h = ViewUtils.parseIntOrDefault(heightEdit, 0);
        ManualSizeDialog.showSizeDialog(context, w, h, 0, 0,
                new PresetScaleListener(this));
    }
}
