/*
 * Full-screen transparent overlay that adds itself to the activity's root coordinator layout and
 * hosts one content view in a themed horizontal strip anchored bottom-left. Layout changes of the
 * host's middle and bottom layouts are debounced through a weak handler (message 0, 200 ms) and
 * then converted into margins that move the overlay's bottom edge and the strip's left edge and
 * width. A touch-down outside the strip hides the panel unless outside touches are allowed. show,
 * setVisible and hide toggle visibility and notify registered listeners only when it actually
 * changes. setView swaps the content and resets outside touchability.
 */
package app.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.filesaver.WeakHandler;
import app.log.LogHelper;
import app.res.LocaleManager;
import com.guru.rummy.R;
import lib.ui.widget.ViewUtils;

import java.util.ArrayList;

public class FloatingPanel extends FrameLayout implements
                View.OnLayoutChangeListener, WeakHandler.MessageCallback {

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Holds the content view; its bounds decide what counts as an outside touch.
     */
    private LinearLayout panelContainer;
    private View view;

    private ArrayList<VisibilityListener> listeners;
    private boolean outsideTouchable = false;
    private PhotoEditLayout hostLayouts;

    /**
     * Scratch array reused by each getLocationInWindow call; it is overwritten three times per
     * geometry pass.
     */
    private int[] location = { 0, 0 };
    private WeakHandler handler = new WeakHandler(this);

    /**
     * Places this overlay in the root layout; only bottomMargin is adjusted afterwards.
     */
    private CoordinatorLayout.LayoutParams coordParams;
    /**
     * Places the strip inside the overlay; leftMargin and width follow the middle layout.
     */
    private FrameLayout.LayoutParams frameParams;
    /**
     * Shared by every content view that setView adds.
     */
    private LinearLayout.LayoutParams linearParams;

    public FloatingPanel(Context context, PhotoEditLayout layouts) {
        super(context);

        hostLayouts = layouts;

        setBackgroundColor(Color.TRANSPARENT);
        // Starts hidden until show or setVisible(true).
        setVisibility(GONE);

        panelContainer = new LinearLayout(context);
        panelContainer.setOrientation(LinearLayout.HORIZONTAL);
        panelContainer.setBackground(LocaleManager.getThemedDrawable(context, R.attr.myPopupBackground));

        frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        addView(panelContainer, frameParams);

        // Requires the context to be a BaseActivity; -1 is MATCH_PARENT, so the overlay fills the
        // root layout.
        ViewGroup rootLayout = ((BaseActivity)getContext()).getRootCoordinatorLayout();
        coordParams = new CoordinatorLayout.LayoutParams(-1, -1);
        rootLayout.addView(this, coordParams);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // A move or resize of either layout schedules a geometry update.
        hostLayouts.getMiddleLayout().addOnLayoutChangeListener(this);
        hostLayouts.getBottomLayout().addOnLayoutChangeListener(this);
    }

    /**
     * Coordinates are relative to this overlay, the strip's parent; points exactly on an edge
     * count as inside.
     */
    private boolean isOutsideTouch(int x, int y) {
        return x < panelContainer.getX() ||
                y < panelContainer.getY() ||
                x > panelContainer.getX() + panelContainer.getWidth() ||
                y > panelContainer.getY() + panelContainer.getHeight();
    }

    /**
     * Each listener is called in turn; an exception from one is printed and the rest still run.
     */
    private void notifyVisibility(boolean visible) {
        if(listeners == null) {
            return;
        }

        for(int i = 0, size = listeners.size(); i < size; i++) {
            try {
                listeners.get(i).onVisibilityChanged(visible);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void show() {
        setVisible(true);
    }

    // Keeps the panel aligned above the middle layout, or above the bottom layout when the side panel is shown.
    @Override
    public void handleMessage(WeakHandler h, Message msg) {
        if(h == handler) {
            switch(msg.what) {
                case 0: {
                    // Bails out while detached or while a host layout is missing; the next layout
                    // change retries.
                    View rootLayout = (View)getParent();
                    View middleLayout = hostLayouts.getMiddleLayout();
                    View bottomLayout = hostLayouts.getBottomLayout();

                    if(rootLayout == null || middleLayout == null || bottomLayout == null) {
                        break;
                    }

                    // The root's window position is subtracted from the other positions to get
                    // coordinates relative to the root, which this overlay fills.
                    rootLayout.getLocationInWindow(location);
                    int dx = location[0];
                    int dy = location[1];

                    middleLayout.getLocationInWindow(location);
                    int xLeft = location[0];
                    int yTop = location[1];

                    int left = xLeft - dx;
                    int top = yTop - dy + middleLayout.getHeight();
                    int width = middleLayout.getWidth();

                    bottomLayout.getLocationInWindow(location);
                    // Example: root height 2000 at dy 0, bottom layout at y 1800 with height 200
                    // gives 0; a middle layout at y 100 with height 1500 gives top 1600, so
                    // coordMargin becomes 400 while the side panel is hidden.
                    int bottom = Math.max(rootLayout.getHeight() - (location[1] - dy + bottomLayout.getHeight()), 0);
                    int coordMargin = bottom;

                    if(!hostLayouts.isSidePanelShown()) {
                        coordMargin = Math.max(rootLayout.getHeight() - top, 0);
                    }

                    // Params are reapplied only when a value differs, so unchanged geometry
                    // triggers no new layout request.
                    if(coordParams.bottomMargin != coordMargin) {
                        LogHelper.info(FloatingPanel.class, "PhotoTabFloatingPanel geometry changed #1: bottomMargin=" + coordMargin);
                        coordParams.bottomMargin = coordMargin;
                        setLayoutParams(coordParams);
                    }

                    if(frameParams.leftMargin != left || frameParams.width != width) {
                        LogHelper.info(FloatingPanel.class, "PhotoTabFloatingPanel geometry changed #2: leftMargin=" + left + ",width=" + width);

                        frameParams.leftMargin = left;
                        frameParams.width = width;
                        panelContainer.setLayoutParams(frameParams);
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onLayoutChange(View v,
                               int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A burst of layout changes collapses into one update, 200 ms after the last change.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch(e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Touches inside the strip are consumed so that they do not reach whatever lies
                // beneath.
                if(!isOutsideTouch((int)e.getX(), (int)e.getY())) {
                    return true;
                }

                // An outside tap dismisses the panel and clears its content; when outside touches
                // are allowed, the down event falls through to the default handling below.
                if(!outsideTouchable) {
                    hide();
                    return true;
                }

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL: {
                break;
            }

            default: {
                return super.onTouchEvent(e);
            }
        }

        // While not outside-touchable, the whole gesture is swallowed; otherwise FrameLayout's
        // default handling decides.
        if(!outsideTouchable) {
            return true;
        } else {
            return super.onTouchEvent(e);
        }
    }

    public void setOutsideTouchable(boolean flag) {
        outsideTouchable = flag;
    }

    /**
     * The view is detached from any previous parent before it is added; null just empties the
     * strip. Outside touchability is reset, so callers must set it after setView.
     */
    public void setView(View v) {
        view = v;
        panelContainer.removeAllViews();

        if(view != null) {
            panelContainer.addView(ViewUtils.detachFromParent(view), linearParams);
        }

        outsideTouchable = false;
    }

    public void addListener(VisibilityListener listener) {
        if(listeners == null) {
            listeners = new ArrayList<>();
        }

        listeners.add(listener);
    }

    public boolean isOutsideTouchable() {
        return outsideTouchable;
    }

    /**
     * Resets outside touchability even when visibility is unchanged; returns true and notifies
     * listeners only on a real change.
     */
    public boolean setVisible(boolean flag) {
        outsideTouchable = false;
        int visibility = (flag ? VISIBLE : GONE);

        if(getVisibility() != visibility) {
            setVisibility(visibility);
            notifyVisibility(flag);
            return true;
        }

        return false;
    }

    /**
     * Drops the content first, so the next show needs a fresh setView.
     */
    public boolean hide() {
        setView(null);
        return setVisible(false);
    }
}
