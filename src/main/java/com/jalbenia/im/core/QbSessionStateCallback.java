package com.jalbenia.im.core;

/**
 * Told by a screen's base class once the chat session is usable again after the screen started or
 * was recreated.
 */
public interface QbSessionStateCallback {

    void onSessionCreated(boolean success);
}
