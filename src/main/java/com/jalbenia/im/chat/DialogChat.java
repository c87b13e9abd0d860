package com.jalbenia.im.chat;

import com.jalbenia.im.chat.model.QBChatMessage;

/**
 * The chat a dialog sends through: messages, typing notices and read and delivery marks.
 */
public interface DialogChat {

    void sendMessage(QBChatMessage message);

    void sendIsTypingNotification();

    void sendStopTypingNotification();

    void readMessage(QBChatMessage message);

    void deliverMessage(QBChatMessage message);
}
