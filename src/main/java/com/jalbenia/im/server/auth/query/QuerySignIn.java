/*
 * Signs in with a login and password by POST to app/auth/login, taking both from a QBUser held on
 * the query and parsing the reply into SignInResponseModel.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.server.auth.model.SignInResponseModel;

import java.util.Map;

public class QuerySignIn extends JsonQuery {

    /**
     * Mutable through setUser, so the credentials sent are those of the user held when setParams
     * runs, not necessarily the one given to the constructor.
     */
    private QBUser user;

    public QuerySignIn(QBUser user) {
        super();
        this.user = user;
        getParser().setDeserializer(SignInResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("app", "auth", "login");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();
        if (user != null) {
            putValue(params, "password", user.getPassword());
            putValue(params, "login", user.getLogin());
        }
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    public QBUser getUser() {
        return user;
    }

    public void setUser(QBUser user) {
        this.user = user;
    }
}
