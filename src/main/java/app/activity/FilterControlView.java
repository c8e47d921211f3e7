/*
 * Lets the user pick a bitmap effect from a two-level group/effect chooser, edit its parameters
 * through an EffectTabBar, and apply it to an ImageElement. setFilterObject and
 * setGraphicBitmapFilter must be called first; most methods return early while either is null.
 * Choosing an effect sets selectedItem and selectedIndex, updates the buttons through
 * updateSelection and calls applyFilter(true). Parameter edits in the tab bar call
 * applyFilter(false), which keeps the tab bar on the same parameter. applyFilter builds a
 * FilterData from the effect and sets it on the element inside a LoadingDialog task, and
 * FilterListener hears about selection, bitmap and close events.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import java.util.ArrayList;

import app.activity.imageoptions.AlertDialogs;
import app.filter.ImageFilter;
import app.drawing.BitmapEffect;
import app.drawing.FilterData;
import app.drawing.ImageElement;
import lib.exception.LException;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class FilterControlView extends LinearLayout {

    public interface FilterListener {
        void onBitmapChanged(Bitmap bitmap);
        void onFilterSelected(boolean paramBoolean);
        void onClose();
    }

    private ImageButton closeButton;
    private Button selectButton;
    private ImageButton deleteButton;
    private EffectTabBar tabBar;
    /**
     * Passed to the LoadingDialog shown while a filter is applied.
     */
    private boolean dimBehind = true;

    /**
     * Element whose filter this panel edits. Together with graphicBitmapFilter it gates loading,
     * choosing and applying.
     */
    private ImageElement filterObject;
    private ImageFilter selectedItem;
    /**
     * Group index of selectedItem in graphicBitmapFilter. The chooser also uses it as the
     * preselected group when no effect is selected.
     */
    private int selectedIndex;
    private BitmapEffect graphicBitmapFilter;
    private FilterListener eventListener;

    public FilterControlView(Context context) {
        super(context);
        int gap = LocaleManager.dpToPx(context, 2);
        this.setOrientation(VERTICAL);

        int itemWidth = LocaleManager.dpToPx(context, 42);
        closeButton = ViewUtils.newPlainCompatViewH(context);
        closeButton.setMinimumWidth(itemWidth);
        closeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_close));
        closeButton.setBackgroundResource(R.drawable.widget_control_bg);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eventListener != null) {
                    try {
                        eventListener.onClose();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        LayoutParams lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.gravity = Gravity.END;
        lps.topMargin = 0;
        lps.bottomMargin = gap;
        this.addView(closeButton, lps);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(HORIZONTAL);
        ll.setPadding(0, 0, 0, gap);
        this.addView(ll);

        selectButton = ViewUtils.newCompatFrameView(context);
        selectButton.setSingleLine(true);
        selectButton.setText(LocaleManager.getString2(context, 476));
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterChooser();
            }
        });
        lps = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        ll.addView(selectButton, lps);

        deleteButton = ViewUtils.newPlainCompatViewH(context);
        deleteButton.setMinimumWidth(itemWidth);
        deleteButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_delete));
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmReset();
            }
        });
        lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        ll.addView(deleteButton, lps);

        // Parameter edits reapply the filter with changed false, so the tab bar stays on the
        // parameter being edited. State changes are ignored.
        EffectTabBar.ActionListener listener = new EffectTabBar.ActionListener() {
            @Override
            public void onStateChanged(boolean first, boolean second) {
            }
            @Override
            public void onParametersChanged() {
                applyFilter(false);
            }
        };

        tabBar = new EffectTabBar(context, listener);
        // This panel turns off the colour picker and text map in every editor.
        tabBar.setColorPickerEnabled(false);
        tabBar.setTextMapEnabled(false);
        lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(tabBar, lps);
    }

    public ImageElement getFilterObject() {
        return filterObject;
    }

    public void setCloseButtonEnabled(boolean enabled) {
        closeButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setDimBehind(boolean dim) {
        dimBehind = dim;
    }

    public void setFilterObject(ImageElement element) {
        filterObject = element;
    }

    public void setGraphicBitmapFilter(BitmapEffect filter) {
        graphicBitmapFilter = filter;
    }

    public void setOnEventListener(FilterListener listener) {
        eventListener = listener;
    }

    /**
     * Acts only when an effect is chosen. applyFilter(true) then takes its no-selection path,
     * which removes the element's filter and hides the tab bar.
     */
    private void resetFilter() {
        if (filterObject == null || graphicBitmapFilter == null || selectedItem == null) {
            return;
        }
        selectedItem = null;
        updateSelection();
        applyFilter(true);
    }

    /**
     * resetFilter runs only from the dialog's confirm action.
     */
    private void confirmReset() {
        Context context = getContext();
        AlertDialogs.showConfirmDialog(
                context,
                LocaleManager.getString2(context, 54),
                LocaleManager.getString2(context, 53),
                LocaleManager.getString2(context, 47),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        resetFilter();
                    }
                },
                "Reset.Object.Bitmap.Filter");
    }

    private void showFilterChooser() {
        if (filterObject == null || graphicBitmapFilter == null) {
            return;
        }
        Context context = getContext();
        MessageDialog dialog = new MessageDialog(context);
        // [0]: selected group, [1]: position of the selected filter within that group
        int[] selection = new int[] {selectedIndex, -1};

        ArrayList<MessageDialog.ChoiceItem> groupItems = new ArrayList<>();
        ArrayList<ArrayList<ImageFilter>> filterGroups = new ArrayList<>();
        ArrayList<ArrayList<MessageDialog.ChoiceItem>> optionGroups = new ArrayList<>();

        String[] groupNames = graphicBitmapFilter.getEffectNames();
        // One entry per group name, each with empty effect and title lists filled below, in
        // matching order.
        for (int i = 0; i < groupNames.length; i++) {
            groupItems.add(new MessageDialog.ChoiceItem(groupNames[i]));
            filterGroups.add(new ArrayList<>());
            optionGroups.add(new ArrayList<>());
        }

        for (ImageFilter item : graphicBitmapFilter.getEffects()) {
            // Each effect goes into the group indexOfEffect reports. The selected effect is found
            // by identity, so selection[1] is its position inside its group: the third effect of
            // that group gives 2.
            int group = graphicBitmapFilter.indexOfEffect(item);
            filterGroups.get(group).add(item);
            optionGroups.get(group).add(new MessageDialog.ChoiceItem(item.getTitle()));
            if (group == selectedIndex && selectedItem == item) {
                selection[1] = optionGroups.get(group).size() - 1;
            }
        }

        RecyclerView groupList = ViewUtils.newVerticalRecyclerView(context);
        groupList.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView optionList = ViewUtils.newVerticalRecyclerView(context);
        optionList.setLayoutManager(new LinearLayoutManager(context));

        MessageDialog.ChoiceAdapter.ItemSelectedListener itemListener = new MessageDialog.ChoiceAdapter.ItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                dialog.dismiss();
                // position indexes the list currently shown, which belongs to group selection[0].
                // Picking the effect already selected only closes the dialog.
                int group = selection[0];
                ImageFilter item = filterGroups.get(group).get(position);
                if (item != selectedItem) {
                    // Both the old and the new effect have reset called before the new one becomes
                    // selected. applyFilter(true) then starts the tab bar at its first parameter.
                    if (selectedItem != null) {
                        selectedItem.reset();
                    }
                    selectedItem = item;
                    if (selectedItem != null) {
                        selectedItem.reset();
                    }
                    selectedIndex = group;
                    updateSelection();
                    applyFilter(true);
                }
            }
        };

        MessageDialog.ChoiceAdapter groupAdapter = new MessageDialog.ChoiceAdapter(context, 1, 2L, groupItems, selection[0]);
        groupAdapter.setItemListener(new MessageDialog.ChoiceAdapter.ItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Switching group shows that group's effects with nothing preselected.
                // selectedIndex changes only once an effect in the group is picked.
                selection[0] = position;
                MessageDialog.ChoiceAdapter adapter = new MessageDialog.ChoiceAdapter(context, 1, 2L, optionGroups.get(selection[0]), -1);
                adapter.setItemListener(itemListener);
                optionList.setAdapter(adapter);
            }
        });
        groupList.setAdapter(groupAdapter);

        MessageDialog.ChoiceAdapter optionAdapter = new MessageDialog.ChoiceAdapter(context, 1, 2L, optionGroups.get(selection[0]), selection[1]);
        optionAdapter.setItemListener(itemListener);
        optionList.setAdapter(optionAdapter);
        // No scroll happens when nothing in the group is selected (-1) or when the first entry is
        // selected.
        if (selection[1] > 0) {
            ViewUtils.scrollToPositionCentered(optionList, selection[1], true);
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        layout.addView(groupList, lps);

        ImageView divider = ViewUtils.newPlainCompatViewI(context);
        divider.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_mask_medium));
        lps = new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 1), LayoutParams.MATCH_PARENT);
        lps.leftMargin = LocaleManager.dpToPx(context, 4);
        lps.rightMargin = lps.leftMargin;
        layout.addView(divider, lps);

        // Weights 1 and 2 give the effect list two thirds of the width left after the 1 dp divider
        // and its 4 dp margins.
        lps = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
        layout.addView(optionList, lps);

        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        // The only button just closes the chooser without changing the selection.
        MessageDialog.ButtonClickListener listener2 = new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialogRef, int actionId) {
                dialogRef.dismiss();
            }
        };
        dialog.setButtonClickListener(listener2);
        dialog.setCustomView(layout);
        dialog.setSizeLimits(100, 100);
        dialog.show();
    }

    /**
     * The button text reads "group name - effect title". Delete is enabled only while an effect is
     * selected, so a reset always has something to remove.
     */
    private void updateSelection() {
        if (filterObject == null || graphicBitmapFilter == null) {
            return;
        }
        if (selectedItem != null) {
            selectButton.setText(graphicBitmapFilter.getEffectName(selectedIndex) + " - " + selectedItem.getTitle());
            deleteButton.setEnabled(true);
        } else {
            selectButton.setText(LocaleManager.getString2(getContext(), 476));
            deleteButton.setEnabled(false);
        }
        if (eventListener != null) {
            try {
                eventListener.onFilterSelected(selectedItem != null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops references only: the buttons and tab bar keep their current state. Every method
     * guarded by these fields does nothing until they are set again.
     */
    public void clear() {
        filterObject = null;
        selectedItem = null;
        graphicBitmapFilter = null;
    }

    public void loadFromObject() {
        if (filterObject == null || graphicBitmapFilter == null) {
            return;
        }
        // The previous effect is reset before it is replaced by the effect matching the element's
        // current filter.
        if (selectedItem != null) {
            selectedItem.reset();
        }
        selectedItem = graphicBitmapFilter.findEffect(filterObject.getFilter());
        if (selectedItem != null) {
            selectedIndex = graphicBitmapFilter.indexOfEffect(selectedItem);
            // true starts the tab bar at the first parameter of the loaded effect.
            tabBar.bind(graphicBitmapFilter.getEffectLabel(selectedItem), selectedItem, true);
        } else {
            tabBar.clear();
        }
        updateSelection();
    }

    /**
     * changed is passed on to tabBar.bind as resetIndex: true after a new effect is chosen, false
     * after a parameter edit.
     */
    private void applyFilter(boolean changed) {
        if (filterObject == null || graphicBitmapFilter == null) {
            return;
        }
        if (selectedItem == null) {
            try {
                // With no effect selected, the element's filter is removed, and failures here are
                // only printed.
                filterObject.setFilter(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            tabBar.clear();
            if (eventListener != null) {
                try {
                    eventListener.onBitmapChanged(filterObject.getBitmap());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        FilterData data = new FilterData();
        // setEffect fills data from selectedItem before the dialog starts. The delayed task then
        // turns it into a spec for the element.
        graphicBitmapFilter.setEffect(selectedItem, data);

        LoadingDialog dialog = new LoadingDialog(getContext());
        dialog.setDimBackground(dimBehind);
        // Rebinding the tab bar and reporting the element's bitmap happen in this cancel listener,
        // not right after setFilter inside the task.
        LoadingDialog.OnCancelListener listener = new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialogRef) {
                tabBar.bind(graphicBitmapFilter.getEffectLabel(selectedItem), selectedItem, changed);
                if (eventListener != null) {
                    try {
                        eventListener.onBitmapChanged(filterObject.getBitmap());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        dialog.setCancelListener(listener);
        dialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures while applying are shown to the user through ErrorDialog, unlike
                    // the no-selection path above.
                    filterObject.setFilter(data.toSpec());
                } catch (RuntimeException e) {
                    ErrorDialog.show(getContext(), 39, null, new LException(e));
                }
            }
        });
    }
}
