/*
 * Synchronous form of the async task base: a subclass's execute calls runPerformer, which records
 * the performer before blocking on perform, so cancel from another thread can reach it.
 */
package com.jalbenia.im.appInternet.task;

import com.jalbenia.im.appInternet.server.Performer;

public abstract class TaskSync<T> {
    protected boolean canceled;
    protected volatile Performer performer;

    public abstract T execute();

    protected T runPerformer(Performer performer) {
        this.performer = performer;
        // The performer's result is cast unchecked to T, so a wrong type only fails where the
        // caller uses it.
        return (T) performer.perform();
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public void cancel() {
        this.canceled = true;
        if (this.performer != null) {
            this.performer.cancel();
        }
    }
}
