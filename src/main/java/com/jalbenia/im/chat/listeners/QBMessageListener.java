package com.jalbenia.im.chat.listeners;

import com.jalbenia.im.chat.ChatSession2;
import com.jalbenia.im.chat.model.QBChatMessage;

/**
 * Receives the messages, and the messages that came back as errors, of a chat session.
 */
public interface QBMessageListener<T extends ChatSession2> {

    void processMessage(T session, QBChatMessage message);

    void processError(T session, QBChatMessage message);
}
