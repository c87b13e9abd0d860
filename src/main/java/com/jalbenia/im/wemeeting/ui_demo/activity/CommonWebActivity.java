/*
 * Shows the web page whose address is the body of a chat message, in a WebView with a progress
 * bar, and offers a bottom menu for acting on it. start puts the message in the launch intent as a
 * serializable extra. onCreate reads it back, uses its body as the URL and its extra's article
 * title as the screen title, then initView loads the page. The title's more button opens
 * showMenuDialog, whose actions forward the message, copy the URL, reload the page or hand the URL
 * to an outside browser.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class CommonWebActivity extends SwipeBackBaseActivity {

    WebView webView;
    ProgressBar progressBar;
    /**
     * Address loaded in the WebView; it is the message body, so copy and open-in-browser act on
     * the same string the page was loaded from.
     */
    String url;
    /**
     * Message this screen was opened for; the forward action passes it on unchanged.
     */
    QBChatMessage chatMessage;

    /**
     * Stores the message under the key "chatMessage", which onCreate reads back, so the two keys
     * must stay equal.
     */
    public static void start(Context context, QBChatMessage message) {
        context.startActivity(new Intent(context, CommonWebActivity.class).putExtra(
                "chatMessage", message
        ));
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        // onCreate depends on start having set this extra; a launch without it leaves chatMessage
        // null and the getBody call below cannot succeed.
        chatMessage = (QBChatMessage) getIntent().getSerializableExtra("chatMessage");
        url = chatMessage.getBody();

        initView();
    }

    private void initView() {

        // The title uses the article title carried in the message extra, and its right-hand icon
        // opens the action menu.
        initTitle(chatMessage.getExtra().getArticleTitle(), true, R.drawable.ic_more_action_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenuDialog();
            }
        });
        Log.e("shareUrl--", url);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar_web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setBuiltInZoomControls(true); //启用内置缩放装置
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webView.requestFocus();
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100 and only 100 hides the bar, so each new load or
                // reload shows it again from its first callback below 100.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);//加载完除去
                } else {
                    progressBar.setVisibility(View.VISIBLE);//开始加载
                    progressBar.setProgress(newProgress);//设置进度
                }
            }
        });
        webView.loadUrl(url);

    }

    /**
     * Inflates a fresh menu layout and wires its listeners on every call, while the Dialog itself
     * is created only on the first call, so later calls show that first dialog with the view from
     * its first inflation.
     */
    final void showMenuDialog() {
        //先加载定制布局
        View view = View.inflate(this, R.layout.menu_common_web, null);
        TextView textPopUrl = (TextView) view.findViewById(R.id.text_pop_web_url);
        final View layoutToFriends = (View) view.findViewById(R.id.layout_menu_to_friends);
        final View layoutCopy = (View) view.findViewById(R.id.layout_menu_copy);
        final View layoutRefresh = (View) view.findViewById(R.id.layout_menu_refresh);
        final View layoutOpenBrowser = (View) view.findViewById(R.id.layout_menu_open_browser);
        final TextView cancel = (TextView) view.findViewById(R.id.cancel);
        // Names the page's source by its full URL.
        textPopUrl.setText("网页由" + url + "提供");
        layoutToFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommonWebActivity.this, ForwardMessageActivity.class);
                intent.putExtra("message", chatMessage);
                startActivity(intent);
                // Each action dismisses the shared mDialog field, which is already set when any
                // listener runs because the dialog is built before show is called.
                mDialog.dismiss();
            }
        });
        layoutCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // copy
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the message body, which is the same string as url.
                ClipData clip = ClipData.newPlainText("message", chatMessage.getBody());
                clipboard.setPrimaryClip(clip);
                mDialog.dismiss();

            }
        });
        layoutRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then reloads; onProgressChanged brings the progress bar back
                // during the reload.
                mDialog.dismiss();
                webView.reload();
            }
        });
        layoutOpenBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the URL to whichever app handles ACTION_VIEW for it; startActivity throws
                // if no app does.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                mDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // A tap on the root view outside the menu items also closes the menu.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });


        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.FileMenuStyle);
            mDialog.setContentView(view);
            // The window is made full width and bottom-aligned with the style's enter and exit
            // animation; setAttributes is what applies the width change.
            Window window = mDialog.getWindow();
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.mypopwindow_anim_style);
            window.setAttributes(layoutParams);
        }

        mDialog.show();
    }


    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    /**
     * Menu dialog, created lazily by showMenuDialog and kept for the life of the activity.
     */
    Dialog mDialog;
}
