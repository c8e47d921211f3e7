/*
 * Opens a folder picker at the current directory in dir[0] when the save dialog's directory button
 * is clicked. The shared array, the button and the overwrite box go to DirectoryPickedCallback,
 * which updates them.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

class DirectoryClickListener implements View.OnClickListener {
    final Context context;
    final String[] dir;
    final Button browse;
    final CheckBox overwriteBox;

    DirectoryClickListener(PuzzleCropView owner, Context context, String[] dir, Button browse, CheckBox overwriteBox) {
        this.context = context;
        this.dir = dir;
        this.browse = browse;
        this.overwriteBox = overwriteBox;
    }

    @Override
    public void onClick(View view) {
        FilePicker.pickFolder(
                (BaseActivity) context, dir[0], new DirectoryPickedCallback(this));
    }
}
