/*
 * Builds a QBChatDialog from a dialog JSON object by parsing it again with org.json and sending
 * each key to its matching setter; unknown keys are ignored. Scalar values are read as strings and
 * converted per field. Occupants are deserialized one by one through QBUserDeserializer, and the
 * data object goes to a Gson built with QBDialogCustomDataDeserializer. A JSONException stops the
 * key walk, and the dialog is returned with whatever was set before it.
 */
package com.jalbenia.im.dialog.model;

import android.text.TextUtils;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.contacts.model.QBUserDeserializer;
import com.jalbenia.im.core.helper.Lo;
import com.google.gson.Gson;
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

public class QBDialogDeserializer implements JsonDeserializer<QBChatDialog> {

    @Override
    public QBChatDialog deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        QBChatDialog qbChatDialog = new QBChatDialog();

        JSONObject params;

        try {
            params = new JSONObject(json.toString());

            Iterator<String> keys = params.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // A JSON null becomes the empty string, which the isEmpty checks below treat as
                // absent, so "updated_at": null leaves the updated time unset.
                String value = params.isNull(key) ? "" : params.getString(key);

                if (("created_at").equals(key)) {
                    // A null timestamp is skipped; a non-numeric one throws NumberFormatException,
                    // which is not caught here and leaves the method.
                    if (!TextUtils.isEmpty(value)) {
                        qbChatDialog.setCreatedAt(Long.parseLong(value));
                    }

                } else if (("updated_at").equals(key)) {
                    if (!TextUtils.isEmpty(value)) {
                        qbChatDialog.setUpdatedAt(Long.parseLong(value));
                    }

                } else if (("_id").equals(key)) {
                    qbChatDialog.setDialogId(String.valueOf(value));

                } else if (("last_message").equals(key)) {
                    qbChatDialog.setLastMessage(value);

                } else if (("last_message_date_sent").equals(key)) {
                    if (!TextUtils.isEmpty(value)) {
                        qbChatDialog.setLastMessageDateSent(Long.parseLong(value));
                    }
                } else if (("last_message_user_id").equals(key)) {
                    // Only this field and unread_messages_count catch NumberFormatException here;
                    // a failure is logged and the walk goes on with the next key.
                    try {
                        qbChatDialog.setLastMessageUserId(value);
                    } catch (NumberFormatException e) {
                        Lo.g("Can't parse lastMessageUserId field in chat dialog");
                    }
                } else if (("photo").equals(key)) {
                    qbChatDialog.setPhoto(String.valueOf(value));

                } else if (("type").equals(key)) {
                    // The numeric code is mapped through parseByCode, which gives null for a code
                    // it does not list, such as 4, while -1 yields INVALID.
                    qbChatDialog.setType(QBDialogType.parseByCode(Integer.parseInt(value)));

                } else if (("user_id").equals(key)) {
                    qbChatDialog.setUserId(value);

                } else if (("xmpp_room_jid").equals(key)) {
                    qbChatDialog.setRoomJid(value);
                } else if (("unread_messages_count").equals(key)){
                    try {
                        // For example "3" sets a count of 3, whereas the empty string from a null
                        // value throws, is logged, and leaves the count unset.
                        qbChatDialog.setUnreadMessageCount(Integer.valueOf(value));
                    } catch (NumberFormatException e){
                        Lo.g("Can't parse unreadMessageCount field in chat dialog");
                    }
                } else if (("name").equals(key)) {
                    qbChatDialog.setName(value);
                } else if (("name_pinyin").equals(key)) {
                    qbChatDialog.setNamePinyin(value);
                } else if (("occupants_ids").equals(key)) {
                    ArrayList<String> occupantsIds = new ArrayList<>();
                    // The array is read again from params rather than from value, since value only
                    // holds its string form.
                    JSONArray temp = params.getJSONArray(key);

                    if (temp == null) continue;

                    for (int i = 0; i < temp.length(); i++){
                        occupantsIds.add(temp.getString(i));
                    }

                    qbChatDialog.setOccupantsIds(occupantsIds);

                } else if (key.equals("occupants")) {
                    ArrayList<QBUser> occupantUsers = new ArrayList<>();
                    JSONArray temp = params.getJSONArray(key);
                    if (temp == null) continue;

                    for (int i = 0; i < temp.length(); i++) {
                        // Null entries are skipped, so [null, {...}] gives a one-user list.
                        if (temp.isNull(i)) continue;

                        String userJson = temp.getJSONObject(i).toString();
                        // Each occupant object is turned back into JSON text and parsed by a fresh
                        // Gson that uses QBUserDeserializer.
                        GsonBuilder gson = new GsonBuilder();
                        gson.registerTypeAdapter(QBUser.class, new QBUserDeserializer());
                        QBUser qbUser = gson.create().fromJson(userJson, QBUser.class);
                        occupantUsers.add(qbUser);
                    }
                    qbChatDialog.setOccupantUsers(occupantUsers);

                } else if (("data").equals(key)) {
                    Gson gson =
                            new GsonBuilder().registerTypeAdapter(QBDialogCustomData.class, new QBDialogCustomDataDeserializer()).create();
                    // value holds the data object's JSON text, which the custom-data deserializer
                    // parses into fields.
                    QBDialogCustomData qbDialogCustomData = gson.fromJson(value, QBDialogCustomData.class);
                    qbChatDialog.setCustomData(qbDialogCustomData);
                }
            }
        } catch (JSONException e) {
            // Keys not yet visited when the exception is thrown are never applied.
            Lo.g(e);
        }

        return qbChatDialog;
    }
}
