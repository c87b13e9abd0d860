/*
 * POST request to chat/ambryFile/forwardFiles with sender and file ids, reading the response as
 * DownLoadFileEntity like DownloadFileQuery.
 */
package com.jalbenia.im.chat.query;

import com.jalbenia.im.chat.model.DownLoadFileEntity;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class ForwardFilesQuery extends JsonQuery{
    /**
     * Both ids arrive as single strings; the caller must combine several ids itself, since nothing
     * here joins a list.
     */
    private String senderIds;
    private String fileIds;

    public ForwardFilesQuery(String senderIds, String fileIds) {
        this.senderIds = senderIds;
        this.fileIds = fileIds;
        getParser().setDeserializer(DownLoadFileEntity.class);
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("chat", "ambryFile", "forwardFiles");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Sets the parameters directly, without super.setParams.
        Map<String, String> params = request.getParameters();
        params.put("senderIds",senderIds);
        params.put("fileIds",fileIds);
    }
}
