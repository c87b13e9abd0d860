package com.jalbenia.im.chat.utils;

import com.jalbenia.im.chat.model.QBChatMessage;

import java.util.Comparator;

/**
 * Orders the messages of a merged forward by the time they were sent, oldest first.
 */
public class MergeMessageComparator implements Comparator<QBChatMessage> {

    @Override
    public int compare(QBChatMessage m1, QBChatMessage m2) {
        long d1 = m1.getDateSent();
        long d2 = m2.getDateSent();
        return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
    }
}
