package com.jalbenia.im.core.helper;

import java.net.URLConnection;

/**
 * The fallback for extensions that MimeTypeMap does not know: the platform's file-name table.
 */
public class MimeUtils {

    public static String guessMimeTypeFromExtension(String extension) {
        return URLConnection.guessContentTypeFromName("file." + extension);
    }
}
