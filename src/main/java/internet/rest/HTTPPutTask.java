package internet.rest;

import internet.RestMethod;

import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

/**
 * An implementation task that perform HTTP PUT request. Used to perform upload requests.
 */
public class HTTPPutTask extends HTTPTask {
    public HTTPPutTask(URL url, Map urlParameters) {
        super(url, urlParameters);
    }

    @Override
    protected void setupMethod() throws ProtocolException {
        connection.setRequestMethod(RestMethod.PUT.toString());
        // Output must be enabled before the connection opens, or writing the upload body fails.
        connection.setDoOutput(true);
    }
}
