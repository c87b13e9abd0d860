package com.jalbenia.im.core;

import com.jalbenia.im.core.utils.SharedPrefsHelper;

/**
 * Holds the session's two tokens: the app-server token and the IM (PaaS) token. One instance
 * serves the whole process and is made on first use, with the app token that TokenUtils stored.
 */
public class BaseService {

    private static BaseService baseService;

    private String token;
    private String paaSToken;

    protected BaseService() {
    }

    public static synchronized BaseService createBaseService() {
        if (baseService == null) {
            baseService = new BaseService();
            baseService.token = (String) SharedPrefsHelper.getInstance().get("appServer_token");
        }
        return baseService;
    }

    public static BaseService getBaseService() {
        return createBaseService();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPaaSToken() {
        return paaSToken;
    }

    public void setPaaSToken(String paaSToken) {
        this.paaSToken = paaSToken;
    }
}
