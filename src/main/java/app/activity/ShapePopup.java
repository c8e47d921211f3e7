/*
 * Builds and runs the modal editor for one shape layer, either a new one or an existing one.
 * showShapeEditor inflates the layout, puts a ShapeView preview on top, and wires four tab pages
 * (shape, fill, stroke, shadow) so that every control writes straight into that ShapeView. Small
 * OverflowPopup panels handle gradient angle and opacity, and BrushDialog handles hardness. When a
 * color picker opens over the editor, the editor is hidden and the picker is stored in
 * activePicker until it closes, so dismiss and setPickerColor can reach it. On confirm, the
 * ShapeView builds a ShapeLayer and hands it to a ShapeCallback.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drawing.ColorValue;
import app.drawing.IntStore;
import app.drawing.ShapeLayer;
import app.storage.DisplayUtil;
import app.res.LocaleManager;

import com.guru.rummy.R;

import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LGraphicColorView;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;

/**
 * Editor popup for one shape layer. As a ColorPicker2 it passes dismiss and picker colors on
 * to whichever color picker is open over it, tracked in activePicker.
 */
public class ShapePopup implements lib.ui.widget.ColorPicker2 {
    /**
     * The MessageDialog created by showShapeEditor. It stays null until that method has run, so
     * showPopup, hidePopup and dismiss must not be called before then.
     */
    private MessageDialog popupDialog;
    /**
     * Read when the fill and stroke color views are set up, and again each time the shadow color
     * picker is created. Changing it after the editor is open therefore only affects shadow
     * pickers opened later.
     */
    private boolean pickerEnabled;
    /**
     * Set when a fill or stroke picker opens, or when the shadow ColorPicker3 hides itself.
     * Cleared when that picker closes or shows again, so it is non-null only while the editor
     * dialog is hidden behind a picker.
     */
    private lib.ui.widget.ColorPicker2 activePicker;

    /**
     * These toggle visibility without dismissing, which is how the editor steps aside while a
     * color picker is in front of it.
     */
    public void showPopup() {
        popupDialog.setVisible(true);
    }
    public void hidePopup() {
        popupDialog.setVisible(false);
    }
    /**
     * The open picker is dismissed and forgotten before the editor itself is dismissed. This keeps
     * a stale picker from outliving the dialog it belongs to.
     */
    @Override
    public void dismiss() {
        if (activePicker != null) {
            activePicker.dismiss();
            activePicker = null;
        }
        popupDialog.dismiss3();
    }
    /**
     * Does nothing when no picker is open, so a color that arrives while only the editor is
     * showing is dropped.
     */
    @Override
    public void setPickerColor(int color) {
        if (activePicker != null) {
            activePicker.setPickerColor(color);
        }
    }
    /**
     * Takes effect only for views that are configured after this call; see pickerEnabled.
     */
    public void setPickerEnabled(boolean enabled) {
        pickerEnabled = enabled;
    }
    /**
     * Called once the editor dialog is shown, and once it is dismissed. Subclasses that keep the
     * popup as their open picker override both and call super.
     */
    public void onShow() {
    }
    public void onDismiss() {
    }
    /**
     * Shows a one-slider panel above the anchor's row for the gradient angle of the fill (fill
     * true) or the stroke. Each slider move updates the ShapeView and then repaints colorView from
     * the ShapeView's colors, so the swatch shows the stored value.
     */
    private void showGradientAngleDialog(final Context context, final ShapeView shapeView,
                                         final LGraphicColorView colorView, ImageButton anchorView, final boolean fill) {
        View overlay;
        {
            // The panel is anchored to the button's parent row when there is one, and falls back
            // to the button itself when the button is detached.
            View parent = (View) anchorView.getParent();
            if (parent == null) {
                parent = anchorView;
            }
            overlay = parent;
        }
        final OverflowPopup dlg = new OverflowPopup(context);
        int p = LocaleManager.dpToPx(context, 6);
        int lw = LocaleManager.dpToPx(context, 120);
        LinearLayout panel = new LinearLayout(context);
        panel.setPadding(p, p, p, p);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        // Makes the popup at least as wide as the row it sits above.
        panel.setMinimumWidth(overlay.getWidth());
        final LSlider slider = new LSlider(context);
        // The slider covers 0 to 359, so the 360 values wrap without repeating 0.
        slider.setRange(0, 359);
        int angle;
        if (fill) {
            ColorValue fillColors = shapeView.getFillColors();
            angle = fillColors.getAngle();
        } else {
            ColorValue strokeColors = shapeView.getStrokeColors();
            angle = strokeColors.getAngle();
        }
        // The slider shows the stored angle shifted by half a turn. For example, a stored angle of
        // 90 puts the slider at (90+180)%360 = 270.
        slider.setProgress((angle + 180) % 360);
        slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider s) {
            }
            @Override
            public void onProgressChanged(LSlider s, int value, boolean byUser) {
                // Undoes the shift from setProgress, because adding 180 twice is a full turn. For
                // example, slider 270 gives (270+180)%360 = 90, which is the stored angle again.
                value = (value + 180) % 360;
                if (fill) {
                    shapeView.setFillColor(value);
                    colorView.setColor(shapeView.getFillColors());
                } else {
                    shapeView.setStrokeColor(value);
                    colorView.setColor(shapeView.getStrokeColors());
                }

            }
            @Override
            public void onStopTrackingTouch(LSlider s) {
            }
            @Override
            public String formatValue(int progress) {
                return progress + "\u00B0";
            }
        });
        LRangeButton range = new LRangeButton(slider, context);
        range.setText(LocaleManager.getString2(context, 144));
        range.setMaxWidth(lw);
        panel.addView(range, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        dlg.setContentView(panel);
        dlg.showAbove(overlay);
    }
    /**
     * Opens a 0 to 255 slider for the shape's alpha above the opacity button's row. While the
     * slider moves, the button's own label is kept in step.
     */
    private void showOpacityDialog(final Context context, final ShapeView shapeView, final Button button) {
        View overlay;
        {
            View parent = (View) button.getParent();
            if (parent == null) {
                parent = button;
            }
            overlay = parent;
        }
        final OverflowPopup dlg = new OverflowPopup(context);
        int p = LocaleManager.dpToPx(context, 6);
        int lw = LocaleManager.dpToPx(context, 120);
        LinearLayout panel = new LinearLayout(context);
        panel.setPadding(p, p, p, p);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setMinimumWidth(overlay.getWidth());
        final LSlider slider = new LSlider(context);
        slider.setRange(0, 255);
        slider.setProgress(shapeView.getShapeAlpha());
        final String label = LocaleManager.getString2(context, 97);
        slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider s) {
            }
            @Override
            public void onProgressChanged(LSlider s, int value, boolean byUser) {
                shapeView.setShapeAlpha(value);
                // The number shown is read back from shapeView, not taken from the slider value,
                // so the label matches what the view holds.
                button.setText(label + " - " + shapeView.getShapeAlpha());
            }
            @Override
            public void onStopTrackingTouch(LSlider s) {
            }
            @Override
            public String formatValue(int progress) {
                return null;
            }
        });
        LRangeButton range = new LRangeButton(slider, context);
        range.setText(LocaleManager.getString2(context, 97));
        range.setMaxWidth(lw);
        panel.addView(range, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        panel.addView(slider, params);
        dlg.setContentView(panel);
        dlg.showAbove(overlay);
    }

    /**
     * Static pass-through to ShapeView.saveChangedSettings; it needs no ShapePopup instance.
     */
    public static void applyStyle(String strokePattern, ShapeLayer layer, int color) {
        ShapeView.saveChangedSettings(strokePattern, layer, color);
    }
    /**
     * Receives the editor's result. onApply is used only for a new shape, and onEdit gets both the
     * original layer and the rebuilt one. onDelete is called for the dialog's other button.
     */
    public interface ShapeCallback {
        public void onEdit(ShapeLayer original, ShapeLayer layer);
        public void onApply(ShapeLayer layer);
        public void onDelete();
    }
    /**
     * Builds and shows the editor. Passing a null layer means a new shape is being created, and
     * initialShape, color and strokePattern seed the ShapeView through initialize. Every control
     * below reads its starting value from shapeView, so shapeView must be initialized before any
     * of them are wired.
     */
    public void showShapeEditor(final Context context, String strokePattern, final float drawingScale, final ShapeLayer layer, int color,
                                String initialShape, final IntStore factory, final ShapeCallback callback) {
        // Fixed once here, and read later in the button handler to choose between onApply and
        // onEdit.
        boolean newShape = (layer == null);

        LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout layoutView = (LinearLayout)inflater.inflate(R.layout.shape_popup, null);

        final ColorStateList tint = LocaleManager.getIconTintColor(context);
        final ShapeView shapeView = new ShapeView(context);
        shapeView.setBackground(LocaleManager.createStringDrawable(context, null));
        shapeView.setFactory(factory);
        shapeView.setScale(drawingScale);
        // Must run before the getters used below, since they supply every control's initial state.
        shapeView.initialize(strokePattern, layer, color, initialShape);
        layoutView.addView(shapeView, 0);
        // Sets the preview height to 100 dp, or 160 dp when DisplayUtil reports a screen size
        // class of 2 or more, and then redraws the shape. It is attached to the dialog later, so
        // the same sizing also runs whenever the dialog calls it.
        MessageDialog.CloseListener closeListener = new MessageDialog.CloseListener() {
            @Override
            public void onClose() {
                int height = 100;
                int screenClass = DisplayUtil.getScreenSizeClass(context);
                if (screenClass >= 2) {
                    height = 160;
                }
                shapeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, height)));
                shapeView.refreshShape();
            }
        };
        // Called once by hand so the preview has its size before the dialog is first shown.
        closeListener.onClose();

        final LTabBar tabBar = (LTabBar)layoutView.findViewById(R.id.tabbar);
        String[] labels = new String[] {
                LocaleManager.getString2(context, 570),
                LocaleManager.getString2(context, 581),
                LocaleManager.getString2(context, 582),
                LocaleManager.getString2(context, 588)
        };
        // Restores the tab that was selected when the layer was last saved. For example, a stored
        // "2" opens the third tab. A stored "7" (with 4 labels) or a value that fails to parse
        // falls back to tab 0.
        int selectedPage = 0;
        if (layer != null) {
            String found = (String)layer.getProperty("ShapeTabIndex");
            if (found != null) {
                try {
                    selectedPage = Integer.parseInt(found);
                } catch (Exception ignored) {
                }
                if (selectedPage < 0 || selectedPage >= labels.length) {
                    selectedPage = 0;
                }
            }
        }
        tabBar.setTabLabels(labels, selectedPage);
        LPageLayout pager = (LPageLayout)layoutView.findViewById(R.id.pagelayout);
        tabBar.setupWithPageLayout(pager);

        // Shape
        final ImageButton shapeIcon = (ImageButton)layoutView.findViewById(R.id.line_pattern_button);
        // Only some shapes have extra settings, so this button's visibility is checked here and
        // again whenever a new shape is picked.
        shapeIcon.setVisibility(shapeView.hasExtraSettings() ? View.VISIBLE : View.GONE);
        IconSelectorAdapter adapter = new IconSelectorAdapter(context, shapeView.getShapeName());
        adapter.setListener(new IconSelectorAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String name) {
                shapeView.setShapeName(name);
                shapeIcon.setVisibility(shapeView.hasExtraSettings() ? View.VISIBLE : View.GONE);
                ElementEditor.applyTintedIcon(shapeIcon, shapeView.getOptionText(), tint);
            }
        });
        RecyclerView recyclerView = layoutView.findViewById(R.id.recyclerview);
        // With no item animator, changes to the selection redraw the grid items without the
        // default change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(adapter);
        // Only a positive index scrolls, so the first item, which is already in view, leaves the
        // grid where it is.
        int itemPos = adapter.getSelectedIndex();
        if (itemPos > 0) {
            ViewUtils.scrollToPositionCentered(recyclerView, itemPos, true);
        }
        // Fill
        final LGraphicColorView fillColorView = (LGraphicColorView)layoutView.findViewById(R.id.fill_color);
        // Set before any listener is attached, using the pickerEnabled value as it is at this
        // moment.
        fillColorView.setPickerEnabled(pickerEnabled);
        fillColorView.setColor(shapeView.getFillColors());
        fillColorView.setOnEventListener(new LGraphicColorView.OnEventListener() {
            @Override
            public void onPickerOpened(LGraphicColorView view) {
                hidePopup();
                activePicker = view;
            }
            @Override
            public void onPickerClosed(LGraphicColorView view) {
                activePicker = null;
                showPopup();
            }
            @Override
            public void onColorChanged(LGraphicColorView view, ColorValue color) {
                shapeView.setFillColors(color);
            }
        });
        // The fill and stroke rows share showGradientAngleDialog and differ only in the fill flag
        // and the color view that is repainted.
        final ImageButton fillGradientAngle = (ImageButton)layoutView.findViewById(R.id.fill_gradient_angle);
        fillGradientAngle.setImageResource(R.drawable.ic_gradient);
        fillGradientAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGradientAngleDialog(context, shapeView, fillColorView, fillGradientAngle, true);
            }
        });
        final ImageButton fillStyle = (ImageButton)layoutView.findViewById(R.id.fill_style);
        fillStyle.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, tint));
        // Opens BrushDialog seeded with the fill hardness. The result listener writes the chosen
        // hardness back to shapeView.
        fillStyle.setOnClickListener(new FillStyleClickListener(this, shapeView, context, drawingScale));
        final View fillRow0 = layoutView.findViewById(R.id.layout_fill_row0);
        final View fillRow1 = layoutView.findViewById(R.id.layout_fill_row1);
        final Button fillButton = (Button)layoutView.findViewById(R.id.fill_button);
        fillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the button's selected state and enables or disables the rest of both fill
                // rows to match. The fill button itself is always left enabled, so fill can be
                // switched back on.
                boolean selected = !fillButton.isSelected();
                fillButton.setSelected(selected);
                if (selected) {
                    ViewUtils.setEnabledExcept(fillRow0, true, fillButton);
                    ViewUtils.setEnabledExcept(fillRow1, true, fillButton);
                    fillButton.setText(LocaleManager.getString2(context, 83));
                } else {
                    ViewUtils.setEnabledExcept(fillRow0, false, fillButton);
                    ViewUtils.setEnabledExcept(fillRow1, false, fillButton);
                    fillButton.setText(LocaleManager.getString2(context, 84));
                }
                shapeView.setFillEnabled(selected);
            }
        });
        // Puts the rows into the same state the click handler would produce, based on whether fill
        // is already enabled in the view.
        fillButton.setSelected(shapeView.isFillEnabled());
        if (fillButton.isSelected()) {
            ViewUtils.setEnabledExcept(fillRow0, true, fillButton);
            ViewUtils.setEnabledExcept(fillRow1, true, fillButton);
            fillButton.setText(LocaleManager.getString2(context, 83));
        } else {
            ViewUtils.setEnabledExcept(fillRow0, false, fillButton);
            ViewUtils.setEnabledExcept(fillRow1, false, fillButton);
            fillButton.setText(LocaleManager.getString2(context, 84));
        }

        // Adapts the shared ratio popup to this shape's option settings: the ratio text maps to
        // the option text, the lock to the option's enabled flag, and the slider to the option
        // index.
        final ElementEditor.RatioPanelListener fillListener = new ElementEditor.RatioPanelListener() {
            @Override
            public String getRatio() {
                return shapeView.getOptionText();
            }

            @Override
            public boolean isLocked() {
                return shapeView.isOptionEnabled();
            }

            @Override
            public int getSliderValue() {
                return shapeView.getOptionIndex();
            }

            @Override
            public void setRatio(String value) {
                shapeView.setOptionText(value);
                ElementEditor.applyTintedIcon(shapeIcon, value, tint);
            }

            // Closing the ratio popup resets shapeView's state. The stroke listener's onClosed
            // does nothing.
            @Override
            public void onClosed() {
                shapeView.resetState();
            }

            @Override
            public void setSliderValue(int value) {
                shapeView.setOptionIndex(value);
            }

            @Override
            public void setLocked(boolean checked) {
                shapeView.setOptionEnabled(checked);
            }
        };
        shapeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ElementEditor.showRatioPopup(context, shapeIcon, fillListener);
            }
        });
        // Sets the shape icon to match the option text now, before any change is made in the ratio
        // popup.
        ElementEditor.applyTintedIcon(shapeIcon, shapeView.getOptionText(), tint);
        final Button opacityButton = (Button)layoutView.findViewById(R.id.opacity_button);
        opacityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOpacityDialog(context, shapeView, opacityButton);
            }
        });
        // Uses the same "label - alpha" format that showOpacityDialog writes while its slider
        // moves.
        opacityButton.setText(LocaleManager.getString2(context, 97) + " - " +  shapeView.getShapeAlpha());
        final Button blendModeButton = (Button)layoutView.findViewById(R.id.blend_mode_button);
        blendModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The blend mode object opens its own picker, anchored on this button.
                shapeView.getBlendMode().showPicker(context, blendModeButton, null, null);
            }
        });
        blendModeButton.setText(shapeView.getBlendMode().getLabel(context));

        // Stroke
        final LGraphicColorView strokeColorView = (LGraphicColorView)layoutView.findViewById(R.id.stroke_color);
        strokeColorView.setPickerEnabled(pickerEnabled);
        strokeColorView.setColor(shapeView.getStrokeColors());
        // Same open and close hand-off as the fill color view, but the chosen colors go to the
        // stroke.
        strokeColorView.setOnEventListener(new LGraphicColorView.OnEventListener() {
            @Override
            public void onPickerOpened(LGraphicColorView view) {
                hidePopup();
                activePicker = view;
            }
            @Override
            public void onPickerClosed(LGraphicColorView view) {
                activePicker = null;
                showPopup();
            }
            @Override
            public void onColorChanged(LGraphicColorView view, ColorValue color) {
                shapeView.setStrokeColors(color);
            }
        });
        final ImageButton strokeGradientAngle = (ImageButton)layoutView.findViewById(R.id.stroke_gradient_angle);
        strokeGradientAngle.setImageResource(R.drawable.ic_gradient);
        strokeGradientAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGradientAngleDialog(context, shapeView, strokeColorView, strokeGradientAngle, false);
            }
        });
        final ImageButton strokeStyle = (ImageButton)layoutView.findViewById(R.id.stroke_style);
        strokeStyle.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, tint));
        // Same as the fill style button, but for stroke hardness.
        strokeStyle.setOnClickListener(new StrokeStyleClickListener(this, shapeView, context, drawingScale));
        LinearLayout strokeThicknessLayout = (LinearLayout)layoutView.findViewById(R.id.stroke_thickness_layout);
        final LSlider slider = new LSlider(context);
        // Thickness runs from 0 to 100 and is shown with a "px" suffix.
        slider.setRange(0, 100);
        slider.setProgress(shapeView.getStrokeThickness());

        slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider s) {
            }
            @Override
            public void onProgressChanged(LSlider s, int value, boolean byUser) {
                shapeView.setStrokeThickness(value);
            }
            @Override
            public void onStopTrackingTouch(LSlider s) {
            }
            @Override
            public String formatValue(int progress) {
                return progress + "px";
            }
        });
        LRangeButton range = new LRangeButton(slider, context);
        range.setText(LocaleManager.getString2(context, 151));
        range.setMaxWidth(LocaleManager.dpToPx(context, 120));
        strokeThicknessLayout.addView(range);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        strokeThicknessLayout.addView(slider, params);

        final ImageButton strokePatternButton = (ImageButton)layoutView.findViewById(R.id.stroke_pattern_button);
        // Adapts the ratio popup to the stroke: the ratio text maps to the pattern, the lock to
        // round ends, and the slider to the pattern interval.
        final ElementEditor.RatioPanelListener strokeListener = new ElementEditor.RatioPanelListener() {
            @Override
            public String getRatio() {
                return shapeView.getStrokePattern();
            }

            @Override
            public boolean isLocked() {
                return shapeView.isStrokeRound();
            }

            @Override
            public int getSliderValue() {
                return shapeView.getStrokePatternInterval();
            }

            @Override
            public void setRatio(String value) {
                shapeView.setStrokePattern(value);
                ElementEditor.applyTintedIcon(strokePatternButton, value, tint);
            }

            // Closing the ratio popup for the stroke leaves shapeView as it is.
            @Override
            public void onClosed() {
            }

            @Override
            public void setSliderValue(int value) {
                shapeView.setStrokePatternInterval(value);
            }

            @Override
            public void setLocked(boolean checked) {
                shapeView.setStrokeRound(checked);
            }
        };
        strokePatternButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ElementEditor.showRatioPopup(context, strokePatternButton, strokeListener);
            }
        });
        ElementEditor.applyTintedIcon(strokePatternButton, shapeView.getStrokePattern(), tint);

        // Shadow
        int width = LocaleManager.dpToPx(context, 120);
        final LSlider shadowSlider = (LSlider)layoutView.findViewById(R.id.shadow_distance_slider);
        shadowSlider.setRange(0, 100);
        shadowSlider.setProgress(shapeView.getShadowDistance());
        shadowSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider s) {
            }
            @Override
            public void onProgressChanged(LSlider s, int value, boolean byUser) {
                shapeView.setShadowDistance(value);
            }
            @Override
            public void onStopTrackingTouch(LSlider s) {
            }
            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
        });
        LRangeButton shadowSliderLabel = (LRangeButton)layoutView.findViewById(R.id.shadow_distance_button);
        shadowSliderLabel.setMaxWidth(width);
        shadowSliderLabel.setText(LocaleManager.getString2(context, 132));
        // Ties the label button to its slider, as the LRangeButton constructor does for the
        // sliders built in code.
        shadowSliderLabel.setSlider(shadowSlider);

        final LSlider shadowAngle = (LSlider)layoutView.findViewById(R.id.shadow_angle_slider);
        // Unlike the gradient angle slider, this one runs from 0 to 360 and stores the value with
        // no offset.
        shadowAngle.setRange(0, 360);
        shadowAngle.setProgress(shapeView.getShadowAngle());
        shadowAngle.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider s) {
            }
            @Override
            public void onProgressChanged(LSlider s, int value, boolean byUser) {
                shapeView.setShadowAngle(value);
            }
            @Override
            public void onStopTrackingTouch(LSlider s) {
            }
            @Override
            public String formatValue(int progress) {
                return progress + "\u00B0";
            }
        });
        LRangeButton shadowAngleLabel = (LRangeButton)layoutView.findViewById(R.id.shadow_angle_button);
        shadowAngleLabel.setMaxWidth(width);
        shadowAngleLabel.setText(LocaleManager.getString2(context, 129));
        shadowAngleLabel.setSlider(shadowAngle);

        final LSlider shadowBlur = (LSlider)layoutView.findViewById(R.id.shadow_blur_slider);
        shadowBlur.setRange(0, 100);
        shadowBlur.setProgress(shapeView.getShadowBlur());
        shadowBlur.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider s) {
            }
            @Override
            public void onProgressChanged(LSlider s, int value, boolean byUser) {
                shapeView.setShadowBlur(value);
            }
            @Override
            public void onStopTrackingTouch(LSlider s) {
            }
            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
        });
        LRangeButton shadowBlurLabel = (LRangeButton)layoutView.findViewById(R.id.shadow_blur_button);
        shadowBlurLabel.setMaxWidth(width);
        shadowBlurLabel.setText(LocaleManager.getString2(context, 587));
        shadowBlurLabel.setSlider(shadowBlur);

        final LColorCodeView shadowColorView = (LColorCodeView)layoutView.findViewById(R.id.shadow_color);
        shadowColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh picker is created on each click. It reads the current shadow color
                // through getColor and writes each pick into both shapeView and the swatch.
                ColorPicker3 dlg = new ColorPicker3() {
                    @Override
                    public int getColor() {
                        return shapeView.getShadowColor();
                    }
                    @Override
                    public void hideDialog() {
                        super.hideDialog();
                        ShapePopup.this.hidePopup();
                        ShapePopup.this.activePicker = this;
                    }
                    @Override
                    public void showDialog() {
                        ShapePopup.this.activePicker = null;
                        ShapePopup.this.showPopup();
                        super.showDialog();
                    }
                    @Override
                    public void setColor(int color) {
                        shapeView.setShadowColor(color);
                        shadowColorView.setColor(color);
                    }
                };
                dlg.setTitle(LocaleManager.getString2(context, 588));
                // pickerEnabled is read at click time here, unlike the fill and stroke color
                // views.
                dlg.setDropperEnabled(pickerEnabled);
                dlg.createView(context);
            }
        });
        shadowColorView.setColor(shapeView.getShadowColor());
        final ImageButton clearShadow = (ImageButton)layoutView.findViewById(R.id.shadow_clear);
        clearShadow.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, tint));
        clearShadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only distance and blur are reset to 0. The shadow angle and color keep their
                // values.
                shadowSlider.setProgress(0);
                shadowBlur.setProgress(0);
            }
        });

        MessageDialog dlg = new MessageDialog(context);
        // Index 0 is the button that applies the shape, and index 1 leads to onDelete in the
        // handler below.
        dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dlg.setButtonLabel(0, LocaleManager.getString2(context, 49));
        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog view, int button) {
                // The dialog is dismissed before any callback runs, so the dismiss callback has
                // already saved settings and called onDismiss by the time onApply, onEdit or
                // onDelete is invoked.
                view.dismiss3();
                // button 0 applies the shape, any other button calls onDelete
                if (button == 0) {
                    // A new shape is built from scratch and reported only if a callback was
                    // supplied. The selected tab is stored on the layer so that a later edit
                    // reopens on it.
                    if (newShape) {
                        if (callback != null) {
                            try {
                                ShapeLayer newLayer = shapeView.buildShape(null);
                                newLayer.setProperty("ShapeTabIndex", tabBar.getSelectedItem() + "");
                                callback.onApply(newLayer);
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        // The shape is rebuilt on top of the original layer, and both layers are
                        // passed to onEdit.
                        ShapeLayer newLayer = shapeView.buildShape(layer);
                        newLayer.setProperty("ShapeTabIndex", tabBar.getSelectedItem() + "");
                        // The layer is marked unsaved only when the shape differs from the
                        // original, so confirming without changes does not mark it.
                        if (!shapeView.isSameShape(layer)) {
                            newLayer.markUnsaved();
                        }
                        try {
                            callback.onEdit(layer, newLayer);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    try {
                        callback.onDelete();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        // Runs on every dismissal, whichever button closed the dialog. It saves the current
        // settings under strokePattern and then notifies subclasses.
        dlg.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog owner) {
                shapeView.saveSettings(strokePattern);
                ShapePopup.this.onDismiss();
            }
        });
        // The same listener that sized the preview at startup is reused here.
        dlg.setCloseListener(closeListener);
        dlg.setCustomView(layoutView);
        dlg.setPaddingMode(0);
        dlg.setLandscapeSize(100, 0);
        dlg.show();
        // Stored only after show(), so showPopup, hidePopup and dismiss can be used from here
        // onward.
        popupDialog = dlg;
        // Called after popupDialog is set, so an override can already show, hide or dismiss the
        // editor.
        onShow();
    }
}
