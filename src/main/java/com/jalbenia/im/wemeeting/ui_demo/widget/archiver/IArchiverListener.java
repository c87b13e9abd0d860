package com.jalbenia.im.wemeeting.ui_demo.widget.archiver;

/**
 * Progress of an unpacking started with ArchiverManager; called on the main thread.
 */
public interface IArchiverListener {

    void onStartArchiver();

    void onProgressArchiver(int current, int total);

    void onEndArchiver();
}
