package com.jalbenia.im.contacts.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

/**
 * GET friend/findFriendStatus: how the current user and the given user stand. The reply
 * {"status":"friend"|"applying"|"waiting"|"eachOther"|"stranger"} is handed on as its raw text.
 */
public class FriendStatusQuery extends JsonQuery {

    private String userId;

    public FriendStatusQuery(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("friend", "findFriendStatus");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "userId", userId);
    }
}
