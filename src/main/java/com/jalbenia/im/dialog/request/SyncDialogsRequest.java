package com.jalbenia.im.dialog.request;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.ArrayList;

/**
 * GET chat/dialog/syncDialogs: the ids of every dialog of the current user, as a JSON array of
 * strings, read into an ArrayList of String.
 */
public class SyncDialogsRequest extends JsonQuery {

    public SyncDialogsRequest() {
        getParser().setDeserializer(ArrayList.class);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "dialog", "syncDialogs");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
