/*
 * Paged GET request to chat/ambryFile/findFilesByWord that searches a user's files by a word. It
 * takes the same optional type and sort filters as FindAllFilesQuery and uses a QueryParser for
 * the response.
 */
package com.jalbenia.im.chat.query;

import com.jalbenia.im.users.query.QueryParser;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;

import java.util.Map;

public class FindFilesByWordQuery extends JsonQuery{
    //查找
    /*参数
      word	搜索的名字
      userId	user的userId
      fileTypes	文件类型
      sort	排序
      page	页码
      size	每页条数*/
    private String word;
    private String userId;
    //分页条件
    private int page;
    private int size;
    //类型: 搜索条件
    private int fileType;
    private int sort;

    /**
     * The word comes first, then sort before userId, so the argument order differs from the field
     * order.
     */
    public FindFilesByWordQuery(String word, int sort, String userId, int fileType, int page, int size) {
        setParser(new QueryParser(this));
        this.word = word;
        this.userId = userId;
        this.fileType = fileType;
        this.sort = sort;
        this.page = page;
        this.size = size;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "ambryFile", "findFilesByWord");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, String> params = request.getParameters();
        putValue(params, "word", word);
        putValue(params, "userId", userId);
        // A fileType or sort of -1 leaves that key out, and any other value is sent as its decimal
        // text, the type under fileTypes. word, userId, page and size are passed every time.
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
