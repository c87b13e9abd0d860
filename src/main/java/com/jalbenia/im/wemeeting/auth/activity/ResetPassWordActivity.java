/*
 * Lets the user type a new password twice for the phone number passed in the launch intent, sends
 * it with WMAuth.forgetPassword, and on success signs in again with that phone and password. Two
 * text watchers enable the finish button only while both fields are non-empty, and resetPassWord
 * then checks that the two entries match and are at least six characters long. After sign-in,
 * login stores the tokens and the user and starts several requests without waiting for them:
 * address book binding, company info, friends, dialog sync, device token and socket connection. It
 * then opens MainActivity and closes this screen.
 */
package com.jalbenia.im.wemeeting.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.UserCompanyInfoResponseModel;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.google.gson.Gson;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

/**
 * 修改密码
 */

public class ResetPassWordActivity extends SwipeBackBaseActivity implements View.OnClickListener{
    private TextView tvBcack;
    private TextView tvResetPw;
    EditText editNewPw;
    EditText editSurePw;
    Button buttonFinish;
    static final String TAG = ResetPassWordActivity.class.getSimpleName();
    /**
     * Built in resetPassWord before forgetPassword is called, and read by that request's success
     * callback to sign in, so it must be assigned before the request starts.
     */
    QBUser user;

    /**
     * The phone number travels under the "PhoneNumber" extra, which onCreate reads back into
     * phone; if the extra is absent, getStringExtra yields null and that null reaches both the
     * reset request and the login.
     */
    public static void start(Context context, String phoneNumber) {
        Intent intent = new Intent(context, ResetPassWordActivity.class);
        intent.putExtra("PhoneNumber", phoneNumber);
        context.startActivity(intent);
    }


    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The swipe-back gesture is set to start from the left edge.
        setContentView(R.layout.activity_resetpw_final);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // phone must be read here, before any click can reach resetPassWord, which passes it to
        // the server and to the QBUser login.
        phone = getIntent().getStringExtra("PhoneNumber");
        usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        initViews();
    }

    private void initViews() {
        tvResetPw = (TextView) _findViewById(R.id.tv_set_new_password);
        ImageView imgLeft = (ImageView) _findViewById(R.id.img_left);
        imgLeft.setVisibility(View.VISIBLE);
        // The back arrow closes the screen through its own listener, not through this activity's
        // onClick.
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvResetPw.setText("设置新的密码");
        tvResetPw.getPaint().setFakeBoldText(true);
        editNewPw = (EditText) _findViewById(R.id.edit_new_pw);
        editSurePw = (EditText) _findViewById(R.id.edit_sure_pw);
        buttonFinish = (Button) _findViewById(R.id.button_finish);
        buttonFinish.setOnClickListener(this);

        // beforeTextChanged clears flag1 and afterTextChanged recomputes it from the whole field.
        // The button state then depends on both flags: with "abc" here and an empty confirm field,
        // flag1 is true and flag2 false, so the button gets the light-blue background and stays
        // disabled.
        editNewPw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                flag1 = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!editNewPw.getText().toString().equals("")) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                // The enable check reads flag2 as last set by the other watcher, so editing either
                // field re-evaluates the button against the current state of both.
                if (flag1 && flag2) {
                    buttonFinish.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonFinish.setEnabled(true);
                } else {
                    buttonFinish.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonFinish.setEnabled(false);
                }
            }
        });

        // Mirror of the watcher above for the confirm field; it sets flag2 and runs the same
        // two-flag check.
        editSurePw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                flag2 = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!editSurePw.getText().toString().equals("")) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                if (flag1 && flag2) {
                    buttonFinish.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonFinish.setEnabled(true);
                } else {
                    buttonFinish.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonFinish.setEnabled(false);
                }
            }
        });


    }

    /**
     * flag1 means the new-password field is non-empty and flag2 means the confirm field is
     * non-empty; both start false and are written only by the two text watchers.
     */
    boolean flag1 = false;
    boolean flag2 = false;
    private String phone;
    private QbUsersDbManager usersDbManager;

    @Override
    public void onClick(View v) {
        // Routes clicks by view id; button_finish is the only view that registers this activity as
        // its listener.
        switch (v.getId()) {
            case R.id.tv_left:
                this.finish();
                break;
            case R.id.button_finish:
                resetPassWord();
                break;
        }
    }

    private void resetPassWord() {
        // Equality is tested first, so mismatched entries get the mismatch toast even when they
        // are also too short.
        if (!editSurePw.getText().toString().equals(editNewPw.getText().toString())){
            Toaster.shortToast("两次输入不一致，请重新输入！");
        }else {
            // The strings are already known to be equal here, so both lengths are the same. For
            // example, "abc12" in both fields passes the match, has length 5, which is below 6,
            // and gets the length toast. Only this minimum is compared in this method.
            if (editSurePw.getText().length()<6 ||editNewPw.getText().length()<6){
                Toaster.shortToast("密码为6-20位字母与数字的组合！");
            }else {
                user = new QBUser();
                user.setLogin(phone);
                user.setPassword(editNewPw.getText().toString());
                // On success, a toast is shown and the app signs in with the same phone and
                // password. On error, the server message is shown and the screen stays open for
                // another try.
                WMAuth.forgetPassword(phone, user.getPassword(), new WMEntityCallback<SimpleResponseModel>() {
                    @Override
                    public void onSuccess(SimpleResponseModel simpleResponseModel, Bundle bundle) {
                        Toaster.shortToast("修改成功！");
                        login(user);
                    }

                    @Override
                    public void onError(WMResponseException e, Bundle bundle) {
                        Toaster.shortToast(e.getMessage());
                    }
                });
            }
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    final void login(final QBUser newUser) {
        // The progress dialog stays up until sign-in either fails or finishes its success path
        // below.
        ProgressDialogFragment.show(getSupportFragmentManager(), R.string.dlg_login);
        WMAuth.singIn(newUser, new WMEntityCallback<SignInResponseModel>() {
            @Override
            public void onSuccess(SignInResponseModel signInResponseModel, Bundle bundle) {
                final QBUser currentUser = signInResponseModel.getData().getUserInfo();
                // Both tokens are set on the base service before TokenUtils.saveTokenData and
                // before the follow-up requests below are started.
                WMAuth.getBaseService().setToken(signInResponseModel.getData().getToken());
                WMAuth.getBaseService().setPaaSToken(signInResponseModel.getData().getPaasToken());
                // The server's user object takes the typed password, and then copyFieldsTo is
                // called with newUser, which is the object passed to saveUser next.
                currentUser.setPassword(newUser.getPassword());
                currentUser.copyFieldsTo(newUser);
                WeMeetingAuthManager.getInstance().saveUser(newUser);
                TokenUtils.saveTokenData();

                // Company info is requested only after the address book binding succeeds. It uses
                // IMManager.getCurrentUser() rather than newUser, and the data is stored as JSON
                // under the "companyInfo" key in SharedPrefsHelper.
                WMUser.bindUserToAddressBook(newUser.getId(), newUser.getPhone(), new WMEntityCallback() {
                    @Override
                    public void onSuccess(Object baseModel, Bundle params) {
                        Log.e(TAG,"绑定成功");
                        WMUser.getUserConpanyInfo(IMManager.getCurrentUser().getId(), new WMEntityCallback<UserCompanyInfoResponseModel>() {
                            @Override
                            public void onSuccess(UserCompanyInfoResponseModel userCompanyInfoResponseModel, Bundle bundle) {
                                Log.e(TAG,"获取用户公司信息成功");
                                Gson gson = new Gson();
                                SharedPrefsHelper.getInstance().save("companyInfo", gson.toJson(userCompanyInfoResponseModel.getData()));
                                Log.e(TAG,"获取用户公司信息成功--" + SharedPrefsHelper.getInstance().get("companyInfo"));
                            }

                            @Override
                            public void onError(WMResponseException e, Bundle bundle) {
                                Log.e(TAG,e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onError(WMResponseException errors, Bundle params) {
                        Log.e(TAG,"绑定失败");
                    }
                });
                // Both callbacks are empty, so neither the friends list nor a failure is handled
                // on this screen.
                WeMeetingContactsManager.getInstance().getFriendsFromServer(1, null, new QBEntityCallback<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {

                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {

                    }
                });
                WeMeetingDialogManager.getInstance().getSynsDialogList();
                WeMeetingAuthManager.getInstance().registDeviceToken(currentUser);
                // The call service starts only after the socket connects with the PaaS token. A
                // failed connection logs the error and shows a toast but does not undo the login.
                WeMeetingAuthManager.getInstance().connectToSocket(signInResponseModel.getData().getPaasToken(), currentUser, new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid, Bundle bundle) {
                        Log.e("WeMeetingAuthManager", "socket connect success");
                        WeMeetingRTCManager.getInstance().startCallService(currentUser);
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        Log.e("WeMeetingAuthManager", "socket connect failed", e);
                        Toaster.shortToast("聊天服务器连接失败");
                    }
                });

                // MainActivity opens and this activity finishes right away, without waiting for
                // any of the requests started above, so their callbacks can run after this screen
                // is gone.
                MainActivity.start(ResetPassWordActivity.this);
                finish();
                ProgressDialogFragment.hide(getSupportFragmentManager());

            }

            @Override
            public void onError(WMResponseException e, Bundle bundle) {
                // The password has already been changed on the server at this point; only the
                // automatic sign-in failed, and the user stays on this screen with the error
                // message.
                ProgressDialogFragment.hide(getSupportFragmentManager());
                Toaster.shortToast(e.getMessage());
            }
        });
    }
}
