// Stand-in for the BQMM sticker SDK (vendor AAR, not served by any registry): one sticker of a package.
package com.melink.bqmmsdk.bean;

/**
 * A sticker: its code. This stand-in ships no sticker packages, so
 * no Emoji is ever picked from the keyboard.
 */
public class Emoji {

    private String emoCode;

    public String getEmoCode() {
        return emoCode;
    }
}
