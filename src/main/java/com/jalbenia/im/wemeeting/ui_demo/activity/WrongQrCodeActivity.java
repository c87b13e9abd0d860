/*
 * Shows the activity_wrong_qrcode layout under the title "扫一扫", closing on the title back arrow,
 * the back key or a left-edge swipe.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * 提示非本应用的二维码
 */
public class WrongQrCodeActivity extends SwipeBackBaseActivity {

    /**
     * Launched with no extras, since the screen needs no data.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, WrongQrCodeActivity.class));
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_qrcode);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        setTitle("扫一扫");
        initTitleBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected View getSnackbarAnchorView() {
        // No snackbar anchor view is given for this screen.
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
