/*
 * Maps a file or an extension to a MIME type. The extension is taken from the last path segment
 * and looked up first in Android's MimeTypeMap, then in MimeUtils. "unknown" is returned when both
 * lookups fail. A null file, or a name that yields no extension, gives null instead.
 */
package com.jalbenia.im.core.helper;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.regex.Pattern;

public class ContentType {

    public static String getContentType(File file) {
        String contentType = null;

        if (file != null) {
            String extension = null;
            final String sPath = file.getAbsolutePath();
            extension = extractExtension(sPath);

            // Get content type.
            if (!TextUtils.isEmpty(extension)) {
                contentType = getContentType(extension);
            }
        }
        return contentType;
    }

    /**
     * Takes the text after the last '/' and returns what follows its last dot. It returns empty
     * when that name is empty, has no dot, or contains any character other than letters, digits,
     * underscore, space, dot, hyphen, parentheses and percent. For example, "/a/b/report-1.pdf"
     * gives "pdf", "/a/notes" gives "", and "/a/x." gives "".
     */
    private static String extractExtension(String str) {
        String temp;
        int lastFileSeparatorIndex = str.lastIndexOf('/');
        if (lastFileSeparatorIndex >= 0) {
            temp = str.substring(lastFileSeparatorIndex + 1);
        } else {
            temp = str;
        }
        if (!(TextUtils.isEmpty(temp)) && Pattern.matches("[a-zA-Z_0-9 \\.\\-\\(\\)\\%]+", temp)) {
            int pos = temp.lastIndexOf('.');
            if ((0 <= pos) && (pos < temp.length())) {
                return temp.substring(pos + 1);
            }
        }
        return "";
    }

    public static String getContentType(String extension) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        String contentType = mimeTypeMap.getMimeTypeFromExtension(extension);
        if (contentType == null)
            contentType = MimeUtils.guessMimeTypeFromExtension(extension);
        if (contentType == null)
            contentType = "unknown";

        return contentType;
    }
}
