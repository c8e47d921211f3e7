/*
 * Clicking the mode button opens the crop view's settings, passing a ModeTextUpdater so the
 * button's label can be refreshed with the crop view's mode text.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

class ModeButtonListener implements View.OnClickListener {
	final ToolCropPuzzleActivity activity;
	final Button button;

	ModeButtonListener(ToolCropPuzzleActivity activity, Button button) {
		this.activity = activity;
        this.button = button;
	}

	@Override
    public void onClick(View v) {
    	activity.cropView.showSettings(new ModeTextUpdater(this));
    }
}
