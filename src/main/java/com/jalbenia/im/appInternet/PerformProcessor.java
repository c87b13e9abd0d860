/*
 * Contract for turning a Performer into an arbitrary result object.
 */
package com.jalbenia.im.appInternet;

import com.jalbenia.im.appInternet.server.Performer;

public interface PerformProcessor {

    Object process(Performer processUnit);
}
