/*
 * Lets the user pick a paper orientation and one size from a fixed table, and offers static
 * lookups into that table for other classes. The constructor builds a row of two orientation radio
 * buttons, then lays out one button per size, three to a row. Each click updates the view's own
 * state (paperOrientation, selectedSizeIndex) and notifies an optional Listener. Callers configure
 * it with setPaperSizeButtonSelectable, setPaperOrientation and setPaperSizeId, then read the
 * result back with getPaperOrientation and getPaperSizeId. Every lookup that fails to find an id
 * falls back to entry 4 of the table, the A4 entry.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class PaperSizeView extends LinearLayout {

    /**
     * One table row; when labelResId is 0 the literal label is shown, otherwise the localized
     * string for that id.
     */
    private static class PaperSize {
        String id;
        String label;
        int labelResId;
        float widthMm;
        float heightMm;

        public PaperSize(String id, String label, int labelResId, float wMm, float hMm) {
            this.id = id;
            this.label = label;
            this.labelResId = labelResId;
            widthMm = wMm;
            heightMm = hMm;
        }
    }

    /**
     * Order matters: index 4 is the fallback used throughout, and the constructor groups buttons
     * by index in threes, giving five rows for these fifteen entries. In every entry the first
     * dimension is the smaller one.
     */
    private static final PaperSize[] SIZES = {
            new PaperSize("A0", "A0", 187, 33.1f, 46.8f),
            new PaperSize("A1", "A1", 188, 23.4f, 33.1f),
            new PaperSize("A2", "A2", 189, 16.5f, 23.4f),
            new PaperSize("A3", "A3", 190, 11.7f, 16.5f),
            new PaperSize("A4", "A4", 191, 8.3f, 11.7f),
            new PaperSize("A5", "A5", 192, 5.8f, 8.3f),
            new PaperSize("Letter", "Letter", 193, 8.5f, 11f),
            new PaperSize("Legal", "Legal", 194, 8.5f, 14f),
            new PaperSize("Tabloid", "Tabloid", 195, 11f, 17f),
            new PaperSize("3x5", "3.5\" × 5\"", 0, 3.5f, 5f),
            new PaperSize("4x6", "4\" × 6\"", 0, 4f, 6f),
            new PaperSize("5x7", "5\" × 7\"", 0, 5f, 7f),
            new PaperSize("6x8", "6\" × 8\"", 0, 6f, 8f),
            new PaperSize("8x10", "8\" × 10\"", 0, 8f, 10f),
            new PaperSize("8x12", "8\" × 12\"", 0, 8f, 12f),
    };

    public interface Listener {
        void onPaperSizeChanged(String paperSizeId, float widthMm, float heightMm);
        void onPaperOrientationChanged(int orientation);
    }

    /**
     * Parallel to SIZES: sizeButtons[i] is the button for SIZES[i].
     */
    private Button[] sizeButtons = new Button[SIZES.length];
    private RadioButton portraitButton, landscapeButton;
    /**
     * 0 means portrait and 1 landscape.
     */
    private int paperOrientation;
    private int selectedSizeIndex = 4;  // A4
    private boolean sizeButtonSelectable;
    private Listener listener;

    public PaperSizeView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.bottomMargin = LocaleManager.dpToPx(context, 8);

        LinearLayout.LayoutParams lpCol = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpCol.weight = 1;

        LinearLayout orientLayout = new LinearLayout(context);
        orientLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(orientLayout, lp);
        portraitButton = ViewUtils.newStartCenteredCompatView(context);
        portraitButton.setSingleLine(true);
        portraitButton.setText(LocaleManager.getString2(context, 124));
        orientLayout.addView(portraitButton, lpCol);
        landscapeButton = ViewUtils.newStartCenteredCompatView(context);
        landscapeButton.setSingleLine(true);
        landscapeButton.setText(LocaleManager.getString2(context, 123));
        orientLayout.addView(landscapeButton, lpCol);

        // The two radio buttons are not in a RadioGroup, so each click handler unchecks the other
        // by hand to keep them exclusive.
        portraitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                landscapeButton.setChecked(false);
                paperOrientation = 0;
                if (listener != null) {
                    // A failing listener is logged and ignored; the new orientation is already
                    // stored by then.
                    try {
                        listener.onPaperOrientationChanged(paperOrientation);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        });

        landscapeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                portraitButton.setChecked(false);
                paperOrientation = 1;
                if (listener != null) {
                    try {
                        listener.onPaperOrientationChanged(paperOrientation);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        });

        // Sets the initial portrait state; it runs before the size buttons exist, which works
        // because it touches only the two radio buttons.
        setPaperOrientation(0);

        LinearLayout colLayout = null;
        for (int i = 0; i < SIZES.length; i++) {
            // Starts a new horizontal row at indices 0, 3, 6, 9 and 12.
            if (colLayout == null || i % 3 == 0) {
                colLayout = new LinearLayout(context);
                colLayout.setOrientation(LinearLayout.HORIZONTAL);
                addView(colLayout);
            }

            Button b = ViewUtils.newCompatFrameView(context);
            if (SIZES[i].labelResId != 0) {
                b.setText(LocaleManager.getString2(context, SIZES[i].labelResId));
            } else {
                b.setText(SIZES[i].label);
            }
            b.setSingleLine(true);
            final int sizeIndex = i;
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is recorded even when selection is disabled, so getPaperSizeId
                    // reflects the last tapped size either way; only the highlight depends on
                    // sizeButtonSelectable.
                    selectedSizeIndex = sizeIndex;
                    if(sizeButtonSelectable) {
                        for (int j = 0; j < sizeButtons.length; j++) {
                            sizeButtons[j].setSelected(j == sizeIndex);
                        }
                    }
                    float widthMm = SIZES[sizeIndex].widthMm;
                    float heightMm = SIZES[sizeIndex].heightMm;
                    if (listener != null) {
                        try {
                            // Passes the widthMm and heightMm fields straight from the table, e.g.
                            // 8.3 and 11.7 for A4, without swapping them for orientation.
                            listener.onPaperSizeChanged(SIZES[sizeIndex].id, widthMm, heightMm);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
            });
            colLayout.addView(b, lpCol);
            sizeButtons[i] = b;
        }
    }

    public int getPaperOrientation() {
        return paperOrientation;
    }

    public String getPaperSizeId() {
        return SIZES[selectedSizeIndex].id;
    }

    public void setOnEventListener(Listener listener) {
        this.listener = listener;
    }

    public void setPaperOrientation(int value) {
        paperOrientation = value;
        if(paperOrientation == 1) {
            portraitButton.setChecked(false);
            landscapeButton.setChecked(true);
        } else {
            portraitButton.setChecked(true);
            landscapeButton.setChecked(false);
        }
    }

    public void setPaperSizeButtonSelectable(boolean selectable) {
        sizeButtonSelectable = selectable;
    }

    public void setPaperSizeId(String paperSizeId) {
        // Resets to A4 first, so an unknown id leaves index 4 selected while no button is
        // highlighted; a match is highlighted only if selection was enabled beforehand.
        selectedSizeIndex = 4;
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i].id.equals(paperSizeId)) {
                selectedSizeIndex = i;
                sizeButtons[i].setSelected(sizeButtonSelectable);
            } else {
                sizeButtons[i].setSelected(false);
            }
        }
    }

    public static float[] getSizeDimensions(String paperSizeId) {
        int index = 4;
        // First match wins; unknown ids return A4's dimensions.
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i].id.equals(paperSizeId)) {
                index = i;
                break;
            }
        }
        return new float[]{SIZES[index].widthMm, SIZES[index].heightMm};
    }

    /**
     * Maps any value, including null, to a table id: a match returns the table's id and anything
     * else returns "A4".
     */
    public static String normalizeSizeId(String paperSizeId) {
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i].id.equals(paperSizeId)) {
                return SIZES[i].id;
            }
        }
        return SIZES[4].id;
    }

    public static String getSizeLabel(Context context, String paperSizeId) {
        for (int i=0; i<SIZES.length; i++) {
            if (SIZES[i].id.equals(paperSizeId)) {
                if(SIZES[i].labelResId != 0) {
                    return LocaleManager.getString2(context, SIZES[i].labelResId);
                } else {
                    return SIZES[i].label;
                }
            }
        }
        // The fallback returns the plain label of entry 4, not its localized string.
        return SIZES[4].label;  // A4
    }
}
