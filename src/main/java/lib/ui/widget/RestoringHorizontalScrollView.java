/*
 * Keeps the horizontal scroll offset across detaching and reattaching, but only for right-to-left
 * layouts. On detach it records getScrollX; after the next layout pass it puts that offset back
 * once.
 */
package lib.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

public class RestoringHorizontalScrollView extends HorizontalScrollView {
    private boolean restoreScroll;
    private int scrollPosition;

    public RestoringHorizontalScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            restoreScroll = true;
            scrollPosition = getScrollX();
        } else {
            // In left-to-right layouts the flag is cleared, so no old offset is reapplied.
            restoreScroll = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout so the saved offset is applied last. The flag is then cleared,
        // so later layouts scroll normally.
        if (restoreScroll) {
            restoreScroll = false;
            setScrollX(scrollPosition);
        }
    }
}
