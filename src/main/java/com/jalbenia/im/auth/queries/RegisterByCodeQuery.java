/*
 * POST query that sends a scanned login key to auth/registerByCode under the URL built by
 * buildDemoQueryUrl.
 */
package com.jalbenia.im.auth.queries;

import android.text.TextUtils;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class RegisterByCodeQuery extends JsonQuery {

    private String loginKey;



    public RegisterByCodeQuery(String loginKey) {
        super();
        this.loginKey = loginKey;
    }


    @Override
    public String getUrl() {
        return buildDemoQueryUrl("auth", "registerByCode");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // super.setParams is not called here, so loginKey is the only parameter added; a null or
        // empty key leaves the parameters without it.
        Map<String, String> params = request.getParameters();

        if (!TextUtils.isEmpty(loginKey)) {
            params.put("loginKey", loginKey);
        }
    }
}
