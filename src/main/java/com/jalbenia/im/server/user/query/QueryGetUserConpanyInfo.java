/*
 * Builds a GET request for one user's company memberships: the constructor stores the user id and
 * sets the reply class, getUrl joins fixed path parts, and setParams sends the id as the userId
 * parameter.
 */
package com.jalbenia.im.server.user.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.user.model.UserCompanyInfoResponseModel;

import java.util.Map;

/**
 * GET of the company memberships of a user. The reply is deserialized as
 * UserCompanyInfoResponseModel.
 */
public class QueryGetUserConpanyInfo extends JsonQuery {

    private String userId;

    public QueryGetUserConpanyInfo(String userId) {
        this.userId = userId;
        this.getParser().setDeserializer(UserCompanyInfoResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("queryAddress", "companyInfo");
    }

    @Override
    protected void setParams(RestRequest request) {
        // Calling the base first keeps whatever parameters it sets; userId is added after them.
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "userId", userId);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
