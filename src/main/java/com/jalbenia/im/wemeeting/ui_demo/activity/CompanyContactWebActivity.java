/*
 * Hosts a company contact web page in a WebView and lets that page open a one-to-one chat with a
 * chosen user. onCreate gets the user and dialog databases, reads the target URL from the optional
 * extra and the cached company list from shared preferences. initView then configures the WebView,
 * registers the JSInterface bridge as "weMeeting" and loads the URL. When a page with the same
 * scheme, host and port as that URL finishes loading, the login token and the first company's
 * details are written into the page's localStorage. The page calls sendMessage with a user id,
 * which finds the user locally or asks the server and passes it to jumpChat. jumpChat opens an
 * existing private dialog or creates one through createDialog.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPrefsHelper;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.CompanyInfo;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyContactWebActivity extends SwipeBackBaseActivity {

    static final String TAG = CompanyContactWebActivity.class.getSimpleName();
    WebView webView;
    ProgressBar progressBar;
    QbDialogDbManager qbDialogDbManager;

    /**
     * Company list parsed from the "companyInfo" preference; only its first entry is sent to the
     * page.
     */
    List<CompanyInfo> companyInfo;
    /**
     * User found in the local database by the last sendMessage call, kept on the activity.
     */
    QBUser qbUser;

    private final static String WEB_URL = "webUrl";

    private QBChatMessage chatMessage;
    private Dialog mDialog;

    /**
     * Target address; it stays empty when the screen is started without a URL, in which case
     * loadUrl gets an empty string and no page passes isContactPageOrigin.
     */
    private String companyContactUrl = "";

    public static void start(Context context) {
        context.startActivity(new Intent(context, CompanyContactWebActivity.class));
    }

    /**
     * Passes the URL under WEB_URL, which onCreate reads back.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, CompanyContactWebActivity.class);
        intent.putExtra(WEB_URL, url);
        context.startActivity(intent);
    }

    private QbUsersDbManager usersDbManager;
    private QBUser currentUser;

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_contact_web);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        usersDbManager = QbUsersDbManager.getInstance(this);
        qbDialogDbManager = QbDialogDbManager.getInstance(this);
        currentUser = IMManager.getCurrentUser();
        // A missing extra and an empty one both become "", so companyContactUrl is never null.
        companyContactUrl = TextUtils.isEmpty(getIntent().getStringExtra(WEB_URL)) ? "" : getIntent().getStringExtra(WEB_URL);
        // The localStorage step reads entry 0 of this list, so it needs the preference to hold a
        // JSON array with at least one company.
        companyInfo = new Gson().fromJson((String) SharedPrefsHelper.getInstance().get("companyInfo"), new TypeToken<List<CompanyInfo>>() {
        }.getType());
        initView();
    }

    private void initView() {
        Log.e("shareUrl--", companyContactUrl);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar_web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setBuiltInZoomControls(true); //启用内置缩放装置
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);

        // The app cache path points at the app's private cache directory.
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hand the login and company details to the page through its localStorage
                if (isContactPageOrigin(url)) {
                    Map<String, Object> detailObj = new HashMap<>();
                    detailObj.put("token", TokenUtils.getCurrentToken());
                    detailObj.put("companyId", companyInfo.get(0).getCompany().getCid());
                    detailObj.put("companyName", companyInfo.get(0).getCompany().getCompany_name());
                    detailObj.put("eid", companyInfo.get(0).getEid());
                    detailObj.put("deptName", companyInfo.get(0).getDept().getName());
                    // The map holds token, companyId, companyName, eid and deptName from the first
                    // company entry, and Gson turns it into one JSON object string.
                    String json = new Gson().toJson(detailObj).toString();
                    // evaluateJavascript needs API 19
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The JSON is placed inside a single-quoted JavaScript string and stored
                        // under the key 'Info'; the else branch does the same through a
                        // javascript: URL on older devices.
                        webView.evaluateJavascript("localStorage.setItem('Info','" + json + "');", null);
                    } else {
                        webView.loadUrl("javascript:localStorage.setItem('Info','" + json + "');");
                    }
                }
                // App.reloadCount is shared app state: while it is 0 the first finished page
                // triggers one reload. It is then set to 1, so later finishes, here or in a later
                // instance of this screen, do not reload again.
                if (App.reloadCount == 0) {
                    webView.reload();
                }
                App.reloadCount = 1;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);//加载完除去

                } else {
                    progressBar.setVisibility(View.VISIBLE);//开始加载
                    progressBar.setProgress(newProgress);//设置进度
                }
            }
        });

        // Exposes JSInterface to page scripts as window.weMeeting, so they can call sendMessage
        // and backPressed.
        webView.addJavascriptInterface(new JSInterface(), "weMeeting");
        webView.loadUrl(companyContactUrl);

    }

    /**
     * Matches on scheme, host and port only, ignoring case for scheme and host and ignoring path
     * and query. Uri.getPort returns -1 when no port is written, so an address that spells out its
     * default port does not match one that leaves it out. An empty argument, or an expected URL
     * without a scheme or host, yields false.
     */
    private boolean isContactPageOrigin(String pageUrl) {
        if (TextUtils.isEmpty(pageUrl) || TextUtils.isEmpty(companyContactUrl)) {
            return false;
        }
        Uri expected = Uri.parse(companyContactUrl);
        Uri actual = Uri.parse(pageUrl);
        return expected.getScheme() != null && expected.getScheme().equalsIgnoreCase(actual.getScheme())
                && expected.getHost() != null && expected.getHost().equalsIgnoreCase(actual.getHost())
                && expected.getPort() == actual.getPort();
    }

    final class JSInterface {

        private JSInterface() {
        }

        @JavascriptInterface
        public void sendMessage(String data) {
            if (!TextUtils.isEmpty(data)) {
                qbUser = usersDbManager.getUserInfoById(data);
                if (qbUser != null) {
                    jumpChat(qbUser);
                } else {
                    WMUser.getUserInfo(data, new WMEntityCallback<UserInfoResponseModel>() {
                        @Override
                        public void onSuccess(UserInfoResponseModel model, Bundle args) {
                            if (model != null && model.getUser() != null) jumpChat(model.getUser());
                            else Toaster.shortToast("用户不存在");
                        }

                        @Override
                        public void onError(WMResponseException e, Bundle args) {
                            Toaster.shortToast(e.getMessage());
                        }
                    });
                }

            }
        }

        @JavascriptInterface
        public void backPressed(String data) {
            finish();
        }


    }

    /**
     * Wraps the single user in a list because MainActivity.startNewChat and createDialog take a
     * list. If a private dialog with that user is already stored locally, the chat opens directly
     * and this screen closes; otherwise a progress dialog is shown and a new dialog is created.
     */
    final void jumpChat(QBUser qbUser) {

        ArrayList<QBUser> selectedUsers = new ArrayList<>();
        selectedUsers.add(qbUser);
        if (selectedUsers.size() > 0) {

            QBChatDialog dialog = QbDialogDbManager.getInstance(this).getPrivateDialogByUserId(selectedUsers.get(0).getId());
            if (selectedUsers.size() == 1 && dialog != null) {
                MainActivity.startNewChat(this, selectedUsers);
                finish();
            } else {
                ProgressDialogFragment.show(getSupportFragmentManager(), R.string.create_chat);
                createDialog(selectedUsers);
            }
        }
    }

    /**
     * On success the new dialog is saved locally and its id is removed from the current user's
     * hidden dialogs before the chat opens and this screen closes. On either outcome the progress
     * dialog shown by jumpChat is hidden.
     */
    private void createDialog(final ArrayList<QBUser> selectedUsers) {
        WeMeetingDialogManager.getInstance().createDialogWithSelectedUsers(selectedUsers,
                new QBEntityCallback<QBChatDialog>() {
                    @Override
                    public void onSuccess(QBChatDialog dialog, Bundle args) {
                        qbDialogDbManager.saveDialog(dialog);
                        Log.d("dialog---2", dialog.toString());
                        IMManager.getCurrentUser().removeHideDialog(dialog.getDialogId());
                        ProgressDialogFragment.hide(getSupportFragmentManager());
                        MainActivity.startNewChat(CompanyContactWebActivity.this, selectedUsers);
                        finish();
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle args) {
                        ProgressDialogFragment.hide(getSupportFragmentManager());
                        Toaster.shortToast(e.getMessage());

                    }
                }
        );
    }


    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
