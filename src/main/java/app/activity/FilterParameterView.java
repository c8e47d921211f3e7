/*
 * Base row view for one filter parameter: a single-line title button, then a control area that
 * subclasses fill through setControlView. bind stores the parameter, shows its title, runs the
 * onBind hook and makes the row visible. unbind runs onUnbind while the parameter is still set,
 * hides the row with GONE and only then clears the parameter. The remaining hooks are empty so
 * subclasses can override them.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.filter.FilterParameter;
import lib.ui.widget.ViewUtils;

public class FilterParameterView extends LinearLayout {
    private FilterParameter filterParameter;
    private EffectTabBar parameterView;
    private LinearLayout controlView;
    private Button button;
    private boolean colorPickerEnabled = true;
    private boolean textMapEnabled = true;

    public FilterParameterView(Context context, EffectTabBar parent) {
        super(context);
        parameterView = parent;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        button = ViewUtils.newCompatFrameView(context);
        button.setSingleLine(true);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        controlView = new LinearLayout(context);
        controlView.setOrientation(HORIZONTAL);
        // Weight 1 gives the control area all the width left over after the title button.
        addView(controlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    }

    public void bind(FilterParameter param) {
        filterParameter = param;
        button.setText(param.getTitle());
        // onBind runs after the parameter is stored, so overrides can read it through
        // getFilterParameter.
        onBind();
        setVisibility(VISIBLE);
    }

    public void unbind() {
        // onUnbind runs before the parameter is cleared, so overrides can still reach it.
        onUnbind();
        setVisibility(GONE);
        filterParameter = null;
    }

    public Button getButton() {
        return button;
    }

    public final boolean getColorPickerEnabled() {
        return colorPickerEnabled;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public EffectTabBar getParameterView() {
        return parameterView;
    }

    public final boolean getTextMapEnabled() {
        return textMapEnabled;
    }

    final public void setColorPickerEnabled(boolean v) {
        colorPickerEnabled = v;
    }

    protected void setControlView(View v) {
        // A null view is ignored and the current control stays; otherwise the old control is
        // removed first, so the area holds at most one child.
        if (v != null) {
            controlView.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            controlView.addView(v, lp);
        }
    }

    final public void setTextMapEnabled(boolean v) {
        textMapEnabled = v;
    }

    protected void onBind() {
    }

    protected void onUnbind() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onValueSelected(int index) {
    }
}
