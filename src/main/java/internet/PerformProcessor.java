/*
 * Declares a processor that turns a Performer into some result object.
 */
package internet;

import internet.server.Performer;

public interface PerformProcessor {
	Object process(Performer performer);
}
