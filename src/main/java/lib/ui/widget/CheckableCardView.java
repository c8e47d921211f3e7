/*
 * Builds a card as a FrameLayout that holds a vertical content column with views overlaid in its
 * corners, and implements Checkable by showing or hiding a check mark in the top-end corner.
 * Callers fill the column with createTitleView, createImageView, addContentView or addImageView,
 * and may pin a header at the top-start and a footer at the top-end. setChecked keeps the mark's
 * visibility, the footer's position and the title's selected state in step. It then refreshes the
 * drawable state so that state_checked backgrounds follow.
 */
package lib.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import app.res.LocaleManager;

/**
 * Card like layout that can display/host an image view.
 */
public class CheckableCardView extends FrameLayout implements Checkable
{
	/**
	 * Current checked state; it drives both the check mark and the extra drawable state.
	 */
	private boolean checked;
	private LinearLayout contentLayout;
	private ImageView checkMark;
	private TextView titleView;
	private int padding;
	private ColorStateList textColor;
	/**
	 * Vertical room the visible check mark takes: its height plus padding above and below.
	 * setFooterView uses it to push the footer down while the card is checked.
	 */
	private int checkMarkSpace;
	private View headerView;
	private View footerView;
	private LayoutParams uncheckedFooterParams;
	private LayoutParams checkedFooterParams;

	public CheckableCardView(Context context)
	{
		super(context);
		checked = false;
		initViews(context);
	}

	private void initViews(Context context)
	{
		// One dp in pixels, reused as the inset of the content column and as the margin of every
		// corner view.
		padding = LocaleManager.dpToPx(context, 1);
		textColor = LocaleManager.getTintColorFromAttr(context, R.attr.myListTextColor);

		// Create the content layout
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setPadding(padding, padding, padding, padding);
		// The column is added first, so views added to the frame later draw on top of it.
		addView(contentLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Add the checkMark
		checkMark = ViewUtils.newPlainCompatViewI(context);
		Drawable checkMarkDrawable = LocaleManager.loadDrawable(context, R.drawable.ic_checked_mark);
		checkMark.setImageDrawable(checkMarkDrawable);
		checkMark.setPadding(padding, padding, padding, padding);
		checkMark.setVisibility(GONE);
		// Falls back to 32dp when the drawable is missing. For example, a 48px-tall drawable with
		// 2px padding gives checkMarkSpace = 48 + 2 * 2 = 52.
		int checkMarkSize = checkMarkDrawable != null ? checkMarkDrawable.getIntrinsicHeight() : LocaleManager.dpToPx(context, 32);
		checkMarkSpace = checkMarkSize + 2 * padding;
		LayoutParams params = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.END;
		params.topMargin = padding;
		params.setMarginEnd(padding);
		addView(checkMark, params);
	}

	// === Declaring the state ===
	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// Asks for one extra slot so that mergeDrawableStates has room to append state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
		{
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	// === Checkable interface ===
	private final static int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void setChecked(boolean aChecked)
	{
		if (checked != aChecked)
		{
			// Update state
			checked = aChecked;

			// Update the check mark visibility
			final int newVisibility = checked ? VISIBLE : GONE;
			// The footer's layout params are swapped only when the mark's visibility actually
			// changes.
			if (checkMark.getVisibility() != newVisibility)
			{
				checkMark.setVisibility(newVisibility);

				// Update the footer layout params (if in use)
				if (footerView != null)
				{
					// The checked params add checkMarkSpace to the top margin, so the footer sits
					// under the mark instead of overlapping it.
					footerView.setLayoutParams(checked ? checkedFooterParams : uncheckedFooterParams);
				}
			}

			// Update the title view selection state
			if (titleView != null)
			{
				titleView.setSelected(checked);
			}

			// Update the resources
			refreshDrawableState();
		}
	}

	@Override
	public void toggle()
	{
		setChecked(!checked);
	}

	/**
	 * Appends a single-line, middle-ellipsized title to the column and stores it, so setChecked
	 * can copy the checked state into its selected state. Clicks and focus are left to the card,
	 * and only the most recently created title is tracked.
	 */
	public TextView createTitleView()
	{
		Context context = getContext();
		TextView view = ViewUtils.newGravityTextView(context, 1);
		view.setSingleLine(true);
		view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		view.setClickable(false);
		view.setFocusable(false);
		view.setTextColor(textColor);

		// Add the title view
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int margin = LocaleManager.dpToPx(context, 2);
		params.setMargins(margin, margin, margin, margin);
		contentLayout.addView(view, params);
		titleView = view;
		return view;
	}

	/**
	 * The header is placed over the frame at top-start, mirroring the check mark at top-end,
	 * rather than in the column. Each call adds another view.
	 */
	public void setHeaderView(View aView)
	{
		headerView = aView;
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.START;
		params.topMargin = padding;
		params.setMarginStart(padding);
		addView(headerView, params);
	}

	public ImageView createImageView()
	{
		ImageView imageView = ViewUtils.newPlainCompatViewI(getContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Zero height with weight 1 lets the image fill whatever height the title and other
		// wrap-content children leave.
		contentLayout.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		return imageView;
	}

	/**
	 * Adds a view to the content column below the earlier ones. An image takes the height left by
	 * the other children, as addImageView does; other views wrap their content.
	 */
	public View addContentView(View view)
	{
		if (view instanceof ImageView)
			contentLayout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		else
			contentLayout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return view;
	}

	public ImageView addImageView(ImageView imageView)
	{
		contentLayout.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		return imageView;
	}

	/**
	 * The footer starts in the check mark's corner. setChecked later swaps between the two params
	 * objects built here, so the footer only follows the check state once this has run.
	 */
	public void setFooterView(View aView)
	{
		footerView = aView;

		// Setup the unchecked footer item params
		uncheckedFooterParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		uncheckedFooterParams.gravity = Gravity.TOP | Gravity.END;
		uncheckedFooterParams.topMargin = padding;
		uncheckedFooterParams.setMarginEnd(padding);

		// Add view using unchecked params
		addView(footerView, uncheckedFooterParams);

		// Setup checked params, placed below the check mark
		checkedFooterParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		checkedFooterParams.gravity = Gravity.TOP | Gravity.END;
		checkedFooterParams.topMargin = padding + checkMarkSpace;
		checkedFooterParams.setMarginEnd(padding);
	}
}
