/*
 * Turns one dialog JSON object into a QBChatDialog by parsing it again with org.json and walking
 * its keys. It calls the matching setter for each known key and ignores the rest. Occupant user
 * objects go to Gson with QBUserDeserializer. A JSONException ends the walk early, and the dialog
 * filled so far is returned, never null.
 */
package com.jalbenia.im.dialog.model;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.contacts.model.QBUserDeserializer;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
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
 * Raw JsonDeserializer; the type and context arguments are not used.
 */
public class QBChatDialogDeserializer implements JsonDeserializer {


    public QBChatDialog deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        String jsonString = null;
        String key = null;
        String value = null;
        // Starts from an empty id, so JSON without "_id" yields a dialog whose id is the empty
        // string.
        QBChatDialog chatDialog = new QBChatDialog("");
        try {

            // Gson's element is turned back into text and parsed again so the org.json API can
            // read it; each key, known or not, is visited once.
            jsonString = json.toString();
            JSONObject jsonObject = new JSONObject(jsonString);

            Iterator it = jsonObject.keys();
            while (it.hasNext()) {
                key = (String) it.next();
                // A JSON null becomes an empty string. Numeric keys other than last_message_date_sent,
                // created_at and updated_at must hold numbers: an empty
                // value makes parseInt or parseLong throw NumberFormatException, which the catch
                // below does not handle.
                if (jsonObject.isNull(key)) {
                    value = "";
                } else {
                    value = jsonObject.getString(key);
                }

                // Fills both the entity id from QBEntity and the dialog id that equals and
                // hashCode use.
                if (key.equals("_id")) {
                    chatDialog.setId(value);
                    chatDialog.setDialogId(value);

                } else if (key.equals("name")) {
                    chatDialog.setName(value);
                } else if (key.equals("type")) {
                    // The value text is parsed as an int, so "type": 2 becomes 2, and that code is
                    // mapped through QBDialogType.parseByCode.
                    chatDialog.setType(QBDialogType.parseByCode(Integer.parseInt(value)));
                } else if (key.equals("user_id")) {
                    chatDialog.setUserId(value);

                } else if (key.equals("photo")) {
                    chatDialog.setPhoto(value);
                } else if (key.equals("last_message")) {
                    chatDialog.setLastMessage(value);

                } else if (key.equals("last_message_user_id")) {
                    chatDialog.setLastMessageUserId(value);

                } else if (key.equals("last_message_date_sent")) {
                    // An empty value, which comes from a JSON null, leaves the field at 0, so
                    // compareTo falls back to createdAt.
                    if (!value.isEmpty()) {
                        chatDialog.setLastMessageDateSent(Long.parseLong(value));
                    }
                } else if (key.equals("created_at")) {
                    if (!value.isEmpty()) {
                        chatDialog.setCreatedAt(Long.parseLong(value));
                    }

                } else if (key.equals("updated_at")) {
                    if (!value.isEmpty()) {
                        chatDialog.setUpdatedAt(Long.parseLong(value));
                    }

                } else if (key.equals("occupants_ids")) {
                    // Read with getJSONArray rather than the string value; a null or non-array
                    // value throws JSONException, which ends the key walk.
                    ArrayList<String> occupantsIdList = new ArrayList<String>();

                    JSONArray occupantsIdArray = jsonObject.getJSONArray(key);

                    if (occupantsIdArray != null) {
                        for (int i = 0; i < occupantsIdArray.length(); i++) {
                            occupantsIdList.add(occupantsIdArray.getString(i));
                        }

                        chatDialog.setOccupantsIds(occupantsIdList);
                    }
                } else if (key.equals("occupants")) {
                    ArrayList<QBUser> occupantsList = new ArrayList<QBUser>();

                    JSONArray occupantsArray = jsonObject.getJSONArray(key);

                    if (occupantsArray != null) {

                        for (int i = 0; i < occupantsArray.length(); i++) {
                            // Null entries are skipped. Each object is serialised again and parsed
                            // into a QBUser by a Gson built for that element with
                            // QBUserDeserializer registered.
                            if (!occupantsArray.isNull(i)) {
                                String userJson = occupantsArray.getJSONObject(i).toString();
                                GsonBuilder gson = new GsonBuilder();
                                gson.registerTypeAdapter(QBUser.class, new QBUserDeserializer());
                                QBUser user = gson.create().fromJson(userJson, QBUser.class);

                                occupantsList.add(user);

                            }


                        }

                        chatDialog.setOccupantUsers(occupantsList);

                    }
                }


            }

        } catch (JSONException e) {

            // Prints the trace and falls through to return the partly filled dialog; keys after
            // the failing one are never read.
            ThrowableExtension.printStackTrace(e);
        }
        return chatDialog;
    }


}
