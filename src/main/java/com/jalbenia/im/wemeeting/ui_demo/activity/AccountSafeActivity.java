/*
 * Account and security settings screen: change phone number, switch the gesture password on or
 * off, set whether the gesture is shown, change the gesture, and open system settings for
 * fingerprint. The gesture state is one integer per current user, read from the local user
 * database. initView turns it into checkbox and visibility states, and onClick writes changes back
 * or opens other screens. The value is read again in onResume and the views are rebuilt, so
 * changes made on screens opened from here show up on return. The fingerprint handlers map
 * framework codes to string resources through setResultInfo.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.unlock.gesturePassword.ChangeGesturePasswordActivity;
import com.jalbenia.im.wemeeting.unlock.gesturePassword.CreateGesturePasswordActivity;
import com.jalbenia.im.wemeeting.user.activity.ChangePhoneActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class AccountSafeActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    private static final String ACTION_SETTING = "android.settings.SETTINGS";
    private View vChangePhone, vGestureOpened, vChangeGesture;
    private CheckBox gesturePw, fingerPrintPw, showGesture;
    private TextView tvSdkSupport, tvNotSupport;
    private FingerprintManager manager;
    /**
     * 0 means the gesture switch is off and its options are hidden; 1 means it is on with the show
     * switch checked; 2 means it is on with the show switch unchecked.
     */
    private int hasGesture = 0;
    private QBUser qbUser;
    /**
     * Public and static, so it is shared by all instances and readable from other classes; it
     * stays true for state 1 and false for state 2.
     */
    public static boolean canSeeGesture = true;

    public final static int MSG_AUTH_SUCCESS = 100;
    public final static int MSG_AUTH_FAILED = 101;
    public final static int MSG_AUTH_ERROR = 102;
    public final static int MSG_AUTH_HELP = 103;


    public static void start(Context context) {
        Intent intent = new Intent(context, AccountSafeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch this runs right after onCreate, so the value is read and initView binds
        // the views twice.
        hasGesture = QbUsersDbManager.getInstance(getApplicationContext()).getIsHasGestureById(IMManager.getCurrentUserSp().getId());
        initView();
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_safe);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // The user object is cached once here; the show-gesture toggle changes its field and
        // writes the whole object back through coverUser.
        qbUser = IMManager.getCurrentUserSp();
        hasGesture = QbUsersDbManager.getInstance(getApplicationContext()).getIsHasGestureById(IMManager.getCurrentUserSp().getId());
        // State 0 leaves canSeeGesture unchanged, so it keeps its earlier value (true by default).
        if(hasGesture == 1){
            canSeeGesture = true;
        }else if(hasGesture == 2){
            canSeeGesture = false;
        }
        initView();
    }


    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void initView() {
        setTitle("账号与安全");
        initTitleBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        vChangePhone = _findViewById(R.id.layout_change_phone);
        gesturePw = (CheckBox)_findViewById(R.id.switch_gesture_pw);
        fingerPrintPw = (CheckBox) _findViewById(R.id.switch_open_finger_print);
        tvSdkSupport = (TextView) _findViewById(R.id.sdk_support);
        tvNotSupport = (TextView) _findViewById(R.id.not_support);
        vGestureOpened = _findViewById(R.id.v_gesture_opened);
        showGesture = _findViewById(R.id.switch_show_gesture);
        vChangeGesture = _findViewById(R.id.v_change_gesture);
        // Any value other than 0, 1 or 2 leaves the switches and the options block as the layout
        // defines them.
        if(hasGesture == 0){
            gesturePw.setChecked(false);
            vGestureOpened.setVisibility(View.GONE);
        }else if(hasGesture == 1){
            gesturePw.setChecked(true);
            vGestureOpened.setVisibility(View.VISIBLE);
            showGesture.setChecked(true);
        }else if(hasGesture == 2){
            gesturePw.setChecked(true);
            vGestureOpened.setVisibility(View.VISIBLE);
            showGesture.setChecked(false);
        }
        vChangePhone.setOnClickListener(this);
        gesturePw.setOnClickListener(this);
        fingerPrintPw.setOnClickListener(this);
        showGesture.setOnClickListener(this);
        vChangeGesture.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_change_phone:
                ChangePhoneActivity.start(this);
                break;
            case R.id.switch_gesture_pw:
                // The checkbox has already toggled when the click arrives, so isChecked is the new
                // state: checking opens the create screen, and unchecking opens the change screen
                // with false.
                if(gesturePw.isChecked()){
                    canSeeGesture = true;
                    CreateGesturePasswordActivity.start(this);
                }else {
                    ChangeGesturePasswordActivity.start(this,false);
                }
                break;
            case R.id.switch_show_gesture:
                // The static flag and the stored value are updated together, so canSeeGesture
                // matches the hasGesture value saved for the user.
                if(showGesture.isChecked()){
                    canSeeGesture = true;
                    qbUser.setHasGesture(1);
                    QbUsersDbManager.getInstance(getApplicationContext()).coverUser(qbUser);
                }else{
                    canSeeGesture = false;
                    qbUser.setHasGesture(2);
                    QbUsersDbManager.getInstance(getApplicationContext()).coverUser(qbUser);
                }
                break;
            case R.id.v_change_gesture:
                // The same change screen used when switching the gesture off, opened here with
                // true.
                ChangeGesturePasswordActivity.start(this,true);
                break;
            case R.id.switch_open_finger_print:
                openFingerPrintSettingPage(this);
                break;
        }
    }

    /**
     * Opens the general system settings page, not a fingerprint-specific one.
     * FLAG_ACTIVITY_NEW_TASK lets any Context start it, and a failure to start is swallowed.
     */
    public static void openFingerPrintSettingPage(Context context) {
        Intent intent = new Intent(ACTION_SETTING);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Maps fingerprint acquisition help codes to warning strings; codes not listed here do
     * nothing.
     */
    private void handleHelpCode(int messageId) {
        switch(messageId) {
            case FingerprintManager.FINGERPRINT_ACQUIRED_GOOD:
                setResultInfo(R.string.AcquiredGood_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL:
                setResultInfo(R.string.AcquiredPartial_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_INSUFFICIENT:
                setResultInfo(R.string.AcquiredInsufficient_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_IMAGER_DIRTY:
                setResultInfo(R.string.AcquiredImageDirty_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_TOO_SLOW:
                setResultInfo(R.string.AcquiredToSlow_warning);
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST:
                setResultInfo(R.string.AcquiredTooFast_warning);
                break;
        }
    }

    /**
     * Maps fingerprint error codes to warning strings in the same way; other codes are ignored.
     */
    private void handleErrorCode(int messageId) {
        switch(messageId) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                setResultInfo(R.string.ErrorHwUnavailable_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                setResultInfo(R.string.ErrorUnableToProcess_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                setResultInfo(R.string.ErrorTimeout_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                setResultInfo(R.string.ErrorNoSpace_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                setResultInfo(R.string.ErrorCanceled_warning);
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                setResultInfo(R.string.ErrorLockout_warning);
                break;
        }
    }

    private void setResultInfo(int errorInfoId){

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
