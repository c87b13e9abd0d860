package com.jalbenia.im.server.auth.model;

/**
 * The reply to a session renewal: the app token to keep using.
 */
public class RenewSessionResponseModel extends SimpleResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
