/*
 * Each call unpacks a zip on its own new thread and posts events to the main thread through a
 * Handler on the main looper: start, one progress step per entry, then end. Every entry's
 * canonical path is checked against the destination folder before anything is written. Failures
 * are logged and stop the loop, but the end callback is still posted.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.archiver;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a received archive into a folder on a background thread and reports the progress (one
 * step per entry) on the main thread. Zip archives are read with java.util.zip.
 */
public class ArchiverManager {

    private static final String TAG = ArchiverManager.class.getSimpleName();
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls share one
     * object.
     */
    private static ArchiverManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ArchiverManager() {
    }

    public static synchronized ArchiverManager getInstance() {
        if (instance == null) {
            instance = new ArchiverManager();
        }
        return instance;
    }

    /**
     * @param srcFile  the archive
     * @param destDir  the folder to unpack into (created when missing)
     * @param password the archive password ("" for none; zip archives with a password are not
     *                 supported by java.util.zip)
     */
    public void doUnArchiver(final String srcFile, final String destDir, final String password,
                             final IArchiverListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Callbacks are posted, not called, so they run on the main thread in posting
                // order: start before any progress, end after the last progress.
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStartArchiver();
                    }
                });
                unZip(srcFile, destDir, listener);
                // Reached even after a failure, because unZip catches its own IOExceptions.
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEndArchiver();
                    }
                });
            }
        }).start();
    }

    private void unZip(String srcFile, String destDir, final IArchiverListener listener) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(srcFile);
            File dest = new File(destDir);
            dest.mkdirs();
            // The canonical form resolves ".." segments, so the prefix check below compares
            // resolved paths.
            final String destPath = dest.getCanonicalPath();
            // Counts every entry, folders included, matching the one progress step posted per
            // entry.
            final int total = zipFile.size();
            int current = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                String outPath = out.getCanonicalPath();
                // The added separator stops a sibling folder such as out2 passing as inside out;
                // an entry that resolves outside is rejected and ends the whole unpack.
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry is outside the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are made here because a file entry can come before, or
                    // without, an entry for its folder.
                    out.getParentFile().mkdirs();
                    copy(zipFile.getInputStream(entry), new FileOutputStream(out));
                }
                current++;
                // Copied to a final local for the posted Runnable; after 3 of 10 entries the
                // listener gets (3, 10).
                final int progress = current;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgressArchiver(progress, total);
                    }
                });
            }
        } catch (IOException e) {
            Log.e(TAG, "unZip: " + srcFile, e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, "unZip close", e);
                }
            }
        }
    }

    /**
     * Closes both streams whether the copy succeeds or fails; the 8 KB buffer bounds memory
     * whatever the entry size.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
