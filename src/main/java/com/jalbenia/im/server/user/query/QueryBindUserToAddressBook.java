/*
 * GET request that sends a user id and a phone number as the userId and phone parameters to the
 * bindInfo address under queryAddress.
 */
package com.jalbenia.im.server.user.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class QueryBindUserToAddressBook extends JsonQuery {

    private String userId;
    private String phone;


    public QueryBindUserToAddressBook(String userId, String phone) {
        this.userId = userId;
        this.phone = phone;
    }

    @Override
    public String getUrl() {
        return  buildDemoQueryUrl("queryAddress", "bindInfo");
    }

    @Override
    protected void setParams(RestRequest request) {
        // super.setParams runs first, so the base parameters are in place before these two are
        // added to the same map.
        super.setParams(request);

        Map<String, Object> params = request.getParameters();

        putValue(params, "userId", userId);
        putValue(params, "phone", phone);

    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
