package internet.callback;

import android.os.Bundle;

import internet.exception.QBResponseException;

/**
 * Receives the outcome of an IM query on the main thread. The two onError forms call each other,
 * so an implementer overrides at least one.
 */
public interface QBEntityCallback<T> {

    void onSuccess(T result, Bundle params);

    default void onError(QBResponseException e, Bundle params) {
        onError(e);
    }

    default void onError(QBResponseException e) {
        onError(e, null);
    }
}
