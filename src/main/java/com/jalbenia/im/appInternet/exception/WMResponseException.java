package com.jalbenia.im.appInternet.exception;

/**
 * An app-server error: the code and message from the reply body, or the HTTP status when the body
 * has none.
 */
public class WMResponseException extends Exception {

    private final int errorCode;

    public WMResponseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + getMessage();
    }
}
