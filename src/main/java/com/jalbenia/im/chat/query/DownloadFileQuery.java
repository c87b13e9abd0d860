/*
 * POST request to chat/ambryFile/downLoadFile naming a sender and a file; the constructor
 * registers DownLoadFileEntity with the parser as the type to read responses into.
 */
package com.jalbenia.im.chat.query;

import com.jalbenia.im.chat.model.DownLoadFileEntity;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class DownloadFileQuery extends JsonQuery{
    private String senderId;
    private String fileId;

    public DownloadFileQuery(String senderId, String fileId) {
        this.senderId = senderId;
        this.fileId = fileId;
        getParser().setDeserializer(DownLoadFileEntity.class);
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("chat", "ambryFile", "downLoadFile");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Writes both values straight into the request's parameter map without calling
        // super.setParams, unlike the find queries, so nothing from JsonQuery.setParams runs here.
        Map<String, String> params = request.getParameters();
        params.put("senderId",senderId);
        params.put("fileId",fileId);
    }
}
