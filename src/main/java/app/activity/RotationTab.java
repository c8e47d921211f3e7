/*
 * Builds the rotation page of the photo editor: fine-step buttons over the image, an angle slider,
 * preset-angle and flip buttons, and dialogs for a typed angle and for options. The controls never
 * store an angle themselves; each one asks the PhotoView to rotate, and the view reports back
 * through onEvent with type 18, which keeps the normalized angle and output size and refreshes the
 * slider, title and apply button. Event types 1 and 4 reset that state when the page opens or the
 * rotation is reset. onLayoutChanged chooses how many preset buttons fit the screen and rebuilds
 * the button grid.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.imageoptions.CellGrid;

import com.guru.rummy.R;

import core.editor.PhotoView;
import app.editor.ToolEvent;
import base.settings.SettingsStore;
import base.settings.SettingsStore.PrefEntry;

import app.storage.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

import app.res.LocaleManager;

public class RotationTab extends BaseEditPanel implements PhotoView.EventListener {

    // Preset Angles
    private static final int[] PRESET_ANGLES = new int[]{-45, 45, -90, 90, 180};
    // Indices into PRESET_ANGLES shown for each size type
    private static final int[] PRESET_ANGLES_SMALL = new int[]{3};
    /**
     * Index 3 is +90, so the small set shows only a +90 button; the medium set gives -90, +90 and
     * 180, and the large set all five presets.
     */
    private static final int[] PRESET_ANGLES_MEDIUM = new int[]{2, 3, 4};
    private static final int[] PRESET_ANGLES_LARGE = new int[]{0, 1, 2, 3, 4};

    /**
     * -1 matches none of the size types 0, 1 or 2, so the first onLayoutChanged always fills the
     * button grid.
     */
    private int mSizeType = -1;
    // Info
    private float mAngle;
    /**
     * Output width and height in pixels as last reported by the view, shown in the page's extra
     * title.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    // Views
    private FrameLayout mAngleLayout;
    private LinearLayout mControlLayout;
    private LinearLayout mAngleBarLayout;
    private LSlider mAngleBar;
    private CellGrid mButtons;
    private Button mZeroButton;
    private Button[] mAngleButtons;
    private ImageButton mFliphButton;
    private ImageButton mFlipvButton;
    private ImageButton mOptionButton;


    public RotationTab(PhotoEditLayout root) {
        super(root);
        createControls(getContext());
    }

    /**
     * Syncs the slider and size title with the stored state; the slider takes whole degrees
     * truncated toward zero, so 12.7 shows 12 and -12.7 shows -12. apply enables or disables the
     * right-hand button.
     */
    private void refresh(boolean apply) {
        mAngleBar.setProgress((int) mAngle);
        setExtraTitle(formatActionLabel(mWidth, mHeight, true));
        setRightButtonEnabled(apply);
    }

    /**
     * Dialog for typing an exact angle, with one button per remembered entry under
     * Rotation.ManualAngle that copies its value into the field.
     */
    private void showAngleDialog() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout inputLayout = new LinearLayout(context);
        inputLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputLayout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(inputLayout);

        final EditText editText = ViewUtils.newPlainCompatView(context);
        // Signed decimal input so values like -12.5 can be typed; the length filter below caps the
        // text at six characters.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        editText.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(6)
        });
        editText.setText("");
        inputLayout.addView(editText, new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 160), ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView txtUnit = ViewUtils.newStartAlignedTextView(context);
        txtUnit.setText("°");
        inputLayout.addView(txtUnit);

        LinearLayout historyLayout = new LinearLayout(context);
        historyLayout.setOrientation(LinearLayout.HORIZONTAL);
        historyLayout.setPadding(0, LocaleManager.dpToPx(context, 8), 0, 0);
        layout.addView(historyLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        // The same history list is handed back to addEntry when an angle is applied, together with
        // a limit of 5.
        final List<PrefEntry> history = SettingsStore.getInstance().getEntries("Rotation.ManualAngle");
        for (final PrefEntry entry : history) {
            Button button = ViewUtils.newCompatFrameView(context);
            button.setText(entry.value);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText(entry.value);
                }
            });
            historyLayout.addView(button, lParams);
        }

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleAndMessage(LocaleManager.getString2(context, 129), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                // Button 0 applies the entered angle and remembers it
                if (button == 0) {
                    // 0 is passed as the fallback for empty or unparsable text. The view gets the
                    // normalized angle while history stores the raw typed value, so typing 400
                    // rotates to 40 but remembers 400.0.
                    float value = ViewUtils.parseFloatOrDefault(editText, 0);
                    getPhotoView().setRotationAngle(normalizeAngle(value));
                    SettingsStore.getInstance().addEntry("Rotation.ManualAngle", history, value + "", 5);
                }
                dialog.dismiss3();
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    /**
     * Lets the user set auto-crop and the rotation background color. Nothing reaches the view
     * until button 0, which applies both, redraws, and saves them under Rotation.AutoCrop and
     * Rotation.BackgroundColor, the keys event type 1 reads back when the page opens.
     */
    private void showOptionsDialog() {
        final Context context = getContext();
        MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));

        int padding = LocaleManager.dpToPx(context, 8);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, padding, 0, padding);

        final CheckBox autoCheckBox = ViewUtils.newStartCenteredView(context);
        autoCheckBox.setText(LocaleManager.getString2(context, 168));
        autoCheckBox.setChecked(getPhotoView().getRotationAutoCropEnabled());
        layout.addView(autoCheckBox);

        LinearLayout bgLayout = new LinearLayout(context);
        bgLayout.setOrientation(LinearLayout.HORIZONTAL);
        bgLayout.setPadding(0, padding, 0, 0);
        layout.addView(bgLayout);
        // Label
        TextView txtLabel = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
        txtLabel.setText(LocaleManager.getString2(context, 136));
        LinearLayout.LayoutParams lTxtLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lTxtLabelParams.setMarginEnd(LocaleManager.dpToPx(context, 8));
        bgLayout.addView(txtLabel, lTxtLabelParams);
        // Color
        final LColorCodeView colorView = new LColorCodeView(context);
        // The color view holds the pending choice; the picker edits it directly and it is only
        // read when button 0 is pressed, so cancelling leaves the view unchanged.
        colorView.setColor(getPhotoView().getRotationBackgroundColor());
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(colorView);
            }
        });
        bgLayout.addView(colorView);

        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {

            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                dialog.dismiss3();
                if (button == 0) {
                    boolean autoCrop = autoCheckBox.isChecked();
                    int bgColor = colorView.getColor();
                    getPhotoView().setRotationAutoCropEnabled(autoCrop);
                    getPhotoView().setRotationBackgroundColor(bgColor);
                    getPhotoView().postInvalidate();

                    SettingsStore.getInstance().putBoolean(getPageKey() + ".AutoCrop", autoCrop);
                    SettingsStore.getInstance().putInt(getPageKey() + ".BackgroundColor", bgColor);
                }
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    /**
     * Maps any angle into the range (-180, 180]. Negative input is first shifted up by whole
     * turns, because Java's % keeps the sign of the dividend. Example: -370 gives k = -1, adds 2 *
     * 360 to reach 350, 350 % 360 is 350, and subtracting 360 gives -10. 190 becomes -170, while
     * 180 stays 180.
     */
    private float normalizeAngle(float newAngle) {

        if (newAngle < 0) {
            int k = (int) (newAngle / 360);
            newAngle += (Math.abs(k) + 1) * 360;
        }
        newAngle = newAngle % 360;
        if (newAngle > 180) {
            newAngle -= 360;
        }
        return newAngle;
    }

    /**
     * Landscape always uses the large preset set; in portrait, screens under 480 dp tall get the
     * small set and those under 600 dp the medium one. For a 540 dp portrait screen the grid holds
     * -90, +90 and 180, then the zero, two flip and option buttons. The grid is only rebuilt when
     * the size type changes.
     */
    @Override
    public void onLayoutChanged(boolean inPortrait) {
        super.onLayoutChanged(inPortrait);
        int size = 2;
        if (inPortrait) {
            int screenHeight = DisplayUtil.getScreenHeightDp(getContext());
            if (screenHeight < 480) {
                size = 0;
            } else if (screenHeight < 600) {
                size = 1;
            }
        }
        if (mSizeType != size) {
            mSizeType = size;
            ArrayList<View> list = new ArrayList<>();
            for (int index : mSizeType == 0 ? PRESET_ANGLES_SMALL : (mSizeType == 1 ? PRESET_ANGLES_MEDIUM : PRESET_ANGLES_LARGE)) {
                list.add(mAngleButtons[index]);
            }
            list.add(mZeroButton);
            list.add(mFliphButton);
            list.add(mFlipvButton);
            list.add(mOptionButton);
            mButtons.setViewList(list);
        }

        // Portrait puts the edit button beside the slider; landscape stacks them and adds vertical
        // padding around the slider instead.
        mAngleBarLayout.setOrientation(inPortrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        int dimen = LocaleManager.getDimensionSize(getContext(), R.dimen.tab_bottom_row_spacing_landscape);
        mAngleBar.setPadding(0, inPortrait ? 0 : dimen, 0, inPortrait ? 0 : dimen);

        mButtons.arrangeCells(inPortrait);
    }

    @Override
    public boolean canEdit() {
        return !isActionReady();
    }

    /**
     * Horizontal padding is removed and vertical padding kept, for labels such as +45 that sit in
     * grid cells.
     */
    private Button createTextButton(Context context, String text) {
        Button button = ViewUtils.newCompatFrameView(context);
        button.setText(text);
        button.setSingleLine(true);
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    private ImageButton createIconButton(Context context, int resId, ColorStateList iconColor) {
        ImageButton button = ViewUtils.newPlainCompatViewH(context);
        Drawable d = LocaleManager.getTintedDrawable(context, resId, iconColor);
        button.setImageDrawable(d);
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    /**
     * Builds every view once, from the constructor. The apply action calls loadPhoto(null), and
     * the listener registrations at the end are what route view events to onEvent.
     */
    private void createControls(Context context) {
        setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
            @Override
            public void run() {
                loadPhoto(null);
            }
        });

        LinearLayout.LayoutParams flw = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int dimen = LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_padding_bottom);
        ColorStateList iconColor = LocaleManager.getIconTintColor(context);

        mAngleLayout = new FrameLayout(context);
        getMiddleLayout().addView(mAngleLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        {
            // Four fine-step buttons sit in the corners over the image: -0.1° top left, -1° bottom
            // left, +0.1° top right and +1° bottom right. Each steps from mAngle, the last angle
            // the view reported through event 18, and normalizes the result, so a step from 180
            // upward wraps to the negative side.
            Button btnLeft = ViewUtils.newCompatFrameView(context);
            btnLeft.setText("-0.1°");
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoView().setRotationAngle(normalizeAngle(mAngle - 0.1f));
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.topMargin = dimen;
            mAngleLayout.addView(btnLeft, lp);

            btnLeft = ViewUtils.newCompatFrameView(context);
            btnLeft.setText("-1°");
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoView().setRotationAngle(normalizeAngle(mAngle - 1));
                }
            });
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.bottomMargin = dimen;
            mAngleLayout.addView(btnLeft, lp);

            btnLeft = ViewUtils.newCompatFrameView(context);
            btnLeft.setText("+0.1°");
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoView().setRotationAngle(normalizeAngle(mAngle + 0.1f));
                }
            });
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.topMargin = dimen;
            mAngleLayout.addView(btnLeft, lp);

            btnLeft = ViewUtils.newCompatFrameView(context);
            btnLeft.setText("+1°");
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoView().setRotationAngle(normalizeAngle(mAngle + 1));
                }
            });
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp.bottomMargin = dimen;
            mAngleLayout.addView(btnLeft, lp);
        }


        mControlLayout = new LinearLayout(context);
        mControlLayout.setOrientation(LinearLayout.VERTICAL);
        getBottomLayout().addView(mControlLayout, flw);

        // Angle Bar
        {
            mAngleBarLayout = new LinearLayout(context);
            mAngleBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            mAngleBarLayout.setGravity(Gravity.CENTER_VERTICAL);
            mAngleBarLayout.setPadding(0, 0, 0, dimen);
            mControlLayout.addView(mAngleBarLayout, flw);

            // Edit Button
            {
                ImageButton button = ViewUtils.newPlainCompatViewH(context);
                button.setMinimumWidth(LocaleManager.dpToPx(context, 48));
                Drawable d = LocaleManager.getTintedDrawable(context, R.drawable.ic_edit, iconColor);
                button.setImageDrawable(d);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAngleDialog();
                    }
                });
                mAngleBarLayout.addView(button);
            }
            // Angle Bar
            {
                mAngleBar = new LSlider(context);
                // Forced left-to-right so negative angles stay on the left even in right-to-left
                // locales.
                mAngleBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                // Whole-degree range matching normalizeAngle's (-180, 180] output, since -180
                // itself is never produced.
                mAngleBar.setRange(-179, 180);
                mAngleBar.setProgress(0);
                mAngleBar.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {

                    @Override
                    public void onStartTrackingTouch(LSlider slider) {
                        // Drags are bracketed by beginInteraction and endInteraction on the view.
                        getPhotoView().beginInteraction(null);
                    }

                    @Override
                    public void onStopTrackingTouch(LSlider slider) {
                        getPhotoView().endInteraction();
                    }

                    @Override
                    public void onProgressChanged(LSlider slider, int value, boolean fromTouch) {
                        // Only changes flagged fromTouch are sent; refresh sets the progress from
                        // event 18, and forwarding that too would feed the view's own report back
                        // into it.
                        if (fromTouch) {
                            getPhotoView().setRotationAngle(normalizeAngle(value));
                        }
                    }

                    @Override
                    public String formatValue(int value) {
                        return value + "°";
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                mAngleBarLayout.addView(mAngleBar, lp);
            }
        }

        // Angle Buttons
        {
            mZeroButton = createTextButton(context, "0");
            mZeroButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zero needs no normalization, so it is set directly.
                    getPhotoView().setRotationAngle(0);
                }
            });

            // Preset buttons add their delta to the current angle rather than setting it: at 150°,
            // +90 gives 240, which normalizes to -120.
            mAngleButtons = new Button[PRESET_ANGLES.length];
            for (int i = 0; i < PRESET_ANGLES.length; ++i) {
                final int delta = PRESET_ANGLES[i];
                // Positive deltas get an explicit plus sign, so labels read -45, +45, -90, +90 and
                // +180.
                Button btn = createTextButton(context, (delta > 0 ? "+" : "") + delta);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPhotoView().setRotationAngle(normalizeAngle(mAngle + delta));
                    }
                });
                mAngleButtons[i] = btn;
            }
            mFliphButton = createIconButton(context, R.drawable.ic_fliph, iconColor);
            mFliphButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected state follows the view's flag as read back after toggling, not
                    // the value requested.
                    getPhotoView().setRotationFlipX(!getPhotoView().getRotationFlipX());
                    v.setSelected(getPhotoView().getRotationFlipX());
                }
            });
            mFlipvButton = createIconButton(context, R.drawable.ic_flipv, iconColor);
            mFlipvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoView().setRotationFlipY(!getPhotoView().getRotationFlipY());
                    v.setSelected(getPhotoView().getRotationFlipY());
                }
            });
            mOptionButton = createIconButton(context, R.drawable.ic_option, iconColor);
            mOptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsDialog();
                }
            });
            // Starts empty; onLayoutChanged fills it with buttons for the current screen size.
            mButtons = new CellGrid(context, new View[]{}, 1, 2);
            mControlLayout.addView(mButtons, flw);
        }

        // Registers for event types 1, 4 and 18 under this page's key and layout id, the three
        // types onEvent handles.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 18, this);
    }

    /**
     * The picker is bound to colorView through getColor and setColor, so a choice lands in the
     * options dialog, not in the PhotoView.
     */
    private void showColorPicker(final LColorCodeView colorView) {
        new ColorPicker3() {

            @Override
            public int getColor() {
                return colorView.getColor();
            }

            @Override
            public void setColor(int color) {
                colorView.setColor(color);
            }
        }.createView(getContext());
    }

    /**
     * apply is always true here, so type 18 enables the apply button when the result differs from
     * the original image: a nonzero angle, either flip, or a nonzero event.value. Types 1 and 4
     * pass !apply and disable it.
     */
    @Override
    public void onEvent(ToolEvent event) {
        super.onEvent(event);
        boolean apply = true;
        switch (event.type) {
            case 18: {
                // Type 18 carries the angle in floatValue and the output rectangle in data; the
                // size is truncated, so a width of 1023.7 shows as 1023.
                mAngle = normalizeAngle(event.floatValue);
                RectF imageInfo = (RectF) event.data;
                mWidth = (int) imageInfo.width();
                mHeight = (int) imageInfo.height();
                refresh(apply && (mAngle != 0 || getPhotoView().getRotationFlipX() || getPhotoView().getRotationFlipY() || (event.value != 0)));
                break;
            }
            // Type 1 prepares the page: clears the action state, sets titles, restores saved
            // auto-crop (default true) and background color (default 0) and selects rotation mode
            // 1 before sharing type 4's reset.
            case 1: {
                setActionState(false, false);
                setPageTitles(LocaleManager.getString2(getContext(), 649), getPhotoView().getImageInfo().getName());
                getPhotoView().setRotationAutoCropEnabled(SettingsStore.getInstance().getBoolean(getPageKey() + ".AutoCrop", true));
                getPhotoView().setRotationBackgroundColor(SettingsStore.getInstance().getInt(getPageKey() + ".BackgroundColor", 0));
                getPhotoView().setRotationMode(1);
                // falls through to reset the angle and size
            }
            // Resets to 0° at the event's size with apply disabled; the flip flags are not cleared
            // here, only mirrored onto the two flip buttons.
            case 4: {
                mAngle = 0;
                mWidth = event.width;
                mHeight = event.height;
                refresh(!apply);
                mFliphButton.setSelected(getPhotoView().getRotationFlipX());
                mFlipvButton.setSelected(getPhotoView().getRotationFlipY());
                break;
            }
        }
    }

    @Override
    public String getPageKey() {
        // Also the prefix for saved settings such as Rotation.AutoCrop and the key used when
        // registering event listeners.
        return "Rotation";
    }

    @Override
    public int getLayoutId() {
        // Passed with the page key when this page registers for PhotoView events.
        return 256;
    }
}
