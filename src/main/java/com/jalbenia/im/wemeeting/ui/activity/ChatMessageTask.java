/*
 * Applies one chat event to the open chat screen, and only when the event's dialog id matches the
 * dialog the activity shows. Read receipts merge the reader's id into outgoing messages.
 * Ntf:Dialog notices are rebuilt as a system message that then recalls a message, removes or adds
 * members, renames the dialog or records a nickname. Listed message types are stored, clear the
 * dialog's unread and @ counters and are shown. Any other event from a real sender becomes an
 * unknown-message placeholder. Each change is written to the message or dialog database and to the
 * activity's qbDialog, adapter list or messageData.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.helper.StringifyArrayList;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * One queued event; the constructor sets every field once and only run reads them.
 */
class ChatMessageTask implements Runnable {
    final ChatMessageListener listener;
    /**
     * Dialog id of the event; run does nothing when it is empty or differs from the activity's
     * qbDialog id.
     */
    final String targetDialog;
/**
 * Event name that picks the branch in run; an empty string is handled like an ordinary chat
 * message.
 */
final String msgType;
/**
 * Raw event JSON; its msgData object and serverTime are read, and the branches that call methods
 * on msgData need it to be present.
 */
final JSONObject msgContent;
/**
 * Parsed message that the ordinary-message branch stores and shows; the Ntf:Dialog and fallback
 * branches build their own message instead.
 */
final QBChatMessage message;
/**
 * Sender id from the callback; only the fallback branch reads it, as the sender of the
 * placeholder.
 */
final String who;

    ChatMessageTask(ChatMessageListener chatMessageListener, String dialogUID, String eventName, JSONObject chatContent, QBChatMessage receivedChatMessage, final String fromWho) {
        listener = chatMessageListener;
        targetDialog = dialogUID;
msgType = eventName;
msgContent = chatContent;
message = receivedChatMessage;
who = fromWho;
    }

    /**
     * Runs on the UI thread, and each event takes exactly one branch chosen by msgType.
     */
    @Override
    public void run() {
        // An event without a dialog id falls through every branch and changes nothing.
        if (!TextUtils.isEmpty(targetDialog)) {
            // Events for another dialog return here without touching the databases or the list.
            if (!targetDialog.equals(listener.chatActivity.qbDialog.getDialogId())) {
                return;
            }
            // Read receipt: the reader's id is written to the database first, then merged into the
            // messages on screen.
            if (msgType.equals("message:read")) {
                JSONObject msgData = msgContent.optJSONObject("msgData");
                String fromId = msgData.optString("user_id");
                String dialogID = msgData.optString("dialog_id");
                listener.chatActivity.messageDbManager.updateMessageReadIds(dialogID, fromId);
                // The adapter entries are copied, updated, and then written back into the same
                // adapter list before the adapter is notified.
                List<QBChatMessage> messageList = new ArrayList<QBChatMessage>();
                messageList.addAll(listener.chatActivity.chatAdapter.getList());
                for (QBChatMessage qbChatMessage : messageList) {
                    // Only messages for which isIncoming and isRead both return false get the
                    // reader added.
                    if (!listener.chatActivity.isIncoming(qbChatMessage) && !listener.chatActivity.isRead(qbChatMessage)) {
                        // Passing through a set drops duplicates: with readIds [u1] and reader u1
                        // the list stays [u1], and with reader u2 it holds u1 and u2 in set order.
                        Set<String> readIds = new HashSet<>();
                        readIds.addAll(qbChatMessage.getReadIds());
                        readIds.add(fromId);
                        // The list returned by getReadIds is cleared and refilled in place, so the
                        // message object itself carries the new ids.
                        qbChatMessage.getReadIds().clear();
                        qbChatMessage.getReadIds().addAll(readIds);
                    }
                }
                Log.d("-----message:read", "------------message:read");
                listener.chatActivity.chatAdapter.getList().clear();
                listener.chatActivity.chatAdapter.getList().addAll(messageList);
                listener.chatActivity.chatAdapter.notifyDataSetChanged();
            } else if (msgType.equals("Ntf:Dialog")) {
                // Builds a dialog notice: its text, id and operation come from msgData, and its
                // time and sender come from the top level of the event.
                JSONObject msgData = msgContent.optJSONObject("msgData");
                long serverTime = msgContent.optLong("serverTime");
                String senderId = msgContent.optString("senderEasyrtcid");
                String msgContentType = msgData.optString("operation");
                String msgBody = msgData.optString("message");
                String messageId = msgData.optString("_id");
                Log.d("------Ntf:Dialog", "have system message");
                // A notice with empty message text is ignored, whatever its operation.
                if (!TextUtils.isEmpty(msgBody)) {
                    // This local message shadows the field of the same name, so every case below
                    // saves and shows this notice, not the received message.
                    final QBChatMessage message = new QBChatMessage();
                    message.setId(messageId);
                    message.setBody(msgBody);
                    message.setSenderId(senderId);
                    message.setDialogId(targetDialog);
                    message.setDateSent(serverTime);
                    Log.d("------Ntf:Dialog", message.toString());
                    // Operations not listed here, and deleteDialog, only build the notice and
                    // neither save nor show it.
                    switch (msgContentType) {
                        //删除消息
                        case "recallMessage":
                            String msgId = msgData.optString("data");//被删除的msgid
                            String msgDelOperatorId = msgData.optString("operatorUserId");

                            Log.d("文本消息撤回", "-------" + msgId + "---" + msgDelOperatorId);
                            if (msgData.has("extra")) {
                                JSONObject extra = msgData.optJSONObject("extra");
                                if (extra.has("sendDate")) {
                                    long sendDate = extra.optLong("sendDate");
                                }
                            }

                            // If the recalled message is still unread, the unread count of the
                            // dialog named by msgData's dialogID goes down.
                            if (MessageDbManager.getInstance(listener.chatActivity).isMessageUnRead(msgId)) {
                                listener.chatActivity.dialogDbManager.minusUnreadCount(msgData.optString("dialogID"));
                            }
                            // The stored dialog and the recalled message are read before anything
                            // is deleted, because the @ checks below need the original message.
                            QBChatDialog dialogTemp = listener.chatActivity.dialogDbManager.getDialogById(msgData.optString("dialogID"));
                            QBChatMessage chatMessage = listener.chatActivity.messageDbManager.getMessageByMessageId(msgId);
                            if (chatMessage != null) {
                                if (chatMessage.getExtra() != null) {
                                    // Each entry in the recalled message's @ list that equals the
                                    // current user's id lowers the dialog's @ count by one, and
                                    // only while that count is above zero.
                                    if (chatMessage.getExtra().getAtList() != null && chatMessage.getExtra().getAtList().size() > 0) {
                                        for (String atName : chatMessage.getExtra().getAtList()) {
                                            if (atName.equals(IMManager.getCurrentUser().getId())) {
                                                if (dialogTemp != null && dialogTemp.isHasAt() > 0) {
                                                    listener.chatActivity.dialogDbManager.updateDialogHasAt(msgData.optString("dialogID"), dialogTemp.isHasAt() - 1);
                                                }
                                            }
                                        }

                                    }
                                }

                                if (dialogTemp != null) {
                                    String ownerId = dialogTemp.getUserId();
                                    // A recalled message sent by the dialog's userId whose body
                                    // contains the literal @ text lowers the @ count once more,
                                    // unless the current user sent it.
                                    if (chatMessage.getBody().contains("@全体成员") && chatMessage.getSenderId().equals(ownerId)) {
                                        if (!chatMessage.getSenderId().equals(IMManager.getCurrentUser().getId())) {
                                            if (dialogTemp.isHasAt() > 0) {
                                                listener.chatActivity.dialogDbManager.updateDialogHasAt(msgData.optString("dialogID"), dialogTemp.isHasAt() - 1);
                                            }
                                        }
                                    }
                                }
                                Log.d("文本消息撤回", "-------" + msgDelOperatorId + "---" + chatMessage.getSenderId());
                                // When a type 1 message is recalled by its own sender and that
                                // sender is the current user, its body is kept on the notice as
                                // localBody before the stored copy is deleted; any other recall
                                // only deletes the stored copy.
                                if (chatMessage.getType() == 1 && msgDelOperatorId != null && msgDelOperatorId.equals(IMManager.getCurrentUserSp().getId())
                                        && chatMessage.getSenderId().equals(IMManager.getCurrentUserSp().getId())) {
                                    Log.d("文本消息撤回", "-------重新编辑");
                                    message.setLocalBody(chatMessage.getBody());
                                    listener.chatActivity.messageDbManager.deleteMessageByMessageId(msgId);
                                    // After 1000 * 60 * 2 = 120000 ms, two minutes,
                                    // ChatActivityRecallReEditExpireTask runs once with the
                                    // notice's id; the finally cancels the Timer so its background
                                    // thread ends even if the task throws.
                                    final Timer timer = new Timer();
                                    final TimerTask clearTask = new ChatActivityRecallReEditExpireTask(listener.chatActivity, message.getId());
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            try {
                                                clearTask.run();
                                            } finally {
                                                timer.cancel();
                                            }
                                        }
                                    }, 1000 * 60 * 2);
                                } else {
                                    listener.chatActivity.messageDbManager.deleteMessageByMessageId(msgId);
                                }
                            } else {
                                // When the recalled message is not stored, only the unread check
                                // above has run, and the notice is still saved and shown below.
                                Log.d("文本消息撤回", "-------" + msgDelOperatorId + "---" + "消息已被删除");
                            }
                            // The notice is stored whether or not the recalled message was found.
                            listener.chatActivity.messageDbManager.saveMessage(message, MainActivity.chattingDialog);
                            // Only the first adapter entry whose id equals the recalled id is
                            // removed from the copy, and the copy then replaces the adapter's
                            // contents.
                            List<QBChatMessage> messageList1 = new ArrayList<QBChatMessage>();
                            messageList1.addAll(listener.chatActivity.chatAdapter.getList());
                            Iterator<QBChatMessage> messageTemp = messageList1.iterator();
                            while (messageTemp.hasNext()) {
                                QBChatMessage msg1 = messageTemp.next();
                                if (msgId.equals(msg1.getId())) {
                                    messageTemp.remove();
                                    break;
                                }
                            }
                            listener.chatActivity.chatAdapter.getList().clear();
                            listener.chatActivity.chatAdapter.getList().addAll(messageList1);
                            // The notice is shown only if messageData does not already contain it,
                            // a test that relies on QBChatMessage's equals.
                            if (!listener.chatActivity.messageData.contains(message)) {
                                listener.chatActivity.showMessage(true, message);
                            }
                            break;
                        case "deleteDialog": {
                            break;
                        }
                        case "pullUser":
                            // data holds the comma-separated ids of the removed users, for example
                            // "u2,u3".
                            String data = msgData.optString("data");
                            String[] ids = data.split(",");
                            // When exactly one id is removed, that id is the stored user's own,
                            // and the same user performed the removal, the case ends without
                            // saving or showing the notice.
                            if (ids.length == 1 && ids[0].equals(SharedPreferencesUtil.getQbUser().getId()) &&
                                    msgData.optString("operatorUserId").equals(SharedPreferencesUtil.getQbUser().getId())) {
                                break;
                            }
                            // The scan over all stored dialogs only confirms that targetDialog is
                            // among them; if it is not stored, nothing is changed or shown.
                            List<QBChatDialog> chatDialogsTemp = listener.chatActivity.dialogDbManager.getAllDialogs();
                            temp:
                            for (QBChatDialog qbChatDialog : chatDialogsTemp) {
                                if (!targetDialog.equals(qbChatDialog.getDialogId())) {
                                } else {
                                    // Removes the ids from the stored occupants: with occupants
                                    // u1,u2,u3 and data "u2,u3" only u1 remains, and that list
                                    // goes to both the in-memory qbDialog and the database.
                                    QBChatDialog deletedDialog = listener.chatActivity.dialogDbManager.getDialogById(targetDialog);
                                    StringifyArrayList<String> remainingOccupants = deletedDialog.getOccupantsIds();
                                    remainingOccupants.removeAll(Arrays.asList(ids));
                                    listener.chatActivity.qbDialog.setOccupantsIds(remainingOccupants);
                                    listener.chatActivity.dialogDbManager.updateDialogOccupantsIds(targetDialog, remainingOccupants.getItemsAsString());
                                    listener.chatActivity.messageDbManager.saveMessage(message, MainActivity.chattingDialog);
                                    if (!listener.chatActivity.messageData.contains(message)) {
                                        listener.chatActivity.showMessage(true, message);
                                    }
                                    //我被踢
                                    for (int i = 0, length = ids.length; i < length; i++) {
                                        if (ids[i].equals(IMManager.getCurrentUser().getId())) {
                                            //移除右上角用户图像
                                            listener.chatActivity.hideRightImage();
                                        }
                                    }
                                    // Stops the dialog scan once the target has been handled.
                                    break temp;

                                }
                            }
                            break;
                        case "pushUser":
                            // data lists the added users' ids; with no ids the whole task ends
                            // here without saving the notice.
                            String dataPush = msgData.optString("data");
                            if (TextUtils.isEmpty(dataPush)) {
                                return;
                            }
                            String[] idsPush = dataPush.split(",");
                            StringifyArrayList<String> storedOccupants = new StringifyArrayList<>();
                            QBChatDialog updatedDialog = null;
                            // If targetDialog is not stored, the occupants start empty and end up
                            // as just the added ids.
                            if (listener.chatActivity.dialogDbManager.getDialogById(targetDialog) != null) {
                                updatedDialog = listener.chatActivity.dialogDbManager.getDialogById(targetDialog);
                                storedOccupants = updatedDialog.getOccupantsIds();
                            }
                            // The union goes through a HashSet, so duplicates collapse and order
                            // is lost: stored u1,u2 plus "u2,u3" gives u1, u2 and u3 in set order.
                            Set<String> mergedOccupantIds = new HashSet<>();
                            mergedOccupantIds.addAll(Arrays.asList(idsPush));
                            mergedOccupantIds.addAll(storedOccupants);
                            StringifyArrayList<String> newOccupants = new StringifyArrayList<>();
                            Iterator<String> iter = mergedOccupantIds.iterator();
                            while (iter.hasNext()) {
                                newOccupants.add(iter.next());
                            }
                            // The merged list replaces the occupants in memory and in the database
                            // before the notice is stored and shown.
                            listener.chatActivity.qbDialog.setOccupantsIds(newOccupants);
                            listener.chatActivity.dialogDbManager.updateDialogOccupantsIds(targetDialog, newOccupants.getItemsAsString());
                            listener.chatActivity.messageDbManager.saveMessage(message, MainActivity.chattingDialog);
                            if (!listener.chatActivity.messageData.contains(message)) {
                                listener.chatActivity.showMessage(true, message);
                            }
                            //被拉群
                            for (int i = 0, length = idsPush.length; i < length; i++) {
                                // Each added id equal to the current user's id also triggers
                                // getDialogInfo, once per matching entry.
                                if (idsPush[i].equals(IMManager.getCurrentUser().getId())) {
                                    //添加群聊显示右上角用户图像
                                    listener.chatActivity.showRightImage();
                                    listener.chatActivity.getDialogInfo();
                                }
                            }
                            break;
                        case "updateDialogName": {
                            // The notice is saved and shown before the rename, and the new name
                            // then goes to qbDialog, the title and the database.
                            listener.chatActivity.messageDbManager.saveMessage(message, MainActivity.chattingDialog);
                            if (!listener.chatActivity.messageData.contains(message)) {
                                listener.chatActivity.showMessage(true, message);
                            }
                            String newDialogName = msgData.optString("data");
                            listener.chatActivity.qbDialog.setName(newDialogName);
                            listener.chatActivity.setChatTitle(newDialogName);
                            listener.chatActivity.dialogDbManager.updateDialogName(targetDialog, newDialogName);
                            break;
                        }
                        case "updateNickName":
                            // The nickname in data is stored under this dialog and the
                            // operatorUserId before the notice is saved and shown.
                            String nickName = msgData.optString("data");
                            String operId = msgData.optString("operatorUserId");
                            NickNameDbHelper.getInstance(listener.chatActivity).insertNickName(targetDialog, operId, nickName);
                            listener.chatActivity.messageDbManager.saveMessage(message, MainActivity.chattingDialog);
                            Log.d("systemMessage666", message.toString());
                            if (!listener.chatActivity.messageData.contains(message)) {
                                listener.chatActivity.showMessage(true, message);
                            }
                            break;
                    }
                }

            } else if (msgType.equals("Ntf:SystemMessage:Friend_WelcomeSpeech") || msgType.equals("message") || msgType.equals("voice")
                    || msgType.equals("image") || msgType.equals("VideoMsg") || msgType.equals("LBSMsg") || msgType.equals("") || msgType.equals("PCardMsg")
                    || msgType.equals("file") || msgType.equals("videochat") || msgType.equals("article") || msgType.equals("combineMsg")) {
                // A videochat message whose text equals either literal below removes this dialog's
                // RTC session, hides the meeting layout and closes its popup window if it is
                // showing.
                if(msgType.equals("videochat")){
                    JSONObject msgData = msgContent.optJSONObject("msgData");
                    if(msgData.optString("message").equals("视频会议结束") || msgData.optString("message").equals("电话会议结束")){
                        //视频结束移除会话
                        Log.e("layoutMeetingInfo","结束消失保障");
                        WeMeetingRTCManager.getInstance().removeSessionByDialogId(targetDialog);
                        listener.chatActivity.layoutMeetingInfo.setVisibility(View.GONE);
                        if(listener.chatActivity.windowMeetingInfo != null && listener.chatActivity.windowMeetingInfo .isShowing()){
                            listener.chatActivity.windowMeetingInfo.dismiss();
                        }
                    }
                }
                if (msgType.equals("file")) {
                    // In a private dialog, a file message is flagged with setAboutMe(true) before
                    // it is saved.
                    if (listener.chatActivity.qbDialog.getType().equals(QBDialogType.PRIVATE)) {
                        message.setAboutMe(true);
                    }
                }
                Log.d("------Ntf:message111", message.toString());
                // For the current user's own message, the recipients are the dialog's occupants
                // minus the user's id.
                if (message.getSenderId().equals(IMManager.getCurrentUser().getId())) {
                    ArrayList<String> recipients = new ArrayList<>();
                    recipients.addAll(listener.chatActivity.qbDialog.getOccupants());
                    // Calling remove on the list while iterating works only because the loop
                    // breaks right away, before the iterator's next step would throw
                    // ConcurrentModificationException, so only the first matching id is removed.
                    Iterator<String> recipientsIter = recipients.iterator();
                    while (recipientsIter.hasNext()) {
                        String user = recipientsIter.next();
                        if (user.equals(IMManager.getCurrentUserSp().getId())) {
                            recipients.remove(user);
                            break;
                        }
                    }
                    message.setRecipientIds(recipients);
                } else {
                    // For a message from someone else, the in-memory unread count is zeroed; the
                    // database count is zeroed for both cases below.
                    listener.chatActivity.qbDialog.setUnreadMessageCount(0);
                }
                synchronized (this) {
                    // Saves the message, then zeroes the unread and @ counters in memory and in
                    // the database under message.getDialogId().
                    MessageDbManager.getInstance(listener.chatActivity).saveMessage(message, MainActivity.chattingDialog);
                    listener.chatActivity.qbDialog.setHasAt(0);
                    listener.chatActivity.dialogDbManager.updateDialogUnreadCount(message.getDialogId(), 0);
                    listener.chatActivity.dialogDbManager.updateDialogHasAt(message.getDialogId(), 0);
                    if (!listener.chatActivity.messageData.contains(message)) {
                        Log.d("------Ntf:message112", message.toString());
                        // The copy read back from the database by id is shown, not the parsed
                        // message, so this lookup depends on the save above.
                        listener.chatActivity.showMessage(true, listener.chatActivity.messageDbManager.getMessageByMessageId(message.getId()));
                    }
                }

            } else {
                // An unknown event type is dropped when the sender is empty, "system", the
                // literal "null" or "kurento", and so are call signals.
                if (TextUtils.isEmpty(who) || who.equals("system") || who.equals("null") || who.equals("kurento") || msgType.equals("signaling")) {
                    return;
                }
                // The placeholder is a type 1 message with the unknown-message text from
                // resources, sent by who and dated by the event's serverTime.
                final QBChatMessage message = new QBChatMessage();
                message.setDateSent(msgContent.optLong("serverTime"));
                message.setSenderId(who);
                message.setType(1);
                message.setBody(listener.chatActivity.getResources().getString(R.string.unknown_message));
                message.setDialogId(targetDialog);
                // The id comes from msgData._id when present; otherwise it stays as the
                // QBChatMessage constructor left it.
                if (msgContent.has("msgData") && msgContent.optJSONObject("msgData").has("_id")) {
                    message.setId(msgContent.optJSONObject("msgData").optString("_id"));
                }
                MessageDbManager.getInstance(listener.chatActivity).saveMessage(message, MainActivity.chattingDialog);
                // The unread count is zeroed in memory and in the database, but the @ count only
                // in memory.
                listener.chatActivity.qbDialog.setUnreadMessageCount(0);
                listener.chatActivity.qbDialog.setHasAt(0);
                listener.chatActivity.dialogDbManager.updateDialogUnreadCount(message.getDialogId(), 0);
                if (!listener.chatActivity.messageData.contains(message)) {
                    listener.chatActivity.showMessage(true, message);
                }

            }
        }
    }
}
