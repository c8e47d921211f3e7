package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.print.PrintHelper;

import com.guru.rummy.R;

import app.log.LogHelper;
import app.storage.StorageUtils;
import lib.ui.widget.ErrorDialog;

public class SavePrintAction extends ImageExporter {
    public SavePrintAction(Context context) {
        super(context, 359, R.drawable.save_print);
    }

    @Override
    public void execute() {
        // A missing bitmap shows an error and returns before notifyFinished. A ScaleMode of
        // Integer 0 maps to print mode 1 (PrintHelper.SCALE_MODE_FIT); any other value, type or
        // absence maps to 2 (SCALE_MODE_FILL).
        LogHelper.info(this, "Save.Print");
        Bitmap image = getCallbackBitmap();
        if (image == null) {
            ErrorDialog.show(getContext(), 372, (String) null, null);
            return;
        }
        notifyFinished();
        int scaleMode = 2;
        Object value = getExtras().get("ScaleMode");
        if ((value instanceof Integer) && ((Integer) value).intValue() == 0) {
            scaleMode = 1;
        }
        String basename = StorageUtils.stripExtension(getDisplayName());
        // An empty base name is replaced with "unknown" so the print job always has a name.
        if (basename.isEmpty()) {
            basename = "unknown";
        }
        PrintHelper pj = new PrintHelper(getContext());
        pj.setScaleMode(scaleMode);
        pj.printBitmap(basename, image);
        setOutput(image, (String) null);
        startSaving();
        deleteTempFile();
    }
}
