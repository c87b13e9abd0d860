/*
 * Gson deserializer for one favorites entry. It turns the incoming element into an org.json object
 * and walks its keys. For the "message" key only, it parses the value as a QBChatMessage, using a
 * Gson instance that has QBChatMessageDeserializer registered. Every other key is read and then
 * ignored.
 */
package com.jalbenia.im.server.user.parsers;

import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBChatMessageDeserializer;
import com.jalbenia.im.server.user.model.WMUserFavoritesData;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WMUserFavoritesDataDeserializer implements JsonDeserializer<WMUserFavoritesData> {
    @Override
    public WMUserFavoritesData deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        WMUserFavoritesData wmUserFavoritesData = new WMUserFavoritesData();
        try {
            // Re-parsing through org.json gives key iteration and string access for each field.
            String jsonMy = json.toString();
            JSONObject jo = new JSONObject(jsonMy);
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String result = "";
                // A JSON null becomes the empty string. For a nested object, Android's getString
                // returns its JSON text, which is what the message parsing below consumes.
                if (jo.isNull(key)) {
                    result = "";
                } else {
                    result = jo.getString(key);
                }

                if (key.equals("message")) {
                    String message = result;
                    Log.e("WMUserFavoritesData", "==" +message);
                    // A new builder is made for each message so that the custom message
                    // deserializer is registered before parsing.
                    GsonBuilder gson = new GsonBuilder();
                    gson.registerTypeAdapter(QBChatMessage.class, new QBChatMessageDeserializer());
                    QBChatMessage mQBChatMessage = gson.create().fromJson(message, QBChatMessage.class);
                    wmUserFavoritesData.setMessage(mQBChatMessage);
                }
            }
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned, so its message can
            // stay unset.
            e.printStackTrace();
        }
        return wmUserFavoritesData;
    }
}
