/*
 * POSTs a login and password to app/auth/smsPassword and parses the reply into
 * SimpleResponseModel.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;

import java.util.Map;

public class QuerySmsPassword extends JsonQuery {

    /**
     * Both fields are fixed at construction and have no setters, so other credentials need a new
     * instance.
     */
    private String login;
    private String password;

    public QuerySmsPassword(String login, String password) {
        super();
        this.login = login;
        this.password = password;
        getParser().setDeserializer(SimpleResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("app", "auth", "smsPassword");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();
        putValue(params, "login", login);
        // The password comes straight from a constructor argument as a plain string, not from a
        // QBUser as in QuerySignIn.
        putValue(params, "password", password);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }
}
