/*
 * Registers a new account by POSTing a QBUser's password, login and full name to user/register,
 * with the reply parsed into RegisterResponseModel.
 */
package com.jalbenia.im.server.auth.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.server.auth.model.RegisterResponseModel;

import java.util.Map;

public class QueryRegister extends JsonQuery {

    private QBUser user;

    public QueryRegister(QBUser user) {
        super();
        this.user = user;
        getParser().setDeserializer(RegisterResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("user", "register");
    }

    @Override
    public void setParams(RestRequest request) {
        Map<String, String> params = request.getParameters();
        // A null user is tolerated here: the request then goes out with none of the credential
        // parameters instead of failing.
        if (user != null) {
            // Only these three fields of the user are sent; no other QBUser data is included.
            putValue(params, "password", user.getPassword());
            putValue(params, "login", user.getLogin());
            putValue(params, "fullName", user.getFullName());
        }
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

}
