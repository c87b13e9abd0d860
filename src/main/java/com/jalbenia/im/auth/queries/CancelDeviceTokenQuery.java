/*
 * POST query to auth/cancelDeviceToken that adds the configured application id to the base
 * parameters and carries no device or user value of its own.
 */
package com.jalbenia.im.auth.queries;

import com.jalbenia.im.core.QBSettings;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class CancelDeviceTokenQuery extends JsonQuery {


    private String applicationId;

    public CancelDeviceTokenQuery() {
        super();
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("auth", "cancelDeviceToken");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, String> params = request.getParameters();

        // The application id is read from QBSettings when the parameters are built rather than at
        // construction, so the current setting is what gets sent.
        applicationId = QBSettings.getInstance().getApplicationId();
        putValue(params, "applicationId", applicationId);
    }
}
