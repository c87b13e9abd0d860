package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Looper;
import android.util.Log;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.utils.BitmapUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileNotFoundException;

class ChatActivityImageSendThread extends Thread {
    final ChatActivity activity;
    final File oldFile;
    Looper looper;

    ChatActivityImageSendThread(ChatActivity chatActivity, File file) {
        activity = chatActivity;
        oldFile = file;
    }

    @Override
    public void run() {
        Log.w("图片路径", "file:" + oldFile.toString());
        // The rotation is read from the original file before rotaingImageView is applied to it.
        int degree = BitmapUtils.readPictureDegree(oldFile.getAbsolutePath());
        File bitmap = null;
        try {
            bitmap = BitmapUtils.rotaingImageView(degree, oldFile.getPath());
        } catch (FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }

        // Looper.prepare gives this worker thread a message queue before the send call.
        // Looper.loop then blocks here, processing that queue, until the send has ended.
        Looper.prepare();
        looper = Looper.myLooper();
        QBChatMessage qbChatMessage = IMManager.getInstance().buildImageMessage(bitmap, activity.qbDialog.getDialogId());
        IMManager.getInstance().sendImageMessage(qbChatMessage, bitmap, activity.qbDialog.getDialogId(), new ChatActivityImageSendListener(this));
        Looper.loop();
    }
}
