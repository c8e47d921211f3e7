/*
 * Handles a click on the color-matrix reset control by showing a confirmation dialog rather than
 * resetting at once. The constructor keeps the matrix, its sliders, their value keys, the edited
 * element, the edit callback and an index in package-visible fields. onClick hands the listener
 * itself to a ResetRunnable, which reads those fields when the confirm action runs.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.activity.imageoptions.AlertDialogs;
import app.drawing.ColorMatrix;
import app.drawing.ImageElement;
import lib.ui.widget.LSlider;
import app.res.LocaleManager;

final class ColorMatrixResetClickListener implements View.OnClickListener {
    final Context context;
    final ColorMatrix colorMatrix;
    final LSlider[] sliders;
    /**
     * values[i] is the key read back from colorMatrix for sliders[i], so this array needs at least
     * as many entries as sliders.
     */
    final int[] values;
    final ImageElement element;
    final ElementEditor.EditCallback callback;
    final int index;

    ColorMatrixResetClickListener(final Context context, final ColorMatrix colorMatrix, final LSlider[] sliders, final int[] values, final ImageElement element, final ElementEditor.EditCallback callback, final int index) {
        this.context = context;
        this.colorMatrix = colorMatrix;
        this.sliders = sliders;
        this.values = values;
        this.element = element;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void onClick(final View v) {
        // The confirm action is the ResetRunnable and the other action argument is null; the final
        // string is passed through to the dialog helper.
        AlertDialogs.showConfirmDialog(this.context,
                LocaleManager.getString2(this.context, 54),
                LocaleManager.getString2(this.context, 53),
                LocaleManager.getString2(this.context, 47), null, new ResetRunnable(this), "Reset.Object.Bitmap.Color"
        );

    }
}
