/*
 * Describes a GET request for the account settings. It sends the account key as a header, and its
 * parser turns the JSON body into QBAccountSettings. It overrides JsonQuery's steps for the
 * method, the parameters, the URL and authentication.
 */
package com.jalbenia.im.core.account.query;

import static com.jalbenia.im.core.account.Consts.ACCOUNT_KEY;
import static com.jalbenia.im.core.account.Consts.SETTINGS_ENDPOINT;

import com.jalbenia.im.core.account.model.QBAccountSettings;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class QueryGetAccountSettings extends JsonQuery {

    private final String accountKey;

    public QueryGetAccountSettings(String accountKey) {
        this.accountKey = accountKey;
        // Registered in the constructor so the parser already knows the target type when the
        // response arrives.
        getParser().setDeserializer(QBAccountSettings.class);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        Map<String, String> headers = request.getHeaders();
        // The key goes in a header, not a query parameter, so the fixed URL stays unchanged.
        headers.put(ACCOUNT_KEY, accountKey);
    }

    @Override
    public String getUrl() {
        return SETTINGS_ENDPOINT;
    }

    /**
     * Left empty, so this query adds no authentication of its own.
     */
    @Override
    protected void setAuthentication(RestRequest request) {

    }
}
