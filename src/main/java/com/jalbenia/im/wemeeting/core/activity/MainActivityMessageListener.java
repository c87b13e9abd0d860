/*
 * Handles every incoming IM message by its type. Chat-content types are saved to the message DB,
 * and each new save triggers a notification, a ringtone and a dialog-list update. Read receipts,
 * forced disconnects, friend notifications and dialog notifications each have their own branch.
 * Any other type from a real sender is stored as a placeholder "unknown message".
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.listeners.MessageListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.utils.NewRequestNumUtil;

import java.util.ArrayList;

import org.json.JSONObject;

 class MainActivityMessageListener implements MessageListener {
	final MainActivity activity;

	MainActivityMessageListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMessage(String senderId, String messageType,
			QBChatMessage qbMessage, String dialogId, JSONObject msgContent) {
		// An empty type string also counts as chat content.
		if (messageType.equals("Ntf:SystemMessage:Friend_WelcomeSpeech")
				|| messageType.equals("message")
				|| messageType.equals("voice")
				|| messageType.equals("image")
				|| messageType.equals("file")
				|| messageType.equals("videochat")
				|| messageType.equals("VideoMsg")
				|| messageType.equals("LBSMsg") || messageType.equals("")
				|| messageType.equals("PCardMsg")
				|| messageType.equals("article")
				|| messageType.equals("combineMsg")) {// 消息

			// File messages in private dialogs are flagged as about the current user. Group
			// dialogs and dialogs not yet in the local DB are left unflagged.
			if (messageType.equals("file") && activity.dialogDbManager.getDialogById(dialogId) != null && activity.dialogDbManager.getDialogById(dialogId).getType().equals(QBDialogType.PRIVATE)) {
				qbMessage.setAboutMe(true);
			}

			// A videochat message whose text says a video or phone meeting ended removes the
			// meeting session held for this dialog.
			if (messageType.equals("videochat")) {
				JSONObject videoChatMessage = msgContent.optJSONObject("msgData");
				if (videoChatMessage.optString("message").equals("视频会议结束") || videoChatMessage.optString("message").equals("电话会议结束")) {
					Log.e("layoutMeetingInfo", "结束消失保障");
					WeMeetingRTCManager.getInstance().removeSessionByDialogId(dialogId);
				}
			}
			/**
			 * 如果是自己发的就更新自己那边的数据而且去掉自己的Id
			 */
			Log.w(MainActivity.TAG, "小红点=====");
			// Serializes the recipient rewrite and the save for concurrent onMessage calls on this
			// one listener instance.
			synchronized (this) {
				// For the user's own messages, recipients become the dialog's occupants minus the
				// current user. For example, occupants [A, B, C] with current user B gives [A, C].
				if (qbMessage.getSenderId().equals(IMManager.getCurrentUser().getId())) {
					if (activity.dialogDbManager.getDialogById(dialogId) != null) {
						QBChatDialog dialog = activity.dialogDbManager
								.getDialogById(dialogId);
						// Works on a copy, so removing an id leaves the dialog's own occupant list
						// untouched.
						ArrayList<String> strings = new ArrayList<String>();
						strings.addAll(dialog.getOccupants());
						for (String uid : strings) {
							if (uid.equals(IMManager.getCurrentUserSp().getId())) {
								strings.remove(uid);
								// Leaving right after the removal ends the for-each over the
								// changed list, which would otherwise throw
								// ConcurrentModificationException. Only the first matching id is
								// removed.
								break;
							}
						}
						qbMessage.setRecipientIds(strings);
					}
				}

				// The notification, ringtone and list update run only when saveMessage returns
				// true.
				if (MessageDbManager.getInstance(activity).saveMessage(qbMessage, MainActivity.chattingDialog)) {
					Log.d("------Ntf:message", qbMessage.toString());
					Log.d(MainActivity.TAG, "messageListener Type = " + "message");
					// A system notification is shown only while the app is not active, and never
					// for videochat messages.
					if (!App.isActive && !messageType.equals("videochat")) {
						activity.showMessageNotification(qbMessage);
					}
					// The ringtone plays only on devices whose manufacturer is not huawei, for
					// dialogs already in the local DB, when the dialog is not muted and a player
					// exists.
					if (!Build.MANUFACTURER.toLowerCase().equals("huawei")) {
						if (activity.dialogDbManager.getDialogById(dialogId) != null) {
							if (!activity.dialogDbManager.getDialogById(dialogId).isMute()) {
								if (activity.ringtonePlayer != null)
									activity.ringtonePlayer.play(false);
							}
						}
					}
					activity.dialogsFragment.updateDialogMessage(senderId, messageType, qbMessage, dialogId);
				}

			}
		} else {
			if (messageType.equals("message:read")) {
				Log.d("MainActivity", "------------message:read");
				JSONObject data = msgContent.optJSONObject("msgData");
				String readerId = data.optString("user_id");
				String readDialogId = data.optString("dialog_id");
				// Marks the messages of dialog_id as read by user_id.
				MessageDbManager.getInstance(activity).updateMessageReadIds(readDialogId, readerId);                                // 消息已读
			} else if (messageType.equals("disconnect")) {
				final JSONObject msgData = msgContent.optJSONObject("msgData");
				// The toast is posted to the UI thread, while logout runs at once on the calling
				// thread.
				activity.runOnUiThread(new MainActivityMessageListenerLogoutRunnable(msgData));
				UserManager.logout(activity, MainActivity.TAG + "--3");
			} else if (messageType.equals("Ntf:friend")) {// 好友请求
				QBFriendsRequest.FriendRequestDatasBean requestDatas = WeMeetingContactsManager
						.getInstance()
						.buildRequestDataFromJSONObject(msgContent);
				// validate is an incoming friend request. The applicant id is taken from the
				// applicant user when present, and the current user becomes the target.
				if (requestDatas.getOpration().equals("validate")) {
					Log.d("Ntf:friend", "validate");
					if (requestDatas.getApplicantUserX() != null) {
						requestDatas.setApplicantUserId(requestDatas.getApplicantUserX().getId());
					}
					requestDatas.setUserId(IMManager.getCurrentUser().getId());
					requestDatas.setUserX(IMManager.getCurrentUser());

					// Kept on the activity so the UI-thread runnable can read it. When
					// needToShowRedPoint passes, that runnable saves the request and updates the
					// badge; otherwise the request is saved here with no badge.
					activity.newRequest = requestDatas;

					/**
					 * 本地数据库
					 */
					if (activity.friendsRequestDbManager
							.needToShowRedPoint(requestDatas, 1296000000L)) {
						NewRequestNumUtil.setNewRequestBean(activity.newRequest);
						activity.runOnUiThread(new MainActivityMessageListenerNewRequestRunnable(activity));
					} else {
						activity.friendsRequestDbManager.saveRequsest(requestDatas);
					}

					activity.usersDbManager.saveUser(requestDatas.getApplicantUserX());
					// The applicant is stored locally and marked WAITING whichever path was taken
					// above.
					activity.usersDbManager.updateUserStatus(requestDatas.getApplicantUserId(), QBUserType.WAITING);
				} else if (requestDatas.getOpration().equals("consent")) {
					Log.d("Ntf:friend", "consent");
					// add to contacts
					requestDatas.setApplicantUserX(IMManager.getCurrentUser());
					requestDatas.setApplicantUserId(IMManager.getCurrentUser()
							.getId());
					requestDatas.setUserId(requestDatas.getUserX().getId());

					activity.friendsRequestDbManager
							.receiveAccept(requestDatas);
					activity.usersDbManager.updateUserStatus(requestDatas.getUserX().getId(), QBUserType.FRIEND);
					LocalContactsDbManager.getInstance(activity.getApplicationContext()).updateUserStatus(requestDatas.getUserX().getId(), QBUserType.FRIEND.getCode());
					activity.opponentsFragment.buildUsersList();
				} else if (requestDatas.getOpration().equals("Recommendation")) {

					// A recommendation is always saved and badged, with no needToShowRedPoint
					// check. The recommended user is stored from userX.
					Log.d("Ntf:friend", "Recommendation");

					// 保存User
					requestDatas
							.setApplicantUserX(IMManager.getCurrentUser());
					requestDatas.setApplicantUserId(IMManager.getCurrentUser()
							.getId());
					requestDatas.setUserId(requestDatas.getUserX().getId());

					activity.friendsRequestDbManager.saveRecommend(requestDatas);
					activity.usersDbManager.saveUser(requestDatas.getUserX());

					activity.newRequest = requestDatas;
					NewRequestNumUtil.setNewRequestBean(activity.newRequest);

					activity.runOnUiThread(new MainActivityMessageListenerRecommendRunnable(activity));
				}
			} else if (messageType.equals("Ntf:Dialog")) {
				// A dialog not yet in the local DB goes to mainHandler as what=1, with the
				// targetDialog and msgContent keys that MainActivityUpdateDialogHandler reads. A
				// known dialog is processed at once, with its sender.
				if (activity.dialogDbManager.getDialogById(dialogId) == null) {
					Message message = activity.mainHandler.obtainMessage();
					message.what = 1;
					Bundle bl = new Bundle();
					bl.putString("targetDialog", dialogId);
					bl.putString("msgContent", msgContent.toString());
					message.setData(bl);
					activity.mainHandler.sendMessage(message);
				} else {
					activity.processNtfDialog(senderId, dialogId, msgContent);
				}

			} else {
				//过滤异常信息
				if (TextUtils.isEmpty(senderId) || senderId.equals("system") || senderId.equals("null") || senderId.equals("kurento") || messageType.equals("signaling")) {
					// Drops messages with no sender, the literal senders system, null or kurento,
					// and any signaling type.
					return;
				}

				QBChatMessage customMessage = new QBChatMessage();
				// A missing serverTime gives a send date of 0, since optLong falls back to 0.
				customMessage.setDateSent(msgContent.optLong("serverTime"));
				customMessage.setSenderId(senderId);
				customMessage.setType(1);
				customMessage
						.setBody(activity.getResources().getString(R.string.unknown_message));
				customMessage.setDialogId(dialogId);
				// The id comes from msgData._id only when both exist; otherwise the placeholder is
				// saved without an id.
				if (msgContent.has("msgData")) {
					if (msgContent.optJSONObject("msgData").has("_id")) {
						customMessage.setId(msgContent.optJSONObject("msgData")
								.optString("_id"));
					}

				}
				// Same follow-up as the chat-content branch, applied to the placeholder message.
				if (MessageDbManager.getInstance(activity).saveMessage(
						customMessage, MainActivity.chattingDialog)) {
					Log.d(MainActivity.TAG, "messageListener Type = " + "message");
					if (!App.isActive && !messageType.equals("videochat")) {
						activity.showMessageNotification(customMessage);
					}
					if (!Build.MANUFACTURER.toLowerCase().equals("huawei")) {
						if (activity.dialogDbManager.getDialogById(dialogId) != null) {
							if (!activity.dialogDbManager.getDialogById(dialogId).isMute()) {
								if (activity.ringtonePlayer != null)
									activity.ringtonePlayer.play(false);
							}
						}
					}
					activity.dialogsFragment.updateDialogMessage(senderId, messageType, customMessage, dialogId);
				}
			}

		}
	}
}
