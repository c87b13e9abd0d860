/*
 * Parses a favorites list response into WMUserFavorites objects. parseJsonResponse first checks
 * that the raw body parses as a JSON array, and only then hands it to parseData. parseData maps
 * each element with a plain Gson instance.
 */
package com.jalbenia.im.server.user.parsers;

import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class WMUserFavoritesJsonParser extends QBJsonParser {

    public WMUserFavoritesJsonParser(JsonQuery query)  {
        super(query);
    }

    /**
     * Any exception ends the loop, and the beans parsed before it are returned. An element that is
     * not an object makes optJSONObject return null, which then fails at toString.
     */
    public ArrayList<WMUserFavorites> parseData(String json) {
        ArrayList<WMUserFavorites> datas =
                new ArrayList<WMUserFavorites>();
        try {
            JSONArray ja = new JSONArray(json);
            Gson gson = new Gson();
            for (int i = 0; i < ja.length(); i ++) {
                WMUserFavorites bean = null;
                bean = gson.fromJson(ja.optJSONObject(i).toString(), WMUserFavorites.class);
                datas.add(bean);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return datas;
    }

    @Override
    public ArrayList<WMUserFavorites> parseJsonResponse(RestResponse response,
                                                             Result result) {

        // The list starts empty, so a null response or a body that is not an array returns an
        // empty list.
        ArrayList<WMUserFavorites> datas = new ArrayList<WMUserFavorites>();
        if (response != null) {
            try {
                String rspStr = response.getRawBody();
                // only parse when the body is a JSON array
                new JSONArray(rspStr);
                // The body is parsed again here. The check above only decides whether to parse at
                // all.
                datas = this.parseData(rspStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return datas;
    }


}
