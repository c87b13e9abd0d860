package com.jalbenia.im.chat;

/**
 * The chat session a message, sent notice or typing notice arrived on; listeners receive it
 * first and QBChatDialog's listeners replace it with the dialog id.
 */
public interface ChatSession2 {
}
