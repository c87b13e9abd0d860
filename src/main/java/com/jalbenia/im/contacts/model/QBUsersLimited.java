/*
 * Holds users that Gson reads from the "data" array; getEntity returns that same list, not a copy.
 */
package com.jalbenia.im.contacts.model;

import com.jalbenia.im.core.model.QBEntityLimited;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBUsersLimited extends QBEntityLimited {

    @SerializedName("data")
    private ArrayList<QBUser> items;

    public ArrayList<QBUser> getItems() {
        return items;
    }

    public void setItems(ArrayList<QBUser> items) {
        this.items = items;
    }

    @Override
    public ArrayList<QBUser> getEntity() {
        // Null when the response had no data key.
        return items;
    }
}
