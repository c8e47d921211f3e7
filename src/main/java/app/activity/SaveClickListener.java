/*
 * Handles the save dialog's buttons. For button 0 it checks the chosen directory and filename,
 * reads the format, quality and background settings, and schedules a SaveTask under a loading
 * dialog. The directory comes from the one-element array shared with the directory picker, so the
 * latest picked folder is used. Any other button only closes the dialog.
 */
package app.activity;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Map;

import app.activity.imageoptions.FormatButton;
import app.activity.imageoptions.ImageOptionsView;
import app.activity.imageoptions.ImageQualityView;
import app.filesaver.Template;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import app.res.LocaleManager;

class SaveClickListener implements MessageDialog.ButtonClickListener {
    final String[] dir;
    final PuzzleCropView owner;
    final ImageOptionsView optionsView;
    final FormatButton formatButton;
    final Context context;
    final CheckBox overwriteBox;
    final Map<String, Object> options_;
    final ImageQualityView qualityView;
    final EditText filenameInput;

    SaveClickListener(PuzzleCropView owner, String[] dir, Context context,
                      EditText filenameInput, CheckBox overwriteBox,
                      FormatButton formatButton, ImageQualityView qualityView,
                      ImageOptionsView optionsView, Map<String, Object> options_) {
        this.owner = owner;
        this.dir = dir;
        this.context = context;
        this.filenameInput = filenameInput;
        this.overwriteBox = overwriteBox;
        this.formatButton = formatButton;
        this.qualityView = qualityView;
        this.optionsView = optionsView;
        this.options_ = options_;
    }

    @Override
    public void onButtonClicked(MessageDialog dialogInterface, int button) {
        if(button == 0) {
            String dir_ = dir[0];
            // Each failed check shows an error and returns before the dismiss at the end, so the
            // save dialog stays open for correction.
            if (!StorageHelper.isAccessiblePath(dir_)) {
                // Message 255 is a template whose name value is the label of the field at fault,
                // here the directory label.
                Template template = new Template(LocaleManager.getString2(context, 255));
                template.setValue("name",
                        LocaleManager.getString2(context, 367));
                ErrorDialog.show(context, template.render(), null, null);
                return;
            }
            if (!StorageHelper.isPathWritable(context, dir_, true)) {
                ErrorDialog.show(context, 374,
                        null, null);
                return;
            }

            // Trimmed, so a name of only spaces counts as empty.
            String filename = filenameInput.getText().toString().trim();
            if (filename.length() <= 0) {
                Template template = new Template(LocaleManager.getString2(context, 255));
                template.setValue("name",
                        LocaleManager.getString2(context, 368));
                ErrorDialog.show(context, template.render(), null, null);
                return;
            }

            boolean overwrite = overwriteBox.isChecked();
            final LBitmapCodec.ImageFormat format_ = formatButton.getFormat();
            // Formats without a quality setting get 100.
            final int quality_ = LBitmapCodec.supportsQuality(format_)?
                    qualityView.getQuality(): 100;
            final int backgroundColor_ = optionsView.getImageBackgroundColor();
            // Fills the map shared with the quality view before the task reads it in saveTiles.
            optionsView.putOptions(options_);

            LoadingDialog dialog = new LoadingDialog(context);
            dialog.runWithDelay(new SaveTask(this, dir_, filename, overwrite, format_, quality_, backgroundColor_));
        }

        // Reached for every button except on a failed check; for button 0 the save has already
        // been handed to the loading dialog.
        dialogInterface.dismiss();
    }
}
