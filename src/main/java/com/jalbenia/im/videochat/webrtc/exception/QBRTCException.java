package com.jalbenia.im.videochat.webrtc.exception;

/**
 * A failure of the call machinery (media or peer connection).
 */
public class QBRTCException extends Exception {

    public QBRTCException(String message) {
        super(message);
    }
}
