package com.jalbenia.im.server.auth.model;

import com.jalbenia.im.contacts.model.QBUser;

/**
 * The reply to a registration: the new user, the two session tokens and whether someone invited
 * this phone.
 */
public class RegisterResponseModel extends SimpleResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private QBUser userInfo;
        private String token;
        private String paaStoken;
        private boolean hasInviter;

        public QBUser getUserInfo() {
            return userInfo;
        }

        public String getToken() {
            return token;
        }

        public String getPaaStoken() {
            return paaStoken;
        }

        public boolean isHasInviter() {
            return hasInviter;
        }
    }
}
