/*
 * Handles clicks on the crop dialog's plus button. It opens the pixel size dialog seeded with the
 * whole numbers currently typed in the two size fields, passing 0 as the default to
 * parseIntOrDefault, and hands it a ManualSizeCallback that writes the chosen size back into those
 * same fields.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.activity.imageoptions.ManualSizeDialog;
import lib.ui.widget.ViewUtils;

class ManualSizeClickListener implements View.OnClickListener {
    final Context context;

    /**
     * Package-visible, together with heightInput, so that ManualSizeCallback can set the chosen
     * values directly.
     */
    final EditText widthInput;

    final EditText heightInput;

    ManualSizeClickListener(CropPanel panel, Context context, EditText widthInput, EditText heightInput) {
        this.context = context;
        this.widthInput = widthInput;
        this.heightInput = heightInput;
    }

    @Override
    public void onClick(View view) {
        ManualSizeDialog.showPixelSizeDialog(
            this.context,
            ViewUtils.parseIntOrDefault(this.widthInput, 0),
            ViewUtils.parseIntOrDefault(this.heightInput, 0),
            new ManualSizeCallback(this));
    }
}
