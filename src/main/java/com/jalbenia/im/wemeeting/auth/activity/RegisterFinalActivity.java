/*
 * Finishes creating an account for an identifier handed over by the launching screen, then signs
 * the new user in. start packs the identifier and a phone flag into the intent, onCreate reads
 * them back, and initViews wires the form so the register button is enabled only while both the
 * name and password fields hold text. Pressing it runs register, which checks lengths locally and
 * calls WMAuth.regist. On success it stores tokens and the user, starts contact and conversation
 * sync, device-token upload and the socket connection, then opens MainActivity and closes this
 * screen. getAppMetaData is a standalone static helper that reads a manifest meta-data string.
 */
package com.jalbenia.im.wemeeting.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.RegisterResponseModel;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

/**
 * Swipe-back screen that is also the click listener for the register button.
 */
public class RegisterFinalActivity extends SwipeBackBaseActivity implements View.OnClickListener{

    private static final String TAG = RegisterAcitivity.class.getSimpleName();
    EditText editUserName;
    EditText editUserPassword;
    Button buttonRegister;
    /**
     * flag1 tracks whether the name field is non-empty and flag2 whether the password field is.
     * Each text watcher recomputes its own flag and then enables the button only when both are
     * true.
     */
    boolean flag1 = false;
    boolean flag2 = false;
    private TextView tvUserId;
    private Button buttonBackLogin;
    private TextView tvCancle;
    private TextView tvFillInfor;
    /**
     * Both are read from the launching intent in onCreate; logId becomes both the login and the
     * phone of the new user.
     */
    private boolean loginByPhone;
    private String logId;

    /**
     * The extra keys "PhoneNumber" and "LoginByPhone" must match the ones read back in onCreate,
     * or the screen gets a null logId and a false flag.
     */
    public static void start(Context context, String logId, boolean loginByPhone) {
        Intent intent = new Intent(context, RegisterFinalActivity.class);
        intent.putExtra("PhoneNumber", logId);
        intent.putExtra("LoginByPhone", loginByPhone);
        context.startActivity(intent);
    }


    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_final);
        // Lets the user dismiss the screen by dragging from the left edge, through the swipe-back
        // base class.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        logId = getIntent().getStringExtra("PhoneNumber");
        // A missing extra defaults to false, so the explanatory dialog is then not shown.
        loginByPhone = getIntent().getBooleanExtra("LoginByPhone",false);
        initViews();
    }

    private void initViews(){
        // The dialog uses only its own layout, so it can be shown before this screen's views are
        // looked up.
        if (loginByPhone) {
            showDialog();
        }
        tvFillInfor = (TextView)_findViewById(R.id.tv_fill_info);
        tvFillInfor.getPaint().setFakeBoldText(true);
        ImageView imageViewBack = (ImageView)_findViewById(R.id.img_left);
        imageViewBack.setVisibility(View.VISIBLE);
        // The back arrow has its own listener that just closes the screen, separate from the
        // activity-wide onClick.
        imageViewBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        editUserName = (EditText)_findViewById(R.id.edit_user_name);
        editUserPassword = (EditText)_findViewById(R.id.edit_user_password);
        buttonRegister = (Button)_findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(this);
        editUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The flag is cleared here and set again in afterTextChanged from the field's
                // final text. The button state therefore depends only on whether the field ends up
                // non-empty after each edit.
                flag1 = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(editUserName.getText())) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                // Example: name "Li" with an empty password gives flag1 true and flag2 false. The
                // button stays disabled with the light blue background until a password is typed.
                if (flag1 && flag2) {
                    buttonRegister.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonRegister.setEnabled(true);
                } else {
                    buttonRegister.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonRegister.setEnabled(false);
                }
            }
        });

        editUserPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                flag2 = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same emptiness test as the name watcher, repeated here so that editing either
                // field updates the shared button state.
                if (!editUserPassword.getText().toString().equals("")) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                if (flag1 && flag2) {
                    buttonRegister.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonRegister.setEnabled(true);
                } else {
                    buttonRegister.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonRegister.setEnabled(false);
                }
            }
        });
    }

    /**
     * A single-button dialog telling the user this phone number has no account yet and that
     * filling in the basic details completes registration. Its positive button only dismisses it.
     */
    private void showDialog() {
        final CommonDialog dialog = new CommonDialog(this, R.layout.common_sure_dialog);
        TextView text = (TextView) dialog.findViewById(R.id.txt_message);
        text.setText("该手机号未注册过微会议。\n请填写基本信息，即可完成账号注册。");
        dialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected View getSnackbarAnchorView() {
        // Supplies no anchor view for snackbars on this screen.
        return null;
    }

    @Override
    public void onClick(View view) {
        // Only button_register is wired to this listener in initViews. The img_left back arrow
        // finishes through its own listener.
        switch (view.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.button_register:
                register();
                break;
        }
    }

    private void register() {
        final QBUser user = new QBUser();
        // Length limits are checked only on click, because the watchers test only for emptiness.
        // Example: an 11-character name is rejected, and passwords of 5 or 21 characters are
        // rejected while 6 to 20 pass.
        if (editUserName.getText().length() > 10) {
            Toaster.shortToast("姓名过长！");
        } else if (editUserPassword.getText().length() < 6 || editUserPassword.getText().length() > 20) {
            Toaster.shortToast("密码长度不符合要求！！");
        } else {
            // The same identifier fills both login and phone, so a phone-based signup logs in with
            // that number.
            user.setFullName(editUserName.getText().toString());
            user.setLogin(logId);
            user.setPhone(logId);
            user.setPassword(editUserPassword.getText().toString());

            WMAuth.regist(user, new WMEntityCallback<RegisterResponseModel>() {
                @Override
                public void onSuccess(RegisterResponseModel returnData, Bundle bundle) {
                    // user1 is the server's user record. It is given the typed password before
                    // copyFieldsTo(user), and user is what gets saved locally.
                    final QBUser user1 = returnData.getData().getUserInfo();
                    //保存token
                    WMAuth.getBaseService().setToken(returnData.getData().getToken());
                    WMAuth.getBaseService().setPaaSToken(returnData.getData().getPaaStoken());
                    //保存用户信息
                    user1.setPassword(user.getPassword());
                    user1.copyFieldsTo(user);
                    WeMeetingAuthManager.getInstance().saveUser(user);
                    //拉好友列表
                    TokenUtils.saveTokenData();
                    // Both callbacks of the friend-list fetch are empty, so its result or failure
                    // has no effect on this screen.
                    WeMeetingContactsManager.getInstance().getFriendsFromServer(1, null, new QBEntityCallback<ArrayList<QBUser>>() {
                        @Override
                        public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {

                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {

                        }
                    });
                    //同步会话列表
                    WeMeetingDialogManager.getInstance().getSynsDialogList();
                    //上传设备key
                    WeMeetingAuthManager.getInstance().registDeviceToken(user1);
                    //连接socket
                    WeMeetingAuthManager.getInstance().connectToSocket(returnData.getData().getPaaStoken(), user1, new QBEntityCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid, Bundle bundle) {
                            // The call service starts only after the socket connects; if the
                            // connection fails, nothing is started and the error is shown.
                            Log.e("WeMeetingAuthManager", "socket connect success");
                            //开启服务
                            WeMeetingRTCManager.getInstance().startCallService(user1);

                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {
                            Log.e("WeMeetingAuthManager", "socket connect error", e);
                            Toaster.shortToast("聊天服务器连接失败");
                        }
                    });
                    //跳转到主页面
                    MainActivity.start(RegisterFinalActivity.this,returnData.getData().isHasInviter());
                    finish();
                    // Hides any progress dialog on both the success and error paths.
                    ProgressDialogFragment.hide(getSupportFragmentManager());
                }

                @Override
                public void onError(WMResponseException e, Bundle bundle) {
                    // On failure the server's message is toasted and the screen stays open, so the
                    // user can correct the form and retry.
                    Toaster.shortToast(e.getMessage());
                    ProgressDialogFragment.hide(getSupportFragmentManager());
                }
            });
        }
    }

    /**
     * Returns null when the context is null or the key is empty, and also when there is no package
     * manager, application info or meta-data bundle.
     */
    public static String getAppMetaData(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }
        String resultData = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        resultData = applicationInfo.metaData.getString(key);
                    }
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return resultData;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
