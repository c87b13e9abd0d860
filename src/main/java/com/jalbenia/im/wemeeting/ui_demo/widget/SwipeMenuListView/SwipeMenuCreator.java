package com.jalbenia.im.wemeeting.ui_demo.widget.SwipeMenuListView;

/**
 * Interface definition for a callback to be invoked to create a menu for each
 * item.
 */
public interface SwipeMenuCreator {
    /**
     * Fills the passed menu in place; nothing is returned.
     */
    void create(SwipeMenu menu);
}
