/*
 * Shows the signed-in user's profile (name, avatar, gender, region and signature) and sends taps
 * on each row to a separate screen. It reads the user id from shared preferences and loads the
 * user from the local user database. Both onCreate and onResume reload the user and call
 * initViews, which binds the views and listeners and then fills them through buildUserInfo, so
 * changes made on the other screens show on return. The screen closes through the toolbar's left
 * title or a swipe from the left edge.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowMyQRCodeActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class MyUserInfoActivity extends SwipeBackBaseActivity implements View.OnClickListener{
	private static final String TAG = MyUserInfoActivity.class.getSimpleName();
	private LinearLayout layoutAvatar;
	private PermissionsChecker checker;
	private TextView textAvatar, textUserName, textUserSex, textUserAdress,
			textUserSignture;
	private ImageView imageAvatar;
	private LinearLayout vUserName, vUserSex, vUserAdress, vUserSignture,
			llQRCode;
	private QBUser user;
	private static final String USER_ID = "userId";
	private String userId;
	private QbUsersDbManager dbManager;
	private SimpleToolBar toolbar;

	/**
	 * Starts the screen with no extras, because the activity finds its user from preferences and
	 * not from the intent.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, MyUserInfoActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
		super.onViewPositionChanged(fractionAnchor, fractionScreen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_userinfo);
		setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		dbManager = QbUsersDbManager.getInstance(getApplicationContext());
		// This needs a user saved in preferences, since a null result from getQbUser would throw
		// here.
		userId = SharedPreferencesUtil.getQbUser().getId();
		// The result may be null if the id is not in the local database, and buildUserInfo then
		// leaves the views unfilled.
		user = dbManager.getUserById(userId);
		initViews();
		checker = new PermissionsChecker(getApplicationContext());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 返回时重新读取用户资料，以显示修改后的内容
		user = dbManager.getUserById(userId);
		// Each call to initViews looks up the views again and sets the toolbar and row listeners
		// again before it refills the texts.
		initViews();
	}

	@Override
	public void onSessionCreated(boolean success) {
		Log.e(TAG, "onSessionCreated=" + success);
	}

	@Override
	protected View getSnackbarAnchorView() {
		return findViewById(R.id.layout_root);
	}

	private void initViews() {
		toolbar = _findViewById(R.id.toolbar);
		toolbar.setMainTitle("我的资料");
		toolbar.setLeftTitleClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		llQRCode = _findViewById(R.id.layout_qrcode);
		layoutAvatar = _findViewById(R.id.layout_headphoto);
		imageAvatar = _findViewById(R.id.img_avatar);
		textAvatar = _findViewById(R.id.tv_avatar);
		vUserName = _findViewById(R.id.layout_name);
		textUserName = _findViewById(R.id.text_user_name);
		vUserSex = _findViewById(R.id.layout_sex);
		textUserAdress = _findViewById(R.id.text_user_adress);
		vUserAdress = _findViewById(R.id.layout_adress);
		textUserSex = _findViewById(R.id.text_user_sex);
		vUserSignture = _findViewById(R.id.layout_signature);
		textUserSignture = _findViewById(R.id.text_user_signature);
		layoutAvatar.setOnClickListener(this);
		vUserName.setOnClickListener(this);
		vUserSex.setOnClickListener(this);
		vUserAdress.setOnClickListener(this);
		vUserSignture.setOnClickListener(this);
		llQRCode.setOnClickListener(this);
		buildUserInfo();
	}

	/**
	 * Does nothing when user is null, so the views keep whatever text they already show.
	 */
	private void buildUserInfo() {
		if (user != null) {
			Log.e(TAG, user.toString());
			textUserName.setText(user.getFullName());
			// A text avatar is used only when there is no avatar URL and the name is not empty.
			// Every other case, including an empty avatar with an empty name, goes to the image
			// branch.
			if (TextUtils.isEmpty(user.getAvatar())
					&& !TextUtils.isEmpty(user.getFullName())) {
				String userName = user.getFullName();
				// Keeps the last two characters: "Zhang Wei" (9 chars) gives substring(7, 9),
				// which is "ei". Names of two or fewer characters stay whole.
				if (userName.length() > 2) {
					userName = userName.substring(userName.length() - 2,
							userName.length());// 截取后两位
				}
				// The color comes from the hash of the shown text, so the same two characters
				// always get the same circle color.
				int roundBackgroundColor = UiUtils.getCircleColor(userName.hashCode());
				((GradientDrawable) textAvatar.getBackground()).setColor(roundBackgroundColor);
				textAvatar.setText(userName);
				imageAvatar.setVisibility(View.GONE);
				textAvatar.setVisibility(View.VISIBLE);
			} else {
				RequestOptions options = new RequestOptions();
				// The default icon shows while the image loads and replaces it if the load fails.
				options.placeholder(R.drawable.icon_dialog_1v1);
				options.error(R.drawable.icon_dialog_1v1);
				Glide.with(this).load(user.getSmallAvatar()).apply(options)
						.into(imageAvatar);
				imageAvatar.setVisibility(View.VISIBLE);
				textAvatar.setVisibility(View.GONE);
			}

			textUserSex.setText(user.getGender());
			// An empty signature clears the view's current text.
			if (!TextUtils.isEmpty(user.getAbout())) {
				textUserSignture.setText(user.getAbout());
			} else {
				textUserSignture.setText("");
			}
			textUserAdress.setText(user.getRegion());
		}
	}

	@Override
	public void onClick(View v) {
		// Ids that are not listed fall through with no action.
		switch (v.getId()) {
		case R.id.layout_headphoto:// 点击头像
			SetAvatarActivity.start(this);
			break;
		case R.id.layout_name:// 点击名字
			SetNameActivity.start(this);
			break;
		case R.id.layout_qrcode:// 点击二维码
			ShowMyQRCodeActivity.start(this);
			break;
		case R.id.layout_adress:// 点击地区
			SetAdressActivity.start(this);
			break;
		case R.id.layout_sex:// 点击性别
			SetSexActivity.start(this);
			break;
		case R.id.layout_signature:// 点击签名
			SetSignatureActivity.start(this);
			break;
		}
	}

}
