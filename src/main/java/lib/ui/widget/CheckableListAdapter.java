/*
 * Adapts a list of values to RecyclerView rows, each a CheckableLinearLayout wrapping a CheckBox,
 * and keeps the checked flags per item rather than in the views. The constructor wraps every value
 * with the same starting flag. onBindViewHolder copies the flag to the row and fills the checkbox
 * through getItemText and bindItemText. A row click toggles the checkbox through the row and
 * writes the result back to the item, so recycled rows still show the stored state.
 * getCheckedPositions, hasChecked and setAllChecked read or rewrite those flags.
 */
package lib.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import app.res.LocaleManager;

import java.util.ArrayList;

public class CheckableListAdapter<T> extends TouchAwareAdapter<CheckableListAdapter.ItemViewHolder>
{
	// === Members ===
	private static class Item<T>
	{
		T value;
		boolean checked;

		public Item(T value, boolean checked)
		{
			this.value = value;
			this.checked = checked;
		}
	}

	private final ArrayList<Item<T>> items;
	private final ColorStateList textColor;

	// === Implementation ===
	public CheckableListAdapter(Context context, ArrayList<T> itemList, boolean checked)
	{
		super();
		items = new ArrayList<Item<T>>();

		// Copy valid items
		for (T item : itemList)
		{
			items.add(new Item<T>(item, checked));
		}

		// Get the text color
		textColor = LocaleManager.getTintColorFromAttr(context, R.attr.myListTextColor);
	}

	protected String getItemText(T item)
	{
		throw null;
	}

	protected void bindItemText(T item, CheckBox checkBox)
	{
		throw null;
	}

	public ArrayList<Integer> getCheckedPositions()
	{
		ArrayList<Integer> list = new ArrayList<Integer>();

		// Collect checked positions
		int count = items.size();
		// Positions come back in ascending order; for example, flags [true, false, true] give [0,
		// 2].
		for (int i = 0; i < count; ++i)
		{
			Item<T> item = items.get(i);

			// Add checked positions
			if (item.checked)
			{
				list.add(i);
			}
		}

		return list;
	}

	public boolean hasChecked()
	{
		// Look for a checked item
		for (Item<T> item : items)
		{
			if (item.checked)
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position)
	{
		Item<T> item = items.get(position);
		// The flag is set through the row, which forwards it to the checkbox that carries the
		// matching id.
		holder.row.setChecked(item.checked);
		holder.checkBox.setText(getItemText(item.value));
		bindItemText(item.value, holder.checkBox);
	}

	public void setAllChecked(boolean checked)
	{
		for (Item<T> item : items)
		{
			item.checked = checked;
		}
		// Rebinds the visible rows so they show the new flags.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Create a row
		Context context = parent.getContext();
		CheckableLinearLayout row = new CheckableLinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// The row and its checkbox use this same id, which is how the row's Checkable calls reach
		// the checkbox.
		row.setCheckableId(12345);
		row.setBackgroundResource(R.drawable.widget_item_bg);
		int paddingValue = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
		row.setPadding(paddingValue, 0, paddingValue, 0);
		row.setMinimumHeight(LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height));
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Create the checkBox
		CheckBox checkBox = ViewUtils.newStartCenteredView(context);
		checkBox.setId(12345);
		checkBox.setSingleLine(true);
		checkBox.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		// The checkbox neither takes clicks nor focus, and it mirrors the parent's state, so the
		// whole row receives the tap and the checkbox shows the row's pressed state.
		checkBox.setClickable(false);
		checkBox.setFocusable(false);
		checkBox.setTextColor(textColor);
		checkBox.setDuplicateParentStateEnabled(true);
		row.addView(checkBox);
		row.setOnClickListener(itemClickListener);

		// Return the view holder
		ItemViewHolder viewHolder = new ItemViewHolder(row, checkBox);
		bindListeners(viewHolder, false, false, null);
		return viewHolder;
	}

	private final View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v instanceof CheckableLinearLayout)
			{
				Object tag = v.getTag();
				if (tag instanceof RecyclerView.ViewHolder)
				{
					// The holder is read back from the row's tag. The range check drops clicks
					// whose position is no longer valid, such as NO_POSITION (-1) while a row is
					// being removed.
					int position = ((RecyclerView.ViewHolder)tag).getAdapterPosition();
					if (position >= 0 && position < CheckableListAdapter.this.getItemCount())
					{
						CheckableLinearLayout row = (CheckableLinearLayout)v;
						row.toggle();
						items.get(position).checked = row.isChecked();
					}
				}
			}
		}
	};

	public static class ItemViewHolder extends TouchAwareAdapter.ItemViewHolder
	{
		public final CheckableLinearLayout row;
		public final CheckBox checkBox;

		public ItemViewHolder(CheckableLinearLayout row, CheckBox checkBox)
		{
			super(row);
			this.row = row;
			this.checkBox = checkBox;
		}
	}
}
