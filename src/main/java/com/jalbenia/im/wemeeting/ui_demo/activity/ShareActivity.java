/*
 * Shows a sharing screen with a toolbar and a copy action that places a fixed download link on the
 * clipboard and confirms with a toast.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class ShareActivity extends SwipeBackBaseActivity {
    SimpleToolBar toolbar;
    TextView tvCopy;

    public static void start(Context context) {
        Intent intent = new Intent(context, ShareActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Sets swipe-back dragging to start from the left edge.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initViews();
    }

    private void initViews() {
        toolbar = (SimpleToolBar) _findViewById(R.id.toolbar);
        toolbar.setTitle("微会议");
        // The toolbar has to be set as the support action bar before getSupportActionBar can
        // return it; the null check covers the case where none is available.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the home-as-up arrow on the toolbar and makes the home button clickable.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        tvCopy = (TextView) findViewById(R.id.tv_copy);
        tvCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 得到剪贴板管理器
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Replaces the whole primary clip with a plain-text clip. The first argument is
                // only the clip's label; the second is the text that a paste inserts.
                cmb.setPrimaryClip(ClipData.newPlainText("kkk", "https://app-share.example/download"));
                Toaster.shortToast("链接已复制到粘贴板");
            }
        });
    }

}
