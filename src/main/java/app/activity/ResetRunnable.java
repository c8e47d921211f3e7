/*
 * Performs the confirmed reset: it resets the shared matrix, moves each slider to the matrix value
 * for its key, then reopens the filter dialog with the same element, matrix, callback and index.
 */
package app.activity;

class ResetRunnable implements Runnable {
    final ColorMatrixResetClickListener outerCls;
    ResetRunnable(ColorMatrixResetClickListener outerCls) {
        this.outerCls = outerCls;
    }

    @Override
    public void run() {
        outerCls.colorMatrix.reset();

        for( int i = 0; i< outerCls.sliders.length; i++) {
            outerCls.sliders[i].setProgress(outerCls.colorMatrix.getValue(outerCls.values[i]));
        }

        ElementEditor.showFilterDialog(
            outerCls.context,
            outerCls.element,
            outerCls.colorMatrix,
            outerCls.callback,
            outerCls.index
        );
    }
}
