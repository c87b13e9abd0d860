/*
 * Signs in with a mobile number and an SMS code by POST to app/auth/loginSms; the reply uses the
 * same SignInResponseModel as password sign-in.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.SignInResponseModel;

import java.util.Map;

public class QuerySignInBySms extends JsonQuery {

    private String mobile;
    private String code;

    public QuerySignInBySms(String mobile, String code) {
        super();
        this.mobile = mobile;
        this.code = code;
        getParser().setDeserializer(SignInResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("app", "auth", "loginSms");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();
        // Both values are sent unchecked; an empty or null code reaches putValue as it is.
        putValue(params, "mobile", mobile);
        putValue(params, "code", code);
    }

    @Override
    protected void setMethod(RestRequest request) {
        // POST here, while QueryVerifySms sends the same two parameters by GET.
        request.setMethod(RestMethod.POST);
    }

}
