/*
 * Shows ShapeLayer icons in a grid and can start a new row at extraIndex by padding the row before
 * it with invisible placeholder cells. positions maps each adapter position to an item index, or
 * -1 for a placeholder. Binding and clicks use this map, so placeholders show nothing and ignore
 * clicks. The highlighted item is fixed when the adapter is built.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.drawing.ShapeLayer;
import app.res.LocaleManager;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

import java.util.ArrayList;

public class IconGridAdapter extends TouchAwareAdapter<IconGridAdapter.IconViewHolder> {
    public interface OnIconSelectedListener {
        void onIconSelected(int index);
    }

    public static class IconViewHolder extends TouchAwareAdapter.ItemViewHolder {
        public final ImageButton icon;

        public IconViewHolder(ImageButton icon) {
            super(icon);
            this.icon = icon;
        }
    }

    private final ArrayList<ShapeLayer> items;
    private final int selectedIndex;
    private OnIconSelectedListener listener;
    private final ColorStateList tint;

    // Maps adapter position to item position (or -1 for nothing).
    private final SparseIntArray positions = new SparseIntArray();

    /**
     * Example: 5 items, extraIndex 3 and 4 columns map positions 0 to 2 to items 0 to 2, position
     * 3 to -1, and positions 4 and 5 to items 3 and 4. No padding is added when extraIndex falls
     * at a row start, is 0, or is out of range. columns must be nonzero when extraIndex is in
     * range.
     */
    public IconGridAdapter(Context context, ArrayList<ShapeLayer> drawables, int extraIndex, int selectedIndex, int columns) {
        this.items = drawables;
        this.selectedIndex = selectedIndex;

        final int size = items.size();
        int p = 0;
        for (int i = 0; i < size; ++i) {
            if (i == extraIndex) {
                while ((p % columns) != 0) {
                    positions.put(p++, -1);
                }
            }
            positions.put(p++, i);
        }

        tint = LocaleManager.getIconTintColor(context);
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        // Keys run without gaps from 0 to getItemCount() - 1, so every bound position has an
        // entry.
        int item = positions.get(position);
        if (item >= 0) {
            holder.icon.setImageDrawable(LocaleManager.applyTint(items.get(item).createIcon(holder.icon.getContext()), tint));
            // The highlight compares against the fixed selectedIndex, so a click does not move it;
            // the listener must rebuild the adapter for that.
            holder.icon.setSelected(item == selectedIndex);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setImageDrawable(null);
            holder.icon.setSelected(false);
            // INVISIBLE rather than GONE keeps the placeholder cell's space in the grid.
            holder.icon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        ImageButton icon = ViewUtils.newPlainCompatViewH(context);
        IconViewHolder viewHolder = new IconViewHolder(icon);
        bindListeners(viewHolder, true, false, null);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return positions.size();
    }

    @Override
    public void onItemClick(int position, IconViewHolder holder) {
        // Placeholder cells are ignored, and listener exceptions are printed rather than thrown.
        if (listener != null) {
            try {
                int item = positions.get(position);
                if (item >= 0) {
                    listener.onIconSelected(item);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setListener(OnIconSelectedListener listener) {
        this.listener = listener;
    }
}
