package com.jalbenia.im.server.auth.model;

import com.jalbenia.im.contacts.model.QBUser;

/**
 * A reply that carries one user's profile under "user".
 */
public class UserInfoResponseModel extends SimpleResponseModel {

    private QBUser user;

    public QBUser getUser() {
        return user;
    }
}
