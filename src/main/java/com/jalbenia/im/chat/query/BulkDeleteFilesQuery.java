/*
 * Request to delete several stored files at once: it sends DELETE to the
 * chat/ambryFile/bulkDeleteFile endpoint.
 */
package com.jalbenia.im.chat.query;

import com.jalbenia.im.wemeeting.utils.StringUtils;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.List;

public class BulkDeleteFilesQuery extends JsonQuery {
    private List<String> fileIds;

    public BulkDeleteFilesQuery(List<String> fileIds) {
        this.fileIds = fileIds;
    }

    @Override
    protected String getUrl() {
        // The ids are joined by StringUtils.listToString with ',' and handed to buildQueryUrl; no
        // request parameters are set.
        return buildQueryUrl("chat", "ambryFile", "bulkDeleteFile",StringUtils.listToString(fileIds,','));
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }
}
