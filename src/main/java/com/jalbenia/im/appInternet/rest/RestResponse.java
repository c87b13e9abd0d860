package com.jalbenia.im.appInternet.rest;

/**
 * The status and body of one reply; a request that got no reply has status 0 and the failure as
 * its error.
 */
public class RestResponse {

    private final int statusCode;
    private final String rawBody;
    private final String error;

    public RestResponse(int statusCode, String rawBody, String error) {
        this.statusCode = statusCode;
        this.rawBody = rawBody;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRawBody() {
        return rawBody;
    }

    public String getError() {
        return error;
    }
}
