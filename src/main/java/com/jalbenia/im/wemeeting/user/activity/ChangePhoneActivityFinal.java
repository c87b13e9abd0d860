/*
 * Lets the signed-in user replace their phone number. The screen shows the stored current number
 * and collects a new number and an SMS code, and the confirm button is enabled only while both
 * fields are non-empty. Asking for a code starts a countdown on the resend button and requests an
 * SMS from the server. Confirming first verifies the code, then updates the user on the server,
 * and only after that succeeds does it update local contacts, the saved user and the user database
 * before opening the main screen.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.CountDownTimeUtils;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class ChangePhoneActivityFinal extends SwipeBackBaseActivity {

    private SimpleToolBar toolBar;
    Button btConfirm;
    EditText edPhone;
    EditText edCode;
    /**
     * flag1 tracks whether the new-number field is non-empty and flag2 tracks the code field; the
     * confirm button is enabled only when both are true.
     */
    boolean flag1=false,flag2=false;
    QbUsersDbManager dbManager;
    LocalContactsDbManager localContactsDbManager;
    /**
     * Counts code requests made with a non-empty number during this screen's life. It is never
     * reset, so from the fourth request on, every countdown is the longer one.
     */
    int clickTimes=0;
    /**
     * Replaced on each code request, so only the latest countdown is referenced and cancelled in
     * onDestroy.
     */
    private CountDownTimeUtils countDownTimer;
    private TextView tvOldPhone;

    /**
     * Passes no extras; the screen gets the current user from SharedPreferencesUtil and IMManager
     * itself.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ChangePhoneActivityFinal.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_final);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        dbManager= QbUsersDbManager.getInstance(getApplicationContext());
        localContactsDbManager=LocalContactsDbManager.getInstance(getApplicationContext());
        // Runs after setContentView because initView looks up views in that layout.
        initView();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown started by sendIdentifyCode so it does not keep running after the
        // screen is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    private Button btTwoCode;

    private void initView() {
        toolBar = (SimpleToolBar) _findViewById(R.id.toolbar);
        toolBar.setMainTitle("新的手机号");
        tvOldPhone= (TextView) findViewById(R.id.old_phone_number);
        tvOldPhone.setText(SharedPreferencesUtil.getQbUser().getPhone());
        toolBar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btConfirm= (Button) findViewById(R.id.button_change_phone_finish);
        btTwoCode= (Button) findViewById(R.id.button_identify);
        edPhone= (EditText) findViewById(R.id.new_phone_number);
        edCode= (EditText) findViewById(R.id.et_code);
        btTwoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendIdentifyCode();
            }
        });
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user object comes from IMManager, while modifyPhone reads the old number
                // separately from SharedPreferencesUtil.
                modifyPhone(IMManager.getCurrentUser());
            }
        });
        edPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The flag is cleared before each edit and recomputed in afterTextChanged, so the
                // button state follows only the final text.
                flag1=false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Only a truly empty field counts as empty, so a single space sets the flag.
                if (!edPhone.getText().toString().equals(""))
                    flag1=true;
                else
                    flag1=false;
                // Enabled state and background change together; for example, a typed number with
                // an empty code gives the light-blue, disabled button.
                if (flag1&&flag2){
                    btConfirm.setBackgroundResource(R.drawable.btn_recorder_blue);
                    btConfirm.setEnabled(true);
                }else{
                    btConfirm.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    btConfirm.setEnabled(false);
                }
            }
        });
        edCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                flag2=false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (!edCode.getText().toString().equals(""))
                    flag2=true;
                else
                    flag2=false;
                // Same rule as the phone watcher, evaluated from the code field's side.
                if (flag1&&flag2){
                    btConfirm.setBackgroundResource(R.drawable.btn_recorder_blue);
                    btConfirm.setEnabled(true);
                }else{
                    btConfirm.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    btConfirm.setEnabled(false);
                }
            }
        });
    }

    /**
     * Phone and login both take the new number on the passed user only after the code is checked;
     * the same object then goes to changeUserInfo and to local storage.
     */
    final void modifyPhone(final QBUser user){

        // Read once before the request, so the number that was verified is the one saved even if
        // the field is edited while waiting.
        final String phone = edPhone.getText().toString();
        WMAuth.verifySms(phone, edCode.getText().toString(), new WMEntityCallback<SimpleResponseModel>() {
            @Override
            public void onSuccess(SimpleResponseModel simpleResponseModel, Bundle bundle) {
                // The user object is changed only after the code checks out. If changeUserInfo
                // then errors, the object keeps the new values, but shared preferences and the
                // database stay unchanged.
                user.setPhone(phone);
                user.setLogin(phone);
                WMUser.changeUserInfo(user, new WMEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        // The order matters: doAfterChangePhone receives the old number from
                        // shared preferences before saveQbUser overwrites it on the next line.
                        localContactsDbManager.doAfterChangePhone(SharedPreferencesUtil.getQbUser().getPhone());
                        SharedPreferencesUtil.saveQbUser(user);
                        dbManager.updateUser(user);
                        Toaster.longToast("新手机号已更改成功");
                        // Opens the main screen without calling finish on this activity.
                        MainActivity.start(ChangePhoneActivityFinal.this);
                    }

                    @Override
                    public void onError(WMResponseException e, Bundle bundle) {
                        // Shows the server's error text; nothing local has been written at this
                        // point.
                        Toaster.shortToast(e.getMessage());
                    }
                });
            }

            @Override
            public void onError(WMResponseException e, Bundle bundle) {
                // Verification failed, so the user object and all storage are left untouched.
                Toaster.shortToast(e.getMessage());
            }
        });
    }
    final void sendIdentifyCode(){

        String phone=edPhone.getText().toString();
        // An empty number only shows a toast: no count, no countdown and no request.
        if(TextUtils.isEmpty(phone))
        {
            Toaster.shortToast("手机号不能为空！");
        }
        else{

            // The count and the countdown happen before the SMS request, so a failed send still
            // counts and still locks the button. For example, the fourth tap locks it for 128000
            // ms, while the first three lock it for 60000 ms, each ticking every 1000 ms.
            clickTimes++;
            // after more than three requests the resend button stays locked longer
            if (clickTimes>3)
                countDownTimer = new CountDownTimeUtils(btTwoCode, 128000, 1000);
            else
                countDownTimer = new CountDownTimeUtils(btTwoCode, 60000, 1000);
            countDownTimer.start();
            // Both outcomes only show a toast; the countdown already running is not affected.
            WMAuth.sendSms(phone, new WMEntityCallback<SimpleResponseModel>() {
                @Override
                public void onSuccess(SimpleResponseModel simpleResponseModel, Bundle bundle) {
                    Toaster.shortToast("发送成功!");

                }

                @Override
                public void onError(WMResponseException e, Bundle bundle) {
                    Toaster.shortToast("发送失败!");

                }
            });
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        // Returns null, so no anchor view is supplied.
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
