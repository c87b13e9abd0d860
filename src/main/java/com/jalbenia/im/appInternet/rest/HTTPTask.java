/*
 * executeTask opens the connection, applies the timeouts and headers, and lets the subclass set
 * the method through setupMethod. It then writes any form body, waits for the status, and keeps
 * the success or error stream. The getters read what executeTask left behind, so they all need it
 * to have run first.
 */
package com.jalbenia.im.appInternet.rest;

import com.jalbenia.im.appInternet.QBHttpConnectionConfig;
import com.jalbenia.im.appInternet.callback.WMProgressCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

/**
 * Runs one HTTP exchange on the calling thread and then serves as its response.
 */
public abstract class HTTPTask implements IHttpResponse {

    private final URL url;
    private final Map headers;
    private String body;
    private int statusCode;
    private InputStream inputStream;

    protected HttpURLConnection connection;
    protected WMProgressCallback progressCallback;
    /**
     * -1 when the reply gives no length.
     */
    protected long contentLength;

    public HTTPTask(URL url, Map headers) {
        this.url = url;
        this.headers = headers;
    }

    protected abstract void setupMethod() throws ProtocolException;

    /**
     * Overridable source of the stream for replies below 400; I/O failures are rethrown unchecked.
     */
    protected InputStream generateInputStreamForUploadDownloadRequest() {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setProgressCallback(WMProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * The form body, written only by methods that enable output.
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Throws UncheckedIOException when no reply arrives.
     */
    public void executeTask() {
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(QBHttpConnectionConfig.getConnectTimeout());
            connection.setReadTimeout(QBHttpConnectionConfig.getReadTimeout());
            if (headers != null) {
                for (Object o : headers.entrySet()) {
                    Map.Entry header = (Map.Entry) o;
                    // Keys and values go through String.valueOf, so non-string values are sent as
                    // their text.
                    connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                }
            }
            // Runs after the headers and before the body, since the body is written only if
            // setupMethod enabled output. A subclass may also write its own body here.
            setupMethod();
            if (connection.getDoOutput() && body != null) {
                // Replaces any Content-Type from the headers map. A subclass writing its own body
                // leaves body null, so its own type stays.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                } catch (IOException e) {
                    // The connection is closed before the error is rethrown and wrapped below.
                    connection.disconnect();
                    throw e;
                }
            }
            statusCode = connection.getResponseCode();
            contentLength = connection.getContentLengthLong();
            // Statuses from 400 up read the error stream, which may be null when the reply has no
            // body; 404 takes the error stream, 200 the normal one.
            inputStream = statusCode < HttpURLConnection.HTTP_BAD_REQUEST
                    ? generateInputStreamForUploadDownloadRequest() : connection.getErrorStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public Map getResponseHeaders() {
        return connection.getHeaderFields();
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }
}
