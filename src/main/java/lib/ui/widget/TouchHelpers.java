/*
 * Adapts ItemTouchHelper to a TouchAdapter. Holders get vertical drag, plus horizontal drag in a
 * grid, and swipes are never granted. Moves go to onItemMove. Pick-up and drop call the
 * TouchViewHolder hooks and toggle a TouchAwareAdapter's dragging flag. Drags are started by the
 * caller through startDrag, not by long press.
 */
package lib.ui.widget;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-reorder plumbing between an ItemTouchHelper and an adapter.
 */
public class TouchHelpers {

	public interface TouchAdapter {
		boolean onItemMove(int fromPosition, int toPosition);

		void onItemDismiss(int position);

		void onItemDrop(int position);
	}

	public interface TouchViewHolder {
		void onItemSelected();

		void onItemClear();
	}

	/**
	 * Drag only (no swipe), allowed while a TouchAwareAdapter has drag enabled. A move is passed
	 * to onItemMove; picking an item up calls its holder's onItemSelected, and dropping it calls
	 * onItemClear and the adapter's onItemDrop.
	 */
	public static class TouchCallback extends ItemTouchHelper.Callback {
		private final TouchAdapter adapter;

		public TouchCallback(TouchAdapter adapter) {
			this.adapter = adapter;
		}

		private boolean dragEnabled() {
			// Adapters that are not TouchAwareAdapter always allow dragging.
			return !(adapter instanceof TouchAwareAdapter) || ((TouchAwareAdapter<?>) adapter).isDragEnabled();
		}

		private void setDragging(boolean dragging) {
			if (adapter instanceof TouchAwareAdapter) {
				((TouchAwareAdapter<?>) adapter).setDragging(dragging);
			}
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			if (!dragEnabled()) {
				// Zero flags disable both drag and swipe for this holder.
				return makeMovementFlags(0, 0);
			}
			int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
			if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
				// Grid cells can also move sideways.
				dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
			}
			return makeMovementFlags(dragFlags, 0);
		}

		@Override
		public boolean isLongPressDragEnabled() {
			// Drags start from the handle's touch listener (ItemTouchHelper.startDrag).
			return false;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return false;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			// Moves across view types are refused; otherwise the adapter's return tells
			// ItemTouchHelper whether the move happened.
			if (source.getItemViewType() != target.getItemViewType()) {
				return false;
			}
			return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			adapter.onItemDismiss(viewHolder.getAdapterPosition());
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			// ItemTouchHelper reports IDLE when selection ends, so only a non-idle state counts as
			// a pick-up.
			if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof TouchViewHolder) {
				((TouchViewHolder) viewHolder).onItemSelected();
				setDragging(true);
			}
			super.onSelectedChanged(viewHolder, actionState);
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
			if (viewHolder instanceof TouchViewHolder) {
				((TouchViewHolder) viewHolder).onItemClear();
			}
			// Runs after the holder's appearance is restored. The position can be
			// RecyclerView.NO_POSITION if the item is no longer in the adapter.
			adapter.onItemDrop(viewHolder.getAdapterPosition());
			setDragging(false);
		}
	}
}
