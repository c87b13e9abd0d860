/*
 * Holds four strings from the constructor and puts them, unchanged, into the POST parameters; no
 * parser is set here, so the reply goes to JsonQuery's default handling.
 */
package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

/**
 * POST chat/dialog/updateDialogMessage with the dialog id, the message id and text, and the
 * addressee's id; the reply is not read.
 */
public class UpdateDialogMessageRequest extends JsonQuery {

    /**
     * All four fields are fixed at construction; none is checked for null or empty here.
     */
    private String dialogId;
    private String messageId;
    private String message;
    private String toUserId;

    public UpdateDialogMessageRequest(String dialogId, String messageId, String message, String toUserId) {
        this.dialogId = dialogId;
        this.messageId = messageId;
        this.message = message;
        this.toUserId = toUserId;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "updateDialogMessage");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Base parameters are added before these four.
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "dialogId", dialogId);
        putValue(params, "messageId", messageId);
        putValue(params, "message", message);
        // The parameter names must match the server's keys exactly, e.g. messageId, not
        // message_id.
        putValue(params, "toUserId", toUserId);
    }
}
