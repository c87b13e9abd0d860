/*
 * POST query to auth/registerDeviceToken that sends a push token and user id together with the
 * application id and the lowercased device manufacturer. Both of those are read only when the
 * parameters are built, not at construction.
 */
package com.jalbenia.im.auth.queries;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.core.QBSettings;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class RegisterDeviceTokenQuery extends JsonQuery {
    private String deviceType;
    private String deviceToken;
    private String applicationId;

    private String userId;
    public RegisterDeviceTokenQuery(String deviceToken, String userId) {
        super();
        this.deviceToken = deviceToken;
        this.userId = userId;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("auth", "registerDeviceToken");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, String> params = request.getParameters();

        applicationId = QBSettings.getInstance().getApplicationId();
        // The manufacturer is lowercased, so a value "Xyz" is sent as "xyz"; an empty result
        // leaves deviceType out and only writes a debug log.
        deviceType = Build.MANUFACTURER.toLowerCase();
        if (!TextUtils.isEmpty(deviceType)) {
            putValue(params, "deviceType", deviceType);
        } else {
            Log.d("deviceType", "null");
        }
        // These three are put whether or not they are null; any null handling is left to putValue.
        putValue(params, "applicationId", applicationId);
        putValue(params, "userId", userId);
        putValue(params, "deviceToken", deviceToken);
    }
}
