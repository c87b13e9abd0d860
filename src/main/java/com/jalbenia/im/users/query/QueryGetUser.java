/*
 * Fetches one user by id: getUrl puts the id into the users path, setMethod makes the request a
 * GET, and the parser set in the constructor reads the whole raw body as a QBUser.
 */
package com.jalbenia.im.users.query;

import com.google.gson.GsonBuilder;
import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.users.parser.UserEntityParser;

/**
 * GET of one user by id from the IM API (users/{id}); the reply is the user object.
 */
public class QueryGetUser extends JsonQuery {

    private final String id;

    public QueryGetUser(String id) {
        this.id = id;
        // The parser ignores the result argument and reads the raw body with a Gson that has
        // UserEntityParser registered, so the QBUser is built by QBUserDeserializer.
        setParser(new QBJsonParser(this) {
            @Override
            public Object parseJsonResponse(RestResponse response, Result result) {
                return new GsonBuilder().registerTypeAdapterFactory(new UserEntityParser()).create()
                        .fromJson(response.getRawBody(), QBUser.class);
            }
        });
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("users", id);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
