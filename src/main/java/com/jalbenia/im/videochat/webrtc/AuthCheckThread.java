/*
 * Thread subclass holding the socket listener that creates and starts it.
 */
package com.jalbenia.im.videochat.webrtc;

class AuthCheckThread extends Thread {
    final CallSocketListener listener;

    AuthCheckThread(CallSocketListener listener) {
        super();
        this.listener = listener;
    }
}
