/*
 * Callback that receives per-key progress updates and stop-upload or stop-download signals.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.Observer;

public interface ObserverListener {
    void observerUpData(String data, int progress, boolean isShowFinish);
    void notifyStopUpload(String data);
    void notifyStopDownload(String data);
}
