package com.jalbenia.im.chat.listeners;

import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

/**
 * Follows one outgoing message: queued, acknowledged by the server, refused, or its file upload
 * failed.
 */
public interface MessageSendListener {

    void onSending(String msgType, QBChatMessage message, String dialogId);

    /**
     * @param oldId the id the message had before the server gave it its own
     */
    void onSendSuccess(String oldId, String msgType, QBChatMessage message, String dialogId);

    /**
     * @param error the server's error reply, or null when no reply came in time
     */
    void onSendFailure(JSONObject error, QBChatMessage message, String dialogId);

    void onFileFailure(QBChatMessage message, String dialogId);
}
