/*
 * Builds the unpin call through the JsonQuery hooks: getUrl names the endpoint, setMethod picks
 * POST and setParams adds the dialogId.
 */
package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.dialog.model.QBChatDialog;

import java.util.Map;

/**
 * Unpins the dialog: POST to chat/dialog/cancelDialogTop with the dialog's id; the reply is not read.
 */
public class CancelDialogTopRequest extends JsonQuery {

    private QBChatDialog dialog;

    public CancelDialogTopRequest(QBChatDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "cancelDialogTop");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Base parameters go in first; the dialog id is then added to the same map.
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        // dialog must not be null here, since getDialogId is called on it.
        putValue(params, "dialogId", dialog.getDialogId());
    }
}
