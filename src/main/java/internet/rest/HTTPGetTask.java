/*
 * Sets up a GET connection with input enabled and returns the response body stream, wrapped with
 * progress reporting when a callback is set.
 */
package internet.rest;

import internet.RestMethod;
import internet.request.ProgressHttpEntityWrapper;

import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

/**
 * An implementation task that perform HTTP GET request. Used to perform download requests.
 */
public class HTTPGetTask extends HTTPTask {
    /**
     * Passed only to the progress wrapper, so it is unused when no callback is set.
     */
    private String fileName;

    public HTTPGetTask(URL url, Map urlParameters, String fileName) {
        super(url, urlParameters);

        this.fileName = fileName;
    }

    @Override
    protected void setupMethod() throws ProtocolException {
        connection.setRequestMethod(RestMethod.GET.toString());
        connection.setDoInput(true);
    }

    @Override
    protected InputStream generateInputStreamForUploadDownloadRequest() {
        try {
            if (callback != null) {
                return new ProgressHttpEntityWrapper(connection, callback, totalBytes, fileName).getInputStream();
            } else {
                return connection.getInputStream();
            }
        } catch (Throwable throwable) {
            // Any failure, including a checked IOException, is rethrown unchanged rather than
            // wrapped; sneakyThrow always throws, so this throw is never reached.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
