/*
 * No-op listener for ChatSession2: processMessage and processError both return at once, ignoring
 * the session and message they receive.
 */
package com.jalbenia.im.chat.listeners;

import com.jalbenia.im.chat.ChatSession2;
import com.jalbenia.im.chat.model.QBChatMessage;

public class QBMessageListenerImpl implements QBMessageListener<ChatSession2> {
    @Override
    public void processMessage(ChatSession2 session, QBChatMessage chatMessage) {

    }

    @Override
    public void processError(ChatSession2 session, QBChatMessage exc) {

    }
}
