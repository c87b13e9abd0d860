package com.jalbenia.im.wemeeting.utils;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for browsing the files on the phone.
 */
public class GetPhoneFileUtils {

    private static GetPhoneFileUtils instance;

    private GetPhoneFileUtils() {
    }

    public static synchronized GetPhoneFileUtils getInstance() {
        if (instance == null) {
            instance = new GetPhoneFileUtils();
        }
        return instance;
    }

    /**
     * The extension of a file name in lower case, without the dot, e.g. "docx"; "" when the name
     * has none.
     */
    public static String getFileType(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase();
    }

    /**
     * The folder that holds the given path, or null at the top of the file system.
     */
    public String getParentPath(String path) throws IOException {
        return new File(path).getCanonicalFile().getParent();
    }
}
