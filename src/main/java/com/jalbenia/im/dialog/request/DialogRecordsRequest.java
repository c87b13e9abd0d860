package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.dialog.parser.QBDialogJsonParser;

import java.util.Map;

/**
 * GET chat/dialog/dialogRecords: the current user's dialogs that had activity between
 * startTime and endTime (ms); the reply {"dialogs":[...]} is read into an ArrayList of
 * QBChatDialog.
 */
public class DialogRecordsRequest extends JsonQuery {

    private String startTime;
    private String endTime;

    public DialogRecordsRequest(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        setParser(new QBDialogJsonParser(this, true));
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "dialogRecords");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "startTime", startTime);
        putValue(params, "endTime", endTime);
    }
}
