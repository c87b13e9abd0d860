/*
 * Holds one page of chat history, with Gson filling items from the response's messages array.
 */
package com.jalbenia.im.dialog.model;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.model.QBEntityLimited;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QBHistoryDialogMessagesWrapLimited extends QBEntityLimited {

    @SerializedName("messages")
    private ArrayList<QBChatMessage> items;

    public ArrayList<QBChatMessage> getItems() {
        return items;
    }

    public void setItems(ArrayList<QBChatMessage> items) {
        this.items = items;
    }

    /**
     * Exposes that same message list through the shared QBEntityLimited accessor, so it is null
     * until Gson or setItems assigns it.
     */
    @Override
    public ArrayList<QBChatMessage> getEntity() {
        return items;
    }
}
