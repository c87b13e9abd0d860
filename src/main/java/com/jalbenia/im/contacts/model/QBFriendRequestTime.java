package com.jalbenia.im.contacts.model;

/**
 * Reply to an answer on a friend request: message on success, error when the request could not
 * be answered.
 */
public class QBFriendRequestTime {

    private String message;
    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
