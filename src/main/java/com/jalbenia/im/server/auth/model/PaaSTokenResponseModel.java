package com.jalbenia.im.server.auth.model;

/**
 * The reply that hands out a fresh IM token.
 */
public class PaaSTokenResponseModel extends SimpleResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String paasToken;

        public String getPaasToken() {
            return paasToken;
        }
    }
}
