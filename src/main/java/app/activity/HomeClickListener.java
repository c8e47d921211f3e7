/*
 * Handles the home button in the non-scoped picker's path bar by opening a storage location popup
 * anchored at the button; HomeCallback turns the choice into folder navigation.
 */
package app.activity;

import android.view.View;

class HomeClickListener implements View.OnClickListener {
    final FontPicker.PickerModel model;
    final FontPicker.PickerViews views;
    final BaseActivity activity;

    HomeClickListener(BaseActivity activity, FontPicker.PickerModel model, FontPicker.PickerViews views) {
        this.activity = activity;
        this.model = model;
        this.views = views;
    }

    @Override
    public void onClick(View view) {
        StorageChooser.showPathPopup(this.activity, view, new HomeCallback(this));
    }
}
