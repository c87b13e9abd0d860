/*
 * Lets a query or upload be stopped; JsonQuery and the chat Upload then drop its reply.
 */
package com.jalbenia.im.appInternet.interfaces;

public interface QBCancelable {

    void cancel();
}
