/*
 * A login screen for name and password. It enables the login button only while both fields hold
 * text. Its sign-in callback stores the returned tokens and user, starts several follow-up
 * requests, opens MainActivity and closes itself. The boolean extra read in onCreate decides two
 * things: whether cancel and back lead to StartActivity, and whether a live LoginAgainActivity is
 * finished after a successful login. Before each sign-in, the local tables of the previous account
 * are emptied.
 */
package com.jalbenia.im.wemeeting.auth.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPrefsHelper;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbFriendsRequestDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.UserCompanyInfoResponseModel;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwitchApiActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui_demo.activity.FindPassWordActivity;
import com.google.gson.Gson;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

/**
 * Login activity
 */
public class LoginActivityDemo extends BaseActivity implements View.OnClickListener{

    /**
     * Log tag used by the callbacks in login().
     */
    static final String TAG = "LoginActivityDemo";

    Button buttonLogin;

    EditText editLoginName;
    EditText editLoginPassword;

    /**
     * flag1 tracks a non-empty login name and flag2 a non-empty password. Each watcher recomputes
     * its own flag, then enables the button only when both are true.
     */
    boolean flag1 = false;
    boolean flag2 = false;
    private ImageView imageUser;

    /**
     * Set from the intent in onCreate, where the missing extra also defaults to true.
     */
    boolean isReturnStartActivity = true;

    private TextView tvCancle;
    private TextView tvLogin;
    private TextView tvRegister;
    private TextView tvLogByPhone;
    private TextView tvResetPassword;

    private QbUsersDbManager usersDbManager;

    /**
     * Starts without the extra, so isReturnStartActivity ends up true.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivityDemo.class);
        context.startActivity(intent);
    }

    public static void start(Context context , boolean isReturStartActivity) {
        Intent intent = new Intent(context, LoginActivityDemo.class);
        // 跳的时候得给他传标记
        intent.putExtra("isReturnStartActivity" , isReturStartActivity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_demo);
        // 这里需要的是一处取值，另外一出是直接返回默认值，所以取值取标记和默认值
        isReturnStartActivity = getIntent().getBooleanExtra("isReturnStartActivity" , true);
        usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        initViews();

        // Asks for phone-state permission with request code 1000 only when it is not yet granted.
        // The screen stays usable while the request is shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1000);
        }
    }

    private void initViews() {
        // The debug link that opens SwitchApiActivity is hidden at once, so its handler runs only
        // if something makes the view visible again.
        TextView tvDebug = (TextView) _findViewById(R.id.tv_debug);
        tvDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchApiActivity.start(LoginActivityDemo.this);
            }
        });
        tvDebug.setVisibility(View.GONE);

        imageUser = (ImageView) _findViewById(R.id.image_user);
        editLoginName = (EditText) _findViewById(R.id.edit_phone_number);
        editLoginPassword = (EditText) _findViewById(R.id.edit_user_password);
        buttonLogin = (Button) _findViewById(R.id.button_login);
        tvCancle = (TextView) _findViewById(R.id.tv_left);
        tvLogin = (TextView) _findViewById(R.id.tv_login);
        tvRegister = (TextView) _findViewById(R.id.tv_right);
        tvLogByPhone = (TextView) _findViewById(R.id.logByPhone);
        tvResetPassword = (TextView) _findViewById(R.id.resetPassword);

        tvCancle.setText("取消");
        tvRegister.setText("注册账号");
        // 改变默认的TextView字体样式
        TextPaint paint = tvLogin.getPaint();
        paint.setFakeBoldText(true);

        buttonLogin.setOnClickListener(this);
        tvCancle.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvLogByPhone.setOnClickListener(this);
        tvResetPassword.setOnClickListener(this);

        // Both watchers share the same button rule. For example, name "a" with an empty password
        // gives flag1 true and flag2 false, so the button is disabled with the light-blue
        // background. Typing one password character makes both true and enables it.
        editLoginName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                flag1 = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check is against the empty string only, so a name of just spaces still
                // counts as filled.
                if (!editLoginName.getText().toString().equals("")) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }

                if (flag1 && flag2) {
                    buttonLogin.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonLogin.setEnabled(true);
                } else {
                    buttonLogin.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonLogin.setEnabled(false);
                }
            }
        });

        editLoginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                flag2 = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!editLoginPassword.getText().toString().equals("")) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                if (flag1 && flag2) {
                    buttonLogin.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonLogin.setEnabled(true);
                } else {
                    buttonLogin.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonLogin.setEnabled(false);
                }
            }
        });
    }

    /**
     * Back leads to StartActivity only when the flag is set. Otherwise the activity just closes
     * and reveals the screen beneath it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 回退的时候如果有标记就跳到StartActivity 否则不用跳
        if(isReturnStartActivity){
            StartActivity.start(this);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel behaves like back: it goes to StartActivity only when the flag is set, then
            // finishes.
            case R.id.tv_left:
                if(isReturnStartActivity){
                    StartActivity.start(this);
                }
                finish();
                break;

            case R.id.button_login:
                // The user object holds the raw field text, untrimmed.
                QBUser loginUser = new QBUser();
                loginUser.setLogin(editLoginName.getText().toString());
                loginUser.setPassword(editLoginPassword.getText().toString());
                // login() only starts an asynchronous request; LoginAgainActivity is finished once
                // the sign-in succeeds.
                login(loginUser);
                break;

            case R.id.logByPhone:
                LoginByphoneActivity.start(this);
                break;

            case R.id.tv_right:
                RegisterAcitivity.start(this , false);
                break;

            case R.id.resetPassword:
                FindPassWordActivity.start(this);
                break;
        }
    }

    /**
     * The sign-in screens sign in any account (the remembered one re-signs in on LoginAgainActivity),
     * so the last account's users, friend requests and favourites are cleared first, as
     * LoginToSendArticle does. Friends come back with the sign-in sync, favourites on their screen.
     */
    static void clearLastAccount(Context context) {
        QbUsersDbManager.getInstance(context).clearDB();
        QbFriendsRequestDbManager.getInstance(context).clearDB();
        CollectionsDbManager.getInstance(context).clearDB();
    }

    private void login(QBUser loginUser) {
        // The progress dialog is hidden in both sign-in callbacks, so it never outlives the
        // request.
        ProgressDialogFragment.show(getSupportFragmentManager(), R.string.dlg_login);
        // Clearing runs before the request is sent, so a failed sign-in still leaves the previous
        // account's cached tables empty.
        clearLastAccount(this);

        // A final copy so the anonymous callback can use it. It is the object later filled and
        // saved.
        final QBUser user = loginUser;

        WMAuth.singIn(loginUser, new WMEntityCallback<SignInResponseModel>() {
            @Override
            public void onSuccess(SignInResponseModel signInResponseModel, Bundle bundle) {
                final QBUser currentUser = signInResponseModel.getData().getUserInfo();
                // Both tokens are placed on the base service before any of the follow-up requests
                // below are issued, and before TokenUtils stores the token data.
                WMAuth.getBaseService().setToken(signInResponseModel.getData().getToken());
                WMAuth.getBaseService().setPaaSToken(signInResponseModel.getData().getPaasToken());

                // 保存当前用户
                currentUser.setPassword(user.getPassword());
                currentUser.copyFieldsTo(user);
                WeMeetingAuthManager.getInstance().saveUser(user);

                TokenUtils.saveTokenData();

                // These calls are chained: company info is requested only after the address-book
                // binding succeeds. A binding failure is only logged and does not affect the
                // login.
                WMUser.bindUserToAddressBook(user.getId(), user.getPhone(), new WMEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        Log.e(TAG, "绑定成功");

                        WMUser.getUserConpanyInfo(IMManager.getCurrentUser().getId(), new WMEntityCallback<UserCompanyInfoResponseModel>() {
                            @Override
                            public void onSuccess(UserCompanyInfoResponseModel userCompanyInfoResponseModel, Bundle bundle) {
                                Log.e(TAG, "获取用户公司信息成功");
                                // 保存到本地
                                Gson gson = new Gson();
                                // Only the data part of the response is serialized to JSON and
                                // stored under the "companyInfo" key in shared preferences. The
                                // following line reads it back for the log.
                                String companyInfoStr = gson.toJson(userCompanyInfoResponseModel.getData());
                                SharedPrefsHelper.getInstance().save("companyInfo", companyInfoStr);
                                Log.e(TAG, "获取用户公司信息成功--"+SharedPrefsHelper.getInstance().get("companyInfo"));

                            }

                            @Override
                            public void onError(WMResponseException e, Bundle bundle) {
                                Log.e(TAG, e.getMessage());
                            }
                        });

                    }

                    @Override
                    public void onError(WMResponseException e, Bundle bundle) {
                        Log.e(TAG, "绑定失败");
                    }
                });

                // Friends are requested from the server with 1L and a null second argument,
                // alongside the dialog-list sync on the next call.
                WeMeetingContactsManager.getInstance().getFriendsFromServer(1L,null, new QBEntityCallback<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {

                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {

                    }
                });

                WeMeetingDialogManager.getInstance().getSynsDialogList();

                //注册消息推送
                WeMeetingAuthManager.getInstance().registDeviceToken(currentUser);

                //连接websocket
                WeMeetingAuthManager.getInstance().connectToSocket(signInResponseModel.getData().getPaasToken(), currentUser, new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid, Bundle bundle) {
                        Log.e("WeMeetingAuthManager", "socket connect success");
                        //开启CallService
                        WeMeetingRTCManager.getInstance().startCallService(currentUser);
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        Log.e("WeMeetingAuthManager", "socket connect failed", e);
                        Toaster.shortToast("聊天服务器连接失败");
                    }
                });

                // MainActivity opens at once, without waiting for the binding, friends, sync or
                // socket callbacks, which finish in the background.
                MainActivity.start(LoginActivityDemo.this);
                // login过了结束掉LoginAgainActivity
                if(!isReturnStartActivity && LoginAgainActivity.loginAgainActivity !=null){
                    LoginAgainActivity.loginAgainActivity.finish();
                }
                finish();
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }

            @Override
            public void onError(WMResponseException e, Bundle bundle) {
                // On failure the server's message is shown and this screen stays open, with the
                // fields intact for a retry.
                Toaster.shortToast(e.getMessage());
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }
        });

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }


    @Override
    public void onSessionCreated(boolean success) {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
