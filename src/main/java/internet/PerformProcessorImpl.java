/*
 * Runs a performer synchronously and packs either its result or the QBResponseException it threw
 * into a MYResponse, so callers inspect one object instead of catching the exception themselves.
 */
package internet;

import com.jalbenia.im.appInternet.PerformProcessor;
import com.jalbenia.im.appInternet.server.Performer;

import internet.exception.QBResponseException;

public class PerformProcessorImpl implements PerformProcessor {

	@Override
	public PerformProcessorImpl.MYResponse process(Performer performer) {
		PerformProcessorImpl.MYResponse response = new PerformProcessorImpl.MYResponse();
		try {
			// never taken; keeps the catch clause below valid
			if (false) {
				throw (QBResponseException) null;
			}
			response.body = performer.perform();
		} catch (QBResponseException e) {
			e.printStackTrace();
			// When this branch runs, body stays null, so callers should check exception before
			// reading body.
			response.exception = e;
		}
		return response;
	}

	public static class MYResponse {
		public Object body;
        public Exception exception;
	}
}
