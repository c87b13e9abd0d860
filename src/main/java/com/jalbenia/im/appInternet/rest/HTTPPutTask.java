/*
 * Sets the request method to PUT and enables output on the inherited connection so a request body
 * can be sent.
 */
package com.jalbenia.im.appInternet.rest;

import com.jalbenia.im.appInternet.RestMethod;

import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

public class HTTPPutTask extends HTTPTask {
    public HTTPPutTask(final URL url, final Map headers) {
        super(url, headers);
    }

    @Override
    protected void setupMethod() throws ProtocolException {
        connection.setRequestMethod(RestMethod.PUT.toString());
        connection.setDoOutput(true);
    }

}
