/*
 * Read-only view of an HTTP response: status, length, content type, headers, body stream and the
 * underlying connection.
 */
package com.jalbenia.im.appInternet.rest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public interface IHttpResponse {

    long getContentLength();

    String getContentType();

    Map getResponseHeaders();

    InputStream getInputStream();

    HttpURLConnection getConnection();

    int getStatusCode();
}
