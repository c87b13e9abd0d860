/*
 * Upload callback for one file message; only progress reports act, the success and error callbacks
 * do nothing.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;

import com.jalbenia.im.chat.callbacks.QBFileEntityCallback;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;

import internet.exception.QBResponseException;

class FileUploadCallback implements QBFileEntityCallback<Object> {

    final ChatActivity activity;
    final QBChatMessage fileMessage;

    FileUploadCallback(ChatActivity activity, QBChatMessage fileMessage) {
        this.activity = activity;
        this.fileMessage = fileMessage;
    }

    @Override
    public void onSmallFileSuccess(Object o, Bundle bundle) {

    }

    @Override
    public void onSmallFileError(QBResponseException e, Bundle bundle) {

    }

    @Override
    public void onLargeFileRegistSuccess(Object data, Bundle param) {

    }

    @Override
    public void onLargeFileRegistError(QBResponseException e, Bundle bundle) {

    }

    @Override
    public void onLargeFileUploadSuccess(Object data, Bundle param) {

    }

    @Override
    public void onLargeFileUploadError(QBResponseException e, Bundle bundle) {

    }

    @Override
    public void onFileUploadProgress(int progress, String bodyId) {
        // Values of 100 or more are dropped, so the finished state comes from FileSendSuccess. For
        // example, progress 42 sets the message's progress to 42 and notifies observers for bodyId
        // with 42 and false, while 100 changes nothing.
        if (progress < 100) {
            fileMessage.setProgress(progress);
            ObserverManager.getInstance().notifyObserver(bodyId, progress, false);
        }
    }

    @Override
    public void onError(QBResponseException error, Bundle bundle) {

    }
}
