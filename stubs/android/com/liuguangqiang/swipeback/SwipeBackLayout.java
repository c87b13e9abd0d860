// Stand-in for the SwipeBack library (com.liuguangqiang.swipeback, not served by any registry): a layout that lets the
// user drag its content away from the drag edge and finishes its activity when the drag is completed.
package com.liuguangqiang.swipeback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds the screen content. A drag that starts at the drag edge moves the content with the finger;
 * releasing it beyond a quarter of the size (or with a fling) slides it out and finishes the
 * activity, otherwise it slides back. The listener hears the position as fractions of the
 * position the content reaches when the swipe completes (anchor, exactly 1 only then) and of the
 * screen size.
 */
public class SwipeBackLayout extends FrameLayout {

    /** The side the drag has to start from. */
    public enum DragEdge {
        LEFT, TOP, RIGHT, BOTTOM
    }

    /** Hears the content position while it is dragged or animated. */
    public interface SwipeBackListener {
        void onViewPositionChanged(float fractionAnchor, float fractionScreen);
    }

    private static final float FINISH_FRACTION = 0.25f;
    private static final int EDGE_SIZE_DP = 24;

    private DragEdge dragEdge = DragEdge.LEFT;
    private SwipeBackListener swipeBackListener;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int edgeSize;

    private boolean dragging;
    private boolean edgeTouched;
    private float downX;
    private float downY;
    private float offset;
    private VelocityTracker velocityTracker;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        edgeSize = (int) (EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
        this.swipeBackListener = listener;
    }

    private boolean horizontal() {
        return dragEdge == DragEdge.LEFT || dragEdge == DragEdge.RIGHT;
    }

    /** Width or height, whichever the drag runs along. */
    private int dragRange() {
        return horizontal() ? getWidth() : getHeight();
    }

    /** Distance of the point from the drag edge. */
    private float distanceFromEdge(float x, float y) {
        switch (dragEdge) {
            case RIGHT:
                return getWidth() - x;
            case TOP:
                return y;
            case BOTTOM:
                return getHeight() - y;
            default:
                return x;
        }
    }

    /** The drag distance away from the edge (positive = towards finishing). */
    private float dragDistance(float x, float y) {
        switch (dragEdge) {
            case RIGHT:
                return downX - x;
            case TOP:
                return y - downY;
            case BOTTOM:
                return downY - y;
            default:
                return x - downX;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                edgeTouched = distanceFromEdge(downX, downY) <= edgeSize;
                break;
            case MotionEvent.ACTION_MOVE:
                if (edgeTouched && !dragging) {
                    float along = dragDistance(ev.getX(), ev.getY());
                    float across = horizontal() ? Math.abs(ev.getY() - downY) : Math.abs(ev.getX() - downX);
                    if (along > touchSlop && along > across) {
                        dragging = true;
                    }
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                edgeTouched = distanceFromEdge(downX, downY) <= edgeSize;
                return edgeTouched;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && edgeTouched && dragDistance(ev.getX(), ev.getY()) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    moveTo(Math.max(0, Math.min(dragRange(), dragDistance(ev.getX(), ev.getY()))));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = horizontal() ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                    if (dragEdge == DragEdge.RIGHT || dragEdge == DragEdge.BOTTOM) {
                        velocity = -velocity;
                    }
                    boolean finish = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (offset > dragRange() * FINISH_FRACTION || velocity > minFlingVelocity);
                    settle(finish);
                }
                dragging = false;
                edgeTouched = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }

    /** Moves the content to the given distance from its rest position and tells the listener. */
    private void moveTo(float distance) {
        offset = distance;
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content != null) {
            switch (dragEdge) {
                case RIGHT:
                    content.setTranslationX(-distance);
                    break;
                case TOP:
                    content.setTranslationY(distance);
                    break;
                case BOTTOM:
                    content.setTranslationY(-distance);
                    break;
                default:
                    content.setTranslationX(distance);
                    break;
            }
        }
        if (swipeBackListener != null) {
            int range = dragRange();
            int screen = horizontal() ? getResources().getDisplayMetrics().widthPixels
                    : getResources().getDisplayMetrics().heightPixels;
            float fractionAnchor = range == 0 ? 0 : Math.min(1f, distance / range);
            float fractionScreen = screen == 0 ? 0 : Math.min(1f, distance / screen);
            swipeBackListener.onViewPositionChanged(fractionAnchor, fractionScreen);
        }
    }

    /** Slides the content out (and finishes the activity) or back to rest. */
    private void settle(final boolean finish) {
        float target = finish ? dragRange() : 0;
        ValueAnimator animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (finish && getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }
            }
        });
        animator.start();
    }
}
