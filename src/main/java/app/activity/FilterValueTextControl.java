/*
 * Shows the font of a FontParam as a single-line, end-ellipsized label and lets the user change
 * it. Tapping either the base button or the label opens the font picker, seeded with the current
 * font. A different choice is written to the parameter, shown on the label and reported through
 * notifyParametersChanged. onBind refreshes the label from the bound parameter.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.drawing.FontFace;
import app.filter.FontParam;
import lib.ui.widget.ViewUtils;

class FilterValueTextControl extends FilterParameterView {

    private TextView valueText;

    public FilterValueTextControl(final Context context, EffectTabBar layouts) {
        super(context, layouts);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontParam param = (FontParam)getFilterParameter();

                FontFace value = (param == null ? null : param.getFont());
                FontPicker.showFontPicker((BaseActivity)context, value, null, new FontPicker.FontSelectedListener() {
                    @Override
                    public void onFontChosen(FontFace value, String options) {
                        FontParam param = (FontParam)getFilterParameter();

                        if(param != null) {
                            // Picking the font that is already set changes nothing and sends no
                            // notification.
                            if(!value.equals(param.getFont())) {
                                param.setFont(value);
                                valueText.setText(value.getDisplayName());

                                getParameterView().notifyParametersChanged();
                            }
                        }
                    }
                });
            }
        };

        getButton().setOnClickListener(listener);

        valueText = ViewUtils.newGravityTextView(context, Gravity.CENTER);
        valueText.setSingleLine(true);
        valueText.setEllipsize(TextUtils.TruncateAt.END);
        valueText.setMinimumHeight(ViewUtils.getMinimumButtonHeight(context));
        valueText.setOnClickListener(listener);

        setControlView(valueText);
    }

    @Override
    protected void onBind() {
        // Expects a bound parameter with a font; unlike the click handlers, this path has no null
        // check.
        FontParam param = (FontParam)getFilterParameter();
        valueText.setText(param.getFont().getDisplayName());
    }
}
