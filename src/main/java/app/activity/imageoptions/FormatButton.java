/*
 * A button whose label is a localized prefix followed by the chosen output image format. Tapping
 * it opens a single-choice dialog of the formats. formatNames and formatCodecs are parallel arrays
 * read with the same index. Both a dialog choice and setFormat go through setChecked, which stores
 * the index, rewrites the label and notifies the listener.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.MessageDialog;

import app.res.LocaleManager;

public class FormatButton extends AppCompatButton {

    public interface FormatChangedListener {
        void onFormatSelected(LBitmapCodec.ImageFormat imageFormat);
    }

    /**
     * Display names; entry i must describe formatCodecs[i], because both arrays are read with the
     * same index.
     */
    private static String[] formatNames = {
            "JPEG", "PNG", "GIF", "WebP", "PDF"
    };

    private static LBitmapCodec.ImageFormat[] formatCodecs = {
            LBitmapCodec.ImageFormat.JPEG, LBitmapCodec.ImageFormat.PNG, LBitmapCodec.ImageFormat.GIF,
            LBitmapCodec.ImageFormat.WEBP, LBitmapCodec.ImageFormat.PDF
    };

    private FormatChangedListener changedListener;
    private final String prefix;
    /**
     * Position of the current selection in both arrays; only setChecked writes it, and it starts
     * at 0.
     */
    private int index = 0;

    public FormatButton(Context context, LBitmapCodec.ImageFormat imageFormat) {
        super(context);
        // Built once here, so every later label reuses this prefix.
        prefix = LocaleManager.getString2(context, 92) + ": ";
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                MessageDialog dialog = new MessageDialog(context);
                dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
                // The current index is passed with the names, so the dialog opens on the current
                // choice.
                dialog.setItems(formatNames, index);
                dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(MessageDialog dialog, int btnIndex) {
                        dialog.dismiss3();
                        // Picking the entry that is already selected only closes the dialog, so
                        // the listener is not fired when nothing changes.
                        if (btnIndex != index) {
                            setChecked(btnIndex);
                        }
                    }
                });
                dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog, int index) {
                        dialog.dismiss3();
                    }
                });
                dialog.show();
            }
        });
        // changedListener is still null at this point, so the initial selection notifies nobody.
        setFormat(imageFormat);
    }

    private void setChecked(int idx) {
        index = idx;
        setText(prefix + formatNames[index]);
        if (changedListener != null) {
            // A throwing listener is printed and swallowed, so the label and index update still
            // stand.
            try {
                changedListener.onFormatSelected(formatCodecs[index]);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public LBitmapCodec.ImageFormat getFormat() {
        return formatCodecs[index];
    }

    /**
     * Linear search with a fallback: an unknown or null format selects entry 0, so setFormat(null)
     * shows the prefix plus "JPEG". The listener fires even when the format is unchanged.
     */
    public void setFormat(LBitmapCodec.ImageFormat imageFormat) {
        for (int i = 0; i < formatCodecs.length; i++) {
            if (formatCodecs[i] == imageFormat) {
                setChecked(i);
                return;
            }
        }
        setChecked(0);
    }

    public void setOnFormatChangedListener(FormatChangedListener listener) {
        changedListener = listener;
    }
}
