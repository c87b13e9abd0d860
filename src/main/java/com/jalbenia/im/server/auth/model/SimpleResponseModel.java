package com.jalbenia.im.server.auth.model;

/**
 * A reply that carries only the code and message of the app server's envelope.
 */
public class SimpleResponseModel {

    protected int code;
    protected String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
