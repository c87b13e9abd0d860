package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;

/**
 * A short-video "over GO" screen: started with the recorded video and its screenshot, it hands both
 * on as its result ("video_uri", "video_screenshot"). Nothing starts it: ChatActivity.shortVideo
 * starts the recorder for its result (REQUEST_CODE_VIDEO), which returns the clip itself.
 */
public class ConfirmVideoActivity extends BaseActivity {
    private String videoUri;
    private String videoScreenshot;

    /**
     * The session result is ignored whether it succeeded or not.
     */
    @Override
    public void onSessionCreated(boolean success) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoUri = getIntent().getStringExtra(MediaRecorderActivity.VIDEO_URI);
        videoScreenshot = getIntent().getStringExtra(MediaRecorderActivity.VIDEO_SCREENSHOT);
        if (videoUri != null) {
            Intent data = new Intent();
            data.putExtra("video_uri", videoUri);
            data.putExtra("video_screenshot", videoScreenshot);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * BaseActivity gets no anchor view for snackbars.
     */
    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
