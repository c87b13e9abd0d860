package com.jalbenia.im.wemeeting.ui.activity;

import android.text.TextUtils;
import android.view.View;

import com.luck.picture.lib.PictureSelector;

import java.io.File;
import java.util.List;

/**
 * Preview of the message being forwarded. Type 3 opens as an image, type 5 plays through
 * PictureSelector, and any other type shows the merged content.
 */
class ForwardCreateDialogPreviewClickListener implements View.OnClickListener {
    final ForwardMessageCreateDialogActivity activity;
    final List selectDialog;

    ForwardCreateDialogPreviewClickListener(ForwardMessageCreateDialogActivity activity, List selectDialog) {
        this.activity = activity;
        this.selectDialog = selectDialog;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.message.getType() == 3) {
            this.activity.jumpImage(this.activity.message);
        } else if (this.activity.message.getType() == 5) {
            // Path order for type 5: the extra's filePath if that file exists, otherwise localBody
            // if that file exists, otherwise the body if it starts with "http", otherwise "".
            String url = "";
            if (!(this.activity.message.getBody() == null || !this.activity.message.getBody().startsWith("http"))) {
                url = this.activity.message.getBody();
            }
            String path = this.activity.message.getLocalBody();
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                path = url;
            }
            String filePath = this.activity.message.getExtra().getFilePath();
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                path = filePath;
            }
            PictureSelector.create(this.activity).externalPictureVideo(path);
        } else {
            this.activity.showMergeMessageContent(this.selectDialog);
        }
    }
}
