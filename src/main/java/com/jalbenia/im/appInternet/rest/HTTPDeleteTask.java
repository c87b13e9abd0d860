/*
 * Sets the request method to DELETE on the connection inherited from HTTPTask, adding nothing else
 * to the base task.
 */
package com.jalbenia.im.appInternet.rest;

import com.jalbenia.im.appInternet.RestMethod;

import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

class HTTPDeleteTask extends HTTPTask {

    public HTTPDeleteTask(final URL url, final Map headers) {
        super(url, headers);
    }

    @Override
    protected void setupMethod() throws ProtocolException {
        connection.setRequestMethod(RestMethod.DELETE.toString());
    }

}
