package com.jalbenia.im.chat.model;

import java.io.Serializable;

/**
 * A file attached to a message, reachable at its URL.
 */
public class QBAttachment implements Serializable {

    private String url;

    public QBAttachment() {
    }

    public QBAttachment(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
