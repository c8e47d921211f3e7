package lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Swipeable page container: every child added (in code or from XML) becomes a page, in order.
 * All pages stay attached, so their state survives page changes. Without an exact height the
 * layout wraps the tallest page, each page measured by its own layout height.
 */
public class LPageLayout extends ViewPager {

	/**
	 * Page events: onPageScrolled(position, offset, offsetPixels), onPageSelected(position) and
	 * onPageScrollStateChanged(0 idle / 1 dragging / 2 settling).
	 */
	public interface PageChangeListener extends ViewPager.OnPageChangeListener {
	}

	private final ArrayList<View> pages = new ArrayList<>();
	private boolean attaching = false;

	private final PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pages.get(position);
			if (page.getParent() == null) {
				attaching = true;
				try {
					container.addView(page);
				} finally {
					attaching = false;
				}
			}
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are kept attached (the offscreen limit covers them all).
		}

		@Override
		public int getItemPosition(Object object) {
			int index = pages.indexOf(object);
			return index >= 0 ? index : POSITION_NONE;
		}
	};

	public LPageLayout(Context context) {
		super(context);
		setAdapter(adapter);
	}

	public LPageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (attaching || adapter == null || (params instanceof ViewPager.LayoutParams && ((ViewPager.LayoutParams) params).isDecor)) {
			super.addView(child, index, params);
			return;
		}
		// A new page
		if (index < 0 || index > pages.size()) {
			pages.add(child);
		} else {
			pages.add(index, child);
		}
		// Attached at once, so views inside an inflated page can be found by id before the first
		// layout; instantiateItem then finds it attached.
		attaching = true;
		try {
			super.addView(child, -1, params);
		} finally {
			attaching = false;
		}
		setOffscreenPageLimit(Math.max(1, pages.size()));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removing a page view (e.g. ViewUtils.detachFromParent) also drops the page.
	 */
	@Override
	public void removeView(View view) {
		super.removeView(view);
		if (pages.remove(view)) {
			setOffscreenPageLimit(Math.max(1, pages.size()));
			adapter.notifyDataSetChanged();
		}
	}

	/** ViewPager's own params would drop the height a page is added with; it is kept for onMeasure. */
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		ViewGroup.LayoutParams lp = super.generateLayoutParams(p);
		lp.height = p.height;
		return lp;
	}

	public int getPageCount() {
		return pages.size();
	}

	public View getPageAt(int index) {
		return pages.get(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
			int height = 0;
			for (View page : pages) {
				if (page.getVisibility() == GONE) {
					continue;
				}
				page.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), page.getLayoutParams().height));
				height = Math.max(height, page.getMeasuredHeight());
			}
			height = Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
