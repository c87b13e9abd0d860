/*
 * Forwards each incoming chat event to the chat screen by packing its dialog id, event name,
 * payload, message and sender into a ChatMessageTask and running it on the activity's UI thread.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.chat.listeners.MessageListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import org.json.JSONObject;

class ChatMessageListener implements MessageListener {
    final ChatActivity chatActivity;

    ChatMessageListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public void onMessage(String senderId, String eventName, QBChatMessage  message, String dialogId, JSONObject sendMessage) {
        chatActivity.runOnUiThread(new ChatMessageTask(this, dialogId, eventName, sendMessage, message, senderId));
    }
}
