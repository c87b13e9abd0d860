/*
 * Reads the Gson tree by turning it back into text and re-parsing it with org.json, then walks the
 * keys one at a time and hands each value to the matching setter. Numbers are parsed from their
 * text, the id arrays are copied by toList, attachment objects become QBAttachment instances, and
 * extra goes through a separate Gson that has the extra deserializer registered.
 */
package com.jalbenia.im.chat.model;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a message JSON object (the msgData of a socket envelope, or an item of a history page)
 * onto QBChatMessage key by key. Unknown keys are ignored and absent keys keep the defaults.
 * extra may be an object or a string holding one; it is read with ChatMessageExtraDeserializer.
 */
public class QBChatMessageDeserializer implements JsonDeserializer<QBChatMessage> {

    @Override
    public QBChatMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBChatMessage message = new QBChatMessage();
        try {
            // The org.json copy lets every key be read as text through getString.
            JSONObject object = new JSONObject(json.toString());
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSON null is skipped, so that field keeps its default; recipient and read
                // lists stay empty rather than null.
                if (object.isNull(key)) {
                    continue;
                }
                String value = object.getString(key);
                if (key.equals("_id")) {
                    message.setId(value);
                } else if (key.equals("message")) {
                    message.setBody(value);
                } else if (key.equals("sender_id")) {
                    message.setSenderId(value);
                } else if (key.equals("chat_dialog_id")) {
                    message.setDialogId(value);
                } else if (key.equals("date_sent")) {
                    // Text that is not a number throws NumberFormatException, which the
                    // JSONException catch below does not handle.
                    message.setDateSent(Long.parseLong(value));
                } else if (key.equals("type")) {
                    message.setType(Integer.parseInt(value));
                } else if (key.equals("recipient_ids")) {
                    message.setRecipientIds(toList(object.getJSONArray(key)));
                } else if (key.equals("read_ids")) {
                    message.setReadIds(toList(object.getJSONArray(key)));
                } else if (key.equals("attachments")) {
                    JSONArray array = object.getJSONArray(key);
                    ArrayList<QBAttachment> attachments = new ArrayList<QBAttachment>();
                    for (int i = 0; i < array.length(); i++) {
                        // An item that is not an object is skipped, so the attachment list can be
                        // shorter than the array.
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            attachments.add(new QBAttachment(item.optString("url")));
                        }
                    }
                    message.attachments = attachments;
                } else if (key.equals("extra")) {
                    // A new Gson is built for each extra value, so the extra deserializer applies
                    // only here.
                    GsonBuilder gson = new GsonBuilder();
                    gson.registerTypeAdapter(ChatMessageExtra.class, new ChatMessageExtraDeserializer());
                    message.setExtra(gson.create().fromJson(value, ChatMessageExtra.class));
                }
            }
        } catch (JSONException e) {
            // Keys read before the failure keep their values, and the partly filled message is
            // still returned.
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Keeps the array's order and reads each element as text; an empty array gives an empty list.
     */
    private static ArrayList<String> toList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
