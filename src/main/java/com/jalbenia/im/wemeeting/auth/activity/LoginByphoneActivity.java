/*
 * Runs a sign-in screen that takes a phone number and an SMS code. Requesting a code starts a
 * countdown on the send button and asks the server to text the number. The login button is enabled
 * only while both fields hold text. A successful sign-in stores the returned tokens and user,
 * syncs contacts and dialogs, registers the device token, opens a socket that starts the call
 * service once connected, and then opens the main screen. An error code of 2001 leads to the
 * registration screen instead.
 */
package com.jalbenia.im.wemeeting.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui_demo.widget.CountDownTimeUtils;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

public class LoginByphoneActivity extends SwipeBackBaseActivity implements View.OnClickListener {

    private static final String TAG =RegisterAcitivity.class.getSimpleName();
    private QbUsersDbManager usersDbManager;
    private Button sendIdentify;
    private TextView tvBack;
    private TextView tvLogByPhone;
    EditText editUserPhone;
    EditText editEdentifyCode;
    Button buttonLogin;
    /**
     * flag1 is true while the phone field is non-empty and flag2 while the code field is
     * non-empty; the login button is enabled only when both are true.
     */
    boolean flag1 = false;
    boolean flag2 = false;
    /**
     * Counts accepted code requests for the life of the activity and is never reset, so from the
     * fourth request on the longer countdown applies.
     */
    int clickTimes = 0;
    /**
     * Holds the most recently created countdown so that onDestroy can cancel it.
     */
    private CountDownTimeUtils countDownTimer;
    /**
     * Launches the screen with a plain intent that carries no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginByphoneActivity.class));
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        // Runs after setContentView, because _findViewById looks views up in the inflated layout.
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The null check covers an activity that never requested a code; clearing the field drops
        // the reference once the countdown is cancelled.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    private void initViews() {
        editUserPhone = (EditText) _findViewById(R.id.edit_phone_number);
        editEdentifyCode = (EditText) _findViewById(R.id.edit_identify_code);
        sendIdentify = (Button) _findViewById(R.id.button_identify);
        sendIdentify.setOnClickListener(this);
        buttonLogin = (Button) _findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(this);
        ImageView tvleft = (ImageView) _findViewById(R.id.img_left);
        tvleft.setVisibility(View.VISIBLE);
        // The back image finishes the activity through its own listener rather than through the
        // shared onClick.
        tvleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        tvLogByPhone = (TextView) _findViewById(R.id.tv_login_by_phone);
        tvLogByPhone.getPaint().setFakeBoldText(true);
        editUserPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The flag is cleared before every edit and recomputed from the whole field text
                // in afterTextChanged.
                flag1 = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String idStr = editUserPhone.getText().toString();
                if (!idStr.equals("")) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                // For example, if the phone is typed while the code is empty, flag1 is true and
                // flag2 is false, so the button stays disabled on the light-blue background. One
                // code digit then sets flag2 and enables it. Until the first edit, the button
                // keeps its state from the layout.
                if (flag1 && flag2) {
                    buttonLogin.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonLogin.setEnabled(true);
                } else {
                    buttonLogin.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonLogin.setEnabled(false);
                }
            }
        });
        editEdentifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                flag2 = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the phone watcher, so each field's watcher rechecks both flags and
                // either field can be the last one filled.
                String idStr = editEdentifyCode.getText().toString();
                if (!idStr.equals("")) {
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

    @Override
    public void onClick(View view) {
        // Only the send and login buttons register this listener, so those are the ids that arrive
        // here.
        switch (view.getId()) {
            case R.id.button_identify:
                sendIdentifyCode();
                break;
            case R.id.tv_left:
                finish();
                break;
                case R.id.button_login:
                    loginByPhone();
                    break;

        }
    }

    private void sendIdentifyCode() {
        String phone = editUserPhone.getText().toString();
        // An empty number is refused before clickTimes is incremented, so refused taps do not
        // count toward the longer wait.
        if (TextUtils.isEmpty(phone)){
            Toaster.shortToast("手机号不能为空！");
            return;
        }
        clickTimes++;
        // Taps one to three give a 60,000 ms countdown and the fourth and later taps give 128,000
        // ms, each ticking every 1,000 ms.
        if (clickTimes > 3) {
            countDownTimer = new CountDownTimeUtils(sendIdentify, 1000 * 128, 1000);
        } else {
            countDownTimer = new CountDownTimeUtils(sendIdentify, 1000 * 60, 1000);
        }
        // The countdown starts before the request is sent, and a request error does not stop it.
        countDownTimer.start();
      // A successful send needs no handling; a failure shows the server's message.
      WMAuth.sendSms(phone, new WMEntityCallback<SimpleResponseModel>() {
            @Override
            public void onSuccess(SimpleResponseModel simpleResponseModel, Bundle bundle) {

            }

            @Override
            public void onError(WMResponseException e, Bundle bundle) {
                Toaster.shortToast(e.getMessage());
            }
        });

    }

    private void loginByPhone() {
        final String phone = editUserPhone.getText().toString();
        String code = editEdentifyCode.getText().toString();
        // Empty inputs return silently; the text watchers normally keep the button disabled in
        // that case.
        if (TextUtils.isEmpty(phone)){
            return;
        }
        if (TextUtils.isEmpty(code)){
            return;
        }

        // The previous account is cleared before the request, so it stays cleared even if sign-in
        // fails.
        LoginActivityDemo.clearLastAccount(this);
        WMAuth.singInBySms(phone, code, new WMEntityCallback<SignInResponseModel>() {
            @Override
            public void onSuccess(final SignInResponseModel signInResponseModel, Bundle bundle) {
                final QBUser userInfo = signInResponseModel.getData().getUserInfo();
                // Both tokens are placed on the base service, and the user is saved, before
                // saveTokenData is called with no arguments.
                WMAuth.getBaseService().setToken(signInResponseModel.getData().getToken());
                WMAuth.getBaseService().setPaaSToken(signInResponseModel.getData().getPaasToken());
                WeMeetingAuthManager.getInstance().saveUser(userInfo);
                TokenUtils.saveTokenData();
                //同步联系人
                WeMeetingContactsManager.getInstance().getFriendsFromServer(1, null, new QBEntityCallback<ArrayList<QBUser>>() {
                    // Contact sync results are ignored in both callbacks.
                    @Override
                    public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {

                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {

                    }
                });
                //同步历史消息
                WeMeetingDialogManager.getInstance().getSynsDialogList();
                //注册设备token
                WeMeetingAuthManager.getInstance().registDeviceToken(userInfo);
                // The socket is opened with the PaaS token from the response. Only a successful
                // connection starts the call service; a failure is logged and shown as a toast,
                // and sign-in still continues.
                WeMeetingAuthManager.getInstance().connectToSocket(signInResponseModel.getData().getPaasToken(), userInfo, new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid, Bundle bundle) {
                        Log.e("WeMeetingAuthManager","socket connect success");

                        WeMeetingRTCManager.getInstance().startCallService(userInfo);
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        Log.e("WeMeetingAuthManager", "socket connect failed", e);
                        Toaster.shortToast("聊天服务器连接失败");
                    }
                });

                // The main screen opens straight away without waiting for the sync or socket
                // callbacks. Finishing removes this screen from the back stack.
                MainActivity.start(LoginByphoneActivity.this);
                finish();
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }

            @Override
            public void onError(WMResponseException e, Bundle bundle) {
                // The progress dialog is hidden before the error code is checked, so it is hidden
                // in both branches.
                ProgressDialogFragment.hide(getSupportFragmentManager());
                // 2001: the number has no account yet, so registration is finished from here.
                if (e.getErrorCode() == 2001) {
                    // The phone number and true are passed to the registration screen. This
                    // activity is not finished, so going back returns here.
                    RegisterFinalActivity.start(LoginByphoneActivity.this, phone, true);
                } else {
                    Toaster.shortToast(e.getMessage());
                }
            }
        });

    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
