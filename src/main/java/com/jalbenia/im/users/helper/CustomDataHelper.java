package com.jalbenia.im.users.helper;

import com.google.gson.Gson;

/**
 * Turns a user's custom data, kept as JSON text, into an object of a given class and back.
 */
public class CustomDataHelper {

    /**
     * Null when the class or the text is missing.
     */
    public static Object parse(Class customDataClass, String customData) {
        if (customDataClass == null || customData == null) {
            return null;
        }
        return new Gson().fromJson(customData, customDataClass);
    }

    public static String serialize(Object customDataObject) {
        return new Gson().toJson(customDataObject);
    }
}
