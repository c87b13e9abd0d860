/*
 * Shows the current user's avatar and name above a pattern pad and checks each finished gesture
 * against the lock held by App's LockPatternUtils. Each start overload puts one kind of
 * destination in the intent. onCreate copies these extras into fields, and proceed() later reads
 * them. Wrong gestures are counted on this instance. The hint turns red and shakes, and the drawn
 * pattern is cleared two seconds later unless a new one begins first. The fifth wrong gesture
 * drops the gesture and logs out. A verified account password from the forget screen also drops
 * it, but then continues as a correct gesture would.
 */
package com.jalbenia.im.wemeeting.unlock.gesturePassword;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.jalbenia.im.wemeeting.utils.lockPattern.LockPatternView;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The lock screen shown at start when the user has a gesture password. After the right gesture
 * it goes on where the splash screen would have gone: the home screen, a chat opened from a
 * notification, or forwarding content shared from another app.
 */
public class UnlockGesturePasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passed to UserManager.logout as the caller's tag when the attempts run out.
     */
    static final String TAG = UnlockGesturePasswordActivity.class.getSimpleName();

    /**
     * Each key is written by one start overload and read back in onCreate, so both sides must keep
     * the same string.
     */
    private static final String EXTRA_DIALOG = "dialog";
    private static final String EXTRA_NUM = "NUM";
    private static final String EXTRA_DEEP_LINK = "is_deep_link_flag";
    private static final String EXTRA_URL = "shareUrl";
    private static final String EXTRA_URI = "shareUri";
    /**
     * Used both as the limit and inside the hint text, so the two always agree.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Passed to ForgetGestureActivity and matched again in onActivityResult.
     */
    private static final int REQUEST_FORGET_GESTURE = 0;

    LockPatternView mLockPatternView;
    TextView mHeadTextView;
    Animation mShakeAnim;
    QBUser qbUser;
    /**
     * Starts at 0 for each instance and grows by one per wrong gesture; MAX_ATTEMPTS minus this
     * gives the tries left.
     */
    int mFailedPatternAttemptsSinceLastTimeout = 0;

    /**
     * Destination fields, all filled in onCreate and read only by proceed(); with the plain
     * start(Context) they all keep these defaults.
     */
    private QBChatDialog qbDialog = null;
    private int unReadNum = 0;
    private boolean isDeepLink = false;
    private String url = null;
    private Uri uri = null;

    public static void start(Context context) {
        context.startActivity(new Intent(context, UnlockGesturePasswordActivity.class));
    }

    /**
     * Unlocks, then forwards the shared text.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, UnlockGesturePasswordActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    /**
     * Unlocks, then forwards the shared file.
     */
    public static void start(Context context, Uri uri) {
        Intent intent = new Intent(context, UnlockGesturePasswordActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        context.startActivity(intent);
    }

    /**
     * Unlocks, then opens the chat of the dialog (from a message notification).
     */
    public static void start(Activity activity, QBChatDialog dialog, int unreadNum, boolean isDeepLink) {
        Intent intent = new Intent(activity, UnlockGesturePasswordActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        intent.putExtra(EXTRA_NUM, unreadNum);
        intent.putExtra(EXTRA_DEEP_LINK, isDeepLink);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesturepassword_unlock);
        // Must be read before the stealth check and showUser, which both use it, and resetGesture
        // later changes this same object.
        qbUser = SharedPreferencesUtil.getQbUser();
        Intent intent = getIntent();
        // Null unless the chat overload started the activity; proceed() then falls through to the
        // other destinations.
        qbDialog = (QBChatDialog) intent.getSerializableExtra(EXTRA_DIALOG);
        unReadNum = intent.getIntExtra(EXTRA_NUM, 0);
        isDeepLink = intent.getBooleanExtra(EXTRA_DEEP_LINK, false);
        url = intent.getStringExtra(EXTRA_URL);
        uri = intent.getParcelableExtra(EXTRA_URI);

        mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
        // The listener is a field initialised when the activity is constructed, so it already
        // exists here.
        mLockPatternView.setOnPatternListener(mUnlockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);
        // 2 = gesture set with its track hidden (AccountSafeActivity's "show gesture" switch off).
        mLockPatternView.setInStealthMode(
                QbUsersDbManager.getInstance(getApplicationContext()).getIsHasGestureById(qbUser.getId()) == 2);
        mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
        mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
        findViewById(R.id.gesturepwd_unlock_forget).setOnClickListener(this);
        showUser();
    }

    /**
     * Fills the header with the user's name and either the avatar image or a text avatar, keeping
     * exactly one of the two visible.
     */
    private void showUser() {
        ImageView avatar = (ImageView) findViewById(R.id.image_avatar);
        TextView defaultAvatar = (TextView) findViewById(R.id.default_avatar);
        TextView name = (TextView) findViewById(R.id.gesturepwd_unlock_name);
        name.setText(qbUser.getFullName());
        if (TextUtils.isEmpty(qbUser.getAvatar())) {
            // A null full name becomes "", which gives an empty text avatar instead of a crash on
            // length().
            String firstName = qbUser.getFullName() == null ? "" : qbUser.getFullName();
            if (firstName.length() > 2) {
                // Keeps the last two characters; for "Zhang Wei" the text avatar shows "ei". Names
                // of one or two characters are shown whole.
                firstName = firstName.substring(firstName.length() - 2);
            }
            ((GradientDrawable) defaultAvatar.getBackground().mutate()).setColor(UiUtils.getCircleColor(firstName.hashCode()));
            defaultAvatar.setText(firstName);
            avatar.setVisibility(View.GONE);
            defaultAvatar.setVisibility(View.VISIBLE);
        } else {
            // Glide loads the avatar asynchronously; the view is made visible at once and shows
            // the image when it arrives.
            Glide.with(this).load(qbUser.getAvatar()).into(avatar);
            avatar.setVisibility(View.VISIBLE);
            defaultAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Goes where the splash screen was heading before the lock screen came in between.
     */
    private void proceed() {
        // The order decides which destination wins if more than one extra is set: chat first, then
        // shared text, then shared file.
        if (qbDialog != null) {
            ChatActivity.startActivities(this, qbDialog, unReadNum, isDeepLink);
        } else if (url != null) {
            ForwardMessageActivity.start(this, url);
        } else if (uri != null) {
            ForwardMessageActivity.start(this, uri);
        } else {
            MainActivity.start(this);
        }
        // Finishing removes the lock screen, so Back from the destination does not return to it.
        finish();
    }

    /**
     * Drops the gesture of the current user; the home screen then asks for a new one.
     */
    private void resetGesture() {
        // Writes a "no gesture" flag into the user and stores it in the local user table, where
        // onCreate reads the stealth setting.
        qbUser.setHasGesture(0);
        QbUsersDbManager.getInstance(getApplicationContext()).coverUser(qbUser);
        // Clears the stored pattern and raises the reset flag, so the old gesture no longer passes
        // checkPattern.
        App.getInstance().getLockPatternUtils().clearLock();
        App.getInstance().getLockPatternUtils().setNeedToResetGesture(true);
    }

    protected LockPatternView.OnPatternListener mUnlockPatternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Cancels a clear still pending from the last wrong attempt, so it cannot wipe the
            // gesture being drawn now.
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // A null pattern is ignored. It neither counts as a failure nor changes the display.
            if (pattern == null) {
                return;
            }
            if (App.getInstance().getLockPatternUtils().checkPattern(pattern)) {
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                proceed();
                return;
            }
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            mFailedPatternAttemptsSinceLastTimeout++;
            // Tries left: after the third wrong gesture, 5 - 3 = 2. After the fifth it reaches 0,
            // which ends the session below.
            int retry = MAX_ATTEMPTS - mFailedPatternAttemptsSinceLastTimeout;
            if (retry <= 0) {
                // Five wrong gestures: the gesture is dropped and the user has to log in again.
                resetGesture();
                UserManager.logout(App.context, TAG);
                finish();
                return;
            }
            // Tells the user the gesture was wrong and how many tries remain, and that after five
            // failures a new login is needed.
            mHeadTextView.setText("密码错误，还可以再输入" + retry + "次\n" + MAX_ATTEMPTS + "次失败后，需重新登录");
            mHeadTextView.setTextColor(Color.RED);
            mHeadTextView.startAnimation(mShakeAnim);
            // Clears the red pattern after 2000 ms; onPatternStart and onPatternCleared cancel
            // this if the user acts first.
            mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }
    };

    /**
     * Posted on the pattern view, so removeCallbacks on the same view can cancel it.
     */
    Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: the account password was verified in ForgetGestureActivity.
        if (requestCode == REQUEST_FORGET_GESTURE && resultCode == 1) {
            resetGesture();
            // Behaves as a correct gesture would after the gesture is dropped, going to the
            // pending destination and closing this screen.
            proceed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gesturepwd_unlock_forget:
                // The result comes back through onActivityResult with REQUEST_FORGET_GESTURE.
                ForgetGestureActivity.startForResult(this, REQUEST_FORGET_GESTURE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
