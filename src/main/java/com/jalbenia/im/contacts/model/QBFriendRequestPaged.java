/*
 * Holds one page of friend requests read from the JSON array friendRequests. getEntity exposes
 * them to the paged base class, while getItems returns the stored list itself.
 */
package com.jalbenia.im.contacts.model;

import com.jalbenia.im.core.model.QBEntityPaged;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 分页返回
 */

public class QBFriendRequestPaged extends QBEntityPaged {
    @SerializedName("friendRequests")
    ArrayList<QBFriendsRequest> items;

    public QBFriendRequestPaged() {
        super();
    }

    public ArrayList<QBFriendsRequest> getItems() {
        return items;
    }

    public void setItems(ArrayList<QBFriendsRequest> items) {
        this.items = items;
    }

    @Override
    public ArrayList<QBFriendsRequest> getEntity() {
        // A new list is built on each call, so changing it leaves items intact. When the JSON had
        // no friendRequests the result is empty rather than null.
        ArrayList<QBFriendsRequest> results = new ArrayList<>();
        if (null != items) {

            for (QBFriendsRequest friend : items) {
                results.add(friend);
            }
        }
        return results;
    }
}
