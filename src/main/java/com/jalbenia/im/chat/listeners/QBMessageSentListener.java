package com.jalbenia.im.chat.listeners;

import com.jalbenia.im.chat.ChatSession2;
import com.jalbenia.im.chat.model.QBChatMessage;

/**
 * Told whether a message sent on a chat session went out or failed.
 */
public interface QBMessageSentListener<T extends ChatSession2> {

    void processMessageSent(T session, QBChatMessage message);

    void processMessageFailed(T session, QBChatMessage message);
}
