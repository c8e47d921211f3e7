/*
 * Shows a three-tab font chooser dialog and also steps through fonts without opening it; the tabs
 * hold system fonts, fonts in a custom folder, and favorites stored as presets. The loaded font
 * lists live in static fields, which doRefresh and setCurrentPath fill while holding the class
 * lock. Each dialog copies those lists into its own PickerModel, which feeds one FontListAdapter
 * per tab and tells the adapters which tabs to redraw. Slow loads run through a LoadingDialog,
 * whose cancel listener then rebuilds the model or carries on with the next step. Tab index 0 is
 * system, 1 is custom and 2 is preset throughout, matching the names that tabName and tabForName
 * convert to and from.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.imageoptions.AppLinks;
import app.drawing.FontFace;
import app.drawing.TypefaceCache;
import lib.file.FileUtils;
import app.filesaver.SizeFormatter;
import app.filesaver.Template;
import app.storage.DisplayUtil;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import base.settings.SettingsStore;
import base.settings.SettingsStore.FilterValues;
import app.res.LocaleManager;

import com.guru.rummy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lib.exception.LException;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LTabBar;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

public class FontPicker {
    /**
     * Set only by doRefresh and only to true, so it records that the static lists have been loaded
     * at least once. Callers check it to skip or narrow the next load.
     */
    private static boolean refreshing;

    /**
     * Runs a full load of system fonts and the custom folder. Every caller here wraps it in
     * LoadingDialog.runWithDelay.
     */
    static void refresh() {
        doRefresh();
    }

    /**
     * Reloads only the system font list and leaves the custom folder scan as it is.
     */
    static void reloadSystemFonts() {
        loadSystemFonts();
    }

    /**
     * Holds the dialog widgets that updateViews and navigateTo touch. deleteButton and addButton
     * stay null unless scoped storage is on, and scoped storage is the only mode in which
     * updateViews reads them.
     */
    static class PickerViews {
        EditText searchView;
        ImageButton resetButton;
        ImageButton deleteButton;
        TextView pathView;
        ImageButton addButton;

        private PickerViews() {
        }
    }

    /**
     * Per-dialog snapshot of the three font lists plus selection, search and favorite state. On
     * the custom tab, adapter positions run through the folders first, then the fonts, then one
     * footer row. selectedIndex is an adapter position within tab, or -1 for no selection.
     */
    static class PickerModel {
        private ArrayList<FontFace> customFonts = new ArrayList<>();
        private int selectedIndex = -1;
        private ArrayList<File> customFiles = new ArrayList<>();
        /**
         * Set of favorite font paths that lets isFavorite check a star without a list scan. It is
         * kept in step with presetFonts by every method that changes either one.
         */
        private HashMap<String, Boolean> presetPaths = new HashMap<>();
        private ArrayList<FontListAdapter> adapters = new ArrayList<>();
        /**
         * The search text, trimmed and lowercased. While it is non-empty, isSelectedItem
         * highlights every name that starts with it instead of the stored selection.
         */
        private String query = "";
        /**
         * Settings store ids of the favorites, parallel to presetFonts by index. toggleFavorite
         * deletes stored entries by these ids.
         */
        private ArrayList<Long> presetAddedTimes = new ArrayList<>();
        /**
         * True after a search found a match, so that clearing the search knows to redraw every tab
         * once.
         */
        private boolean searching = false;
        private ArrayList<FontFace> presetFonts = new ArrayList<>();
        /**
         * -1 until selectItem runs. The set and reload methods compare against it to decide
         * whether the selection has to be dropped.
         */
        private int tab = -1;
        private ArrayList<FontFace> systemFonts = new ArrayList<>();
        private String currentPath = null;

        private PickerModel() {
        }

        /**
         * Replaces the custom tab contents and its footer text. A selection on the custom tab is
         * cleared because its stored position may now point at a different entry.
         */
        private void setCustomState(ArrayList<FontFace> fonts, ArrayList<File> files, String path) {
            this.customFonts.clear();
            this.customFonts.addAll(fonts);
            this.customFiles.clear();
            this.customFiles.addAll(files);
            this.currentPath = path;
            if (this.tab == 1) {
                this.selectedIndex = -1;
            }
        }

        /**
         * On the system tab the list index is also the adapter position, so no offset is added.
         */
        private int indexInSystem(FontFace font) {
            int idx = this.systemFonts.indexOf(font);
            return idx >= 0 ? idx : -1;
        }

        private void clearCustom() {
            this.customFonts.clear();
            this.customFiles.clear();
            this.currentPath = null;
        }

        private void clearPresets() {
            this.presetAddedTimes.clear();
            this.presetFonts.clear();
            this.presetPaths.clear();
        }

        private void clearSystem() {
            this.systemFonts.clear();
        }

        /**
         * Rebuilds the favorites from the settings store. Entries without a path are skipped, and
         * only the first 100 with a path are kept, the same cap toggleFavorite enforces. For
         * example, 120 stored entries that all have paths load only the first 100. A selection on
         * the preset tab is cleared because positions may have shifted.
         */
        private void reloadPresets() {
            this.presetAddedTimes.clear();
            this.presetFonts.clear();
            this.presetPaths.clear();
            List<FilterValues> stored = SettingsStore.getInstance().getPresets("FontManager");
            int loaded = 0;
            for (FilterValues fv : stored) {
                String path = fv.getString("path", "");
                if (!path.isEmpty() && loaded < 100) {
                    this.presetAddedTimes.add(Long.valueOf(fv.id));
                    this.presetFonts.add(FontFace.fromSpec(path));
                    this.presetPaths.put(path, true);
                    loaded++;
                }
            }
            if (this.tab == 2) {
                this.selectedIndex = -1;
            }
        }

        /**
         * Called from the FontListAdapter constructor, so each adapter built for this model
         * receives notifyTabs calls.
         */
        public void addAdapter(FontListAdapter adapter) {
            this.adapters.add(adapter);
        }

        /**
         * Returns the footer text for the custom tab. Callers in this class fill it with
         * describeSelection's output, so it holds that summary or HTML message rather than a
         * folder path. A null value is returned as an empty string.
         */
        public String getCurrentPath() {
            return this.currentPath == null ? "" : this.currentPath;
        }

        public int getTab() {
            return this.tab;
        }

        /**
         * Runs when the dialog closes. It empties all lists, redraws every tab, and then drops
         * each adapter's activity reference.
         */
        public void resetAdapters() {
            clearAllAndNotify();
            for (FontListAdapter adapter : this.adapters) {
                adapter.detachContext();
            }
        }

        private int indexInPresets(FontFace font) {
            int idx = this.presetFonts.indexOf(font);
            return idx >= 0 ? idx : -1;
        }

        /**
         * Each adapter redraws at most once, and only if its own tab appears in tabs.
         */
        public void notifyTabs(int... tabs) {
            for (FontListAdapter adapter : this.adapters) {
                adapter.refreshTabs(tabs);
            }
        }

        public int getSelectedIndex() {
            return this.selectedIndex;
        }

        /**
         * A selection on the system tab is cleared because the old position may no longer match
         * the new list.
         */
        private void setSystemFonts(ArrayList<FontFace> fonts) {
            this.systemFonts.clear();
            this.systemFonts.addAll(fonts);
            if (this.tab == 0) {
                this.selectedIndex = -1;
            }
        }

        /**
         * Loads the whole snapshot. Whatever the parameter names say, the first list becomes the
         * system tab and the second becomes the custom tab; callers pass systemFonts and then
         * customFonts. Presets are not passed in but re-read from the settings store.
         */
        public void setAllState(ArrayList<FontFace> faces, ArrayList<FontFace> system, ArrayList<File> files, String path) {
            setSystemFonts(faces);
            setCustomState(system, files, path);
            reloadPresets();
            notifyTabs(0, 1, 2);
        }

        /**
         * Empties the custom tab so that only the footer row remains while navigateTo rescans a
         * folder.
         */
        public void resetCustom() {
            clearCustom();
            notifyTabs(1);
        }

        /**
         * Turns a font list index into a custom tab adapter position by skipping the folder rows.
         * For example, with 3 folders, the font at index 2 sits at position 5.
         */
        private int indexInCustom(FontFace font) {
            int idx = this.customFonts.indexOf(font);
            return idx >= 0 ? idx + this.customFiles.size() : -1;
        }

        public void setCustomFonts(ArrayList<FontFace> fonts, ArrayList<File> files, String path) {
            setCustomState(fonts, files, path);
            notifyTabs(1);
        }

        /**
         * View type 1 is the footer row that follows all folders and fonts on the custom tab;
         * every other row is type 0. For example, 2 folders and 4 fonts put the footer at position
         * 6.
         */
        public int itemViewType(int tab, int position) {
            return (tab == 1 && position >= this.customFiles.size() + this.customFonts.size()) ? 1 : 0;
        }

        public void clearAllAndNotify() {
            clearSystem();
            clearCustom();
            clearPresets();
            notifyTabs(0, 1, 2);
        }

        /**
         * Looks for font on the requested tab and stores the tab and position where it was found.
         * With byPath true only that tab is searched. Otherwise a miss falls back: the system tab
         * tries custom, custom tries system, and preset tries system and then custom, and the tab
         * switches to wherever the font turns up. A null font, a font found nowhere, or an unknown
         * tab leaves selectedIndex at -1 while still storing the tab. Matching goes through
         * indexOf, so FontFace.equals decides.
         */
        public void selectItem(int tab, FontFace font, boolean byPath) {
            int idx;
            int newTab = tab;
            if (font == null) {
                idx = -1;
            } else if (tab != 0) {
                if (tab == 1) {
                    idx = indexInCustom(font);
                    if (!byPath && idx < 0) {
                        idx = indexInSystem(font);
                        if (idx >= 0) {
                            newTab = 0;
                        }
                    }
                } else if (tab != 2) {
                    idx = -1;
                } else {
                    int idx2 = indexInPresets(font);
                    if (!byPath && idx2 < 0) {
                        idx2 = indexInSystem(font);
                        if (idx2 >= 0) {
                            newTab = 0;
                        } else {
                            idx2 = indexInCustom(font);
                            if (idx2 >= 0) {
                                newTab = 1;
                            }
                        }
                    }
                    idx = idx2;
                }
            } else {
                idx = indexInSystem(font);
                if (!byPath && idx < 0) {
                    idx = indexInCustom(font);
                    if (idx >= 0) {
                        newTab = 1;
                    }
                }
            }
            this.tab = newTab;
            this.selectedIndex = idx;
        }

        /**
         * Case-insensitive prefix match on the trimmed text. The scan runs from the end, so the
         * highest matching position is returned. On the custom tab the position includes the
         * folder offset. Empty text or no match returns -1, and all tabs are redrawn only if a
         * search was active before.
         */
        public int search(int tab, String text) {
            this.query = text.trim().toLowerCase(Locale.US);
            if (this.query.length() > 0) {
                ArrayList<FontFace> list = null;
                if (tab == 0) {
                    list = this.systemFonts;
                } else if (tab == 1) {
                    list = this.customFonts;
                } else if (tab == 2) {
                    list = this.presetFonts;
                }
                if (list != null) {
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (list.get(i).getFontName().toLowerCase(Locale.US).startsWith(this.query)) {
                            int position = i;
                            if (tab == 1) {
                                position += this.customFiles.size();
                            }
                            // Only the searched tab redraws here, so its rows pick up the new
                            // prefix highlight. The other tabs redraw when the search is cleared.
                            this.searching = true;
                            notifyTabs(new int[]{tab});
                            return position;
                        }
                    }
                }
            }
            boolean hadSearch = this.searching;
            this.searching = false;
            if (hadSearch) {
                notifyTabs(0, 1, 2);
            }
            return -1;
        }

        /**
         * The custom tab counts one extra row for the footer, so it always has at least one row.
         * An unknown tab has none.
         */
        public int countForTab(int tab) {
            if (tab == 0) {
                return this.systemFonts.size();
            }
            if (tab == 1) {
                return this.customFiles.size() + this.customFonts.size() + 1;
            }
            if (tab == 2) {
                return this.presetFonts.size();
            }
            return 0;
        }

        /**
         * Returns a FontFace, a folder File on the custom tab, or null for the footer position and
         * anything out of range. A click on the footer therefore hands null to the item listener,
         * and showPicker's listener ignores it.
         */
        public Object itemAt(int tab, int position) {
            if (tab == 0) {
                if (position >= this.systemFonts.size()) {
                    return null;
                }
                return this.systemFonts.get(position);
            } else if (tab == 1) {
                int dirsEnd = this.customFiles.size();
                if (position < dirsEnd) {
                    return this.customFiles.get(position);
                }
                int ffPos = position - dirsEnd;
                if (ffPos >= this.customFonts.size()) {
                    return null;
                }
                return this.customFonts.get(ffPos);
            } else if (tab != 2) {
                return null;
            } else {
                if (position >= this.presetFonts.size()) {
                    return null;
                }
                return this.presetFonts.get(position);
            }
        }

        /**
         * Looks up by path, so a font shows as a favorite on every tab, whichever FontFace
         * instance displays it.
         */
        public boolean isFavorite(FontFace font) {
            return this.presetPaths.containsKey(font.getFontPath());
        }

        /**
         * While a search is active, every font whose lowercased name starts with the query is
         * highlighted on every tab and the stored selection is ignored. Otherwise only the row at
         * the stored tab and position is highlighted.
         */
        public boolean isSelectedItem(int tab, int position, FontFace font) {
            if (!this.query.isEmpty()) {
                return font.getFontName().toLowerCase(Locale.US).startsWith(this.query);
            }
            return tab == this.tab && position == this.selectedIndex;
        }

        /**
         * If any favorite has this font's path, every such entry is removed and deleted from the
         * settings store. The scan runs backwards so that each removal leaves the indices still to
         * visit unchanged. If none matched, a new favorite is added, unless 100 are already
         * stored; in that case an error built from a template with max set to 100 is shown, and
         * nothing redraws. A new entry is named with the current time in milliseconds and is kept
         * only if the store returns an id of 0 or more.
         */
        public void toggleFavorite(int tab, BaseActivity context, FontFace font) {
            String path = font.getFontPath();
            boolean removed = false;
            for (int i = this.presetFonts.size() - 1; i >= 0; i--) {
                if (this.presetFonts.get(i).getFontPath().equals(path)) {
                    SettingsStore.getInstance().deletePreset(this.presetAddedTimes.get(i).longValue());
                    this.presetAddedTimes.remove(i);
                    this.presetFonts.remove(i);
                    this.presetPaths.remove(path);
                    removed = true;
                }
            }
            if (!removed) {
                if (this.presetFonts.size() >= 100) {
                    Template tpl = new Template(LocaleManager.getString2(context, 642));
                    tpl.setValue("max", "100");
                    context.onError(tpl.render(), (String) null, (LException) null);
                    return;
                }
                FilterValues fv = new FilterValues();
                fv.name = "" + new Date().getTime();
                fv.putString("path", path);
                long id = SettingsStore.getInstance().addPreset("FontManager", fv);
                if (id >= 0) {
                    this.presetAddedTimes.add(Long.valueOf(id));
                    this.presetFonts.add(font);
                    this.presetPaths.put(path, true);
                }
            }
            // The current tab and the favorites tab redraw. Toggling from the favorites tab
            // redraws all three tabs.
            if (tab == 0) {
                notifyTabs(0, 2);
            } else if (tab == 1) {
                notifyTabs(1, 2);
            } else if (tab == 2) {
                notifyTabs(0, 1, 2);
            }
        }
    }

    /**
     * Shows one tab of a PickerModel. It asks the model for the count, view type and item at each
     * position using its fixed tab index, and registers itself so that notifyTabs can redraw it.
     */
    private static class FontListAdapter extends TouchAwareAdapter<FontListAdapter.ItemHolder> {
        private OnItemListener itemListener;
        private BaseActivity context;
        private final PickerModel model;
        private ColorStateList iconTint;
        private ColorStateList textColor;
        private View.OnClickListener clickListener5;
        private final int tabIndex;

        public FontListAdapter(BaseActivity activity, PickerModel model, int tab) {
            // The star button carries its FontFace as a tag, which onBindViewHolder sets. A click
            // toggles that font's favorite state on this adapter's tab.
            clickListener5 = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FontFace font = (FontFace) view.getTag();
                    if (font != null) {
                        FontListAdapter.this.model.toggleFavorite(FontListAdapter.this.tabIndex, FontListAdapter.this.context, font);
                    }
                }
            };
            this.context = activity;
            this.model = model;
            this.model.addAdapter(this);
            this.tabIndex = tab;
            this.textColor = LocaleManager.getTintColorFromAttr(activity, R.attr.myListTextColor);
            ColorStateList baseIcon = LocaleManager.getIconTintColor(activity);
            // Star tint: the selected state, used for favorites, gets the favorite color. Every
            // other state gets the theme icon color for the enabled state, falling back to that
            // color list's default.
            this.iconTint = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[0]}, new int[]{LocaleManager.getColorCompat(activity, R.color.common_favorite), baseIcon.getColorForState(new int[]{android.R.attr.state_enabled}, baseIcon.getDefaultColor())});
        }

        private Object itemAt(int position) {
            return this.model.itemAt(this.tabIndex, position);
        }

        @Override
        public int getItemViewType(int position) {
            return this.model.itemViewType(this.tabIndex, position);
        }

        /**
         * Called by resetAdapters when the dialog closes, so the adapter stops holding the
         * activity.
         */
        public void detachContext() {
            this.context = null;
        }

        /**
         * A single notifyDataSetChanged is enough even if the tab is listed twice, which is why
         * the loop returns at the first match.
         */
        public void refreshTabs(int... tabs) {
            for (int tab : tabs) {
                if (tab == this.tabIndex) {
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        /**
         * View type 0 builds a row with a folder icon, a star button and a single-line name label
         * that takes the remaining width. Any other type builds the footer, a 1dp divider above a
         * centered label.
         */
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            if (viewType == 0) {
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackgroundResource(R.drawable.widget_item_bg);
                int sidePad = LocaleManager.dpToPx(ctx, 4);
                row.setPadding(sidePad, 0, sidePad, 0);
                row.setMinimumHeight(LocaleManager.getDimensionSize(ctx, R.dimen.widget_list_item_height));
                row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LocaleManager.dpToPx(ctx, 48), LinearLayout.LayoutParams.MATCH_PARENT);
                ImageView folderIcon = ViewUtils.newPlainCompatViewI(ctx);
                folderIcon.setImageDrawable(LocaleManager.getThemeTintedDrawable(ctx, R.drawable.ic_folder));
                folderIcon.setScaleType(ImageView.ScaleType.CENTER);
                row.addView(folderIcon, cellParams);
                ImageView favIcon = ViewUtils.newPlainCompatViewI(ctx);
                favIcon.setImageDrawable(LocaleManager.getTintedDrawable(ctx, R.drawable.ic_favorites, this.iconTint));
                favIcon.setScaleType(ImageView.ScaleType.CENTER);
                favIcon.setOnClickListener(this.clickListener5);
                row.addView(favIcon, cellParams);
                TextView label = ViewUtils.newGravityTextView(ctx, Gravity.CENTER_VERTICAL);
                ViewUtils.setTextSizePx(label, LocaleManager.dpToPx(ctx, 20));
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setTextColor(this.textColor);
                row.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                ItemHolder holder = new ItemHolder(row, folderIcon, favIcon, label);
                bindListeners(holder, true, false, null);
                return holder;
            }
            LinearLayout container = new LinearLayout(ctx);
            container.setOrientation(LinearLayout.VERTICAL);
            int vPad = LocaleManager.dpToPx(ctx, 4);
            container.setPadding(vPad, vPad, vPad, vPad);
            container.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            ImageView divider = ViewUtils.newPlainCompatViewI(ctx);
            divider.setBackgroundColor(LocaleManager.getColorCompat(ctx, R.color.common_mask_medium));
            container.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(ctx, 1)));
            TextView label2 = ViewUtils.newGravityTextView(ctx, Gravity.CENTER);
            label2.setPadding(0, LocaleManager.dpToPx(ctx, 8), 0, 0);
            container.addView(label2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ItemHolder holder = new ItemHolder(container, null, null, label2);
            bindListeners(holder, false, false, null);
            return holder;
        }

        public void setItemListener(OnItemListener listener) {
            this.itemListener = listener;
        }

        /**
         * folderIcon and favoriteButton are null in footer holders. onBindViewHolder only touches
         * them for type 0 rows.
         */
        public static class ItemHolder extends TouchAwareAdapter.ItemViewHolder {
            public final ImageView folderIcon;
            public final TextView nameView;
            public final ImageView favoriteButton;

            public ItemHolder(View itemView, ImageView iv1, ImageView iv2, TextView tv2) {
                super(itemView);
                this.folderIcon = iv1;
                this.favoriteButton = iv2;
                this.nameView = tv2;
            }
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Footer rows show the model's footer text parsed as HTML, which can carry the colored
            // error line built by describeSelection.
            if (holder.getItemViewType() != 0) {
                holder.nameView.setText(LocaleManager.fromHtml(this.model.getCurrentPath()));
                return;
            }
            // Holders are recycled, so every branch resets icon visibility, typeface and selected
            // state.
            Object item = itemAt(position);
            if (item instanceof FontFace) {
                holder.folderIcon.setVisibility(View.GONE);
                FontFace face = (FontFace) item;
                holder.favoriteButton.setSelected(this.model.isFavorite(face));
                holder.favoriteButton.setTag(face);
                holder.favoriteButton.setVisibility(View.VISIBLE);
                holder.nameView.setText(face.getDisplayName());
                holder.nameView.setTypeface(face.getTypeface());
                holder.nameView.setSelected(this.model.isSelectedItem(this.tabIndex, position, face));
            } else if (item instanceof File) {
                holder.folderIcon.setVisibility(View.VISIBLE);
                holder.favoriteButton.setVisibility(View.GONE);
                File file = (File) item;
                holder.nameView.setText(file.getName());
                holder.nameView.setTypeface(Typeface.SANS_SERIF);
                holder.nameView.setSelected(false);
            } else {
                holder.folderIcon.setVisibility(View.GONE);
                holder.favoriteButton.setVisibility(View.GONE);
                holder.nameView.setText("");
                holder.nameView.setTypeface(Typeface.SANS_SERIF);
                holder.nameView.setSelected(false);
            }
        }

        @Override
        public int getItemCount() {
            return this.model.countForTab(this.tabIndex);
        }

        /**
         * Passes the position and its item to the listener; the item is a FontFace, a File, or
         * null for the footer. Exceptions from the listener are printed and not rethrown.
         */
        @Override
        public void onItemClick(int position, ItemHolder holder) {
            if (this.itemListener != null) {
                try {
                    this.itemListener.onItemSelected(position, itemAt(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public interface OnItemListener {
            void onItemSelected(int i, Object obj);
        }
    }

    /**
     * Receives the chosen font and the name of the tab it was taken from. Every call in this class
     * passes system, custom or preset.
     */
    public interface FontSelectedListener {
        void onFontChosen(FontFace fontFace, String str);
    }

    /**
     * Whether currentPath could be read at the last scan. describeSelection uses it to decide
     * whether an error line is added when no fonts were found.
     */
    private static boolean fileReadable;

    /**
     * Total byte size returned by the last FontFace.scanFonts call, shown in the custom tab
     * footer.
     */
    private static long totalSize = 0;

    private static ArrayList<FontFace> customFonts = new ArrayList<>();

    // Name of the opened subfolder when custom fonts are kept in app storage
    private static String selectedName = "";

    /**
     * Folder scanned for custom fonts. In scoped storage mode it is the root taken from
     * FontFace.getDefaultFontPath, and scanFonts also receives selectedName.
     */
    private static String currentPath = null;

    private static ArrayList<FontFace> systemFonts = new ArrayList<>();

    /**
     * Folder entries, which the custom tab lists before the fonts.
     */
    private static ArrayList<File> customFiles = new ArrayList<>();

    /**
     * In scoped storage mode, FontFace state is reset and the root path is taken from it.
     * Otherwise the saved font directory is used on the first load, and the current folder is kept
     * on later loads. System fonts are collected first, and then the custom folder is rescanned.
     */
    private static synchronized void doRefresh() {
        refreshing = true;
        String path;
        if (FeatureFlags.scopedStorage) {
            FontFace.reset();
            path = FontFace.getDefaultFontPath();
        } else {
            if (currentPath == null) {
                currentPath = AppSettings.getFontDirectory();
            }
            path = currentPath;
        }
        loadSystemFonts();
        setCurrentPath(path);
    }

    /**
     * Clears the list first, so it holds only what collectSystemFonts adds on this call.
     */
    private static synchronized void loadSystemFonts() {
        systemFonts.clear();
        FontFace.collectSystemFonts(systemFonts);
    }

    static String getSelectedName() {
        return selectedName;
    }

    static void selectPath(String path) {
        setCurrentPath(path);
    }

    /**
     * Unknown or missing names fall back to the system tab.
     */
    private static int tabForName(String name) {
        if ("custom".equals(name)) {
            return 1;
        }
        return "preset".equals(name) ? 2 : 0;
    }

    /**
     * Rescans path into the static custom lists. scanFonts fills both lists and returns their
     * total byte size. Outside scoped storage the folder is saved as the start folder for the next
     * load. fileReadable is false for a null path.
     */
    private static synchronized void setCurrentPath(String path) {
        currentPath = path;
        customFonts.clear();
        customFiles.clear();
        // The lists are cleared just above, so a scan that finds nothing leaves them empty instead
        // of showing the previous folder.
        totalSize = FontFace.scanFonts(currentPath, customFonts, customFiles, FeatureFlags.scopedStorage, selectedName);
        if (!FeatureFlags.scopedStorage) {
            AppSettings.setFontDirectory(currentPath);
        }
        fileReadable = currentPath != null && new File(currentPath).canRead();
    }

    /**
     * In scoped storage mode the label shows the subfolder name. The up button works only inside a
     * subfolder, the create folder button only at the root, and the delete button only when
     * something is listed. Otherwise the label shows the full path.
     */
    private static void updateViews(PickerViews views) {
        if (FeatureFlags.scopedStorage) {
            views.pathView.setText(selectedName);
            views.resetButton.setEnabled(!selectedName.isEmpty());
            views.addButton.setEnabled(selectedName.isEmpty());
            views.deleteButton.setEnabled(customFonts.size() + customFiles.size() > 0);
            return;
        }
        views.pathView.setText(currentPath);
    }

    /**
     * Builds and shows the dialog. The model is filled from the static lists when the dialog
     * opens; later rescans reach it only through the cancel listeners in the refresh button and
     * navigateTo. An explicit tab name selects by exact match on that tab. Any other name reads
     * the last-used tab from settings and lets selectItem look for the font on other tabs too.
     */
    private static synchronized void showPicker(final BaseActivity activity, FontFace font, String tab, final FontSelectedListener listener) {
        final MessageDialog dialog = new MessageDialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFocusableInTouchMode(true);
        final PickerModel model = new PickerModel();
        model.setAllState(systemFonts, customFonts, customFiles, describeSelection(activity));
        if ("system".equals(tab)) {
            model.selectItem(0, font, true);
        } else if ("custom".equals(tab)) {
            model.selectItem(1, font, true);
        } else if ("preset".equals(tab)) {
            model.selectItem(2, font, true);
        } else {
            model.selectItem(tabForName(SettingsStore.getInstance().getString("FontManager.Tab", "system")), font, false);
        }
        // selectItem may have moved to another tab, so the initial tab and position are read back
        // from the model.
        int initialTab = model.getTab();
        int initialIndex = model.getSelectedIndex();
        final LTabBar tabBar = new LTabBar(activity);
        tabBar.setTabLabels(new String[]{LocaleManager.getString2(activity, 309), LocaleManager.getString2(activity, 310), LocaleManager.getString2(activity, 641)}, initialTab);
        root.addView(tabBar);
        final LinearLayout pathBar = new LinearLayout(activity);
        pathBar.setOrientation(LinearLayout.HORIZONTAL);
        pathBar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = LocaleManager.dpToPx(activity, 2);
        pathBar.setPadding(pad, pad, pad, pad);
        // 0 and 8 are View.VISIBLE and View.GONE, so the path bar appears only on the custom tab.
        pathBar.setVisibility(initialTab == 1 ? 0 : 8);
        root.addView(pathBar);
        final PickerViews views = new PickerViews();
        LPageLayout pages = new LPageLayout(activity);
        root.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        FontListAdapter.OnItemListener itemListener = new FontListAdapter.OnItemListener() {
            @Override
            public void onItemSelected(int position, Object item) {
                // Picking a font closes the dialog before the listener runs. The reported tab name
                // comes from the tab bar's current selection.
                if (item instanceof FontFace) {
                    FontFace face = (FontFace) item;
                    dialog.dismiss();
                    if (listener != null) {
                        try {
                            listener.onFontChosen(face, tabName(tabBar.getSelectedItem()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (item instanceof File) {
                    // Scoped storage allows a single level of subfolders. A folder click is
                    // handled only at the root: the folder's name is remembered and the root is
                    // rescanned with it.
                    if (FeatureFlags.scopedStorage) {
                        if (getSelectedName().isEmpty()) {
                            selectedName = ((File) item).getName();
                            navigateTo(activity, model, views, new File(currentPath));
                        }
                    } else {
                        // Outside scoped storage, the clicked folder becomes the new scan path.
                        navigateTo(activity, model, views, (File) item);
                    }
                }
            }
        };
        // Kept so that the search watcher can scroll the list of whichever tab is selected.
        final RecyclerView[] lists = new RecyclerView[3];
        for (int i = 0; i < 3; i++) {
            FontListAdapter adapter = new FontListAdapter(activity, model, i);
            adapter.setItemListener(itemListener);
            RecyclerView list = ViewUtils.newVerticalRecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(adapter);
            pages.addView(list);
            // Position 0 is already in view and -1 means nothing is selected, so only positive
            // positions scroll.
            if (i == initialTab && initialIndex > 0) {
                ViewUtils.scrollToPositionCentered(list, initialIndex, true);
            }
            lists[i] = list;
        }
        tabBar.addOnTabSelectedListener(new LTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index, String title) {
                // Setting empty text fires afterTextChanged, which runs an empty search and so
                // ends any search highlight before the new tab is shown.
                views.searchView.setText("");
                views.searchView.clearFocus();
                pathBar.setVisibility(index == 1 ? 0 : 8);
            }

            @Override
            public void onTabReselected(int index, String title) {
            }
        });
        tabBar.setupWithPageLayout(pages);
        LinearLayout searchBar = new LinearLayout(activity);
        searchBar.setOrientation(LinearLayout.HORIZONTAL);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(pad, pad, pad, 0);
        root.addView(searchBar);
        ImageView searchIcon = ViewUtils.newPlainCompatViewI(activity);
        searchIcon.setMinimumWidth(LocaleManager.dpToPx(activity, 48));
        searchIcon.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_search));
        searchBar.addView(searchIcon);
        EditText searchInput = ViewUtils.newTextInputEditText(activity);
        views.searchView = searchInput;
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                int selected = tabBar.getSelectedItem();
                int found = model.search(selected, editable.toString());
                if (found >= 0) {
                    RecyclerView.LayoutManager layoutManager = lists[selected].getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                        // Example: if rows 3 to 12 are fully visible, the span is 9, and a match
                        // at 20 places row 12 at the top, leaving 20 near the bottom of a ten-row
                        // view. Results below 0 are clamped to 0.
                        int first = manager.findFirstCompletelyVisibleItemPosition();
                        // Scroll so that the match shows at the bottom of the visible range
                        manager.scrollToPositionWithOffset(Math.max(found - Math.max(manager.findLastCompletelyVisibleItemPosition() - first, 0) + 1, 0), 0);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        searchParams.setMarginEnd(pad);
        searchBar.addView(searchInput, searchParams);
        // Buttons are 64dp wide when DisplayUtil reports a density class above 2, and 48dp
        // otherwise.
        int buttonWidth = LocaleManager.dpToPx(activity, DisplayUtil.getDensityClass(activity) > 2 ? 64 : 48);
        ImageButton refreshButton = ViewUtils.newPlainCompatViewH(activity);
        refreshButton.setMinimumWidth(buttonWidth);
        refreshButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_refresh));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                views.searchView.setText("");
                views.searchView.clearFocus();
                // Empties the model and clears cached typefaces before reloading. The cancel
                // listener below then rebuilds the model from the static lists and refreshes the
                // path bar.
                model.clearAllAndNotify();
                TypefaceCache.getInstance().clear();
                LoadingDialog progress = new LoadingDialog(activity);
                progress.setDimBackground(false);
                progress.setCancelListener(new LoadingDialog.OnCancelListener() {
                    @Override
                    public void onCancel(LoadingDialog dismiss) {
                        model.setAllState(systemFonts, customFonts, customFiles, describeSelection(activity));
                        updateViews(views);
                    }
                });
                progress.runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        // The first press performs a full load. Later presses reload only the
                        // source of the visible tab. The favorites tab needs no reload because
                        // setAllState re-reads presets anyway.
                        int selected = tabBar.getSelectedItem();
                        if (!refreshing) {
                            refresh();
                        } else if (selected == 0) {
                            reloadSystemFonts();
                        } else if (selected == 1) {
                            selectPath(currentPath);
                        }
                    }
                });
            }
        });
        searchBar.addView(refreshButton);
        ImageButton helpButton = ViewUtils.newPlainCompatViewH(activity);
        helpButton.setMinimumWidth(buttonWidth);
        helpButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_help));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks.openFaq(activity, "custom-font");
            }
        });
        searchBar.addView(helpButton);
        ImageButton upButton = ViewUtils.newPlainCompatViewH(activity);
        views.resetButton = upButton;
        upButton.setMinimumWidth(buttonWidth);
        upButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_folder_up));
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentPath != null) {
                    if (FeatureFlags.scopedStorage) {
                        if (!getSelectedName().isEmpty()) {
                            selectedName = "";
                            navigateTo(activity, model, views, new File(currentPath));
                        }
                    } else {
                        navigateTo(activity, model, views, new File(currentPath).getParentFile());
                    }
                }
            }
        });
        pathBar.addView(upButton);
        TextView pathLabel = ViewUtils.newStartAlignedTextView(activity);
        views.pathView = pathLabel;
        pathLabel.setSingleLine(true);
        LinearLayout.LayoutParams pathParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pathParams.weight = 1.0f;
        pathParams.leftMargin = pad;
        pathParams.rightMargin = pad;
        pathBar.addView(pathLabel, pathParams);
        // Outside scoped storage the label shows a full path, ellipsized at the start so that its
        // end stays visible, and a home button opens a storage location popup. In scoped mode the
        // label shows the subfolder name, and the bar gets create folder, import and delete
        // buttons, each of which rescans through reload when done.
        if (!FeatureFlags.scopedStorage) {
            pathLabel.setEllipsize(TextUtils.TruncateAt.START);
            ImageButton homeButton = ViewUtils.newPlainCompatViewH(activity);
            homeButton.setMinimumWidth(buttonWidth);
            homeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_folder_home));
            homeButton.setOnClickListener(new HomeClickListener(activity, model, views));
            pathBar.addView(homeButton);
        } else {
            ViewUtils.setTextStyle(pathLabel, 1);
            pathLabel.setEllipsize(TextUtils.TruncateAt.END);
            // Rescans the current root so that the folder created, the fonts imported or the files
            // deleted show on the custom tab.
            final Runnable reload = new Runnable() {
                @Override
                public void run() {
                    navigateTo(activity, model, views, new File(currentPath));
                }
            };
            ImageButton mkdirButton = ViewUtils.newPlainCompatViewH(activity);
            views.addButton = mkdirButton;
            mkdirButton.setMinimumWidth(buttonWidth);
            mkdirButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_mkdir));
            mkdirButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCreateFolderDialog(activity, currentPath, reload);
                }
            });
            pathBar.addView(mkdirButton);
            ImageButton addFontButton = ViewUtils.newPlainCompatViewH(activity);
            addFontButton.setMinimumWidth(buttonWidth);
            addFontButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_add_font));
            addFontButton.setEnabled(currentPath != null);
            addFontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String mimeType = MimeTypeMap.getSingleton().hasMimeType("font/ttf") ? "font/*" : "*/*";
                    StorageHelper.showOpenDocumentsOption(activity, new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = StorageHelper.createOpenMultipleDocumentsIntent("FontManager.OpenUri", mimeType);
                            activity.startActivityForCallback("FONT_MANAGER_GET_TTF", intent, new BaseActivity.ResultCallback() {
                                @Override
                                public void onResult(int resultCode, Intent data) {
                                    // -1 is Activity.RESULT_OK. The picked files are imported into
                                    // the current root and subfolder, and reload then rescans.
                                    if (resultCode == -1) {
                                        ArrayList<Uri> uris = StorageHelper.getUrisFromResult("FontManager.OpenUri", data);
                                        if (uris.size() > 0) {
                                            FontImportTask.importFonts(activity, uris, currentPath, getSelectedName(), reload);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    activity.onError(19, null, null);
                                }
                            });
                        }
                    });
                }
            });
            pathBar.addView(addFontButton);
            ImageButton deleteFontButton = ViewUtils.newPlainCompatViewH(activity);
            views.deleteButton = deleteFontButton;
            deleteFontButton.setMinimumWidth(buttonWidth);
            deleteFontButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_delete));
            deleteFontButton.setEnabled(currentPath != null);
            deleteFontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the live static lists, so the selection dialog sees the latest scan
                    // rather than the model's copy.
                    BatchFileTask.showSelectionDialog(activity, customFonts, customFiles, reload);
                }
            });
            pathBar.addView(deleteFontButton);
        }
        // Sets the label text and button states for the scan the dialog opened with.
        updateViews(views);
        String okText = LocaleManager.getString2(activity, 47);
        dialog.setButtonLabel(1, okText);
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog messageDialog, int which) {
                messageDialog.dismiss();
            }
        });
        // However the dialog closes, the adapters are detached, cached typefaces are released, and
        // the visible tab is saved as the starting tab for the next open.
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog messageDialog) {
                model.resetAdapters();
                TypefaceCache.getInstance().clear();
                SettingsStore.getInstance().putString("FontManager.Tab", tabName(tabBar.getSelectedItem()));
            }
        });
        dialog.setCustomView(root);
        dialog.setPaddingMode(0);
        dialog.setLandscapeSize(100, 100);
        dialog.show();
    }

    /**
     * Shared by folder rows, the up button, the home popup and the reload after create, import or
     * delete. It clears the search and empties the custom tab at once, rescans target in the
     * background, and then the cancel listener refills the custom tab and the path bar from the
     * static lists. A null target does nothing.
     */
    static void navigateTo(final BaseActivity activity, final PickerModel model, final PickerViews views, final File target) {
        if (target == null) {
            return;
        }
        views.searchView.setText("");
        views.searchView.clearFocus();
        model.resetCustom();
        LoadingDialog progress = new LoadingDialog(activity);
        progress.setDimBackground(false);
        progress.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dismiss) {
                model.setCustomFonts(customFonts, customFiles, describeSelection(activity));
                updateViews(views);
            }
        });
        progress.runWithDelay(new Runnable() {
            @Override
            public void run() {
                selectPath(target.getAbsolutePath());
            }
        });
    }

    /**
     * Text for the custom tab footer. With fonts present, it shows their count and total size
     * separated by a slash. With none and a readable folder, it shows a single localized string.
     * Otherwise it builds HTML that puts an error line in the theme's error color before that same
     * string.
     */
    private static String describeSelection(Context ctx) {
        if (customFonts.size() > 0) {
            SizeFormatter formatter = new SizeFormatter(ctx);
            return customFonts.size() + " / " + formatter.formatBytes(totalSize, true);
        }
        if (fileReadable) {
            return LocaleManager.getString2(ctx, 311);
        }
        int errColor = LocaleManager.getDialogStyleFromAttr(ctx, R.attr.colorError);
        // Masking with 16777215, which is 0xFFFFFF, drops the alpha byte, so a color of 0xFFB00020
        // formats as #B00020.
        String colorHex = String.format(Locale.US, "#%06X", Integer.valueOf(errColor & 16777215));
        return "<br/><font color=\"" + colorHex + "\">" + LocaleManager.getString2(ctx, 28) + "</font>" + "<br/><br/>" + LocaleManager.getString2(ctx, 311);
    }

    /**
     * Expects context to be a BaseActivity, because the error paths cast it to one. Button 0
     * validates the name and creates the folder under parentPath; on failure an error is shown and
     * the dialog stays open. On success the dialog closes and onCreated runs, with any exception
     * it throws printed. Any other button just closes the dialog.
     */
    private static void showCreateFolderDialog(final Context context, final String parentPath, final Runnable onCreated) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText nameInput = ViewUtils.newTextInputEditText(context);
        nameInput.setSingleLine(true);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setMinimumWidth(LocaleManager.dpToPx(context, 260));
        layout.addView(nameInput);
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleAndMessage(LocaleManager.getString2(context, 223), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 44));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog messageDialog, int which) {
                if (which == 0) {
                    // The name is trimmed first. It passes only if StorageUtils.sanitizeName
                    // returns it unchanged, so any character that function would alter rejects the
                    // name.
                    String name = nameInput.getText().toString().trim();
                    // Reject empty, hidden or unsafe folder names
                    if (name.isEmpty() || name.startsWith(".") || !name.equals(StorageUtils.sanitizeName(name, 0))) {
                        ((BaseActivity) context).onError(LocaleManager.getString2(context, 224), (String) null, (LException) null);
                        return;
                    }
                    String path = parentPath + File.separator + name;
                    try {
                        FileUtils.mkdirs(new File(path));
                    } catch (LException e) {
                        ((BaseActivity) context).onError(LocaleManager.getString2(context, 225), (String) null, (LException) null);
                        return;
                    }
                    messageDialog.dismiss();
                    try {
                        onCreated.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    messageDialog.dismiss();
                }
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    /**
     * Entry point. It clears cached typefaces, then opens the dialog at once if the lists were
     * loaded before. Otherwise it loads them first and opens the dialog from the loading dialog's
     * cancel listener.
     */
    public static synchronized void showFontPicker(final BaseActivity activity, final FontFace font, final String tab, final FontSelectedListener listener) {
        TypefaceCache.getInstance().clear();
        if (refreshing) {
            showPicker(activity, font, tab, listener);
        } else {
            LoadingDialog progress = new LoadingDialog(activity);
            progress.setDimBackground(false);
            progress.setCancelListener(new LoadingDialog.OnCancelListener() {
                @Override
                public void onCancel(LoadingDialog dismiss) {
                    showPicker(activity, font, tab, listener);
                }
            });
            progress.runWithDelay(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /**
     * Any index other than 1 or 2, including -1, maps to system.
     */
    private static String tabName(int idx) {
        return idx == 1 ? "custom" : idx == 2 ? "preset" : "system";
    }

    /**
     * Moves one step from the font with this path and wraps at both ends. A delta below 0 steps
     * back; any other delta, including 0, steps forward. Example: with 5 fonts, index 0 and delta
     * -1 picks index 4, and index 4 and delta 1 picks index 0. If the path is not listed, force
     * picks the first font. Returns whether the listener was called.
     */
    private static boolean selectSystem(int delta, String path, boolean force, FontSelectedListener listener) {
        int count = systemFonts.size();
        for (int i = 0; i < count; i++) {
            FontFace ff = systemFonts.get(i);
            if (path.equals(ff.getFontPath())) {
                if (delta < 0) {
                    int prev = i - 1;
                    if (prev < 0) {
                        prev = count - 1;
                    }
                    listener.onFontChosen(systemFonts.get(prev), "system");
                    return true;
                }
                int next = i + 1;
                if (next < count) {
                    listener.onFontChosen(systemFonts.get(next), "system");
                    return true;
                }
                listener.onFontChosen(systemFonts.get(0), "system");
                return true;
            }
        }
        if (force && count > 0) {
            listener.onFontChosen(systemFonts.get(0), "system");
            return true;
        }
        return false;
    }

    /**
     * Same stepping as selectSystem, but over the custom folder's fonts, reported as custom.
     */
    private static boolean selectCustom(int delta, String path, boolean force, FontSelectedListener listener) {
        int count = customFonts.size();
        for (int i = 0; i < count; i++) {
            FontFace ff = customFonts.get(i);
            if (path.equals(ff.getFontPath())) {
                if (delta < 0) {
                    int prev = i - 1;
                    if (prev < 0) {
                        prev = count - 1;
                    }
                    listener.onFontChosen(customFonts.get(prev), "custom");
                    return true;
                }
                int next = i + 1;
                if (next < count) {
                    listener.onFontChosen(customFonts.get(next), "custom");
                    return true;
                }
                listener.onFontChosen(customFonts.get(0), "custom");
                return true;
            }
        }
        if (force && count > 0) {
            listener.onFontChosen(customFonts.get(0), "custom");
            return true;
        }
        return false;
    }

    /**
     * Same stepping, but over favorites read straight from the settings store. The model's
     * 100-entry cap does not apply here, and each chosen font is rebuilt with FontFace.fromSpec
     * from its stored path.
     */
    private static boolean selectPreset(int delta, String path, boolean force, FontSelectedListener listener) {
        List<FilterValues> items = SettingsStore.getInstance().getPresets("FontManager");
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (path.equals(items.get(i).getString("path", ""))) {
                if (delta < 0) {
                    int prev = i - 1;
                    if (prev < 0) {
                        prev = count - 1;
                    }
                    listener.onFontChosen(FontFace.fromSpec(items.get(prev).getString("path", "")), "preset");
                    return true;
                }
                int next = i + 1;
                if (next < count) {
                    listener.onFontChosen(FontFace.fromSpec(items.get(next).getString("path", "")), "preset");
                    return true;
                }
                listener.onFontChosen(FontFace.fromSpec(items.get(0).getString("path", "")), "preset");
                return true;
            }
        }
        if (force && count > 0) {
            listener.onFontChosen(FontFace.fromSpec(items.get(0).getString("path", "")), "preset");
            return true;
        }
        return false;
    }

    /**
     * Steps to the neighbouring font without opening the dialog. A known tab name forces a result
     * from that list, but nothing is chosen if that list is empty. For any other name, the font is
     * looked for in system fonts and then custom fonts. If neither holds it, the first system font
     * is chosen, or the default font when there are none. font and listener must not be null.
     */
    public static synchronized void selectFont(int delta, FontFace font, String tab, FontSelectedListener listener) {
        String path = font.getFontPath();
        if ("system".equals(tab)) {
            selectSystem(delta, path, true, listener);
            return;
        }
        if ("custom".equals(tab)) {
            selectCustom(delta, path, true, listener);
            return;
        }
        if ("preset".equals(tab)) {
            selectPreset(delta, path, true, listener);
            return;
        }
        if (selectSystem(delta, path, false, listener)) {
            return;
        }
        if (selectCustom(delta, path, false, listener)) {
            return;
        }
        if (systemFonts.size() > 0) {
            listener.onFontChosen(systemFonts.get(0), "system");
        } else {
            listener.onFontChosen(FontFace.getDefaultFont(), "system");
        }
    }

    /**
     * Runs action once the static lists have been loaded at least once. If they already have, it
     * runs directly; otherwise it runs from the loading dialog's cancel listener after refresh.
     * Exceptions from action are printed, not thrown.
     */
    public static synchronized void ensureFontsThen(BaseActivity context, final Runnable action) {
        if (!refreshing) {
            LoadingDialog progress = new LoadingDialog(context);
            progress.setDimBackground(false);
            progress.setCancelListener(new LoadingDialog.OnCancelListener() {
                @Override
                public void onCancel(LoadingDialog dismiss) {
                    Runnable runnable = action;
                    if (runnable != null) {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            progress.runWithDelay(new Runnable() {
                @Override
                public void run() {
                    FontPicker.refresh();
                }
            });
            return;
        }
        if (action != null) {
            try {
                action.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
