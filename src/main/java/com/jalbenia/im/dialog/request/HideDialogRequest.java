package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.dialog.model.QBChatDialog;

import java.util.Map;

/**
 * Hides the dialog from the current user's list: POST to chat/dialog/hideDialog with the dialog's id; the reply is not read.
 */
public class HideDialogRequest extends JsonQuery {

    private QBChatDialog dialog;

    public HideDialogRequest(QBChatDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "hideDialog");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "dialogId", dialog.getDialogId());
    }
}
