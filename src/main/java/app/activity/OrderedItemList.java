/*
 * Keeps three same-length arrays of the same item objects: the original order, the active order
 * returned to callers, and a scratch buffer that the reorder dialog and setFilter rearrange before
 * copying it into the active order. The active order changes by dragging in a dialog or by a
 * comma-separated list of names passed to setFilter, and getSelectionString turns it back into
 * such a list. Names are matched case-insensitively through a map from lower-cased name to
 * original index.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lib.ui.widget.DraggableListAdapter;
import app.res.LocaleManager;

// helper to retain the order of the passed items according to the order (comma separated string) specified
public class OrderedItemList {

	public static class OrderItem {
		private String name;
		private int value;
		private Button button;

		public OrderItem(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public void setButton(Button button) {
			this.button = button;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		public Button getButton() {
			return button;
		}

	}

	private OrderItem[] originalItems, activeItems, workingItems;
	private final HashMap<String, Integer> nameIndex = new HashMap<String, Integer>();
	/**
	 * Null until setFilter first runs, so the first call always recomputes, even for an empty
	 * query.
	 */
	private String lastQuery = null;

	public OrderedItemList(OrderItem[] items) {
		originalItems = items;
		activeItems = new OrderItem[originalItems.length];
		for (int i = 0; i < originalItems.length; i++)
			activeItems[i] = originalItems[i];
		workingItems = new OrderItem[originalItems.length];

		// create a hashtable of names with their index in the array
		for (int i = 0; i < originalItems.length; i++)
			nameIndex.put(originalItems[i].getName().toLowerCase(Locale.US), i);
	}

	public interface ReorderDialogListener {
		public void onCancel();
	}

	/**
	 * Drags change only the buffer, so the active order stays as it was until the dialog is
	 * confirmed.
	 */
	public void showDialog(final Context context, final ReorderDialogListener listener) {
		for (int i = 0; i < activeItems.length; i++)
			workingItems[i] = activeItems[i];

		final DraggableListAdapter adapter = new DraggableListAdapter(new DraggableListAdapter.DraggableDataSource() {

			@Override
			public boolean canMoveItem(int sourceIndex, int destIndex) {
				// Moves the dragged item by adjacent swaps, shifting the items in between one
				// step; e.g. moving index 1 to 3 in A,B,C,D gives A,C,D,B.
				if (sourceIndex < destIndex) {
					for (int i = sourceIndex; i < destIndex; i++) {
						OrderItem tmp = workingItems[i];
						workingItems[i] = workingItems[i + 1];
						workingItems[i + 1] = tmp;
					}
				} else {
					for (int i = sourceIndex; i > destIndex; i--) {
						OrderItem tmp = workingItems[i];
						workingItems[i] = workingItems[i - 1];
						workingItems[i - 1] = tmp;
					}
				}
				return true;
			}

			@Override
			public int getItemCount() {
				return workingItems.length;
			}

			@Override
			public boolean isHandleVisible(int itemIndex) {
				return true;
			}

			@Override
			public String getItemName(Context context, int listItemIndex) {
				return LocaleManager.getString2(context, workingItems[listItemIndex].getValue());
			}
		});
		OrderDialog.showOrderDialog(context, adapter, new OrderDialog.OrderDialogListener() {

			@Override
			public void onConfirm() {
				// The listener's onCancel is called only if at least one position changed, and any
				// exception it throws is swallowed.
				boolean hasChanged = false;
				for (int i = 0; i < activeItems.length; i++) {
					if (activeItems[i] != workingItems[i]) {
						activeItems[i] = workingItems[i];
						hasChanged = true;
					}
				}
				if (hasChanged)
					try {
						listener.onCancel();
					} catch (Exception e) {
					}
			}

			@Override
			public void onReset() {
				// Reset restores only the buffer; the active order changes only if the dialog is
				// then confirmed.
				for (int i = 0; i < originalItems.length; i++)
					workingItems[i] = originalItems[i];
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onDismiss() {
			}
		});
	}

	public OrderItem[] getActiveItems() {
		return activeItems;
	}

	public View[] getViews(View additionalView) {
		// Returns the item buttons in active order, with the extra view last when one is given;
		// buttons never set are null entries.
		int totalViews = activeItems.length + (additionalView == null ? 0 : 1);
		View[] views = new View[totalViews];
		for (int i = 0; i < activeItems.length; i++)
			views[i] = activeItems[i].getButton();
		if (additionalView != null)
			views[totalViews - 1] = additionalView;
		return views;
	}

	// reorders the active items by the given comma separated names, returns whether the order changed
	public boolean setFilter(String query) {
		query = query == null ? "" : query;
		if (lastQuery != null && lastQuery.equals(query))
			return false;

		// cache last query
		lastQuery = query;

		// now recompute the active group
		for (int i = 0; i < originalItems.length; i++)
			workingItems[i] = originalItems[i];

		// first collect the requested items in the order of the indices
		List<OrderItem> list = new ArrayList<OrderItem>();
		// Unknown names are skipped, and a repeated name finds its buffer slot already null, so
		// each item is taken at most once.
		String[] split = query.split(",");
		for (String s : split) {
			s = s.toLowerCase(Locale.US);

			// name in index?
			if (nameIndex.containsKey(s)) {
				int index = nameIndex.get(s);
				if (workingItems[index] != null) {
					list.add(workingItems[index]);
					workingItems[index] = null;
				}
			}
		}

		// now insert any remaining items right after their predecessor in the original collection
		for (int i = 0; i < workingItems.length; i++)
			if (workingItems[i] != null) {

				// the previous list element (marker)
				int insertIndex = i > 0 ? list.indexOf(originalItems[i - 1]) : -1;
				// Each unlisted item goes right after its original predecessor, or at the front
				// when it is first or its predecessor is missing from the list (indexOf gives -1).
				// E.g. originals A,B,C,D with query "c,a": the list is C,A; B follows A giving
				// C,A,B; D follows C giving C,D,A,B.
				insertIndex = Math.min(Math.max(0, insertIndex + 1), list.size());
				list.add(insertIndex, workingItems[i]);
			}

		// ok, now transfer the entire list to the buffer
		for (int i = 0; i < workingItems.length; i++)
			workingItems[i] = list.get(i);

		// and update the active items from the buffer
		boolean isUsed = false;
		for (int i = 0; i < activeItems.length; i++)
			if (activeItems[i] != workingItems[i]) {
				activeItems[i] = workingItems[i];
				isUsed = true;
			}
		return isUsed;
	}

	/**
	 * Returns an empty string when the active order equals the original, so an unchanged order
	 * yields nothing to store.
	 */
	public String getSelectionString() {
		boolean isUsed = false;
		String resultString = "";
		for (int i = 0; i < activeItems.length; i++) {
			if (activeItems[i] != originalItems[i])
				isUsed = true;
			resultString = TextUtils.concat(resultString, i > 0 ? "," : "", activeItems[i].getName()).toString();
		}
		return isUsed ? resultString : "";
	}

}
