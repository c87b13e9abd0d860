/*
 * Asks the server to renew the session with a POST to session/renew carrying an integer
 * reuse_token, and parses the reply into RenewSessionResponseModel.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.RenewSessionResponseModel;

import java.util.Map;

public class QueryRenewSession extends JsonQuery {

    /**
     * A primitive int, so it can never be null and is always sent, including a value of zero.
     */
    private int reuse_token;

    public QueryRenewSession(int reuse_token) {
        super();
        this.reuse_token = reuse_token;
        getParser().setDeserializer(RenewSessionResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("session", "renew");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();
        // Relies on a putValue overload that accepts an int, unlike the String-valued parameters
        // of the other queries.
        putValue(params, "reuse_token", reuse_token);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }
}
