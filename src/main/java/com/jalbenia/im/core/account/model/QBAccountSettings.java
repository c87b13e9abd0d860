/*
 * Gson model of the account-settings response. Each field is filled from the JSON key named in its
 * SerializedName annotation. The API and chat endpoints can be overwritten after parsing.
 */
package com.jalbenia.im.core.account.model;

import com.google.gson.annotations.SerializedName;

public class QBAccountSettings {
    @SerializedName("s3_bucket_name")
    private String bucketName;

    /**
     * Boxed Integer, so a response without this key leaves it null rather than 0.
     */
    @SerializedName("account_id")
    private Integer accountId;

    @SerializedName("api_endpoint")
    private String apiEndpoint;

    @SerializedName("chat_endpoint")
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
