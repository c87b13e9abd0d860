package com.jalbenia.im.contacts.model;

/**
 * A reply of the IM server that carries only its code and message.
 */
public class SimpleResponseModel {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
