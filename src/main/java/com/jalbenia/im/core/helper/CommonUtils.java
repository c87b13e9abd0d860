/*
 * Hands results to an optional QBEntityCallback and does nothing when the callback is null.
 */
package com.jalbenia.im.core.helper;

import android.os.Bundle;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

public class CommonUtils {
    public static void notifyEntityCallbackOnSuccess(Object result,
                                                     Bundle params, QBEntityCallback callback) {
        if (callback != null) {
            callback.onSuccess(result, params);
        }
    }

    public static void notifyEntityCallbackOnError(QBResponseException responseException, QBEntityCallback callback) {
        // Also skips a null exception. The second argument is always null, whereas the success
        // path forwards the caller's Bundle.
        if (callback != null && responseException != null) {
            callback.onError(responseException, null);
        }
    }
}
