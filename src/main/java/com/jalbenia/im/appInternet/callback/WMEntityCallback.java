package com.jalbenia.im.appInternet.callback;

import android.os.Bundle;

import com.jalbenia.im.appInternet.exception.WMResponseException;

/**
 * Receives the outcome of an app-server query on the main thread.
 */
public interface WMEntityCallback<T> {

    void onSuccess(T result, Bundle params);

    void onError(WMResponseException e, Bundle params);
}
