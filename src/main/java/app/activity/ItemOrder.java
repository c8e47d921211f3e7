/*
 * Reorders ColorItem arrays in place so that enabled items come first in a chosen order and
 * disabled items follow in their existing order. showReorderDialog lets the user drag enabled
 * items and writes the result back only on confirm. reorderByList rebuilds the order from a
 * comma-separated list of names. joinNames produces such a list from the enabled items, matched
 * without regard to case, so the two round-trip.
 */
package app.activity;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.activity.ColorPanel.ColorItem;
import lib.ui.widget.DraggableListAdapter;
import app.res.LocaleManager;

public class ItemOrder {
    public static void showReorderDialog(Context context, final ColorItem[] items, final Runnable callback) {
        int count = 0;

        // The enabled count sizes both partitions before they are filled.
        for (int i = 0; i < items.length; i++) {
            if (items[i].enabled) {
                count++;
            }
        }

        final ColorItem[] enabledItems = new ColorItem[count];
        final ColorItem[] disabledItems = new ColorItem[items.length - count];

        int m = 0;
        int n = 0;

        for (int i = 0; i < items.length; i++) {
            if (items[i].enabled) {
                enabledItems[m++] = items[i];
            } else {
                disabledItems[n++] = items[i];
            }
        }

        // The adapter works on the enabledItems copy, so items stays unchanged until confirm;
        // dismissing leaves it as it was.
        final DraggableListAdapter adapter = new DraggableListAdapter(new DraggableListAdapter.DraggableDataSource() {
            @Override
            public int getItemCount() {
                return enabledItems.length;
            }

            @Override
            public String getItemName(Context context, int index) {
                return LocaleManager.getString2(context, enabledItems[index].key);
            }

            // Performs the move by adjacent swaps that shift the items in between. For example,
            // src 0 and dst 2 on [A,B,C] give [B,C,A]. It always allows the move.
            @Override
            public boolean canMoveItem(int src, int dst) {
                ColorItem item;

                if (src < dst) {
                    while (src < dst) {
                        item = enabledItems[src];
                        enabledItems[src] = enabledItems[src + 1];
                        enabledItems[src + 1] = item;
                        src++;
                    }
                } else {
                    while (src > dst) {
                        item = enabledItems[src];
                        enabledItems[src] = enabledItems[src - 1];
                        enabledItems[src - 1] = item;
                        src--;
                    }
                }

                return true;
            }

            @Override
            public boolean isHandleVisible(int pos) {
                return true;
            }
        });

        OrderDialog.showOrderDialog(context, adapter, new OrderDialog.OrderDialogListener() {
            @Override
            public void onConfirm() {
                // Writes enabled items, then disabled items, back into the caller's array.
                // Exceptions from the callback are printed so they never escape the dialog.
                int i = 0;

                for (int j = 0; j < enabledItems.length; j++) {
                    items[i++] = enabledItems[j];
                }
                for (int j = 0; j < disabledItems.length; j++) {
                    items[i++] = disabledItems[j];
                }

                try {
                    callback.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReset() {
                // Restore the default order by sorting on id
                for (int i = 0; i < enabledItems.length; i++) {
                    // A selection sort ascending by id on the enabled items only; the adapter is
                    // then refreshed to show the new order.
                    ColorItem item = enabledItems[i];

                    for (int j = i + 1; j < enabledItems.length; j++) {
                        ColorItem other = enabledItems[j];
                        if (other.id < item.id) {
                            enabledItems[i] = other;
                            enabledItems[j] = item;
                            item = other;
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    public static void reorderByList(String order, ColorItem[] defs, ColorItem[] dst) {
        // A null order is treated as empty, so every enabled item keeps its default order.
        if (order == null) {
            order = "";
        }

        int count = 0;

        for (int i = 0; i < defs.length; i++) {
            if (defs[i].enabled) {
                count++;
            }
        }

        final ColorItem[] src = new ColorItem[count];
        final ColorItem[] items = new ColorItem[count];
        final ColorItem[] disabledItems = new ColorItem[defs.length - count];
        final HashMap<String, Integer> map = new HashMap<>();
        final int m[] = new int[] { 0, 0 };

        for (int i = 0; i < defs.length; i++) {
            if (defs[i].enabled) {
                src[m[0]] = defs[i];
                items[m[0]] = defs[i];
                // Maps each lowercased name to its default index. With duplicate names the later
                // item wins.
                map.put(items[m[0]].name.toLowerCase(Locale.US), m[0]);
                m[0]++;
            } else {
                disabledItems[m[1]] = defs[i];
                m[1]++;
            }
        }

        List<ColorItem> list = new ArrayList<>();

        String[] names = order.split(",");

        for (int i = 0; i < names.length; i++) {
            String item = names[i].toLowerCase(Locale.US);

            if (map.containsKey(item)) {
                int index = map.get(item);
                // The null check stops a name repeated in the order string from adding the same
                // item twice.
                if (items[index] != null) {
                    list.add(items[index]);
                    items[index] = null;
                }
            }
        }

        // Items missing from the saved order are inserted after their predecessor
        for (int i = 0; i < count; i++) {
            if (items[i] != null) {
                int index;

                if (i > 0) {
                    // With defaults [A,B,C] and order "C,A", the list is [C,A]. B is missing, its
                    // predecessor A sits at 1, so B goes in at 2, giving [C,A,B]. A first item
                    // goes in at 0.
                    index = list.indexOf(src[i - 1]);
                } else {
                    index = -1;
                }

                index++;
                list.add(Math.min(Math.max(0, index), list.size()), items[i]);
            }
        }

        for (int i = 0; i < count; i++) {
            dst[i] = list.get(i);
        }

        int k = 0;
        // Disabled items follow the enabled ones in their default order; dst must hold at least
        // defs.length entries.
        for (int j = count; k < disabledItems.length; j++) {
            dst[j] = disabledItems[k];
            k++;
        }
    }

    public static String joinNames(ColorItem[] items) {
        // Builds a comma-separated list of enabled names in array order. It is empty when none are
        // enabled.
        String names = "";
        for (int i = 0; i < items.length; i++) {
            if (items[i].enabled) {
                names += (names.length() > 0 ? "," : "") + items[i].name;
            }
        }
        return names;
    }
}
