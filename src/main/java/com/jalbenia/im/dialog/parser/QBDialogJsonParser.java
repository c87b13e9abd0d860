/*
 * Parses the reply body into a Gson tree, then reads it whole as one dialog or, in list mode,
 * reads each element of its dialogs array; each read uses a Gson with QBDialogDeserializer
 * registered.
 */
package com.jalbenia.im.dialog.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogDeserializer;

import java.util.ArrayList;

/**
 * Reads dialogs with QBDialogDeserializer: a list reply {"dialogs":[dialog, ...]} gives an
 * ArrayList of QBChatDialog, a single reply (the dialog object itself) gives one QBChatDialog.
 */
public class QBDialogJsonParser extends QBJsonParser {

    /**
     * Set once by the owning request: true when the reply wraps its dialogs in an array.
     */
    private final boolean list;

    public QBDialogJsonParser(JsonQuery query, boolean list) {
        super(query);
        this.list = list;
    }

    @Override
    public Object parseJsonResponse(RestResponse response, Result result) {
        Gson gson = new GsonBuilder().registerTypeAdapter(QBChatDialog.class, new QBDialogDeserializer()).create();
        JsonElement body = new JsonParser().parse(response.getRawBody());
        if (!list) {
            return gson.fromJson(body, QBChatDialog.class);
        }
        ArrayList<QBChatDialog> dialogs = new ArrayList<QBChatDialog>();
        // getAsJsonObject fails on a body that is not a JSON object; a body without a dialogs key
        // gives null here.
        JsonArray items = body.getAsJsonObject().getAsJsonArray("dialogs");
        if (items != null) {
            for (JsonElement item : items) {
                dialogs.add(gson.fromJson(item, QBChatDialog.class));
            }
        }
        // Empty, not null, when the array is absent, e.g. a body of {} gives a list of size 0.
        return dialogs;
    }
}
