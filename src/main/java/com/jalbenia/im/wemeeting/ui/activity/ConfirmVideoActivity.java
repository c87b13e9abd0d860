package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.jalbenia.im.wemeeting.core.activity.BaseActivity;

class ConfirmVideoActivity extends BaseActivity {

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
    }

    /**
     * BaseActivity gets no anchor view for snackbars.
     */
    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

}
