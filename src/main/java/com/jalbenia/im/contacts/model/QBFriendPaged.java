/*
 * Holds one page of friends read from the JSON array friendSchemas. getEntity hands those users to
 * the paged base class as a fresh list.
 */
package com.jalbenia.im.contacts.model;

import com.jalbenia.im.core.model.QBEntityPaged;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 分页返回
 */

public class QBFriendPaged extends QBEntityPaged {
    @SerializedName("friendSchemas")
    ArrayList<QBUser> items;

    public QBFriendPaged() {
        super();
    }

    public ArrayList<QBUser> getItems() {
        return items;
    }

    public void setItems(ArrayList<QBUser> items) {
        this.items = items;
    }

    @Override
    public ArrayList<QBUser> getEntity() {
        // The users are copied into a new list, so callers may change the result without touching
        // items. A missing friendSchemas array gives an empty list, never null.
        ArrayList<QBUser> results = new ArrayList<>();
        if (null != items) {

            for (QBUser friend : items) {
                results.add(friend);
            }
        }
        return results;
    }
}
