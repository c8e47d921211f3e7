package lib.ui.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid whose span count fits the usable width: max(1, width / itemWidth), recomputed on layout
 * when the width or the item width changed.
 */
public class LAutoFitGridLayoutManager extends GridLayoutManager {
	private int itemWidth;
	private int lastWidth = -1;
	private boolean itemWidthChanged = true;

	public LAutoFitGridLayoutManager(Context context, int itemWidthPx) {
		super(context, 1);
		setItemWidth(itemWidthPx);
	}

	public void setItemWidth(int itemWidthPx) {
		if (itemWidthPx > 0 && itemWidthPx != itemWidth) {
			itemWidth = itemWidthPx;
			itemWidthChanged = true;
			requestLayout();
		}
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int width = getWidth();
		if (itemWidth > 0 && width > 0 && (itemWidthChanged || width != lastWidth)) {
			int usable = width - getPaddingLeft() - getPaddingRight();
			setSpanCount(Math.max(1, usable / itemWidth));
			itemWidthChanged = false;
			lastWidth = width;
		}
		super.onLayoutChildren(recycler, state);
	}
}
