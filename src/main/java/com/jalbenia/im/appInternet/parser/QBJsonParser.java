package com.jalbenia.im.appInternet.parser;

import android.os.Bundle;

import com.google.gson.Gson;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;

/**
 * Turns a successful reply into the query's result: with Gson into the class given to
 * setDeserializer, or the raw body when none is given. Subclasses override parseJsonResponse.
 */
public class QBJsonParser {

    private final JsonQuery query;
    private Class deserializer;

    public QBJsonParser(JsonQuery query) {
        this.query = query;
    }

    public void setDeserializer(Class deserializer) {
        this.deserializer = deserializer;
    }

    public Object parse(RestResponse response, Bundle params) {
        return parseJsonResponse(response, new Result());
    }

    public Object parseJsonResponse(RestResponse response, Result result) {
        if (deserializer == null) {
            return response.getRawBody();
        }
        return new Gson().fromJson(response.getRawBody(), deserializer);
    }
}
