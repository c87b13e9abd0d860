package com.jalbenia.im.contacts.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

/**
 * Invites the owner of a phone number that has no account, by POST to friend/sendInvite; the
 * reply is not read.
 */
public class SendInviteQuery extends JsonQuery {

    private String phone;

    public SendInviteQuery(String phone) {
        this.phone = phone;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("friend", "sendInvite");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "phone", phone);
    }
}
