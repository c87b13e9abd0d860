/*
 * Computes an HMAC-SHA1 of data under key and returns it as a lowercase hex string.
 */
package com.jalbenia.im.core.helper;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignHelper {
    public static String calculateHMAC_SHA(String data, String key)
            throws java.security.SignatureException {
        String result;
        byte[] rawHmac;
        try {

            // Key and data are converted to bytes with the platform default charset.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmacBytes = data.getBytes();
            rawHmac = mac.doFinal(rawHmacBytes);
            StringBuilder sb = new StringBuilder(rawHmac.length * 2);
            for (byte b : rawHmac) {
                // Masking with 0xFF maps a negative byte into 0-255, and a single digit gets a
                // leading zero, so every byte gives two characters. For example, byte -1 gives
                // "ff" and byte 10 gives "0a", and the 20-byte MAC becomes 40 characters.
                String st = Integer.toHexString(b & 0xFF);
                if (st.length() == 1) {
                    sb.append('0');
                }
                sb.append(st);
            }
            result = sb.toString();
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
        return result;
    }
}
