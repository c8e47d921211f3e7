/*
 * Horizontal strip of equal-width buttons. The first tabCount labels are main tabs that can be
 * selected; any labels after them are extra tabs that only fire onTabReselected when clicked. A
 * selection change, from a click, setSelectedItem or a bound LPageLayout, updates the buttons'
 * selected states and notifies the registered listeners in order. draw paints three bars from
 * bounds that updateIndicator recomputes after each layout and each setScrollPosition: a thick bar
 * under the scroll position, a thin line under the main tabs and a thin line under the extras.
 * When a page layout is bound, page scrolling drives the indicator and tab clicks drive the page.
 */
package lib.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import app.res.LocaleManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LTabBar extends LinearLayout
{
	private Context context;
	private int tabCount = 0;
	private int extraCount = 0;

	private String[] labels;
	private Button[] tabButtons;
	private ArrayList<OnTabSelectedListener> tabSelectedListeners;
	private PageLayoutTabListener pageLayoutListener;
	private PageChangeForwarder pageListener;

	private int selectedItem = 0;

	private boolean enabled = true;

	private LPageLayout pageLayout = null;

	// Used when scrolling
	private int scrollPosition = -1;

	// Indicators
	private int selectedLeft = -1;
	private int selectedRight = -1;
	private int primaryLeft = -1;
	private int primaryRight = -1;
	private int extraLeft = -1;
	private int extraRight = -1;

	// Style
	private int indicatorHeight;
	private int dividerHeight;
	private int indicatorColor;
	private int dividerColor;

	private Paint paint;

	private float positionOffset;


	/**
	 * Finds the clicked button's index by identity, defaulting to 0 if none matches. Clicking the
	 * main tab that is already selected does nothing. An extra tab leaves selectedItem unchanged
	 * and is reported by its index among the extras. For example, with 3 main tabs a click on
	 * button 4 reports position 1.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int newItem = 0;
			for (int i = 0; i < tabButtons.length; i++)
			{
				if (tabButtons[i] == v)
					newItem = i;
			}
			if (selectedItem != newItem)
			{
				if (newItem < tabCount)
				{
					selectedItem = newItem;
					// Without a page layout, move the indicator directly
					if (pageLayout == null)
						setScrollPosition(selectedItem, 0);

					if (tabButtons != null)
					{
						for (int i = 0; i < tabCount; i++)
							tabButtons[i].setSelected((i == selectedItem));
					}

					if (tabSelectedListeners != null)
					{
						// Notify listeners
						for (final OnTabSelectedListener listener : tabSelectedListeners)
						{
							try
							{
								// A listener's exception is printed and swallowed, so the
								// remaining listeners are still notified.
								listener.onTabSelected(newItem, labels[selectedItem]);
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				} else
				{
					// Extra elements
					if (tabSelectedListeners != null)
					{
						for (final OnTabSelectedListener listener : tabSelectedListeners)
						{
							try
							{
								listener.onTabReselected(newItem - tabCount, labels[newItem]);
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
	};

	public LTabBar(Context context)
	{
		super(context);
		initView(context);
	}

	public LTabBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	@Override
	public void draw(Canvas canvas)
	{
		// The bars are drawn after the children so they sit on top of the buttons at the bottom
		// edge.
		super.draw(canvas);

		final int left = selectedLeft;
		final int right = selectedRight;
		final int height = getHeight();
		// A bar is skipped while its left edge is negative or its width is not positive, so the -1
		// bounds mean nothing is drawn.
		if (left >= 0 && right > left)
		{
			paint.setColor(indicatorColor);
			canvas.drawRect(left, height - indicatorHeight, right, height, paint);
		}
		final int pleft = primaryLeft;
		final int pright = primaryRight;
		if (pleft >= 0 && pright > pleft)
		{
			paint.setColor(indicatorColor);
			canvas.drawRect(pleft, height - dividerHeight, pright, height, paint);
		}
		final int eleft = extraLeft;
		final int eright = extraRight;
		if (eleft >= 0 && eright > eleft)
		{
			// The extras line differs from the main-tab line only in color; both are dividerHeight
			// tall.
			paint.setColor(dividerColor);
			canvas.drawRect(eleft, height - dividerHeight, eright, height, paint);
		}
	}

	public int getSelectedItem()
	{
		return selectedItem;
	}

	public int getTabCount()
	{
		return tabCount;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// Child positions are only known after layout, so the bounds are recomputed here; before
		// that, children have zero width and the selected bar stays at -1.
		updateIndicator();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// The field mirrors the value last pushed to the buttons, so repeated calls with the same
		// value leave them untouched.
		if (this.enabled == enabled)
			return;

		this.enabled = enabled;

		if (tabButtons != null)
		{
			for (int i = 0; i < tabButtons.length; i++)
				tabButtons[i].setEnabled(this.enabled);
		}
	}

	/**
	 * Follows the same steps as a main-tab click, including listener notification, so a bound
	 * PageLayoutTabListener also moves the page.
	 */
	public void setSelectedItem(int newItem)
	{
		// Clamps to the range [0, tabCount - 1].
		newItem = Math.max(0, Math.min(newItem, tabCount - 1));
		// After clamping, with 4 tabs an input of 7 becomes 3 and -2 becomes 0.
		if (selectedItem == newItem)
			return;

		selectedItem = newItem;

		// Without a page layout, move the indicator directly
		if (pageLayout == null)
			setScrollPosition(selectedItem, 0);

		if (tabButtons != null)
		{
			for (int i = 0; i < tabButtons.length; i++)
				tabButtons[i].setSelected((i == selectedItem));
		}

		if (tabSelectedListeners != null)
		{
			// Notify listeners
			for (final OnTabSelectedListener listener : tabSelectedListeners)
			{
				try
				{
					listener.onTabSelected(newItem, labels[selectedItem]);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	public void setupWithPageLayout(LPageLayout pageLayout)
	{
		// Tab-driven page changes jump without smooth scrolling, because false is passed through
		// as PageLayoutTabListener's smoothScroll.
		bindPageLayout(pageLayout, false);
	}

	public void removeOnTabSelectedListener(OnTabSelectedListener listener)
	{
		if (tabSelectedListeners != null)
			tabSelectedListeners.remove(listener);
	}

	/**
	 * Shared by both constructors. A ViewGroup is flagged as not drawing by default, and draw is
	 * then skipped, so setWillNotDraw(false) is what lets the indicator bars appear.
	 */
	private void initView(Context context)
	{
		this.context = context;

		setOrientation(LinearLayout.HORIZONTAL);
		setMinimumHeight(LocaleManager.dpToPx(context, 48));
		setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setPadding(0, 0, 0, 0);
		setWillNotDraw(false);

		// The selected bar is four times as tall as the two thin lines; both heights are sized
		// through LocaleManager.dpToPx.
		indicatorHeight = LocaleManager.dpToPx(context, 4);
		dividerHeight = LocaleManager.dpToPx(context, 1);

		indicatorColor = LocaleManager.getDialogStyleFromAttr(context, R.attr.colorAccent);
		dividerColor = LocaleManager.getColorCompat(context, R.color.common_mask_high);

		paint = new Paint();
	}

	/**
	 * Replaces all children with one button per label, main and extra alike, each with weight 1 so
	 * they split the width equally. The click listener depends on tabButtons indices matching
	 * label indices.
	 */
	private void rebuildTabButtons()
	{
		removeAllViews();
		final Context context = this.context;

		// Inactive tabs use the primary text color at half opacity
		final int textColorBase = LocaleManager.getDialogStyleFromAttr(context, android.R.attr.textColorPrimary);
		// Keeps the RGB and forces the alpha to 0x80; for example, 0xFF212121 becomes 0x80212121.
		final int textColorSecond = (textColorBase & 0x00FFFFFF) | 0x80000000;

		// ColorStateList uses the first matching row. Selected or pressed enabled buttons get the
		// full color, other enabled buttons the faded one, and the empty last row catches disabled
		// buttons.
		final int[][] states = new int[][]{
				new int[]{android.R.attr.state_enabled, android.R.attr.state_selected},
				new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
				new int[]{android.R.attr.state_enabled},
				new int[]{},
		};

		final int[] colors = new int[]{
				textColorBase,
				textColorBase,
				textColorSecond,
				textColorSecond,
		};
		final ColorStateList csl = new ColorStateList(states, colors);

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		tabButtons = new Button[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			final String label = labels[i];
			final Button subBtn = ViewUtils.newCompatFrameView(context);
			tabButtons[i] = subBtn;
			subBtn.setSingleLine(true);
			subBtn.setAllCaps(true);

			subBtn.setText(label);
			subBtn.setPadding(0, subBtn.getPaddingTop(), 0, subBtn.getPaddingBottom());
			subBtn.setTextColor(csl);
			subBtn.setBackgroundResource(R.drawable.widget_item_bg);

			subBtn.setOnClickListener(tabClickListener);
			subBtn.setSelected(i == selectedItem);
			subBtn.setEnabled(enabled);
			addView(subBtn, params);
		}
	}

	public void setTabLabels(String[] mainTabs, int firstItem)
	{
		setTabLabelsWithExtras(mainTabs, null, firstItem);
	}

	/**
	 * Labels are stored main tabs first, then extras, so index tabCount is the first extra. A null
	 * extraTabs gives extraCount 0, and the loop never reads it. An out-of-range firstItem falls
	 * back to 0 (for example 5 with 3 main tabs), and listeners are not notified of this initial
	 * selection.
	 */
	public void setTabLabelsWithExtras(String[] mainTabs, String[] extraTabs, int firstItem)
	{
		tabCount = mainTabs.length;
		extraCount = (extraTabs == null ? 0 : extraTabs.length);
		labels = new String[tabCount + extraCount];
		for (int i = 0; i < labels.length; i++)
			labels[i] = (i >= tabCount ? extraTabs[i - tabCount] : mainTabs[i]);

		selectedItem = (firstItem < 0 || firstItem >= tabCount) ? 0 : firstItem;

		// The indicator is positioned before the buttons are rebuilt, so it only becomes visible
		// once the next layout gives the new children a width.
		if (pageLayout == null)
			setScrollPosition(selectedItem, 0);

		rebuildTabButtons();
	}

	public void addOnTabSelectedListener(OnTabSelectedListener tabSelectedListener)
	{
		if (tabSelectedListeners == null)
			tabSelectedListeners = new ArrayList<>();
		tabSelectedListeners.add(tabSelectedListener);
	}

	/**
	 * position is a child index, and positionOffset is the fraction, from 0 to 1, of the way
	 * toward the next child.
	 */
	public void setScrollPosition(int position, float positionOffset)
	{
		scrollPosition = position;
		this.positionOffset = positionOffset;
		updateIndicator();
	}

	/**
	 * The main and extra lines each span from the smallest left edge to the largest right edge
	 * within their group. They are computed only when every labeled child exists.
	 */
	private void updateIndicator()
	{
		final View selectedTitle = getChildAt(scrollPosition);
		int left = -1;
		int right = -1;

		// getChildAt returns null for out-of-range indices such as the initial -1, and an
		// unmeasured child has zero width; either case leaves the selected bar at -1.
		if (selectedTitle != null && selectedTitle.getWidth() > 0)
		{
			left = selectedTitle.getLeft();
			right = selectedTitle.getRight();

			// Interpolates linearly toward the next child. For example, child 1 at 100..200, child
			// 2 at 200..300 and an offset of 0.25 give 125..225. The last child ignores the
			// offset.
			if (positionOffset > 0f && scrollPosition < getChildCount() - 1)
			{
				final View nextTitle = getChildAt(scrollPosition + 1);
				left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
				right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
			}
		}

		int pleft = -1, pright = -1;
		int eleft = -1, eright = -1;

		final int limit = tabCount + extraCount;
		if (getChildCount() >= limit)
		{
			for (int i = 0; i < limit; i++)
			{
				final View titleView = getChildAt(i);
				int l = titleView.getLeft();
				int r = titleView.getRight();
				// Edges are swapped if reversed, so the min/max span logic below sees ordered
				// values.
				if (l > r)
				{
					int t = l;
					l = r;
					r = t;
				}

				if (i < tabCount)
				{
					if (pleft < 0 || l < pleft)
						pleft = l;
					if (r > pright)
						pright = r;
				} else
				{
					if (eleft < 0 || l < eleft)
						eleft = l;

					if (r > eright)
						eright = r;
				}
			}
		}

		setIndicatorBounds(left, right, pleft, pright, eleft, eright);
	}

	/**
	 * A redraw is requested only when some bound actually changed, and it is scheduled for the
	 * next animation frame, so repeated layouts or scroll callbacks with equal values cost
	 * nothing.
	 */
	private void setIndicatorBounds(int left, int right, int pleft, int pright, int eleft, int eright)
	{
		if (left != this.selectedLeft || right != this.selectedRight
				|| pleft != this.primaryLeft || pright != this.primaryRight
				|| eleft != this.extraLeft || eright != this.extraRight)
		{
			this.selectedLeft = left;
			this.selectedRight = right;

			this.primaryLeft = pleft;
			this.primaryRight = pright;

			this.extraLeft = eleft;
			this.extraRight = eright;

			androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * Detaches the listeners of any previous binding before attaching new ones, so rebinding never
	 * stacks duplicates. The forwarder is reused and its scroll state reset. Passing null unbinds,
	 * after which selection moves the indicator directly.
	 */
	public void bindPageLayout(LPageLayout pageLayout, boolean autoRefresh)
	{
		// Clean up
		if (this.pageLayout != null && pageListener != null)
			this.pageLayout.removeOnPageChangeListener(pageListener);
		if (pageLayoutListener != null)
		{
			removeOnTabSelectedListener(pageLayoutListener);
			pageLayoutListener = null;
		}

		if (pageLayout != null)
		{
			// Update the new view pager
			this.pageLayout = pageLayout;

			// Add the scroll listener
			if (pageListener == null)
				pageListener = new PageChangeForwarder(this);
			pageListener.reset();
			this.pageLayout.addOnPageChangeListener(pageListener);

			// Add the tab selected listener
			pageLayoutListener = new PageLayoutTabListener(this.pageLayout, autoRefresh);
			addOnTabSelectedListener(pageLayoutListener);

			// Moves the page to the current tab without animation so both start in sync. The
			// resulting onPageSelected sees an equal position and changes nothing.
			this.pageLayout.setCurrentItem(selectedItem, false);
		} else
			this.pageLayout = null;
	}

	/**
	 * A {@link LPageLayout.PageChangeListener} class which contains a weak reference to a
	 * LTabBar instance. This class can be used to chain
	 * {@link LPageLayout.PageChangeListener} events through to LTabBar.
	 */
	public static class PageChangeForwarder implements LPageLayout.PageChangeListener
	{
		/**
		 * The weak reference keeps the page layout's listener from holding the tab bar reachable.
		 * Callbacks that arrive after the tab bar is collected are ignored.
		 */
		private final WeakReference<LTabBar> tabBarRef;
		private int previousState;
		private int scrollState;

		public PageChangeForwarder(LTabBar tabBar)
		{
			tabBarRef = new WeakReference<>(tabBar);
		}

		@Override
		public void onPageScrollStateChanged(final int state)
		{
			// Keeps the last two scroll states.
			previousState = scrollState;
			scrollState = state;
		}

		@Override
		public void onPageSelected(final int position)
		{
			final LTabBar tabBar = tabBarRef.get();
			// Only main-tab positions that differ from the current selection are applied. The
			// equality check also ends the round trip when a tab click moved the page.
			if (tabBar != null && tabBar.getSelectedItem() != position && position < tabBar.getTabCount())
			{
				final boolean updateIndicator = scrollState == 0
						|| (scrollState == 2
						&& previousState == 0);
				tabBar.setSelectedItem(position);
			}
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
		{
			final LTabBar tabBar = tabBarRef.get();
			if (tabBar != null)
			{
				final boolean updateText = scrollState != 2
						|| previousState == 1;
				final boolean updateIndicator = !(scrollState == 2
						&& previousState == 0);
				// Every scroll callback moves the indicator, whatever the scroll state.
				tabBar.setScrollPosition(position, positionOffset);
			}
		}

		void reset()
		{
			// Clears state left from a previously bound page layout.
			previousState = scrollState = 0;
		}
	}

	/**
	 * A {@link OnTabSelectedListener} class which contains the necessary calls back to the provided
	 * {@link LPageLayout} so that the page position is kept in sync with the selected tab.
	 */
	public static class PageLayoutTabListener implements OnTabSelectedListener
	{
		private final LPageLayout pageLayout;
		private final boolean smoothScroll;

		public PageLayoutTabListener(LPageLayout pageLayout, boolean smoothScroll)
		{
			this.pageLayout = pageLayout;
			this.smoothScroll = smoothScroll;
		}

		@Override
		public void onTabSelected(int position, String label)
		{
			// Only main tabs reach this method, so position is always a valid page index for the
			// tab bar's own selection.
			pageLayout.setCurrentItem(position, smoothScroll);
		}

		/**
		 * Clicks on extra tabs never change the page.
		 */
		@Override
		public void onTabReselected(int position, String label)
		{
		}
	}

	/**
	 * Listener for tab click events.
	 */
	public interface OnTabSelectedListener
	{
		/**
		 * Called when a main tab enters the selected state.
		 *
		 * @param position The position which was selected
		 * @param label    The label of the selected tab
		 */
		void onTabSelected(int position, String label);

		/**
		 * Called when an extra tab is clicked.
		 *
		 * @param position The position of the clicked tab among the extra tabs
		 * @param label    The label of the clicked tab
		 */
		void onTabReselected(int position, String label);
	}
}
