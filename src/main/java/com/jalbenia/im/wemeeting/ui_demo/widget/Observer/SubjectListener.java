/*
 * Registration and broadcast contract that ObserverManager implements, passing a key with progress
 * or stop signals.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.Observer;

public interface SubjectListener {
    void add(ObserverListener listener);

    void notifyObserver(String data, int progress, boolean isFullUpdate);

    void notifyStopUploadObserver(String data);

    void notifyStopDownloadObserver(String data);

    void remove(ObserverListener listener);
}
