/*
 * Converts a call's opponent list to JSON and back by delegating both directions to
 * OpponentsJsonHelper.
 */
package com.jalbenia.im.videochat.webrtc;

import com.jalbenia.im.core.helper.Lo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OpponentsConverter implements com.jalbenia.im.chat.callback.Converter {
    @Override
    public Object convert(Object object) {
        return com.jalbenia.im.videochat.webrtc.json.OpponentsJsonHelper.toJson((List) object);
    }

    public Object fromJson(Object object) {
        // A parse failure is logged and returned as null instead of being thrown, so callers must
        // handle a null result.
        try {
            return com.jalbenia.im.videochat.webrtc.json.OpponentsJsonHelper.fromJson((JSONArray) object);
        } catch (JSONException e) {
            Lo.e("Failed to parse OpponentsList");
        }
        return null;
    }
}
