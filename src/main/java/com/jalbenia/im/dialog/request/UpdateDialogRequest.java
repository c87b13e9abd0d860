/*
 * Builds a PUT to updateDialog from a dialog, an optional nickname and an optional
 * QBRequestUpdateBuilder; the two constructors differ only in the nickname, and the reply is read
 * back as one dialog.
 */
package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.parser.QBDialogJsonParser;

import internet.request.QBRequestUpdateBuilder;

import java.util.Map;

/**
 * PUT chat/dialog/updateDialog: sends the dialog's id and current name, the current user's
 * nickname in it when one is given, and the builder's member changes
 * (push_all[occupants_ids][] / pull_all[occupants_ids][]); the reply is the updated dialog.
 */
public class UpdateDialogRequest extends JsonQuery {

    private QBChatDialog dialog;
    private String nickName;
    private QBRequestUpdateBuilder requestBuilder;

    public UpdateDialogRequest(QBChatDialog dialog, QBRequestUpdateBuilder requestBuilder) {
        // For member or name changes without a nickname; nickName stays null.
        this(dialog, null, requestBuilder);
    }

    public UpdateDialogRequest(QBChatDialog dialog, String nickName, QBRequestUpdateBuilder requestBuilder) {
        this.dialog = dialog;
        this.nickName = nickName;
        this.requestBuilder = requestBuilder;
        setParser(new QBDialogJsonParser(this, false));
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "updateDialog");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "dialogId", dialog.getDialogId());
        // The name is read from the dialog at send time, so a rename means setting it on the
        // dialog before sending; an unchanged name is sent too.
        putValue(params, "name", dialog.getName());
        putValue(params, "nickName", nickName);
        // With no builder, only id, name and nickname are added here.
        if (requestBuilder != null) {
            requestBuilder.fillParameters(params);
        }
    }
}
