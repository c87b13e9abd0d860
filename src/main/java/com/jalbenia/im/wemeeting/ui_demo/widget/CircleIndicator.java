/*
 * Draws one dot per page of the attached pager and fills the current page's dot. Nothing appears
 * until setViewPager is called. The page count is read live from the pager's adapter on every
 * measure and draw, and a page listener keeps current up to date. Size and spacing are fixed in dp
 * and converted to pixels once, in the constructor.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page; the dot of the current page is filled white,
 * the others are half transparent.
 */
public class CircleIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 4 dp and 10 dp in pixels; at density 2 that is 8 px and 20 px.
     */
    private final float radius;
    private final float gap;
    private ViewPager viewPager;
    private int current;

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 10 * density;
    }

    /** Follows the pager's pages; the pager's own page listeners stay in place. */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Starting from the pager's current page makes the right dot filled before any swipe.
        current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                invalidate();
            }
        });
        // Width depends on the page count, so a new layout pass is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    private int count() {
        // Zero without a pager or adapter, so the view measures to its padding only and draws
        // nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = count();
        // Example: 3 pages at density 2 give 3 × 16 + 2 × 20 = 88 px plus padding; max keeps zero
        // pages from giving a negative gap.
        int width = (int) (n * 2 * radius + Math.max(0, n - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        if (n == 0) {
            return;
        }
        float total = n * 2 * radius + (n - 1) * gap;
        // Centres the row horizontally; x starts at the first dot's centre. With width 200 and
        // total 88: (200 − 88) / 2 + 8 = 64.
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < n; i++) {
            // Alpha 128 of 255 draws the other dots about half transparent.
            paint.setColor(i == current ? Color.WHITE : Color.argb(128, 255, 255, 255));
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + gap;
        }
    }
}
