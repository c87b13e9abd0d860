/*
 * Converts a list of opponent ids to a JSONArray of strings and back. toJson writes each element
 * through String.valueOf, so numeric ids come back from fromJson as strings, e.g. 42 returns as
 * "42".
 */
package com.jalbenia.im.videochat.webrtc.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Opponent id lists to and from their JSON array form.
 */
public final class OpponentsJsonHelper {

    private OpponentsJsonHelper() {
    }

    public static JSONArray toJson(List opponents) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array rather than an exception.
        if (opponents != null) {
            for (Object id : opponents) {
                array.put(String.valueOf(id));
            }
        }
        return array;
    }

    public static List<String> fromJson(JSONArray array) throws JSONException {
        List<String> opponents = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            opponents.add(array.getString(i));
        }
        return opponents;
    }
}
