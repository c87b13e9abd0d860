/*
 * Requests an SMS for a mobile number with a GET to app/auth/sendSms, with the reply parsed into
 * SimpleResponseModel.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;

import java.util.Map;

public class QuerySendSms extends JsonQuery {

    private String mobile;

    public QuerySendSms(String mobile) {
        super();
        this.mobile = mobile;
        getParser().setDeserializer(SimpleResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("app", "auth", "sendSms");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();
        // The number is sent exactly as passed to the constructor; no format check happens here.
        putValue(params, "mobile", mobile);
    }

    @Override
    protected void setMethod(RestRequest request) {
        // GET here, while the SMS sign-in and SMS password queries use POST.
        request.setMethod(RestMethod.GET);
    }
}
