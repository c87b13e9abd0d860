package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

/**
 * POST chat/dialog/userDialogs: tells the server which dialogs this device holds, as the
 * comma-joined ids; the reply is not read.
 */
public class UserDialogsRequest extends JsonQuery {

    private String ids;

    public UserDialogsRequest(String ids) {
        this.ids = ids;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "userDialogs");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "ids", ids);
    }
}
