/*
 * Runs an HTTPTask synchronously on the calling thread and returns that same task object as its
 * response.
 */
package com.jalbenia.im.appInternet.server;

import com.jalbenia.im.appInternet.callback.WMProgressCallback;
import com.jalbenia.im.appInternet.rest.HTTPTask;
import com.jalbenia.im.appInternet.rest.IHttpResponse;

public class HttpExecutor {

    public static IHttpResponse executeRest(HTTPTask restTask, WMProgressCallback progressCallback) {
        // A null callback is skipped, so any callback already set on the task is kept.
        if (progressCallback != null)
            restTask.setProgressCallback(progressCallback);

        restTask.executeTask();
        return restTask;
    }

}
