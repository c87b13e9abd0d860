/*
 * Checks a mobile number and SMS code with a GET to app/auth/verifySms, parsing the reply into
 * SimpleResponseModel rather than the sign-in model.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;

import java.util.Map;

public class QueryVerifySms extends JsonQuery {

    private String mobile;
    /**
     * Held as given; no trimming or emptiness check is done before sending.
     */
    private String code;

    public QueryVerifySms(String mobile, String code) {
        super();
        this.mobile = mobile;
        this.code = code;
        getParser().setDeserializer(SimpleResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("app", "auth", "verifySms");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();
        putValue(params, "mobile", mobile);
        // These are the same parameter names QuerySignInBySms uses, so the two queries differ only
        // in endpoint, HTTP method and response model.
        putValue(params, "code", code);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
