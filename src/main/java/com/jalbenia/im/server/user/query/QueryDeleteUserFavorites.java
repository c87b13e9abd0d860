/*
 * DELETE request that removes favorites by id, sending all ids as one comma-separated "id"
 * parameter.
 */
package com.jalbenia.im.server.user.query;

import android.text.TextUtils;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.users.model.QBUserFavorites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryDeleteUserFavorites extends JsonQuery {

    private List<String> id = new ArrayList<String>();

    public QueryDeleteUserFavorites(List<String> id){
        // Copies the caller's list, so a null list throws here and later changes to the caller's
        // list do not affect the request.
        this.id.addAll(id);
        this.getParser().setDeserializer(QBUserFavorites.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("user", "favorite", "removeUserFavorites");
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        // For example, ["a", "b", "c"] becomes "a,b,c", and an empty list gives the empty string.
        putValue(params, "id", TextUtils.join(",", id));
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

}
