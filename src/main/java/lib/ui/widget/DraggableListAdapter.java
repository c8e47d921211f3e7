/*
 * A RecyclerView adapter for a reorderable list whose item count, labels, handle visibility and
 * move rules all come from a DraggableDataSource. The adapter stores no items of its own. Each row
 * is built in code as a label that fills the spare width, plus a 64dp move-handle icon that is
 * handed to the base adapter's listener wiring. A drag move is first offered to the provider, and
 * only an accepted move is reported to RecyclerView with notifyItemMoved.
 */
package lib.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LocaleManager;

import com.guru.rummy.R;

public class DraggableListAdapter extends TouchAwareAdapter<DraggableListAdapter.DragItemViewHolder> {
    /**
     * Sole source of row data. Every count and label is read through it at bind time.
     */
    private final DraggableDataSource provider;

    public DraggableListAdapter(DraggableDataSource provider) {
        this.provider = provider;
        setDragEnabled(true);
    }

    @Override
    public void onBindViewHolder(final DragItemViewHolder holder, int position) {
        holder.label.setText(provider.getItemName(holder.label.getContext(), position));
        // INVISIBLE, unlike GONE, keeps the handle's 64dp slot, so labels line up across rows.
        holder.handle.setVisibility(provider.isHandleVisible(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return provider.getItemCount();
    }

    @Override
    public DragItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout dragItem = new LinearLayout(context);
        dragItem.setOrientation(LinearLayout.HORIZONTAL);
        dragItem.setGravity(Gravity.CENTER_VERTICAL);
        int padding = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
        dragItem.setPadding(padding, 0, padding, 0);
        dragItem.setMinimumHeight(LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height));
        dragItem.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        TextView label = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        // Middle ellipsizing keeps both the start and the end of a long name visible on the single
        // line.
        label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Width 0 with weight 1 gives the label all the width the handle leaves.
        dragItem.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // add drag view
        androidx.appcompat.widget.AppCompatImageView imageView = ViewUtils.newPlainCompatViewI(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_move_handle));
        dragItem.addView(imageView, new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 64),
                LinearLayout.LayoutParams.MATCH_PARENT));

        DragItemViewHolder holder = new DragItemViewHolder(dragItem, label, imageView);
        // Passes the handle image to the base adapter's listener setup along with the holder.
        bindListeners(holder, false, false, imageView);
        return holder;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A refused move returns false without notifying, so the row stays where it was.
        if(!provider.canMoveItem(fromPosition, toPosition))
            return false;
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public static class DragItemViewHolder extends TouchAwareAdapter.ItemViewHolder {
        public final TextView label;
        public final ImageView handle;

        public DragItemViewHolder(View itemView, TextView label, ImageView handle) {
            super(itemView);
            this.label = label;
            this.handle = handle;
        }

        @Override
        public void onItemSelected() {
            // highlight the dragged item
            itemView.setBackgroundResource(R.drawable.widget_item_bg);
        }

        @Override
        public void onItemClear() {
            // Replaces the highlight from onItemSelected with the plain drag-and-drop background
            // color once the drag ends.
            itemView.setBackgroundColor(LocaleManager.getColorCompat(itemView.getContext(), R.color.common_dnd_bg));
        }
    }

    /**
     * Positions are adapter positions. canMoveItem decides whether each drag step is accepted.
     */
    public interface DraggableDataSource {
        int getItemCount();
        String getItemName(Context context, int position);
        boolean isHandleVisible(int position);
        boolean canMoveItem(int from, int to);
    }
}
