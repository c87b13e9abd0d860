/*
 * Runs a two-stage pattern entry on a LockPatternView, with mChosenPattern as the stage: null
 * means the first drawing is expected, and a stored drawing means the next one must equal it. A
 * short first drawing or a mismatch shows a red shaking message and clears the grid a second
 * later; the redraw button drops the first drawing and starts over. A match saves the pattern
 * through the app's lock pattern utilities, marks the stored user as having a gesture, writes that
 * user to the local user table and closes the screen.
 */
package com.jalbenia.im.wemeeting.unlock.gesturePassword;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.utils.lockPattern.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets a new gesture password: the pattern (at least 4 dots) is drawn twice, then saved for the
 * current user and the user's gesture flag is set.
 */
public class CreateGesturePasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra read in onCreate only to pick the title.
     */
    private static final String EXTRA_IS_CHANGE = "isChange";
    /**
     * Smallest dot count accepted for the first drawing; the second drawing is checked only for
     * equality.
     */
    private static final int MIN_CELLS = 4;

    LockPatternView mLockPatternView;
    TextView mHeadTextView;
    TextView tvRedraw;
    Animation mShakeAnim;
    /** The first drawing, waiting for the confirmation; null while the first one is drawn. */
    List<LockPatternView.Cell> mChosenPattern;

    public static void start(Context context) {
        start(context, false);
    }

    /**
     * @param isChange true when an existing gesture is being replaced
     */
    public static void start(Context context, boolean isChange) {
        Intent intent = new Intent(context, CreateGesturePasswordActivity.class);
        intent.putExtra(EXTRA_IS_CHANGE, isChange);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesturepassword_create);
        setTitle(getIntent().getBooleanExtra(EXTRA_IS_CHANGE, false) ? "修改手势密码" : "设置手势密码");
        setLeftCancel();

        mHeadTextView = (TextView) findViewById(R.id.gesturepwd_create_text);
        tvRedraw = (TextView) findViewById(R.id.gesturepwd_create_redraw);
        tvRedraw.setOnClickListener(this);
        mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
        mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
        mLockPatternView.setTactileFeedbackEnabled(true);
        mLockPatternView.setOnPatternListener(mPatternListener);
        showFirstStage();
    }

    private void showFirstStage() {
        // Dropping the stored drawing returns the screen to the first stage from either stage.
        mChosenPattern = null;
        mHeadTextView.setText("请绘制手势密码，至少连接" + MIN_CELLS + "个点");
        mHeadTextView.setTextColor(Color.DKGRAY);
        tvRedraw.setVisibility(View.INVISIBLE);
        mLockPatternView.clearPattern();
    }

    private void showError(String message) {
        mHeadTextView.setText(message);
        mHeadTextView.setTextColor(Color.RED);
        mHeadTextView.startAnimation(mShakeAnim);
        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        // The grid stays marked wrong for one second; starting a new drawing before then cancels
        // the pending clear through the pattern listener.
        mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
    }

    private final Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    private final LockPatternView.OnPatternListener mPatternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Cancels a pending delayed clear so it cannot wipe a drawing the user has just begun.
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            if (mChosenPattern == null) {
                if (pattern.size() < MIN_CELLS) {
                    showError("至少连接" + MIN_CELLS + "个点，请重新绘制");
                    return;
                }
                // A new list with the same cells is kept, so the comparison does not depend on
                // what the view later does with the list it passed.
                mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
                mHeadTextView.setText("请再次绘制手势密码");
                mHeadTextView.setTextColor(Color.DKGRAY);
                tvRedraw.setVisibility(View.VISIBLE);
                mLockPatternView.clearPattern();
                return;
            }
            // List equality goes element by element in order, so the same dots drawn in another
            // order count as a mismatch.
            if (!mChosenPattern.equals(pattern)) {
                showError("与上次绘制不一致，请重新绘制");
                return;
            }
            // The pattern is saved before the user's flag is set and written to the database.
            App.getInstance().getLockPatternUtils().saveLockPattern(pattern);
            QBUser qbUser = SharedPreferencesUtil.getQbUser();
            qbUser.setHasGesture(1);
            QbUsersDbManager.getInstance(getApplicationContext()).coverUser(qbUser);
            Toaster.shortToast("手势密码设置成功！");
            finish();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gesturepwd_create_redraw:
                showFirstStage();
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
