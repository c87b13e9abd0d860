/*
 * Fetches a page of friends with a GET to friend/findFriendShipByUserID. Paging comes from the
 * given QBPagedRequestBuilder, and the reply is parsed into QBFriendPaged with UserEntityParser. A
 * startTime value can also be added as a request parameter.
 */
package com.jalbenia.im.contacts.query;

import android.util.Log;

import com.jalbenia.im.contacts.model.QBFriendPaged;
import com.jalbenia.im.core.helper.StringifyArrayList;
import com.jalbenia.im.users.parser.UserEntityParser;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.PagedQuery;
import internet.request.QBPagedRequestBuilder;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class FriendShipQuery extends PagedQuery {
    private long startTime;

    public FriendShipQuery( long startTime,QBPagedRequestBuilder builder) {

        this.setRequestBuilder(builder);
        // The parser is set up once per query, so each response from this query is read as a
        // QBFriendPaged page of QBUser.
        getParser().initParser(QBFriendPaged.class, StringifyArrayList.class, new UserEntityParser());
        this.startTime = startTime;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("friend", "findFriendShipByUserID");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> params = request.getParameters();
        Log.d("==now",String.valueOf(startTime));
        // A startTime of exactly 1 means no startTime parameter is sent. Any other value,
        // including 0 and negative values, is sent as it is.
        if(startTime!=1){
            putValue(params, "startTime", startTime);
        }

    }
}
