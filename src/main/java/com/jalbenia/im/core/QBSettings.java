/*
 * A process-wide settings holder. getInstance creates the one instance lazily, init stores the
 * application context and the credentials, and the setters fill in the domains, account key,
 * version and log level. checkInit tests only the context, so it passes once init has run even if
 * every domain is still null.
 */
package com.jalbenia.im.core;

import android.content.Context;

/**
 * The SDK's settings: the application's credentials, the three server addresses (IM API, app
 * server, chat socket; each a base URL such as http://host:port) and the log level.
 */
public class QBSettings {

    private static final String CHAT_DEFAULT_RESOURCE = "android";

    private static QBSettings instance;

    private Context context;
    private String applicationId;
    private String authKey;
    private String authSecret;
    private String accountKey;
    private String serverApiDomain;
    private String demoApiDomain;
    private String chatServerDomain;
    private String versionName;
    /**
     * Logging stays off until setLogLevel is called.
     */
    private LogLevel logLevel = LogLevel.NOTHING;

    /**
     * Synchronized so that two threads asking at the same moment cannot each create an instance.
     */
    public static synchronized QBSettings getInstance() {
        if (instance == null) {
            instance = new QBSettings();
        }
        return instance;
    }

    public void init(Context context, String applicationId, String authKey, String authSecret) {
        // The singleton keeps the application's context rather than the one passed in, so a screen
        // handed to init is not held for the life of the process.
        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
        this.authKey = authKey;
        this.authSecret = authSecret;
    }

    /**
     * Throws IllegalStateException until init has been called.
     */
    public void checkInit() {
        // Only the context is checked; the credentials given to init may still be null.
        if (context == null) {
            throw new IllegalStateException("QBSettings.init() has not been called");
        }
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getServerApiDomain() {
        return serverApiDomain;
    }

    public void setServerApiDomain(String serverApiDomain) {
        this.serverApiDomain = serverApiDomain;
    }

    public String getDemoApiDomain() {
        return demoApiDomain;
    }

    public void setDemoApiDomain(String demoApiDomain) {
        this.demoApiDomain = demoApiDomain;
    }

    public void setChatServerDomain(String chatServerDomain) {
        this.chatServerDomain = chatServerDomain;
    }

    /**
     * Returns exactly the value given to setChatServerDomain, with nothing added to it.
     */
    public String getChatEndpoint() {
        return chatServerDomain;
    }

    public String getChatDefaultResource() {
        return CHAT_DEFAULT_RESOURCE;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
