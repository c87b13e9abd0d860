/*
 * POST query to friend/updateFriendSchemas that sends a friend's memo and description on top of
 * the base parameters.
 */
package com.jalbenia.im.auth.queries;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class UpdateFriendSchemasQuery extends JsonQuery {
    private String memo;
    private String friendId;
    private String description;

    /**
     * Argument order is friendId, memo, description, unlike the field order; swapping memo and
     * description still compiles but sends each under the other's key.
     */
    public UpdateFriendSchemasQuery(String friendId, String memo, String description) {
        super();
        this.memo = memo;
        this.friendId = friendId;
        this.description = description;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("friend", "updateFriendSchemas");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, String> params = request.getParameters();

        putValue(params, "friendId", friendId);
        putValue(params, "memo", memo);
        putValue(params, "description", description);
    }
}
