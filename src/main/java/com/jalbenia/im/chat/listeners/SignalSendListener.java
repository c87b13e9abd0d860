package com.jalbenia.im.chat.listeners;

/**
 * Told when a call signal could not be sent.
 */
public interface SignalSendListener {

    void onSendFailure();
}
