/*
 * Adds a typed result channel to the async task base: subclasses finish by calling
 * completeTaskSuccess or completeTaskErrors, which forward the result or error to the callback
 * last stored by setEntityCallback and do nothing when none is set.
 */
package com.jalbenia.im.appInternet.task;

import android.os.Bundle;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.appInternet.server.Performer;

public abstract class TaskAsyncEntity<T> extends QueriesTaskAsync {
    protected WMEntityCallback entityCallback;

    /**
     * Only returns the performer stored so far, which is null before setPerformer has run.
     */
    public Performer performTaskAsync(WMEntityCallback baseEntityCallback) {
        return this.performer;
    }

    public void setEntityCallback(WMEntityCallback baseEntityCallback) {
        this.entityCallback = baseEntityCallback;
    }

    protected void completeTaskSuccess(T result, Bundle params) {
        if (this.entityCallback != null) {
            this.entityCallback.onSuccess(result, params);
        }
    }

    protected void completeTaskErrors(WMResponseException error, Bundle params) {
        if (this.entityCallback != null) {
            this.entityCallback.onError(error, params);
        }
    }
}
