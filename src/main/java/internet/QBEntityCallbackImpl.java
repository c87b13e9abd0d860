/*
 * No-op QBEntityCallback whose success and error methods ignore their arguments, for callers that
 * need a callback but not its results.
 */
package internet;

import android.os.Bundle;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

@Deprecated
public class QBEntityCallbackImpl implements QBEntityCallback {

	@Override
	public void onSuccess(Object o, Bundle bundle) {

	}

	@Override
	public void onError(QBResponseException e, Bundle bundle) {

	}
}
