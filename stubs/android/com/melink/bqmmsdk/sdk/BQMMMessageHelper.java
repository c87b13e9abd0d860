// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): message text and data of stickers.
package com.melink.bqmmsdk.sdk;

import com.melink.bqmmsdk.bean.Emoji;

import org.json.JSONArray;

import java.util.List;

/**
 * Turns what the user sends into the message text and the sticker data sent beside it. The data is
 * a JSON array of [code, kind] pairs: kind "1" for a sticker, "0" for text.
 */
public class BQMMMessageHelper {

    public static String getFaceMessageString(Emoji face) {
        return "[" + face.getEmoCode() + "]";
    }

    public static JSONArray getFaceMessageData(Emoji face) {
        JSONArray data = new JSONArray();
        data.put(pair(face.getEmoCode(), "1"));
        return data;
    }

    public static String getMixedMessageString(List<Object> emojis) {
        StringBuilder text = new StringBuilder();
        for (Object item : emojis) {
            if (item instanceof Emoji) {
                text.append(getFaceMessageString((Emoji) item));
            } else if (item != null) {
                text.append(item.toString());
            }
        }
        return text.toString();
    }

    public static JSONArray getMixedMessageData(List<Object> emojis) {
        JSONArray data = new JSONArray();
        for (Object item : emojis) {
            if (item instanceof Emoji) {
                data.put(pair(((Emoji) item).getEmoCode(), "1"));
            } else if (item != null) {
                data.put(pair(item.toString(), "0"));
            }
        }
        return data;
    }

    private static JSONArray pair(String code, String kind) {
        JSONArray pair = new JSONArray();
        pair.put(code);
        pair.put(kind);
        return pair;
    }
}
