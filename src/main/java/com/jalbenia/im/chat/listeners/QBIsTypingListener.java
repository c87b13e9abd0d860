package com.jalbenia.im.chat.listeners;

import com.jalbenia.im.chat.ChatSession2;

/**
 * Told when a participant of a chat session starts or stops typing.
 */
public interface QBIsTypingListener<T extends ChatSession2> {

    void processUserIsTyping(T session, Integer senderId);

    void processUserStopTyping(T session, Integer senderId);
}
