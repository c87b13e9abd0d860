/*
 * Displays a web page whose address the caller supplies. start stores the address in the intent,
 * and onCreate builds the titled screen, enables closing by a swipe from the left edge, and loads
 * the address into the WebView.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * Shows the service agreement page whose address the caller passes under "url".
 */
public class UserAgreementAvtivity extends SwipeBackBaseActivity {
    /**
     * Intent extra key, shared by start and onCreate.
     */
    private static final String EXTRA_URL = "url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, UserAgreementAvtivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        // Adds nothing; the base class handles the swipe movement.
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        // Dragging from the left edge closes the screen.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initTitle("服务协议", true);
        WebView webView = _findViewById(R.id.web_view);
        // Links inside the agreement stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        // Read from the intent on every creation, so a recreated screen loads the same page again.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected View getSnackbarAnchorView() {
        // No view is offered as a snackbar anchor.
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
