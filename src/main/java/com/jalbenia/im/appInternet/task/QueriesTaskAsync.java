/*
 * Base for cancellable asynchronous tasks: setPerformer stores the performer in a volatile field
 * before starting it, so a cancel call from another thread can set the flag and also stop whatever
 * performer is current.
 */
package com.jalbenia.im.appInternet.task;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.server.Performer;

public abstract class QueriesTaskAsync {
    protected volatile boolean canceled;
    protected volatile Performer performer;

    public abstract Performer performTaskAsync(WMEntityCallback callback);

    protected void setPerformer(Performer performer, WMEntityCallback baseEntityCallback) {
        this.performer = performer;
        performer.performAsync(baseEntityCallback);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
        // Null until a subclass has called setPerformer, so a cancel before the start only sets
        // the flag.
        if (this.performer != null) {
            this.performer.cancel();
        }
    }
}
