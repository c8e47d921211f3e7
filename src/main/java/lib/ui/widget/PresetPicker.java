/*
 * Shows saved colours as a grid of swatches; tapping one reports its colour through notifyChanged.
 * addColor puts a colour at the front of the list. The sort and delete buttons open dialogs that
 * edit a copy of the list and write it back only when button 0 is pressed. PresetAdapter keeps the
 * list and persists it as a comma-separated string in the settings store's "ColorPicker" presets,
 * under an entry named "PRESET". It writes every third change, on copyFrom, or when savePresets is
 * called. setColor and refresh do nothing here, since the grid has no current colour.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

import app.filesaver.Template;
import base.settings.SettingsStore;
import app.res.LocaleManager;

import com.guru.rummy.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class PresetPicker extends PickerBase {
    private PresetAdapter presetAdapter;
    private RecyclerView presetRecycler;

    public PresetPicker(Context context) {
        super(context);
        setOrientation(VERTICAL);

        presetAdapter = new PresetAdapter();
        // A tapped swatch's colour goes straight to the picker's change notification.
        presetAdapter.setItemClickListener(new PresetAdapter.OnPresetClickListener() {
            @Override
            public void onPresetClick(int pos, int color) {
                notifyChanged(color);
            }
        });

        presetRecycler = ViewUtils.newVerticalRecyclerView(context);
        presetRecycler.setLayoutManager(new LAutoFitGridLayoutManager(context, LocaleManager.dpToPx(context, 64)));
        presetRecycler.setAdapter(presetAdapter);
        // Weight 1 lets the grid take all height left above the button row.
        addView(presetRecycler, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

        {
            LinearLayout lyButtons = new LinearLayout(context);
            lyButtons.setOrientation(LinearLayout.HORIZONTAL);
            lyButtons.setPadding(0, LocaleManager.dpToPx(context, 4), 0, 0);
            addView(lyButtons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // The weighted Space pushes the sort and delete buttons to the end of the row.
            lyButtons.addView(new Space(context), new LinearLayout.LayoutParams(0, 1, 1));

            final int minw = LocaleManager.dpToPx(context, 64);

            ImageButton btnSort = ViewUtils.newPlainCompatViewH(context);
            btnSort.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_sort));
            btnSort.setMinimumWidth(minw);
            btnSort.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortMenu(context, presetRecycler, presetAdapter);
                }
            });
            lyButtons.addView(btnSort);

            ImageButton btnDelete = ViewUtils.newPlainCompatViewH(context);
            btnDelete.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_delete));
            btnDelete.setMinimumWidth(minw);
            btnDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteMenu(context, presetRecycler, presetAdapter);
                }
            });
            lyButtons.addView(btnDelete);
        }
    }

    /**
     * Add color to preset
     *
     * @param color : ARGB color code
     */
    public boolean addColor(int color) {
        final Context context = getContext();
        // addOrMoveColor refuses only a new colour when the list already holds 100. A colour
        // already present is moved to the front instead.
        if (!presetAdapter.addOrMoveColor(color)) {
            Template template = new Template(LocaleManager.getString2(context, 642));
            // The message's max placeholder is filled with 100, the same cap addOrMoveColor
            // enforces.
            template.setValue("max", "100");
            ErrorDialog.show(context, template.render(), null, null);
            return false;
        }
        // New or moved colours land at position 0, so the grid scrolls there to show them.
        ViewUtils.scrollToPositionCentered(presetRecycler, 0, false);
        return true;
    }

    /**
     * Writes the list only if there are changes not yet saved.
     */
    public void savePresets() {
        presetAdapter.saveColors();
    }

    /**
     * Opens a dialog whose grid can be reordered by dragging. Reordering changes only a copy until
     * the dialog's button 0 is pressed.
     */
    private static void showSortMenu(final Context context,
                                     final RecyclerView presetRecycler,
                                     final PresetAdapter original) {
        // Passing true makes the copy build swatches with a drag-handle strip below each colour.
        final PresetAdapter copy = new PresetAdapter(original, true);
        copy.setDragEnabled(true);
        RecyclerView recyclerView = ViewUtils.newVerticalRecyclerView(context);
        recyclerView.setLayoutManager(new LAutoFitGridLayoutManager(context, LocaleManager.dpToPx(context, 64)));
        recyclerView.setAdapter(copy);
        copy.attachToRecyclerView(recyclerView);

        MessageDialog msgbox = new MessageDialog(context);
        msgbox.setTitleAndMessage(null, LocaleManager.getString2(context, 174));
        msgbox.setButtonLabel(1, LocaleManager.getString2(context, 47));
        msgbox.setButtonLabel(0, LocaleManager.getString2(context, 49));
        msgbox.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                // Button 0 commits. copyFrom replaces the shown list and saves at once; any other
                // button discards the copy.
                if (button == 0) {
                    original.copyFrom(copy);
                    ViewUtils.scrollToPositionCentered(presetRecycler, 0, false);
                }
                dialog.dismiss3();
            }
        });
        msgbox.setCustomView(recyclerView);
        msgbox.setLandscapeSize(100, 0);
        msgbox.show();
    }

    /**
     * Opens a dialog where tapping a swatch removes it from a copy. The removals reach the visible
     * list only through button 0.
     */
    private static void showDeleteMenu(final Context context,
                                       final RecyclerView presetRecycler,
                                       final PresetAdapter original) {
        final PresetAdapter copy = new PresetAdapter(original, false);
        // Removals pass false, so the copy never counts changes or saves. The copy has no stored
        // preset, so a save from it would add a separate "PRESET" entry.
        copy.setItemClickListener(new PresetAdapter.OnPresetClickListener() {
            @Override
            public void onPresetClick(int pos, int color) {
                //delete
                copy.removeColor(pos, false);
            }
        });
        RecyclerView recyclerView = ViewUtils.newVerticalRecyclerView(context);
        recyclerView.setLayoutManager(new LAutoFitGridLayoutManager(context, LocaleManager.dpToPx(context, 64)));
        recyclerView.setAdapter(copy);

        MessageDialog msgbox = new MessageDialog(context);
        msgbox.setTitleAndMessage(LocaleManager.getString2(context, 68), null);
        msgbox.setButtonLabel(1, LocaleManager.getString2(context, 47));
        msgbox.setButtonLabel(0, LocaleManager.getString2(context, 49));
        msgbox.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                if (button == 0) {
                    // Committing copies the trimmed list back. copyFrom then saves it, even though
                    // the copy itself counted no changes.
                    original.copyFrom(copy);
                    ViewUtils.scrollToPositionCentered(presetRecycler, 0, false);
                }
                dialog.dismiss3();
            }
        });
        msgbox.setCustomView(recyclerView);
        msgbox.setLandscapeSize(100, 0);
        msgbox.show();
    }

    @Override
    public String getName() {
        return "Preset";
    }

    @Override
    public void setColor(int color) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public String getTitle() {
        return "Preset";
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    /**
     * Preset Adapter
     * Changes are written to the settings store after every 3 edits, or when saveColors() is called.
     */
    private static class PresetAdapter extends TouchAwareAdapter<PresetAdapter.PresetViewHolder> {
        /**
         * Index 0 is the front: added and re-added colours are placed there.
         */
        private final List<Integer> colors = new LinkedList<>();
        private OnPresetClickListener itemClickListener;
        /**
         * Settings entry the list is stored in. It stays null until one is loaded or the first
         * save creates it.
         */
        SettingsStore.FilterValues storedPreset;
        /**
         * Edits made since the last write. saveColors does nothing while this is 0.
         */
        private int pendingChanges;
        /**
         * Only chooses the swatch layout in onCreateViewHolder. When true, each swatch gets a
         * drag-handle strip.
         */
        private final boolean readOnly;

        /**
         * Loads the first preset named "PRESET" from the "ColorPicker" group, if any, and keeps it
         * so later saves update the same entry.
         */
        public PresetAdapter() {
            readOnly = false;
            for (SettingsStore.FilterValues filter : SettingsStore.getInstance().getPresets("ColorPicker")) {
                if (!filter.name.equals("PRESET"))
                    continue;

                //load and parse colors
                storedPreset = filter;
                // Example: "-16777216,-1," splits into two items that parse to opaque black and
                // white. An empty string yields one empty item, which fails to parse and is
                // skipped, leaving the list empty.
                String[] items = storedPreset.getString("colors", "").split(",");
                for (String item : items) {
                    try {
                        colors.add(Integer.parseInt(item));
                    } catch (Throwable ignored) {
                    }
                }
                break;
            }
        }

        /**
         * Copies only the colour values. The copy has no stored preset, no click listener and a
         * change count of 0.
         */
        public PresetAdapter(PresetAdapter colors, boolean cached) {
            readOnly = cached;
            this.colors.addAll(colors.colors);
        }

        public interface OnPresetClickListener {
            void onPresetClick(int pos, int color);
        }

        private void markChanged() {
            // Example: three calls take the count through 1 and 2; the third reaches 3 and
            // triggers a save, which resets it to 0.
            if (++pendingChanges >= 3) saveColors();
        }

        public void saveColors() {
            //create or update preset
            if (pendingChanges > 0) {
                StringBuilder sb = new StringBuilder();
                // Each colour is written as a signed decimal followed by a comma, for example
                // "-65536,-16711936,".
                for (int color : colors)
                    sb.append(color + ",");
                if (storedPreset == null) {
                    storedPreset = new SettingsStore.FilterValues();
                    storedPreset.name = "PRESET";
                    storedPreset.putString("colors", sb.toString());
                    // The id returned by the store is kept so later saves go through updatePreset
                    // rather than adding another entry.
                    storedPreset.id = SettingsStore.getInstance().addPreset("ColorPicker", storedPreset);
                } else {
                    storedPreset.putString("colors", sb.toString());
                    SettingsStore.getInstance().updatePreset(storedPreset);
                }
                pendingChanges = 0;
            }
        }

        /**
         * Returns false only when the colour is new and the list already holds 100. Re-adding an
         * existing colour never grows the list.
         */
        public boolean addOrMoveColor(int color) {
            final int size = colors.size();
            for (int i = 0; i < size; ++i) {
                //already in colors
                if (colors.get(i) == color) {
                    // Already at the front: nothing moves and nothing is marked changed.
                    if (i == 0) return true;
                    colors.remove(i);
                    colors.add(0, color);
                    notifyItemMoved(i, 0);
                    markChanged();
                    return true;
                }
            }

            if (colors.size() >= 100)
                return false;
            colors.add(0, color);
            notifyItemInserted(0);
            markChanged();
            return true;
        }

        /**
         * Replaces this list with the source's colours. It bumps the change count so saveColors
         * always writes, then writes at once.
         */
        public void copyFrom(PresetAdapter src) {
            colors.clear();
            colors.addAll(src.colors);
            notifyDataSetChanged();
            ++pendingChanges;
            saveColors();
        }

        /**
         * The boolean decides whether the removal counts toward the every-third-change save.
         */
        public void removeColor(int pos, boolean cached) {
            //remove item
            colors.remove(pos);
            notifyItemRemoved(pos);

            //record change
            if (cached) markChanged();
        }

        public void setItemClickListener(OnPresetClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            return colors.size();
        }

        @Override
        public void onBindViewHolder(PresetViewHolder holder, int position) {
            holder.colorView.setColor(colors.get(position));
        }

        @Override
        public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final Context context = parent.getContext();
            // Drag-handle layout: a colour block above a tinted handle strip. The listeners are
            // bound with the handle view.
            if (readOnly) {
                LinearLayout layoutRoot = new LinearLayout(context);
                layoutRoot.setOrientation(LinearLayout.VERTICAL);
                layoutRoot.setBackgroundResource(R.drawable.widget_item_bg);
                layoutRoot.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                LColorCodeView colorView = new LColorCodeView(context);
                colorView.setText("");
                colorView.setMinimumHeight(LocaleManager.dpToPx(context, 48));
                layoutRoot.addView(colorView);
                androidx.appcompat.widget.AppCompatImageView imv0 = ViewUtils.newPlainCompatViewI(context);
                imv0.setScaleType(ImageView.ScaleType.CENTER);
                imv0.setBackgroundColor(LocaleManager.getColorCompat(context, R.color.common_dnd_handle_bg));
                imv0.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_move_handle));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.getMinimumButtonHeight(context));
                lp.leftMargin = lp.rightMargin = LocaleManager.dpToPx(context, 2);
                lp.bottomMargin = LocaleManager.dpToPx(context, 8);
                layoutRoot.addView(imv0, lp);
                PresetViewHolder holder = new PresetViewHolder(layoutRoot, colorView);
                bindListeners(holder, false, false, imv0);
                return holder;
            } else {
                LColorCodeView colorView = new LColorCodeView(context);
                colorView.setText("");
                colorView.setMinimumHeight(LocaleManager.dpToPx(context, 48));
                PresetViewHolder holder = new PresetViewHolder(colorView, colorView);
                bindListeners(holder, true, false, null);
                return holder;
            }
        }

        @Override
        public void onItemClick(int pos, PresetViewHolder holder) {
            // Clicks are ignored while a drag is in progress. Listener exceptions are printed and
            // swallowed.
            if (!isDragging() && itemClickListener != null) {
                try {
                    itemClickListener.onPresetClick(pos, colors.get(pos));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public static class PresetViewHolder extends TouchAwareAdapter.ItemViewHolder {
            public final LColorCodeView colorView;

            public PresetViewHolder(View itemView, LColorCodeView colorCodeView) {
                super(itemView);
                this.colorView = colorCodeView;
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundResource(R.drawable.widget_item_bg);
            }

            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(LocaleManager.getColorCompat(itemView.getContext(), R.color.common_dnd_bg));
            }
        }

        /**
         * Adjacent swaps shift the moved item one slot at a time. Example: moving 0 to 3 swaps
         * (0,1), (1,2), (2,3), so the item ends at 3 and the three between slide left by one. This
         * does not count as a change; the sort dialog saves through copyFrom.
         */
        @Override
        public boolean onItemMove(int oldPosition, int newPosition) {
            if (oldPosition < newPosition) {
                for (int i = oldPosition; i < newPosition; ++i) {
                    Collections.swap(colors, i, i + 1);
                }
            } else {
                for (int i = oldPosition; i > newPosition; --i) {
                    Collections.swap(colors, i, i - 1);
                }
            }
            notifyItemMoved(oldPosition, newPosition);
            return true;
        }
    }
}
