/*
 * Shows the saved presets for one key in a list dialog where the user can pick one, delete
 * entries, or save the current values as a new preset. The constructor loads the list once, and
 * every PresetAdapter gets that same list instance, so deletions in the adapter also change what
 * addPreset checks for duplicates and the cap. The add button runs addPreset, which asks for a
 * name and, when the preset has value metadata, which values to keep. It then stores a copy and
 * calls back to reload the list and highlight the new entry.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.BackupActivity;
import app.filesaver.Template;
import app.res.LocaleManager;

import base.settings.SettingsStore;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.ui.widget.ErrorDialog;
import lib.ui.widget.CheckableLinearLayout;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

public class PresetDialog {

    public interface PresetSelectListener {
        void onPresetSelected(SettingsStore.FilterValues preset);
    }

    /**
     * Lists presets by name and reports taps through selectListener; in selection mode rows show a
     * delete button and taps on the row are ignored.
     */
    private static class PresetAdapter extends TouchAwareAdapter<PresetAdapter.PresetViewHolder> {

        public interface PresetClickListener {
            void onPresetSelected(SettingsStore.FilterValues preset);
        }

        public static class PresetViewHolder extends TouchAwareAdapter.ItemViewHolder {
            public final TextView nameView;
            public final ImageButton deleteButton;

            public PresetViewHolder(View itemView, TextView nameView, ImageButton deleteButton) {
                super(itemView);
                this.nameView = nameView;
                this.deleteButton = deleteButton;
                deleteButton.setTag(this);
            }
        }


        /**
         * The same list object the dialog owns, so removals here are visible to the dialog.
         */
        private final List<SettingsStore.FilterValues> presets;
        private PresetClickListener selectListener;
        private boolean selectionMode = false;
        /**
         * Id of the preset to highlight; -1 means none.
         */
        private long selectedId = -1;

        public PresetAdapter(List<SettingsStore.FilterValues> presets) {
            this.presets = presets;
        }

        /**
         * Linear scan by id; returns -1 when nothing is selected or the id is no longer in the
         * list, e.g. after its preset was deleted.
         */
        public int findSelectedPosition() {
            if(selectedId >= 0) {
                int size = presets.size();
                for (int i = 0; i < size; i++) {
                    SettingsStore.FilterValues values = presets.get(i);
                    if (values.id == selectedId) {
                        return i;
                    }
                }
            }
            return -1;
        }

        public void setSelectListener(PresetClickListener listener) {
            this.selectListener = listener;
        }

        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
            // Rebinds every row so the delete buttons appear or disappear together.
            notifyDataSetChanged();
        }

        public void setSelectedId(long selectedId) {
            this.selectedId = selectedId;
        }

        /**
         * Matches on getValueString(); no match clears the selection to -1.
         */
        public void selectByName(SettingsStore.FilterValues ref) {
            String refKey = ref.getValueString();
            int size = presets.size();
            for (int i = 0; i < size; i++) {
                SettingsStore.FilterValues values = presets.get(i);
                if (refKey.equals(values.getValueString())) {
                    selectedId = values.id;
                    return;
                }
            }
            selectedId = -1;
        }

        @Override
        public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Each row is a checkable layout with the name taking the remaining width and the
            // delete button at the end.
            LinearLayout layout = new CheckableLinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackgroundResource(R.drawable.widget_item_bg);
            int p = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
            layout.setPadding(p, 0, p, 0);
            layout.setMinimumHeight(LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height));
            layout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            TextView nameView = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
            nameView.setSingleLine(true);
            nameView.setTextColor(LocaleManager.getTintColorFromAttr(context, R.attr.myListTextColor));
            layout.addView(nameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

            ImageButton deleteButton = ViewUtils.newPlainCompatViewH(context);
            deleteButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_remove));
            deleteButton.setPadding(0, 0, 0, 0);
            deleteButton.setBackgroundColor(Color.TRANSPARENT);
            // All delete buttons share one listener, which finds the row through getPosition.
            deleteButton.setOnClickListener(itemClickListener);
            layout.addView(deleteButton);

            PresetViewHolder holder = new PresetViewHolder(layout, nameView, deleteButton);
            bindListeners(holder, true, false, null);
            return holder;
        }

        @Override
        public void onBindViewHolder(PresetViewHolder h, int position) {
            SettingsStore.FilterValues preset = presets.get(position);
            h.deleteButton.setVisibility(selectionMode? View.VISIBLE : View.GONE);
            h.nameView.setText(preset.name);
            // The highlight compares ids, so it follows whatever setSelectedId or selectByName
            // chose.
            h.nameView.setSelected(preset.id == selectedId);
        }

        @Override
        public int getItemCount() {
            return presets.size();
        }

        @Override
        public void onItemClick(int position, PresetViewHolder holder) {
            // While delete mode is on, only the delete buttons act; row taps return here.
            if(selectionMode) return;
            if(position >= 0) {
                try {
                    selectListener.onPresetSelected(presets.get(position));
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        /**
         * Created when the adapter is constructed, before any onCreateViewHolder call attaches it.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getPosition(v);
                if(position >= 0) {
                    // The row is removed only after the store reports success, keeping list
                    // positions aligned with stored presets; a failed delete leaves the row in
                    // place.
                    if(SettingsStore.getInstance().deletePreset(presets.get(position).id)) {
                        presets.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            }
        };
    }


    private final Context context;
    private final String presetKey;
    private final List<SettingsStore.FilterValues> presets;

    public PresetDialog(Context context, String presetKey) {
        this.context = context;
        this.presetKey = presetKey;
        // Loaded once here; later refreshes clear and refill this same list rather than replacing
        // it.
        presets = SettingsStore.getInstance().getPresets(this.presetKey);
    }

    /**
     * selectedPreset must not be null: it is dereferenced below, and its id is overwritten when a
     * new preset is saved from it.
     */
    public void showPresetDialog(final PresetSelectListener selectListener, SettingsStore.FilterValues selectedPreset) {
        final MessageDialog dialog = new MessageDialog(context);

        View content = LayoutInflater.from(context).inflate(R.layout.preset_dialog, null);

        final RecyclerView recyclerView = content.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        final PresetAdapter.PresetClickListener clickListener = new PresetAdapter.PresetClickListener() {
            @Override
            public void onPresetSelected(SettingsStore.FilterValues preset) {
                // Caller exceptions are swallowed so the dialog is dismissed in every case.
                if(selectListener != null) {
                    try {
                        selectListener.onPresetSelected(preset);
                    } catch (Exception ignored) {
                    }
                }
                dialog.dismiss3();
            }
        };

        final PresetAdapter adapter = new PresetAdapter(presets);
        adapter.setSelectListener(clickListener);
        // Only presets without value metadata are matched by value string; otherwise the list
        // opens with nothing highlighted.
        if(selectedPreset.getValues() == null) {
            adapter.selectByName(selectedPreset);
        }
        recyclerView.setAdapter(adapter);
        int pos = adapter.findSelectedPosition();
        // Scrolls only when the selection is past the first row; 0 needs no scroll and -1 means no
        // selection.
        if(pos > 0) {
            ViewUtils.scrollToPositionCentered(recyclerView, pos, true);
        }

        Button backupButton = content.findViewById(R.id.button_backup);
        backupButton.setText(LocaleManager.getString2(context, 659));
        TooltipCompat.setTooltipText(backupButton, backupButton.getText());
        final ImageButton addButton = content.findViewById(R.id.button_add);
        addButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
        TooltipCompat.setTooltipText(addButton, LocaleManager.getString2(context, 632));
        final ImageButton editButton = content.findViewById(R.id.button_edit);
        editButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_delete));
        TooltipCompat.setTooltipText(editButton, LocaleManager.getString2(context, 67));

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BackupActivity.class);
                context.startActivity(intent);
            }
        });
        // Leaves delete mode first, reading the adapter from the RecyclerView because a successful
        // add replaces the one created above.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PresetAdapter)recyclerView.getAdapter()).setSelectionMode(false);
                editButton.setSelected(false);
                addPreset(selectedPreset, new Runnable() {
                    @Override
                    public void run() {
                        // Refills the shared list in place so later duplicate and cap checks in
                        // addPreset see the new entry.
                        presets.clear();
                        presets.addAll(SettingsStore.getInstance().getPresets(presetKey));
                        PresetAdapter adapter = new PresetAdapter(presets);
                        adapter.setSelectListener(clickListener);
                        // addPreset has just written the new stored id into selectedPreset.id, so
                        // this highlights and scrolls to the preset that was saved.
                        adapter.setSelectedId(selectedPreset.id);
                        recyclerView.setAdapter(adapter);
                        int pos = adapter.findSelectedPosition();
                        if(pos > 0) {
                            ViewUtils.scrollToPositionCentered(recyclerView, pos, true);
                        }
                    }
                });
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button's selected state doubles as the delete-mode flag, and the
                // current adapter is read back because an add may have replaced it.
                boolean b = !editButton.isSelected();
                ((PresetAdapter)recyclerView.getAdapter()).setSelectionMode(b);
                editButton.setSelected(b);
            }
        });

        dialog.setTitleAndMessage(LocaleManager.getString2(context, 631), null);
        // Only one button is labelled, and every button simply closes the dialog.
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 48));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dlg, int buttonType) {
                dlg.dismiss3();
            }
        });
        dialog.setCustomView(content);
        dialog.setSizeLimits(420, 0);
        dialog.show();
    }

    private void addPreset(SettingsStore.FilterValues preset, Runnable onAdd) {
        // Non-null metadata maps value keys to display texts and turns on the per-value
        // checkboxes; null means the whole value string is compared for duplicates.
        HashMap<String, String> valuesMetadata = preset.getValues();
        if(valuesMetadata == null) {
            // This local presetKey is the value string and shadows the field only inside this
            // block; the store call further down still uses the field.
            String presetKey = preset.getValueString();
            for(SettingsStore.FilterValues existingPreset: presets) {
                if(presetKey.equals(existingPreset.getValueString())) {
                    Template template = new Template(LocaleManager.getString2(context, 638));
                    template.setValue("name", existingPreset.name);
                    ErrorDialog.show(context, template.render(), null, null);
                    return;
                }
            }
        }
        // Counts the shared list, so with 49 presets one more can be added, and at 50 the add is
        // refused.
        if(presets.size() >= 50) {
            Template template = new Template(LocaleManager.getString2(context, 639));
            template.setValue("max", "50");
            ErrorDialog.show(context, template.render(), null, null);
            return;
        }

        final MessageDialog dialog = new MessageDialog(context);
        View content = LayoutInflater.from(context).inflate(R.layout.preset_add_popup, null);
        final TextInputLayout nameInput = content.findViewById(R.id.preset_name_input);
        nameInput.setHint(LocaleManager.getString2(context, 634));
        final EditText nameEdit = content.findViewById(R.id.preset_name);
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the empty-name error as soon as any text is typed.
                if(s.length() > 0) {
                    nameInput.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final LinearLayout selectLayout = content.findViewById(R.id.preset_select_layout);
        final ArrayList<CheckBox> checkBoxList = new ArrayList<>();
        if(valuesMetadata != null) {
            selectLayout.setVisibility(View.VISIBLE);

            TextView descView = ViewUtils.newStartAlignedTextView(context);
            descView.setText(LocaleManager.getString2(context, 635));
            selectLayout.addView(descView);

            ScrollView scrollView = new ScrollView(context);
            selectLayout.addView(scrollView);

            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(list);

            // Only keys for which the preset has a non-null value get a checkbox, and each box is
            // tagged with its key for the exclusion step.
            for(Map.Entry<String, String> entry: valuesMetadata.entrySet()) {
                String key = entry.getKey();
                String text = entry.getValue();
                String v = preset.getString(key, null);
                if(v != null) {
                    final CheckBox chk = ViewUtils.newStartCenteredView(context);
                    chk.setTag(key);
                    // Pre-checked only when the value is non-blank after trimming; blank values
                    // start unchecked.
                    if (v.trim().length() > 0) {
                        chk.setChecked(true);
                        chk.setText(text);
                    } else {
                        chk.setText(text);
                    }
                    list.addView(chk);
                    checkBoxList.add(chk);
                }
            }
        }
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 632));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dlg, int buttonType) {
                // Button 0 saves; any other button falls through to dismiss.
                if(buttonType == 0) {
                    String name = nameEdit.getText().toString().trim();
                    // A blank or whitespace-only name shows an error and returns before dismissal,
                    // so the dialog stays open for correction.
                    if(name.length() <= 0) {
                        nameInput.setError(LocaleManager.getString2(context, 637));
                        return;
                    }
                    SettingsStore.FilterValues newPreset = new SettingsStore.FilterValues();
                    // Copies the whole preset first, then drops every unticked value key; without
                    // metadata the checkbox list is empty and the full copy is saved.
                    newPreset.copyFrom(preset);
                    newPreset.name = name;
                    for(CheckBox chk: checkBoxList) {
                        if(!chk.isChecked()) {
                            newPreset.exclude((String) chk.getTag());
                        }
                    }
                    // The returned id is written into the source preset, which the refresh
                    // callback reads to highlight the new entry.
                    preset.id = SettingsStore.getInstance().addPreset(presetKey, newPreset);
                    // A negative id means the store refused the preset; the dialog stays open
                    // after the error.
                    if(preset.id < 0) {
                        ErrorDialog.show(context, 39, null, null);
                        return;
                    } else {
                        if(onAdd != null) {
                            try {
                                // Callback failures are ignored so the dialog still closes.
                                onAdd.run();
                            } catch (Exception ignored) {}
                        }
                    }
                }
                dlg.dismiss3();
            }
        });
        dialog.setCustomView(content);
        dialog.show();
    }
}
