/*
 * Parses a file-list reply by taking the data member of the top-level JSON object and reading it
 * with a plain Gson as a list of QBUserFile.
 */
package com.jalbenia.im.users.query;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;
import com.jalbenia.im.users.model.QBUserFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a page of the user's files, {"data":[file...]}, into a List of QBUserFile; a reply
 * without "data" gives an empty list.
 */
public class QueryParser extends QBJsonParser {

    public QueryParser(JsonQuery query) {
        super(query);
    }

    @Override
    public Object parseJsonResponse(RestResponse response, Result result) {
        // The body must be a JSON object; an array or a bare value makes getAsJsonObject throw
        // IllegalStateException.
        JsonElement data = new JsonParser().parse(response.getRawBody()).getAsJsonObject().get("data");
        // Covers both a missing key and an explicit null, so the caller gets an empty list instead
        // of null.
        if (data == null || data.isJsonNull()) {
            return new ArrayList<QBUserFile>();
        }
        List<QBUserFile> files = new Gson().fromJson(data, new TypeToken<List<QBUserFile>>() {
        }.getType());
        return files;
    }
}
