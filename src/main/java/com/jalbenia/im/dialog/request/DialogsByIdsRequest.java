/*
 * Looks up dialogs by id: the ids string goes out unchanged as one GET parameter and the reply is
 * read in list mode.
 */
package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.dialog.parser.QBDialogJsonParser;

import java.util.Map;

/**
 * GET chat/dialog/findDialogsByIds with the comma-joined ids, e.g. "a,b"; the reply
 * {"dialogs":[...]} is read into an ArrayList of QBChatDialog.
 */
public class DialogsByIdsRequest extends JsonQuery {

    private String ids;

    public DialogsByIdsRequest(String ids) {
        this.ids = ids;
        // true: the server wraps the results in a dialogs array.
        setParser(new QBDialogJsonParser(this, true));
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "findDialogsByIds");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        // ids is sent exactly as given, so joining the ids with commas is the caller's job.
        putValue(params, "ids", ids);
    }
}
