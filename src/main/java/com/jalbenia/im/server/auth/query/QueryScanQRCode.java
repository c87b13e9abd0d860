/*
 * Reports a QR code by POST to app/auth/scanByQRCode and reads back a SimpleResponseModel; it
 * sends the same QRCode parameter as QueryLoginByQRCode but to a different endpoint.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;

import java.util.Map;

public class QueryScanQRCode extends JsonQuery {

    /**
     * Set once in the constructor and sent on every request this instance builds.
     */
    private String QRCode;

    public QueryScanQRCode(String QRCode) {
        super();
        this.QRCode = QRCode;
        getParser().setDeserializer(SimpleResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("app", "auth", "scanByQRCode");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();
        putValue(params, "QRCode", QRCode);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }
}
