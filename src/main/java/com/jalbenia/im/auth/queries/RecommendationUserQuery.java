package com.jalbenia.im.auth.queries;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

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
