/*
 * Shows a choice-type filter parameter as the base title button plus a value button that displays
 * the label of the selected choice. Both buttons open a popup list built from the parameter's
 * choices, in which each menu item's id is its array index. Picking an item calls selectIndex,
 * which stores the index, refreshes the label and notifies the owning EffectTabBar. onBind runs
 * from the base class's bind and sets the first label; showChoices and selectIndex do nothing
 * while no parameter is bound.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.filter.ChoiceOption;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

class FilterChoiceView extends FilterParameterView {
    private LinearLayout buttonRow;
    private Button valueButton;

    public FilterChoiceView(Context context, EffectTabBar parent) {
        super(context, parent);

        Button button = getButton();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices();
            }
        });

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(HORIZONTAL);

        // A 160 dp minimum width stops the value button from shrinking for short labels, and long
        // labels are cut with an ellipsis at the end.
        valueButton = ViewUtils.newCompatFrameView(context);
        valueButton.setSingleLine(true);
        valueButton.setEllipsize(TextUtils.TruncateAt.END);
        valueButton.setMinimumWidth(LocaleManager.dpToPx(context, 160));
        valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices();
            }
        });
        // MATCH_PARENT height lets the value button fill the row's height.
        buttonRow.addView(valueButton, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // Puts this row into the base class's control area in place of any earlier control.
        setControlView(buttonRow);
    }

    private void selectIndex(int index) {
        // A null parameter means the view is unbound, and the selection is then ignored.
        ChoiceOption param = (ChoiceOption)getFilterParameter();
        if(param!=null) {
            param.setSelectedIndex(index);
            valueButton.setText(param.getSelectedChoice().label);
            // Only the owning tab bar is notified.
            getParameterView().notifyParametersChanged();
        }
    }

    private void showChoices() {
        Context context = getContext();
        ChoiceOption param = (ChoiceOption)getFilterParameter();
        if(param == null) {
            return;
        }

        OverflowPopup popup = new OverflowPopup(context);
        ChoiceOption.ChoiceItem[] items = param.getChoices();
        int count = items.length;
        OverflowPopup.MenuItem2[] menu = new OverflowPopup.MenuItem2[count];
        for(int i = 0; i<count; i++) {
            // The id is the index i, so onItemClick can pass it straight to selectIndex; with
            // choices A, B and C, picking B gives id 1.
            menu[i] = new OverflowPopup.MenuItem2(i, items[i].label);
        }
        popup.showList(menu, new OverflowPopup.ItemClickListener() {
            @Override
            public void onItemClick(OverflowPopup popup, int id) {
                selectIndex(id);
            }
        });
        popup.showAt(valueButton, 2, 9);
    }

    @Override
    protected void onBind() {
        ChoiceOption param = (ChoiceOption)getFilterParameter();
        // The label shown is the parameter's current selection, so a restored index appears
        // without any popup.
        ChoiceOption.ChoiceItem choice = param.getSelectedChoice();
        valueButton.setText(choice.label);
    }
}
