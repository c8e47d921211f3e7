/*
 * A horizontal toolbar with a title area on the left and one right-hand action at the end. The
 * title area holds a title and an optional subtitle, and takes all width the action does not use.
 * The action can show as a text button or as an icon button. Both buttons share one click listener
 * that runs the stored Runnable. updateRightButton picks which button, if either, is visible,
 * based on the text flag and the screen width. Subclasses can add views through initExtraViews and
 * change sizes by overriding the protected getters. refreshLayout re-applies sizes and text
 * styles.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import com.guru.rummy.R;

import java.util.Locale;

import app.storage.DisplayUtil;
import app.res.LocaleManager;
import lib.ui.widget.ViewUtils;

/**
 * Every child view is built with themedContext, so all of them pick up the toolbar theme resolved
 * from the myToolbarTheme attribute.
 */
public class ActionToolbar extends LinearLayout {
    private final Button rightButton;
    private final ImageButton rightImageButton;
    /**
     * When true, the text button is allowed, but it only appears on screens wider than 480dp (see
     * updateRightButton).
     */
    private boolean rightButtonTextEnabled = false;
    /**
     * Kept unmodified because it is used as the icon button's tooltip, while the text button shows
     * an upper-cased copy.
     */
    private String rightButtonLabel;

    private  final TextView titleView;
    private final TextView subtitleView;
    private final LinearLayout titleContainer;

    private final Context themedContext;
    /**
     * A null value hides both right buttons. The shared click listener checks for null, so a click
     * after the action is cleared does nothing.
     */
    private Runnable rightButtonAction;
    /**
     * Held as a field so setTitleText can change the subtitle margins later and apply them again.
     */
    private final LinearLayout.LayoutParams subtitleParams;

    public ActionToolbar(Context context) {
        super(context);
        themedContext = new ContextThemeWrapper(
            context,
            LocaleManager.resolveAttrResourceId(context, R.attr.myToolbarTheme)
        );

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Weight 1 lets the title container take the width left over by the right buttons. The
        // same params object is reused for the title inside the container, so the title fills the
        // space beside the subtitle.
        LinearLayout.LayoutParams wrapHeightWeight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        titleContainer = new LinearLayout(themedContext);
        titleContainer.setOrientation(HORIZONTAL);
        addView(titleContainer, wrapHeightWeight);

        titleView = ViewUtils.newGravityTextView(themedContext, Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        // Middle ellipsizing keeps both the start and the end of a long title visible. The
        // subtitle is cut at the end instead.
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleContainer.addView(titleView, wrapHeightWeight);

        subtitleView = ViewUtils.newGravityTextView(themedContext, Gravity.CENTER);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        // Hidden until setTitleExtraText receives non-empty text.
        subtitleView.setVisibility(View.GONE);
        subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleContainer.addView(subtitleView, subtitleParams);

        // Called from the constructor after the title container and before the right buttons, so
        // any views added here sit between them. An override runs before the subclass constructor
        // body, so subclass fields are not yet assigned at this point.
        initExtraViews(themedContext);

        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View.OnClickListener rightClickListener = new OnClickListener() {
            @Override //OnClickListener
            public void onClick(View view) {
                if (rightButtonAction != null) rightButtonAction.run();
            }
        };

        rightButton = ViewUtils.newCompatFrameView(themedContext);
        rightButton.setOnClickListener(rightClickListener);
        rightButton.setBackgroundResource(R.drawable.widget_control_bg);
        // Both buttons share this one params object.
        LinearLayout.LayoutParams params1 = wrapLp;
        addView(rightButton, params1);
        rightButton.setVisibility(View.GONE);

        rightImageButton = ViewUtils.newPlainCompatViewH(themedContext);
        rightImageButton.setOnClickListener(rightClickListener);
        rightImageButton.setBackgroundResource(R.drawable.widget_control_bg);
        addView(rightImageButton, params1);
        rightImageButton.setVisibility(View.GONE);

        // applyButtonSizes ends with updateRightButton. With no action set yet, that keeps both
        // buttons hidden.
        applyButtonSizes();
        applyTextStyles();
    }

    protected void initExtraViews(Context context) {
    }

    /**
     * An empty or null title sets the subtitle margins to zero. Otherwise the subtitle gets 4dp on
     * each side to separate it from the title. The mutated params are set again so the new margins
     * take effect.
     */
    public void setTitleText(String text) {
        if (text == null || text.isEmpty()) {
            titleView.setText("");
            subtitleParams.leftMargin = 0;
            subtitleParams.rightMargin = 0;
            subtitleView.setLayoutParams(subtitleParams);
        } else {
            titleView.setText(text);

            int margin = LocaleManager.dpToPx(getContext(), 4);
            subtitleParams.leftMargin = margin;
            subtitleParams.rightMargin = margin;
            subtitleView.setLayoutParams(subtitleParams);
        }
    }

    /**
     * Hides or shows the title and subtitle together by toggling their shared container.
     */
    public void setTitleTextVisible(boolean visible) {
        titleContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitleExtraText(String text) {
        if (text == null || text.isEmpty()) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(text);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads only the text button. setRightButtonEnabled and setRightButtonAction keep the two
     * buttons' enabled states equal.
     */
    public boolean isRightButtonEnabled() {
        return rightButton.isEnabled();
    }

    public void setRightButtonEnabled(boolean enabled) {
        rightButton.setEnabled(enabled);
        rightImageButton.setEnabled(enabled);
    }

    public void setRightButtonTextEnabled(boolean value) {
        // Skips the visibility update when the value has not changed.
        if (rightButtonTextEnabled == value) return;
        rightButtonTextEnabled = value;
        updateRightButton();
    }

    /**
     * Fills in both buttons at once, so the button updateRightButton later chooses is already set
     * up. Setting an action re-enables both buttons. A null label gives the text button empty
     * text.
     */
    public void setRightButtonAction(int iconRes, String label, Runnable runnable) {
        this.rightButtonLabel = label;
        rightButtonAction = runnable;

        // For text button
        rightButton.setText(label == null ? "" : label.toUpperCase(Locale.US));
        Drawable icon = LocaleManager.getActionIconDrawable(themedContext, iconRes);
        rightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        rightButton.setEnabled(true);

        // For image button
        rightImageButton.setImageDrawable(LocaleManager.getActionIconDrawable(themedContext, iconRes));
        rightImageButton.setEnabled(true);

        updateRightButton();
    }

    private void updateRightButton() {
        // Example: with text enabled and an action set, a 600dp-wide screen shows the text button.
        // A 400dp-wide screen shows the icon button, with the label as its tooltip. When the
        // action is null, both buttons are hidden.
        if (rightButtonTextEnabled && DisplayUtil.getScreenWidthDp(themedContext) > 480) {
            rightButton.setVisibility(rightButtonAction == null ? View.GONE : View.VISIBLE);
            rightImageButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.GONE);
            if (rightButtonAction != null) {
                rightImageButton.setVisibility(View.VISIBLE);
                TooltipCompat.setTooltipText(rightImageButton, rightButtonLabel);
            } else {
                rightImageButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyTitleAppearance() {
        ViewUtils.setTextAppearanceCompat(titleView, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        ViewUtils.setTextAppearanceCompat(subtitleView, R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle);
    }

    /**
     * Takes sizes in dp and converts them to pixels before applying them to the title and
     * subtitle.
     */
    protected void setTitleTextSizes(int titleTextSizeDp, int subtitleTextSizeDp) {
        ViewUtils.setTextSizePx(titleView, LocaleManager.dpToPx(getContext(), titleTextSizeDp));
        ViewUtils.setTextSizePx(subtitleView, LocaleManager.dpToPx(getContext(), subtitleTextSizeDp));
    }

    protected int getButtonTextSize() {
        return LocaleManager.dpToPx(getContext(), 12);
    }

    protected int getMinButtonWidth() {
        // 56dp on screens at least 360dp wide, otherwise 48dp. This 360dp threshold is separate
        // from the 480dp threshold that controls the text button.
        return LocaleManager.dpToPx(getContext(), isWideScreen() ? 56 : 48);
    }

    protected boolean isWideScreen() {
        return DisplayUtil.getScreenWidthDp(themedContext) >= 360;
    }

    protected Context getThemedContext() {
        return themedContext;
    }

    /**
     * Ends by calling updateRightButton, so the width-dependent choice between text and icon is
     * made again whenever sizes are re-applied.
     */
    protected void applyButtonSizes() {
        int buttonMinWidth = getMinButtonWidth();
        rightButton.setMinimumWidth(buttonMinWidth);
        rightImageButton.setMinimumWidth(buttonMinWidth);

        int buttonTextSize = getButtonTextSize();
        ViewUtils.setTextSizePx(rightButton, buttonTextSize);
        updateRightButton();
    }

    protected void applyTextStyles() {
        applyTitleAppearance();
    }

    /**
     * Final, so a refresh always runs both steps in this order. Subclasses change the result by
     * overriding the steps themselves.
     */
    public final void refreshLayout() {
        applyButtonSizes();
        applyTextStyles();
    }
}
