/*
 * Wraps one HTTP request in an HttpRequestRunnable and submits it to the shared two-thread file
 * executor, keeping the Future so cancel can interrupt it.
 */
package com.jalbenia.im.appInternet.server;

import com.jalbenia.im.appInternet.callback.WMProgressCallback;
import com.jalbenia.im.appInternet.interfaces.QBCancelable;
import com.jalbenia.im.appInternet.rest.HTTPTask;

import java.util.UUID;
import java.util.concurrent.Future;

public class FileThreadPoolIntentService implements QBCancelable{

    private Future request;

    public void executeRest(RestRequestCallback requestCallback, UUID uuid, HTTPTask restTask, WMProgressCallback progressCallback, boolean isDownloadRequest, String fileMessageId){

        request = QBFileExecutorService.getInstance().submit(new HttpRequestRunnable(requestCallback, uuid, restTask, progressCallback, isDownloadRequest, fileMessageId));
    }

    @Override
    public void cancel() {

        // Only an unfinished task is cancelled, and the true flag interrupts it if it is already
        // running.
        if (!request.isDone()){
            request.cancel(true);
        }
    }
}
