package com.jalbenia.im.auth.queries;

import android.os.Bundle;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.core.QBSettings;
import com.jalbenia.im.core.helper.SignHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SignatureException;
import java.util.Map;
import java.util.Random;

/**
 * POST auth/createSession: opens an IM session for the application itself. The request is signed
 * with HMAC-SHA1 under the auth secret over
 * "application_id=..&auth_key=..&nonce=..&timestamp=.." (keys in that order); the reply
 * {"token":"..."} becomes the IM token of later queries, and the callback gets null.
 */
public class CreateSessionQuery extends JsonQuery {

    public CreateSessionQuery() {
        setParser(new QBJsonParser(this) {
            @Override
            public Object parse(RestResponse response, Bundle params) {
                try {
                    BaseService.getBaseService().setPaaSToken(new JSONObject(response.getRawBody()).getString("token"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e.getMessage());
                }
                return null;
            }
        });
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("auth", "createSession");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        QBSettings settings = QBSettings.getInstance();
        String nonce = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        putValue(params, "application_id", settings.getApplicationId());
        putValue(params, "auth_key", settings.getAuthKey());
        putValue(params, "nonce", nonce);
        putValue(params, "timestamp", timestamp);
        String data = "application_id=" + settings.getApplicationId() + "&auth_key=" + settings.getAuthKey()
                + "&nonce=" + nonce + "&timestamp=" + timestamp;
        try {
            putValue(params, "signature", SignHelper.calculateHMAC_SHA(data, settings.getAuthSecret()));
        } catch (SignatureException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The session is what this query asks for, so no token is sent with it.
     */
    @Override
    protected void setAuthentication(RestRequest request) {
    }
}
