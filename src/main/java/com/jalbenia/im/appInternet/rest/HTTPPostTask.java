/*
 * Sets POST and enables output, which is what makes HTTPTask.executeTask write the form body given
 * to setBody.
 */
package com.jalbenia.im.appInternet.rest;

import com.jalbenia.im.appInternet.RestMethod;

import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

public class HTTPPostTask extends HTTPTask {
    public HTTPPostTask(final URL url, final Map headers) {
        super(url, headers);
    }

    @Override
    protected void setupMethod() throws ProtocolException {
        connection.setRequestMethod(RestMethod.POST.toString());
        connection.setDoOutput(true);
    }
}
