/*
 * Requests recommended users with a GET to friend/getRecommendationUser, passing size through as
 * given. The reply is parsed by UserListParser into a list of QBUser.
 */
package com.jalbenia.im.contacts.query;

import com.jalbenia.im.contacts.parser.UserListParser;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class RecommendationQuery extends JsonQuery {
    private String size;

    public RecommendationQuery(String size) {
        // The default parser is replaced with one bound to this query, so the body is read as a
        // raw JSON array of users. A body that is not an array yields an empty list.
        setParser(new UserListParser(this));
        this.size = size;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("friend", "getRecommendationUser");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "size", size);
    }
}
