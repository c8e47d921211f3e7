/*
 * Opens the pixel-size picker, seeded with the manual dialog's current width and height (0 when
 * unparsable), and hands this object to a PresetSizeListener. That listener writes the chosen pair
 * back through the edits, the shared state array and the keep-ratio box held here.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.activity.imageoptions.ManualSizeDialog;
import lib.ui.widget.ViewUtils;

class MoreClickListener implements View.OnClickListener {
    final Context context;
    final EditText widthEdit;
    final EditText heightEdit;
    final int[] state;
    final CheckBox keepRatioBox;

    MoreClickListener(Context context,
                      EditText widthEdit,
                      EditText heightEdit,
                      int[] state,
                      CheckBox keepAspectRatio) {
        this.context = context;
        this.widthEdit = widthEdit;
        this.heightEdit = heightEdit;
        this.state = state;
        this.keepRatioBox = keepAspectRatio;
    }

    public void onClick(View view) {
        ManualSizeDialog.showPixelSizeDialog(context,
                ViewUtils.parseIntOrDefault(widthEdit, 0),
                ViewUtils.parseIntOrDefault(heightEdit, 0),
                new PresetSizeListener(this));
    }
}
