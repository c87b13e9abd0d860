/*
 * Turns a dialog's custom-data JSON object into a QBDialogCustomData by walking its keys once.
 * class_name sets the class name, arrays become Java lists, and every other value goes into the
 * fields map under its own key. A JSONException while reading ends the walk, and the partly filled
 * object is still returned.
 */
package com.jalbenia.im.dialog.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QBDialogCustomDataDeserializer implements JsonDeserializer<QBDialogCustomData> {
    @Override public QBDialogCustomData deserialize(JsonElement json, Type typeOfT,
                                                    JsonDeserializationContext context) {
        QBDialogCustomData qbDialogCustomData = new QBDialogCustomData();

        try {
            // The Gson tree is turned back into JSON text and parsed again with org.json so its
            // keys can be iterated one by one.
            JSONObject params = new JSONObject(json.toString());
            Iterator<String> keys = params.keys();

            while (keys.hasNext()) {
                String fieldName = keys.next();
                Object value = params.get(fieldName);

                if (("class_name").equals(fieldName)) {
                    qbDialogCustomData.setClassName(String.valueOf(value));
                } else if (value instanceof JSONArray) {
                    parseArrayValue((JSONArray)value, qbDialogCustomData, fieldName);
                } else {
                    // JSON null and the literal string "null" are both stored as a Java null, so
                    // {"a":"null"} yields a null entry for a.
                    if (value == JSONObject.NULL || value.equals("null")) {
                        value = null;
                    }
                    qbDialogCustomData.getFields().put(fieldName, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  qbDialogCustomData;
    }

    private boolean parseArrayValue(JSONArray jsonArray, QBDialogCustomData qbDialogCustomData, String key) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Object item = jsonArray.get(i);
                // JSON null items become Java null, so [1,null] is stored as a list holding 1 and
                // null.
                list.add(item == JSONObject.NULL ? null : item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        qbDialogCustomData.getFields().put(key, list);
        return true;
    }
}
