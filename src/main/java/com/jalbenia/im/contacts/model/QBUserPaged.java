/*
 * Holds users that Gson reads from the "users" array, and getEntity returns a fresh copy of that
 * list.
 */
package com.jalbenia.im.contacts.model;

import com.jalbenia.im.core.model.QBEntityPaged;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBUserPaged extends QBEntityPaged {

    @SerializedName("users")
    ArrayList<QBUser> items;

    public ArrayList<QBUser> getItems() {
        return items;
    }

    public void setItems(ArrayList<QBUser> items) {
        this.items = items;
    }

    @Override
    public ArrayList<QBUser> getEntity() {
        // A new list lets callers change the result without touching items.
        ArrayList<QBUser> list = new ArrayList<>();
        for (Object object : items) {
            list.add((QBUser)object);
        }
        return list;
    }
}
