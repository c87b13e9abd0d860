/*
 * Models a sign-in reply: the inherited code and message, plus a nested data object with the
 * signed-in user, the app token and the IM token. The class only carries values and has no
 * setters.
 */
package com.jalbenia.im.server.auth.model;

import com.jalbenia.im.contacts.model.QBUser;

/**
 * The reply to a sign-in: the user and the two session tokens.
 */
public class SignInResponseModel extends SimpleResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private QBUser userInfo;
        private String token;
        private String paasToken;

        public QBUser getUserInfo() {
            return userInfo;
        }

        public String getToken() {
            return token;
        }

        public String getPaasToken() {
            return paasToken;
        }
    }
}
