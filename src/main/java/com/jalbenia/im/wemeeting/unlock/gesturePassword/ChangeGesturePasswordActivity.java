/*
 * Verifies the user's current gesture pattern before either replacing it or removing it, chosen by
 * the changeOrDelete extra passed to start. Drawn patterns arrive through
 * mChooseNewLockPatternListener, which checks them against the stored pattern. On success it opens
 * CreateGesturePasswordActivity or clears the lock and the user's gesture flag, then finishes.
 * Failures count up in mFailedPatternAttemptsSinceLastTimeout; the fifth one clears the lock,
 * flags a reset, logs out and schedules attemptLockout. The forget link opens
 * ForgetGestureActivity with request code 0, and a result of 1 from it runs the same change or
 * delete path in onActivityResult.
 */
package com.jalbenia.im.wemeeting.unlock.gesturePassword;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.utils.lockPattern.LockPatternView;

import java.util.List;

public class ChangeGesturePasswordActivity extends BaseActivity implements View.OnClickListener {

	static final String TAG = ChangeGesturePasswordActivity.class.getSimpleName();
	
	LockPatternView mLockPatternView;
	Animation mShakeAnim;
	TextView mHeadTextView;
	private Toast mToast;
	private TextView tvForgetGesture;
	/**
	 * Creates the centered toast once, then only swaps its text on later calls.
	 */
	private void showToast(CharSequence message) {
		if (null == mToast) {
			mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(message);
		}

		mToast.show();
	}

	/**
	 * Counts wrong patterns and is reset to zero only when the lockout countdown finishes.
	 */
	int mFailedPatternAttemptsSinceLastTimeout = 0;
	/**
	 * Set by attemptLockout and cancelled in onDestroy.
	 */
	CountDownTimer mCountdownTimer = null;
	/**
	 * Created on the main thread, so attemptLockout runs there; its pending callback is removed in
	 * onDestroy.
	 */
	Handler mHandler = new Handler();

	private static final String EXTRA_DIALOG = "dialog";
	private static final String EXTRA_NUM = "NUM";

	QBUser qbUser;
	private QBChatDialog qbDialog = null;
	private int unReadNum = 0;
	private String url = null;
	private Uri uri = null;
	/**
	 * True to change the pattern, false to delete it; read from the intent in onCreate with true
	 * as the default.
	 */
	boolean changeOrDelete = true;

	/**
	 * Puts the mode under the key changeOrDelete, the same key onCreate reads back.
	 */
	public static void start(Context context, boolean changeOrDelete) {
		Intent intent = new Intent(context, ChangeGesturePasswordActivity.class);
		intent.putExtra("changeOrDelete",changeOrDelete);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_change);
		// The stored user supplies the id for the pattern-file check and has its gesture flag
		// cleared later, so the listener expects it to be non-null.
		qbUser = SharedPreferencesUtil.getQbUser();
		changeOrDelete = getIntent().getBooleanExtra("changeOrDelete",true);
		if(changeOrDelete){
			setTitle("修改手势密码");
		}
		else{
			setTitle("删除手势密码");
		}
		setLeftCancel();

		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);

		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
		mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);

		// The forget link leads to verification by account password instead of by pattern.
		tvForgetGesture=(TextView) _findViewById(R.id.gesturepwd_unlock_forget);
		tvForgetGesture.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending lockout and stops a running countdown so neither touches views after the
		// activity is gone.
		mHandler.removeCallbacks(attemptLockout);

		if (null != mCountdownTimer)
			mCountdownTimer.cancel();
	}

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

		@Override
		public void onPatternStart() {
			// Cancels a pending clear so the new drawing is not wiped partway through.
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			patternInProgress();
		}

		@Override
		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			// A null pattern is ignored and does not count as a failure.
			if (null == pattern)
				return;
			

			// Check current password
			if (App.getInstance().getLockPatternUtils().checkIfHavePatternFile(App.context,qbUser.getId())
					&& App.getInstance().getLockPatternUtils().checkPattern(pattern)) {
				// Reached only when this user id has a pattern file and the drawn pattern matches
				// it; a user without a saved file always takes the failure branch.
				mLockPatternView
						.setDisplayMode(LockPatternView.DisplayMode.Correct);
				// Change mode hands off to creating a new pattern; delete mode clears the user's
				// gesture flag in the database and the stored lock.
				if(changeOrDelete){
					CreateGesturePasswordActivity.start(ChangeGesturePasswordActivity.this, true);
				}else {
					qbUser.setHasGesture(0);
					QbUsersDbManager.getInstance(getApplicationContext()).coverUser(qbUser);
					App.getInstance().getLockPatternUtils().clearLock();
					Toaster.shortToast("删除成功！");
				}
				finish();
			} else {
				mLockPatternView
						.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				mFailedPatternAttemptsSinceLastTimeout++;
				// Tries left out of five: the third wrong pattern gives 5 - 3 = 2. After the fifth
				// the value goes negative and no message is shown.
				int retry = 5 - mFailedPatternAttemptsSinceLastTimeout;
				if (retry >= 0) {
					// On the fifth failure the gesture is removed, a reset is flagged and the user
					// is logged out before the message shows 0 tries left.
					if (retry == 0){
						qbUser.setHasGesture(0);
						QbUsersDbManager.getInstance(getApplicationContext()).coverUser(qbUser);
						App.getInstance().getLockPatternUtils().clearLock();
						App.getInstance().getLockPatternUtils().setNeedToResetGesture(true);
						UserManager.logout(App.context,TAG);
					}

					mHeadTextView.setText("密码错误，还可以再输入" + retry + "次\n5次失败后，需重新登录");
					mHeadTextView.setTextColor(Color.RED);
					mHeadTextView.startAnimation(mShakeAnim);
				}
				// From the fifth failure on, the view is locked after 2 seconds instead of just
				// being cleared.
				if (mFailedPatternAttemptsSinceLastTimeout >= 5) {
					mHandler.postDelayed(attemptLockout, 2000);
				} else {
					mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
				}
			}
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

		}

		private void patternInProgress() {

		}
	};

	/**
	 * Clears the drawn pattern. It is posted 2 seconds after a wrong try and cancelled when a new
	 * drawing starts.
	 */
	Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	Runnable attemptLockout = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternView.setEnabled(false);
			// Runs for 30001 ms with 1-second ticks. The first tick sees about 30001 ms left and
			// shows 30001 / 1000 - 1 = 29 seconds. Ticks under 2000 ms compute 0 and show the draw
			// prompt instead.
			mCountdownTimer = new CountDownTimer(
					30001, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
					if (secondsRemaining > 0) {
						mHeadTextView.setText(secondsRemaining + " 秒后重试");
					} else {
						mHeadTextView.setText("请绘制手势密码");
					}
				}

				@Override
				public void onFinish() {
					// Re-enables drawing and resets the count, so the next failure again counts as
					// the first of five.
					mLockPatternView.setEnabled(true);
					mFailedPatternAttemptsSinceLastTimeout = 0;
				}
			}.start();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the one used for ForgetGestureActivity, which sets result 1 after the
		// account password matches; its result 2 from going back is ignored here.
		if (requestCode == 0 && resultCode == 1) {
			// Unlike the pattern path, change mode here also clears the old lock and gesture flag
			// before opening CreateGesturePasswordActivity.
			if(changeOrDelete){
				qbUser.setHasGesture(0);
				QbUsersDbManager.getInstance(getApplicationContext()).coverUser(qbUser);
				App.getInstance().getLockPatternUtils().clearLock();
				CreateGesturePasswordActivity.start(ChangeGesturePasswordActivity.this, true);
			}else {
				qbUser.setHasGesture(0);
				QbUsersDbManager.getInstance(getApplicationContext()).coverUser(qbUser);
				App.getInstance().getLockPatternUtils().clearLock();
				Toaster.shortToast("删除成功！");
			}
			finish();
		}
	}

	@Override
	public void onSessionCreated(boolean success) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gesturepwd_unlock_forget:
				//忘记手势
				ForgetGestureActivity.startForResult(this, 0);
				break;

			default:
				break;
		}

	}

	@Override
	protected View getSnackbarAnchorView() {
		return null;
	}
}
