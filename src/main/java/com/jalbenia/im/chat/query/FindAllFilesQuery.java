/*
 * Paged GET request to chat/ambryFile/findAllFiles that lists a user's files, optionally narrowed
 * by file type and sort order; the constructor installs a QueryParser for the response.
 */
package com.jalbenia.im.chat.query;

import com.jalbenia.im.users.query.QueryParser;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class FindAllFilesQuery extends JsonQuery {
    private String userId;
    private int fileType;
    private int sort;
    private int page;
    private int size;

    /**
     * Note the argument order: sort comes before userId.
     */
    public FindAllFilesQuery(int sort,String userId, int fileType, int page, int size) {
        setParser(new QueryParser(this));
        this.userId = userId;
        this.fileType = fileType;
        this.sort = sort;
        this.page = page;
        this.size = size;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "ambryFile", "findAllFiles");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, String> params = request.getParameters();
        putValue(params, "userId", userId);
        // -1 means no filter: new FindAllFilesQuery(-1, "u1", 2, 0, 20) passes userId,
        // fileTypes=2, page 0 and size 20 but no sort. The type goes under the plural key
        // fileTypes.
        if (fileType != -1) {
            putValue(params, "fileTypes",String.valueOf(fileType));
        }
        if(sort != -1){
            putValue(params,"sort",String.valueOf(sort));
        }
        putValue(params, "page", page);
        putValue(params, "size", size);
    }
}
