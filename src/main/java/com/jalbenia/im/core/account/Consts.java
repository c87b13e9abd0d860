/*
 * Constants for the account-settings request: its endpoint and the header name that carries the
 * account key.
 */
package com.jalbenia.im.core.account;

public class Consts {
    public static final String SETTINGS_ENDPOINT ="https://api.quickblox.com/account_settings.json";
    public static final String ACCOUNT_KEY = "QB-Account-Key";
}
