package com.jalbenia.im.wemeeting.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.dialog.model.QBDialogType;

import org.json.JSONObject;

/**
 * Handles several app broadcasts by action. A switch on a String throws NullPointerException for a
 * null action.
 */
class ChatActivityBroadcastReceiver extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivityBroadcastReceiver(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            default:
                break;
            case "change_message_state":
                String oldId = intent.getStringExtra("oldId");
                String newId = intent.getStringExtra("newId");
                JSONObject error = (JSONObject) intent.getSerializableExtra("result");
                // A state change is applied only when the message is found in the database and
                // belongs to the dialog that is open.
                if (oldId != null) {
                    final QBChatMessage chatMessage = activity.messageDbManager.getMessageByMessageId(oldId);
                    if (chatMessage != null) {
                        if (chatMessage.getDialogId().equals(activity.qbDialog.getDialogId())) {
                            activity.needToRefresh = true;

                            // The first event for an ID only records the ID. Later events first
                            // remove the stale copy from messageData, so showMessage does not list
                            // the message twice.
                            if (activity.sendMsgIds.contains(oldId)) {
                                for (QBChatMessage message : activity.messageData) {
                                    if (message.getId().equals(chatMessage.getId())) {
                                        Log.e("onsending---", "删除一次");
                                        // Removing during the for-each is followed at once by
                                        // break, which avoids ConcurrentModificationException.
                                        activity.messageData.remove(message);
                                        break;
                                    }
                                }
                                // If the current user is no longer an occupant, the message is
                                // marked FAILURE and saved before it is shown.
                                if (!activity.qbDialog.getOccupants().contains(IMManager.getCurrentUser().getId())) {
                                    chatMessage.setSendState(QBMessageState.FAILURE);
                                    MessageDbManager.getInstance(activity).updateMessageSendStatus(oldId, chatMessage);
                                }

                                activity.showMessage(false, chatMessage);
                            } else {
                                activity.sendMsgIds.add(oldId);
                                if(!activity.qbDialog.getOccupants().contains(IMManager.getCurrentUser().getId())) {
                                    Log.e("change_message_state---", "SENDING==" + "FAILURE" + oldId);
                                    chatMessage.setSendState(QBMessageState.FAILURE);
                                    MessageDbManager.getInstance(activity).updateMessageSendStatus(oldId, chatMessage);
                                }
                                Log.e("change_message_state---", "SENDING==" + oldId);
                                activity.showMessage(false, chatMessage);
                            }
                            activity.needToRefresh = true;
                            activity.chatAdapter.notifyDataSetChanged();
                            activity.scrollMessageListDown();
                        }
                    } else if (newId != null) {
                        activity.runOnUiThread(new MessageIdChangeTask(this, oldId, newId));

                    }
                } else if (error != null) {
                    // With no oldId, only the nested "error" object is passed on to the UI-thread
                    // handler.
                    JSONObject errorObject = error.optJSONObject("error");
                    activity.runOnUiThread(new ChatActivityMessageStateErrorRunnable(this, errorObject));
                }
                break;
            case "com.jalbenia.action.changeNum":
                // getInt falls back to 0 when "message_num" is absent.
                int msgNum = intent.getExtras().getInt("message_num", 0);
                activity.setMessageNum(msgNum);
                break;
            case "com.jalbenia.action.telephoneOffHook":
                activity.loadChatHistory();
                break;
            case "com.jalbenia.action.receiveSessionInfo":
                Log.w(ChatActivity.TAG, "Receiver receiveSessionInfo");
                String dialogId = intent.getExtras().getString("String");
                // Meeting info is handled only for the open dialog, and only when that dialog is a
                // group.
                if ((activity.qbDialog.getDialogId().equals(dialogId)) && ((activity.qbDialog.getType().equals(QBDialogType.GROUP)))) {
                    Log.w(ChatActivity.TAG, "Receiver receiveSessionInfo dialogId = " + dialogId);
                    activity.handleMeetingInfo();
                }
                break;
        }
    }
}
