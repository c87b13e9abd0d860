/*
 * Runs the app's chat client as one lazily created object over a Socket.IO connection. connect
 * builds the socket and binds handlers that pass connection changes to SocketConnectionListeners,
 * authenticate after connecting, and hand each incoming batch to a worker thread that dispatches
 * every entry to the MessageListeners. The create methods build QBChatMessage objects. The send
 * methods mark a message SENDING, queue its id in pendingMessageIds and pass it to sendMessage,
 * which emits JSON, retries after error acks and reports the outcome to a MessageSendListener.
 * Media goes through ChatFileUploader first, whole or as chunks split into a cache directory, and
 * the returned resource URL becomes the message body. disconnect clears the socket, so the next
 * connect builds a fresh one.
 */
package com.jalbenia.im.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.chat.callbacks.QBFileEntityCallback;
import com.jalbenia.im.chat.listeners.MessageListener;
import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.dialog.listeners.SocketConnectionListener;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.PartPostFileEntity;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBChatMessageDeserializer;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.chat.model.ResourceEntity;
import com.jalbenia.im.wemeeting.utils.BitmapUtils;
import com.jalbenia.im.chat.utils.MergeMessageComparator;
import com.jalbenia.im.chat.utils.ThreadTask;
import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.core.QBSettings;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.core.helper.Lo;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.dialog.SyncDialogUtils;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.GetPhoneFileUtils;
import com.jalbenia.im.log.LogUtils;
import com.jalbenia.im.users.query.QueryGetUser;
import com.jalbenia.im.videochat.webrtc.QBVideoChatWebRTCSignalingManager;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.videochat.webrtc.WebRtcSessionManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.GsonBuilder;

import com.jalbenia.im.appInternet.QBRequestCanceler;
import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one socket, the two listener sets and the pending-id queue that the send paths share.
 * Socket handlers, upload callbacks and the helper threads started here all read and change this
 * state, and none of them take a common lock beyond the methods marked synchronized.
 */
public class QBChatService extends BaseService {

    static final String TAG = "QBChatService";
    private static QBChatService instance;
    private static long ackTimeout = 60;
    private static long retryTimeout = 60;
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read from QBSettings when the instance is built, and passed by login to loginInternal as its
     * resource argument.
     */
    private static String chatResource;
    /**
     * Error and progress callback of the most recent chunked upload. The splitting thread in
     * sendFileAsync writes it just before posting to handler, and handler reads it later, so a
     * second large upload started in between replaces it.
     */
    public QBFileEntityCallback<Object> fileCallback;
    private Context context;

    /**
     * Single-thread scheduled executor that every Task is built with, so jobs created through
     * runWithCallback share one worker.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Cancelled and cleared by cancelHeartbeat, which disconnect, resetConnection and the
     * disconnectAsync callback all call.
     */
    private ScheduledFuture heartbeatTask;

    private boolean connected = false;
    private boolean closed = false;
    /**
     * Stays set after resetConnection clears currentUser, so getCurrentUser can still return a
     * placeholder user that carries this id.
     */
    private String userId;
    /**
     * Filled from IMManager's stored user when the instance is built, replaced by connect, and set
     * to null by resetConnection.
     */
    QBUser currentUser;

    /**
     * Send listener of the most recent chunked upload, copied together with fileCallback by
     * sendFileAsync so that handler can send the finished message through it.
     */
    public MessageSendListener sendListener;
    /**
     * Copy-on-write sets let socket and worker threads iterate while listeners are being added or
     * removed. Adding a listener that is already present has no effect.
     */
    Set<MessageListener> messageListeners = new CopyOnWriteArraySet<MessageListener>();
    Set<SocketConnectionListener> socketListeners = new CopyOnWriteArraySet<SocketConnectionListener>();
    /**
     * Created by connect only while it is null, and set back to null by resetConnection.
     * sendMessage and resendMessage emit nothing while it is null.
     */
    Socket socket;

    /**
     * Built lazily by getSignalingManager for the current socket, and cleared with it in
     * resetConnection.
     */
    private QBVideoChatWebRTCSignalingManager signalingManager;
    /**
     * FIFO of local ids of messages handed to a send method. The notify-style senders offer an id,
     * a successful ack in sendMessage or resendMessage removes that exact id, and emitMessage
     * takes whichever id is at the head.
     */
    LinkedList<String> pendingMessageIds = new LinkedList<String>();

    // Starts the chunked upload of a large file once it has been split into the cache directory
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // What 0 is posted only by the splitting thread in sendFileAsync, after the file has
            // been cut into chunks under cachePath. The bundle keys read here must match the keys
            // written there.
            if (message.what == 0) {
                final String cachePath = message.getData().getString("cachePath");
                final QBChatMessage fileMessage = (QBChatMessage) message.getData().getSerializable("fileMessage");
                final String fileHashCode = message.getData().getString("fileHashCode");
                String fileName = message.getData().getString("fileName");
                message.getData().getString("dialogId");
                double fileSize = message.getData().getDouble("fileSize");
                final int totalChunkNum = message.getData().getInt("totalChunkNum");
                // The thumbnail travels with the chunked upload request. A missing extra or thumb
                // is sent as an empty string rather than null.
                String thumbStr = fileMessage.getExtra() != null && fileMessage.getExtra().getThumb() != null
                        ? fileMessage.getExtra().getThumb() : "";
                // Asks the server to start a chunked upload keyed by the whole-file hash. The
                // returned canceler is stored under the message id so that UploadTasksHodler can
                // stop the upload.
                QBRequestCanceler canceler = ChatFileUploader.initChunkedUploadTask(fileMessage.getId(), fileHashCode,
                        totalChunkNum, fileName, (long) fileSize, thumbStr, new QBEntityCallback<PartPostFileEntity>() {
                            @Override
                            public void onSuccess(PartPostFileEntity multiFileEntity, Bundle bundle) {
                                // When hasNext is false, no chunk is needed: the returned resource
                                // URL becomes the body and the message is sent at once. Otherwise
                                // uploadChunks sends each chunk the response does not list as
                                // already uploaded.
                                if (!multiFileEntity.getData().isHasNext()) {
                                    fileMessage.setBody(multiFileEntity.getData().getResourceUrl());
                                    QBChatService.this.sendMessage(fileMessage.getDialogId(), fileMessage, sendListener);
                                } else {
                                    uploadChunks(cachePath, fileMessage, fileName, totalChunkNum,
                                            multiFileEntity.getData().getUploadedChunks(), thumbStr, fileCallback, sendListener);
                                }
                            }

                            @Override
                            public void onError(QBResponseException e, Bundle bundle) {
                                // A failed start only reaches the file callback. The message's
                                // send state is left as it was and the send listener is not told.
                                if (fileCallback != null) {
                                    fileCallback.onError(e, null);
                                }
                            }
                        });
                UploadTasksHodler.getInstance().putTask(fileMessage.getId(), canceler);
            }
        }
    };

    /**
     * Private, so getInstance is the only way to get an instance. The user stored by IMManager
     * fills currentUser until connect supplies one.
     */
    private QBChatService() {
        // Settings must be initialised before the chat resource and, later, the endpoint and
        // application id can be read from them.
        QBSettings.getInstance().checkInit();
        chatResource = QBSettings.getInstance().getChatDefaultResource();
        if (null == currentUser ){
            currentUser = IMManager.getCurrentUserSp();
        }
    }

    /**
     * Creates the single instance on first use. Synchronized so that two threads calling it
     * together cannot build two instances.
     */
    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    /**
     * Records the user and id, then does nothing more if the socket is already connected. A null
     * socket is built with the tokens and user id in its query string, and its handlers are bound
     * exactly once. A socket that exists but is disconnected is reused with its original query, so
     * new tokens only take effect after disconnect has set it to null. Each real connect attempt
     * also starts the call service and sets up the RTC client without the camera.
     */
    public synchronized void connect(String endpoint, String deviceToken, String sessionToken, String userId, QBUser qbUser) throws URISyntaxException {
        this.currentUser = qbUser;
        this.userId = userId;
        if (!isSocketAlive()) {
            if (socket == null) {
                IO.Options opt = new IO.Options();
                // The tokens go into the query unencoded, so their values are sent exactly as
                // passed in.
                opt.query = "deviceToken=" + deviceToken + "&sessionToken=" + sessionToken + "&userId=" + userId;
                LogUtils.e("opt.query = ", "userId=" + userId);
                socket = IO.socket(endpoint, opt);
                // Handlers are bound only when a new socket is built, which stops repeated connect
                // calls from stacking duplicate handlers on one socket.
                bindSocketEvents();
            }
            socket.connect();
            WeMeetingRTCManager.getInstance().startCallService(currentUser);
            WeMeetingRTCManager.getInstance().initQBRTCClientWithOutCamera(WebRtcSessionManager.getInstance(WMClient.getInstance().getContext()));
        }
    }


    private void bindSocketEvents() {
        // Handler whose log line reads connect. It restarts the call service with the current
        // user, tells socket listeners the connection succeeded, and then authenticates, so
        // onAuthSuccess or singleSignOn comes after onConnectSuccess.
        socket.on("", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                WeMeetingRTCManager.getInstance().startCallService(currentUser);
                for (SocketConnectionListener listener : socketListeners) {
                    listener.onConnectSuccess();
                }
                LogUtils.e("SOCKET ", "connect");
                try {
                    if (socket != null) {
                        sendAuthenticate();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).on("", new Emitter.Listener() {
            @Override
            public void call(Object... data) {
                // Each incoming batch is handled on its own ProcessThread so that listener work
                // does not block the socket's event thread. The payload is the first argument and
                // the ack callback the last.
                new ProcessThread((JSONObject) data[0], (Ack) data[data.length - 1]).start();
            }
        }).on("disconnect", new Emitter.Listener() {
            // Disconnects, connect errors, timeouts, failed reconnects and reconnect errors all
            // map to onConnectFailure. Listeners cannot tell them apart except through the log
            // tag.
            @Override
            public void call(Object... data) {
                for (SocketConnectionListener listener : socketListeners) {
                    listener.onConnectFailure();
                }
                // data[0] holds the disconnect reason supplied by the socket library and is only
                // logged.
                LogUtils.e("SOCKET ", "disconnect == " + data[0].toString());
            }
        }).on("connecting", new Emitter.Listener() {
            @Override
            public void call(Object... data) {
                for (SocketConnectionListener listener : socketListeners) {
                    listener.onConnecting();
                }
                LogUtils.e("SOCKET ", "connecting");
            }
        }).on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... data) {
                for (SocketConnectionListener listener : socketListeners) {
                    listener.onConnectFailure();
                }
                LogUtils.e("SOCKET ", "connect_error");
            }
        }).on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... data) {
                for (SocketConnectionListener listener : socketListeners) {
                    listener.onConnectFailure();
                }
                LogUtils.e("SOCKET ", "connect_timeout");
            }
        }).on("reconnect", new Emitter.Listener() {
            // A reconnect reports onConnectSuccess to listeners, but it neither sends authenticate
            // nor restarts the call service as the first handler does.
            @Override
            public void call(Object... data) {
                for (SocketConnectionListener listener : socketListeners) {
                    listener.onConnectSuccess();
                }
                LogUtils.e("SOCKET ", "reconnect");
            }
        }).on("reconnecting", new Emitter.Listener() {
            @Override
            public void call(Object... data) {
                for (SocketConnectionListener listener : socketListeners) {
                    listener.onConnecting();
                }
                LogUtils.e("SOCKET ", "reconnecting");
            }
        }).on("reconnect_failed", new Emitter.Listener() {
            @Override
            public void call(Object... data) {
                for (SocketConnectionListener listener : socketListeners) {
                    listener.onConnectFailure();
                }
                LogUtils.e("SOCKET ", "reconnect_failed");
            }
        }).on("reconnect_error", new Emitter.Listener() {
            @Override
            public void call(Object... data) {
                for (SocketConnectionListener listener : socketListeners) {
                    listener.onConnectFailure();
                }
                LogUtils.e("SOCKET ", "reconnect_error");
            }
        });
    }


    /**
     * The ack is answered before any entry is handled, so the server counts the batch as received
     * even if a later entry throws. Null entries in list are skipped. A missing list throws
     * JSONException, which ProcessThread only logs, and an exception part way through leaves the
     * earlier entries already delivered.
     */
    private void handleAckMessage(JSONObject data, Ack ack) throws JSONException {
        if (ack != null) {
            String messageId = data.optString("");
            JSONObject json = new JSONObject();
            json.put("", messageId);
            LogUtils.e("Ack Callback", json.toString());
            ack.call(json.toString());
        }
        JSONArray list = data.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (!list.isNull(i)) {
                JSONObject iterData = list.getJSONObject(i);
                handleIncomingMessage(iterData);
            }
        }
    }


    /**
     * Routes one entry by its msgType. Chat content types are deserialized into a QBChatMessage.
     * Read receipts, disconnects, friend and dialog notifications and all other types are passed
     * on with a null message and the raw JSON. In every branch each registered listener is called
     * once, with the sender taken from senderEasyrtcid.
     */
    private void handleIncomingMessage(JSONObject data) {
        String msgType = data.optString("msgType");
        String senderId;
        String msgData;
        String dialogId;
        // Signaling entries are left out of the log but still reach listeners through the final
        // else branch.
        if (!msgType.equals("signaling")) {
            LogUtils.e(TAG + "IncomingMessage", data.toString());
        }
        if(msgType.equals("Ntf:SystemMessage:Friend_WelcomeSpeech")||msgType.equals("message") || msgType.equals("voice") || msgType.equals("image") || msgType.equals("file") || msgType.equals("videochat") || msgType.equals("") ||msgType.equals("VideoMsg")||msgType.equals("PCardMsg")||msgType.equals("article")||msgType.equals("combineMsg")) {
            senderId = data.optString("senderEasyrtcid");
            Log.d("sendId", senderId);
            msgData = data.optString("msgData");
            dialogId = data.optString("targetRoom");
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(QBChatMessage.class, new QBChatMessageDeserializer());
            // The msgData string is parsed with QBChatMessageDeserializer, the same adapter
            // parseChatMessage uses for send acks.
            QBChatMessage qbChatMessage = gsonBuilder.create().fromJson(msgData, QBChatMessage.class);
            // An incoming voice message starts unread. This relies on the deserialized message
            // having an extra.
            if (msgType.equals("voice")) {
                qbChatMessage.getExtra().setVoiceRead(false);
            }
            // A welcome notification gets a new extra marked as welcome, which replaces any extra
            // that was parsed.
            if (msgType.equals("Ntf:SystemMessage:Friend_WelcomeSpeech")){
                ChatMessageExtra extra = new ChatMessageExtra();
                extra.setWelcome(true);
                qbChatMessage.setExtra(extra);
            }
            for (MessageListener listener : messageListeners) {
                listener.onMessage(senderId, msgType, qbChatMessage, dialogId, data);
            }
        } else if (msgType.equals("message:read")) {
            senderId = data.optString("senderEasyrtcid");
            // Read receipts carry the dialog under msgData.dialog_id, while Ntf:Dialog below uses
            // msgData.dialogID. Both read msgData as a nested object, not as a string.
            dialogId = data.optJSONObject("msgData").optString("dialog_id");
            for (MessageListener listener : messageListeners) {
                listener.onMessage(senderId, msgType, null, dialogId, data);
            }
        }else if (msgType.equals("disconnect")){
            // Disconnect and friend notifications have no dialog, so listeners get null for both
            // the message and the dialog id.
            senderId = data.optString("senderEasyrtcid");
            for (MessageListener listener : messageListeners) {
                listener.onMessage(senderId, msgType, null, null, data);
            }
        }else if (msgType.equals("Ntf:friend")){
            senderId = data.optString("senderEasyrtcid");
            for (MessageListener listener : messageListeners) {
                listener.onMessage(senderId, msgType, null, null, data);
            }
        }else if (msgType.equals("Ntf:Dialog")){
            senderId = data.optString("senderEasyrtcid");
            dialogId = data.optJSONObject("msgData").optString("dialogID");
            for (MessageListener listener : messageListeners) {
                listener.onMessage(senderId, msgType, null, dialogId, data);
            }
        } else {
            // Any other type, signaling included, uses targetRoom as the dialog id and leaves
            // parsing of the payload to the listener.
            senderId = data.optString("senderEasyrtcid");
            dialogId = data.optString("targetRoom");
            for (MessageListener listener : messageListeners) {
                listener.onMessage(senderId, msgType, null, dialogId, data);
            }
        }
    }


    public void addSocketListener(SocketConnectionListener socketListener) {
        socketListeners.add(socketListener);
    }

    public void removeSocketListener(SocketConnectionListener socketListener) {
        socketListeners.remove(socketListener);
    }

    public void addMessageListener(MessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    public void removeMessageListener(MessageListener messageListener) {
        messageListeners.remove(messageListener);
    }

    /**
     * Removes every message listener at once. Socket listeners are kept.
     */
    public void clearMessageListeners() {
        messageListeners.clear();
    }

    /**
     * Emits the authenticate request with API version 1.0, the application id from QBSettings and
     * an empty roomJoin object. In the ack, an error with code 400 reaches listeners as
     * singleSignOn, and any other reply, other errors included, counts as onAuthSuccess.
     */
    final void sendAuthenticate() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("msgType", "authenticate");
        JSONObject msgData = new JSONObject();
        JSONObject roomJoin = new JSONObject();
        msgData.put("apiVersion", "1.0");
        msgData.put("applicationName", QBSettings.getInstance().getApplicationId());
        msgData.put("roomJoin", roomJoin);
        data.put("msgData", msgData);
        socket.emit("", data, new Ack() {
            @Override
            public void call(Object... args) {
                LogUtils.w("SOCKET ", "" + args[0]);
                // The reply is read from args[0] as a JSONObject. A JSONException while reading it
                // is only logged, so no listener is called.
                JSONObject data = (JSONObject) args[0];
                try {
                    if ("error".equals(data.get("msgType"))
                            && data.optJSONObject("msgData").getInt("errorCode") == 400) {
                        for (SocketConnectionListener listener : socketListeners) {
                            listener.singleSignOn();
                        }
                    } else {
                        for (SocketConnectionListener listener : socketListeners) {
                            listener.onAuthSuccess();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wraps a payload as msgType, msgData and targetRoom. A JSONException is only logged, and the
     * caller gets whatever fields had been put before it.
     */
    private JSONObject buildMessageJson(String msgType, JSONObject messageObj, String targetRoom) {
        JSONObject data = new JSONObject();
        try {
            data.put("msgType", msgType);
            data.put("msgData", messageObj);
            data.put("targetRoom", targetRoom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.e("=SendingMessage=", data.toString());
        return data;
    }

    /**
     * Deserializes the msgData string of a server ack. The send paths take the id and send time
     * assigned by the server from the result.
     */
    private QBChatMessage parseChatMessage(JSONObject responsePost) {
        String transferObjectString = responsePost.optString("msgData");
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(QBChatMessage.class, new QBChatMessageDeserializer());
        return gsonBuilder.create().fromJson(transferObjectString, QBChatMessage.class);
    }

    /**
     * Serializes a message by type, starts a five-minute TimeThread and emits the message. A
     * success ack stops the timer, removes the id from pendingMessageIds and copies the server id
     * and, except for file messages, the server send time, then calls onSendSuccess. An error ack
     * with code 50001 or 31102 fails at once; any other error goes to resendMessage. The message
     * object is changed in place, so every holder of it sees the state changes.
     */
    public void sendMessage(final String dialogId, final QBChatMessage message, final MessageSendListener sendListener) {
        final JSONObject messageObj = new JSONObject();
        final String msgType;
        final JSONObject extra = new JSONObject();
        final String text = message.getBody();
        String sId = message.getSenderId();
        // An empty body is dropped without any callback. An image (type 3) is dropped until its
        // body is an http URL. createImageMessage leaves the body empty, so images have to pass
        // through sendImageFile, which fills the body from the upload, before they can go out.
        if (TextUtils.isEmpty(text)) return;
        if (message.getType() == 3 && !text.startsWith("http"))
            return;
        try {
            messageObj.put("message", text);
            // The message's own sender id is used when present. Otherwise the id of IMManager's
            // current user is used.
            if (!TextUtils.isEmpty(sId)){
                messageObj.put("sender_id", sId);
            }else{
                messageObj.put("sender_id", IMManager.getCurrentUser().getId());
            }
            // Each case chooses the outgoing msgType and copies the fields its type needs into
            // extra. Types 2 to 10 read getExtra() without a null check. Type 1 attaches extra
            // only when the message has one, and unlisted types such as 6 go out with no extra at
            // all.
            switch (message.getType()) {
                case 1:
                    msgType = "";
                    if (message.getExtra() != null) {
                        // A sticker is marked with txt_msgType facetype plus its data. An at_list
                        // is added only when it is non-empty, and it can sit beside the sticker
                        // fields in the same extra.
                        if (message.getExtra().getStickerData() != null) {
                            extra.put("txt_msgType", "facetype");
                            extra.put("msg_data", message.getExtra().getStickerData());
                        }
                        if (message.getExtra().getAtList() != null && message.getExtra().getAtList().size() > 0) {
                            extra.put("at_list", new JSONArray(message.getExtra().getAtList()));
                        }
                        messageObj.put("extra", extra);
                    }
                    break;

                case 2:
                    msgType = "";
                    extra.put("seconds", message.getExtra().getSeconds());
                    messageObj.put("extra", extra);
                    break;
                case 3:
                    msgType = "";
                    extra.put("width", message.getExtra().getWidth());
                    extra.put("height", message.getExtra().getHeight());
                    messageObj.put("extra", extra);
                    break;
                case 4:
                    msgType = "";
                    extra.put("name", message.getExtra().getName());
                    extra.put("size", message.getExtra().getSize());
                    extra.put("fileToken_own", message.getExtra().getFileToken_own());
                    extra.put("fileToken_friend", message.getExtra().getFileToken_friend());
                    // A missing file type is sent as unknown, and any other file type is
                    // lowercased, so PDF and pdf arrive the same.
                    extra.put("file_type", TextUtils.isEmpty(message.getExtra().getFileType()) ? "unknown" : message.getExtra().getFileType().toLowerCase());
                    extra.put("width", message.getExtra().getWidth());
                    extra.put("height", message.getExtra().getHeight());
                    extra.put("seconds", message.getExtra().getSeconds());
                    extra.put("thumb", message.getExtra().getThumb());
                    messageObj.put("extra", extra);
                    break;
                case 5:
                    msgType = "";
                    extra.put("size", message.getExtra().getSize());
                    extra.put("seconds", message.getExtra().getSeconds());
                    extra.put("thumb", message.getExtra().getThumb());
                    messageObj.put("extra", extra);
                    break;
                case 7:
                    msgType = "";
                    extra.put("recommend_user_id", message.getExtra().getRecommend_user_id());
                    extra.put("recommend_user_avatar", message.getExtra().getRecommend_user_avatar());
                    messageObj.put("extra", extra);
                    break;
                case 8:
                    msgType = "";
                    extra.put("mergeJsonMessages", message.getExtra().getMergeJsonMessages());
                    extra.put("senderName", message.getExtra().getSenderName());
                    extra.put("senderAvatar", message.getExtra().getSenderAvatar());
                    messageObj.put("extra", extra);
                    break;
                case 9:
                    msgType = "";
                    extra.put("lat", message.getExtra().getLat());
                    extra.put("lng", message.getExtra().getLng());
                    extra.put("thumb", message.getExtra().getThumb());
                    messageObj.put("extra", extra);
                    break;
                case 10:
                    msgType = "";
                    extra.put("title", message.getExtra().getArticleTitle());
                    extra.put("article_desc", message.getExtra().getArticleDescription());
                    extra.put("image_url", message.getExtra().getArticleImageUrl());
                    messageObj.put("extra", extra);
                    break;
                default:
                    msgType = "";
            }
            // The timer starts before the emit. If the socket is null, the message stays SENDING
            // until the timer marks it FAILURE five minutes later.
            message.setSendState(QBMessageState.SENDING);
            final String pendingId = message.getId();
            // The ack callbacks interrupt this thread to stop the timeout. The final failure path
            // in resendMessage receives the same thread.
            Thread thread = new Thread(new TimeThread(message,sendListener));
            thread.start();
            if (socket != null) {
                socket.emit("", buildMessageJson(msgType, messageObj, dialogId), new Ack() {
                    @Override
                    public void call(Object... args) {
                        JSONObject data = (JSONObject) args[0];
                        LogUtils.e("emit=========", data.toString());
                        try {
                            if (data.get("msgType").equals("error")) {
                                JSONObject msgDataError = data.optJSONObject("msgData");
                                // These two codes end the send at once with no retry. optInt
                                // returns 0 when the code is missing, so such an error is retried.
                                if (msgDataError.optInt("errorCode") == 50001 || msgDataError.optInt("errorCode") == 31102){
                                    thread.interrupt();
                                    message.setSendState(QBMessageState.FAILURE);
                                    sendListener.onSendFailure(data, message, dialogId);
                                }else{
                                    // Retry chain: this call passes times 0, and resendMessage
                                    // stops once an error arrives on the call with times 3. A
                                    // message that keeps failing is therefore emitted five times
                                    // in all before onSendFailure.
                                    resendMessage(0,msgType,messageObj,dialogId,thread,message,sendListener);
                                }
                            } else {
                                thread.interrupt();
                                // The local id is captured before setId replaces it with the
                                // server id, so the listener can match the entry it showed as
                                // sending.
                                String id = pendingId;
                                pendingMessageIds.remove(pendingId);
                                QBChatMessage msg = parseChatMessage(data);
                                message.setId(msg.getId());
                                message.setSendState(QBMessageState.SUCCESS);
                                // File messages (type 4) keep their local send time. Every other
                                // type takes the time the server assigned.
                                if (message.getType() != 4) {
                                    message.setDateSent(msg.getDateSent());
                                }
                                sendListener.onSendSuccess(id, msgType, message, message.getDialogId());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // A JSON failure while building the payload marks the message FAILURE right away. No
            // timer or emit has started at that point, since all puts come before them.
            e.printStackTrace();
            message.setSendState(QBMessageState.FAILURE);
            sendListener.onSendFailure(null, message, dialogId);
        }
    }


    /**
     * Runs handleAckMessage for one batch off the socket thread, and only logs its JSONException.
     */
    class ProcessThread extends Thread {
        private Ack ack;
        private JSONObject ackData;

        public ProcessThread(JSONObject ackData, Ack ack) {
            this.ack = ack;
            this.ackData = ackData;
        }

        @Override
        public void run() {
            super.run();
            try {
                handleAckMessage(ackData, ack);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Timeout for one send. After sleeping five minutes it marks the message FAILURE and calls
     * onSendFailure. An interrupt during the sleep throws InterruptedException, which the catch
     * only logs, so a timely ack that interrupts it stops the failure report.
     */
    class TimeThread implements Runnable{

        QBChatMessage qbChatMessage;
        MessageSendListener sendListener;
        public TimeThread(QBChatMessage qbChatMessage, MessageSendListener sendListener){
            this.qbChatMessage =qbChatMessage;
            this.sendListener = sendListener;
        }
        @Override
        public void run() {
            try {
                Looper.prepare();
                Thread.sleep(300000);//睡眠时间为5分钟
                Message m = new Message();
                qbChatMessage.setSendState(QBMessageState.FAILURE);
                sendListener.onSendFailure(null,qbChatMessage,qbChatMessage.getDialogId());
                Looper.myLooper().quitSafely();
                Looper.loop();//进入loop中的循环，查看消息队列
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Emits the same payload again and handles the ack as sendMessage does. On another error,
     * other than the two codes that end the chain, it calls itself with times increased by one.
     */
    public void resendMessage(final int times, final String msgType, final JSONObject messageObj, final String dialogId, final Thread thread, final QBChatMessage message, final MessageSendListener sendListener) {
        LogUtils.e("emit=========","retry----"+times);
        final String id = message.getId();
        if (socket != null) {
            socket.emit("", buildMessageJson(msgType, messageObj, dialogId), new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject data = (JSONObject) args[0];
                    LogUtils.e("emit=========", data.toString());
                    LogUtils.e("emit=========","retry----"+times);
                    try {
                        if (data.get("msgType").equals("error")) {
                            JSONObject msgDataError = data.optJSONObject("msgData");
                            // times at 3 or more ends the chain. For example, the calls with times
                            // 0, 1 and 2 each retry again, and an error on the call with times 3
                            // reports failure.
                            if (msgDataError.optInt("errorCode") == 50001 || msgDataError.optInt("errorCode") == 31102 || times >= 3){
                                thread.interrupt();
                                message.setSendState(QBMessageState.FAILURE);
                                sendListener.onSendFailure(data, message, dialogId);
                            }else{
                                resendMessage(times + 1,msgType,messageObj,dialogId,thread,message,sendListener);
                            }
                        } else {
                            // On success id is the id the message had when this retry began. It is
                            // still the local id, because setId only runs on success.
                            thread.interrupt();
                            pendingMessageIds.remove(id);
                            QBChatMessage msg = parseChatMessage(data);
                            message.setId(msg.getId());
                            message.setSendState(QBMessageState.SUCCESS);
                            if (message.getType() != 4) {
                                message.setDateSent(msg.getDateSent());
                            }
                            sendListener.onSendSuccess(id, msgType, message, message.getDialogId());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reads the application context from WMClient again on each call and caches it in the field.
     * Glide in sendLocationMessage uses it.
     */
    public Context getContext2(){
        context = WMClient.getInstance().getContext();
        return context;
    }

    /**
     * Sends a ready-made message string with an optional extra, without the timer or retries of
     * sendMessage. On success it reports the id taken from the head of pendingMessageIds, which
     * only matches when acks arrive in the order the ids were queued. The listener receives the
     * message parsed from the ack rather than the msg argument.
     */
    public void emitMessage(final String type, String targetRoom, final String fullMessageStr, final JSONObject extra, final QBChatMessage msg,
                             final MessageSendListener sendListener) {
        try {
            JSONObject messageObj = new JSONObject();
            messageObj.put("message", fullMessageStr);
            if (extra != null) {
                messageObj.put("extra", extra);
            }
            LogUtils.e("makeOutgoingMessage", buildMessageJson(type, messageObj, targetRoom).toString());
            socket.emit("", buildMessageJson(type, messageObj, targetRoom), new Ack() {
                @Override
                public void call(Object... args) {
                    final JSONObject responsePost = (JSONObject) args[0];
                    if ("error".equals(responsePost.optString("msgType"))) {
                        msg.setSendState(QBMessageState.FAILURE);
                        sendListener.onSendFailure(responsePost, msg, msg.getDialogId());
                    } else {
                        // poll removes the head of the queue, or returns null when it is empty.
                        final String id = pendingMessageIds.poll();
                        QBChatMessage msg = parseChatMessage(responsePost);
                        msg.setId(msg.getId());
                        msg.setSendState(QBMessageState.SUCCESS);
                        if (msg.getType() != 4) {
                            msg.setDateSent(msg.getDateSent());
                        }
                        sendListener.onSendSuccess(id, type, msg, msg.getDialogId());
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            msg.setSendState(QBMessageState.FAILURE);
            sendListener.onSendFailure(null, msg, targetRoom);
        }
    }

    /**
     * Returns null for empty text. Otherwise it builds a type 1 message whose send time is the
     * local clock until a server ack replaces it.
     */
    public QBChatMessage createTextMessage(String dialogId, String text) {
        if (TextUtils.isEmpty(text)) return null;
        QBChatMessage message = new QBChatMessage();
        message.setBody(text);
        message.setType(1);
        message.setDateSent(System.currentTimeMillis());
        message.setSenderId(IMManager.getCurrentUser().getId());
        message.setDialogId(dialogId);
        return message;
    }

    /**
     * Sorts mergeMessages in place with MergeMessageComparator, so the order of the caller's list
     * changes. Null or empty content becomes an empty body. Because sendMessage drops empty
     * bodies, a combine message without content is never emitted.
     */
    public QBChatMessage createCombineMessage(String dialogId,String content,List<QBChatMessage> mergeMessages){

        QBChatMessage message = new QBChatMessage();
        message.setType(8);
        if (!TextUtils.isEmpty(content)){
            message.setBody(content);
        }else{
            message.setBody("");
        }
        message.setDialogId(dialogId);
        message.setSenderId(IMManager.getCurrentUserSp().getId());

        Collections.sort(mergeMessages,new MergeMessageComparator());
        ChatMessageExtra extra = new ChatMessageExtra();
        extra.setMergeMessageList(mergeMessages);

        message.setExtra(extra);
        return message;
    }

    /**
     * Tells the listener the message is sending before its id is queued, then passes it to
     * sendMessage for the message's own dialog.
     */
    public void sendCombineMessage(QBChatMessage msg,MessageSendListener sendListener){
        msg.setSendState(QBMessageState.SENDING);
        sendListener.onSending("combineMsg", msg, msg.getDialogId());
        pendingMessageIds.offer(msg.getId());
        sendMessage(msg.getDialogId(), msg, sendListener);
    }

    /**
     * Queues the id and marks the message SENDING before telling the listener, then sends to the
     * dialogId argument rather than the message's dialog. The switch only picks the type label
     * passed to onSending; sendMessage chooses the outgoing type on its own.
     */
    public void notifySendingAndSend(QBChatMessage msg, String dialogId,MessageSendListener sendListener){
        pendingMessageIds.offer(msg.getId());
        msg.setSendState(QBMessageState.SENDING);
        String msgType;
        switch (msg.getType()){
            case 1:
                msgType = "";
                break;
            case 2:
                msgType = "";
                break;
            case 3:
                msgType = "";
                break;
            case 4:
                msgType = "";
                break;
            case 5:
                msgType = "";
                break;
            case 7:
                msgType = "";
                break;
            case 8:
                msgType = "";
                break;
            case 9:
                msgType = "";
                break;
            case 10:
                msgType = "";
                break;
            default:
                msgType = "";
                break;
        }
        sendListener.onSending(msgType, msg, msg.getDialogId());
        sendMessage(dialogId, msg, sendListener);
    }

    /**
     * Like createTextMessage but with a type chosen by the caller. A type 3 message built here is
     * only emitted if the text is an http URL.
     */
    public QBChatMessage createTypedMessage(String dialogId, String text, int type) {
        if (TextUtils.isEmpty(text)) return null;
        QBChatMessage message = new QBChatMessage();
        message.setBody(text);
        message.setType(type);
        message.setDateSent(System.currentTimeMillis());
        message.setSenderId(IMManager.getCurrentUser().getId());
        message.setDialogId(dialogId);
        return message;
    }


    /**
     * The type string only labels the onSending call. sendMessage derives the outgoing type from
     * the message's numeric type.
     */
    public void sendMessageWithType(final String type, QBChatMessage msg, MessageSendListener sendListener) {
        msg.setSendState(QBMessageState.SENDING);
        sendListener.onSending(type, msg, msg.getDialogId());
        pendingMessageIds.offer(msg.getId());
        sendMessage(msg.getDialogId(), msg, sendListener);
    }

    /**
     * Returns null unless the file exists. Width and height come from BitmapUtils as a two-element
     * array. The local path goes into localBody, and the body stays empty until sendImageFile
     * uploads the file.
     */
    public QBChatMessage createImageMessage(String dialogId, File file) {
        if (file != null && file.exists()) {
            QBChatMessage message = new QBChatMessage();
            Log.w("", "file:" + file.toString());
            int[] image = BitmapUtils.getImageWidthHeight(file.getPath());
            ChatMessageExtra extra = new ChatMessageExtra();
            extra.setWidth(image[0]);
            extra.setHeight(image[1]);
            message.setExtra(extra);
            message.setLocalBody(file.getPath());
            message.setBody("");
            message.setType(3);
            message.setDateSent(System.currentTimeMillis());
            message.setSenderId(IMManager.getCurrentUser().getId());
            message.setDialogId(dialogId);
            return message;
        } else
            return null;
    }

    /**
     * Marks the message sending, computes the file's size and content hash, then uploads it. A
     * file at or below 4194304, the same value used as the chunk size, goes up in one request. A
     * larger one is split into cachePath and a chunked upload is started. Both paths end in
     * sendMessage with the returned resource URL, and upload or split failures mark FAILURE and
     * call onSendFailure. synchronized covers only the work before the upload callbacks run.
     */
    public synchronized void sendImageFile(final QBChatMessage message, final String dialogId, final File file, final String cachePath, final MessageSendListener listener) {
        message.setSendState(QBMessageState.SENDING);
        listener.onSending("image", message, dialogId);
        pendingMessageIds.offer(message.getId());
        double fileSize = FileUtils.getFileOrFilesSize(file.getPath(), 1);
        String fileHashCode = null;
        try {
            // If the digest fails, the hash stays null and the upload still goes ahead with it.
            fileHashCode = FileUtils.fileDigest(file);
            Log.d("hashCode", FileUtils.fileDigest(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fileSize <= 4.194304E06) {
            ChatFileUploader.uploadFile(file, fileHashCode, new QBEntityCallback<com.jalbenia.im.chat.model.ResourceEntity>() {
                @Override
                public void onSuccess(com.jalbenia.im.chat.model.ResourceEntity resourceEntity, Bundle args) {
                    message.setBody(resourceEntity.getData().getResourceUrl());
                    message.setLocalBody("");
                    sendMessage(dialogId, message, listener);
                }

                @Override
                public void onError(QBResponseException responeException, Bundle args) {
                    LogUtils.e("postFile", "onError=" + responeException);
                    message.setSendState(QBMessageState.FAILURE);
                    listener.onSendFailure(null, message, dialogId);
                }
            });
        } else {
            String tempPath = file.getPath();
            // getChunkNum gives the count used both to split the file and to declare the upload,
            // so the split files and the declared chunks line up.
            int totalChunk = FileUtils.getChunkNum(fileSize);
            boolean isFileSeparator = FileUtils.separatorFile(tempPath, (long) fileSize, 4194304L, FileUtils.getChunkNum(fileSize), cachePath, file.getName());
            if (isFileSeparator) {
                final String finalFileHashCode = fileHashCode;
                ChatFileUploader.initChunkedUpload(fileHashCode, totalChunk, file.getName(), (long) fileSize, "", new QBEntityCallback<PartPostFileEntity>() {
                    @Override
                    public void onSuccess(PartPostFileEntity multiFileEntity, Bundle bundle) {
                        if (!multiFileEntity.getData().isHasNext()) {
                            message.setBody(multiFileEntity.getData().getResourceUrl());
                            message.setLocalBody("");
                            sendMessage(dialogId, message, listener);
                        } else {
                            // The chunks still to send are taken to be the ones after the reported
                            // count. With 5 chunks and 2 reported as uploaded, chunks 3, 4 and 5
                            // are sent.
                            uploadRemainingChunks(FileUtils.getChunkNum(fileSize), message, dialogId, file, multiFileEntity.getData().getUploadedChunks().size(), finalFileHashCode, cachePath, listener);
                        }
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        Log.e("postFile", "onError=" + e);
                        message.setSendState(QBMessageState.FAILURE);
                        listener.onSendFailure(null, message, dialogId);
                    }
                });
            } else {
                // A failed split reports FAILURE at once, before any request is made.
                message.setSendState(QBMessageState.FAILURE);
                listener.onSendFailure(null, message, dialogId);
                Log.e("separatorFile", "文件切割失败");
            }
        }
    }


    /**
     * Returns null unless the file exists. Only the duration is stored: the file's path is not
     * kept on the message, and the body stays empty.
     */
    public QBChatMessage createVoiceMessage(String dialogId, int seconds, File file) {
        if (file != null && file.exists()) {
            QBChatMessage message = new QBChatMessage();
            ChatMessageExtra extra = new ChatMessageExtra();
            extra.setSeconds(seconds);
            message.setExtra(extra);
            message.setBody("");
            message.setType(2);
            message.setDateSent(System.currentTimeMillis());
            message.setSenderId(IMManager.getCurrentUser().getId());
            message.setDialogId(dialogId);
            return message;
        } else
            return null;
    }

    /**
     * Same flow as sendImageFile, with the caller's type string as the onSending label.
     */
    public synchronized void sendFileWithType(final String type, final QBChatMessage message, final String dialogId, final File file, final String cachePath, final MessageSendListener listener) {
        message.setSendState(QBMessageState.SENDING);
        listener.onSending(type, message, dialogId);
        pendingMessageIds.offer(message.getId());
        double fileSize = FileUtils.getFileOrFilesSize(file.getPath(), 1);
        String fileHashCode = null;
        try {
            fileHashCode = FileUtils.fileDigest(file);
            Log.d("hashCode", FileUtils.fileDigest(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fileSize <= 4.194304E06) {
            ChatFileUploader.uploadFile(file, fileHashCode, new QBEntityCallback<com.jalbenia.im.chat.model.ResourceEntity>() {
                @Override
                public void onSuccess(com.jalbenia.im.chat.model.ResourceEntity resourceEntity, Bundle args) {
                    message.setBody(resourceEntity.getData().getResourceUrl());
                    message.setLocalBody("");
                    sendMessage(dialogId, message, listener);
                }

                @Override
                public void onError(QBResponseException responeException, Bundle args) {
                    LogUtils.e("postFile", "onError=" + responeException);
                    message.setSendState(QBMessageState.FAILURE);
                    listener.onSendFailure(null, message, dialogId);
                }
            });
        } else {
            String tempPath = file.getPath();
            int totalChunk = FileUtils.getChunkNum(fileSize);
            boolean isFileSeparator = FileUtils.separatorFile(tempPath, (long) fileSize, 4194304L, FileUtils.getChunkNum(fileSize), cachePath, file.getName());
            if (isFileSeparator) {
                final String finalFileHashCode = fileHashCode;
                ChatFileUploader.initChunkedUpload(fileHashCode, totalChunk, file.getName(), (long) fileSize, "", new QBEntityCallback<PartPostFileEntity>() {
                    @Override
                    public void onSuccess(PartPostFileEntity multiFileEntity, Bundle bundle) {
                        if (!multiFileEntity.getData().isHasNext()) {
                            message.setBody(multiFileEntity.getData().getResourceUrl());
                            message.setLocalBody("");
                            sendMessage(dialogId, message, listener);
                        } else {
                            uploadRemainingChunks(FileUtils.getChunkNum(fileSize), message, dialogId, file, multiFileEntity.getData().getUploadedChunks().size(), finalFileHashCode, cachePath, listener);
                        }
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        Log.e("postFile", "onError=" + e);
                        message.setSendState(QBMessageState.FAILURE);
                        listener.onSendFailure(null, message, dialogId);
                    }
                });
            } else {
                message.setSendState(QBMessageState.FAILURE);
                listener.onSendFailure(null, message, dialogId);
                Log.e("separatorFile", "文件切割失败");
            }
        }

    }

    /**
     * Returns null unless the file exists. seconds is divided by 1000, so 15300 becomes 15. The
     * size comes from file.length(), and the thumbnail is the image at imgPath encoded as Base64
     * by FileUtils.
     */
    public QBChatMessage createVideoMessage(String dialogId, int seconds, String imgPath, File file) {
        if (file != null && file.exists()) {
            QBChatMessage message = new QBChatMessage();
            message.setLocalBody(file.getPath());
            message.setType(5);
            message.setDateSent(System.currentTimeMillis());
            message.setSenderId(IMManager.getCurrentUser().getId());
            message.setDialogId(dialogId);
            ChatMessageExtra extra = new ChatMessageExtra();
            extra.setSeconds(seconds / 1000);
            extra.setSize(file.length());
            Bitmap b = BitmapFactory.decodeFile(imgPath);
            String imgStr = FileUtils.bitmapToBase64(b);
            extra.setThumb(imgStr);
            message.setExtra(extra);
            message.setBody("");
            return message;
        } else
            return null;
    }

    /**
     * Same flow as sendImageFile, but not synchronized, so it can run alongside the other upload
     * senders.
     */
    public void sendVideoFile(final String type, final QBChatMessage message, final String dialogId, final File file, final String cachePath,final MessageSendListener listener) {
        message.setSendState(QBMessageState.SENDING);
        listener.onSending(type, message, dialogId);
        pendingMessageIds.offer(message.getId());
        double fileSize = FileUtils.getFileOrFilesSize(file.getPath(), 1);
        String fileHashCode = null;
        try {
            fileHashCode = FileUtils.fileDigest(file);
            Log.d("hashCode", FileUtils.fileDigest(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fileSize <= 4.194304E06) {
            ChatFileUploader.uploadFile(file, fileHashCode, new QBEntityCallback<com.jalbenia.im.chat.model.ResourceEntity>() {
                @Override
                public void onSuccess(com.jalbenia.im.chat.model.ResourceEntity resourceEntity, Bundle args) {
                    message.setBody(resourceEntity.getData().getResourceUrl());
                    message.setLocalBody("");
                    sendMessage(dialogId, message, listener);
                }

                @Override
                public void onError(QBResponseException responeException, Bundle args) {
                    LogUtils.e("postFile", "onError=" + responeException);
                    message.setSendState(QBMessageState.FAILURE);
                    listener.onSendFailure(null, message, dialogId);
                }
            });
        } else {
            String tempPath = file.getPath();
            int totalChunk = FileUtils.getChunkNum(fileSize);
            boolean isFileSeparator = FileUtils.separatorFile(tempPath, (long) fileSize, 4194304L, FileUtils.getChunkNum(fileSize), cachePath, file.getName());
            if (isFileSeparator) {
                final String finalFileHashCode = fileHashCode;
                ChatFileUploader.initChunkedUpload(fileHashCode, totalChunk, file.getName(), (long) fileSize, "", new QBEntityCallback<PartPostFileEntity>() {
                    @Override
                    public void onSuccess(PartPostFileEntity multiFileEntity, Bundle bundle) {
                        if (!multiFileEntity.getData().isHasNext()) {
                            message.setBody(multiFileEntity.getData().getResourceUrl());
                            message.setLocalBody("");
                            sendMessage(dialogId, message, listener);
                        } else {
                            uploadRemainingChunks(FileUtils.getChunkNum(fileSize), message, dialogId, file, multiFileEntity.getData().getUploadedChunks().size(), finalFileHashCode, cachePath, listener);
                        }
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        Log.e("postFile", "onError=" + e);
                        message.setSendState(QBMessageState.FAILURE);
                        listener.onSendFailure(null, message, dialogId);
                    }
                });
            } else {
                message.setSendState(QBMessageState.FAILURE);
                listener.onSendFailure(null, message, dialogId);
                Log.e("separatorFile", "文件切割失败");
            }
        }
    }

    /**
     * Builds thumb and duration strings for sendFileAsync from the declared file type, or from one
     * derived from the file name, lowercased. For png, jpg and jpeg an existing thumb is reused;
     * otherwise the file is decoded and compressed by compressScale, and nothing is added when
     * decoding fails. The second branch makes a video-frame thumbnail and a duration in
     * milliseconds and stores both back into the extra.
     */
    private Map<String, String> buildMediaExtras(QBChatMessage message) {
        String thumb;

        Map<String, String> extras = new HashMap<>();
        String fileType = TextUtils.isEmpty(message.getExtra().getFileType()) ? GetPhoneFileUtils.getFileType(message.getExtra().getName()) : message.getExtra().getFileType();
        fileType = fileType.toLowerCase();
        if (fileType.equals("png") || fileType.equals("jpg") || fileType.equals("jpeg")) {
            if (!TextUtils.isEmpty(message.getExtra().getThumb())) {
                extras.put("thumb", message.getExtra().getThumb());
            } else {
                Bitmap b = BitmapFactory.decodeFile(message.getExtra().getFilePath());
                if (b != null) {
                    thumb = FileUtils.compressScale(b);
                    message.getExtra().setThumb(thumb);
                    extras.put("thumb", thumb);
                }
            }
        } else if (fileType.equals("") || fileType.equals("") || fileType.equals("") || fileType.equals("")) {
            if (!TextUtils.isEmpty(message.getExtra().getThumb())) {
                extras.put("thumb", message.getExtra().getThumb());
            } else {
                Bitmap b = FileUtils.getVideoThumbnail(message.getExtra().getFilePath());
                thumb = FileUtils.compressScale(b);
                message.getExtra().setThumb(thumb);
                extras.put("thumb", thumb);
            }

            // Known seconds are reported in milliseconds, so 12 becomes 12000. Otherwise the
            // measured duration is used as it is and, when non-zero, saved back in seconds, so
            // 12500 gives 12.
            if (message.getExtra().getSeconds() != 0) {
                extras.put("duration", String.valueOf(message.getExtra().getSeconds() * 1000));
            } else {
                int ringDuring = FileUtils.getRingDuring(message.getExtra().getFilePath());
                if (ringDuring != 0) {
                    message.getExtra().setSeconds(ringDuring / 1000);
                }
                extras.put("duration", String.valueOf(ringDuring));
            }
        }
        return extras;
    }

    /**
     * Builds a type 4 message for a file on disk. For image types the dimensions are measured and
     * the file itself becomes the local body. The second condition points the local body at a new
     * timestamped .jpg path under FileUtils.getImgPath() instead. Read ids start empty, and the
     * download, about-me and delete flags start cleared.
     */
    public QBChatMessage createFileMessage(String dialogId, List<String> recipientsIds, String filename, long size, String fileType, String filePath) {
        QBChatMessage message = new QBChatMessage();
        message.setType(4);
        message.setSenderId(IMManager.getCurrentUserSp().getId());
        ChatMessageExtra extra = new ChatMessageExtra();
        extra.setName(filename);
        extra.setSize(size);
        extra.setFileType(fileType);
        extra.setFilePath(filePath);
        if (fileType.equals("png") || fileType.equals("jpg") || fileType.equals("jpeg")) {
            int[] image = BitmapUtils.getImageWidthHeight(filePath);
            extra.setWidth(image[0]);
            extra.setHeight(image[1]);
            message.setLocalBody(filePath);
        }
        if (fileType.equals("") || fileType.equals("") || fileType.equals("")) {
            String path_thumb = FileUtils.getImgPath() + String.valueOf(System.currentTimeMillis()) + ".jpg";
            message.setLocalBody(path_thumb);
        }
        message.setExtra(extra);
        message.setDateSent(System.currentTimeMillis());
        message.setDialogId(dialogId);

        ArrayList<String> recipients = new ArrayList<String>();
        // A null recipient list gives an empty list instead of an error.
        if (recipientsIds != null) {
            recipients.addAll(recipientsIds);
        }
        // Removes the current user, taken from ChatSession, from the copy. Only the first match is
        // removed, and the break is needed because continuing a for-each after remove would throw
        // ConcurrentModificationException.
        for (String id : recipients) {
            if (id.equals(ChatSession.getCurrentUser().getId())) {
                recipients.remove(id);
                break;
            }
        }
        message.setRecipientIds(recipients);
        message.setReadIds(new ArrayList<String>());
        message.setAboutMe(false);
        message.setDownLoad(0);
        message.setDelete(false);
        return message;
    }

    /**
     * Two-stage file send. A background thread fills the thumb and duration from buildMediaExtras,
     * then posts to fileMessageHandler. That handler is made with new Handler(), so it runs on the
     * looper of the thread that called this method, and that thread must have one. The handler
     * clears the stop flag, registers the message with UploadTasksHodler, and either uploads a
     * file of at most 4194304 in one cancellable task with progress reports, or splits a larger
     * one on another thread and hands it to the handler field for chunked upload.
     */
    public synchronized void sendFileAsync(final QBChatMessage message, final String dialogId, final String cachePath, final QBFileEntityCallback<Object> callback, final MessageSendListener sendListener) {
        message.setSendState(QBMessageState.SENDING);
        sendListener.onSending("file", message, message.getDialogId());
        pendingMessageIds.offer(message.getId());
        final Handler fileMessageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    // Clearing the stop id keeps uploadChunks, which stops when the stored id
                    // equals this message's id, from stopping as soon as it starts.
                    UploadTasksHodler.getInstance().setStopUpload(null);
                    UploadTasksHodler.getInstance().addFileMessageMap(message);
                    final File file = new File(message.getExtra().getFilePath());
                    if (file.isFile() && file.exists()) {
                        // Size is read from the extra, as set by the create method, rather than
                        // measured again here.
                        if (message.getExtra().getSize() <= 4194304L) {
                            List<QBRequestCanceler> tasks = new ArrayList<>();
                            String fileHashCode = null;
                            try {
                                fileHashCode = FileUtils.fileDigest(file);
                                Log.d("hashCode", FileUtils.fileDigest(file));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            String thumbStr="";
                            if (message.getExtra()!=null && message.getExtra().getThumb()!=null){
                                thumbStr = message.getExtra().getThumb();
                            }
                            tasks.add(ChatFileUploader.uploadFileTask(message.getId(), file, fileHashCode, thumbStr, new QBEntityCallback<com.jalbenia.im.chat.model.ResourceEntity>() {
                                @Override
                                public void onSuccess(com.jalbenia.im.chat.model.ResourceEntity resourceEntity, Bundle args) {
                                    message.setBody(resourceEntity.getData().getResourceUrl());
                                    // An empty resource URL counts as a file failure. The listener
                                    // is told first, then the state is set to FILEFAILURE, and
                                    // nothing is sent.
                                    if (TextUtils.isEmpty(resourceEntity.getData().getResourceUrl())) {
                                        sendListener.onFileFailure(message, message.getDialogId());
                                        message.setSendState(QBMessageState.FILEFAILURE);
                                        return;
                                    }
                                    QBChatService.this.sendMessage(dialogId, message, sendListener);
                                    // 100% is reported right after sendMessage returns, which is
                                    // before the chat ack arrives.
                                    if (callback != null)
                                        callback.onFileUploadProgress(100, message.getId());
                                }

                                @Override
                                public void onError(QBResponseException responeException, Bundle args) {
                                    LogUtils.e("postFile", "onError=" + responeException);
                                    if (null != callback)
                                        callback.onError(responeException, null);
                                    message.setSendState(QBMessageState.FILEFAILURE);
                                    if (null != sendListener)
                                        sendListener.onFileFailure(message, message.getDialogId());
                                }
                            },new QBEntityCallback<Double>() {
                                @Override
                                public void onSuccess(Double pro, Bundle args) {
                                    if (callback != null)
                                        callback.onFileUploadProgress(pro.intValue(), message.getId());
                                }

                                @Override
                                public void onError(QBResponseException e, Bundle bundle) {
                                }
                            }));
                            // The canceler list is stored under the message id so that the
                            // single-request upload can be stopped like a chunked one.
                            UploadTasksHodler.getInstance().putTask(message.getId(), tasks);
                        } else {
                            // Splitting runs on its own thread instead of the calling looper. On
                            // success the bundle carries everything handler needs, and
                            // fileCallback and sendListener are set before the post so that
                            // handler reads this upload's callbacks.
                            new Thread(new Runnable() {
                                public void run() {
                                    double fileSize = FileUtils.getFileOrFilesSize(file.getPath(), 1);
                                    int totalChunk = FileUtils.getChunkNum(fileSize);
                                    String fileHashCode = null;
                                    try {
                                        fileHashCode = FileUtils.fileDigest(file);
                                        Log.d("hashCode", FileUtils.fileDigest(file));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    boolean isFileSeparator = FileUtils.separatorFile(message.getExtra().getFilePath(), (long) fileSize, 4194304L, totalChunk, cachePath, file.getName());
                                    if (isFileSeparator) {
                                        Message msg = new Message();
                                        msg.what = 0;
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("fileMessage", message);
                                        bundle.putInt("totalChunkNum", totalChunk);
                                        bundle.putDouble("fileSize", fileSize);
                                        bundle.putString("fileName", file.getName());
                                        bundle.putString("fileHashCode", fileHashCode);
                                        bundle.putString("dialogId", dialogId);
                                        fileCallback = callback;
                                        QBChatService.this.sendListener = sendListener;
                                        bundle.putString("cachePath", cachePath);
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding images, reading video frames and measuring duration happen off the
                // calling thread. Values are copied into the extra only when they are non-empty.
                final Map<String, String> mediaExtras = buildMediaExtras(message);
                if (mediaExtras.containsKey("thumb") && !TextUtils.isEmpty(mediaExtras.get("thumb"))) {
                    message.getExtra().setThumb(mediaExtras.get("thumb"));
                }
                if (mediaExtras.containsKey("duration") && !TextUtils.isEmpty(mediaExtras.get("duration"))) {
                    // The duration string is in milliseconds and is stored back in seconds, so
                    // 12000 becomes 12.
                    message.getExtra().setSeconds(Integer.parseInt(mediaExtras.get("duration")) / 1000);
                }
                final Message msg = new Message();
                msg.what = 0;
                Bundle bundle = new Bundle();
                bundle.putSerializable("fileMessage", message);
                msg.setData(bundle);
                fileMessageHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Starts one cancellable upload for each chunk number from 1 to totalChunk that is not in
     * uploadedChunks, reading each chunk file from cachePath by name. Before each chunk it checks
     * the stop id in UploadTasksHodler and starts no more chunks once that id matches this
     * message. The chunk whose response carries a resource URL sets the body and triggers
     * sendMessage and a 100% report.
     */
    public void uploadChunks(final String cachePath, final QBChatMessage message, final String filename, final int totalChunk, List<Integer> uploadedChunks, final String thumbStr, final QBFileEntityCallback<Object> callback, final MessageSendListener sendListener) {
        List<File> errorFileList = new ArrayList<>();
        List<QBRequestCanceler> tasks = new ArrayList<>();
        // Sized by totalChunk but indexed by start order through count, so the first chunk started
        // here fills slot 0 whatever its number. Slots of chunks skipped as already uploaded stay
        // 0.
        int[] progressArray = new int[totalChunk];
        int count = 0;
        for (int i = 1; i <= totalChunk; i++) {
            String sendAgainId = UploadTasksHodler.getInstance().getStopUpload();
            if (sendAgainId!=null && sendAgainId.equals(message.getId())){
                break;
            }
            if (!uploadedChunks.contains(i)) {
                File file = new File(FileUtils.generateSeparatorFileName(cachePath, filename, i));
                if (file.exists() && file.isFile()) {
                    String fileHashCode = null;
                    try {
                        fileHashCode = FileUtils.fileDigest(file);
                        Log.d("------hashCode1", FileUtils.fileDigest(file));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // count changes after this chunk starts, so its value is copied into a final
                    // local for the progress callback.
                    final int chunkIndex = count;
                    QBRequestCanceler cancler = ChatFileUploader.uploadChunkTask(message.getId(), file, thumbStr, fileHashCode, i, new QBEntityCallback<ResourceEntity>() {
                        @Override
                        public void onSuccess(ResourceEntity fileEntity, Bundle bundle) {
                            if (!TextUtils.isEmpty(fileEntity.getData().getResourceUrl())) {
                                message.setBody(fileEntity.getData().getResourceUrl());
                                sendMessage(message.getDialogId(), message, sendListener);
                                if (callback != null)
                                    callback.onFileUploadProgress(100, message.getId());
                            }
                        }

                        @Override
                        public void onError(QBResponseException responeException, Bundle args) {
                            Log.e("postFile", "onError=" + responeException);
                            if (callback != null)
                                callback.onError(responeException, null);
                        }
                    }, new QBEntityCallback<Double>() {
                        @Override
                        public void onSuccess(Double aDouble, Bundle bundle) {
                            // record the progress of the chunk
                            progressArray[chunkIndex] = aDouble.intValue();
                            if (callback != null)
                                reportUploadProgress(totalChunk, uploadedChunks.size(), message, progressArray, callback);
                        }

                        @Override
                        public void onError(QBResponseException responeException, Bundle args) {

                        }
                    });
                    Log.d("UploadTasksHodler---", "新增了一个任务");
                    tasks.add(cancler);
                    // The growing list is stored again after each start, so the holder sees every
                    // canceler started so far.
                    UploadTasksHodler.getInstance().putTask(message.getId(), tasks);
                    count++;
                } else {
                    Log.d("postFile2222", "");
                    callback.onError(null, null);
                    message.setSendState(QBMessageState.FILEFAILURE);
                    sendListener.onFileFailure(message, message.getDialogId());
                }
            }
        }
    }


    /**
     * Sums the per-chunk percentages and reports whole-number progress using int arithmetic. With
     * 4 chunks, currentChunkNum 0 and chunk progress 100, 60, 40 and 0, the sum is 200, the first
     * term is 0 and the second is (1 - 0) * (200 / 4) = 50, so 50 is reported. When
     * currentChunkNum equals totalChunks the second term is 0, which avoids a division by zero.
     */
    public void reportUploadProgress(int totalChunks, int currentChunkNum, QBChatMessage message, int[] progressArray,QBFileEntityCallback<Object> callback){
        int uploadedProgress = 0;
        for (int i=0; i<progressArray.length;i++){
            uploadedProgress = uploadedProgress + progressArray[i];
        }
        int progress = currentChunkNum/totalChunks * 100 + (totalChunks == currentChunkNum ? 0 : (1-currentChunkNum/totalChunks) * (uploadedProgress/(totalChunks-currentChunkNum)));
        Log.e("progressAvg--",String.valueOf(progress));
        callback.onFileUploadProgress(progress,message.getId());
    }

    /**
     * Uploads chunks numbered uploadedChunksNum + 1 through totalChunk, each carrying the
     * whole-file hash and its own digest. The chunk whose response carries a resource URL sets the
     * body and sends the message. uploadOk is a one-element array so that all the anonymous
     * callbacks share one flag and only the first chunk error reports failure.
     */
    private void uploadRemainingChunks(int totalChunk, QBChatMessage message,
                                       final String dialogId, final File file, int uploadedChunksNum, final String fileHashCode,
                                       String cachePath, MessageSendListener sendListener) {
        final boolean[] uploadOk = {true};
        for (int i = 0; i < totalChunk - uploadedChunksNum; i++) {
            // With 5 chunks and 2 already uploaded, i runs from 0 to 2 and chunkNum takes the
            // values 3, 4 and 5.
            int chunkNum = uploadedChunksNum + i + 1;
            File childFileName = new File(FileUtils.generateSeparatorFileName(cachePath, file.getName(), chunkNum));
            String fileHashCode2 = null;
            try {
                fileHashCode2 = FileUtils.fileDigest(childFileName);
                Log.d("------hashCode1", FileUtils.fileDigest(childFileName));
            } catch (IOException e) {
                e.printStackTrace();
            }
            ChatFileUploader.uploadChunk(childFileName, fileHashCode, fileHashCode2, chunkNum, new QBEntityCallback<com.jalbenia.im.chat.model.ResourceEntity>() {
                @Override
                public void onSuccess(com.jalbenia.im.chat.model.ResourceEntity fileEntity, Bundle bundle) {
                    if (!TextUtils.isEmpty(fileEntity.getData().getResourceUrl())) {
                        message.setBody(fileEntity.getData().getResourceUrl());
                        message.setLocalBody("");
                        sendMessage(dialogId, message, sendListener);
                    }
                }

                @Override
                public void onError(QBResponseException responeException, Bundle args) {
                    if (uploadOk[0]) {
                        uploadOk[0] = false;
                        message.setSendState(QBMessageState.FAILURE);
                        sendListener.onSendFailure(null, message, dialogId);
                    }
                }
            });
        }
    }

    /**
     * Type 7 message whose body is the recommended user's full name. sendMessage copies
     * recommend_user_id and recommend_user_avatar from the extra built here.
     */
    public QBChatMessage createRecommendCardMessage(QBUser recommendUser, String dialogId) {
        QBChatMessage message = new QBChatMessage();
        message.setBody(recommendUser.getFullName());
        message.setType(7);
        message.setDateSent(System.currentTimeMillis());
        message.setSenderId(IMManager.getCurrentUserSp().getId());
        message.setDialogId(dialogId);
        if (recommendUser != null) {
            ChatMessageExtra extra = new ChatMessageExtra();
            extra.setRecommend_user_id(recommendUser.getId());
            extra.setRecommend_user_avatar(recommendUser.getAvatar());
            message.setExtra(extra);
        }
        return message;
    }


    /**
     * Queues the id and marks the message SENDING before onSending, then sends to the dialogId
     * argument.
     */
    public void sendCardMessage(QBChatMessage message, final String dialogId, MessageSendListener sendListener) {
        pendingMessageIds.offer(message.getId());
        message.setSendState(QBMessageState.SENDING);
        sendListener.onSending("PCardMsg", message, message.getDialogId());
        sendMessage(dialogId, message, sendListener);
    }

    /**
     * imgStr becomes the body, and the coordinates are stored as strings. At exactly (0, 0) no
     * extra is attached.
     */
    public QBChatMessage createLocationMessage(String dialogId, String imgStr, String address, double lat, double lng) {
        QBChatMessage message = new QBChatMessage();
        message.setBody(imgStr);
        message.setType(9);
        message.setDateSent(System.currentTimeMillis());
        message.setSenderId(IMManager.getCurrentUserSp().getId());
        message.setDialogId(dialogId);
        if (lat != 0 || lng != 0) {
            ChatMessageExtra extra = new ChatMessageExtra();
            extra.setLat(String.valueOf(lat));
            extra.setLng(String.valueOf(lng));
            extra.setAddressDetail(address);
            message.setExtra(extra);
        }
        return message;
    }

    /**
     * Builds a static map image URL for the stored coordinates, longitude first, 300 by 150 at
     * zoom 16 and scale 2 with a marker at the point, and preloads it with Glide. Sending begins
     * only inside a Glide callback. On success the bitmap is first Base64-encoded into the thumb;
     * on failure the message goes out without it. Both paths queue the id and mark SENDING just
     * before sendMessage.
     */
    public void sendLocationMessage(final QBChatMessage message, final String dialogId, final MessageSendListener sendListener) {
        String url = "" +
                message.getExtra().getLng() + "," + message.getExtra().getLat() +
                "&width=300&height=150&zoom=16&scale=2&markers=" + message.getExtra().getLng() + "," + message.getExtra().getLat() +
                "&markerStyles=-1,http://api.map.baidu.com/images/marker_red.png";

        Glide.with(getContext2()).asBitmap().listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                String bitMap = FileUtils.bitmapToBase64(bitmap);
                message.getExtra().setThumb(bitMap);
                try {
                    pendingMessageIds.offer(message.getId());
                    message.setSendState(QBMessageState.SENDING);
                    sendListener.onSending("", message, message.getDialogId());
                    sendMessage(dialogId, message, sendListener);
                } catch (Exception e) {
                    // Any exception while sending shows a toast and logs the user out through
                    // UserManager.
                    Toaster.shortToast("");
                    UserManager.logout(getContext2(), TAG);
                }
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Sent without the map image.
                pendingMessageIds.offer(message.getId());
                message.setSendState(QBMessageState.SENDING);
                sendListener.onSending("", message, message.getDialogId());
                sendMessage(dialogId, message, sendListener);
                return false;
            }
        }).load(url).preload();
    }

    /**
     * The description falls back to body when there is no title. recipientsIds is copied with
     * addAll, so it must not be null. The current user, taken from IMManager's stored user, is
     * removed from the copy in the same way as in createFileMessage.
     */
    public QBChatMessage createArticleMessage(String dialogId, List<String> recipientsIds, String title, String description, String imageUrl,String body) {
        ChatMessageExtra extra = new ChatMessageExtra();
        extra.setArticleTitle(title);
        if (TextUtils.isEmpty(title)){
            extra.setArticleDescription(body);
        }else{
            extra.setArticleDescription(description);
        }
        extra.setArticleImageUrl(imageUrl);
        QBChatMessage message = new QBChatMessage();
        message.setSenderId(IMManager.getCurrentUserSp().getId());
        message.setBody(body);
        message.setType(10);
        message.setDateSent(System.currentTimeMillis());
        message.setExtra(extra);
        message.setDialogId(dialogId);

        ArrayList<String> recipients = new ArrayList<String>();
        recipients.addAll(recipientsIds);
        for (String id : recipients) {
            if (id.equals(IMManager.getCurrentUserSp().getId())) {
                recipients.remove(id);
                break;
            }
        }
        message.setRecipientIds(recipients);
        message.setReadIds(new ArrayList<String>());

        return message;
    }

    /**
     * Queues the id, marks the message SENDING and labels it article before sending to the
     * dialogId argument.
     */
    public void sendArticleMessage(QBChatMessage message, String dialogId, MessageSendListener sendListener){
        pendingMessageIds.offer(message.getId());
        message.setSendState(QBMessageState.SENDING);
        sendListener.onSending("article",message,message.getDialogId());
        sendMessage(dialogId, message, sendListener);
    }

    /**
     * Starts an asynchronous user lookup and returns a canceler that wraps the same request, so
     * the caller can abandon it.
     */
    public static QBRequestCanceler fetchUser(String id, QBEntityCallback callback) {
        QueryGetUser request = new QueryGetUser(id);
        request.performAsync(callback);
        return new QBRequestCanceler(request);
    }


    /**
     * Stores the user's dialog ids first, so the request and delete steps that follow work on that
     * list, in that order.
     */
    public void syncDialogs(Context context, ArrayList<String> userDialogs) {
        SyncDialogUtils.getInstance(context).setUserDialogs(userDialogs);
        SyncDialogUtils.getInstance(context).requestDialogs();
        SyncDialogUtils.getInstance(context).deleteDialogs();
    }

    /**
     * Static, so it changes the value for the single instance no matter when it is called.
     */
    public static void setRetryTimeout(long retryTimeout) {
        QBChatService.retryTimeout = retryTimeout;
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Passes the chat resource read at construction time, and otherwise forwards its arguments
     * unchanged.
     */
    public void login(final String JWToken, final QBUser userData, final String downloadUrl, final QBEntityCallback fenHaoInfoBack) {
        Log.d("QBChatService", "login == 1");
        loginInternal(JWToken, userData, downloadUrl, chatResource, fenHaoInfoBack);

    }

    /**
     * The Runnable is run with run(), so everything happens on the calling thread. onSuccess means
     * connect returned without a URISyntaxException; connection and authentication results arrive
     * later through socket listeners. Both callbacks receive null arguments.
     */
    public void loginInternal(final String jwToken, final QBUser userData, final String downloadUrl, final String resource, final QBEntityCallback fenHaoInfoBack) {
        new Runnable() {
            @Override
            public void run() {
                try {
                    QBChatService.this.connectWithUser(jwToken, userData, downloadUrl, resource);
                    if (fenHaoInfoBack != null) {
                        fenHaoInfoBack.onSuccess(null, null);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    if (fenHaoInfoBack != null) {
                        fenHaoInfoBack.onError(null, null);
                    }
                }
            }
        }.run();
    }

    /**
     * downloadUrl fills connect's deviceToken parameter and jwToken its sessionToken, so they
     * appear in the socket query under those names. The endpoint comes from QBSettings.
     */
    public synchronized void connectWithUser(final String jwToken, final QBUser userData, String downloadUrl, final String resource) throws URISyntaxException {
        isSocketReady();
        connect(QBSettings.getInstance().getChatEndpoint(), downloadUrl, jwToken, userData.getId(), userData);
    }

    /**
     * After resetConnection, or before any user is known, it returns a new placeholder user
     * holding only userId, so callers get a non-null user.
     */
    public QBUser getCurrentUser() {
        if (null == currentUser) {
            QBUser tempUser = new QBUser();
            tempUser.setId(userId);
            return tempUser;
        }
        return currentUser;
    }


    /**
     * Wraps disconnect and the callback in a Task bound to scheduledExecutor. The callback
     * receives null arguments.
     */
    public void runWithCallback(final QBEntityCallback callback) {
        new Task() {
            @Override
            public void execute() {
                disconnect();
                if (callback != null) {
                    callback.onSuccess(null, null);
                }
            }
        };
    }

    /**
     * Marks the client closed, cancels the heartbeat and disconnects when a socket exists, then
     * resets in every case. The next connect therefore builds a new socket with fresh query tokens
     * and handlers bound again.
     */
    public synchronized void disconnect() {
        closed = true;
        if (socket != null) {
            cancelHeartbeat();
            socket.disconnect();
        }
        resetConnection();
    }

    /**
     * cancel(true) may interrupt a heartbeat that is running. Setting the field to null makes
     * repeated calls do nothing.
     */
    public void cancelHeartbeat() {
        if (heartbeatTask != null && !heartbeatTask.isCancelled()) {
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }
    }

    /**
     * The callback cancels the heartbeat again after disconnect, which already did so. Errors are
     * ignored.
     */
    public synchronized void disconnectAsync() {
        runWithCallback(new QBEntityCallback() {
            @Override
            public void onSuccess(Object o, Bundle bundle) {
                cancelHeartbeat();
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {

            }
        });
    }

    /**
     * Setting currentUser to null makes getCurrentUser fall back to a placeholder. Setting
     * signalingManager to null makes the next getSignalingManager bind to the new socket.
     */
    final void resetConnection() {
        Lo.g("clearUserConnection");
        cancelHeartbeat();
        socket = null;
        currentUser = null;
        signalingManager = null;
    }

    /**
     * Returns null until a socket is connected. After that it keeps the manager built for that
     * socket until resetConnection.
     */
    public synchronized QBVideoChatWebRTCSignalingManager getSignalingManager() {
        if (isSocketReady() && signalingManager == null) {
            signalingManager = QBVideoChatWebRTCSignalingManager.getInstanceFor(socket);
        }
        return signalingManager;
    }

    /**
     * Same test as isSocketAlive: a socket exists and reports itself connected.
     */
    public boolean isSocketReady() {
        return socket != null && socket.connected();
    }

    public boolean isSocketAlive() {
        return socket != null && socket.connected();
    }

    /**
     * Base for background jobs built on ThreadTask with the single-thread scheduledExecutor and
     * null as the first constructor argument.
     */
    abstract class Task extends ThreadTask {

        public Task() {
            super(null, scheduledExecutor);
        }
    }
}
