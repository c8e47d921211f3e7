/*
 * RecyclerView adapter that shows each ShapeFactory item as a tinted image button and marks the
 * one whose name matches the initial selection. A click moves the selection, refreshes the old and
 * new rows, and then passes the item's name to the listener. While no listener is set, clicks
 * change nothing.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.drawing.ShapeFactory;
import app.res.LocaleManager;
import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

import java.util.ArrayList;

public class IconSelectorAdapter extends TouchAwareAdapter<IconSelectorAdapter.IconViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(String name);
    }

    /**
     * Order comes from the factory; adapter positions index straight into this list.
     */
    private final ArrayList<ShapeFactory.Item> items;
    /**
     * Stays -1 when the initial name matches no item, including null, so no row shows as selected.
     */
    private int selectedIndex;
    private final ColorStateList tint;
    private OnItemSelectedListener listener;

    public static class IconViewHolder extends TouchAwareAdapter.ItemViewHolder {

        public final ImageButton icon;

        public IconViewHolder(ImageButton view) {
            super(view);
            icon = view;
        }
    }

    public IconSelectorAdapter(Context context, String selected) {
        ShapeFactory factory = ShapeFactory.getInstance(context);
        items = factory.getItems(context);
        selectedIndex = -1;

        // If names repeat, the first match wins.
        for(int i = 0, size = items.size(); i < size; i++) {
            ShapeFactory.Item item = items.get(i);

            if(item.getName().equals(selected)) {
                selectedIndex = i;
                break;
            }
        }

        tint = LocaleManager.getIconTintColor(context);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        Drawable icon = items.get(position).getIcon(holder.icon.getContext());
        // Tint is reapplied on every bind, using the color read once in the constructor.
        icon = LocaleManager.applyTint(icon, tint);

        holder.icon.setImageDrawable(icon);
        holder.icon.setSelected(position == selectedIndex);
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        androidx.appcompat.widget.AppCompatImageButton view = ViewUtils.newPlainCompatViewH(parent.getContext());

        IconViewHolder holder = new IconViewHolder(view);

        bindListeners(holder, true, false, null);

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemClick(int pos, IconViewHolder holder) {
        // The selection moves only when a listener is set; otherwise the click is ignored
        // entirely.
        if(listener != null) {
            int prev = selectedIndex;
            selectedIndex = pos;

            // Skipped when nothing was selected, since -1 is not a valid position.
            if(prev >= 0) {
                notifyItemChanged(prev);
            }

            notifyItemChanged(selectedIndex);

            // A failing listener is printed; the new selection remains.
            try {
                listener.onItemSelected(items.get(pos).getName());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
