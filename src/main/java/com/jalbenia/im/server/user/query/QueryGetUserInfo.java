/*
 * GET request for one user's info at the URL built from "user" and the user id, with the reply
 * parsed as UserInfoResponseModel. It adds no parameters of its own.
 */
package com.jalbenia.im.server.user.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;

public class QueryGetUserInfo extends JsonQuery {
    private String userId;

    public QueryGetUserInfo(String userId) {
        this.userId = userId;
        this.getParser().setDeserializer(UserInfoResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("user", userId);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
