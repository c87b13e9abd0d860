/*
 * Runs the password recovery screen: the user enters a phone number, requests an SMS code, types
 * the code, then taps next to verify it. Two text watchers keep flag1 and flag2 in step with
 * whether each field is non-empty, and the next button is enabled only when both are true. Tapping
 * the code button starts a countdown on that button and asks WMAuth to send the SMS. Tapping next
 * signs in with the phone and code and, depending on the response code, opens
 * ResetPassWordActivity or RegisterFinalActivity and closes this screen.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.auth.activity.RegisterFinalActivity;
import com.jalbenia.im.wemeeting.auth.activity.ResetPassWordActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.CountDownTimeUtils;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class FindPassWordActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    private TextView tvBack;
    private TextView tvFindPw;
    private Button sendIdentify;
    EditText editUserPhone;
    EditText editEdentifyCode;
    Button buttonNext;

    /**
     * flag1 tracks a non-empty phone field and flag2 a non-empty code field; both start false, so
     * typing into only one field leaves the next button disabled.
     */
    boolean flag1 = false;
    boolean flag2 = false;
    /**
     * Counts taps on the code button that passed the empty-phone check; it is never reset while
     * the activity lives, and from the fourth such tap on the longer countdown duration is used.
     */
    int clickTimes = 0;
    /**
     * Holds only the most recently started countdown, which is the one onDestroy cancels.
     */
    private CountDownTimeUtils countDownTimer;

    /**
     * Launches with no extras; nothing is read from the intent.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FindPassWordActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpassword);
        // Sets swipe-back dragging to start from the left edge, alongside the back arrow set up in
        // initViews.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the countdown from ticking against the button after the screen is
        // gone, and nulling the field lets a repeated call skip this block.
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
        buttonNext = (Button) _findViewById(R.id.button_next);
        buttonNext.setOnClickListener(this);
        // The back image is made visible here and its click just finishes the activity.
        ImageView ivBack = (ImageView) _findViewById(R.id.img_left);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvFindPw = (TextView) _findViewById(R.id.tv_find_password);
        tvFindPw.setText("找回密码");
        tvFindPw.getPaint().setFakeBoldText(true);

        editUserPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Cleared before every edit; afterTextChanged sets it again from the final text,
                // so the flag is true only once a change has finished with a non-empty field.
                flag1 = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!editUserPhone.getText().toString().equals("")) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                // Recomputes the next button from both flags. For example, phone 138 typed with an
                // empty code gives flag1 true and flag2 false, so the light-blue background is set
                // and the button is disabled.
                if ((flag1 == true) && (flag2 == true)) {
                    buttonNext.setBackgroundResource(R.drawable.bt_blue_click_selector);
                    buttonNext.setEnabled(true);
                } else {
                    buttonNext.setBackgroundResource(R.drawable.btn_recorder_lightblue);
                    buttonNext.setEnabled(false);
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
                if (!editEdentifyCode.getText().toString().equals("")) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                // Same rule as the phone watcher, so whichever field changes last decides the
                // button state from both flags.
                if ((flag1 == true) && (flag2 == true)) {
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;

            case R.id.button_identify:
                // An empty phone returns here before the counter or countdown changes, so taps
                // that fail this check are not counted.
                if (TextUtils.isEmpty(editUserPhone.getText().toString())) {
                    Toaster.shortToast("手机号不能为空！");
                    return;
                }
                clickTimes++;
                // Taps one to three pass 60000 and the fourth onward pass 128000; each tap stores
                // a new CountDownTimeUtils in the field.
                if (clickTimes > 3) {
                    countDownTimer = new CountDownTimeUtils(sendIdentify, 128000, 1000);
                } else {
                    countDownTimer = new CountDownTimeUtils(sendIdentify, 60000, 1000);
                }
                // The countdown starts before the request is sent and does not wait for its
                // result.
                countDownTimer.start();
                sendIdentifyCode();
                break;

            case R.id.button_next:
                // verifyIdentifyCode returns silently if either field is empty.
                verifyIdentifyCode();

                break;

        }
    }

    /**
     * Reads the phone again and rechecks it. Both outcomes of WMAuth.sendSms only show a toast,
     * and the countdown keeps running either way.
     */
    private void sendIdentifyCode() {
        String phone = editUserPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Toaster.shortToast("手机号不能为空！");
        } else {
            WMAuth.sendSms(phone, new WMEntityCallback<SimpleResponseModel>() {
                @Override
                public void onSuccess(SimpleResponseModel simpleResponseModel, Bundle bundle) {
                    Toaster.shortToast("发送成功！");
                }

                @Override
                public void onError(WMResponseException e, Bundle bundle) {
                    Toaster.shortToast("发送失败!");
                }
            });
        }
    }

    private void verifyIdentifyCode() {
        // phone is final because the anonymous callback passes it on to the next screen.
        final String phone = editUserPhone.getText().toString();
        String code = editEdentifyCode.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        if (TextUtils.isEmpty(code)) {
            return;
        }

        WMAuth.singInBySms(phone, code, new WMEntityCallback<SignInResponseModel>() {
            @Override
            public void onSuccess(SignInResponseModel responseModel, Bundle bundle) {
                // Only 200 and 404 are handled; any other code in a successful response leaves the
                // user on this screen with no message.
                if (responseModel.getCode() == 200) {
                    ResetPassWordActivity.start(FindPassWordActivity.this,phone);
                    finish();

                } else if (responseModel.getCode() == 404) {
                    Toaster.shortToast(responseModel.getMessage());
                    RegisterFinalActivity.start(FindPassWordActivity.this, phone, false);
                    finish();
                }
            }

            @Override
            public void onError(WMResponseException errors, Bundle bundle) {
                // On error only the exception message is shown; the entered fields stay as they
                // are.
                Toaster.shortToast(errors.getMessage());
            }
        });
    }
}
