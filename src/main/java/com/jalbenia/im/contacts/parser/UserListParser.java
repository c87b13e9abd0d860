/*
 * Turns a REST response whose body is a JSON array of user objects into an ArrayList of QBUser.
 * parseJsonResponse hands the response to parseResponseUsers, which checks that the body is an
 * array and then calls parseUsers to map each element with Gson. Parse errors are printed, and the
 * caller gets an empty or partial list instead of an exception.
 */
package com.jalbenia.im.contacts.parser;

import android.util.Log;

import com.jalbenia.im.contacts.model.QBUser;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;

import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListParser extends QBJsonParser {
    public UserListParser(JsonQuery query) {
        super(query);
    }

    @Override
    public Object parseJsonResponse(RestResponse restResponse, Result result) {
        return parseResponseUsers(restResponse, result);
    }


    /**
     * Each element is turned back into a string and read into QBUser by Gson. Missing keys
     * therefore keep QBUser's initial values, such as empty dialog lists.
     */
    public ArrayList<QBUser> parseUsers(String json) {
        ArrayList<QBUser> users = new ArrayList<>();
        try {
            JSONArray jsons = new JSONArray(json);
            Log.d("====3333", jsons.toString());
            Gson gson = new Gson();
            for (int i = 0; i < jsons.length(); i++) {
                // optJSONObject returns null for an element that is not an object. The resulting
                // exception is caught below, so the loop stops there and the users already read
                // are returned.
                JSONObject object = jsons.optJSONObject(i);
                QBUser user = gson.fromJson(object.toString(), QBUser.class);
                users.add(user);
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return users;
    }


    public ArrayList<QBUser> parseResponseUsers(RestResponse restResponse, Result result) {
        QBUser user = new QBUser();
        ArrayList<QBUser> users = new ArrayList<>();
        // A null response, or a body that is not an array, gives an empty list rather than null.
        if (null != restResponse) {
            try {
                String json = restResponse.getRawBody();
                // throws if the body is not a JSON array
                new JSONArray(json);
                users = parseUsers(json);
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return users;
    }


}
