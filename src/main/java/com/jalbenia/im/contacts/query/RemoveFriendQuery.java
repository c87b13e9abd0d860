/*
 * Supplies JsonQuery's overrides with the friend/removeFriend URL, the POST method and a single
 * friendId parameter.
 */
package com.jalbenia.im.contacts.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

/**
 * Ends the friendship with the given user, by POST to friend/removeFriend; the reply is not read.
 */
public class RemoveFriendQuery extends JsonQuery {

    private String friendId;

    public RemoveFriendQuery(String friendId) {
        this.friendId = friendId;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("friend", "removeFriend");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // The super call runs first, so whatever JsonQuery puts in the parameter map stays there
        // and friendId is added to the same map.
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "friendId", friendId);
    }
}
