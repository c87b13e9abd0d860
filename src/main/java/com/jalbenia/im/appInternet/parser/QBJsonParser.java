package com.jalbenia.im.appInternet.parser;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;
import com.jalbenia.im.core.model.QBEntityPaged;
import com.jalbenia.im.users.parser.UserEntityParser;

/**
 * Turns a successful reply into the query's result: with Gson into the class given to
 * setDeserializer, or the raw body when none is given; a paged reply set up by initParser gives its
 * entities, with users read by the entity parser. Subclasses override parseJsonResponse.
 */
public class QBJsonParser {

    private final JsonQuery query;
    private Class deserializer;
    private UserEntityParser entityParser;

    public QBJsonParser(JsonQuery query) {
        this.query = query;
    }

    public void setDeserializer(Class deserializer) {
        this.deserializer = deserializer;
    }

    public void initParser(Class pagedClass, Class listClass, UserEntityParser entityParser) {
        this.deserializer = pagedClass;
        this.entityParser = entityParser;
    }

    public Object parse(RestResponse response, Bundle params) {
        return parseJsonResponse(response, new Result());
    }

    public Object parseJsonResponse(RestResponse response, Result result) {
        if (deserializer == null) {
            return response.getRawBody();
        }
        if (entityParser == null) {
            return new Gson().fromJson(response.getRawBody(), deserializer);
        }
        Object paged = new GsonBuilder().registerTypeAdapterFactory(entityParser).create()
                .fromJson(response.getRawBody(), deserializer);
        return ((QBEntityPaged) paged).getEntity();
    }
}
