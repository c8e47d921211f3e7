/*
 * Shows a paper-size button and a scale-mode button side by side and mirrors their state into the
 * caller's settings map under "Size" and "ScaleMode". The constructor builds both controls and
 * then calls loadSettings, which reads the stored id, orientation and fit through SettingsStore
 * and fills the map at once. Tapping the size button opens a PaperSizeView in a MessageDialog;
 * applying it recomputes the point sizes and refreshes the map. saveSettings writes the choice
 * back under key-prefixed names, but only when the owner calls it.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;

import base.settings.SettingsStore;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ScaleModeButton;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class PaperSizeRow extends LinearLayout {

    /**
     * After construction sizeId always holds an id from the PaperSizeView table, since it is set
     * only from normalizeSizeId or getPaperSizeId.
     */
    private String sizeId;
    private boolean portrait;
    /**
     * Point sizes of the table entry in its portrait form, so widthPt is never larger than
     * heightPt for any listed size; refreshSettings swaps them for landscape.
     */
    private int widthPt, heightPt;
    private String key;
    private HashMap<String, Object> settings;

    private Button sizeButton;
    private ScaleModeButton scaleModeView;

    public PaperSizeRow(final Context context, String requestName, HashMap<String, Object> settings) {
        super(context);
        this.setOrientation(HORIZONTAL);

        this.key = requestName;
        this.settings = settings;

        // Both children use weight 1, so the row splits its width evenly between them.
        LayoutParams lpButton = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);

        sizeButton = ViewUtils.newCompatFrameView(context);
        sizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final MessageDialog dialog = new MessageDialog(context);
                final PaperSizeView sizeView = new PaperSizeView(context);
                // Selection must be enabled before setPaperSizeId, because that call highlights
                // the matching button only when selection is already on.
                sizeView.setPaperSizeButtonSelectable(true);
                sizeView.setPaperOrientation(portrait? 0 : 1);
                sizeView.setPaperSizeId(sizeId);
                dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
                dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
                dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dlg, int buttonType) {
                        dlg.dismiss3();
                        if (buttonType == 0) {
                            // Any orientation other than 1 counts as portrait, matching the 0/1
                            // encoding passed in above.
                            portrait = sizeView.getPaperOrientation() != 1;
                            sizeId = sizeView.getPaperSizeId();
                            float[] sizes = PaperSizeView.getSizeDimensions(sizeId);
                            // Each dimension is multiplied by 72 and rounded half up: A4's 8.3
                            // gives 597.6 + 0.5 = 598.1, stored as 598, and 11.7 gives 842.4 + 0.5
                            // = 842.9, stored as 842.
                            widthPt = (int) (sizes[0] * 72.0f + 0.5f);
                            heightPt = (int) (sizes[1] * 72.0f + 0.5f);
                            sizeButton.setText(getSizeText());
                            refreshSettings();
                        }
                    }
                });
                dialog.setCustomView(sizeView);
                dialog.show();
            }
        });
        addView(sizeButton, lpButton);

        scaleModeView = new ScaleModeButton(context);
        scaleModeView.setDefaultScaleMode(0);
        scaleModeView.setOnScaleModeChangedListener(new ScaleModeButton.ScaleModeListener() {
            @Override
            public void onScaleModeChanged(int scaleMode) {
                refreshSettings();
            }
        });
        addView(scaleModeView, lpButton);

        // Runs last because it reads scaleModeView and sets sizeButton's text, so both must
        // already exist.
        loadSettings();
    }

    private String getSizeText() {
        return PaperSizeView.getSizeLabel(getContext(), sizeId)+"  "+LocaleManager.getString2(getContext(), portrait ?
                124 : 123);
    }

    public void setSizeButtonEnabled(boolean enabled) {
        sizeButton.setEnabled(enabled);
    }

    private void refreshSettings() {
        // For A4 this stores {598, 842} in portrait and {842, 598} in landscape.
        if(portrait) {
            settings.put("Size", new int[]{widthPt, heightPt});
        } else {
            settings.put("Size", new int[]{heightPt, widthPt});
        }
        settings.put("ScaleMode", scaleModeView.getScaleMode());
    }

    /**
     * Not called by this class; loadSettings reads the same three key-prefixed names back.
     */
    public void saveSettings() {
        SettingsStore.getInstance().putString(key+"Size", sizeId);
        SettingsStore.getInstance().putString(key+"Orientation", portrait? "Portrait" : "Landscape");
        SettingsStore.getInstance().putString(key+"Fit", scaleModeView.getScaleModeName());
    }

    public void loadSettings() {
        sizeId = PaperSizeView.normalizeSizeId(SettingsStore.getInstance().getString(key+"Size", ""));
        // Only the exact string "Landscape" selects landscape; a missing or unrecognised value
        // yields portrait.
        portrait = !SettingsStore.getInstance().getString(key+"Orientation", "Portrait").equals("Landscape");
        scaleModeView.setScaleModeByName(SettingsStore.getInstance().getString(key+"Fit", ""));

        float[] sizes = PaperSizeView.getSizeDimensions(sizeId);
        widthPt = (int) (sizes[0] * 72.0f + 0.5f);
        heightPt = (int) (sizes[1] * 72.0f + 0.5f);
        sizeButton.setText(getSizeText());
        refreshSettings();
    }
}
