// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): the send callback.
package com.melink.bqmmsdk.sdk;

import com.melink.bqmmsdk.bean.Emoji;

import java.util.List;

/**
 * Told when the user sends: a single sticker, or the edit view's content (text and stickers).
 */
public interface IBqmmSendMessageListener {

    void onSendFace(Emoji face);

    /**
     * @param emojis         the content: Strings for text, Emoji for stickers
     * @param isMixedMessage true when the content holds stickers; false when it is plain text
     */
    void onSendMixedMessage(List<Object> emojis, boolean isMixedMessage);
}
