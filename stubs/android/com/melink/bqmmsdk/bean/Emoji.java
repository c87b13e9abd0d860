// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): one sticker of a package.
package com.melink.bqmmsdk.bean;

/**
 * A sticker: its code.
 */
public class Emoji {

    private String emoCode;

    public Emoji(String emoCode) {
        this.emoCode = emoCode;
    }

    public String getEmoCode() {
        return emoCode;
    }
}
