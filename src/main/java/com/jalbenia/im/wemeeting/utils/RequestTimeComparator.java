/*
 * Sorts friend requests by getUpdateTimeX, larger values first.
 */
package com.jalbenia.im.wemeeting.utils;

import com.jalbenia.im.contacts.model.QBFriendsRequest;

import java.util.Comparator;

/**
 * Orders friend requests newest first (by their last update time).
 */
public class RequestTimeComparator implements Comparator<QBFriendsRequest.FriendRequestDatasBean> {

    @Override
    public int compare(QBFriendsRequest.FriendRequestDatasBean r1, QBFriendsRequest.FriendRequestDatasBean r2) {
        long t1 = r1.getUpdateTimeX();
        long t2 = r2.getUpdateTimeX();
        // Reversed on purpose: t1=5, t2=9 returns 1, placing r2 first; explicit comparison avoids
        // subtracting longs into an int.
        return t1 < t2 ? 1 : (t1 == t2 ? 0 : -1);
    }
}
