/*
 * Fetches a PaaS token with a GET to paas/getPaasToken and parses the reply into
 * PaaSTokenResponseModel; it has no setParams override, so it adds no parameters of its own.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.PaaSTokenResponseModel;

public class QueryGetPaaSToken extends JsonQuery {

    public QueryGetPaaSToken() {
        super();
        getParser().setDeserializer(PaaSTokenResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("paas", "getPaasToken");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
