/*
 * Submits a QR code string by POST to app/auth/loginByQRCode and reads the reply back as a
 * SimpleResponseModel.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;

import java.util.Map;

public class QueryLoginByQRCode extends JsonQuery {

    /**
     * Set only in the constructor, so each instance carries exactly one code and a different code
     * needs a new query.
     */
    private String QRCode;

    public QueryLoginByQRCode(String QRCode) {
        super();
        this.QRCode = QRCode;
        getParser().setDeserializer(SimpleResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("app", "auth", "loginByQRCode");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();
        // Passed through unchanged; whatever happens to a null code is left to putValue.
        putValue(params, "QRCode", QRCode);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }
}
