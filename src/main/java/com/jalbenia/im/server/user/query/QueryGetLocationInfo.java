package com.jalbenia.im.server.user.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.server.user.parsers.WMLocationJsonParser;

/**
 * GET of the region list; WMLocationJsonParser turns it into a map of region to city names.
 */
public class QueryGetLocationInfo extends JsonQuery {

    public QueryGetLocationInfo() {
        setParser(new WMLocationJsonParser(this));
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("app", "region", "list");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
