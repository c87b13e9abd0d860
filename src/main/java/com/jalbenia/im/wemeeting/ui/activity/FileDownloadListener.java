/*
 * Receives download events from the download manager and passes each one on to the activity.
 * Success, pause and failure each post a runnable to the UI thread, which updates the buttons and
 * the stored status. Progress goes to ObserverManager, keyed by the message id. A cancel event
 * does nothing.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.util.Log;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.MyToast;
import com.jalbenia.im.wemeeting.utils.download.DownloadListner;

class FileDownloadListener implements DownloadListner {
    final FileDetailDownloadUrlCallback callback;

    FileDownloadListener(FileDetailDownloadUrlCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDownloadSuccess() {
        this.callback.activity.runOnUiThread(new DownloadSuccessRunnable(this));
        MyToast.makeText(this.callback.activity, "下载成功", 2000, R.drawable.icon_success).show();
    }

    @Override
    public void onDownloading(float progress) {
        Log.e("-----下载中：", String.valueOf(progress));
        // Progress arrives as a fraction; report it as a percentage capped at 100
        progress *= 100.0F;
        if (progress > 100.0F) {
            ObserverManager.getInstance().notifyObserver(this.callback.fileMessage.getId(), 100, true);
        } else {
            ObserverManager.getInstance().notifyObserver(this.callback.fileMessage.getId(), (int) progress, true);
        }

    }

    @Override
    public void onPause() {
        this.callback.activity.runOnUiThread(new DownloadPauseRunnable(this));
    }

    @Override
    public void onDownloadFailed() {
        Log.w("onDownloadFailed", "下载失败");
        this.callback.activity.runOnUiThread(new DownloadFailedRunnable(this));
        MyToast.makeText(this.callback.activity, "下载失败", 2000, R.drawable.icon_fail).show();
    }
}
