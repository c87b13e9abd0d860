/*
 * Handles the reply to the download-URL request and starts the actual download. It keeps the URL,
 * save folder, file name, message and file id so that FileDownloadListener and its runnables can
 * reach them through this object later. A reply code of 200 switches the view to the progress
 * layout and adds the download to the activity's download manager. Any other code brings back the
 * download button and shows the server's message, or a default failure text if that message is
 * empty.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalbenia.im.chat.model.DownLoadFileEntity;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.utils.MyToast;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

class FileDetailDownloadUrlCallback implements QBEntityCallback<DownLoadFileEntity> {
    final FileDetailActivity activity;
    final String url;
    final String savePath;
    final String fileName;
    final QBChatMessage fileMessage;
    /**
     * Id of the file record that DownloadSuccessRunnable marks as downloaded in the file database.
     */
    final String finalFileId;

    FileDetailDownloadUrlCallback(FileDetailActivity activity, String url, String savePath, String fileName, QBChatMessage fileMessage, String finalFileId) {
        this.activity = activity;
        this.url = url;
        this.savePath = savePath;
        this.fileName = fileName;
        this.fileMessage = fileMessage;
        this.finalFileId = finalFileId;
    }

    @Override
    public void onSuccess(DownLoadFileEntity entity, Bundle bundle) {
        if (entity.getCode() == 200) {
            this.activity.btnOpen.setVisibility(View.GONE);
            this.activity.btnDownload.setVisibility(View.GONE);
            this.activity.layoutProgress.setVisibility(View.VISIBLE);
            this.activity.textProgress.setText("下载中...");
            Log.e("开始下载：", this.url);
            // The new listener gets this callback, so every later event can reach the activity,
            // the message and the save location through it.
            this.activity.downloadManager.add(this.url, this.savePath, this.fileName, new FileDownloadListener(this));
        } else {
            this.activity.btnDownload.setVisibility(View.VISIBLE);
            this.activity.btnDownload.setText("下载");
            this.activity.btnOpen.setVisibility(View.GONE);
            this.activity.layoutProgress.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(entity.getMessage())) {
                MyToast.makeText(this.activity, entity.getMessage(), 2000, R.drawable.icon_fail).show();
            } else {
                MyToast.makeText(this.activity, "下载失败", 2000, R.drawable.icon_fail).show();
            }
        }

    }

    @Override
    public void onError(QBResponseException e, Bundle bundle) {
        // A failed request only logs and shows a toast; the buttons stay as they were.
        Log.e("下载接口调用失败", String.valueOf(e));
        MyToast.makeText(this.activity, "下载失败", 2000, R.drawable.icon_fail).show();
    }
}
