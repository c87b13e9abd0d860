/*
 * Wires the leave call into JsonQuery: POST, the dialogId as the only parameter added here, and a
 * single-dialog parser.
 */
package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.parser.QBDialogJsonParser;

import java.util.Map;

/**
 * POST chat/dialog/leaveDialog: the current user leaves the dialog; the reply is the dialog
 * as it is afterwards.
 */
public class LeaveDialogRequest extends JsonQuery {

    private QBChatDialog dialog;

    public LeaveDialogRequest(QBChatDialog dialog) {
        this.dialog = dialog;
        // false: the reply is one dialog object, read with QBDialogDeserializer.
        setParser(new QBDialogJsonParser(this, false));
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "leaveDialog");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Base parameters first, then the dialog id in the same map.
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        // dialog must not be null; only its id is sent, not its members or name.
        putValue(params, "dialogId", dialog.getDialogId());
    }
}
