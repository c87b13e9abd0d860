package com.jalbenia.im.auth.queries;

import internet.RestMethod;
import internet.query.JsonQuery;
import internet.rest.RestRequest;

/**
 * POST to friend/register/recommendationUser with no parameters of its own.
 */
public class RecommendationUserQuery extends JsonQuery {

	@Override
	public String getUrl() {
		return buildQueryUrl("friend", "register", "recommendationUser");
	}

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }
}
