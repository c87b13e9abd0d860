/*
 * Writes input streams into files under a folder below the external storage root. getFileFromAsset
 * copies in 1 KB chunks, while getFileInputStream reads the whole stream into memory first. Both
 * return the written file, or null when opening, writing or closing fails. Neither closes the
 * input stream itself, so the caller stays responsible for it.
 */
package com.jalbenia.im.core.helper;

import android.os.Environment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import internet.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
    /**
     * Read once when the class loads; folder paths are relative to it, so getDirectory("a/b")
     * gives <root>/a/b.
     */
    private static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static File getDirectory(String folderPathString) {
        File folder = new File(storageRoot + "/" + folderPathString);
        // mkdir creates only the last path level and its result is not checked. If the folder
        // still does not exist, opening the output file throws and the writers return null.
        if(!folder.exists()){
            folder.mkdir();
        }
        return folder;
    }

    public static File getFileFromAsset(InputStream fileInputStream, String fileName, String folderPathString){
        File folder = getDirectory(folderPathString);
        File cacheFile;

        try {
            cacheFile = new File(folder, fileName);
            // The output stream is closed in finally even when copying throws. Any IOException
            // turns the result into null, but a partly written file can remain on disk.
            FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
            try {
                copyStream(fileInputStream, fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            cacheFile = null;
        }
        return cacheFile;
    }

    /**
     * Copies in 1 KB chunks until end of stream. Neither stream is closed. An IOException ends the
     * copy early and is not rethrown.
     */
    public static void copyFile(InputStream inputStream, OutputStream outputStream) {
        byte[] buffer = new byte[1024];
        int read;
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

        try {
            while ((read = bufferedInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream. Neither stream is closed. An IOException is
     * passed to the caller.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        while ((read = bufferedInputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Same contract as getFileFromAsset, but the whole input is read into a byte array first. A
     * read failure therefore happens before the file is opened, and memory use grows with the
     * input size.
     */
    public static File getFileInputStream(InputStream inputStream, String fileName, String folderPathString){
        File folder = getDirectory(folderPathString);
        File cacheFile;

        try {
            cacheFile = new File(folder, fileName);
            byte[] bytes = ByteStreams.toByteArray(inputStream);
            FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
            try {
                fileOutputStream.write(bytes);
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            cacheFile = null;
        }
        return cacheFile;
    }
}
