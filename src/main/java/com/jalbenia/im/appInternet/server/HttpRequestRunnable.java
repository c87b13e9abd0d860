/*
 * Runs a REST task on a pool thread and sends its outcome back through a Handler created in the
 * constructor. run stores the response in a field and then posts a response message, while
 * progress from the task is posted as messages carrying the percentage; messages from one handler
 * are handled in posting order.
 */
package com.jalbenia.im.appInternet.server;

import android.os.Handler;
import android.os.Message;

import com.jalbenia.im.appInternet.callback.WMProgressCallback;
import com.jalbenia.im.appInternet.rest.HTTPTask;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.core.helper.Lo;

import java.util.UUID;

public class HttpRequestRunnable implements WMProgressCallback, Runnable {

    /**
     * Message codes that tell the final response apart from progress updates in handleMessage.
     */
    private static final int RESPONSE_MSG = 0;
    private static final int PROGRESS_MSG = 1;

    private UUID uuid;
    private HTTPTask restTask;
    RestResponse restResponse;
    RestRequestCallback requestCallback;
    WMProgressCallback restProgressCallback;
    private boolean isDownloadRequest;
    String fileMessageId;

    private Handler requestHandler;

    public HttpRequestRunnable(RestRequestCallback requestCallback, UUID uuid, HTTPTask restTask, WMProgressCallback restProgressCallback, boolean isDownloadRequest, String fileMessageId){
        this.uuid = uuid;
        this.restTask = restTask;
        this.requestCallback = requestCallback;
        this.restProgressCallback = restProgressCallback;
        this.isDownloadRequest = isDownloadRequest;
        if(fileMessageId != null) {
            this.fileMessageId = fileMessageId;
        }

        // The no-argument Handler binds to the current thread's Looper, so the constructor must
        // run on a thread that has one.
        requestHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case RESPONSE_MSG:
                        if (HttpRequestRunnable.this.requestCallback != null){
                            HttpRequestRunnable.this.requestCallback.completedWithResponse(restResponse);
                        }
                        break;

                    case PROGRESS_MSG:
                        if (HttpRequestRunnable.this.restProgressCallback != null){
                            // The file message id comes from the field, not from the id passed to
                            // onProgressUpdate.
                            HttpRequestRunnable.this.restProgressCallback.onProgressUpdate(msg.arg1, HttpRequestRunnable.this.fileMessageId);
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void run() {

        // This object is passed as the progress listener only when a progress callback exists, so
        // no progress messages are posted otherwise.
        restResponse = HttpRequestTask.executeRest(restTask, uuid, isDownloadRequest, (restProgressCallback != null ? HttpRequestRunnable.this : null));

        requestHandler.sendEmptyMessage(RESPONSE_MSG);
    }

    @Override
    public void onProgressUpdate(int percentage, String fileMessageId) {
        Lo.g("onProgressUpdate" + percentage);
        Message message = Message.obtain();
        message.what = PROGRESS_MSG;
        message.arg1 = percentage;

        requestHandler.sendMessage(message);
    }
}
