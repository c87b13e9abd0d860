package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.dialog.model.QBChatDialog;

import java.util.Map;

/**
 * Marks every message of the dialog as read by the current user: POST to chat/dialog/markDialogRead with the dialog's id; the reply is not read.
 */
public class MarkDialogReadRequest extends JsonQuery {

    private QBChatDialog dialog;

    public MarkDialogReadRequest(QBChatDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "markDialogRead");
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
