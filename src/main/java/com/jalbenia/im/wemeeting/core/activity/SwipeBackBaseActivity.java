package com.jalbenia.im.wemeeting.core.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * A BaseActivity whose content sits in a SwipeBackLayout: a swipe from the drag edge (left by
 * default) closes the screen. Subclasses hear the swipe through onViewPositionChanged; a
 * fractionAnchor of 1 means the swipe completed and the activity is finishing.
 */
public abstract class SwipeBackBaseActivity extends BaseActivity implements SwipeBackLayout.SwipeBackListener {

    private SwipeBackLayout swipeBackLayout;

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrap(view));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        super.setContentView(wrap(view));
    }

    private View wrap(View content) {
        swipeBackLayout = new SwipeBackLayout(this);
        swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        swipeBackLayout.setOnSwipeBackListener(this);
        swipeBackLayout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return swipeBackLayout;
    }

    public void setDragEdge(SwipeBackLayout.DragEdge dragEdge) {
        swipeBackLayout.setDragEdge(dragEdge);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
    }
}
