/*
 * Sets the inherited connection to send an HTTP DELETE request, using the setupMethod hook of
 * HTTPTask to choose the verb.
 */
package internet.rest;

import internet.RestMethod;

import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

/**
 * Task that performs an HTTP DELETE request.
 */
class HTTPDeleteTask extends HTTPTask {
    public HTTPDeleteTask(URL url, Map urlParameters) {
        super(url, urlParameters);
    }

    @Override
    protected void setupMethod() throws ProtocolException {
        connection.setRequestMethod(RestMethod.DELETE.toString());
    }
}
