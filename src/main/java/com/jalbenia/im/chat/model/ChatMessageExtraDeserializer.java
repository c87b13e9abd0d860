/*
 * Builds a ChatMessageExtra from a Gson tree by re-parsing its JSON text with org.json and walking
 * its keys. Each recognized key goes to the matching setter, and any other key is skipped. Keys
 * absent from the input leave the field at its default. A JSONException stops the walk and returns
 * the object filled so far.
 */
package com.jalbenia.im.chat.model;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageExtraDeserializer implements JsonDeserializer<ChatMessageExtra> {
    @Override
    public ChatMessageExtra deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        ChatMessageExtra cme = new ChatMessageExtra();
        try {
            String jsonStr = null;
            // Re-serializing to text lets org.json do the key walk; a non-object input such as an
            // array makes the JSONObject constructor throw, and an empty ChatMessageExtra is
            // returned.
            jsonStr = json.toString();
            JSONObject jsonData = new JSONObject(jsonStr);
            Iterator<String> keys = jsonData.keys();
            //遍历Json
            while (keys.hasNext()) {
                String key = keys.next();
                String value;
                // Null values become "" first so the numeric branches below can test for emptiness
                // and skip the value.
                if (jsonData.isNull(key)) {
                    value = "";
                } else {
                    value = jsonData.getString(key);
                }
                //区分字段的key
                if (key.equals("seconds")) {
                    if (!TextUtils.isEmpty(value)) {
                        // seconds may be fractional: it is parsed as a double and formatted with
                        // no decimals, which rounds half to even by DecimalFormat's default, so
                        // "3.6" gives 4 and "2.5" gives 2.
                        cme.setSeconds(Integer.parseInt(new DecimalFormat("######0").format(Double.parseDouble(value))));
                    }
                } else if (key.equals("width")) {
                    if (!TextUtils.isEmpty(value)) {
                        // width, height and size must be whole numbers in text form; "12.5" or a
                        // value beyond the int or long range throws NumberFormatException, which
                        // the JSONException handler does not catch.
                        cme.setWidth(Integer.parseInt(value));
                    }
                } else if (key.equals("height")) {
                    if (!TextUtils.isEmpty(value)) {
                        cme.setHeight(Integer.parseInt(value));
                    }
                } else if (key.equals("name")) {
                    // Text fields are set even when empty, so a JSON null here stores an empty
                    // string rather than leaving the field null.
                    cme.setName(value);
                } else if (key.equals("url")) {
                    cme.setUrl(value);
                } else if (key.equals("fileToken_own")) {
                    cme.setFileToken_own(value);
                } else if (key.equals("fileToken_friend")) {
                    cme.setFileToken_friend(value);
                } else if (key.equals("file_type")) {
                    cme.setFileType(value);
                } else if (key.equals("file_path")) {
                    cme.setFilePath(value);
                } else if (key.equals("size")) {
                    if (!TextUtils.isEmpty(value)) {
                        cme.setSize(Long.parseLong(value));
                    }
                } else if (key.equals("session_id")) {
                    cme.setSessionId(value);
                } else if (key.equals("call_type")) {
                    cme.setCallType(value);
                } else if (key.equals("lat")) {
                    cme.setLat(value);
                } else if (key.equals("lng")) {
                    cme.setLng(value);
                } else if (key.equals("address")) {
                    cme.setAddressDetail(value);
                } else if (key.equals("thumb")) {
                    cme.setThumb(value);

                } else if (key.equals("title")) {
                    cme.setArticleTitle(value);

                } else if (key.equals("article_desc")) {
                    cme.setArticleDescription(value);

                } else if (key.equals("image_url")) {
                    cme.setArticleImageUrl(value);

                } else if (key.equals("recommend_user_id")) {
                    cme.setRecommend_user_id(value);

                } else if (key.equals("recommend_user_avatar")) {
                    cme.setRecommend_user_avatar(value);

                } else if (key.equals("msg_data")) {
                    cme.setStickerData(value);

                } else if (key.equals("at_list")) {
                    List<String> mLis = new ArrayList<>();
                    // If at_list is not an array (including null), this gives null and the list is
                    // left unset.
                    JSONArray mgeAray = jsonData.optJSONArray(key);
                    if (mgeAray != null) {
                        for (int i = 0; i < mgeAray.length(); i++) {
                            mLis.add(mgeAray.getString(i));
                        }
                        // Passed through setAtList, which appends into the new object's initially
                        // empty list.
                        cme.setAtList(mLis);
                    }
                } else if (key.equals("mergeJsonMessages")) {
                    // Only the string form is filled; the merged message list stays empty until
                    // ChatMessageExtra.getMergeMessageList parses it.
                    cme.setMergeJsonMessages(value);
                } else if (key.equals("senderAvatar")) {
                    cme.setSenderAvatar(value);
                } else if (key.equals("senderName")) {
                    cme.setSenderName(value);
                }
            }
            return cme;
        } catch (JSONException je) {
            // The stack trace is printed and the partly filled object returned, so a caller cannot
            // tell a failed parse from a sparse one.
            je.printStackTrace();
            return cme;
        }
    }
}
