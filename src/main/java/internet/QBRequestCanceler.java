/*
 * Forwards cancel to the QBCancelable given at construction, exposing nothing of it except
 * cancellation.
 */
package internet;

import internet.interfaces.QBCancelable;

public class QBRequestCanceler implements QBCancelable{

	private QBCancelable cancelable;

    public QBRequestCanceler(QBCancelable cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public void cancel() {
        cancelable.cancel();
    }
}
