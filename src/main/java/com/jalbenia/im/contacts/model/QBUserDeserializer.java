/*
 * Turns a Gson JSON element into a QBUser by re-parsing its text with org.json and sending each
 * known key to the matching setter; other keys are skipped. Text fields get the value as a string,
 * and JSON null becomes an empty string. The three timestamp keys are parsed as longs only when
 * non-empty, and three array keys become string lists. A JSON parse failure is printed, and the
 * user filled so far is still returned.
 */
package com.jalbenia.im.contacts.model;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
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

public class QBUserDeserializer implements JsonDeserializer<QBUser> {

	@Override
	public QBUser deserialize(JsonElement en, Type type, JsonDeserializationContext ct) {
		QBUser qbUser = new QBUser();
		try {
			String json = en.toString();
			// Going through toString lets the org.json key iterator walk the fields; input that is
			// not a JSON object throws here and yields an empty QBUser.
			JSONObject object = new JSONObject(json);
			Iterator<String> ite = object.keys();
			while (ite.hasNext()) {
				String key = ite.next();
				String value = null;
				// Mapping null to an empty string keeps null out of the setters and lets the
				// timestamp checks skip it, so "created_at": null leaves createdAt unset.
				if (object.isNull(key)) {
					value = "";
				} else {
					value = object.getString(key);
				}
				if (key.equals("_id")) {
					qbUser.setId(value);
				} else if (key.equals("full_name")) {
					qbUser.setFullName(value);
				} else if (key.equals("phone")) {
					qbUser.setPhone(value);
                }else if (key.equals("full_name_pinyin")) {
                    qbUser.setFullNamePinyin(value);
				} else if (key.equals("region")) {
					qbUser.setRegion(value);
				} else if (key.equals("avatar")) {
					qbUser.setAvatar(value);
				} else if (key.equals("memo")) {
					qbUser.setMemo(value);
				} else if (key.equals("nick_name")) {
					qbUser.setNickName(value);
				} else if (key.equals("gender")) {
					qbUser.setGender(value);
				} else if (key.equals("about")) {
					qbUser.setAbout(value);
				} else if (key.equals("login")) {
					qbUser.setLogin(value);
				} else if (key.equals("password")) {
					qbUser.setPassword(value);
				} else if (key.equals("last_request_at")) {
					if (value.length() > 0) {
						// A non-numeric value makes Long.parseLong throw NumberFormatException,
						// which the JSONException handler below does not catch.
						qbUser.setLastRequestAt(Long.parseLong(value));
					}
				} else if (key.equals("created_at")) {
					if (value.length() > 0) {
						qbUser.setCreatedAt(Long.parseLong(value));
					}
				} else if (key.equals("updated_at")) {
					if (value.length() > 0) {
						qbUser.setUpdatedAt(Long.parseLong(value));
					}
				} else if (key.equals("hidden_dialogs")) {
					List<String> arr = new ArrayList<String>();
					// optJSONArray gives null when the value is not an array, so the list is then
					// left unset instead of being set to an empty one.
					JSONArray jarray = object.optJSONArray(key);
					if (jarray != null) {
						for (int i = 0; i < jarray.length(); i++) {
							arr.add(jarray.getString(i));
						}
						qbUser.setHideDialogList(arr);
					}
				} else if (key.equals("top_dialogs")) {
					List<String> arr = new ArrayList<String>();
					JSONArray jarray = object.optJSONArray(key);
					if (jarray != null) {
						for (int i = 0; i < jarray.length(); i++) {
							arr.add(jarray.getString(i));
						}
						qbUser.setTopDialogList(arr);
					}
				} else if (key.equals("mute_notifications")) {
					List<String> arr = new ArrayList<String>();
					JSONArray jarray = object.optJSONArray(key);
					if (jarray != null) {
						for (int i = 0; i < jarray.length(); i++) {
							arr.add(jarray.getString(i));
						}
						qbUser.setMuteDialogList(arr);
					}
				}
			}
		} catch (JSONException e) {
			// Only logs; fields set before the failing key stay on the returned user.
			ThrowableExtension.printStackTrace(e);
		}
		return qbUser;
	}

}
