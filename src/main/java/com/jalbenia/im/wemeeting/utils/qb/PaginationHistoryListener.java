package com.jalbenia.im.wemeeting.utils.qb;

/**
 * Told by a message list when it reaches its oldest row, to load an older page.
 */
public interface PaginationHistoryListener {

    void downloadMore();
}
