/*
 * Runs a phone-number sign-up screen. The user enters a phone number, requests an SMS code and
 * types it in, and the next button sends both to WMAuth.singInBySms. Two text watchers keep flag1
 * and flag2 in step with whether each field has text, and they enable the next button only when
 * both do. A response with code 200 stores the tokens and the user, starts contact, dialog,
 * device-token and socket setup, then opens MainActivity; an error with code 2001 goes to
 * RegisterFinalActivity instead. isReturnStartActivity, read from the launch intent, decides
 * whether leaving reopens StartActivity or closes LoginAgainActivity.loginAgainActivity.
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
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserAgreementAvtivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.CountDownTimeUtils;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

public class RegisterAcitivity extends SwipeBackBaseActivity implements View.OnClickListener {
    /**
     * Also passed to UserManager.logout as the caller tag when the sign-in error triggers a
     * logout.
     */
    static final String TAG = RegisterAcitivity.class.getSimpleName();

    private Button buttonBackLogin;
    private TextView tvCancle;
    private TextView tvRegister;
    private EditText editUserPassword;

    EditText editUserPhone;
    EditText editEdentifyCode;
    private Button sendIdentify;
    Button buttonNext;
    private TextView tvRegisterTerms;

    private QbUsersDbManager usersDbManager;

    /**
     * flag1 means the phone field has text and flag2 means the code field has text; only the two
     * text watchers write them.
     */
    boolean flag1 = false;
    boolean flag2 = false;
    /**
     * Starts as true, and onCreate overwrites it from the intent extra with the same default, so
     * start(Context) without the extra behaves as true.
     */
    boolean isReturnStartActivity = true;
    /**
     * Counts code requests made with a non-empty phone for the life of the activity and is never
     * reset, so a fourth or later request gets the longer countdown.
     */
    int clickTimes = 0;
    /**
     * Kept so onDestroy can cancel the running countdown; each new code request replaces it with a
     * fresh timer.
     */
    private CountDownTimeUtils countDownTimer;

    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterAcitivity.class);
        context.startActivity(intent);
    }

    /**
     * Passing false makes back, cancel and swipe-away skip StartActivity, and makes a successful
     * sign-in or the move to RegisterFinalActivity finish LoginAgainActivity.loginAgainActivity
     * when it is set.
     */
    public static void start(Context context, boolean isReturnStartActivity) {
        Intent intent = new Intent(context, RegisterAcitivity.class);
        intent.putExtra("isReturnStartActivity", isReturnStartActivity);
        context.startActivity(intent);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Called by the swipe-back layout while the page is dragged; only an exact 1.0f anchor
     * fraction reopens StartActivity, and the superclass call still runs first.
     */
    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        if (fractionAnchor == 1.0f) {
            if (isReturnStartActivity) {
                StartActivity.start(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        // The default of true matches the field's initial value, so a missing extra and an extra
        // of true behave the same.
        isReturnStartActivity = getIntent().getBooleanExtra("isReturnStartActivity", true);

        this.usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelled here so the countdown does not keep ticking against this activity's button
        // after it is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    private void initViews() {
        // =======================================top toobar===============================================
        tvCancle = _findViewById(R.id.tv_left);
        tvRegister = _findViewById(R.id.tv_register_title);
        tvRegisterTerms = _findViewById(R.id.tv_protocol);

        // Fake bold is set on the Paint, so the title draws bold without needing a bold typeface.
        tvRegister.getPaint().setFakeBoldText(true);

        tvCancle.setText("取消");

        tvCancle.setOnClickListener(this);
        tvRegisterTerms.setOnClickListener(this);

        // =========================phone and code edit ======================================
        editUserPhone = _findViewById(R.id.edit_phone_number);
        editEdentifyCode = _findViewById(R.id.edit_identify_code);
        // send identify code
        sendIdentify = _findViewById(R.id.button_identify);
        sendIdentify.setOnClickListener(this);

        // regist next
        buttonNext = _findViewById(R.id.button_next);
        buttonNext.setOnClickListener(this);

        // The button state comes only from these watchers, so at first it is whatever the layout
        // declares until either field is edited.
        editUserPhone.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cleared before every edit, so the flag becomes true again only in
                // afterTextChanged once the text is known to be non-empty.
                flag1 = false; // 内容改变过程中，禁用登录
            }

            public void afterTextChanged(Editable s) {
                if (!editUserPhone.getText().toString().equals("")) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }

                // The same combined check runs in both watchers, so whichever field changed last
                // decides the button. For example, a phone number with an empty code gives flag1
                // true and flag2 false, and the button stays disabled.
                if (flag1 == true && flag2 == true) { // 当两个编辑框均有内容时，启用登录
                    buttonNext.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonNext.setEnabled(true);
                } else {
                    buttonNext.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonNext.setEnabled(false);
                }
            }
        });

        editEdentifyCode.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                flag2 = false; // 内容改变过程中，禁用登录
            }

            public void afterTextChanged(Editable s) {
                // Any non-empty text counts, so a single character or whitespace enables the
                // button as long as the phone field also has text.
                if (!editEdentifyCode.getText().toString().equals("")) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }

                if (flag1 == true && flag2 == true) { // 当两个编辑框均有内容时，启用登录
                    buttonNext.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonNext.setEnabled(true);
                } else {
                    buttonNext.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonNext.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onSessionCreated(boolean success) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_identify:
                // With an empty phone field, no timer starts and clickTimes does not grow.
                if (TextUtils.isEmpty(editUserPhone.getText().toString())) {
                    Toaster.shortToast("手机号不能为空！");
                    return;
                } else {
                    // Worked example: taps one to three run a 60000 ms countdown and the fourth
                    // runs 128000 ms, all ticking every 1000 ms.
                    clickTimes += 1;
                    if (clickTimes > 3) {       // longer countdown after repeated requests
                        countDownTimer = new CountDownTimeUtils(sendIdentify, 128000L, 1000L);
                    } else {
                        countDownTimer = new CountDownTimeUtils(sendIdentify, 60000L, 1000L);
                    }
                    // The countdown starts before the request goes out and runs no matter how the
                    // request turns out.
                    countDownTimer.start();
                    sendIdentifyCode();
                }
                break;
            case R.id.tv_protocol:
                UserAgreementAvtivity.start(this, "https://www.conference.example/about/alicense");
                break;
            case R.id.button_next:
                verifyIdentifyCode();
                break;
            // Cancel reopens StartActivity only in the default mode; the activity finishes either
            // way.
            case R.id.tv_left:
                if (isReturnStartActivity) {
                    StartActivity.start(this);
                }
                finish();
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // The superclass handles back first, then StartActivity is reopened in the default mode
        // before finish.
        super.onBackPressed();
        if (isReturnStartActivity) {
            StartActivity.start(this);
        }
        finish();
    }

    /**
     * The phone is checked again here even though onClick already checked it; the result is shown
     * only as a toast, and nothing retries or resets the countdown.
     */
    private void sendIdentifyCode() {
        final String phoneNum = editUserPhone.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            Toaster.shortToast("手机号不能为空！");
        } else {
            WMAuth.sendSms(phoneNum, new WMEntityCallback<SimpleResponseModel>() {
                @Override
                public void onSuccess(SimpleResponseModel responseModel, Bundle bundle) {
                    Toaster.shortToast("发送成功！");
                }

                @Override
                public void onError(WMResponseException e, Bundle bundle) {
                    Toaster.shortToast("发送失败!");
                }
            });
        }
    }

    /**
     * Returns silently on an empty field, which matches the watchers keeping the button disabled
     * in that state.
     */
    private void verifyIdentifyCode() {
        final String phoneNum = editUserPhone.getText().toString();
        String identifyCode = editEdentifyCode.getText().toString();
        if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(identifyCode)) {
            return;
        }
        // The progress dialog is hidden at the end of every callback branch, so every path through
        // the response closes it.
        ProgressDialogFragment.show(getSupportFragmentManager());
        // The previously saved account is cleared before the new sign-in request is made.
        LoginActivityDemo.clearLastAccount(this);
        WMAuth.singInBySms(phoneNum, identifyCode, new WMEntityCallback<SignInResponseModel>() {
            @Override
            public void onSuccess(SignInResponseModel signInResponseModel, Bundle bundle) {
                // Only code 200 counts as success; any other code reaching onSuccess shows the
                // generic server-error toast.
                if (signInResponseModel.getCode() == 200) {
                    final QBUser userInfo = signInResponseModel.getData().getUserInfo();
                    // Both tokens are set on the base service before the user is saved and before
                    // TokenUtils.saveTokenData is called with no arguments.
                    WMAuth.getBaseService().setToken(signInResponseModel.getData().getToken());
                    WMAuth.getBaseService().setPaaSToken(signInResponseModel.getData().getPaasToken());
                    //save current user
                    WeMeetingAuthManager.getInstance().saveUser(userInfo);
                    //save token
                    TokenUtils.saveTokenData();
                    //contacts list
                    WeMeetingContactsManager.getInstance().getFriendsFromServer(1L, null, new QBEntityCallback<ArrayList<QBUser>>() {
                        @Override
                        public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {

                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {

                        }
                    });
                    //dialog list
                    WeMeetingDialogManager.getInstance().getSynsDialogList();
                    //regist device token
                    WeMeetingAuthManager.getInstance().registDeviceToken(userInfo);
                    //connect to socket
                    String paasToken = signInResponseModel.getData().getPaasToken();
                    // The connection is asynchronous. The call service starts only after the
                    // socket connects, and a failure is only logged and toasted.
                    WeMeetingAuthManager.getInstance().connectToSocket(paasToken, userInfo, new QBEntityCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid, Bundle bundle) {
                            Log.e("WeMeetingAuthManager", "socket connect success");
                            //start call service
                            WeMeetingRTCManager.getInstance().startCallService(userInfo);
                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {
                            Log.e("WeMeetingAuthManager", "socket connect failed", e);
                            Toaster.shortToast("聊天服务器连接失败");
                        }
                    });

                    // MainActivity opens right away without waiting for the socket callback.
                    MainActivity.start(RegisterAcitivity.this);
                    if (!isReturnStartActivity) {
                        if (null != LoginAgainActivity.loginAgainActivity) {
                            LoginAgainActivity.loginAgainActivity.finish();
                        }
                    }
                    finish();
                } else {
                    Toaster.shortToast("服务器异常");
                }
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }

            @Override
            public void onError(WMResponseException e, Bundle bundle) {
                // Code 10004 logs out. Because it is not 2001, it then also falls into the error
                // toast below.
                if (e.getErrorCode() == 10004) {
                    UserManager.logout(App.context, TAG);
                }
                // Code 2001 passes the phone number to RegisterFinalActivity with false; this
                // activity is not finished on this path.
                if (e.getErrorCode() == 2001) {
                    RegisterFinalActivity.start(RegisterAcitivity.this, phoneNum, false);

                    if (!isReturnStartActivity) {
                        if (null != LoginAgainActivity.loginAgainActivity) {
                            LoginAgainActivity.loginAgainActivity.finish();
                        }
                    }
                } else {
                    // Shows the server's message when there is one, and otherwise the generic
                    // server-error text.
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        Toaster.shortToast(e.getMessage());
                    } else {
                        Toaster.shortToast("服务器异常");
                    }
                }
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }
        });



    }


}
