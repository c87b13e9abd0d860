package com.jalbenia.im.chat.model;

/**
 * Reply to an avatar upload: {"data":"<url of the stored image>"}.
 */
public class PostFileEntity {

    private String data;

    public String getData() {
        return data;
    }
}
