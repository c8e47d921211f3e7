/*
 * Feeds the browser ListView from an array snapshot of FileItem rows. Each row is drawn as a
 * single-line TextView, and rows whose item is not enabled are both greyed out and made
 * unclickable.
 */
package app.activity.filebrowser;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.guru.rummy.R;

import java.util.ArrayList;

import app.res.LocaleManager;
import lib.ui.widget.RecyclingAdapter;
import lib.ui.widget.ViewUtils;

public class FileListAdapter extends RecyclingAdapter {
	
	/**
	 * Starts empty, so getCount() returns 0 until setItems is first called.
	 */
	private FileItem[] items = new FileItem[0];
	
	
	// Set the items to be displayed
	
	public void setItems(ArrayList<FileItem> itemList){
		// Copies the list into an array, so later changes to the caller's list, such as the next
		// load clearing entries, leave the shown rows alone until setItems runs again.
		items = itemList.toArray(new FileItem[itemList.size()]);
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount(){
		return items.length;
	}
	
	@Override
	public Object getItem(int position){
		return items[position];
	}
	
	@Override
	public long getItemId(int position){
		// The item id is simply its position in the current array.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view;
		
		// A row view is built only when the ListView has no recycled view to offer; recycled views
		// are assumed to be TextViews made by this branch.
		if (convertView == null){
			Context context = parent.getContext();
			TextView textView = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
			textView.setSingleLine(true);
			// Ellipsizing in the middle keeps both the start of a long name and its extension
			// visible.
			textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			ViewUtils.setTextSizeRes(textView, R.dimen.file_browser_row_text);
			textView.setBackgroundResource(R.drawable.widget_item_bg);
			int pad = LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_padding_horizontal_small);
			textView.setPadding(pad, pad, pad, pad);
			textView.setMinimumHeight(LocaleManager.getDimensionSize(context, R.dimen.widget_list_item_height));
			view = textView;
		} else {
			view = (TextView) convertView;
		}
		
		FileItem item = (FileItem) getItem(position);
		TextView textView = (TextView)view;
		textView.setText(item.displayName);
		textView.setEnabled(item.enabled);
		return view;
	}
	
	@Override
	public boolean isEnabled(int position){
		// ListView does not deliver clicks for positions reported as disabled here, so disabled
		// rows never reach onItemClick.
		return items[position].enabled;
	}
	
}
