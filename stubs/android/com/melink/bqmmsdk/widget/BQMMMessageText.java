// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): a message text that shows stickers.
package com.melink.bqmmsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * Shows a message's text and stickers. Without sticker images, each sticker shows as its code in
 * brackets and text parts as they are.
 */
public class BQMMMessageText extends TextView {

    public BQMMMessageText(Context context) {
        super(context);
    }

    public BQMMMessageText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param data [code, kind] pairs as BQMMMessageHelper makes them
     */
    public void showSticker(JSONArray data) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            JSONArray pair = data.optJSONArray(i);
            if (pair == null) {
                continue;
            }
            if ("1".equals(pair.optString(1))) {
                text.append("[").append(pair.optString(0)).append("]");
            } else {
                text.append(pair.optString(0));
            }
        }
        setText(text.toString());
    }
}
