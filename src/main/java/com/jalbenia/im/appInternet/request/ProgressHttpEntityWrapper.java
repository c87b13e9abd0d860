/*
 * Wraps the connection's input stream so that each block read adds to a running byte count. Each
 * new whole percentage of totalBytes goes to the callback with fileMessageId.
 */
package com.jalbenia.im.appInternet.request;

import com.jalbenia.im.appInternet.callback.WMProgressCallback;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The connection's body stream, reporting each new whole percentage of the expected length as it
 * is read.
 */
public class ProgressHttpEntityWrapper {

    private final HttpURLConnection connection;
    private final WMProgressCallback callback;
    private final long totalBytes;
    private final String fileMessageId;

    public ProgressHttpEntityWrapper(HttpURLConnection connection, WMProgressCallback callback, long totalBytes, String fileMessageId) {
        this.connection = connection;
        this.callback = callback;
        this.totalBytes = totalBytes;
        this.fileMessageId = fileMessageId;
    }

    public InputStream getInputStream() throws IOException {
        return new FilterInputStream(connection.getInputStream()) {
            private long read;
            // Starts at -1 so the first counted read always reports, even at 0%.
            private int percentage = -1;

            @Override
            public int read() throws IOException {
                // End of stream (-1) is not counted.
                int b = super.read();
                if (b >= 0) {
                    count(1);
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                if (n > 0) {
                    count(n);
                }
                return n;
            }

            private void count(int n) {
                read += n;
                if (totalBytes > 0) {
                    // Example: with totalBytes 1000, 250 bytes read gives 25 and a callback; 255
                    // bytes still gives 25, so no callback. With totalBytes 0 or less, nothing is
                    // reported.
                    int now = (int) (read * 100 / totalBytes);
                    if (now != percentage) {
                        percentage = now;
                        callback.onProgressUpdate(now, fileMessageId);
                    }
                }
            }
        };
    }
}
