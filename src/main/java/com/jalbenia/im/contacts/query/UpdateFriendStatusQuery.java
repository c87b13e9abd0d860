package com.jalbenia.im.contacts.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.contacts.model.QBFriendRequestTime;

import java.util.Map;

/**
 * Answers a friend request by POST: userId is the applicant, status "1" agrees and "2" rejects,
 * memo is the name the current user gives the applicant. The reply is read as
 * QBFriendRequestTime; error 31201 means the request has expired.
 */
public class UpdateFriendStatusQuery extends JsonQuery {

    private String userId;
    private String status;
    private String memo;

    public UpdateFriendStatusQuery(String userId, String status, String memo) {
        this.userId = userId;
        this.status = status;
        this.memo = memo;
        getParser().setDeserializer(QBFriendRequestTime.class);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("friend", "updateFriendRequest");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "userId", userId);
        putValue(params, "status", status);
        putValue(params, "memo", memo);
    }
}
