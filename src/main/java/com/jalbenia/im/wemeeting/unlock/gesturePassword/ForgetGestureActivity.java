/*
 * Lets the user prove identity with the account password instead of the gesture pattern. onCreate
 * reads the stored user; when none exists, it opens StartActivity and finishes. Otherwise
 * initViews shows a masked login and either the avatar or a colored two-character badge, and wires
 * up the password field. The validate button compares the typed text with the user's stored
 * password and returns result 1 on a match, while the system back and the title back button return
 * 2. The remaining controls toggle password visibility, clear the field, open password recovery or
 * log out.
 */
package com.jalbenia.im.wemeeting.unlock.gesturePassword;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.auth.activity.StartActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.FindPassWordActivity;
import com.bumptech.glide.Glide;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class ForgetGestureActivity extends SwipeBackBaseActivity implements View.OnClickListener {

	private static final String TAG = ForgetGestureActivity.class.getSimpleName();
	private TextView tvBack;
	private ImageView mHeadPhoto;
	private TextView mHeadPhotoTv;
	private TextView mUserName;
	Button buttonValidate;
	EditText editPassWord;
	private CheckBox showPassword;
	ImageView imgClearPw;
	private TextView tvForgetPw;
	private TextView tvLogOut;
	private QBUser user;
	private QbUsersDbManager usersDbManager;
	/**
	 * True while the password field is non-empty; it drives the clear icon and the validate
	 * button's state.
	 */
	boolean flag = false;


	/**
	 * The caller receives 1 or 2 in onActivityResult under the given request code.
	 */
	public static void startForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, ForgetGestureActivity.class);
		activity.startActivityForResult(intent,requestCode);
	}


	@Override
	public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
		super.onViewPositionChanged(fractionAnchor, fractionScreen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_gesture);
		setDragEdge(SwipeBackLayout.DragEdge.LEFT);

		user = SharedPreferencesUtil.getQbUser();
		usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
		// initViews reads the user's login and avatar, so it runs only when a user was found.
		if (user == null) {
			StartActivity.start(this);
			finish();
		} else {
			initViews();
		}
	}


	private void initViews() {
		tvBack = (TextView) _findViewById(R.id.tv_left);
		tvBack.setBackgroundResource(R.drawable.ic_black_back);
		mHeadPhoto = (ImageView) _findViewById(R.id.image_avatar);
		mHeadPhotoTv = (TextView) _findViewById(R.id.default_avatar);
		mUserName = (TextView) _findViewById(R.id.phone_number);
		editPassWord = (EditText) _findViewById(R.id.edit_user_password);
		buttonValidate = (Button) _findViewById(R.id.button_validate);
		tvForgetPw = (TextView) _findViewById(R.id.forget_password);
		tvLogOut = (TextView) _findViewById(R.id.log_out);
		showPassword = (CheckBox) _findViewById(R.id.show_password);
		imgClearPw = (ImageView) _findViewById(R.id.clear_pw);

		tvBack.setOnClickListener(this);
		buttonValidate.setOnClickListener(this);
		tvForgetPw.setOnClickListener(this);
		tvLogOut.setOnClickListener(this);
		showPassword.setOnClickListener(this);
		imgClearPw.setOnClickListener(this);

		String phone = user.getLogin();
		// Masks the login, so 13812345678 becomes 1381****5678. The first four characters are
		// kept, indices 4 to 6 are replaced by four stars and the rest is kept. Logins shorter
		// than 7 characters are shown unchanged.
		if (phone.length() >= 7) {
			phone = phone.substring(0, 4) + "****" + phone.substring(7);
		}
		mUserName.setText(phone);
		// Without an avatar URL, a badge shows the last two characters of the full name, so Li
		// Ming gives ng, colored by the hash of that text.
		if (TextUtils.isEmpty(user.getAvatar())) {
			String nameStr = user.getFullName();
			if (nameStr == null) {
				nameStr = "";
			}
			String firstName = nameStr;
			if (firstName != null && firstName.length() > 2) {
				firstName = nameStr.substring(firstName.length() - 2,
						firstName.length());
			}
			int resColor = UiUtils.getCircleColor(firstName.hashCode());
			// The badge view's background must be a GradientDrawable for this cast to succeed.
			GradientDrawable bgGradientDrawable = (GradientDrawable) mHeadPhotoTv.getBackground();
			bgGradientDrawable.setColor(resColor);
			mHeadPhotoTv.setText(firstName);
			mHeadPhoto.setVisibility(View.GONE);
			mHeadPhotoTv.setVisibility(View.VISIBLE);
		} else {
			Glide.with(this)
					.load(user.getAvatar())
					.into(mHeadPhoto);
			mHeadPhoto.setVisibility(View.VISIBLE);
			mHeadPhotoTv.setVisibility(View.GONE);
		}

		editPassWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				flag = false;
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Recomputes flag from the final text, so typing, pasting and clearing all end in
				// the matching button state.
				if (!editPassWord.getText().toString().equals("")) {
					flag = true;
				} else {
					flag = false;
				}
				if (flag) {
					imgClearPw.setVisibility(View.VISIBLE);
					buttonValidate.setBackgroundResource(R.drawable.bt_blue_click_selector);
					buttonValidate.setEnabled(true);
				} else {
					imgClearPw.setVisibility(View.GONE);
					buttonValidate.setBackgroundResource(R.drawable.btn_recorder_lightblue);
					buttonValidate.setEnabled(false);
				}
			}
		});
	}


	@Override
	public void onBackPressed() {
		// Result 2 marks leaving without verifying; ChangeGesturePasswordActivity acts only on 1.
		setResult(2, new Intent());
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_left: {
				setResult(2, new Intent());
				finish();
				break;
			}
			case R.id.show_password:{
				// By the time onClick runs the checkbox has already toggled, so checked means show
				// plain text; the cursor is moved to the end either way.
				if (showPassword.isChecked()) {
					editPassWord.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					editPassWord.setSelection(editPassWord.getText().length());
				} else {
					editPassWord.setSelection(editPassWord.getText().length());
					editPassWord.setTransformationMethod
							(PasswordTransformationMethod
									.getInstance());
				}
				break;
			 }
			case R.id.button_validate:{
				// Plain string comparison with the stored password. A match returns result 1,
				// which lets the caller go on to change or delete the pattern.
				if (user.getPassword().equals(editPassWord.getText().toString())){
					setResult(1, new Intent());
					Toaster.shortToast("密码验证成功！");
					finish();
				}else{
					Toaster.shortToast("密码验证失败！");
				}
				break;
			}
			case R.id.forget_password:{
				FindPassWordActivity.start(this);
				break;
			}
			case R.id.log_out:{
				// Logs out through UserManager without setting a result here.
				UserManager.logout(this,TAG);
				break;
			}
			case R.id.clear_pw:{
				// Emptying the field triggers the watcher, which hides this icon and disables
				// validation.
				editPassWord.setText("");
				break;
			}
		}

	}

	@Override
	protected View getSnackbarAnchorView() {
		return null;
	}

	@Override
	public void onSessionCreated(boolean success) {

	}
}
