/*
 * Builds three pickers that hand text to a caller through TextCallback: a two-tab dialog of
 * previously entered texts and saved presets, a grid of single-character symbols, and a list of
 * the current date and time in several formats plus placeholders. The history dialog shares one
 * HistoryStore between two HistoryAdapter instances, mode 0 for received entries and mode 1 for
 * presets. After a preset is added or removed, the store refreshes every registered adapter, so
 * starring a received text shows up in both tabs. Presets are persisted through SettingsStore
 * under "Object.Text.Text" and capped at 100. The symbol and date dialogs keep their last scroll
 * position in static fields, and the history dialog stores its last open tab per presetId.
 */
package app.activity;

import static app.res.LocaleManager.dpToPx;
import static app.res.LocaleManager.getColorCompat;
import static app.res.LocaleManager.getDimensionSize;
import static app.res.LocaleManager.getIconTintColor;
import static app.res.LocaleManager.getLocale;
import static app.res.LocaleManager.getString2;
import static app.res.LocaleManager.getThemeTintedDrawable;
import static app.res.LocaleManager.getTintedDrawable;
import static app.res.LocaleManager.spToPx;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.drawing.DatePlaceholders;
import app.filesaver.Template;
import base.settings.SettingsStore;
import base.settings.SettingsStore.FilterValues;
import base.settings.SettingsStore.PrefEntry;
import lib.ui.widget.LAutoFitGridLayoutManager;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LTabBar;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

/**
 * Holds only static entry points and nested helpers; nothing here creates an instance of the outer
 * class.
 */
public class TextHistoryDialog {

    // Scroll position restored when the symbol dialog is opened again
    private static int symbolScrollPos = 0;
    // Scroll position restored when the date dialog is opened again
    private static int historyScrollPos = 0;

    /**
     * Builds the history dialog with received texts on tab 0 and presets on tab 1, plus a button
     * row whose buttons switch with the tab. Picking a row in either list passes its text to
     * callback with false as the second argument and then dismisses. The tab that is open at
     * dismissal is written back under presetId, so the next call with the same presetId starts on
     * it.
     */
    public static void showHistoryDialog(final Context context, final TextCallback callback, final String presetId) {
        final MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setButtonLabel(1, getString2(context, 47));
        LinearLayout verticalLayout = new LinearLayout(context);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        // Only the exact value "preset" opens the preset tab; a missing key or any other value
        // falls back to tab 0.
        boolean useTextTab = "preset".equals(SettingsStore.getInstance().getString(presetId + ".AddText.HistoryTab", ""));
        LTabBar tabBar = new LTabBar(context);
        tabBar.setTabLabels(
                new String[]{getString2(context, 169), getString2(context, 641)},
                useTextTab ? 1 : 0);
        verticalLayout.addView(tabBar);

        // One store backs both adapters, so a preset changed from either tab shows in the other
        // once the store calls notifyAdapters.
        HistoryStore historyStore = new HistoryStore();
        HistoryAdapter receivedAdapter = new HistoryAdapter(context, historyStore, 0);
        // Received rows are PrefEntry objects, and the entry's value is the text inserted. An
        // exception from callback is printed, and the dialog still closes.
        receivedAdapter.setListener(new HistoryAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Object selectedItem) {
                if (selectedItem instanceof PrefEntry) {
                    PrefEntry prefEntry = (PrefEntry) selectedItem;
                    try {
                        callback.onTextChosen(prefEntry.value, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                messageDialog.dismiss();
            }
        });

        // Preset rows are plain Strings, so this listener checks for String where the received
        // listener checks for PrefEntry.
        HistoryAdapter presetAdapter = new HistoryAdapter(context, historyStore, 1);
        presetAdapter.setListener(new HistoryAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Object selectedItem) {
                if (selectedItem instanceof String) {
                    String text = (String) selectedItem;
                    try {
                        callback.onTextChosen(text, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                messageDialog.dismiss();
            }
        });

        final LPageLayout pageLayout = new LPageLayout(context);
        // A weight of 1 with MATCH_PARENT height lets the pages fill the space left between the
        // tab bar and the button row.
        verticalLayout.addView(pageLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        final RecyclerView receivedList = ViewUtils.newVerticalRecyclerView(context);
        receivedList.setLayoutManager(new LinearLayoutManager(context));
        receivedList.setAdapter(receivedAdapter);
        pageLayout.addView(receivedList);

        RecyclerView presetList = ViewUtils.newVerticalRecyclerView(context);
        presetList.setLayoutManager(new LinearLayoutManager(context));
        presetList.setAdapter(presetAdapter);
        pageLayout.addView(presetList);

        tabBar.setupWithPageLayout(pageLayout);

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END);

        // The 8dp value is used as padding on the left, top and right; the bottom padding stays 0.
        int iconSize = dpToPx(context, 8);
        buttonBar.setPadding(iconSize, iconSize, iconSize, 0);
        verticalLayout.addView(buttonBar);

        int minButtonWidth = dpToPx(context, 48);
        final Button deleteAllButton = ViewUtils.newCompatFrameView(context);
        deleteAllButton.setText(getString2(context, 70));
        deleteAllButton.setMinimumWidth(minButtonWidth);
        buttonBar.addView(deleteAllButton);

        final Button selectButton = ViewUtils.newCompatFrameView(context);
        selectButton.setText(getString2(context, 67));
        selectButton.setMinimumWidth(minButtonWidth);
        buttonBar.addView(selectButton);

        ImageButton addPresetButton = ViewUtils.newPlainCompatViewH(context);
        addPresetButton.setImageDrawable(getThemeTintedDrawable(context, R.drawable.ic_plus));
        addPresetButton.setMinimumWidth(minButtonWidth);
        buttonBar.addView(addPresetButton);

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context2 = context;
                // Deletion happens only inside the Runnable handed to the confirmation dialog.
                // clearHistory acts only in mode 0, so presets are never touched by this button.
                app.activity.imageoptions.AlertDialogs.showConfirmDialog(context2, 
                    getString2(context2, 71),
                    getString2(context, 70),
                    getString2(context, 47),
                    null,
                    new Runnable() {
                        @Override
                        public void run() {
                            receivedAdapter.clearHistory();
                        }
                    },
                    "Object.Text.DeleteHistoryAll"
                );
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select mode shows a remove button on each received row and makes row taps stop
                // inserting text. The label swaps between two strings to match the new state.
                boolean newState = !receivedAdapter.isSelectMode();
                selectButton.setSelected(newState);
                selectButton.setText(getString2(context, newState ? 78 : 67));
                receivedAdapter.setSelectMode(newState);
            }
        });

        addPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the editor opens, so a full list of 100 presets shows the limit
                // error instead of an empty input box. saveText repeats the same check when the
                // text is stored.
                if (historyStore.checkLimit(context)) {
                    showInputDialog(context, presetList, presetAdapter);
                }
            }
        });

        // Tab 0 shows the delete-all and select buttons, and tab 1 shows only the add button.
        tabBar.addOnTabSelectedListener(new LTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, String title) {
                if (position == 0) {
                    deleteAllButton.setVisibility(View.VISIBLE);
                    selectButton.setVisibility(View.VISIBLE);
                    addPresetButton.setVisibility(View.GONE);
                } else {
                    // Leaving tab 0 turns select mode off and resets the button's state and label,
                    // so returning to that tab shows the plain list with a matching label.
                    if (receivedAdapter.isSelectMode()) {
                        receivedAdapter.setSelectMode(false);
                        selectButton.setSelected(false);
                        selectButton.setText(getString2(context, 67));
                    }
                    deleteAllButton.setVisibility(View.GONE);
                    selectButton.setVisibility(View.GONE);
                    addPresetButton.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onTabReselected(int position, String title) {
            }
        });

        // Sets the button row for the tab chosen at start, using the same visibility split the tab
        // listener applies on each later change.
        if (useTextTab) {
            deleteAllButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            addPresetButton.setVisibility(View.VISIBLE);
        } else {
            deleteAllButton.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
            addPresetButton.setVisibility(View.GONE);
        }

        messageDialog.setCustomView(verticalLayout);
        messageDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int buttonType) {
                dialog.dismiss();
            }
        });
        messageDialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog dialog) {
                // Tab 0 saves an empty string and tab 1 saves "preset", the one value checked when
                // the dialog opens.
                String value = tabBar.getSelectedItem() == 0 ? "" : "preset";
                SettingsStore.getInstance().putString(presetId + ".AddText.HistoryTab", value);
            }
        });
        messageDialog.setPaddingMode(0);
        messageDialog.setLandscapeSize(90, 90);
        messageDialog.show();
    }

    /**
     * Shows a grid of symbols. Picking one sends it to callback with true as the second argument,
     * saves a scroll position for the next opening, and dismisses.
     */
    public static void showSymbolDialog(final Context context, final TextCallback callback, String presetId) {
        final MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setButtonLabel(1, getString2(context, 47));
        messageDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int buttonType) {
                dialog.dismiss();
            }
        });

        LinearLayout verticalLayout = new LinearLayout(context);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        int verticalPadding = dpToPx(context, 8);
        verticalLayout.setPadding(0, verticalPadding, 0, verticalPadding);

        RecyclerView symbolList = ViewUtils.newVerticalRecyclerView(context);
        int itemSize = dpToPx(context, 48);
        // getSpanCount on this manager is used below as the length of one row when the scroll
        // position is saved.
        final LAutoFitGridLayoutManager layoutManager = new LAutoFitGridLayoutManager(context, itemSize);
        symbolList.setLayoutManager(layoutManager);
        // 30sp is converted to pixels once here, and the adapter applies that pixel size to every
        // cell.
        SymbolAdapter symbolAdapter = new SymbolAdapter(spToPx(context, 30));
        symbolAdapter.setListener(new SymbolAdapter.OnSymbolPickedListener() {
            @Override
            public void onSymbolPicked(int position, String symbol) {
                try {
                    callback.onTextChosen("" + symbol, true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Reopen one row further down when the pick was nearer the last visible item
                int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                // Worked case: with firstVisible 10 and lastVisible 30, a pick at 28 is nearer the
                // end, so 10 + getSpanCount() is saved; a pick at 12 saves 10.
                symbolScrollPos = Math.abs(position - lastVisible) < Math.abs(position - firstVisible) ? firstVisible + layoutManager.getSpanCount() : firstVisible;
                messageDialog.dismiss();
            }
        });
        symbolList.setAdapter(symbolAdapter);
        // Only positive positions are restored. A saved 0, or the -1 that the find calls return
        // when no item is completely visible, opens the grid at the top.
        if (symbolScrollPos > 0) {
            ViewUtils.scrollToPositionCentered(symbolList, symbolScrollPos, false);
        }
        verticalLayout.addView(symbolList);
        messageDialog.setCustomView(verticalLayout);
        messageDialog.setLandscapeSize(90, 0);
        messageDialog.show();
    }

    /**
     * Lists the current moment formatted in twelve styles for the context's locale, followed by
     * date placeholders. Picking an entry sends its text to callback with true as the second
     * argument and then dismisses.
     */
    public static void showDateDialog(final Context context, final TextCallback callback) {
        final MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setButtonLabel(1, getString2(context, 47));
        messageDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int buttonType) {
                dialog.dismiss();
            }
        });

        LinearLayout verticalLayout = new LinearLayout(context);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        int verticalPadding = dpToPx(context, 8);
        verticalLayout.setPadding(0, verticalPadding, 0, verticalPadding);

        final ArrayList<MessageDialog.ChoiceItem> choiceItems = new ArrayList<MessageDialog.ChoiceItem>();
        // One timestamp is taken and formatted in every style, so all entries show the same
        // moment.
        Date currentDate = Calendar.getInstance().getTime();
        Locale locale = getLocale(context);
        // Styles 3, 2, 1 and 0 are DateFormat.SHORT, MEDIUM, LONG and FULL, so each group of four
        // runs from the shortest to the longest form.
        choiceItems.add(new MessageDialog.ChoiceItem(DateFormat.getDateInstance(0x3, locale).format(currentDate)));
        choiceItems.add(new MessageDialog.ChoiceItem(DateFormat.getDateInstance(0x2, locale).format(currentDate)));
        choiceItems.add(new MessageDialog.ChoiceItem(DateFormat.getDateInstance(0x1, locale).format(currentDate)));
        choiceItems.add(new MessageDialog.ChoiceItem(DateFormat.getDateInstance(0x0, locale).format(currentDate)));

        // The same four styles applied to the time alone.
        choiceItems.add(new MessageDialog.ChoiceItem(DateFormat.getTimeInstance(0x3, locale).format(currentDate)));
        choiceItems.add(new MessageDialog.ChoiceItem(DateFormat.getTimeInstance(0x2, locale).format(currentDate)));
        choiceItems.add(new MessageDialog.ChoiceItem(DateFormat.getTimeInstance(0x1, locale).format(currentDate)));
        choiceItems.add(new MessageDialog.ChoiceItem(DateFormat.getTimeInstance(0x0, locale).format(currentDate)));

        // Date and time combined, with both parts using the same style in each entry.
        choiceItems.add(
                new MessageDialog.ChoiceItem(DateFormat.getDateTimeInstance(0x3, 0x3, locale).format(currentDate)));
        choiceItems.add(
                new MessageDialog.ChoiceItem(DateFormat.getDateTimeInstance(0x2, 0x2, locale).format(currentDate)));
        choiceItems.add(
                new MessageDialog.ChoiceItem(DateFormat.getDateTimeInstance(0x1, 0x1, locale).format(currentDate)));
        choiceItems.add(
                new MessageDialog.ChoiceItem(DateFormat.getDateTimeInstance(0x0, 0x0, locale).format(currentDate)));

        List<String> placeholderLabels = new ArrayList<String>();
        List<String> placeholderValues = new ArrayList<String>();
        // The two lists are read index by index, so the label at index i is paired with the value
        // at index i.
        DatePlaceholders.addPlaceholders(context, placeholderLabels, placeholderValues);
        int placeholderCount = placeholderLabels.size();
        for (int index = 0; index < placeholderCount; ++index) {
            choiceItems.add(new MessageDialog.ChoiceItem(placeholderLabels.get(index), placeholderValues.get(index)));
        }


        RecyclerView choiceList = ViewUtils.newVerticalRecyclerView(context);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        choiceList.setLayoutManager(layoutManager);
        MessageDialog.ChoiceAdapter choiceAdapter =
                new MessageDialog.ChoiceAdapter(context, 1, 2L, choiceItems, -1);
        choiceAdapter.setItemListener(new MessageDialog.ChoiceAdapter.ItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                try {
                    // The item's text field is what reaches callback, for the twelve formatted
                    // strings and for each placeholder item alike.
                    callback.onTextChosen(choiceItems.get(position).text, true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                // Follows the same rule as the symbol grid, but on a linear list one step is one
                // row. For example, with first 4 and last 11, a pick at 10 saves 5 and a pick at 5
                // saves 4.
                historyScrollPos = Math.abs(position - lastVisible) < Math.abs(position - firstVisible) ? firstVisible + 1 : firstVisible;
                messageDialog.dismiss();
            }
        });
        choiceList.setAdapter(choiceAdapter);
        // Restored before the list is placed in the dialog, with the same positive-only check as
        // the symbol grid.
        if (historyScrollPos > 0) {
            ViewUtils.scrollToPositionCentered(choiceList, historyScrollPos, false);
        }
        verticalLayout.addView(choiceList);
        messageDialog.setCustomView(verticalLayout);
        messageDialog.setSizeLimits(420, 0);
        messageDialog.show();
    }

    /**
     * Opens a multi-line editor for a new preset. Confirming adds it through the preset adapter
     * and scrolls that list to the top.
     */
    private static void showInputDialog(final Context context, final RecyclerView recyclerView, final HistoryAdapter historyAdapter) {
        final MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setButtonLabel(1, getString2(context, 47));
        messageDialog.setButtonLabel(0, getString2(context, 44));

        // Multi-line input with top gravity lets a preset span several lines, with the text
        // starting at the top edge.
        final EditText editTextView = ViewUtils.newPlainCompatView(context);
        editTextView.setSingleLine(false);
        editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editTextView.setGravity(Gravity.TOP);
        messageDialog.setCustomView(editTextView);

        messageDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int buttonType) {
                // Either button dismisses, but only button 0 saves. addItem returns false for a
                // duplicate, for a full list, or when SettingsStore rejects the preset, and the
                // list is then left where it is.
                dialog.dismiss();
                if (buttonType == 0 && historyAdapter.addItem(context, editTextView.getText().toString())) {
                    // New presets are inserted at the top
                    ViewUtils.scrollToPositionCentered(recyclerView, 0, false);
                }
            }
        });

        messageDialog.setLandscapeSize(100, -1);
        messageDialog.show();
    }

    /**
     * Owns the data for both history tabs. Received entries are read from SettingsStore when the
     * store is created. Presets are held in parallel lists, where presetIds.get(i) is the stored
     * id for presetTexts.get(i). presetTextMap mirrors presetTexts as a set, so binding a received
     * row can test for a matching preset without scanning the list.
     */
    private static class HistoryStore {
        private final ArrayList<Long> presetIds = new ArrayList<>();
        private final ArrayList<String> presetTexts = new ArrayList<>();
        private final HashMap<String, Boolean> presetTextMap = new HashMap<>();
        /**
         * Each adapter built on this store registers itself here and is refreshed by
         * notifyAdapters.
         */
        private final ArrayList<HistoryAdapter> adapters = new ArrayList<>();
        /**
         * Field initializers run before the constructor body, so the received entries are loaded
         * when the store is created, not each time the list is shown.
         */
        private final List<PrefEntry> receivedTexts = SettingsStore.getInstance().getEntries("Object.Text.Text");

        public HistoryStore() {
            presetIds.clear();
            presetTexts.clear();
            presetTextMap.clear();
            // Load the saved presets, at most 100 non-empty ones
            int count = 0;
            // Presets with empty text are skipped and do not count toward the cap. If 120
            // non-empty presets come back, the first 100 in the returned order are kept and the
            // rest are not shown.
            for (FilterValues filterValues : SettingsStore.getInstance().getPresets("Object.Text.Text", true)) {
                String text = filterValues.getString("text", "");
                if (!text.isEmpty() && count < 100) {
                    presetIds.add(Long.valueOf(filterValues.id));
                    presetTexts.add(text);
                    presetTextMap.put(text, true);
                    count++;
                }
            }
        }

        /**
         * Persists a new preset, then mirrors it locally. Returns false and changes nothing when
         * the limit is reached or the store fails.
         */
        private boolean saveText(Context context, String text) {
            if (!checkLimit(context)) {
                return false;
            }
            FilterValues filterValues = new FilterValues();
            // The preset name is the current time in milliseconds, written as a decimal string.
            filterValues.name = "" + new Date().getTime();
            filterValues.putString("text", text);
            long newId = SettingsStore.getInstance().addPreset("Object.Text.Text", filterValues);
            // A negative id means the store did not add the preset; the local lists stay as they
            // are and false is returned.
            if (newId >= 0) {
                // Inserting at index 0 in both lists keeps ids and texts aligned and puts the
                // newest preset first.
                presetIds.add(0, Long.valueOf(newId));
                presetTexts.add(0, text);
                presetTextMap.put(text, true);
                notifyAdapters();
                return true;
            }
            return false;
        }

        public void addAdapter(HistoryAdapter adapter) {
            adapters.add(adapter);
        }

        public void notifyAdapters() {
            for (HistoryAdapter adapter : adapters) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Type 0 counts received entries, type 1 counts presets, and any other type reports an
         * empty list.
         */
        public int getCount(int type) {
            if (type == 0) {
                return receivedTexts.size();
            } else if (type == 1) {
                return presetTexts.size();
            }
            return 0;
        }

        // Removes the text from the presets, or saves it as a preset when it is not one yet
        public void removeText(Context context, String text) {
            // A row bound without a text tag arrives here as null and is ignored.
            if (text == null) {
                return;
            }
            boolean removed = false;
            // The loop walks backwards, so removing index i does not shift the indexes still to
            // visit. Every matching copy is deleted, including duplicates loaded from storage.
            for (int index = presetTexts.size() - 1; index >= 0; index--) {
                if (presetTexts.get(index).equals(text)) {
                    SettingsStore.getInstance().deletePreset(presetIds.get(index).longValue());
                    presetIds.remove(index);
                    presetTexts.remove(index);
                    presetTextMap.remove(text);
                    removed = true;
                }
            }
            if (removed) {
                notifyAdapters();
            } else {
                // When no match is found, the tap becomes an add. It is subject to the 100-preset
                // limit inside saveText, which also refreshes the adapters on success.
                saveText(context, text);
            }
        }

        /**
         * Returns a PrefEntry for type 0, a String for type 1, and an empty string otherwise; the
         * selection listeners rely on these types.
         */
        public Object getItem(int type, int position) {
            if (type == 0) {
                return receivedTexts.get(position);
            }
            return type == 1 ? presetTexts.get(position) : "";
        }

        public boolean contains(String text) {
            return presetTextMap.containsKey(text);
        }

        /**
         * The local entry is removed only after SettingsStore reports success. On false the list
         * is untouched, and the caller skips its refresh.
         */
        public boolean removeItem(PrefEntry item) {
            if (SettingsStore.getInstance().removeHistory(item.id)) {
                receivedTexts.remove(item);
                return true;
            }
            return false;
        }

        /**
         * Empties the in-memory list and the persisted history for "Object.Text.Text"; presets are
         * unaffected.
         */
        public void clear() {
            receivedTexts.clear();
            SettingsStore.getInstance().clearHistory("Object.Text.Text");
        }

        /**
         * Returns false and shows an error when 100 or more presets exist. The error text comes
         * from a template whose max value is set to 100. With 99 presets the check still passes,
         * so the list can reach exactly 100.
         */
        public boolean checkLimit(Context context) {
            if (presetTexts.size() >= 100) {
                Template template = new Template(getString2(context, 642));
                template.setValue("max", "100");
                ErrorDialog.show(context, template.render(), null, null);
                return false;
            }
            return true;
        }

        /**
         * Rejects null and exact duplicates (case-sensitive equals) with false and shows no
         * dialog. Any other text goes through saveText and its limit check.
         */
        public boolean addText(Context context, String text) {
            if (text == null) {
                return false;
            }
            for (String presetText : presetTexts) {
                if (presetText.equals(text)) {
                    return false;
                }
            }
            return saveText(context, text);
        }
    }

    /**
     * Receives the chosen text. The history dialog passes false as the second argument, and the
     * symbol and date dialogs pass true.
     */
    public interface TextCallback {
        void onTextChosen(String text, boolean isResult);
    }

    /**
     * Renders one tab of the history dialog. Mode 0 shows received PrefEntry rows with a star that
     * toggles a preset and an optional remove button. Mode 1 shows preset strings with the star
     * always lit. Operations meant for one mode do nothing in the other.
     */
    private static class HistoryAdapter extends TouchAwareAdapter<HistoryAdapter.HistoryViewHolder> {
        
        private OnItemSelectedListener listener;
        private boolean selectMode = false;
        /**
         * The remove button's tag holds the PrefEntry in mode 0 and null in mode 1, so only
         * received rows can be deleted here; the instanceof check also rejects null.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                if (tag instanceof PrefEntry && store.removeItem((PrefEntry) tag)) {
                    notifyDataSetChanged();
                }
            }
        };
        /**
         * The star's tag is the row text. In mode 1 a tap always finds that text and deletes the
         * preset; in mode 0 it toggles the text in or out of the presets.
         */
        private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                store.removeText(view.getContext(), (String) tag);
            }
        };
        
        private final HistoryStore store;
        private final int mode;
        private final ColorStateList favoriteTint;

        public HistoryAdapter(Context context, HistoryStore store, int mode) {
            this.store = store;
            store.addAdapter(this);
            this.mode = mode;
            ColorStateList enabledTint = getIconTintColor(context);
            int[] stateSelected = {android.R.attr.state_selected};
            int[] stateEnabled = {android.R.attr.state_enabled};
            // ColorStateList uses the first state set that matches, so the selected entry must
            // come before the empty set, which matches any state. A selected star uses the
            // favorite color, and any other uses the icon tint's enabled color.
            int[][] states = {stateSelected, new int[0]};
            int[] colors = {getColorCompat(context, R.color.common_favorite),
                    enabledTint.getColorForState(stateEnabled, enabledTint.getDefaultColor())};
            favoriteTint = new ColorStateList(states, colors);
        }

        public void clearHistory() {
            if (mode == 0) {
                store.clear();
                notifyDataSetChanged();
            }
        }

        public boolean isSelectMode() {
            return selectMode;
        }

        public void setListener(OnItemSelectedListener listener) {
            this.listener = listener;
        }

        public void setSelectMode(boolean selectMode) {
            if (mode == 0) {
                this.selectMode = selectMode;
                notifyDataSetChanged();
            }
        }

        /**
         * Only the preset adapter adds text; in mode 0 this returns false without touching the
         * store.
         */
        public boolean addItem(Context context, String text) {
            if (mode == 1) {
                return store.addText(context, text);
            }
            return false;
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            // The star on a received row is lit only when a preset has exactly the same text. Its
            // tag carries that text for the star's click handler.
            if (mode == 0) {
                PrefEntry prefEntry = (PrefEntry) store.getItem(mode, position);
                String text = prefEntry.value;
                holder.icon.setSelected(store.contains(text));
                holder.icon.setTag(text);
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setText(text);
                holder.removeButton.setTag(prefEntry);
            } else if (mode == 1) {
                String text = (String) store.getItem(mode, position);
                // Every row in mode 1 is a preset, so the star is always lit and a tap on it
                // removes the preset.
                holder.icon.setSelected(true);
                holder.icon.setTag(text);
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setText(text);
                // A null tag makes the remove handler ignore taps on preset rows.
                holder.removeButton.setTag(null);
            } else {
                holder.icon.setTag(null);
                holder.icon.setVisibility(View.INVISIBLE);
                holder.title.setText("");
                holder.removeButton.setTag(null);
            }
            // selectMode can only become true in mode 0, so preset rows never show the remove
            // button.
            holder.removeButton.setVisibility(!selectMode ? View.GONE : View.VISIBLE);
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout itemLayout = new LinearLayout(context);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            itemLayout.setBackgroundResource(R.drawable.widget_item_bg);
            int padding = dpToPx(context, 4);
            itemLayout.setPadding(padding, 0, padding, 0);
            itemLayout.setMinimumHeight(getDimensionSize(context, R.dimen.widget_list_item_height));
            itemLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            
            androidx.appcompat.widget.AppCompatImageView favoriteIcon = ViewUtils.newPlainCompatViewI(context);
            // The drawable is tinted with favoriteTint, so the icon's selected state set in
            // onBindViewHolder decides its color.
            favoriteIcon.setImageDrawable(getTintedDrawable(context, R.drawable.ic_favorites, favoriteTint));
            favoriteIcon.setScaleType(ImageView.ScaleType.CENTER);
            favoriteIcon.setOnClickListener(favoriteClickListener);
            itemLayout.addView(favoriteIcon, new LinearLayout.LayoutParams(dpToPx(context, 48), LinearLayout.LayoutParams.MATCH_PARENT));
            
            androidx.appcompat.widget.AppCompatTextView titleView = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
            itemLayout.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            
            ImageButton removeButton = ViewUtils.newPlainCompatViewH(context);
            removeButton.setImageDrawable(getThemeTintedDrawable(context, R.drawable.ic_remove));
            removeButton.setPadding(0, 0, 0, 0);
            removeButton.setBackgroundColor(0);
            // All remove buttons share one listener, which reads the PrefEntry to delete from the
            // button's tag.
            removeButton.setOnClickListener(itemClickListener);
            itemLayout.addView(removeButton);
            
            HistoryViewHolder holder = new HistoryViewHolder(itemLayout, favoriteIcon, titleView, removeButton);
            bindListeners(holder, true, false, null);
            return holder;
        }

        @Override
        public int getItemCount() {
            return store.getCount(mode);
        }

        @Override
        public void onItemClick(int position, HistoryViewHolder holder) {
            // In select mode a row tap inserts nothing, so the user can delete entries without
            // picking one by accident.
            if (selectMode) {
                return;
            }
            if (listener != null) {
                try {
                    // The item is a PrefEntry in mode 0 and a String in mode 1. Exceptions thrown
                    // by the listener are printed and not passed on.
                    listener.onItemSelected(store.getItem(mode, position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public static class HistoryViewHolder extends TouchAwareAdapter.ItemViewHolder {
            public final ImageView icon;
            public final TextView title;
            public final ImageButton removeButton;

            public HistoryViewHolder(View view, ImageView icon, TextView title, ImageButton removeButton) {
                super(view);
                this.icon = icon;
                this.title = title;
                this.removeButton = removeButton;
            }
        }

        public interface OnItemSelectedListener {
            void onItemSelected(Object item);
        }
    }

    /**
     * Shows a fixed list of single-character strings in a grid. A tapped cell reports its position
     * and string to the listener.
     */
    private static class SymbolAdapter extends TouchAwareAdapter<SymbolAdapter.SymbolViewHolder> {
        
        /**
         * Unicode code points, one per cell in this order. The position passed to the listener
         * indexes this array.
         */
        private static final int[] symbolCodes = {8482, 169, 174, 162, 8364, 165, 163, 164,
            945, 946, 947, 948, 949, 950, 951, 952, 953, 954, 955, 956, 957, 958, 959, 960,
            961, 962, 963, 964, 965, 966, 967, 968, 969, 915, 916, 920, 923, 926, 928, 931, 934, 936, 937, 8747,
            8721, 8719, 8730, 8722, 177, 8734, 8776, 8733, 8801, 8800, 8804, 8805, 215, 183, 247, 8706, 8242,
            8243, 8711, 8240, 176, 8756, 248, 8712, 8745, 8746, 8834, 8835, 8838, 8839, 172, 8743, 8744, 8707,
            8704, 8658, 8660, 8594, 8596, 8593, 8501, 8713, 9312, 9313, 9314, 9315, 9316, 9317, 9318, 9319, 9320,
            9321, 9322, 9323, 9324, 9325, 9326, 9327, 9328, 9329, 9330, 9331, 9398, 9399, 9400, 9401, 9402, 9403,
            9404, 9405, 9406, 9407, 9408, 9409, 9410, 9411, 9412, 9413, 9414, 9415, 9416, 9417, 9418, 9419, 9420,
            9421, 9422, 9423, 9424, 9425, 9426, 9427, 9428, 9429, 9430, 9431, 9432, 9433, 9434, 9435, 9436, 9437,
            9438, 9439, 9440, 9441, 9442, 9443, 9444, 9445, 9446, 9447, 9448, 9449, 9833, 9834, 9835, 9836, 9837,
            9838, 9839};
        
        private final String[] symbols;
        private final int textSize;
        private OnSymbolPickedListener listener;

        public SymbolAdapter(int textSize) {
            this.textSize = textSize;
            int count = symbolCodes.length;
            symbols = new String[count];
            // One reusable one-element array is filled per code point. new String(int[], offset,
            // count) builds the string from code points, and would produce a surrogate pair for a
            // value above 0xFFFF.
            int[] codePoint = new int[1];
            for (int index = 0; index < count; ++index) {
                codePoint[0] = symbolCodes[index];
                symbols[index] = new String(codePoint, 0, 1);
            }
        }

        public void setListener(OnSymbolPickedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(SymbolViewHolder holder, int position) {
            holder.label.setText(symbols[position]);
        }

        @Override
        public SymbolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            TextView textView = ViewUtils.newGravityTextView(context, Gravity.CENTER);
            // textSize is already in pixels, converted by the caller before construction.
            ViewUtils.setTextSizePx(textView, textSize);
            textView.setBackgroundResource(R.drawable.widget_item_bg);
            textView.setMinimumHeight(dpToPx(context, 48));
            
            SymbolViewHolder holder = new SymbolViewHolder(textView);
            bindListeners(holder, true, false, null);
            return holder;
        }

        @Override
        public int getItemCount() {
            return symbols.length;
        }

        @Override
        public void onItemClick(int position, SymbolViewHolder holder) {
            // Copying the field to a local means the null check and the call use the same
            // listener, even if setListener runs in between.
            OnSymbolPickedListener listener = this.listener;
            if (listener != null) {
                try {
                    listener.onSymbolPicked(position, symbols[position]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public static class SymbolViewHolder extends TouchAwareAdapter.ItemViewHolder {
            public final TextView label;

            public SymbolViewHolder(TextView label) {
                super(label);
                this.label = label;
            }
        }

        public interface OnSymbolPickedListener {
            void onSymbolPicked(int position, String symbol);
        }
    }
}
