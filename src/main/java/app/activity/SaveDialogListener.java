/*
 * Handles the buttons of the PDF save dialog that ToolPdfActivity builds. The first button does
 * one of two things. In SAF mode it closes the dialog and opens a document-creation picker, and
 * SaveUriCallback receives the result. Otherwise it checks the typed path and starts the export
 * directly. Any other button only closes the dialog. The widgets are kept as fields so their
 * values are read at click time, not when the dialog was built.
 */
package app.activity;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.activity.imageoptions.ImageOptionsView;
import app.activity.imageoptions.ImageQualityView;

import app.storage.StorageUtils;

import lib.ui.widget.MessageDialog;

import java.io.File;
import java.util.HashMap;

class SaveDialogListener implements MessageDialog.ButtonClickListener {
    final ToolPdfActivity activity;
    /**
     * This is the last saved filename split into parts. Only element 0 is used here, as the base
     * of the suggested document name: a base of a becomes a.pdf.
     */
    final String[] fileNames;
    final ImageQualityView qualityView;
    final ImageOptionsView optionsView;
    final HashMap options;
    final CheckBox fitCheckBox;
    final EditText nameEdit;
    final CheckBox overwriteCheckBox;
    final TextView errorView;

    SaveDialogListener(ToolPdfActivity activity, String[] fileNames, ImageQualityView qualityView,
                       ImageOptionsView optionsView, HashMap options, CheckBox fitCheckBox, EditText nameEdit, CheckBox overwriteCheckBox, TextView errorView) {
        this.activity = activity;
        this.fileNames = fileNames;
        this.qualityView = qualityView;
        this.optionsView = optionsView;
        this.options = options;
        this.fitCheckBox = fitCheckBox;
        this.nameEdit = nameEdit;
        this.overwriteCheckBox = overwriteCheckBox;
        this.errorView = errorView;
    }

    @Override
    public void onButtonClicked(MessageDialog dialog, int buttonIndex) {
        if (buttonIndex == 0) {
            // In SAF mode the dialog closes before the picker opens. SaveUriCallback later reads
            // the same widgets to start the export.
            if (activity.useSaf) {
                dialog.dismiss3();
                StorageHelper.showCreateDocumentOption("PDF_CREATE_FILE", activity, "application/pdf", fileNames[0] + ".pdf", activity.getKeyPrefix() + ".SaveUri", new SaveUriCallback(this));
            } else {
                String savePath = nameEdit.getText().toString().trim();
                // The edit holds the name without its extension, so .pdf is appended before
                // getSafePath runs. For example, typed text " /dir/scan " becomes /dir/scan.pdf.
                savePath = StorageUtils.getSafePath(savePath + ".pdf");
                final File saveFile = new File(savePath);
                if (!saveFile.exists() || overwriteCheckBox.isChecked()) {
                    dialog.dismiss3();
                    activity.startExport(Uri.fromFile(saveFile), qualityView.getQuality(),
                            optionsView.getImageBackgroundColor(), options,
                            fitCheckBox.isChecked());
                } else {
                    // An existing file with overwrite unticked leaves the dialog open and shows
                    // the error, so the user can rename the file or tick overwrite.
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            dialog.dismiss3();
        }
    }
}
