/*
 * List adapter base whose rows all allow swiping unless a subclass overrides
 * getSwipEnableByPosition.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.SwipeMenuListView;

import android.widget.BaseAdapter;

/**
 * Swip ListView Adapter
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {
    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
