package com.jalbenia.im.contacts.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.contacts.parser.UserListParser;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * GET contacts/findContactsSchema: the registered users among the current user's saved phone
 * contacts, or only among the given phone numbers (sent comma-joined). The reply is a bare JSON
 * array of users, each with isFriend and friendRequestStatus, read by UserListParser.
 */
public class GetContactsQuery extends JsonQuery {

    private List<String> phones;

    public GetContactsQuery(List<String> phones) {
        this.phones = phones;
        setParser(new UserListParser(this));
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("contacts", "findContactsSchema");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        if (phones != null) {
            putValue(params, "phones", TextUtils.join(",", phones));
        }
    }
}
