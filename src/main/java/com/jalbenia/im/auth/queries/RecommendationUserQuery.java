package com.jalbenia.im.auth.queries;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.contacts.model.QBRegistInvite;

import java.util.Map;

/**
 * POST to friend/register/recommendationUser with the most users wanted ("size"); the reply is
 * read as QBRegistInvite (the users who invited the current user, and recommended users).
 */
public class RecommendationUserQuery extends JsonQuery {

    private String size;

    public RecommendationUserQuery(String size) {
        this.size = size;
        getParser().setDeserializer(QBRegistInvite.class);
    }

	@Override
	public String getUrl() {
		return buildQueryUrl("friend", "register", "recommendationUser");
	}

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "size", size);
    }
}
