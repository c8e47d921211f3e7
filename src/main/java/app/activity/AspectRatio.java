/*
 * Models a width-to-height crop ratio and manages two sources of them: a fixed built-in list and
 * user-defined ratios kept in SettingsStore under one preset group. The preset dialog lists the
 * custom ratios through RatioListAdapter. Its add and delete paths write to the store first and
 * change the in-memory list only on success, then mark it dirty so the caller's callback runs when
 * the dialog closes. The reorder dialog edits a copy of a ratio array and hands it back on
 * confirm. applyOrder and joinLabels turn an order into a comma-separated label string and back.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import app.filesaver.Template;
import base.settings.SettingsStore;
import app.res.LocaleManager;
import lib.ui.widget.CheckableLinearLayout;
import lib.ui.widget.DraggableListAdapter;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AspectRatio {
    /**
     * Receives the reordered array when the reorder dialog is confirmed; it is the dialog's
     * working array, not the one the caller passed in.
     */
    public interface OnRatiosReordered {
        void onReordered(AspectRatio[] newList);
    }

    /**
     * Lists only the user-defined ratios; each add or delete goes to SettingsStore before the list
     * and the RecyclerView are updated.
     */
    private static class RatioListAdapter extends TouchAwareAdapter<RatioListAdapter.RatioViewHolder> {
        /**
         * Custom ratios in the order loadCustomRatios returned them; new ones are appended at the
         * end.
         */
        private final List<AspectRatio> ratios;
        /**
         * Built-in ratios, used here only to reject duplicates and never shown as rows.
         */
        private final List<AspectRatio> presets;
        /**
         * When true, onBindViewHolder shows each row's delete button.
         */
        private boolean selectionMode = false;
        /**
         * Set after any successful add or delete so the dismiss callback in showPresetDialog knows
         * the stored list changed.
         */
        private boolean dirty = false;

        public static class RatioViewHolder extends TouchAwareAdapter.ItemViewHolder {
            public final TextView label;
            public final ImageButton deleteButton;

            public RatioViewHolder(View view, TextView displayName, ImageButton delete) {
                super(view);
                label = displayName;
                deleteButton = delete;
                // The button carries its holder as its tag, so a handler that receives only the
                // button can reach the row.
                deleteButton.setTag(this);
            }
        }

        public RatioListAdapter() {
            // loadCustomRatios also deletes invalid or surplus stored entries, so opening the
            // adapter can change the store.
            ratios = AspectRatio.loadCustomRatios();
            presets = AspectRatio.getPresets();
        }

        public boolean isDirty() {
            return dirty;
        }

        /**
         * Returns true while fewer than MAX_CUSTOM_RATIO_COUNT custom ratios exist. Otherwise it
         * shows an error with the limit filled into the "max" placeholder and returns false; with
         * 10 ratios stored it refuses.
         */
        public boolean checkCapacity(Context context) {
            boolean hasSpace = ratios.size() < MAX_CUSTOM_RATIO_COUNT;
            if (!hasSpace) {
                Template template = new Template(LocaleManager.getString2(context, 639));
                template.setValue("max", String.valueOf(MAX_CUSTOM_RATIO_COUNT));
                ErrorDialog.show(context, template.render(), null, null);
            }
            return hasSpace;
        }

        public void setSelectionMode(boolean enabled) {
            selectionMode = enabled;
            // A full rebind is needed because the delete button's visibility is only set in
            // onBindViewHolder.
            notifyDataSetChanged();
        }

        @Override
        public RatioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            // Each row is a single-line label that takes the leftover width (weight 1), followed
            // by a delete button that starts hidden unless selection mode is on.
            LinearLayout layout = new CheckableLinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackgroundResource(R.drawable.widget_item_bg);

            int paddingHorizontal = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
            layout.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
            layout.setMinimumHeight(LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height));
            layout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            TextView displayName = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
            displayName.setSingleLine(true);

            layout.addView(displayName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

            ImageButton deleteButton = ViewUtils.newPlainCompatViewH(context);
            deleteButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_remove));
            deleteButton.setPadding(0, 0, 0, 0);
            deleteButton.setBackgroundColor(0);
            deleteButton.setOnClickListener(clickListener4);
            layout.addView(deleteButton);

            RatioViewHolder holder = new RatioViewHolder(layout, displayName, deleteButton);
            bindListeners(holder, false, false, null);
            return holder;
        }

        private final View.OnClickListener clickListener4 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative position is ignored. The row leaves the list only after the store
                // confirms the delete, so a refused delete leaves the row in place.
                int pos = getPosition(view);
                if (pos >= 0 && SettingsStore.getInstance().deletePreset(ratios.get(pos).getRatioId())) {
                    ratios.remove(pos);
                    notifyItemRemoved(pos);
                    dirty = true;
                }
            }
        };

        /**
         * Returns true only when a new ratio was stored and appended. On false, showAddDialog
         * keeps its dialog open so the user can change the input.
         */
        public boolean addRatio(Context context, int w, int h) {
            // Zero, negative and square inputs fail without any message; for example 2 : 2 is
            // refused silently, and 1 : 1 exists only as a preset.
            if (w <= 0 || h <= 0 || w == h) {
                return false;
            } else if (!checkCapacity(context)) {
                return false;
            } else {
                // Store the larger side first.
                if (h > w) {
                    // Entering 9 and 16 is stored as 16 : 9, so it matches the 16 : 9 preset and
                    // is reported as a duplicate.
                    int temp = w;
                    w = h;
                    h = temp;
                }

                // matches compares exact numbers, so 6 : 4 is not treated as a duplicate of 3 : 2.
                // Presets are checked first, then the custom list.
                boolean duplicate = false;
                for (AspectRatio ratio : presets) {
                    if (ratio.matches(w, h)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    for (AspectRatio ratio : ratios) {
                        if (ratio.matches(w, h)) {
                            duplicate = true;
                            break;
                        }
                    }
                }

                if (duplicate) {
                    Template template = new Template(LocaleManager.getString2(context, 638));
                    template.setValue("name", w + " : " + h);
                    ErrorDialog.show(context, template.render(), null, null);
                    return false;
                } else {
                    SettingsStore.FilterValues values = new SettingsStore.FilterValues();
                    // The entry is named with the current time in milliseconds. The sides are
                    // saved under "w" and "h", the keys loadCustomRatios reads back.
                    values.name = ""+(new Date()).getTime();
                    values.putInt("w", w);
                    values.putInt("h", h);
                    long ratioId = SettingsStore.getInstance().addPreset(SETTING_NAME_CUSTOM_RATIOS, values);
                    // A negative id means the store did not add the entry; the list stays
                    // unchanged and false is returned.
                    if (ratioId >= 0) {
                        ratios.add(new AspectRatio(ratioId, w, h));
                        notifyItemInserted(ratios.size() - 1);
                        dirty = true;
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(RatioViewHolder holder, int position) {
            AspectRatio ratio = ratios.get(position);

            // Delete buttons are GONE outside selection mode, so the label then takes the full row
            // width.
            holder.deleteButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

            TextView textView = holder.label;
            textView.setText(ratio.getDisplayName(textView.getContext(), false));
        }

        @Override
        public int getItemCount() {
            return ratios.size();
        }
    }

    /**
     * Does nothing if the list is already full, so the form never opens when adding would fail on
     * capacity.
     */
    private static void showAddDialog(final Context context, final RatioListAdapter adapter) {
        if (!adapter.checkCapacity(context)) {
            return;
        }

        final MessageDialog dialog = new MessageDialog(context);

        final LinearLayout parentView = new LinearLayout(context);
        parentView.setOrientation(LinearLayout.HORIZONTAL);
        parentView.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        final EditText widthView = ViewUtils.newTextInputEditText(context);
        widthView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // IME_ACTION_NEXT moves focus from width to height; the height field gets IME_ACTION_DONE
        // instead.
        widthView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        widthView.setMinimumWidth(LocaleManager.dpToPx(context, 90));

        final TextInputLayout widthLayout = ViewUtils.newTextInputLayout(context);
        widthLayout.addView(widthView);
        widthLayout.setHint(LocaleManager.getString2(context, 98));
        parentView.addView(widthLayout, editLayoutParams);

        TextView colonView = ViewUtils.newStartAlignedTextView(context);
        colonView.setText(" : ");
        parentView.addView(colonView);

        final EditText heightView = ViewUtils.newTextInputEditText(context);
        heightView.setInputType(InputType.TYPE_CLASS_NUMBER);
        heightView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        heightView.setMinimumWidth(LocaleManager.dpToPx(context, 90));

        final TextInputLayout heightLayout = ViewUtils.newTextInputLayout(context);
        heightLayout.addView(heightView);
        heightLayout.setHint(LocaleManager.getString2(context, 99));
        parentView.addView(heightLayout, editLayoutParams);

        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 632));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int index) {
                // Index 0 is the button labelled at the line above this listener. Empty or
                // non-numeric fields parse to 0, which addRatio rejects, so the dialog stays open.
                if (index == 0) {
                    int w = ViewUtils.parseIntOrDefault(widthView, 0);
                    int h = ViewUtils.parseIntOrDefault(heightView, 0);
                    if (adapter.addRatio(context, w, h)) {
                        dialog.dismiss3();
                    }
                } else {
                    dialog.dismiss3();
                }
            }
        });
        dialog.setCustomView(parentView);
        dialog.show();
    }

    /**
     * The dialog reorders a private copy of initialList; originalList is only read by Reset, which
     * restores that order. Both arrays need at least initialList.length entries.
     */
    public static void showReorderDialog(Context context, AspectRatio[] originalList, AspectRatio[] initialList, final OnRatiosReordered listener) {
        final int count = initialList.length;
        final AspectRatio[] newlist = new AspectRatio[count];
        final AspectRatio[] finalList = originalList;
        // Copying keeps the caller's initialList unchanged while the user drags rows.
        for (int i = 0; i < count; ++i) {
            newlist[i] = initialList[i];
        }

        DraggableListAdapter adapter;
        OrderDialog.showOrderDialog(context, adapter = new DraggableListAdapter(new DraggableListAdapter.DraggableDataSource() {
            @Override
            public int getItemCount() {
                return newlist.length;
            }

            @Override
            public String getItemName(Context context, int position) {
                return newlist[position].getDisplayName(context, false);
            }

            @Override
            public boolean canMoveItem(int oldPosition, int newPosition) {
                // The move is done by adjacent swaps. For example, moving position 0 to 2 in [A,
                // B, C] gives [B, C, A], which is the same as removing A and inserting it at 2.
                if (oldPosition < newPosition) {
                    for (int i = oldPosition; i < newPosition; ++i) {
                        AspectRatio temp = newlist[i];
                        newlist[i] = newlist[i + 1];
                        newlist[i + 1] = temp;
                    }
                } else {
                    for (int i = oldPosition; i > newPosition; --i) {
                        AspectRatio temp = newlist[i];
                        newlist[i] = newlist[i - 1];
                        newlist[i - 1] = temp;
                    }
                }
                return true;
            }

            @Override
            public boolean isHandleVisible(int position) {
                return true;
            }
        }), new OrderDialog.OrderDialogListener() {
            @Override
            public void onConfirm() {
                // A listener exception is printed rather than thrown, so the dialog's confirm
                // handling still completes.
                try {
                    listener.onReordered(newlist);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onReset() {
                // Copies the original order back into the working array and rebinds every row.
                for (int i = 0; i < count; ++i) {
                    newlist[i] = finalList[i];
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public interface OnPresetApplied {
        void onApplied();
    }

    /**
     * Builds the custom-ratio manager dialog. callback runs on dismiss, and only if a ratio was
     * added or deleted, so closing without changes triggers nothing.
     */
    public static void showPresetDialog(final Context context, final OnPresetApplied callback) {
        final MessageDialog dialog = new MessageDialog(context);
        View presetView = LayoutInflater.from(context).inflate(R.layout.preset_dialog, null);

        final RatioListAdapter adapter = new RatioListAdapter();
        RecyclerView ratioList = presetView.findViewById(R.id.recyclerview);
        ratioList.setHasFixedSize(true);
        ratioList.setLayoutManager(new LinearLayoutManager(context));
        ratioList.setAdapter(adapter);

        final Button editButton = (Button)presetView.findViewById(R.id.button_backup);
        editButton.setText(LocaleManager.getString2(context, 659));
        TooltipCompat.setTooltipText(editButton, editButton.getText());

        final ImageButton addButton = (ImageButton)presetView.findViewById(R.id.button_add);
        addButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
        TooltipCompat.setTooltipText(addButton, LocaleManager.getString2(context, 632));

        final ImageButton deleteButton = (ImageButton)presetView.findViewById(R.id.button_edit);
        deleteButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_delete));
        TooltipCompat.setTooltipText(deleteButton, LocaleManager.getString2(context, 67));

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the dialog open and starts BackupActivity from the same context.
                Intent intent = new Intent(context, BackupActivity.class);
                context.startActivity(intent);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection mode is turned off before the add form opens, so the list and the
                // toggle button agree afterwards.
                adapter.setSelectionMode(false);
                deleteButton.setSelected(false);
                showAddDialog(context, adapter);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state is the toggle: each click flips it and sets the
                // adapter's selection mode to match.
                boolean nextSelected = !deleteButton.isSelected();
                adapter.setSelectionMode(nextSelected);
                deleteButton.setSelected(nextSelected);
            }
        });

        dialog.setTitleAndMessage(LocaleManager.getString2(context, 631), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 48));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int whichButton) {
                dialog.dismiss3();
            }
        });
        // Runs however the dialog closes. A callback exception is printed, not thrown.
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog dialog) {
                if (adapter.isDirty() && callback != null) {
                    try {
                        callback.onApplied();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        dialog.setCustomView(presetView);
        dialog.setSizeLimits(420, 0);
        dialog.show();
    }

    /**
     * Limit used both when adding and when loading; entries beyond it are deleted by
     * loadCustomRatios.
     */
    private static final int MAX_CUSTOM_RATIO_COUNT = 10;

    /**
     * SettingsStore group that holds every custom ratio.
     */
    private static final String SETTING_NAME_CUSTOM_RATIOS = "Crop.RatioList";

    /**
     * Built-in ratios share id 0, and each has width of at least height. The first entry, with
     * width 0, shows a localized label in getDisplayName instead of numbers. Arrays.asList gives a
     * fixed-size list, and getPresets hands it out shared.
     */
    private static final List<AspectRatio> presets = Arrays.asList(new AspectRatio[]{
            new AspectRatio(0, 0, 0),
            new AspectRatio(0, 1, 1),
            new AspectRatio(0, 3, 2),
            new AspectRatio(0, 4, 3),
            new AspectRatio(0, 16, 9),
            new AspectRatio(0, 21, 9),
            new AspectRatio(0, 3, 1),

            new AspectRatio(0, 5, 3),
            new AspectRatio(0, 5, 4),
            new AspectRatio(0, 8, 3),
            new AspectRatio(0, 8, 5),
    });

    public static List<AspectRatio> getPresets() {
        return presets;
    }

    /**
     * Store id for custom ratios, 0 for built-ins. Only the selected flag can change after
     * construction.
     */
    private final long ratioId;
    private final int width;
    private final int height;
    private boolean selected;

    public AspectRatio(long ratioId, int width, int height) {
        this.ratioId = ratioId;
        this.width = width;
        this.height = height;
        selected = false;
    }

    public long getRatioId() {
        return ratioId;
    }

    /**
     * Reads every stored entry in the order the store returns. Entries with a missing or
     * non-positive side, and valid ones past the limit, are deleted from the store when they have
     * an id of 0 or more. For example, 12 valid entries yield the first 10, and the other 2 are
     * deleted.
     */
    public static List<AspectRatio> loadCustomRatios() {
        List<SettingsStore.FilterValues> values = SettingsStore.getInstance().getPresets(SETTING_NAME_CUSTOM_RATIOS);
        List<AspectRatio> ratios = new ArrayList<>();
        for (SettingsStore.FilterValues value : values) {
            int width = value.getInt("w", 0);
            int height = value.getInt("h", 0);
            if (width > 0 && height > 0 && ratios.size() < MAX_CUSTOM_RATIO_COUNT) {
                ratios.add(new AspectRatio(value.id, width, height));
            } else {
                if (value.id >= 0) {
                    SettingsStore.getInstance().deletePreset(value.id);
                }
            }
        }
        return ratios;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * "width x height" with a lowercase x, for example "16x9". applyOrder and joinLabels use it as
     * the key for each ratio.
     */
    public String getLabel() {
        return width + "x" + height;
    }

    /**
     * Exact field comparison, with no reduction of the ratio.
     */
    public boolean matches(int aWidth, int aHeight) {
        return width == aWidth && height == aHeight;
    }

    public String getDisplayName(Context context, boolean flipped) {
        if (width == 0) {
            return LocaleManager.getString2(context, 644);
        } else {
            // flipped swaps the order, so 16 : 9 displays as "9 : 16".
            return (flipped) ? (height + " : " + width) : (width + " : " + height);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void deselect() {
        selected = false;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    /**
     * Fills finalList with originalList's entries in the order named by saved, case-insensitively.
     * Entries saved does not name keep their place after the entry that preceded them in
     * originalList. finalList needs at least originalList.length slots.
     */
    public static void applyOrder(String saved, AspectRatio[] originalList, AspectRatio[] finalList) {
        if (saved == null) {
            // Null is treated like an empty string: nothing matches, and every entry is then
            // placed by the fallback loop in its original order.
            saved = "";
        }

        final int count = originalList.length;
        Map<String, Integer> indexMap = new HashMap<>();
        for (int i = 0; i < count; ++i) {
            finalList[i] = originalList[i];
            // If two entries share a label, the map keeps the later index. The earlier one is then
            // placed by the fallback loop.
            indexMap.put(originalList[i].getLabel().toLowerCase(Locale.US), i);
        }

        List<AspectRatio> mergedList = new ArrayList<>();
        for (String value: saved.split(",")) {
            String key = value.toLowerCase(Locale.US);
            if (indexMap.containsKey(key)) {
                int index = indexMap.get(key);
                // The slot is nulled once used, so a label repeated in saved is taken only once.
                // Labels that are not in the list are skipped.
                if (finalList[index] != null) {
                    mergedList.add(finalList[index]);
                    finalList[index] = null;
                }
            }
        }

        // Find new list entries, which does not yet be added in the merged list.
        for (int i = 0; i < count; ++i) {
            if (finalList[i] != null) {
                // For original [1x1, 3x2, 4x3] and saved "4x3,1x1", the merged list is [4x3, 1x1].
                // 3x2 remains, and its predecessor 1x1 is at index 1, so it is inserted at 2,
                // giving [4x3, 1x1, 3x2].
                int position = (i > 0)? mergedList.indexOf(originalList[i - 1]) : -1;
                // Insert the new entry after the previous entry (if the previous entry itself exists) or at the beginning of the merged list.
                mergedList.add(Math.min(Math.max(0, position + 1), mergedList.size()), finalList[i]);
            }
        }

        for (int i = 0; i < count; ++i) {
            // Each original entry went into mergedList exactly once, either from saved or from the
            // fallback loop, so it holds count entries.
            finalList[i] = mergedList.get(i);
        }
    }

    /**
     * Writes labels in array order with commas between them, for example "1x1,16x9"; an empty
     * array gives "". The result is the saved string applyOrder reads.
     */
    public static String joinLabels(AspectRatio[] ratios) {
        String value = "";

        for (int i = 0; i < ratios.length; ++i) {
            value += ((i > 0)? "," : "") + ratios[i].getLabel();
        }

        return value;
    }
}
