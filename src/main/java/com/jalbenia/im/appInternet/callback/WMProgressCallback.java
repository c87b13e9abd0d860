/*
 * Receives transfer progress as a whole percentage, with a message id that may be null.
 */
package com.jalbenia.im.appInternet.callback;

public interface WMProgressCallback {

    void onProgressUpdate(int percentage, String fileMessageId);
}
