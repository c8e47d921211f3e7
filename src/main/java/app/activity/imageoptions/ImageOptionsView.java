/*
 * A horizontal row of format-specific save options: a background colour swatch, a transparency
 * mode swatch shown only for GIF, and a help button. setImageFormat chooses which controls show
 * and, while useGlobalConfig is true, loads their values from AppSettings. Edits made through the
 * colour picker or the mode dialog are written back to AppSettings under the same flag and
 * reported through OnBackgroundChangedListener. The GIF mode lives in transparentMode and
 * alphaValue, which getGifColorMode turns into "O:n" or "T:n" and setGifColorMode parses back.
 * putOptions copies the GIF opacity threshold into a caller's option map.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.AppSettings;

import com.guru.rummy.R;

import java.util.Map;

import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

import app.res.LocaleManager;

import app.filesaver.Template;

public class ImageOptionsView extends LinearLayout {

    public interface OnBackgroundChangedListener {
        void onChanged();
    }

    /**
     * Last format given to setImageFormat. It picks which AppSettings colour a colour edit goes
     * to, whether help shows the GIF section, and whether putOptions adds an entry.
     */
    private LBitmapCodec.ImageFormat format;
    private LColorCodeView colorView;
    private LColorCodeView modeView;
    private OnBackgroundChangedListener backgroundListener;
    /**
     * 0 means opaque and 1 means transparent below the alpha threshold; only these two values are
     * ever assigned.
     */
    private int transparentMode = 0;
    /**
     * Threshold kept within 64..192, both by the clamp in setGifColorMode and by the slider range
     * in the mode dialog.
     */
    private int alphaValue = 128;
    private final String plainLabel;
    /**
     * Shared template whose alpha value is set just before each render; refreshLabel, the dialog's
     * button and the slider all reuse it.
     */
    private final Template alphaLabelFormat;
    /**
     * Starts true, and the constructor calls setImageFormat before any caller can clear it, so the
     * first load from AppSettings always happens.
     */
    private boolean useGlobalConfig = true;
    private ImageButton helpButton;
    /**
     * The help button takes a weighted share next to the colour swatch for JPEG and PDF, and wraps
     * its content for GIF, where the mode swatch also shows.
     */
    private LayoutParams compactParams;
    private LayoutParams wideParams;

    public ImageOptionsView(Context context, LBitmapCodec.ImageFormat imageFormat) {
        super(context);

        setOrientation(LinearLayout.HORIZONTAL);
        plainLabel = LocaleManager.getString2(context, 383);
        alphaLabelFormat = new Template("" + LocaleManager.getString2(context, 96) + " < {#alpha#}");
        // One params object is shared by the colour and mode swatches, so both get equal weight.
        LayoutParams lp_1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);

        colorView = new LColorCodeView(context);
        colorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPicker3 picker = new ColorPicker3() {
                    @Override
                    public int getColor() {
                        return colorView.getColor();
                    }

                    @Override
                    public void setColor(int color) {
                        // Compared before setColor, because afterwards the two colours would
                        // always be equal.
                        boolean isChanged = (color != colorView.getColor());
                        colorView.setColor(color);
                        if (isChanged) {
                            // Only JPEG, PDF and GIF have a stored colour; any other format hides
                            // the row, so no other branch is needed.
                            if (useGlobalConfig) {
                                if (format == LBitmapCodec.ImageFormat.JPEG) {
                                    AppSettings.setDefaultBackgroundColor(color);
                                } else if (format == LBitmapCodec.ImageFormat.PDF) {
                                    AppSettings.setPdfBackgroundColor(color);
                                } else if (format == LBitmapCodec.ImageFormat.GIF) {
                                    AppSettings.setGifBackgroundColor(color);
                                }
                            }
                            if (backgroundListener != null) {
                                try {
                                    backgroundListener.onChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                picker.setTitle(LocaleManager.getString2(context, 136));
                picker.setAlphaEnabled(false);
                picker.setDropperEnabled(false);
                picker.createView(context);
            }
        });
        addView(colorView, lp_1);

        modeView = new LColorCodeView(context);
        // The mode swatch gets colour 0 and empty text here; refreshLabel supplies the real text.
        modeView.setColor(0);
        modeView.setText("");
        modeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showModePicker();
            }
        });
        addView(modeView, lp_1);

        // modeView, helpButton and both params objects must exist before setImageFormat runs
        // below, since it changes their visibility and layout.
        helpButton = ViewUtils.newPlainCompatViewH(context);
        helpButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_help));
        helpButton.setBackgroundResource(R.drawable.widget_border_bg);
        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        compactParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        wideParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(helpButton, wideParams);

        // For GIF with global config, setGifColorMode already refreshes the label; the extra
        // refreshLabel call covers the other formats and a disabled global config.
        setImageFormat(imageFormat);
        refreshLabel();
    }

    public String getGifColorMode() {
        StringBuilder sb = new StringBuilder();
        // For example, transparent with alpha 100 gives "T:100", and opaque with the default gives
        // "O:128".
        sb.append((transparentMode == 0) ? "O" : "T").append(":").append(alphaValue);
        return sb.toString();
    }

    public int getGifMinOpaqueValue() {
        // The threshold matters only in transparent mode: "T:100" yields 100, while "O:100" yields
        // 0.
        return transparentMode == 1 ? alphaValue : 0;
    }

    public int getImageBackgroundColor() {
        return colorView.getColor();
    }

    /**
     * Parsing examples: "T:300" gives transparent with alpha clamped to 192, "T:abc" gives
     * transparent with 128, "X:80" gives opaque with 80. null or a string without a colon resets
     * to opaque with 128.
     */
    public void setGifColorMode(String str) {
        if (str != null) {
            String[] s = str.split(":");
            if ((s != null) && (s.length >= 2)) {
                transparentMode = ("T".equals(s[0])) ? 1 : 0;
                // The local variable shadows the field, so a failed parse leaves 128 to be clamped
                // and stored.
                int alphaValue = 128;
                try {
                    alphaValue = Integer.parseInt(s[1]);
                } catch (Exception ignored) {
                }
                this.alphaValue = Math.min(Math.max(alphaValue, 64), 192);
                refreshLabel();
                return;
            }
        }
        transparentMode = 0;
        alphaValue = 128;
        refreshLabel();
    }

    /**
     * Sets only the swatch: it writes no settings and fires no listener.
     */
    public void setImageBackgroundColor(int color) {
        colorView.setColor(color);
    }


    /**
     * Any format other than JPEG, PDF or GIF hides the whole row. With useGlobalConfig false, the
     * swatch keeps its current colour, and the caller supplies values through the setters.
     */
    public void setImageFormat(LBitmapCodec.ImageFormat imageFormat) {
        format = imageFormat;
        if (format == LBitmapCodec.ImageFormat.JPEG) {
            modeView.setVisibility(GONE);
            helpButton.setLayoutParams(compactParams);
            setVisibility(VISIBLE);
            if (useGlobalConfig) {
                setImageBackgroundColor(AppSettings.getDefaultBackgroundColor());
            }
        } else if (format == LBitmapCodec.ImageFormat.PDF) {
            modeView.setVisibility(GONE);
            helpButton.setLayoutParams(compactParams);
            setVisibility(VISIBLE);
            if (useGlobalConfig) {
                setImageBackgroundColor(AppSettings.getPdfBackgroundColor());
            }
        } else if (format == LBitmapCodec.ImageFormat.GIF) {
            modeView.setVisibility(VISIBLE);
            helpButton.setLayoutParams(wideParams);
            setVisibility(VISIBLE);
            if (useGlobalConfig) {
                setImageBackgroundColor(AppSettings.getGifBackgroundColor());
                setGifColorMode(AppSettings.getGifColorMode());
            }
        } else {
            setVisibility(GONE);
        }
    }

    public void setOnImageBackgroundOptionChangedListener(OnBackgroundChangedListener listener) {
        backgroundListener = listener;
    }

    public void setUseGlobalConfig(boolean isGlobal) {
        useGlobalConfig = isGlobal;
    }

    /**
     * The label reflects the stored fields only; the mode dialog changes them only on confirm.
     */
    private void refreshLabel() {
        if (transparentMode == 1) {
            alphaLabelFormat.setValue("alpha", "" + alphaValue);
            modeView.setText(alphaLabelFormat.render());
        } else {
            modeView.setText(plainLabel);
        }
    }

    /**
     * The dialog edits button selection and slider progress, not the fields. transparentMode and
     * alphaValue change only when button 0 is pressed, so cancelling discards everything.
     */
    private void showModePicker() {
        Context context = getContext();

        MessageDialog dialog = new MessageDialog(context);

        LinearLayout v_layout = new LinearLayout(context);
        v_layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout v_buttonGroup = new LinearLayout(context);
        v_buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
        v_layout.addView(v_buttonGroup);

        LayoutParams lp_1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);

        Button opaqueButton = ViewUtils.newCompatFrameView(context);
        opaqueButton.setText(plainLabel);
        opaqueButton.setSingleLine(true);
        v_buttonGroup.addView(opaqueButton, lp_1);

        final Button transparentButton = ViewUtils.newCompatFrameView(context);
        // Fills the template with the stored alpha so the transparent button opens with the
        // current threshold.
        alphaLabelFormat.setValue("alpha", "" + alphaValue);
        transparentButton.setText(alphaLabelFormat.render());
        transparentButton.setSingleLine(true);
        v_buttonGroup.addView(transparentButton, lp_1);

        final LinearLayout v_sliderGroup = new LinearLayout(context);
        v_sliderGroup.setOrientation(LinearLayout.HORIZONTAL);
        v_sliderGroup.setPadding(0, LocaleManager.dpToPx(context, 16), 0, 0);
        v_layout.addView(v_sliderGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final LSlider slider = new LSlider(context);
        // Same 64..192 range that setGifColorMode clamps to, so a stored value always fits the
        // slider.
        slider.setRange(64, 192);
        slider.setProgress(alphaValue);
        slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LSlider v, int value, boolean isUser) {
                // Dragging updates only the button text; alphaValue waits for confirmation.
                alphaLabelFormat.setValue("alpha", "" + value);
                transparentButton.setText(alphaLabelFormat.render());
            }

            @Override
            public void onStartTrackingTouch(LSlider v) {
            }

            @Override
            public void onStopTrackingTouch(LSlider v) {
            }

            @Override
            public String formatValue(int value) {
                return null;
            }
        });

        LRangeButton rangeButton = new LRangeButton(slider, context);
        rangeButton.setText("");
        rangeButton.setIncDecAlwaysVisible(true);
        v_sliderGroup.addView(rangeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        v_sliderGroup.addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

        // Initial selection mirrors the stored mode. INVISIBLE rather than GONE keeps the slider
        // row's space, so the dialog keeps its size when the mode is toggled.
        if (transparentMode == 1) {
            opaqueButton.setSelected(false);
            transparentButton.setSelected(true);
            v_sliderGroup.setVisibility(VISIBLE);
        } else {
            opaqueButton.setSelected(true);
            transparentButton.setSelected(false);
            v_sliderGroup.setVisibility(INVISIBLE);
        }
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == opaqueButton) {
                    opaqueButton.setSelected(true);
                    transparentButton.setSelected(false);
                    v_sliderGroup.setVisibility(INVISIBLE);
                } else if (v == transparentButton) {
                    opaqueButton.setSelected(false);
                    transparentButton.setSelected(true);
                    v_sliderGroup.setVisibility(VISIBLE);
                }
            }
        };
        opaqueButton.setOnClickListener(clickListener);
        transparentButton.setOnClickListener(clickListener);

        dialog.setTitleAndMessage(LocaleManager.getString2(context, 137), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int btnIndex) {
                dialog.dismiss3();
                // Only button 0 applies the choice. The slider value is stored even in opaque
                // mode, so the threshold survives a later switch back to transparent.
                if (btnIndex == 0) {
                    transparentMode = transparentButton.isSelected() ? 1 : 0;
                    alphaValue = slider.getProgress();
                    refreshLabel();
                    if (useGlobalConfig) {
                        // Stored in the same "O:n"/"T:n" form that setImageFormat reads back
                        // through setGifColorMode.
                        AppSettings.setGifColorMode(getGifColorMode());
                    }
                    if (backgroundListener != null) {
                        try {
                            backgroundListener.onChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        dialog.setCustomView(v_layout);
        dialog.setSizeLimits(420, 0);
        dialog.show();
    }

    /**
     * Always shows the background colour section and adds the transparency section only when the
     * current format is GIF.
     */
    private void showHelpDialog() {
        Context context = getContext();

        MessageDialog dialog = new MessageDialog(context);

        LinearLayout v_layout = new LinearLayout(context);
        v_layout.setOrientation(LinearLayout.VERTICAL);

        // 8dp base unit: the body texts are indented by 8dp with a 4dp top gap, and the GIF
        // heading gets a 16dp gap above it.
        int paddingPixel = LocaleManager.dpToPx(context, 8);

        TextView textView = ViewUtils.newStartAlignedTextView(context);
        textView.setText(LocaleManager.getString2(context, 136));
        textView.setTypeface(null, Typeface.BOLD);
        v_layout.addView(textView);
        textView = ViewUtils.newStartAlignedTextView(context);
        textView.setText(LocaleManager.getString2(context, 363));
        textView.setPaddingRelative(paddingPixel, paddingPixel / 2, 0, 0);
        v_layout.addView(textView);

        if (format == LBitmapCodec.ImageFormat.GIF) {
            textView = ViewUtils.newStartAlignedTextView(context);
            textView.setText(LocaleManager.getString2(context, 137));
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(0, paddingPixel * 2, 0, 0);
            v_layout.addView(textView);
            textView = ViewUtils.newStartAlignedTextView(context);
            textView.setText(LocaleManager.getString2(context, 364));
            textView.setPaddingRelative(paddingPixel, paddingPixel / 2, 0, 0);
            v_layout.addView(textView);
        }

        dialog.setButtonLabel(0, LocaleManager.getString2(context, 44));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int btnIndex) {
                dialog.dismiss3();
            }
        });
        dialog.setCustomView(v_layout);
        dialog.show();
    }

    /**
     * Only GIF adds an entry: 0 in opaque mode, otherwise the threshold. For other formats the map
     * is left unchanged.
     */
    public void putOptions(Map<String, Object> map) {
        if (format == LBitmapCodec.ImageFormat.GIF) {
            map.put("minOpaqueAlpha", getGifMinOpaqueValue());
        }
    }
}
