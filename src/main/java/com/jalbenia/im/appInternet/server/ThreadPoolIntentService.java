/*
 * Same submit-and-cancel wrapper as the file variant, but it uses the executor from
 * QBExecutorService, and each instance tracks only its most recently submitted request.
 */
package com.jalbenia.im.appInternet.server;

import com.jalbenia.im.appInternet.callback.WMProgressCallback;
import com.jalbenia.im.appInternet.interfaces.QBCancelable;
import com.jalbenia.im.appInternet.rest.HTTPTask;

import java.util.UUID;
import java.util.concurrent.Future;

public class ThreadPoolIntentService implements QBCancelable{

    private Future request;

    public void executeRest(RestRequestCallback requestCallback, UUID uuid, HTTPTask restTask, WMProgressCallback progressCallback, boolean isDownloadRequest, String messageId){

        request = QBExecutorService.getInstance().submit(new HttpRequestRunnable(requestCallback, uuid, restTask, progressCallback, isDownloadRequest, messageId));
    }

    @Override
    public void cancel() {

        // Only an unfinished task is cancelled; the true flag interrupts it if it is already
        // running.
        if (!request.isDone()){
            request.cancel(true);
        }
    }
}
