package com.jalbenia.im.users.queries;

import com.google.gson.GsonBuilder;
import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.users.parser.UserEntityParser;

/**
 * Base of the queries about one user. The reply is the user object, read into a new QBUser.
 */
public abstract class BaseUserQuery extends JsonQuery {

    protected QBUser user;

    public BaseUserQuery(QBUser user) {
        this.user = user;
        setParser(new QBJsonParser(this) {
            @Override
            public Object parseJsonResponse(RestResponse response, Result result) {
                return new GsonBuilder().registerTypeAdapterFactory(new UserEntityParser()).create()
                        .fromJson(response.getRawBody(), QBUser.class);
            }
        });
    }
}
