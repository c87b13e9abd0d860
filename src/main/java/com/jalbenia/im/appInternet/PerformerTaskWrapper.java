/*
 * Adapts a synchronous task and an asynchronous entity task to the Performer contract, routing
 * perform to the sync task and both async calls to the async task. It records which path ran last,
 * so cancel and isCanceled reach that same task.
 */
package com.jalbenia.im.appInternet;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.server.Performer;
import com.jalbenia.im.appInternet.task.TaskAsyncEntity;
import com.jalbenia.im.appInternet.task.TaskSync;

/**
 * A {@link Performer} implementation wrapping a {@link TaskSync} and a {@link TaskAsyncEntity}.
 */
public class PerformerTaskWrapper implements Performer {

    public static final int SYNC_TYPE_EXECUTED = 1;
    public static final int ASYNC_TYPE_EXECUTED = 2;

    /**
     * Stays 0 until a perform call is made, and at 0 cancel and isCanceled go to the async task.
     */
    private int executedType;

    private TaskSync taskSync;
    private TaskAsyncEntity taskAsync;

    public PerformerTaskWrapper(TaskSync taskSync, TaskAsyncEntity taskAsync) {
        this.taskSync = taskSync;
        this.taskAsync = taskAsync;
    }

    @Override
    public void performAsync(WMEntityCallback callback) {
        executedType = ASYNC_TYPE_EXECUTED;
        taskAsync.setEntityCallback(callback);
        taskAsync.performTaskAsync(callback);
    }

    @Override
    public void performFileAsync(WMEntityCallback callback) {
        // Behaves the same as performAsync, with no file-specific handling.
        executedType = ASYNC_TYPE_EXECUTED;
        taskAsync.setEntityCallback(callback);
        taskAsync.performTaskAsync(callback);
    }

    @Override
    public Object perform() {
        executedType = SYNC_TYPE_EXECUTED;
        return taskSync.execute();
    }

    @Override
    public Object convertTo(PerformProcessor processor) {
        // Double dispatch: the processor receives this wrapper and decides what result to build.
        return processor.process(this);
    }

    @Override
    public void cancel() {
        if(SYNC_TYPE_EXECUTED == executedType) {
            taskSync.cancel();
        } else {
            taskAsync.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        // Uses the same routing as cancel, so it reports on the path that ran last.
        return (SYNC_TYPE_EXECUTED == executedType) ? taskSync.isCanceled() : taskAsync.isCanceled();
    }

}
