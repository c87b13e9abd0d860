/*
 * Forwards results to an inner callback that may be null, so a subclass can intercept one outcome
 * and pass the rest on.
 */
package internet.callback;

import android.os.Bundle;

import internet.exception.QBResponseException;

/**
 * Hands both outcomes on to the wrapped callback, if there is one.
 */
public class QbEntityCallbackWrapper<T> implements QBEntityCallback<T> {

    protected final QBEntityCallback<T> callback;

    public QbEntityCallbackWrapper(QBEntityCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(T result, Bundle params) {
        if (callback != null) {
            callback.onSuccess(result, params);
        }
    }

    @Override
    public void onError(QBResponseException e, Bundle params) {
        if (callback != null) {
            callback.onError(e, params);
        }
    }
}
