/*
 * Sends a POST to friend/addFriendRequest carrying the target user id, a memo and a description,
 * and reads the reply as a SimpleResponseModel. The constructor stores the three values and sets
 * the deserializer. setParams adds the values to the request after the base parameters.
 */
package com.jalbenia.im.contacts.query;

import android.util.Log;

import com.jalbenia.im.contacts.model.SimpleResponseModel;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class AddFriendQuery extends JsonQuery {

    private String memo;
    private String userId;
    private String description;

    /**
     * The first argument, named keywords, is stored as userId and sent under the key userId.
     */
    public AddFriendQuery(String keywords, String memo, String description) {
        this.memo = memo;
        this.userId = keywords;
        this.description = description;
        getParser().setDeserializer(SimpleResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("friend", "addFriendRequest");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // The parent call runs first, so the base parameters are already in the map before these
        // three keys are added to it.
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        Log.d("===123",userId+"-----"+memo+"-----"+description);
        putValue(params, "userId", userId);
        putValue(params, "memo", memo);
        putValue(params, "description", description);
    }
}
