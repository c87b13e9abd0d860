/*
 * Builds a GET request asking whether the given user shares a company with the signed-in user; the
 * constructor stores the id and sets IsBindRespModel as the reply class, and setParams sends the
 * id as userId.
 */
package com.jalbenia.im.server.user.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.user.model.IsBindRespModel;

import java.util.Map;

/**
 * GET that asks whether a user shares a company with the signed-in user. The reply is
 * deserialized as IsBindRespModel.
 */
public class QueryIsBindByUserId extends JsonQuery {

    private String userId;

    public QueryIsBindByUserId(String userId) {
        this.userId = userId;
        // Changes only the deserializer of the parser the base query already has, unlike
        // QueryGetUser, which installs a parser of its own.
        this.getParser().setDeserializer(IsBindRespModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("queryAddress", "isBind");
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "userId", userId);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
