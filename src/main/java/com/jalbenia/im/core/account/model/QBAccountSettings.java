package com.jalbenia.im.core.account.model;

import com.google.b.a.c_2;

/**
 * Filled from the account settings response (see QueryGetAccountSettings). accountId is a boxed
 * Integer, so check it for null before unboxing.
 */
public class QBAccountSettings {
    @c_2(a = "s3_bucket_name")
    private String bucketName;

    @c_2(a = "account_id")
    private Integer accountId;

    @c_2(a = "api_endpoint")
    private String apiEndpoint;

    @c_2(a = "chat_endpoint")
    private String chatEndpoint;

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public String getChatEndpoint() {
        return chatEndpoint;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setChatEndpoint(String chatEndpoint) {
        this.chatEndpoint = chatEndpoint;
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }
}
