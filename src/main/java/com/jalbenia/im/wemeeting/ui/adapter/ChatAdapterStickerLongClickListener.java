package com.jalbenia.im.wemeeting.ui.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.jalbenia.im.server.user.model.WMUserFavoritesData;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-press handler for one chat row. It builds the action popup for the message at the given
 * adapter position. The popup and its action views are stored on the adapter, so each long press
 * replaces the previous ones.
 */
class ChatAdapterStickerLongClickListener implements View.OnLongClickListener {
	final ChatAdapter adapter;

	final int position;
	final QBChatMessage chatMessage;

	ChatAdapterStickerLongClickListener(ChatAdapter adapter, int position, QBChatMessage message) {
		this.adapter = adapter;
		this.position = position;
		this.chatMessage = message;
	}

	/**
	 * Returning true consumes the long press, so no other click handling runs for the same
	 * gesture.
	 */
	public boolean onLongClick(View view) {
		Log.w("长按了", "文字长按了======1");
		showDialog(view);
		return true;
	}

	/**
	 * Builds, configures and shows the action popup beside the pressed view. All visibility
	 * choices are made before the popup is shown.
	 */
	private void showDialog(View view) {
		boolean isFirstVisible = false;
		//判断是否为第一个可见项
		if (adapter.context.getFirstVisiblePosition() == position)
			isFirstVisible = true;

		LayoutInflater inflater = LayoutInflater.from(adapter.context);
		View contentView = inflater.inflate(R.layout.dialog_long_click, null);
		// Measuring with UNSPECIFIED gives the content its natural height before it is attached.
		// Placing the popup above the row subtracts this height; without the measure it would be 0
		// and the popup would cover the row.
		contentView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		View mViewCopy = contentView.findViewById(R.id.view_copy_parent);

		adapter.tvActionCopy = (TextView) contentView.findViewById(R.id.tv_copy);
		adapter.tvActionForward = (TextView) contentView.findViewById(R.id.tv_transmit);
		adapter.tvRevoke = (TextView) contentView.findViewById(R.id.tv_revoke);
		//删除 收藏
		adapter.tvDelete = (TextView) contentView.findViewById(R.id.tv_delete);
		adapter.tvCollect =  (TextView) contentView.findViewById(R.id.tv_collect);
		//更多
		adapter.tvMore = (TextView) contentView.findViewById(R.id.tv_more);
		//横线
		adapter.divider = contentView.findViewById(R.id.divider);
		//divider 2. 3. 4. 5
		adapter.divider2 = contentView.findViewById(R.id.divider2);
		adapter.divider3 = contentView.findViewById(R.id.divider3);
		adapter.divider4 = contentView.findViewById(R.id.divider4);
		adapter.divider5 = contentView.findViewById(R.id.divider5);
		//判断位置
		mViewCopy.setBackgroundResource(isFirstVisible ? R.drawable.bg_dialog_long_click_opposite : R.drawable.bg_dialog_long_click);

		// Collect is hidden for system and call messages, type 1 messages with sticker data, and
		// type 7 messages. Any other type shows it with divider4. A type 1 message without sticker
		// data keeps the visibility from the freshly inflated layout.
		if (adapter.isSystem(chatMessage) || adapter.isCall(chatMessage)) {
			adapter.tvCollect.setVisibility(View.GONE);
			adapter.divider4.setVisibility(View.GONE);
		} else if (chatMessage.getType() == 1) {
			if (chatMessage.getExtra() != null && chatMessage.getExtra().getStickerData() != null) {
				//表情
				adapter.tvCollect.setVisibility(View.GONE);
				adapter.divider4.setVisibility(View.GONE);

			}
		} else if (chatMessage.getType() == 7) {
			//名片
			adapter.tvCollect.setVisibility(View.GONE);
			adapter.divider4.setVisibility(View.GONE);

		} else {
			adapter.tvCollect.setVisibility(View.VISIBLE);
			adapter.divider4.setVisibility(View.VISIBLE);

		}

		adapter.popupWindow = new PopupWindow(contentView,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		adapter.popupWindow.setOutsideTouchable(true);

		// Together with setOutsideTouchable, a background drawable lets a touch outside the window
		// dismiss it.
		adapter.popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// Copy and its divider appear only for text messages.
		adapter.tvActionCopy.setVisibility(adapter.isText(chatMessage) ? View.VISIBLE : View.GONE);

		adapter.divider.setVisibility(adapter.isText(chatMessage) ? View.VISIBLE : View.GONE);
		// Revoke and delete are offered only for messages in SUCCESS state. Incoming messages get
		// delete only. Outgoing messages younger than 2*60*1000 = 120000 ms get revoke only. Older
		// outgoing messages get delete only. Any other state gets neither.
		Log.e("messageTime==", String.valueOf(chatMessage.getDateSent()));
		//2分钟之内/2分钟之后
		if (adapter.isIncoming(chatMessage) && chatMessage.getSendState() == QBMessageState.SUCCESS) {
			adapter.tvRevoke.setVisibility(View.GONE);
			adapter.divider3.setVisibility(View.GONE);
			adapter.tvDelete.setVisibility(View.VISIBLE);
			adapter.divider5.setVisibility(View.VISIBLE);
		} else if (((System.currentTimeMillis() - chatMessage.getDateSent())) < 2 * 60 * 1000 && !adapter.isIncoming(chatMessage) && chatMessage.getSendState() == QBMessageState.SUCCESS) {
			adapter.tvRevoke.setVisibility(View.VISIBLE);
			adapter.divider3.setVisibility(View.VISIBLE);
			adapter.tvDelete.setVisibility(View.GONE);
			adapter.divider5.setVisibility(View.GONE);
		} else if (((System.currentTimeMillis() - chatMessage.getDateSent())) >= 2 * 60 * 1000 && !adapter.isIncoming(chatMessage) && chatMessage.getSendState() == QBMessageState.SUCCESS) {
			adapter.tvRevoke.setVisibility(View.GONE);
			adapter.divider3.setVisibility(View.GONE);
			adapter.tvDelete.setVisibility(View.VISIBLE);
			adapter.divider5.setVisibility(View.VISIBLE);
		} else {
			adapter.tvRevoke.setVisibility(View.GONE);
			adapter.divider3.setVisibility(View.GONE);
			adapter.tvDelete.setVisibility(View.GONE);
			adapter.divider5.setVisibility(View.GONE);
		}

		//删除
		adapter.tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete acts only when the context is a ChatActivity; otherwise the popup stays
				// open.
				if (adapter.context instanceof ChatActivity) {
					adapter.context.showDeletePopupWindow(chatMessage.getId());
					adapter.popupWindow.dismiss();
				}
			}
		});

		//撤回
		adapter.tvRevoke.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The age is checked again at tap time because the popup can stay open past the
				// two-minute window it was built with. A late tap shows a failure toast and closes
				// the popup instead of revoking. The flag passed tells whether the message is type
				// 1.
				if (((System.currentTimeMillis() - chatMessage.getDateSent())) < 2 * 60 * 1000) {

					if (adapter.context instanceof ChatActivity) {
						adapter.context.revokeMessage(chatMessage.getId(), chatMessage.getType() == 1);
						adapter.popupWindow.dismiss();
					}
				} else {
					Toaster.shortToast("撤销失败");
					adapter.popupWindow.dismiss();
				}
			}
		});

		// 复制
		adapter.tvActionCopy.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) adapter.context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Text bodies pass through dealAtExpression before copying; other messages copy
				// the raw body.
				if (adapter.isText(chatMessage)) {
					clipboard.setPrimaryClip(ClipData.newPlainText(
							"message",
							ExpressionUtil.dealAtExpression(adapter.context, chatMessage.getBody(),
									chatMessage.getDialogId(), 0, null)));
				} else {
					clipboard.setPrimaryClip(ClipData.newPlainText(
							"message", chatMessage.getBody()));
				}

				adapter.popupWindow.dismiss();
			}
		});

		// 转发
		adapter.tvActionForward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(adapter.context, ForwardMessageActivity.class);
				// The captured message is forwarded, whatever sits at that position when tapped.
				intent.putExtra("message", chatMessage);
				adapter.context.startActivity(intent);
				adapter.popupWindow.dismiss();
			}
		});

		//收藏
		adapter.tvCollect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WMUserFavoritesData data = new WMUserFavoritesData();
				data.setMessage(chatMessage);
				// For most types the sender's stored full name and nickname are added as keys
				// when non-empty.
				List<String> searchKey =  new ArrayList<>();
				switch (chatMessage.getType()){
					case 1:
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
						}
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
						}
						// Type 1 adds the body without checking it; types 4 and 9 add it only when
						// non-empty.
						searchKey.add(chatMessage.getBody());
						break;
					case 2:

						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
						}
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
						}
						break;
					case 3:
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
						}
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
						}
						break;

					case 4:
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
						}
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
						}
						if (!TextUtils.isEmpty(chatMessage.getBody())) {
							searchKey.add(chatMessage.getBody());
						}
						break;

					case 5:
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
						}
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
						}
						break;
						//定位
					case 9:
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
						}
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
						}
						if (!TextUtils.isEmpty(chatMessage.getBody())) {
							searchKey.add(chatMessage.getBody());
						}
						// The address is added only when extra data is present.
						if (chatMessage.getExtra() != null && !TextUtils.isEmpty(chatMessage.getExtra().getAddressDetail())) {
							searchKey.add(chatMessage.getExtra().getAddressDetail());
						}
						break;
					case 10:
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
						}
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
						}
						// Type 10 reads getExtra without a null check, so type 10 messages must
						// carry extra data.
						if (!TextUtils.isEmpty(chatMessage.getExtra().getArticleTitle())) {
							searchKey.add(chatMessage.getExtra().getArticleTitle());
						}
						if (!TextUtils.isEmpty(chatMessage.getExtra().getArticleDescription())) {
							searchKey.add(chatMessage.getExtra().getArticleDescription());
						}
						break;
					case 8:
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
						}
						if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName())){
							searchKey.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
						}
						break;
					case 7:
						// Type 7 adds no keys, so this toast is followed by the failure toast
						// below. Any type not listed here also ends with that failure toast.
						Toaster.shortToast("名片收藏无法展示");
						break;
				}


				// Nothing is saved without at least one key. The favorite key is "message"
				// followed by the message id; for example, id "abc" gives "messageabc".
				if (searchKey != null && searchKey.size() > 0) {
					WMUser.saveUserFavorites(IMManager.getCurrentUser().getId(),
							chatMessage, chatMessage.getType(), searchKey, "message" + chatMessage.getId(), new WMEntityCallback<SaveFavoritesResponseModel>() {
							@Override
							public void onSuccess(SaveFavoritesResponseModel saveFavoritesResponseModel, Bundle bundle) {
								// On success the returned record is also stored in the local
								// collections database.
								CollectionsDbManager.getInstance(adapter.context).saveCollection(saveFavoritesResponseModel.getData());
								Toaster.shortToast("收藏成功！");
							}

							@Override
							public void onError(WMResponseException e, Bundle bundle) {
								Log.e("收藏失败", e.getMessage());
								Toaster.shortToast("收藏失败！");
							}
						});


				} else {
					Toaster.shortToast("收藏失败！");
				}
				// The popup closes immediately, before the save answers; the outcome appears only
				// as a toast.
				adapter.popupWindow.dismiss();
			}
		});

		//更多
		adapter.tvMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the popup, then turns on edit mode both in the static
				// ChatActivity.EDIT_MODE flag and on the context.
				adapter.popupWindow.dismiss();
				ChatActivity.EDIT_MODE = true;
				adapter.context.setEditMode(true);
			}
		});
		if (adapter.popupWindow.isShowing()) {
			adapter.popupWindow.dismiss();
		}

		int[] location = new int[2];
		// Screen coordinates of the row's top-left corner. They match showAtLocation with
		// NO_GRAVITY, which treats x and y as absolute positions.
		view.getLocationOnScreen(location);

		Log.d("=======55", location[0] + "----" + location[1] + "-----" + adapter.popupWindow.getContentView().getMeasuredHeight());
		//view显示位置  根据位置显示对应样式

		if (isFirstVisible) {
			// Below the row, y is the row top plus the row height: top 300 and height 120 give
			// 420. Above the row, y is the top minus the popup's measured height: 300 − 90 gives
			// 210.
			adapter.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
					location[0], location[1] + view.getMeasuredHeight());
		} else {
			adapter.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
					location[0], location[1] - adapter.popupWindow.getContentView().getMeasuredHeight());
		}




	}
}
