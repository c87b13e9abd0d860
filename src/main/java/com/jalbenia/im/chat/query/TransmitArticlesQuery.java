/*
 * POST request to chat/article/transmitArticles that carries an article url and a dialogId as
 * request parameters.
 */
package com.jalbenia.im.chat.query;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class TransmitArticlesQuery extends JsonQuery{
    private String url;
    private String dialogId;

    /**
     * No parser is set here, so the response goes through whatever JsonQuery uses by default.
     */
    public TransmitArticlesQuery(String url, String dialogId) {
        this.url = url;
        this.dialogId = dialogId;
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("chat", "article", "transmitArticles");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // The values are put as given, without super.setParams.
        final Map<String, String> params = request.getParameters();
        params.put("url",url);
        params.put("dialogId",dialogId);
    }
}
