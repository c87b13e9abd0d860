/*
 * Runs each download as a Task on a pool of worker threads, with the tasks map, guarded by the
 * manager's lock, holding one Task per URL from add until that Task ends. pause and cancel only
 * set flags that the Task's read loop checks between buffers, so they act once the current read
 * returns. Outcome callbacks are posted to the main thread through mainHandler, while progress is
 * reported straight from the worker.
 */
package com.jalbenia.im.wemeeting.utils.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files by URL, one task per URL. The data goes to "name.tmp" beside the target and is
 * renamed to the target name when complete, so an existing target is always a whole file. A
 * paused download keeps its partial file and continues from there when added again; a cancelled
 * one deletes it.
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * At most three downloads transfer at once; further tasks wait in the executor's queue but
     * already count as downloading.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by URL; an entry lives from add until finished, which is what isDownloading reports
     * and what blocks a second add of the same URL.
     */
    private final Map<String, Task> tasks = new HashMap<>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Starts downloading the URL into dirPath/fileName; does nothing while that URL is already
     * downloading.
     */
    public synchronized void add(String url, String dirPath, String fileName, DownloadListner listener) {
        // The second caller's listener is dropped too; only the first listener hears this
        // download.
        if (tasks.containsKey(url)) {
            return;
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Task task = new Task(url, new File(dir, fileName), listener);
        tasks.put(url, task);
        executor.execute(task);
    }

    public synchronized boolean isDownloading(String url) {
        return tasks.containsKey(url);
    }

    /** Stops the download and keeps what was received. */
    public synchronized void pause(String url) {
        Task task = tasks.get(url);
        if (task != null) {
            task.stop(false);
        }
    }

    /** Stops the download and deletes what was received. */
    public synchronized void cancel(String url) {
        Task task = tasks.get(url);
        if (task != null) {
            task.stop(true);
        }
    }

    /**
     * Each Task calls this before posting its outcome, so a listener reacting to onPause, onCancel
     * or onDownloadFailed can add the same URL again.
     */
    private synchronized void finished(String url) {
        tasks.remove(url);
    }

    private class Task implements Runnable {
        private final String url;
        private final File target;
        private final File temp;
        private final DownloadListner listener;
        /**
         * Volatile because stop runs on the caller's thread while run reads these on a worker;
         * cancelled is written before stopped, so the loop never sees stopped with a stale
         * cancelled.
         */
        private volatile boolean stopped;
        private volatile boolean cancelled;

        Task(String url, File target, DownloadListner listener) {
            this.url = url;
            this.target = target;
            this.temp = new File(target.getPath() + ".tmp");
            this.listener = listener;
        }

        void stop(boolean cancel) {
            cancelled = cancel;
            stopped = true;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                // Bytes already kept in the temp file from a paused or failed run, used as the
                // resume offset.
                long done = temp.exists() ? temp.length() : 0;
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (done > 0) {
                    // With 1048576 bytes on disk the header reads "bytes=1048576-", asking only
                    // for the rest.
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // The server ignored the range: start from the beginning.
                    done = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    // Any other status, for example 416 when the range lies past the end, takes
                    // the failure path and keeps the temp file.
                    throw new IOException("HTTP " + code);
                }
                long length = connection.getContentLength();
                // A 206 reply's length counts only the remaining bytes, so 1000 on disk plus 3000
                // sent gives 4000; -1 when unknown, which turns progress reports off.
                long total = length < 0 ? -1 : done + length;
                InputStream in = connection.getInputStream();
                // Appends when resuming; with done at 0 the temp file is truncated so stale bytes
                // never precede the new data.
                FileOutputStream out = new FileOutputStream(temp, done > 0);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    // stopped is checked before each read, so a pause lands between buffers with
                    // everything written kept in temp.
                    while (!stopped && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (total > 0) {
                            // Called on the worker thread, not posted; 2000 of 4000 bytes gives
                            // 0.5.
                            listener.onDownloading((float) done / total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                finished(url);
                // Also reached when the stream had just ended and stop arrived after the last
                // read; the download then counts as paused or cancelled, not completed.
                if (stopped) {
                    if (cancelled) {
                        temp.delete();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCancel();
                            }
                        });
                    } else {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPause();
                            }
                        });
                    }
                    return;
                }
                // renameTo is not guaranteed to replace an existing file, so the old target goes
                // first; a failed rename keeps temp and reports failure.
                if (target.exists()) {
                    target.delete();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot rename " + temp);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadSuccess();
                    }
                });
            } catch (IOException e) {
                // Connection, HTTP, file and rename errors all end here; temp is not deleted, so a
                // later add resumes from its length.
                finished(url);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadFailed();
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void post(Runnable runnable) {
            mainHandler.post(runnable);
        }
    }
}
