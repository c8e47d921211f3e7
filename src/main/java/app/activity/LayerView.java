/*
 * Shows a movable side panel over the editing screen that lists drawing objects and offers
 * alignment, multi-select, more, pin and close buttons. The constructor builds the panel and
 * attaches the view to the activity's root layout, starting hidden. Layout changes of the host's
 * middle and bottom layouts schedule a debounced geometry pass that positions the panel and sizes
 * its container. Horizontal drags move the panel, and each host state keeps its own drag offset.
 * toggle and hide bind or unbind the adapter and report visibility through the Callback.
 */
package app.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drawing.CardListAdapter;
import app.drawing.LayerEditor;
import app.filesaver.WeakHandler;
import app.log.LogHelper;
import app.res.LocaleManager;
import com.guru.rummy.R;
import base.settings.SettingsStore;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ToolbarLayout;
import lib.ui.widget.ViewUtils;

public class LayerView extends FrameLayout implements View.OnLayoutChangeListener, WeakHandler.MessageCallback {

    /**
     * What code for the debounced geometry pass; onLayoutChange clears any pending one before
     * posting again.
     */
    private static final int MSG_CHECK_GEOMETRY = 0;

    /**
     * Source of the middle and bottom layouts, the photo view and the ready state that picks which
     * offset slot applies.
     */
    private BaseEditPanel host;
    private LayerEditor objectManager;
    private Callback callback;

    private LinearLayout panel;
    /**
     * These params objects are kept and changed in place, then passed to setLayoutParams again so
     * the change takes effect.
     */
    private FrameLayout.LayoutParams panelParams;
    private CoordinatorLayout.LayoutParams containerParams;
    /**
     * Left plus right padding of the panel, added to the adapter's item width to get the panel
     * width everywhere it is computed.
     */
    private int panelPadding;

    // Index 0 is used when the host is ready, index 1 otherwise
    private int[] slotOffsets = {0, 0};
    private boolean[] slotVisible = {true, true};
    /**
     * Scratch array for getLocationInWindow, reused by the geometry pass and beginDrag, so its
     * contents are only valid right after each call.
     */
    private int[] locationBuffer = {0, 0};

    private WeakHandler handler = new WeakHandler(this);

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Scroll state saved by unbindAdapter and restored by bindAdapter, so reopening the panel
     * keeps the list position.
     */
    private Parcelable savedState;

    /**
     * Left margin the geometry pass computed before adding the user's slot offset; drags and
     * clamps work relative to it.
     */
    private int currentLeft;
    private int activeSlot;
    private int minLeft;
    private int maxLeft;
    /**
     * Left position that centers the panel under the middle layout, computed in beginDrag and used
     * by snapToSlot for the visible flag.
     */
    private int anchorOffset;
    private int dragStartX;
    private int dragStartLeft;
    /**
     * Set only in beginDrag, to 4 dp; dragTo skips moves that differ from the current margin by no
     * more than this.
     */
    private int touchSlop;
    private int pagingSlop;

    private boolean rtl;
    private boolean hardwareAccelerated;
    private boolean dragging;
    /**
     * Set when a gesture starts outside the panel or turns vertical, so the rest of that gesture
     * is left to the children.
     */
    private boolean ignoringTouch;

    private float downX, downY, lastX;

    private ImageButton alignButton;
    private ImageButton multiSelectButton;
    private ImageButton moreButton;
    private ImageButton lockButton;
    private ImageButton selectAllButton;
    private ImageButton closeButton;

    public interface Callback {
        void onMoreClick(LayerView layerView);
        void onVisibilityChanged(boolean visible);
        void onLockChanged(boolean locked);
    }

    /**
     * The context must be a BaseActivity, since it is cast to one to reach the root coordinator
     * layout; any other context throws ClassCastException.
     */
    public LayerView(Context context, BaseEditPanel editPanel, Callback cb) {
        super(context);

        host = editPanel;
        objectManager = editPanel.getPhotoView().getObjectManager();
        callback = cb;

        ViewConfiguration conf = ViewConfiguration.get(context);
        pagingSlop = conf.getScaledPagingTouchSlop();

        setBackgroundColor(Color.TRANSPARENT);
        // Starts hidden; toggle is what first shows the panel and binds the adapter.
        setVisibility(GONE);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(LocaleManager.getThemedDrawable(context, R.attr.myPopupBackground));

        panelPadding = panel.getPaddingLeft() + panel.getPaddingRight();

        // Initial width is the adapter's item width plus horizontal padding; the geometry pass
        // recomputes it in the same way.
        panelParams = new FrameLayout.LayoutParams(
                objectManager.getAdapter().getItemWidth(context) + panelPadding,
                ViewGroup.LayoutParams.MATCH_PARENT);
        panelParams.gravity = Gravity.LEFT | Gravity.TOP;
        addView(panel, panelParams);

        BaseActivity activity = (BaseActivity) getContext();
        ViewGroup root = activity.getRootCoordinatorLayout();

        containerParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The view adds itself to the root, filling it, so taps on its transparent area outside
        // the panel reach onTouchEvent and can close it.
        root.addView(this, containerParams);

        layoutManager = new LinearLayoutManager(context);
        recyclerView = ViewUtils.newVerticalRecyclerView(context);
        recyclerView.setBackground(LocaleManager.createStringDrawable(context, null));
        recyclerView.setScrollbarFadingEnabled(false);
        // No item animator, so list changes show at once without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager);

        // Height 0 with weight 1 lets the list take all the panel height left over after the
        // button rows below it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        lp.topMargin = LocaleManager.dpToPx(context, 4);
        lp.bottomMargin = lp.topMargin;
        panel.addView(recyclerView, lp);

        LinearLayout menuPanel = new ToolbarLayout(context);
        menuPanel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(menuPanel);

        // One params object with width 0 and weight 1 is shared by every button, so each row
        // splits its width evenly among its buttons.
        lp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        menuPanel.addView(row);

        alignButton = ViewUtils.newPlainCompatViewH(context);
        alignButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_align_middle));
        // Disabled until updateAlignButton receives a count above one.
        alignButton.setEnabled(false);
        TooltipCompat.setTooltipText(alignButton, LocaleManager.getString2(context, 102));
        alignButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlignMenu();
            }
        });
        row.addView(alignButton, lp);

        multiSelectButton = ViewUtils.newPlainCompatViewH(context);
        multiSelectButton.setImageDrawable(LocaleManager.loadDrawable(context, R.drawable.ic_multiselection));
        multiSelectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter instanceof CardListAdapter) {
                    CardListAdapter cardAdapter = (CardListAdapter) adapter;

                    // Flips the adapter's select mode, then reads it back so the button's selected
                    // state shows what the adapter actually holds.
                    boolean selectMode = !cardAdapter.isSelectMode();
                    cardAdapter.setSelectMode(selectMode);

                    multiSelectButton.setSelected(cardAdapter.isSelectMode());
                }
            }
        });
        row.addView(multiSelectButton, lp);

        selectAllButton = ViewUtils.newPlainCompatViewH(context);
        selectAllButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_select_multi));
        selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter instanceof CardListAdapter) {
                    CardListAdapter cardAdapter = (CardListAdapter) adapter;
                    // The button's state is synced from the adapter after toggleSelectMode rather
                    // than set directly.
                    cardAdapter.toggleSelectMode();

                    multiSelectButton.setSelected(cardAdapter.isSelectMode());
                }
            }
        });
        row.addView(selectAllButton, lp);

        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        menuPanel.addView(row);

        moreButton = ViewUtils.newPlainCompatViewH(context);
        moreButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_more));
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from the callback are printed and swallowed so a failing listener
                // does not break the click.
                try {
                    callback.onMoreClick(LayerView.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        row.addView(moreButton, lp);

        // Pinned state is loaded from settings; while selected, taps outside the panel do not hide
        // it.
        boolean pinned = SettingsStore.getInstance().getBoolean("Object.LayerView.Lock", false);
        lockButton = ViewUtils.newPlainCompatViewH(context);
        lockButton.setSelected(pinned);

        lockButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(getContext(), R.drawable.ic_pin));
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new pinned state is shown on the button and written back under the same
                // settings key, so it lasts across sessions.
                boolean newPinned = !lockButton.isSelected();
                lockButton.setSelected(newPinned);

                SettingsStore.getInstance().putBoolean("Object.LayerView.Lock", newPinned);
            }
        });
        row.addView(lockButton, lp);

        closeButton = ViewUtils.newPlainCompatViewH(context);
        closeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_close));
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        row.addView(closeButton, lp);

        // Listeners are registered last, after every field used by the geometry pass has been set.
        host.getMiddleLayout().addOnLayoutChangeListener(this);
        host.getBottomLayout().addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        // Debounces layout changes: a burst of changes within 200 ms leads to one geometry pass
        // after the last one.
        handler.removeMessages(MSG_CHECK_GEOMETRY);
        handler.sendEmptyMessageDelayed(MSG_CHECK_GEOMETRY, 200);
    }

    @Override
    public void handleMessage(WeakHandler source, Message msg) {
        // Ignores messages from other handlers and other codes.
        if (!(source == handler && msg.what == MSG_CHECK_GEOMETRY)) return;

        View parent = (View) getParent();
        View middle = host.getMiddleLayout();
        View bottom = host.getBottomLayout();
        // Nothing is done while the view is detached or either host layout is missing; the next
        // layout change reschedules the pass.
        if (parent == null || middle == null || bottom == null) return;

        int direction = parent.getLayoutDirection();
        boolean rtl = direction == View.LAYOUT_DIRECTION_RTL;

        int panelWidth = objectManager.getAdapter().getItemWidth(getContext()) + panelPadding;

        // Positions are made relative to the parent by subtracting its window location; mY is the
        // bottom edge of the middle layout.
        parent.getLocationInWindow(locationBuffer);
        int pX = locationBuffer[0], pY = locationBuffer[1];

        middle.getLocationInWindow(locationBuffer);
        int mX = locationBuffer[0] - pX, mY = locationBuffer[1] - pY + middle.getHeight();

        bottom.getLocationInWindow(locationBuffer);
        int bX = locationBuffer[0] - pX, bY = locationBuffer[1] - pY;

        int defaultLeft;
        int newLeft, newBottom;
        int typeIndex;

        // Ready state uses slot 0 and ends the container at the top of the bottom layout;
        // otherwise slot 1 ends it at the bottom of the middle layout.
        if (host.isHostReady()) {
            typeIndex = 0;

            defaultLeft = mX + middle.getWidth() / 2 - panelWidth / 2;

            // In left-to-right layouts the panel's right edge lines up with the bottom layout's
            // right edge, clamped to 0. With bX 0, width 1080 and panel width 300, newLeft is 780.
            if (rtl) newLeft = 0;
            else newLeft = Math.max(bX + bottom.getWidth() - panelWidth, 0);

            // Bottom margin is the distance from that edge to the parent's bottom, never negative.
            newBottom = Math.max(parent.getHeight() - bY, 0);
        } else {
            typeIndex = 1;

            defaultLeft = mX + middle.getWidth() / 2 - panelWidth / 2;

            if (rtl) newLeft = bX;
            else newLeft = Math.max(bX + bottom.getWidth() - panelWidth, 0);

            newBottom = Math.max(parent.getHeight() - mY, 0);
        }

        // Layout params are reapplied only when the margin really changes, to avoid extra layout
        // passes.
        if (containerParams.bottomMargin != newBottom) {
            LogHelper.info(LayerView.class, "LayerView geometry changed #1: bottomMargin=" + newBottom);

            containerParams.bottomMargin = newBottom;
            setLayoutParams(containerParams);
        }

        // Width and left position are recomputed only when the base left or the panel width
        // changed; otherwise the stored margin stays.
        if (panelParams.width != panelWidth || currentLeft != newLeft) {
            LogHelper.info(LayerView.class, "LayerView geometry changed #2: width=" + panelWidth
                    + ",leftMargin=" + newLeft);

            currentLeft = newLeft;

            // The user's drag offset for the current slot is added to the base position.
            int savedLeft = currentLeft + slotOffsets[typeIndex];

            // Keep at least a third of the panel inside the parent
            int minLeft = -(panelWidth * 2 / 3);
            if (savedLeft < minLeft) {
                savedLeft = minLeft;
                // When clamped, the slot offset is rewritten so later passes start from the
                // clamped spot. With panel width 300, minLeft is -200 and maxLeft is parent width
                // minus 100.
                slotOffsets[typeIndex] = minLeft - currentLeft;
            } else {
                int maxLeft = parent.getWidth() - panelWidth / 3;
                if (savedLeft > maxLeft) {
                    savedLeft = maxLeft;
                    slotOffsets[typeIndex] = savedLeft - currentLeft;
                }
            }

            panelParams.width = panelWidth;
            panelParams.leftMargin = savedLeft;
            panel.setLayoutParams(panelParams);
        }

        // The flag is true when the panel's left edge is left of the centered position, reversed
        // for right-to-left layouts.
        boolean visible1 = panelParams.leftMargin < defaultLeft;
        if (rtl) visible1 = !visible1;

        if (slotVisible[typeIndex] != visible1) {
            slotVisible[typeIndex] = visible1;

            // The listener hears about a flag change only while the view is shown; toggle reports
            // the stored flag when it shows the panel.
            if (getVisibility() == VISIBLE) {
                notifyVisibilityChanged(slotVisible[typeIndex]);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // The end of a gesture always clears drag state and lets children handle the event.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            finishDrag();
            return false;
        }

        // After the down event, an active drag takes all events and an ignored gesture passes them
        // on.
        if (action != MotionEvent.ACTION_DOWN) {
            if (dragging) return true;
            if (ignoringTouch) {
                return false;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                float x = ev.getX();
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(ev.getY() - downY);
                // Start dragging only on a mostly horizontal move
                if (dx > pagingSlop && dx * 0.5f > dy) {
                    lastX = x;
                    // Starting from downX makes the drag measure from the touch-down point, so the
                    // move made before the drag began is counted.
                    if (beginDrag(downX)) {
                        dragging = true;
                        ViewParent parent = getParent();
                        if (parent != null) {
                            // Keeps ancestors from taking the gesture while the panel is being
                            // dragged.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    } else {
                        dragging = false;
                        ignoringTouch = true;
                    }
                } else if (dy > pagingSlop) {
                    // A vertical move past the slop gives the gesture to the list for the rest of
                    // its length.
                    ignoringTouch = true;
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                lastX = downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Touches that start outside the panel are never turned into drags.
                ignoringTouch = isOutsidePanel((int) downX, (int) downY);
                break;
            }
        }

        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Down events on a screen edge are not handled here.
        if (action == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragTo(ev.getX());
                    return true;
                } else {
                    return false;
                }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Returns true only when a drag was in progress, so that gesture's end is
                // consumed.
                return finishDrag();

            case MotionEvent.ACTION_DOWN: {
                lastX = downX = ev.getX();
                downY = ev.getY();

                // Only a tap outside the panel hides it, and only when the pin button is not
                // selected; the event is consumed so nothing beneath reacts.
                boolean outside = isOutsidePanel((int) downX, (int) downY) && !lockButton.isSelected();
                if (outside) {
                    hide();
                    return true;
                }

                return false;
            }
        }

        return super.onTouchEvent(ev);
    }

    private void dragTo(float pos) {
        // Target left is the base left plus the slot offset at drag start plus the finger's
        // travel; with base 100, offset -20, start x 50 and x 70, it is 100.
        int newLeft = currentLeft + dragStartLeft + ((int) pos - dragStartX);
        // The slop test uses the unclamped target, so a move just inside the slop is dropped even
        // when clamping would change the position.
        boolean force = Math.abs(panelParams.leftMargin - newLeft) > touchSlop;
        if (newLeft < minLeft)
            newLeft = minLeft;
        else if (newLeft > maxLeft)
            newLeft = maxLeft;
        if (force && newLeft != panelParams.leftMargin) {
            panelParams.leftMargin = newLeft;
            // The new offset is stored for the active slot so later geometry passes keep the
            // dragged position.
            slotOffsets[activeSlot] = newLeft - currentLeft;
            panel.setLayoutParams(panelParams);
        }
    }

    /**
     * Captures what a drag needs from the current layout: direction, slot, clamp bounds, start
     * offset and centered position. It returns false only when the view is detached or the middle
     * layout is missing.
     */
    private boolean beginDrag(float pos) {
        View parent = (View) getParent();
        View menu = host.getMiddleLayout();
        if (parent == null || menu == null) return false;

        int panelWidth = objectManager.getAdapter().getItemWidth(getContext()) + panelPadding;

        int direction = parent.getLayoutDirection();
        rtl = direction == View.LAYOUT_DIRECTION_RTL;
        hardwareAccelerated = host.getPhotoView().isHardwareAccelerated();

        activeSlot = host.isHostReady() ? 0 : 1;
        dragStartX = (int) pos;

        // Same bounds as the geometry pass: with panel width 300, at least 100 pixels stay inside
        // the parent on either side.
        minLeft = -(panelWidth * 2 / 3);
        maxLeft = parent.getWidth() - panelWidth / 3;
        touchSlop = LocaleManager.dpToPx(getContext(), 4);

        dragStartLeft = slotOffsets[activeSlot];

        parent.getLocationInWindow(locationBuffer);
        int pX = locationBuffer[0];
        menu.getLocationInWindow(locationBuffer);
        anchorOffset = locationBuffer[0] - pX + menu.getWidth() / 2 - panelWidth / 2;

        // Without hardware acceleration the photo view is told an interaction has begun;
        // snapToSlot ends it.
        if (!hardwareAccelerated)
            host.getPhotoView().beginInteraction(null);

        return true;
    }

    /**
     * Leaves the panel where the drag left it; it updates the slot's visible flag from the
     * position against the centered anchor and notifies on change.
     */
    private void snapToSlot() {
        boolean visible = panelParams.leftMargin < anchorOffset;
        if (rtl) visible = !visible;

        if (slotVisible[activeSlot] != visible) {
            slotVisible[activeSlot] = visible;
            notifyVisibilityChanged(slotVisible[activeSlot]);
        }

        if (!hardwareAccelerated)
            host.getPhotoView().endInteraction();
    }

    private boolean finishDrag() {
        // Returns whether a drag was in progress and always clears both gesture flags, whatever
        // the outcome.
        boolean dragged = dragging;
        if (dragging) {
            snapToSlot();
        }

        dragging = false;
        ignoringTouch = false;

        return dragged;
    }

    private void bindAdapter() {
        CardListAdapter adapter = objectManager.getAdapter();
        // The adapter refreshes its select mode before the button copies it, so the two agree when
        // the panel opens.
        adapter.updateSelectMode();
        multiSelectButton.setSelected(adapter.isSelectMode());

        recyclerView.setAdapter(adapter);
        adapter.attachToRecyclerView(recyclerView);

        // Scroll state saved by the last unbind is restored after the adapter is attached.
        if (savedState != null) {
            layoutManager.onRestoreInstanceState(savedState);
        }

        // Scrolling into view happens only when exactly one object is selected and the adapter
        // returns a non-negative index.
        if (objectManager.getSelectedCount() == 1) {
            int index = adapter.getReversedIndex();
            if (index >= 0) {
                // Scroll the single selected item into view
                recyclerView.post(new Runnable() {
                    int target = index;

                    @Override
                    public void run() {
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        if (target < firstVisible) {
                            layoutManager.scrollToPositionWithOffset(target, 0);
                        } else if (target > lastVisible) {
                            // Moves down by how far the target lies past the last fully visible
                            // item; with first visible 3, last fully visible 8 and target 10, it
                            // scrolls to 5.
                            layoutManager.scrollToPositionWithOffset(firstVisible + target - layoutManager.findLastCompletelyVisibleItemPosition(), 0);
                        }
                    }
                });
            }
        }
    }

    private void unbindAdapter() {
        // Saving before the adapter is removed keeps the position for the next bindAdapter.
        savedState = layoutManager.onSaveInstanceState();

        recyclerView.setAdapter(null);
    }

    public void selectAll() {
        // Acts only when more than one object is selected, and only when the list currently holds
        // a CardListAdapter.
        if (objectManager.getSelectedCount() > 1) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof CardListAdapter) {
                CardListAdapter cardAdapter = (CardListAdapter) adapter;
                cardAdapter.setSelectMode(true);

                multiSelectButton.setSelected(true);
            }
        }
    }

    /**
     * Hit test against the panel's bounds in this view's coordinates; points on the edge count as
     * inside.
     */
    private boolean isOutsidePanel(int x, int y) {
        return x < panel.getX()
                || y < panel.getY()
                || x > panel.getX() + panel.getWidth()
                || y > panel.getY() + panel.getHeight();
    }

    private void notifyVisibilityChanged(boolean alphaOnly) {
        try {
            callback.onLockChanged(alphaOnly);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when already hidden. Otherwise it saves the scroll state, hides the view and
     * then tells the callback.
     */
    public void hide() {
        if (getVisibility() == VISIBLE) {
            unbindAdapter();
            setVisibility(GONE);

            notifyVisibilityChanged(true);

            try {
                callback.onVisibilityChanged(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Showing sets the view visible before binding, then reports the stored flag of the slot that
     * matches the host's ready state.
     */
    public void toggle() {
        if (getVisibility() == VISIBLE) {
            unbindAdapter();
            setVisibility(GONE);

            notifyVisibilityChanged(true);

            try {
                callback.onVisibilityChanged(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setVisibility(VISIBLE);
            bindAdapter();

            notifyVisibilityChanged(slotVisible[host.isHostReady() ? 0 : 1]);

            try {
                callback.onVisibilityChanged(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Align works on several objects, so the button is enabled only for counts above one; the
     * checks skip calls that would change nothing.
     */
    public void updateAlignButton(int selectedCount) {
        if (selectedCount > 1) {
            if (!alignButton.isEnabled()) {
                alignButton.setEnabled(true);
            }
        } else {
            if (alignButton.isEnabled()) {
                alignButton.setEnabled(false);
            }
        }
    }

    private void showAlignMenu() {
        Context context = getContext();

        OverflowPopup menu = new OverflowPopup(context);

        // Item ids 0 to 5 equal their array indexes, which the click listener uses to pick an
        // entry from methods, so the two orders must match.
        OverflowPopup.MenuItem2[] items = new OverflowPopup.MenuItem2[6];
        String text;
        Drawable icon;

        text = LocaleManager.getString2(context, 103);
        icon = LocaleManager.loadDrawable(context, R.drawable.ic_align_left);
        LocaleManager.setIntrinsicBounds(icon);
        items[0] = new OverflowPopup.MenuItem2(0, text, icon);

        text = LocaleManager.getString2(context, 104);
        icon = LocaleManager.loadDrawable(context, R.drawable.ic_align_center);
        LocaleManager.setIntrinsicBounds(icon);
        items[1] = new OverflowPopup.MenuItem2(1, text, icon);

        text = LocaleManager.getString2(context, 105);
        icon = LocaleManager.loadDrawable(context, R.drawable.ic_align_right);
        LocaleManager.setIntrinsicBounds(icon);
        items[2] = new OverflowPopup.MenuItem2(2, text, icon);

        text = LocaleManager.getString2(context, 106);
        icon = LocaleManager.loadDrawable(context, R.drawable.ic_align_top);
        LocaleManager.setIntrinsicBounds(icon);
        items[3] = new OverflowPopup.MenuItem2(3, text, icon);

        text = LocaleManager.getString2(context, 107);
        icon = LocaleManager.loadDrawable(context, R.drawable.ic_align_middle);
        LocaleManager.setIntrinsicBounds(icon);
        items[4] = new OverflowPopup.MenuItem2(4, text, icon);

        text = LocaleManager.getString2(context, 108);
        icon = LocaleManager.loadDrawable(context, R.drawable.ic_align_bottom);
        LocaleManager.setIntrinsicBounds(icon);
        items[5] = new OverflowPopup.MenuItem2(5, text, icon);

        // Character codes of 'L', 'C', 'R', 'T', 'M' and 'B'
        final int[] methods = new int[] {
                76, 67, 82,
                84, 77, 66,
        };
        menu.showList(items, new OverflowPopup.ItemClickListener() {
            @Override
            public void onItemClick(OverflowPopup popup, int index) {
                // The chosen code is passed to the photo view, which aligns the objects.
                host.getPhotoView().alignObjects(methods[index]);
            }
        });
        // The popup opens under the align button.
        menu.showBelow(alignButton);
    }
}
