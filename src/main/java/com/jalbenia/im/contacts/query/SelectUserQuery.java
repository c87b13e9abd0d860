/*
 * Looks up a user by app user id with a GET to addressBook/user/selectUserByAppUserId and reads
 * the reply as a SimpleResponseModel. The id is sent as the appUserId parameter, added after the
 * base parameters.
 */
package com.jalbenia.im.contacts.query;

import com.jalbenia.im.contacts.model.SimpleResponseModel;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class SelectUserQuery extends JsonQuery {
    private String appUserId;

    /**
     * The value passed as avatar is the id sent as appUserId. It is not checked, so a null reaches
     * putValue as it is.
     */
    public SelectUserQuery(String avatar) {
        this.appUserId = avatar;
        getParser().setDeserializer(SimpleResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("addressBook", "user", "selectUserByAppUserId");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "appUserId", appUserId);

    }
}
