/*
 * Wraps the caller's adapter so every row is a SwipeMenuLayout, and turns sideways drags on a row
 * into swipes of that row's menu. A touch down records the start point, finds the row under it and
 * closes other open rows. Once a move passes the touch slop and is more horizontal than vertical,
 * the list takes the gesture, feeds each move's distance to the row and lets the row settle on
 * release. Button taps come back through the adapter wrapper, which reports the row position and
 * may then close the menu.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.SwipeMenuListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows can be swiped to the left to show menu buttons (e.g. "删除"). The buttons
 * come from the SwipeMenuCreator; a tap on one is reported to the OnMenuItemClickListener with the
 * row position and the button index.
 */
public class SwipeMenuListView extends ListView {

    /**
     * @return false to close the menu after the click, true to keep it open
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Read only when a row is first built, so a recycled row keeps the menu it was created with.
     */
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private final int touchSlop;
    /**
     * Start X of the gesture; during a swipe it moves to the last X, so each step applies only the
     * new distance.
     */
    private float downX;
    private float downY;
    /**
     * True from the move that starts a swipe until the up or cancel that settles it.
     */
    private boolean swiping;
    /**
     * Row under the touch down, or null when the down hit no SwipeMenuLayout; no swipe starts
     * while it is null.
     */
    private SwipeMenuLayout touchLayout;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null is passed through unwrapped; any other adapter is wrapped, so getAdapter() returns
        // the wrapper.
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
    }

    private SwipeMenuLayout findLayout(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        // The position is turned into a child index by subtracting the first visible position,
        // since children hold only the visible rows.
        View child = getChildAt(position - getFirstVisiblePosition());
        // Header and footer views are not SwipeMenuLayouts and give null.
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    private void closeOthers(SwipeMenuLayout keep) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Rows that are closed, or are the touched row, stay as they are; a null keep closes
            // every open row.
            if (child instanceof SwipeMenuLayout && child != keep && ((SwipeMenuLayout) child).isOpen()) {
                ((SwipeMenuLayout) child).smoothCloseMenu();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down is recorded here as well as in onTouchEvent, because when a child
                // consumes the down the list's onTouchEvent never sees it.
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                touchLayout = findLayout(downX, downY);
                closeOthers(touchLayout);
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the rest of the gesture from the child, which gets a
                // cancel; later events go to onTouchEvent.
                if (canSwipe(ev)) {
                    swiping = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean canSwipe(MotionEvent ev) {
        // Measured from the down point: with a slop of 16, dx = 20 and dy = 5 swipes, while dx =
        // 20 and dy = 25 leaves the gesture to vertical scrolling.
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        return touchLayout != null && touchLayout.isSwipEnable()
                && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                touchLayout = findLayout(downX, downY);
                closeOthers(touchLayout);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && canSwipe(ev)) {
                    swiping = true;
                    // The list stops its own press/scroll handling once the row takes over.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    // The copy keeps the event's coordinates and time with only the action
                    // changed, and is recycled once the list has handled it.
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // downX minus the current X is positive for a leftward drag, which uncovers
                    // more menu: moving from 300 to 280 swipes by 20, and downX becomes 280.
                    touchLayout.swipeBy((int) (downX - ev.getX()));
                    downX = ev.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a swipe settles the row and consumes the release; other releases go on to
                // the list, e.g. for item clicks.
                if (swiping) {
                    swiping = false;
                    touchLayout.settle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Wraps each row of the caller's adapter in a SwipeMenuLayout with its menu.
     */
    private class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuLayout.OnMenuClickListener {

        /**
         * The caller's adapter; every ListAdapter call is forwarded to it, so counts, view types
         * and observers match the caller's.
         */
        private final ListAdapter mAdapter;

        SwipeMenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            // A recycled row is closed before rebinding, and the caller's adapter gets its
            // previous content view to reuse.
            if (convertView instanceof SwipeMenuLayout) {
                layout = (SwipeMenuLayout) convertView;
                layout.closeMenu();
                layout.setContentView(mAdapter.getView(position, layout.getContentView(), parent));
            } else {
                View contentView = mAdapter.getView(position, null, parent);
                // Each new row gets its own menu; with no creator the menu has no items and the
                // swipe uncovers nothing.
                SwipeMenu menu = new SwipeMenu(getContext());
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(contentView, menu, this);
            }
            layout.setPosition(position);
            // Adapters that are not BaseSwipListAdapter allow swiping on every row; that class
            // decides per position.
            layout.setSwipEnable(!(mAdapter instanceof BaseSwipListAdapter)
                    || ((BaseSwipListAdapter) mAdapter).getSwipEnableByPosition(position));
            return layout;
        }

        @Override
        public void onMenuClick(SwipeMenuLayout layout, SwipeMenu menu, int index) {
            // With no listener, the menu closes after every tap.
            boolean keepOpen = false;
            if (mOnMenuItemClickListener != null) {
                keepOpen = mOnMenuItemClickListener.onMenuItemClick(layout.getPosition(), menu, index);
            }
            if (!keepOpen) {
                layout.smoothCloseMenu();
            }
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
