/*
 * Manages the user-defined order of filter presets and the preview slots that show them.
 * showReorderDialog edits a copy of the slots in a draggable list and writes it back only on
 * confirm. orderToString saves a slot order as comma-separated preset names. applyOrderString
 * turns such a string back into an ordered preset array. reorderSlots uses applyOrderString to
 * rearrange existing slots in place and reports whether anything moved.
 */
package app.activity;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.filter.ImageFilter;
import lib.ui.widget.DraggableListAdapter;

public class FilterOrderUtil {
    /**
     * Precondition: presets has at least slots.length entries, because onReset walks presets using
     * the slot count. The dialog edits detached copies, so dismissing without confirming leaves
     * slots unchanged.
     */
    public static void showReorderDialog(Context context, final ImageFilter[] presets, final PreviewHolder[] slots, final Runnable callback) {
        final int count = slots.length;
        final PreviewHolder[] copy = new PreviewHolder[count];
        for (int i = 0; i < count; i++) {
            copy[i] = new PreviewHolder();
            copy[i].filter = slots[i].filter;
            copy[i].bitmap = slots[i].bitmap;
        }

        final DraggableListAdapter adapter = new DraggableListAdapter(new DraggableListAdapter.DraggableDataSource() {
            @Override // DraggableListAdapter.DraggableDataSource
            public int getItemCount() {
                return copy.length;
            }

            @Override // DraggableListAdapter.DraggableDataSource
            public String getItemName(Context context, int i) {
                return copy[i].filter.getTitle();
            }

            @Override // DraggableListAdapter.DraggableDataSource
            public boolean canMoveItem(int src, int dst) {
                // Position 0 is fixed. Nothing can be dropped there, and isHandleVisible hides its
                // drag handle.
                if (dst <= 0) return false;

                // Moves the dragged item by a chain of adjacent swaps and shifts the items in
                // between. Example: [a,b,c,d] with src=1 and dst=3 becomes [a,c,d,b].
                if (src < dst) {
                    while (src < dst) {
                        PreviewHolder tmp = copy[src];
                        copy[src] = copy[src + 1];
                        copy[src + 1] = tmp;
                        src++;
                    }
                } else if (src > dst) {
                    while (src > dst) {
                        PreviewHolder tmp = copy[src];
                        copy[src] = copy[src - 1];
                        copy[src - 1] = tmp;
                        src--;
                    }
                }
                return true;
            }

            @Override // DraggableListAdapter.DraggableDataSource
            public boolean isHandleVisible(int position) {
                return position != 0;
            }
        });
        OrderDialog.showOrderDialog(context, adapter, new OrderDialog.OrderDialogListener() {
            @Override // OrderDialog.OrderDialogListener
            public void onDismiss() {
                // Drops the references held by the copies once the dialog closes.
                for (int i = 0; i < count; i++) {
                    copy[i].filter = null;
                    copy[i].bitmap = null;
                    copy[i] = null;
                }
            }

            @Override // OrderDialog.OrderDialogListener
            public void onReset() {
                // Rebuilds the copy in the presets array's own order. Each copy[i] takes the slot
                // that currently holds presets[i].
                for (int i = 0; i < count; i++) {
                    ImageFilter preset = presets[i];
                    for (int j = 0; j < slots.length; j++) {
                        if (slots[j].filter == preset) {
                            copy[i].filter = slots[j].filter;
                            copy[i].bitmap = slots[j].bitmap;
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override // OrderDialog.OrderDialogListener
            public void onConfirm() {
                // Writes the edited order back into the original slot objects, then runs the
                // callback. An exception thrown by the callback is caught and printed.
                for (int i = 0; i < count; i++) {
                    slots[i].filter = copy[i].filter;
                    slots[i].bitmap = copy[i].bitmap;
                }
                try {
                    callback.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Joins the preset names in slot order with commas. applyOrderString reads this format back
     * without regard to letter case.
     */
    public static String orderToString(PreviewHolder[] slots) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            if (i > 0) {
                result.append(",");
            }
            result.append(slots[i].filter.getName());
        }
        return result.toString();
    }

    /**
     * result must have room for presets.length entries. Names are matched case-insensitively using
     * Locale.US. Unknown names are ignored, and a repeated name counts only once because its entry
     * is set to null after the first match. An order that names none of the presets leaves them in
     * their original order. When two presets share a name, the map keeps the later index.
     */
    public static void applyOrderString(String order, ImageFilter[] presets, ImageFilter[] result) {
        String order2 = order != null ? order : "";
        int count = presets.length;
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < count; i++) {
            result[i] = presets[i];
            map.put(presets[i].getName().toLowerCase(Locale.US), i);
        }

        ArrayList<ImageFilter> list = new ArrayList<>();
        for (String str : order2.split(",")) {
            String key = str.toLowerCase(Locale.US);
            if (map.containsKey(key)) {
                int position = map.get(key);
                if (result[position] != null) {
                    list.add(result[position]);
                    result[position] = null;
                }
            }
        }

        // Each preset missing from the order string is inserted right after its predecessor in
        // presets. Example: presets [A,B,C] with order "c,a" gives [C,A] from the string. B then
        // goes after A, so the result is [C,A,B].
        for (int i = 0; i < count; i++) {
            if (result[i] != null) {
                int position = 0;
                if (i > 0) {
                    position = list.indexOf(presets[i - 1]) + 1;
                }
                // Clamps the insert position to the list bounds, with 0 for the first preset.
                position = Math.min(Math.max(0, position), list.size());
                list.add(position, result[i]);
            }
        }

        for (int i = 0; i < count; i++) {
            result[i] = list.get(i);
        }
    }

    /**
     * Takes a snapshot of the slots first, so moving entries into place does not overwrite a slot
     * that is still to be read. Returns true when any preset ends up at a different index.
     */
    public static boolean reorderSlots(String order, ImageFilter[] presets, PreviewHolder[] slots) {
        int count = presets.length;
        ImageFilter[] sorted = new ImageFilter[count];
        applyOrderString(order, presets, sorted);

        boolean dirty = false;
        PreviewHolder[] copy = new PreviewHolder[count];
        for (int i = 0; i < count; i++) {
            copy[i] = new PreviewHolder();
            copy[i].filter = slots[i].filter;
            copy[i].bitmap = slots[i].bitmap;
        }
        for (int i = 0; i < count; i++) {
            ImageFilter p = sorted[i];
            for (int j = 0; j < count; j++) {
                if (copy[j].filter != p) continue;
                slots[i].filter = copy[j].filter;
                slots[i].bitmap = copy[j].bitmap;
                if (i != j) {
                    dirty = true;
                }
                break;
            }
        }
        for (int i = 0; i < count; i++) {
            copy[i].filter = null;
            copy[i].bitmap = null;
            copy[i] = null;
        }
        return dirty;
    }
}
