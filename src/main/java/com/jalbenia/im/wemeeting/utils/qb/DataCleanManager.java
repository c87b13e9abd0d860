/*
 * Reports the byte total of a folder tree as a short KB/MB/GB label and deletes the contents of a
 * folder tree. getCacheSize sums file lengths through the recursive getFolderSize, then formats
 * the sum with getFormatSize; deleteFolderFile recurses on its own.
 */
package com.jalbenia.im.wemeeting.utils.qb;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clean-up of the app's cache folders.
 */
public class DataCleanManager {

    /** The total size of the folder's files, formatted like "0K", "1.25MB". */
    public static String getCacheSize(File file) throws Exception {
        return getFormatSize(getFolderSize(file));
    }

    private static long getFolderSize(File file) throws Exception {
        long size = 0;
        File[] files = file.listFiles();
        // listFiles gives null for a plain file and for an unreadable or missing path; a file then
        // counts its own length and anything else counts 0.
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        for (File child : files) {
            size += child.isDirectory() ? getFolderSize(child) : child.length();
        }
        return size;
    }

    private static String getFormatSize(double size) {
        // e.g. 1536 bytes is 1.5 KB and prints 1.50KB, while anything under 1024 bytes prints 0K;
        // the value in the chosen unit is rounded half-up to two decimals.
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }

    /**
     * Deletes everything inside the folder (recursively); the folder itself is deleted too when
     * deleteThisPath is true.
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (filePath == null || filePath.length() == 0) {
            return;
        }
        File file = new File(filePath);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFolderFile(child.getAbsolutePath(), true);
                }
            }
        }
        // Children are deleted along with their own folders; a plain file at filePath is deleted
        // whatever deleteThisPath says.
        if (deleteThisPath || !file.isDirectory()) {
            file.delete();
        }
    }
}
