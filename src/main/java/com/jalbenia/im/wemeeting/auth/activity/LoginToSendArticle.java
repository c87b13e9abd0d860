/*
 * Shows a password sign-in screen that has to be passed before shared content can be forwarded.
 * After a successful sign-in, the activity sets up the session and opens the forward screen with
 * the URL string or Uri it was started with. One of the three start overloads sets a "shareUrl" or
 * "shareUri" extra, and onCreate reads both. initViews adds two text watchers that keep the login
 * button enabled only while both fields hold text. onClick turns the typed values into a QBUser
 * for login, and login shows a progress dialog and calls WMAuth.singIn. On success it saves tokens
 * and the user, issues the follow-up calls for address book, friends, dialogs, push and socket,
 * then forwards and finishes.
 */
package com.jalbenia.im.wemeeting.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPrefsHelper;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.UserCompanyInfoResponseModel;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.google.gson.Gson;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

public class LoginToSendArticle extends BaseActivity implements View.OnClickListener{
    static final String TAG = LoginToSendArticle.class.getSimpleName();

    Button buttonLogin;
    EditText editLoginName;
    EditText editLoginPassword;
    private TextView tvCancle;
    private TextView tvLogin;
    private TextView tvRegister;
    private TextView tvLogByPhone;
    private TextView tvResetPassword;
    String url;
    Uri uri;
    private QbUsersDbManager usersDbManager;
    /**
     * flag1 records whether the login field holds text, and flag2 does the same for the password
     * field. The button is enabled only when both are true.
     */
    boolean flag1 = false;
    boolean flag2 = false;
    boolean isReturnStartActivity = true;
    /**
     * Neither extra is set here, so after sign-in url and uri are both null and the Uri branch of
     * the forward call runs with null.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context,LoginToSendArticle.class);
        context.startActivity(intent);
    }

    /**
     * The string goes under "shareUrl". After sign-in a non-null url takes precedence over any
     * Uri.
     */
    public static void start(Context context,String url){
        Intent intent = new Intent(context,LoginToSendArticle.class);
        intent.putExtra("shareUrl",url);
        context.startActivity(intent);
    }
    /**
     * The Uri goes under "shareUri". It is used only when no "shareUrl" string was passed.
     */
    public static void start(Context context,Uri uri){
        Intent intent = new Intent(context,LoginToSendArticle.class);
        intent.putExtra("shareUri",uri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_demo);
        usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        // Either extra may be missing, which leaves the field null. The success path in login
        // chooses between url and uri by checking url for null.
        url = getIntent().getStringExtra("shareUrl");
        uri = getIntent().getParcelableExtra("shareUri");
        initViews();
    }

    private void initViews() {
        TextView textViewDebug = _findViewById(R.id.tv_debug);
        textViewDebug.setVisibility(View.GONE);
        editLoginName = _findViewById(R.id.edit_phone_number);
        editLoginPassword = _findViewById(R.id.edit_user_password);
        buttonLogin = _findViewById(R.id.button_login);
        tvCancle = _findViewById(R.id.tv_left);
        tvLogin = _findViewById(R.id.tv_login);
        tvRegister = _findViewById(R.id.tv_right);
        // Registering, phone login and password reset are hidden, so the screen offers only
        // password login and cancel.
        tvRegister.setVisibility(View.GONE);
        tvLogByPhone = _findViewById(R.id.logByPhone);
        tvLogByPhone.setVisibility(View.GONE);
        tvResetPassword = _findViewById(R.id.resetPassword);
        tvResetPassword.setVisibility(View.GONE);
        tvCancle.setText("取消");
        tvLogin.getPaint().setFakeBoldText(true);
        // Only the button and the cancel text get this listener, so onClick has to dispatch on
        // just those two ids.
        buttonLogin.setOnClickListener(this);
        tvCancle.setOnClickListener(this);

        // Each watcher recomputes its own flag and then checks both flags. For example, a login of
        // "a" with an empty password gives flag1 true and flag2 false, so the button turns light
        // blue and is disabled. Until the first edit, the button keeps whatever state the layout
        // gives it.
        editLoginName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The flag is cleared before every change, and afterTextChanged always sets it
                // again, so the value in between is never read.
                flag1 = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the empty string counts as empty, so a field holding just spaces still
                // enables the button.
                if(!editLoginName.getText().toString().equals("")){
                    flag1 = true;
                }else {
                    flag1 = false;
                }
                if(flag1 && flag2){
                    buttonLogin.setBackgroundResource(R.drawable.btn_recorder_blue);
                    buttonLogin.setEnabled(true);
                }else {
                    buttonLogin.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonLogin.setEnabled(false);
                }
            }
        });
        editLoginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                flag2 = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!editLoginPassword.getText().toString().equals("")){
                    flag2 = true;
                }else {
                    flag2 = false;
                }
                if(flag1 && flag2){
                    buttonLogin.setBackgroundResource(R.drawable.btn_recorder_blue);
                    buttonLogin.setEnabled(true);
                }else {
                    buttonLogin.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonLogin.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_left) {
            finish();
        } else if (viewId == R.id.button_login) {
            // Both values are used exactly as typed, with no trimming. The watchers allow a tap
            // only when neither field is empty.
            QBUser user = new QBUser();
            user.setLogin(editLoginName.getText().toString());
            user.setPassword(editLoginPassword.getText().toString());
            login(user);
        }
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    private void login(QBUser user) {
        // The progress dialog must be hidden on both outcomes of singIn, so each callback calls
        // hide.
        ProgressDialogFragment.show(getSupportFragmentManager(), R.string.dlg_login);

        WMAuth.singIn(user, new WMEntityCallback<SignInResponseModel>() {
            @Override
            public void onSuccess(SignInResponseModel model, Bundle params) {
                //登陆成功
                // The collections database is cleared only once sign-in has succeeded.
                CollectionsDbManager.getInstance(LoginToSendArticle.this).clearDB();
                // The server's user record replaces the typed one as the source of user fields.
                QBUser user1 = model.getData().getUserInfo();
                // Both tokens are placed on the shared base service before any of the follow-up
                // server calls below are made.
                WMAuth.getBaseService().setToken(model.getData().getToken());
                WMAuth.getBaseService().setPaaSToken(model.getData().getPaasToken());
                // The server record has no password of its own, so the typed password is copied
                // onto it. copyFieldsTo then moves the merged fields back into the original user,
                // and that object is what gets saved.
                user1.setPassword(user.getPassword());
                //设置用户信息
                user1.copyFieldsTo(user);
                // Save login and password to shared preferences
                WeMeetingAuthManager.getInstance().saveUser(user);
                //保存token
                TokenUtils.saveTokenData();

                //绑定通讯录
                WMUser.bindUserToAddressBook(user.getId(), user.getPhone(), new WMEntityCallback() {
                    @Override
                    public void onSuccess(Object model, Bundle params) {
                        // The company info request is made only after binding succeeds.
                        Log.e(TAG,"绑定成功");
                        // The current user is read from IMManager rather than the local user. The
                        // company data is stored as JSON under "companyInfo" in shared
                        // preferences, and a failure is only logged.
                        WMUser.getUserConpanyInfo(IMManager.getCurrentUser().getId(), new WMEntityCallback<UserCompanyInfoResponseModel>() {
                            @Override
                            public void onSuccess(UserCompanyInfoResponseModel model, Bundle params) {
                                Log.e(TAG,"获取用户公司信息成功");
                                Gson gson = new Gson();
                                SharedPrefsHelper.getInstance().save("companyInfo",gson.toJson(model.getData()));
                            }

                            @Override
                            public void onError(WMResponseException e, Bundle params) {

                                Log.e(TAG,e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onError(WMResponseException e, Bundle params) {
                        // A binding failure is only logged. Company info is then not fetched,
                        // while the rest of the sign-in steps still go ahead.
                        Log.e(TAG,"绑定失败");
                    }
                });
                //获取通讯录好友列表
                WeMeetingContactsManager.getInstance().getFriendsFromServer(1L, null, new QBEntityCallback<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> qbUsers, Bundle params) {

                    }

                    @Override
                    public void onError(QBResponseException e, Bundle params) {

                    }
                });
                //同步会话列表
                WeMeetingDialogManager.getInstance().getSynsDialogList();
                //注册推送
                WeMeetingAuthManager.getInstance().registDeviceToken(user1);
                //连接socket
                WeMeetingAuthManager.getInstance().connectToSocket(model.getData().getPaasToken(), user1, new QBEntityCallback<Void>() {
                    // The RTC call service is started only after the socket connects, so a failed
                    // connection leaves it unstarted and is only logged.
                    @Override
                    public void onSuccess(Void aVoid, Bundle bundle) {
                        Log.e("WeMeetingAuthManager","socket connect success");
                        //监听rtc
                        WeMeetingRTCManager.getInstance().startCallService(user1);
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        Log.e("WeMeetingAuthManager","socket connect failed", e);
                    }
                });
                // The forward screen is opened straight after the calls above are issued, without
                // waiting for any of their callbacks.
                if(url!=null){
                    ForwardMessageActivity.start(LoginToSendArticle.this,url);
                }else {
                    ForwardMessageActivity.start(LoginToSendArticle.this,uri);
                }
                // The activity is finished first, and the progress dialog is hidden afterwards.
                finish();
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }

            @Override
            public void onError(WMResponseException error, Bundle params) {
                // On failure the screen stays open with the typed values, and the error message is shown.
                ProgressDialogFragment.hide(getSupportFragmentManager());
                Toaster.shortToast(error.getMessage());
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        // Returning null means this screen supplies no anchor view for snackbars.
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
