/*
 * Opens the filename token picker when the save dialog's plus button is clicked; tokens chosen
 * there are appended to the given filename field through FilePickCallback.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.activity.imageoptions.FilenameTemplate;

class FilenameInsertClickListener implements View.OnClickListener {
    final Context context;
    final EditText filenameInput;

    FilenameInsertClickListener(PuzzleCropView owner, Context context, EditText filenameInput) {
        this.context = context;
        this.filenameInput = filenameInput;
    }

    @Override
    public void onClick(View view) {
        FilenameTemplate.showTokenPicker(context, new FilePickCallback(this));
    }
}
