package com.jalbenia.im.chat.listeners;

import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Receives every item the server pushes on the chat socket.
 */
public interface MessageListener {

    /**
     * @param senderId the sender's user id ("system" or "kurento" for server items)
     * @param msgType  the item's msgType
     * @param message  the parsed message for chat types, null for notices and signalling
     * @param dialogId the dialog the item belongs to, when it names one
     * @param data     the whole item as it arrived
     */
    void onMessage(String senderId, String msgType, QBChatMessage message, String dialogId, JSONObject data);
}
