package com.jalbenia.im.chat.model;

/**
 * Reply to a download or forward request for stored files: code 200 allows the transfer,
 * otherwise message says why not.
 */
public class DownLoadFileEntity {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
