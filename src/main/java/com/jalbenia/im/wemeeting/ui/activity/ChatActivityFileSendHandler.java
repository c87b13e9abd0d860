/*
 * Turns Handler messages into file sends for the open chat, and each case does its work in a
 * Runnable posted to the UI thread. The message comes from the "fileMessage" bundle entry. A new
 * send goes through IMManager.sendNewFileMessage with two callback objects: one reports upload
 * progress to ObserverManager, and one updates the message object, MessageDbManager, the
 * "change_message_state" broadcast and the chat adapter. Much state is shared with ChatActivity
 * through package-private fields: qbDialog, cachePath, chatAdapter, messageData, sendMsgIds and
 * needToRefresh.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.callbacks.QBFileEntityCallback;
import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;

import internet.exception.QBResponseException;

import org.json.JSONObject;

/**
 * what 0 uploads and sends a new file message, and what 1 resends an existing one. Other values
 * are ignored. The lock covers only dispatch, not the work posted to the UI thread.
 */
class ChatActivityFileSendHandler extends Handler {
    /**
     * Every callback reaches the dialog, adapter, database managers and message list through this
     * reference.
     */
    final ChatActivity activity;

    ChatActivityFileSendHandler(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    /**
     * Each case only posts a Runnable to the UI thread. The message's bundle is read inside that
     * Runnable, not at dispatch time.
     */
    public synchronized void handleMessage(final Message message) {
        switch (message.what) {
            default:
                return;
            // Java matches cases by value, so placing default first does not change which branch
            // runs.
            case 0:
                // Upload a new file message
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A bundle without this key gives null, and the check below catches that.
                        final QBChatMessage fileMessage = (QBChatMessage) message.getData().getSerializable("fileMessage");
                        // A missing message or one without extra data is dropped without any
                        // feedback.
                        if (fileMessage != null && fileMessage.getExtra() != null) {
                            // The dialog ID comes from the open dialog, not from the message. The
                            // first callback receives upload events and the second receives send
                            // results.
                            IMManager.getInstance().sendNewFileMessage(fileMessage, activity.qbDialog.getDialogId(), activity.cachePath,
                                    new QBFileEntityCallback<Object>() {
                                        @Override
                                        public void onFileUploadProgress(int progress, String messageId) {
                                            // Progress 100 is not forwarded here. Observers get
                                            // 100 only from onSendSuccess, after the send is
                                            // confirmed.
                                            if (progress < 100) {
                                                // Example: progress 40 sets 40 on fileMessage and
                                                // notifies the observer for messageId with 40 and
                                                // false. Progress 100 skips both lines.
                                                fileMessage.setProgress(progress);
                                                ObserverManager.getInstance().notifyObserver(messageId, progress, false);
                                            }
                                        }

                                        // The small- and large-file upload callbacks below do
                                        // nothing. In this handler, message state changes only
                                        // through the MessageSendListener that follows.
                                        @Override
                                        public void onError(QBResponseException e, Bundle bundle) {
                                        }

                                        @Override
                                        public void onLargeFileRegistError(QBResponseException e, Bundle bundle) {
                                        }

                                        @Override
                                        public void onLargeFileRegistSuccess(Object result, Bundle bundle) {
                                        }

                                        @Override
                                        public void onLargeFileUploadError(QBResponseException e, Bundle bundle) {
                                        }

                                        @Override
                                        public void onLargeFileUploadSuccess(Object result, Bundle bundle) {
                                        }

                                        @Override
                                        public void onSmallFileError(QBResponseException e, Bundle bundle) {
                                        }

                                        @Override
                                        public void onSmallFileSuccess(Object result, Bundle bundle) {
                                        }
                                    },
                                    new MessageSendListener() {
                                        // sentMessage's own ID addresses the download-status row,
                                        // while oldId addresses the observer and the send-status
                                        // row.
                                        @Override
                                        public void onSendSuccess(final String oldId, String newId, final QBChatMessage sentMessage, String dialogId) {
                                            // The callback moves to the UI thread because it
                                            // updates the adapter.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The object and its database row are both marked as
                                                    // the user's own and downloaded (1), so the two stay
                                                    // in step.
                                                    sentMessage.setAboutMe(true);
                                                    sentMessage.setDownLoad(1);
                                                    activity.messageDbManager.updateFileDownloadStatus(sentMessage.getId(), true, 1, null);
                                                    Log.e("MessageSendListener", "文件发送成功一个！");
                                                    // Completion is keyed by oldId, the ID the message
                                                    // had before sending.
                                                    ObserverManager.getInstance().notifyObserver(oldId, 100, false);
                                                    // The status row is looked up by oldId.
                                                    MessageDbManager.getInstance(activity).updateMessageSendStatus(oldId, sentMessage);
                                                    // Sent only after both database rows are written, so
                                                    // the broadcast follows the saved state.
                                                    BroadcastManager.getInstance(activity).sendBroadcast("change_message_state");
                                                    activity.chatAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSending(String oldId, QBChatMessage sendingMessage, String dialogId) {
                                            // Adds the in-flight message to the activity's list
                                            // under oldId. Unlike onSendSuccess, this call is not
                                            // wrapped in runOnUiThread here.
                                            activity.onSendingAddNewMessage(sendingMessage, dialogId, oldId);
                                        }

                                        @Override
                                        public void onSendFailure(JSONObject error, QBChatMessage failedMessage, String dialogId) {
                                            // The activity gets the JSON error and the message as
                                            // they are. No local state is changed first.
                                            activity.onSendFailureNotify(error, failedMessage);
                                        }

                                        @Override
                                        public void onFileFailure(final QBChatMessage failedMessage, String dialogId) {
                                            Log.d("fileFailureMessage5", failedMessage.getId());
                                            // On file failure the state becomes FILEFAILURE.
                                            // Progress observers are told to stop, the row is
                                            // saved, and a broadcast is sent before the list
                                            // refreshes.
                                            failedMessage.setSendState(QBMessageState.FILEFAILURE);
                                            // Progress observers are addressed here by the failed
                                            // message's own ID, not by an oldId.
                                            ObserverManager.getInstance().notifyStopUploadObserver(failedMessage.getId());
                                            MessageDbManager.getInstance(activity).updateMessageSendStatus(failedMessage.getId(), failedMessage);
                                            BroadcastManager.getInstance(activity).sendBroadcast("change_message_state");
                                            // This refresh runs for every failure, even when the
                                            // message belongs to another dialog.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.chatAdapter.notifyDataSetChanged();
                                                    activity.scrollMessageListDown();
                                                }
                                            });
                                            // The list entry is replaced only when the failed
                                            // message belongs to the open dialog.
                                            if (failedMessage.getDialogId().equals(activity.qbDialog.getDialogId())) {
                                                // Posted after the refresh Runnable above, so on the
                                                // UI thread it runs after that refresh.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Same rule as the "change_message_state" receiver.
                                                        // The first failure records the ID, and later ones
                                                        // remove the stale copy before showMessage.
                                                        if (activity.sendMsgIds.contains(failedMessage.getId())) {
                                                            // Calling break right after remove ends the for-each
                                                            // before its iterator advances again. For example,
                                                            // with A, B, C in the list and B failed, B is
                                                            // removed and the loop exits.
                                                            for (QBChatMessage item : activity.messageData) {
                                                                if (item.getId().equals(failedMessage.getId())) {
                                                                    activity.messageData.remove(item);
                                                                    break;
                                                                }
                                                            }
                                                            // Not being an occupant keeps the message at
                                                            // FILEFAILURE in the database as well.
                                                            if (!activity.qbDialog.getOccupants().contains(IMManager.getCurrentUser().getId())) {
                                                                failedMessage.setSendState(QBMessageState.FILEFAILURE);
                                                                MessageDbManager.getInstance(activity).updateMessageSendStatus(failedMessage.getId(), failedMessage);
                                                            }
                                                            activity.showMessage(false, failedMessage);
                                                        } else {
                                                            activity.sendMsgIds.add(failedMessage.getId());
                                                            if (!activity.qbDialog.getOccupants().contains(IMManager.getCurrentUser().getId())) {
                                                                failedMessage.setSendState(QBMessageState.FILEFAILURE);
                                                                MessageDbManager.getInstance(activity).updateMessageSendStatus(failedMessage.getId(), failedMessage);
                                                            }
                                                            activity.showMessage(false, failedMessage);
                                                        }
                                                        // Set after the list entry is replaced. The redraw
                                                        // and scroll then run in the same Runnable.
                                                        activity.needToRefresh = true;
                                                        activity.chatAdapter.notifyDataSetChanged();
                                                        activity.scrollMessageListDown();
                                                    }
                                                });
                                            }
                                        }
                                    });
                        }
                    }
                });
                // Without this return the code would fall through into case 1 and also resend the
                // message.
                return;
            case 1:
                // Resend an existing file message
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Resending reuses the message from the "fileMessage" bundle entry.
                        QBChatMessage fileMessage = (QBChatMessage) message.getData().getSerializable("fileMessage");
                        // The message goes on without the null and extra-data checks of case 0,
                        // with false as the second argument.
                        activity.sendOldFileMessage(fileMessage, false);
                    }
                });
        }

    }
}
