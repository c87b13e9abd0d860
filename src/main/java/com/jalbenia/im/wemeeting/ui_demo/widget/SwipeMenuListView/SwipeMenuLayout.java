/*
 * Builds one list row from two children: the adapter's content view at the row's full width, and a
 * horizontal strip of menu buttons placed just past its right edge. The buttons are uncovered only
 * by scrolling this group sideways, so getScrollX() is the whole open or closed state. swipeBy
 * moves it with the finger, settle and the smooth methods animate it through the OverScroller, and
 * computeScroll applies each animation frame.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.SwipeMenuListView;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

/**
 * One row of a SwipeMenuListView: the adapter's row view with the menu buttons lying to its right.
 * Swiping scrolls the row to the left to uncover the buttons.
 */
class SwipeMenuLayout extends ViewGroup {

    interface OnMenuClickListener {
        void onMenuClick(SwipeMenuLayout layout, SwipeMenu menu, int index);
    }

    private View contentView;
    /**
     * Holds one cell per menu item, in item order; onMeasure gives it exactly getMenuWidth()
     * pixels.
     */
    private final LinearLayout menuView;
    private final SwipeMenu menu;
    private final OverScroller scroller;
    /**
     * Adapter position this row was last bound to; it is read back on a button tap so the click is
     * reported for the right row.
     */
    private int position;
    private boolean swipEnable = true;

    SwipeMenuLayout(View contentView, SwipeMenu menu, final OnMenuClickListener listener) {
        super(contentView.getContext());
        this.contentView = contentView;
        this.menu = menu;
        Context context = contentView.getContext();
        scroller = new OverScroller(context);
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        // Each item becomes a centered vertical cell with an optional icon above an optional
        // title; an item with neither shows only its background.
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            final int index = i;
            SwipeMenuItem item = menu.getMenuItems().get(i);
            LinearLayout itemView = new LinearLayout(context);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackgroundDrawable(item.getBackground());
            if (item.getIcon() != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(item.getIcon());
                itemView.addView(iconView);
            }
            if (item.getTitle() != null) {
                TextView titleView = new TextView(context);
                titleView.setText(item.getTitle());
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(item.getTitleColor());
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                itemView.addView(titleView);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps count only while some of the menu shows, so a button cannot fire while
                    // the row is closed.
                    if (listener != null && isOpen()) {
                        listener.onMenuClick(SwipeMenuLayout.this, SwipeMenuLayout.this.menu, index);
                    }
                }
            });
            menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
        addView(contentView);
        addView(menuView);
    }

    View getContentView() {
        return contentView;
    }

    void setContentView(View view) {
        // Skips the swap when the adapter gave back the same recycled view; otherwise the new view
        // goes to index 0, ahead of the menu strip.
        if (view != contentView) {
            removeView(contentView);
            contentView = view;
            addView(contentView, 0);
        }
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    boolean isSwipEnable() {
        return swipEnable;
    }

    void setSwipEnable(boolean swipEnable) {
        this.swipEnable = swipEnable;
    }

    /**
     * Summed again on each call; items 90 and 120 wide give 210, which is also the largest scroll
     * offset.
     */
    int getMenuWidth() {
        int width = 0;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            width += item.getWidth();
        }
        return width;
    }

    boolean isOpen() {
        return getScrollX() > 0;
    }

    /**
     * Follows the finger: dx > 0 uncovers more of the menu.
     */
    void swipeBy(int dx) {
        // Clamped to 0..menu width: with a 210 menu at offset 200, dx = 30 gives 210; at offset
        // 10, dx = -30 gives 0.
        int x = Math.max(0, Math.min(getMenuWidth(), getScrollX() + dx));
        scrollTo(x, 0);
    }

    /**
     * After the finger lifts: open when more than half of the menu shows, else close.
     */
    void settle() {
        // Integer half: with a 210 menu, an offset of 106 opens and 105 closes.
        if (getScrollX() > getMenuWidth() / 2) {
            smoothOpenMenu();
        } else {
            smoothCloseMenu();
        }
    }

    void smoothOpenMenu() {
        // Animates over 250 ms only the remaining distance, e.g. from offset 80 of 210 it scrolls
        // 130 more.
        scroller.startScroll(getScrollX(), 0, getMenuWidth() - getScrollX(), 0, 250);
        postInvalidateOnAnimation();
    }

    void smoothCloseMenu() {
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 250);
        postInvalidateOnAnimation();
    }

    void closeMenu() {
        // Stops a running animation first, so a later computeScroll frame cannot move a recycled
        // row off 0.
        scroller.abortAnimation();
        scrollTo(0, 0);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutParams lp = contentView.getLayoutParams();
        // A positive fixed height in the content's layout params is kept exactly; otherwise the
        // content picks its own height, which becomes the row height.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        contentView.layout(0, 0, width, height);
        // The strip starts at x = width, so it shows only as the row scrolls left, by at most its
        // width.
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
    }
}
