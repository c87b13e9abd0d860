/*
 * GET request for one page of the user's favorites. It sends page and size as parameters and
 * parses the reply as GetUserFavoritesResponseModel.
 */
package com.jalbenia.im.server.user.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.user.model.GetUserFavoritesResponseModel;

import java.util.Map;

public class QueryGetUserFavorites extends JsonQuery {

    private int page;
    private int size;

    public QueryGetUserFavorites(int page, int size){
        this.page = page;
        this.size = size;
        // Setting the deserializer in the constructor fixes the response type before the query is
        // performed.
        this.getParser().setDeserializer(GetUserFavoritesResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("user", "favorite", "findAllUserFavorites");
    }



    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        putValue(params, "page", page);
        putValue(params, "size", size);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
