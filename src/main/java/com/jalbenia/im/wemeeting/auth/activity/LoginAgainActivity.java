/*
 * Re-login screen for a user whose account is already saved on the device: onCreate reads that
 * saved user and either sends the app to StartActivity or fills the screen with a masked phone
 * number, an avatar and a password field. The login button stays disabled until the password field
 * has text. One click listener serves both the main views and the views of the "more" popup. A
 * successful sign-in stores the new tokens and merged user, starts several background requests
 * (address-book binding, company info, friends, dialog sync, device token, socket), then opens
 * MainActivity without waiting for them.
 */
package com.jalbenia.im.wemeeting.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.SharedPrefsHelper;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.UserCompanyInfoResponseModel;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwitchApiActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui_demo.activity.FindPassWordActivity;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;

/**
 * 再次登录
 */
public class LoginAgainActivity extends BaseActivity implements View.OnClickListener{
	private TextView tvBack;
	EditText editPassWord;
	Button buttonLogin;
	PopupWindow mPopupWindow;
	private QBUser user;
	private TextView mUserName;
	private ImageView mHeadPhoto;
	private TextView mHeadPhotoTv;
	private TextView tvMore;
	private TextView tvRsetPw;
	private QbUsersDbManager usersDbManager;
	/**
	 * Set by the password text watcher: true only when the field is non-empty after an edit; it
	 * drives the login button's state.
	 */
	boolean flag = false;
	static final  String  TAG= LoginAgainActivity.class.getSimpleName();
	/**
	 * Static handle to the live instance, assigned in onCreate and cleared in onDestroy.
	 */
	public static LoginAgainActivity loginAgainActivity=null;
	/**
	 * NEW_TASK lets callers start this from a non-Activity context, and CLEAR_TASK clears the
	 * existing task so this screen becomes its root.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, LoginAgainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login_again);
		loginAgainActivity = this;
		user=SharedPreferencesUtil.getQbUserLonin();
		usersDbManager= QbUsersDbManager.getInstance(this.getApplicationContext());
		// With no saved user the views are never set up, because initViews dereferences user
		// straight away.
		if(user==null){
			StartActivity.start(this);
			finish();
		}else{
			initViews();
		}

	}

	private void initViews() {
		TextView debug = (TextView) _findViewById(R.id.tv_debug);
		debug.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchApiActivity.start(LoginAgainActivity.this);

			}
		});
		// 开启则显示
		debug.setVisibility(View.GONE);

		tvBack = (TextView) _findViewById(R.id.tv_left);
		tvBack.setBackgroundResource(R.drawable.ic_arrow_back);
		tvBack.setVisibility(View.GONE);

		mHeadPhoto = (ImageView)_findViewById(R.id.image_avatar);
		mHeadPhotoTv = (TextView)_findViewById(R.id.default_avatar);
		mUserName = (TextView) _findViewById(R.id.phone_number);
		editPassWord = (EditText) _findViewById(R.id.edit_user_password);
		buttonLogin = (Button) _findViewById(R.id.button_login);
		tvRsetPw = (TextView) _findViewById(R.id.resetPassword);
		tvMore = (TextView) _findViewById(R.id.more);

		tvBack.setOnClickListener(this);
		buttonLogin.setOnClickListener(this);
		tvRsetPw.setOnClickListener(this);
		tvMore.setOnClickListener(this);

		// Numbers of 7 or more characters keep the first four and everything from index 7 on, so
		// "13812345678" shows as "1381****5678". Shorter numbers are shown unmasked.
		String mobile =user.getLogin();
		if (mobile.length() >= 7) {
			mobile = mobile.substring(0,4) + "****" + mobile.substring(7);
		}
		mUserName.setText(mobile);
		// With no avatar URL, a text badge shows the last two characters of the full name. A null
		// name becomes "", so the badge colour comes from hash 0.
		if (TextUtils.isEmpty(user.getAvatar())){
			String userName = user.getFullName();
			if (userName == null) {
				userName = "";
			}
			if(userName!=null&&userName.length()>2){
				userName = userName.substring(userName.length()-2,userName.length());
			}
			int color = UiUtils.getCircleColor(userName.hashCode());
			// Recolours the badge's existing background, so the layout must give default_avatar a
			// GradientDrawable background or this cast fails.
			GradientDrawable myGrad = (GradientDrawable)mHeadPhotoTv.getBackground();
			myGrad.setColor(color);
			mHeadPhotoTv.setText(userName);
			mHeadPhoto.setVisibility(View.GONE);
			mHeadPhotoTv.setVisibility(View.VISIBLE);
		}else{
			Glide.with(this).load(user.getAvatar()).into(mHeadPhoto);
			mHeadPhoto.setVisibility(View.VISIBLE);
			mHeadPhotoTv.setVisibility(View.GONE);
		}

		editPassWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				flag = false;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {


			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputes the flag from the whole field on every edit, so deleting the last
				// character disables the button again.
				if (!editPassWord.getText().toString().equals("")){
					flag = true;
				}else{
					flag = false;
				}
				if (flag) {
					buttonLogin
							.setBackgroundResource(R.drawable.bt_blue_click_selector);
					buttonLogin.setEnabled(true);
				} else {
					buttonLogin.setBackgroundResource(R.drawable.btn_recorder_lightblue);
					buttonLogin.setEnabled(false);
				}
			}
		});

	}


	@Override
	public void onBackPressed() {
		// Back does not return to an earlier screen. It forgets the saved user and restarts from
		// StartActivity.
		SharedPreferencesUtil.clearQbUser();
		StartActivity.start(this);
		finish();
	}

	/**
	 * Receives clicks from the views wired in initViews and from the popup views wired in
	 * showPopupWindow, so ids from both layouts are handled here.
	 */
	@Override public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_left:
				SharedPreferencesUtil.clearQbUser();
				LoginActivityDemo.start(this);
				finish();
				break;
			case R.id.tv_register:
				mPopupWindow.dismiss();
				SharedPreferencesUtil.clearQbUser();
				RegisterAcitivity.start(this,false);
				overridePendingTransition(R.anim.up_in,R.anim.stay);
				break;
			case R.id.button_login:
				// Only the typed password changes. The saved login is reused, and login() updates
				// this same user object on success.
				user.setLogin(user.getLogin());
				user.setPassword(editPassWord.getText().toString());
				login(user);
				break;
			case R.id.resetPassword:
				FindPassWordActivity.start(this);
				break;
			case R.id.more:
				showPopupWindow();
				break;
			case R.id.cancel:
				mPopupWindow.dismiss();
				break;
			case R.id.change_login:
				mPopupWindow.dismiss();
				SharedPreferencesUtil.clearQbUser();
				LoginActivityDemo.start(this,false);
				overridePendingTransition(R.anim.up_in,R.anim.stay);
				break;
		}
	}

	private void showPopupWindow() {
		View contentView = View.inflate(this, R.layout.popup_loginagain, null);
		TextView logAgain = (TextView)contentView.findViewById(R.id.change_login);
		TextView register = (TextView) contentView.findViewById(R.id.tv_register);
		TextView cancel = (TextView) contentView.findViewById(R.id.cancel);
		LinearLayout ly = (LinearLayout) contentView.findViewById(R.id.popup);
		logAgain.setOnClickListener(this);
		register.setOnClickListener(this);
		cancel.setOnClickListener(this);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				mPopupWindow.dismiss();
			}
		});
		// 显示PopupWindow
		contentView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.gradual_change));
		ly.startAnimation(AnimationUtils.loadAnimation(this, R.anim.popup_from_bottom));

		// The window is created once and reused. The content view is inflated again on each call,
		// and its click listeners are bound each time.
		if (mPopupWindow == null) {

			mPopupWindow = new PopupWindow(this);
			mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// A background drawable is what lets an outside touch or the back key dismiss a
			// PopupWindow.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
		}
		mPopupWindow.setContentView(contentView);
		// The window fills the screen, so a tap on the full-screen content view outside the inner
		// panel reaches the listener above and dismisses it.
		mPopupWindow.showAtLocation(tvMore, Gravity.BOTTOM,0,0);

	}

	/**
	 * Shows a progress dialog and signs in through WMAuth. On success the progress dialog is
	 * hidden only after navigation; on error it is hidden and the server message is shown as a
	 * toast.
	 */
	private void login(final QBUser user){
		ProgressDialogFragment.show(getSupportFragmentManager(), R.string.dlg_login);
		WMAuth.singIn(user, new WMEntityCallback<SignInResponseModel>() {
			@Override
			public void onSuccess(SignInResponseModel signInResponseModel, Bundle bundle) {
				final QBUser qbUser = signInResponseModel.getData().getUserInfo();
				// Both the token and the PaaS token from the response are set on the base service
				// before any follow-up request is started.
				WMAuth.getBaseService().setToken(signInResponseModel.getData().getToken());
				WMAuth.getBaseService().setPaaSToken(signInResponseModel.getData().getPaasToken());
				// The response user has no password, so the typed one is copied onto it. Its
				// fields are then copied into the caller's user, which is what gets saved.
				qbUser.setPassword(user.getPassword());
				qbUser.copyFieldsTo(user);
				WeMeetingAuthManager.getInstance().saveUser(user);
				// 保存验证信息
				TokenUtils.saveTokenData();
				// 绑定通讯录
				WMUser.bindUserToAddressBook(user.getId(), user.getPhone(), new WMEntityCallback() {
					@Override
					public void onSuccess(Object o, Bundle bundle) {
						Log.e(TAG,"绑定成功");

						WMUser.getUserConpanyInfo(IMManager.getCurrentUser().getId(), new WMEntityCallback<UserCompanyInfoResponseModel>() {
							@Override
							public void onSuccess(UserCompanyInfoResponseModel o, Bundle bundle) {
								Log.e(TAG,"获取用户公司信息成功");
									Gson gson = new Gson();
									// Stores the company data as JSON under the "companyInfo" key
									// and reads it back for the log.
									SharedPrefsHelper.getInstance().save("companyInfo", gson.toJson(o.getData()));
								Log.e(TAG,"获取用户公司信息成功--"+SharedPrefsHelper.getInstance().get("companyInfo"));

							}

							@Override
							public void onError(WMResponseException e, Bundle bundle) {
								Log.e(TAG,e.getMessage());
							}
						});
				}

				@Override
				public void onError(WMResponseException e, Bundle bundle) {
					Log.e(TAG,"绑定失败");


				}
			});

			// Fetches friends with an argument of 1L and null, and ignores both outcomes.
			WeMeetingContactsManager.getInstance().getFriendsFromServer(1L, null, new QBEntityCallback<ArrayList<QBUser>>() {
					@Override
					public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {

					}

					@Override
					public void onError(QBResponseException e, Bundle bundle) {

					}
				});
			WeMeetingDialogManager.getInstance().getSynsDialogList();
			// 注册设备token
			WeMeetingAuthManager.getInstance().registDeviceToken(qbUser);
			// 连接 websocket
			WeMeetingAuthManager.getInstance()
					.connectToSocket(signInResponseModel.getData().getPaasToken(), qbUser, new QBEntityCallback<Void>() {
						@Override
						public void onSuccess(Void aVoid, Bundle o) {
							Log.e("WeMeetingAuthManager", "socket connect success");
							WeMeetingRTCManager.getInstance().startCallService(qbUser);
						}

						@Override
						public void onError(QBResponseException e, Bundle bundle) {
							Log.e("WeMeetingAuthManager", "socket connect failed", e);
							Toaster.shortToast("聊天服务器连接失败");
						}
					});
			// Runs right after the requests above are started, not after they finish, so their
			// callbacks may arrive once this activity has already finished.
			MainActivity.start(LoginAgainActivity.this);
			finish();
			ProgressDialogFragment.hide(getSupportFragmentManager());
			}

			@Override
			public void onError(WMResponseException e, Bundle bundle) {
				ProgressDialogFragment.hide(getSupportFragmentManager());
				Toaster.shortToast(e.getMessage());
			}
		});

	}
	@Override
	protected void onDestroy() {
		// Clears the static handle only when it still points here, so destroying an older instance
		// does not clear a newer one.
		if (loginAgainActivity == this) {
			loginAgainActivity = null;
		}
		super.onDestroy();
	}

	@Override
	protected View getSnackbarAnchorView() {
		// No snackbar anchor view is supplied for this screen.
		return null;
	}

	@Override
	public void onSessionCreated(boolean success) {
	}
}
