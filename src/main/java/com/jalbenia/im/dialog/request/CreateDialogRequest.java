/*
 * Supplies the createDialog endpoint, POST and the new dialog's fields to JsonQuery, and reads the
 * reply back as one dialog.
 */
package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.parser.QBDialogJsonParser;

import java.util.Map;

/**
 * POST chat/dialog/createDialog with the new dialog's type code, name and occupant ids (the
 * creator is the current user); the reply is the created dialog.
 */
public class CreateDialogRequest extends JsonQuery {

    private QBChatDialog dialog;

    public CreateDialogRequest(QBChatDialog dialog) {
        this.dialog = dialog;
        // false: the reply is a single dialog object, not a dialogs array.
        setParser(new QBDialogJsonParser(this, false));
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "createDialog");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        // The type must be set on the dialog before sending; a null type throws here.
        putValue(params, "type", dialog.getType().getCode());
        putValue(params, "name", dialog.getName());
        // occupants_ids[] is put once per id, e.g. ids a and b give two puts under the same key;
        // an empty list puts none.
        for (String occupantId : dialog.getOccupantsIds()) {
            putValue(params, "occupants_ids[]", occupantId);
        }
    }
}
