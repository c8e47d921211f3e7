package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import app.filter.Param;
import lib.ui.widget.ViewUtils;

/**
 * Control for a Param (e.g. a channel mixer row): the value button shows the value text, and the
 * name and value buttons open the parameter's own panel. A change re-renders the filter.
 */
class ParamFilterView extends FilterParameterView {
    private final Button valueButton;

    public ParamFilterView(final Context context, EffectTabBar parent) {
        super(context, parent);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Param param = (Param) getFilterParameter();
                // Tapping while unbound does nothing.
                if (param == null) {
                    return;
                }
                param.buildPanel(context, new Param.ChangeListener() {
                    @Override
                    public void onChanged() {
                        valueButton.setText(param.getValueText());
                        getParameterView().notifyParametersChanged();
                    }
                }, true);
            }
        };
        getButton().setOnClickListener(clickListener);

        valueButton = ViewUtils.newCompatFrameView(context);
        valueButton.setSingleLine(true);
        valueButton.setEllipsize(TextUtils.TruncateAt.END);
        valueButton.setOnClickListener(clickListener);
        setControlView(valueButton);
    }

    @Override
    protected void onBind() {
        Param param = (Param) getFilterParameter();
        valueButton.setText(param.getValueText());
    }
}
