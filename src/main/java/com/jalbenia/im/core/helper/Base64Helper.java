/*
 * Base64-encodes a string's bytes in a chosen charset, UTF-8 by default, using NO_WRAP so the
 * output has no line breaks.
 */
package com.jalbenia.im.core.helper;

import android.util.Base64;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;

public class Base64Helper {

    public static String encode(String stringForEncode) {
        return encode(stringForEncode, "UTF-8");
    }

    public static String encode(String stringForEncode, String charsetName) {
        try {
            byte[] bytesForEncode = stringForEncode.getBytes(charsetName);
            return Base64.encodeToString(bytesForEncode, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
            // An unknown charset name becomes an unchecked exception, so callers need no try
            // block. A null input string throws NullPointerException at getBytes.
            throw new RuntimeException("Unsupported charset: " + charsetName);
        }
    }
}
