/*
 * Shows an editor for one parameter at a time of an image filter, plus buttons to cycle parameters
 * and to load or save presets. Nine editor views sit stacked in one frame; showCurrentParameter
 * unbinds them all and binds only the one whose slot matches the current parameter's class. bind
 * must be called before the buttons do anything, since it sets the parameter list, the preset key
 * and the visibility of the bar and its buttons. Each editor gets this bar as its host, and
 * notifyStateChanged and notifyParametersChanged forward to the ActionListener.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import java.util.List;

import app.activity.imageoptions.PresetDialog;
import base.settings.SettingsStore;
import app.filter.TextParam;
import app.filter.ChoiceOption;
import app.filter.ColorParam;
import app.filter.FilterParameter;
import app.filter.FloatOption;
import app.filter.FontParam;
import app.filter.HueParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.Param;
import app.filter.UriParameter;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

class EffectTabBar extends LinearLayout {

    /**
     * The bar passes itself to every editor, and the two notify methods forward to these
     * callbacks. The bar itself calls onParametersChanged only after a preset changes at least one
     * value.
     */
    public interface ActionListener {
        void onStateChanged(boolean first, boolean second);

        void onParametersChanged();
    }

    private final ActionListener listener;
    /**
     * Slot order matters: showCurrentParameter maps each parameter class to a fixed index, and the
     * loops over 9 assume exactly this many editors.
     */
    private final FilterParameterView[] tabs = new FilterParameterView[9];
    private final ImageButton moreButton;
    private final ImageButton presetButton;

    /**
     * Position in items of the parameter being edited. It survives bind when resetIndex is false,
     * and showCurrentParameter wraps it back into range.
     */
    private int currentIndex = 0;
    /**
     * Settings key for this filter's presets. It is null when bind got no key, and then the preset
     * button click returns at once.
     */
    private String presetKey = null;
    /**
     * Parameters of the bound filter as returned by getParameters. It is null before the first
     * bind, or when getParameters returns null.
     */
    private List<FilterParameter> items = null;

    public EffectTabBar(Context context, ActionListener listener) {
        super(context);
        this.listener = listener;
        this.setPadding(0, 0, 0, LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_padding_bottom));
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // One editor view per parameter type, stacked in a single frame
        FrameLayout frame = new FrameLayout(context);
        // Weight 1 makes the frame take all the width left after the two buttons.
        this.addView(frame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        tabs[0] = new ColorFilterItem(context, this);
        tabs[1] = new SliderParamView(context, this);
        tabs[2] = new SliderFilterItem(context, this);
        tabs[3] = new TextFilterView(context, this);
        tabs[4] = new FilterChoiceView(context, this);
        tabs[5] = new FilePickerView(context, this);
        tabs[6] = new FilterValueTextControl(context, this);
        tabs[7] = new HueControl(context, this);
        tabs[8] = new ParamFilterView(context, this);
        final FrameLayout.LayoutParams ps = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frame.addView(tabs[0], ps);
        frame.addView(tabs[1], ps);
        frame.addView(tabs[2], ps);
        frame.addView(tabs[3], ps);
        frame.addView(tabs[4], ps);
        frame.addView(tabs[5], ps);
        frame.addView(tabs[6], ps);
        frame.addView(tabs[7], ps);
        frame.addView(tabs[8], ps);

        // Cycles through the filter's parameters
        ColorStateList csl = LocaleManager.getIconTintColor(context);
        // The same LayoutParams, with its 4 dp start margin, is reused for both buttons.
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lps.setMarginStart(LocaleManager.dpToPx(getContext(), 4));
        moreButton = ViewUtils.newPlainCompatViewH(context);
        moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, csl));
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reachable while the button is visible, which bind allows only with more
                // than one parameter.
                int itemCount = items.size();
                if (itemCount <= 0) {
                    return;
                }
                // Wraps to the first parameter after the last: with 3 parameters, index 2 becomes
                // (2 + 1) % 3 = 0.
                currentIndex = (currentIndex + 1) % itemCount;
                showCurrentParameter();
            }
        });
        moreButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when there is nothing to pick leaves the long press unconsumed.
                return showParameterMenu();
            }
        });
        this.addView(moreButton, lps);

        // Preset button
        presetButton = ViewUtils.newPlainCompatViewH(context);
        presetButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_preset, csl));
        presetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presetKey == null) {
                    return;
                }
                // Snapshot of every current parameter value, handed to the dialog together with
                // presetKey.
                SettingsStore.FilterValues values = new SettingsStore.FilterValues();
                    for (FilterParameter item : items) {
                        EditStateUtil.saveParameter(values, item);
                    }
                final PresetDialog dialog = new PresetDialog(context, presetKey);
                dialog.showPresetDialog(new PresetDialog.PresetSelectListener() {
                    @Override
                    public void onPresetSelected(SettingsStore.FilterValues values) {
                        // Every parameter is restored even after one reports a change. The
                        // listener hears once, and only if at least one value changed.
                        boolean changed = false;
                            for (FilterParameter item : items) {
                                if (EditStateUtil.restoreParameter(values, item)) {
                                    changed = true;
                                }
                            }
                        if (changed) {
                            notifyParametersChanged();
                        }
                    }
                }, values);
            }
        });
        this.addView(presetButton, lps);

        // The bar starts hidden until bind supplies a filter with parameters.
        clear();
    }

    private void showCurrentParameter() {
        // Keeps a preserved index valid when the new filter has fewer parameters: index 4 with 3
        // parameters becomes 1. Callers reach this only with a non-empty list.
        currentIndex %= items.size();
        // Every editor is unbound first, so only the one matching the current parameter stays
        // bound.
        tabs[0].unbind();
        tabs[1].unbind();
        tabs[2].unbind();
        tabs[3].unbind();
        tabs[4].unbind();
        tabs[5].unbind();
        tabs[6].unbind();
        tabs[7].unbind();
        tabs[8].unbind();
        FilterParameter item = items.get(currentIndex);
        // Checks run in order and the first match wins, so Param is tried only after the eight
        // more specific types. A parameter matching none of them leaves every editor unbound.
        if (item instanceof ColorParam) {
            tabs[0].bind(item);
        }
        else if (item instanceof IntParam) {
            tabs[1].bind(item);
        }
        else if (item instanceof FloatOption) {
            tabs[2].bind(item);
        }
        else if (item instanceof TextParam) {
            tabs[3].bind(item);
        }
        else if (item instanceof ChoiceOption) {
             tabs[4].bind(item);
        }
        else if (item instanceof UriParameter) {
            tabs[5].bind(item);
        }
        else if (item instanceof FontParam) {
            tabs[6].bind(item);
        }
        else if (item instanceof HueParam) {
            tabs[7].bind(item);
        }
        else if (item instanceof Param) {
            tabs[8].bind(item);
        }
    }

    private boolean showParameterMenu() {
        if (items == null || items.size() <= 1) {
            return false;
        }

        Context context = getContext();
        OverflowPopup popup = new OverflowPopup(context);

        int itemCount = items.size();
        // Menu ids are list positions, so the click handler uses the id directly as currentIndex.
        OverflowPopup.MenuItem2 []itemArray = new OverflowPopup.MenuItem2[itemCount];
        for (int i = 0; i < itemCount; i++) {
            FilterParameter item = items.get(i);
            itemArray[i] = new OverflowPopup.MenuItem2(i, item.getTitle());
        }

        popup.showList(itemArray, new OverflowPopup.ItemClickListener() {
            @Override
            public void onItemClick(OverflowPopup popup, int id) {
                currentIndex = id;
                showCurrentParameter();
            }
        });
        popup.showAt(moreButton, 2, 12);
        return true;
    }

    /**
     * Hides the editors, both buttons and the bar, but keeps items, presetKey and currentIndex.
     * bind relies on this to keep the index when resetIndex is false.
     */
    public void clear() {
        tabs[0].unbind();
        tabs[1].unbind();
        tabs[2].unbind();
        tabs[3].unbind();
        tabs[4].unbind();
        tabs[5].unbind();
        tabs[6].unbind();
        tabs[7].unbind();
        tabs[8].unbind();
        moreButton.setVisibility(View.GONE);
        presetButton.setVisibility(View.GONE);
        this.setVisibility(View.GONE);
    }

    /**
     * Forwarded to all nine editors, whether bound or not.
     */
    public void setMode(int mode) {
        for (int i = 0; i < 9; i++) {
            tabs[i].onValueSelected(mode);
        }
    }

    /**
     * Every editor receives each result, not only the bound one.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < 9; i++) {
            tabs[i].onActivityResult(requestCode, resultCode, data);
        }
    }

    public void bind(String key, ImageFilter item, boolean resetIndex) {
        clear();
        if (key != null && !key.isEmpty()) {
            // For example, key "A" and a filter named "B" give the preset key "A.B".
            presetKey = key + "." + item.getName();
        }
        else {
            presetKey = null;
        }
        items = item.getParameters();
        if (resetIndex) {
            currentIndex = 0;
        }
        // Flag bit 0x40 keeps the preset button hidden
        if ((item.getFlags() & 0x40) == 0) {
            presetButton.setVisibility(View.VISIBLE);
        }
        // With no parameters the bar stays hidden from clear, which also hides the preset button
        // made visible above, since that button sits inside the bar.
        if (items != null) {
            int count = items.size();
            if (count > 0) {
                setVisibility(View.VISIBLE);
                // The cycle button appears only when there is another parameter to switch to.
                if (count > 1) {
                    moreButton.setVisibility(View.VISIBLE);
                }
                showCurrentParameter();
            }
        }
        postInvalidate();
    }

    public void setTextMapEnabled(boolean show) {
        for (int i = 0; i < 9; i++) {
            tabs[i].setTextMapEnabled(show);
        }
    }

    public void setColorPickerEnabled(boolean show) {
        for (int i = 0; i < 9; i++) {
            tabs[i].setColorPickerEnabled(show);
        }
    }

    /**
     * Exceptions from the listener are caught and dropped here, so they never reach the editor
     * that reported the change.
     */
    public void notifyStateChanged(boolean first, boolean second) {
        try {
            if (listener != null) {
                listener.onStateChanged(first, second);
            }
        }
        catch (Exception ignored) {}
    }

    public void notifyParametersChanged() {
        try {
            if (listener != null) {
                listener.onParametersChanged();
            }
        }
        catch (Exception ignored) {}
    }
}
