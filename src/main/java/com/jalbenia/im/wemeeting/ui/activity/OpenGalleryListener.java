package com.jalbenia.im.wemeeting.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.jalbenia.im.wemeeting.R;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;

/**
 * Opens the image picker from the chat screen. Picked images return to ChatActivity under request
 * code REQUEST_CODE_IMAGE.
 */
class OpenGalleryListener implements View.OnClickListener {
    private final ChatActivity activity;

    OpenGalleryListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The storage request uses code 1013, but the picker opens right away without waiting for
        // the user's answer.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1013);

        }
        // Images only, 1 to 9 per pick, compressed and not cropped.
        PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .theme(R.style.picture_qq_style)//主题样式设置 具体参考 values/styles
                .maxSelectNum(9)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .imageSpanCount(3)// 每行显示个数
                .selectionMode(2)// 多选
                .previewImage(true)// 是否可预览图片
                .isCamera(true)// 是否显示拍照按钮
                .openClickSound(false)// 是否开启点击声音
                .previewEggs(false)// 预览图片时是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                .enableCrop(false)
                .compress(true)// 是否压缩 true or false
                .forResult(ChatActivity.REQUEST_CODE_IMAGE);//结果回调onActivityResult code
    }
}
