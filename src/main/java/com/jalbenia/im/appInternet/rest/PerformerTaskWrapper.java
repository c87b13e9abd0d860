/*
 * Adapts a synchronous task and an asynchronous entity task to Performer, recording which path ran
 * last so cancel and isCanceled act on that same task.
 */
package com.jalbenia.im.appInternet.rest;

import com.jalbenia.im.appInternet.PerformProcessor;
import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.server.Performer;
import com.jalbenia.im.appInternet.task.TaskAsyncEntity;
import com.jalbenia.im.appInternet.task.TaskSync;

public class PerformerTaskWrapper implements Performer {

    public static final int SYNC_TYPE_EXECUTED = 1;
    public static final int ASYNC_TYPE_EXECUTED = 2;
    private TaskSync taskSync;
    private TaskAsyncEntity taskAsync;
    /**
     * Zero until a perform method runs; the sync path sets 1 and both async paths set 2.
     */
    private int executedType;

    public PerformerTaskWrapper(final TaskSync taskSync, final TaskAsyncEntity taskAsync) {
        this.taskSync = taskSync;
        this.taskAsync = taskAsync;
    }

    @Override
    public void performAsync(final WMEntityCallback responseCallback) {
        executedType = ASYNC_TYPE_EXECUTED;
        taskAsync.setEntityCallback(responseCallback);
        taskAsync.performTaskAsync(responseCallback);
    }

    @Override
    public void performFileAsync(final WMEntityCallback responseCallback) {
        executedType = ASYNC_TYPE_EXECUTED;
        taskAsync.setEntityCallback(responseCallback);
        taskAsync.performTaskAsync(responseCallback);
    }

    @Override
    public Object perform() {
        executedType = SYNC_TYPE_EXECUTED;
        return taskSync.execute();
    }

    @Override
    public Object convertTo(final PerformProcessor processor) {
        // Hands this wrapper to the processor and returns whatever it produces, so the conversion
        // logic lives in the processor.
        return processor.process(this);
    }

    @Override
    public void cancel() {
        // Any value other than 1, including zero before any perform call, cancels the async task.
        if (SYNC_TYPE_EXECUTED == executedType) {
            taskSync.cancel();
        } else {
            taskAsync.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        if (SYNC_TYPE_EXECUTED == executedType) {
            return taskSync.isCanceled();
        }

        return taskAsync.isCanceled();
    }
}
