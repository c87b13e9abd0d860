package com.jalbenia.im.videochat.webrtc.exception;

/**
 * A signal could not be delivered (no socket, or the server refused it).
 */
public class QBRTCSignalException extends QBRTCException {

    public QBRTCSignalException(String message) {
        super(message);
    }
}
