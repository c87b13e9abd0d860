package com.jalbenia.im.appInternet.query;

import com.jalbenia.im.appInternet.rest.RestRequest;

import internet.request.QBPagedRequestBuilder;

/**
 * A query for one page of a list; the paging parameters come from the request builder, which
 * may be null (then the server's defaults apply).
 */
public abstract class PagedQuery extends JsonQuery {

    private QBPagedRequestBuilder requestBuilder;

    public void setRequestBuilder(QBPagedRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        if (requestBuilder != null) {
            requestBuilder.fillParameters(request.getParameters());
        }
    }
}
