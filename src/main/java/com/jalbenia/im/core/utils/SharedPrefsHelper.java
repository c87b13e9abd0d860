/*
 * Wraps CoreApp's private "qb" SharedPreferences file in a lazily created singleton. It offers
 * typed save, untyped get with an optional default, delete and has, and every write is committed
 * synchronously with commit. It also keeps its own smaller QBUser record under the id, login,
 * password, full-name and tags keys. That record counts as present only when both login and
 * password keys exist.
 */
package com.jalbenia.im.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.helper.StringifyArrayList;

/**
 * Shared preferences helper
 */
public class SharedPrefsHelper {
    private static SharedPrefsHelper instance;
    private SharedPreferences preferences;

    /**
     * Synchronized so that concurrent first calls create only one instance. The first call
     * requires CoreApp.getInstance() to be available.
     */
    public static synchronized SharedPrefsHelper getInstance() {
        if (instance == null) {
            instance = new SharedPrefsHelper();
        }
        return instance;
    }

    private SharedPrefsHelper() {
        instance = this;
        preferences = CoreApp.getInstance().getSharedPreferences("qb", Context.MODE_PRIVATE);
    }

    public void delete(String key) {
        // A missing key is skipped without opening an editor or committing.
        if (preferences.contains(key)) {
            getEditor().remove(key).commit();
        }
    }

    /**
     * A null value puts nothing, so the commit leaves the key unchanged. An unsupported type
     * throws RuntimeException before anything is committed. Enums are stored by toString and come
     * back from get as a String.
     */
    public void save(String key, Object value) {
        SharedPreferences.Editor editor = getEditor();

        if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float) value).floatValue());
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value).longValue());
        } else if (value instanceof String) {
            editor.putString(key, ((String) value));
        } else if (value instanceof Enum) {
            editor.putString(key, value.toString());
        } else if (value != null) {
            throw new RuntimeException("Attempting to save non-supported preference");
        }

        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // Reads from the map returned by getAll. Because of the unchecked cast, a type mismatch
        // shows up as ClassCastException where the caller assigns the result.
        return (T) preferences.getAll().get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defVal) {
        // A stored value always wins; defVal is returned only when the key is absent.
        T v = (T) preferences.getAll().get(key);
        return v == null ? defVal : v;
    }

    public boolean has(String key) {
        return preferences.contains(key);
    }

    public void saveQbUser(QBUser qbUser) {

        save("qb_user_id", qbUser.getId());
        save("qb_user_login", qbUser.getLogin());
        save("qb_user_password", qbUser.getPassword());
        save("qb_user_full_name", qbUser.getFullName());
        save("qb_user_tags", qbUser.getTags().getItemsAsString());
    }

    public void removeQbUser() {
        delete("qb_user_id");
        delete("qb_user_login");
        delete("qb_user_password");
        delete("qb_user_full_name");
        delete("qb_user_tags");
    }

    public QBUser getQbUser() {
        if (hasQbUser()) {
            String userId = get("qb_user_id");
            String userLogin = get("qb_user_login");
            String userPassword = get("qb_user_password");
            String userFullName = get("qb_user_full_name");
            // Tags are split on commas without trimming, and the whole array is added at once.
            // With no tags key the user gets null tags rather than an empty list.
            String tags = get("qb_user_tags");
            StringifyArrayList<String> userTags = null;
            if (tags != null) {
                userTags = new StringifyArrayList<>();
                String tempArray[] = tags.split(",");
                userTags.add(tempArray);
            }

            QBUser qbUser = new QBUser(userLogin, userPassword);
            qbUser.setId(userId);
            qbUser.setFullName(userFullName);
            qbUser.setTags(userTags);

            return qbUser;
        }
        // Returned when either the login or the password key is missing.
        return null;
    }

    public boolean hasQbUser() {
        return (has("qb_user_login") && has("qb_user_password"));
    }

    /**
     * Removes every key in the "qb" file, including those written through SharedPreferencesUtil.
     */
    public void clearAllData() {
        getEditor().clear().commit();
    }

    private SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }
}
