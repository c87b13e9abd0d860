package com.jalbenia.im.chat;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.query.JsonQuery;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.result.Result;
import com.jalbenia.im.chat.callbacks.QBFileEntityCallback;
import com.jalbenia.im.chat.listeners.MessageListener;
import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.DownLoadFileEntity;
import com.jalbenia.im.chat.model.PostFileEntity;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBChatMessageDeserializer;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.chat.query.BulkDeleteFilesQuery;
import com.jalbenia.im.chat.query.DownloadFileQuery;
import com.jalbenia.im.chat.query.FindAllFilesQuery;
import com.jalbenia.im.chat.query.TransmitArticlesQuery;
import com.jalbenia.im.chat.utils.MongoDBObjectId;
import com.jalbenia.im.contacts.model.MessageRecords;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.users.model.QBUserFile;
import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;
import com.jalbenia.im.wemeeting.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * The app's entry to the chat: the current user, incoming messages, building and sending every kind
 * of message over the chat socket (QBChatService), history pages, recall and the file and article
 * requests of the IM API.
 * <p>
 * Senders take a MessageSendListener, which then does all the bookkeeping; with no listener the
 * message is kept in the local store as it goes and "change_message_state" is broadcast on each
 * change.
 */
public class IMManager {

    private static IMManager instance;
    private Context context;

    /**
     * Dialog requests still running; MainActivity hides its progress when the count drops to 0.
     */
    public int requestDialogsCount;

    public static synchronized IMManager getInstance() {
        if (instance == null) {
            instance = new IMManager();
        }
        return instance;
    }

    private IMManager() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The signed-in user as the chat session knows it.
     */
    public static QBUser getCurrentUser() {
        return ChatSession.getCurrentUser();
    }

    /**
     * The signed-in user as stored in the preferences.
     */
    public static QBUser getCurrentUserSp() {
        return SharedPreferencesUtil.getQbUser();
    }

    private static QBChatService chat() {
        return QBChatService.getInstance();
    }

    public void addMessageListener(MessageListener listener) {
        chat().addMessageListener(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        chat().removeMessageListener(listener);
    }

    // ---- building messages; each new message gets a local id until the server gives its own

    private static QBChatMessage withLocalId(QBChatMessage message) {
        if (message != null) {
            message.setId("wemeeting" + MongoDBObjectId.get().toString());
        }
        return message;
    }

    public QBChatMessage buildTextMessage(String dialogId, String text) {
        return withLocalId(chat().createTextMessage(dialogId, text));
    }

    public QBChatMessage buildVoiceMessage(File file, int seconds, String dialogId) {
        return withLocalId(chat().createVoiceMessage(dialogId, seconds, file));
    }

    public QBChatMessage buildImageMessage(File file, String dialogId) {
        return withLocalId(chat().createImageMessage(dialogId, file));
    }

    /**
     * @param durationMs the video's length in milliseconds
     */
    public QBChatMessage buildShortVideoMessage(File file, String imagePath, int durationMs, String dialogId) {
        return withLocalId(chat().createVideoMessage(dialogId, durationMs, imagePath, file));
    }

    /**
     * The address is the message text, the detailed address goes into the extra.
     */
    public QBChatMessage buildLocationMessage(String dialogId, String address, String addressDetail, double lat, double lng) {
        return withLocalId(chat().createLocationMessage(dialogId, address, addressDetail, lat, lng));
    }

    public QBChatMessage buildBusinessCardMessage(QBUser user, String dialogId) {
        return withLocalId(chat().createRecommendCardMessage(user, dialogId));
    }

    public QBChatMessage buildMergeMessage(String dialogId, String title, List<QBChatMessage> messages) {
        return withLocalId(chat().createCombineMessage(dialogId, title, messages));
    }

    public QBChatMessage buildNewFileMessage(String dialogId, List<String> occupants, String fileName, long size,
                                             String fileType, String filePath) {
        return withLocalId(chat().createFileMessage(dialogId, occupants, fileName, size, fileType, filePath));
    }

    // ---- sending

    public void sendTextMessage(QBChatMessage message, MessageSendListener listener) {
        chat().notifySendingAndSend(message, message.getDialogId(), listener != null ? listener : new StoreSendListener());
    }

    public void sendVoiceMessage(QBChatMessage message, File file, String dialogId, MessageSendListener listener) {
        chat().sendFileWithType("voice", message, dialogId, file, FileUtils.getTempPath(), listener != null ? listener : new StoreSendListener());
    }

    public void sendImageMessage(QBChatMessage message, File file, String dialogId, MessageSendListener listener) {
        chat().sendImageFile(message, dialogId, file, FileUtils.getTempPath(), listener != null ? listener : new StoreSendListener());
    }

    public void sendShortVideoMessage(QBChatMessage message, File file, String dialogId, MessageSendListener listener) {
        chat().sendVideoFile("VideoMsg", message, dialogId, file, FileUtils.getTempPath(), listener != null ? listener : new StoreSendListener());
    }

    public void sendMyLocationMessage(QBChatMessage message, String dialogId, MessageSendListener listener) {
        chat().sendLocationMessage(message, dialogId, listener != null ? listener : new StoreSendListener());
    }

    public void sendBusinessCard(QBChatMessage message, String dialogId, MessageSendListener listener) {
        chat().sendCardMessage(message, dialogId, listener != null ? listener : new StoreSendListener());
    }

    /**
     * Uploads the file of a file message (in chunks above 4 MiB, split into cachePath) and sends it; with a
     * null listener the outcome is only kept in the local store.
     */
    public void sendNewFileMessage(QBChatMessage message, String dialogId, String cachePath,
                                   QBFileEntityCallback<Object> fileCallback, MessageSendListener listener) {
        chat().sendFileAsync(message, dialogId, cachePath, fileCallback, listener != null ? listener : new StoreSendListener());
    }

    /**
     * Sends a copy of the message to the dialog as a new message of the current user (forwarding).
     */
    public void sendMessage(String dialogId, QBChatMessage message) {
        QBChatMessage outgoing = withLocalId(new QBChatMessage());
        outgoing.setDialogId(dialogId);
        outgoing.setType(message.getType());
        outgoing.setBody(message.getBody());
        outgoing.setLocalBody(message.getLocalBody());
        outgoing.setExtra(message.getExtra());
        outgoing.setDownLoad(message.getIsDownLoad());
        outgoing.setSenderId(getCurrentUser().getId());
        outgoing.setDateSent(System.currentTimeMillis());
        chat().notifySendingAndSend(outgoing, dialogId, new StoreSendListener());
    }

    /**
     * Sends an existing message again (a failed one, or one forwarded as it is); with a null listener
     * the outcome is only kept in the local store.
     */
    public void reSendmessage(QBChatMessage message, String dialogId, MessageSendListener listener) {
        chat().notifySendingAndSend(message, dialogId, listener != null ? listener : new StoreSendListener());
    }

    public void updateSendMessageState(Context context, QBChatMessage message, QBMessageState state) {
        message.setSendState(state);
        MessageDbManager.getInstance(context).updateMessageSendStatus(message.getId(), message);
    }

    /**
     * Stops the upload of a file message: no further chunk starts and the running requests are cancelled.
     */
    public void stopUploadTask(String messageId) {
        UploadTasksHodler.getInstance().setStopUpload(messageId);
        UploadTasksHodler.getInstance().cancelTask(messageId);
    }

    // ---- IM API requests

    /**
     * Recalls one of the user's messages; the server then tells the dialog's members (Ntf:Dialog
     * recallMessage).
     */
    public void revokeMessage(String messageId, QBEntityCallback callback) {
        new RevokeMessageQuery(messageId).performAsync(callback);
    }

    /**
     * One page of a dialog's history from the server, newest first.
     *
     * @param limit     page size
     * @param time      "0" all, "1" the last week, "3" the last month
     * @param lastMsgId the page ends before this message; empty for the newest page
     */
    public void updateMessages(String dialogId, String limit, String time, String lastMsgId,
                               QBEntityCallback<MessageRecords> callback) {
        new MessageHistoryQuery(dialogId, limit, time, lastMsgId).performAsync(callback);
    }

    /**
     * Asks the server for a file of a message (its reply code 200 allows the download).
     */
    public void downloadFile(String fileId, String senderId, QBEntityCallback<DownLoadFileEntity> callback) {
        new DownloadFileQuery(senderId, fileId).performAsync(callback);
    }

    /**
     * Deletes files from the user's cloud files.
     */
    public void deleteFile(List<String> fileIds, QBEntityCallback callback) {
        new BulkDeleteFilesQuery(fileIds).performAsync(callback);
    }

    /**
     * One page of a user's cloud files; -1 leaves the sort or the file type out.
     */
    public void getFileByPage(int sort, String userId, int fileType, int page, int size,
                              QBEntityCallback<List<QBUserFile>> callback) {
        new FindAllFilesQuery(sort, userId, fileType, page, size).performAsync(callback);
    }

    /**
     * Tells the server that an article link of a dialog was opened.
     */
    public void readArticle(String url, String dialogId, final QBEntityCallback<Void> callback) {
        new TransmitArticlesQuery(url, dialogId).performAsync(new QBEntityCallback<Object>() {
            @Override
            public void onSuccess(Object result, Bundle params) {
                callback.onSuccess(null, params);
            }

            @Override
            public void onError(QBResponseException e, Bundle params) {
                callback.onError(e, params);
            }
        });
    }

    /**
     * Uploads a new avatar image; the reply's data is its URL.
     */
    public void postAvatar(File file, String fileHash, QBEntityCallback<PostFileEntity> callback) {
        ChatFileUploader.uploadAvatar(file, fileHash, callback);
    }

    /**
     * Keeps a message in the local store while it is sent and tells the screens of each change.
     */
    private class StoreSendListener implements MessageSendListener {

        /**
         * The recipients are the dialog's members except the user; a file message concerns the user.
         */
        @Override
        public void onSending(String msgType, QBChatMessage message, String dialogId) {
            QBChatDialog dialog = QbDialogDbManager.getInstance(context).getDialogById(dialogId);
            if (dialog != null && dialogId.equals(message.getDialogId())) {
                ArrayList<String> recipients = new ArrayList<String>(dialog.getOccupants());
                recipients.remove(getCurrentUser().getId());
                message.setRecipientIds(recipients);
            }
            if (message.getType() == 4) {
                message.setAboutMe(true);
            }
            MessageDbManager.getInstance(context).saveMessage(message, dialog);
            MessageDbManager.getInstance(context).updateMessageSendStatus(message.getId(), message);
            BroadcastManager.getInstance(context).sendBroadcast("change_message_state");
        }

        /**
         * The stored row, found by the local id, takes the server's id and time.
         */
        @Override
        public void onSendSuccess(String oldId, String msgType, QBChatMessage message, String dialogId) {
            MessageDbManager.getInstance(context).updateMessageSendStatus(oldId, message);
            BroadcastManager.getInstance(context).sendBroadcast("change_message_state");
        }

        @Override
        public void onSendFailure(JSONObject error, QBChatMessage message, String dialogId) {
            MessageDbManager.getInstance(context).updateMessageSendStatus(message.getId(), message);
            BroadcastManager.getInstance(context).sendBroadcast("change_message_state");
        }

        @Override
        public void onFileFailure(QBChatMessage message, String dialogId) {
            message.setSendState(QBMessageState.FILEFAILURE);
            MessageDbManager.getInstance(context).updateMessageSendStatus(message.getId(), message);
            BroadcastManager.getInstance(context).sendBroadcast("change_message_state");
        }
    }

    /**
     * GET chat/message/findMessages: dialogId, limit, time, lastMsgId → MessageRecords, its messages
     * read like the socket's.
     */
    private static class MessageHistoryQuery extends JsonQuery {

        private final String dialogId;
        private final String limit;
        private final String time;
        private final String lastMsgId;

        MessageHistoryQuery(String dialogId, String limit, String time, String lastMsgId) {
            this.dialogId = dialogId;
            this.limit = limit;
            this.time = time;
            this.lastMsgId = lastMsgId;
            setParser(new QBJsonParser(this) {
                @Override
                public Object parseJsonResponse(RestResponse response, Result result) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(QBChatMessage.class, new QBChatMessageDeserializer());
                    return gsonBuilder.create().fromJson(response.getRawBody(), MessageRecords.class);
                }
            });
        }

        @Override
        protected String getUrl() {
            return buildQueryUrl("chat", "message", "findMessages");
        }

        @Override
        protected void setMethod(RestRequest request) {
            request.setMethod(RestMethod.GET);
        }

        @Override
        protected void setParams(RestRequest request) {
            Map params = request.getParameters();
            putValue(params, "dialogId", dialogId);
            putValue(params, "limit", limit);
            putValue(params, "time", time);
            putValue(params, "lastMsgId", lastMsgId);
        }
    }

    /**
     * POST chat/message/revokeMessage: messageId.
     */
    private static class RevokeMessageQuery extends JsonQuery {

        private final String messageId;

        RevokeMessageQuery(String messageId) {
            this.messageId = messageId;
        }

        @Override
        protected String getUrl() {
            return buildQueryUrl("chat", "message", "revokeMessage");
        }

        @Override
        protected void setMethod(RestRequest request) {
            request.setMethod(RestMethod.POST);
        }

        @Override
        protected void setParams(RestRequest request) {
            putValue(request.getParameters(), "messageId", messageId);
        }
    }
}
