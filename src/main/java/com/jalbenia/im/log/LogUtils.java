/*
 * Mirrors e and w logs into a file once setLogDir has found or made its folder.
 */
package com.jalbenia.im.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, once a log folder is set and can be written, appends each line to
 * wemeeting.log there.
 */
public class LogUtils {

    private static File logFile;

    public static void setLogDir(String dir) {
        File folder = new File(dir);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists; if the folder can be neither found nor made, logFile becomes null and file
        // logging is off.
        logFile = folder.isDirectory() || folder.mkdirs() ? new File(folder, "wemeeting.log") : null;
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        write("E", tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
        write("W", tag, message);
    }

    /**
     * synchronized so lines from several threads do not interleave; the file is opened in append
     * mode and closed on each call.
     */
    private static synchronized void write(String level, String tag, String message) {
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter out = new FileWriter(logFile, true)) {
            out.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // Write failures go only to logcat, so logging never throws to the caller.
            Log.w("LogUtils", "cannot write " + logFile, e);
        }
    }
}
