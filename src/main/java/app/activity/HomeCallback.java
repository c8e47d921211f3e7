/*
 * Forwards the folder picked in the storage popup to FontPicker.navigateTo, using the activity,
 * model and views held by its owning listener.
 */
package app.activity;

import java.io.File;

class HomeCallback implements StorageChooser.SelectionListener {
    final HomeClickListener owner;

    HomeCallback(HomeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSelected(String selectedPath) {
        FontPicker.navigateTo(owner.activity, owner.model, owner.views, new File(selectedPath));
    }
}
