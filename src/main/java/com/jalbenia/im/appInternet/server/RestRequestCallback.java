/*
 * Receives a request's finished RestResponse; HttpRequestRunnable calls it from its Handler.
 */
package com.jalbenia.im.appInternet.server;

import com.jalbenia.im.appInternet.rest.RestResponse;

public interface RestRequestCallback {

    void completedWithResponse(RestResponse response);
}
