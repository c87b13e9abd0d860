/*
 * Holds one page of dialogs, which Gson reads from a response's dialogs array.
 */
package com.jalbenia.im.dialog.model;

import com.jalbenia.im.core.model.QBEntityLimited;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBDialogsLimited extends QBEntityLimited {

    @SerializedName("dialogs")
    private ArrayList<QBChatDialog> items;

    public ArrayList<QBChatDialog> getItems() {
        return items;
    }

    public void setItems(ArrayList<QBChatDialog> items) {
        this.items = items;
    }

    /**
     * Returns the same list as getItems, so generic callers of QBEntityLimited receive the
     * dialogs.
     */
    @Override
    public ArrayList<QBChatDialog> getEntity() {
        return items;
    }
}
