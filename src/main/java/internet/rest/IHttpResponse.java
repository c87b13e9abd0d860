package internet.rest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * This class provide methods for getting some parameters from HTTP response.
 */
public interface IHttpResponse {
    public int getStatusCode();

    public String getContentType();

    public long getContentLength();

    public InputStream getInputStream();

    public Map getResponseHeaders();

    /**
     * Exposes the underlying connection for details the other getters do not cover.
     */
    public HttpURLConnection getConnection();
}
