/*
 * POST request that stores a chat message as a favorite. The message is serialized to JSON with a
 * plain Gson instance and sent as "data", along with the sender id, type, keyId and each keyword.
 * The reply is parsed as SaveFavoritesResponseModel.
 */
package com.jalbenia.im.server.user.query;

import android.util.Log;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuerySaveUserFavorites extends JsonQuery {
    private String senderId;
    private  int type;
    private String keyId;
    private QBChatMessage data;
    private List<String> keyWord = new ArrayList<String>();

    public QuerySaveUserFavorites(String senderId,
                                  QBChatMessage msg,
                                  int type,
                                  List<String> keyword,
                                  String keyId){
        this.senderId = senderId;
        this.data = msg;
        this.type = type;
        this.keyId = keyId;
        // Copies the keywords, so a null list throws here and later edits to the caller's list are
        // not seen.
        this.keyWord.addAll(keyword);

        this.getParser().setDeserializer(SaveFavoritesResponseModel.class);
    }

    @Override
    public String getUrl() {
        return buildDemoQueryUrl("user", "favorite", "saveUserFavorites");
    }



    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> postParams = request.getParameters();

        Gson gson = new Gson();
        // Serialization happens when the parameters are set, not at construction, so changes made
        // to the message before the request is built are included.
        String dataJson = gson.toJson(data);
        Log.e("keyWord[]==========", keyWord.toString());

        putValue(postParams, "senderId", senderId);
        putValue(postParams, "data", dataJson);
        putValue(postParams, "type", type);
        putValue(postParams, "keyId", keyId);

        // Each keyword is passed to putValue under the same name, "keyWord[]", in list order.
        for (int i=0; i< keyWord.size(); i++){
            putValue(postParams, "keyWord[]", keyWord.get(i));
        }
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }


}
