/*
 * Builds an HTTP GET task that enables input on the inherited connection and supplies its response
 * body stream, optionally wrapped to report download progress for a file message.
 */
package com.jalbenia.im.appInternet.rest;

import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.request.ProgressHttpEntityWrapper;

import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

public class HTTPGetTask extends HTTPTask {

    private String fileMessageId;
    public HTTPGetTask(final URL url, final Map headers, String fileMessageId) {
        super(url, headers);
        this.fileMessageId = fileMessageId;
    }

    @Override
    protected void setupMethod() throws ProtocolException {
        connection.setRequestMethod(RestMethod.GET.toString());
        connection.setDoInput(true);
    }

    @Override
    protected InputStream generateInputStreamForUploadDownloadRequest() {
        try {
            // With a progress callback set, the stream comes from ProgressHttpEntityWrapper using
            // the content length and file message id; otherwise the connection's own stream is
            // returned.
            return null != progressCallback ? new ProgressHttpEntityWrapper(connection, progressCallback,
                            contentLength, fileMessageId).getInputStream() : connection.getInputStream();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged.
        throw (T) t;
    }
}
