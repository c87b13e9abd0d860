/*
 * Holds the chat message of one favorite entry, filled in by WMUserFavoritesDataDeserializer from
 * the "message" field of the JSON.
 */
package com.jalbenia.im.server.user.model;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.google.gson.annotations.SerializedName;

public class WMUserFavoritesData {

    @SerializedName(value = "message")
    private QBChatMessage message;

    public QBChatMessage getMessage() {
        return message;
    }

    public void setMessage(QBChatMessage message) {
        this.message = message;
    }

}
