/*
 * Tracks call sessions: one current session held statically, plus a map of sessions keyed by
 * dialog ID. As a session callback, it accepts an incoming session as current or rejects it
 * because another call is active. When the dialog of an accepted session is not cached locally, it
 * fetches the dialog, caches it with its occupants on a background thread, and then notifies the
 * registered WeMeetingRtcManagerCallbacks. It clears the current session when that session closes.
 * Callbacks must be registered before a session arrives, because onReceiveNewSession calls them
 * directly.
 */
package com.jalbenia.im.videochat.webrtc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.wemeeting.utils.StringUtils;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.DialogRemoteService;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl;
import com.jalbenia.im.videochat.webrtc.callbacks.WeMeetingRtcManagerCallbacks;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;
import internet.request.QBRequestGetBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 单例类
 */
public class WebRtcSessionManager extends QBRTCClientSessionCallbacksImpl {
    static final String TAG = "WebRtcSessionManager";
    Context context;
    private static WebRtcSessionManager instance;
    /**
     * Static, so it is shared process-wide independent of the instance. Null means no call is in
     * progress, which is what isConversation reports.
     */
    private static QBRTCSession currentSession;
    /**
     * Only one listener is held at a time; a later add replaces the earlier one.
     */
    WeMeetingRtcManagerCallbacks callbacks;

    // 按dialogId保存的会话
    private HashMap<String, QBRTCSession> sessions = new HashMap<>();


    private WebRtcSessionManager(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the instance with the first context passed; later contexts are ignored.
     */
    public static WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager(context);
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {

        return currentSession;
    }

    /**
     * 设置当前会话
     */
    public void setCurrentSession(QBRTCSession qbCurrentSession) {
        currentSession = qbCurrentSession;
    }

    /**
     * 根据dialogId获取会话
     */
    public QBRTCSession getSession(String channelId) {
        return sessions.get(channelId);
    }

    /**
     * 保存会话
     */
    public void saveSession(QBRTCSession qbrtcSession) {
        // Keyed by the session's dialog ID, so a second session for the same dialog replaces the
        // first.
        sessions.put(qbrtcSession.getDialogID(), qbrtcSession);
    }

    /**
     * 移除会话
     */
    public void removeSession(String channelId) {
        // An unknown ID leaves the map unchanged.
        if (null != sessions && sessions.containsKey(channelId)) {
            sessions.remove(channelId);
        }
    }

    @Override
    public void onReceiveNewSessionInfo(QBRTCSession session, String sessionInfoJson) {
        Log.e(TAG, "onReceiveNewSessionInfo");
        // Only the exact string "false" stores the session. Any other content, including null or
        // empty, removes it. In both cases a broadcast carrying the dialog ID follows.
        if (!StringUtils.isEmpty(sessionInfoJson) && "false".equals(sessionInfoJson)) {
            saveSession(session);
        } else {
            removeSession(session.getDialogID());
        }
        BroadcastManager.getInstance(context).sendBroadcast("com.jalbenia.action.receiveSessionInfo", session.getDialogID());
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        Log.d(TAG, "onReceiveNewSession to WebRtcSessionManager");
        if (session == null) {
            Log.d(TAG, "onReceiveNewSession == null");
            return;
        }

        // The first session wins: it becomes current before the dialog lookup, so a different
        // session arriving during the fetch is rejected in the else branch.
        if (currentSession == null) {
            Log.d(TAG, "currentSession == null");
            setCurrentSession(session);
            String dialogID = session.getDialogID();
            QBChatDialog chatDialog = QbDialogDbManager.getInstance(context).getDialogById(dialogID);
            // A dialog that is not cached locally is fetched first, so onReceiveCall fires only
            // after the fetch succeeds; on error or an empty result the call is rejected and the current
            // session cleared.
            if (chatDialog == null) {
                Log.e(TAG, "getChatDialogById = " + currentSession.getDialogID());
                // 获取dialog信息
                QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
                requestBuilder.setLimit(100);

                DialogRemoteService.getDialogsById(currentSession.getDialogID(), requestBuilder, new QBEntityCallback<ArrayList<QBChatDialog>>() {
                    @Override
                    public void onSuccess(ArrayList<QBChatDialog> chatDialogs, Bundle bundle) {
                        if (chatDialogs == null || chatDialogs.isEmpty()) {
                            // The current session is cleared only if it is still this session; it
                            // may have been closed and replaced while the request was pending.
                            if (session.isSameSession(getCurrentSession())) {
                                setCurrentSession(null);
                            }
                            session.rejectCall((Map) null);
                            return;
                        }
                        // Only the first returned dialog is cached. The save runs on a new thread,
                        // so onReceiveCall fires without waiting for the database writes.
                        SaveDataTask saveDataTask = new SaveDataTask(chatDialogs.get(0));
                        new Thread(saveDataTask).start();
                        Log.e(TAG, "getChatDialogById = onSuccess===onReceiveCall");
                        // 回调
                        callbacks.onReceiveCall();
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        Log.e(TAG, "getChatDialogById = onError===");
                        // Any error rejects the call and clears the current session; error code
                        // 10004 also logs the user out.
                        if (session.isSameSession(getCurrentSession())) {
                            setCurrentSession(null);
                        }
                        session.rejectCall((Map) null);
                        if (e.getErrorCode() == 10004) {
                            UserManager.logout(context.getApplicationContext(), TAG);
                        }
                    }
                });
            } else {
                // 回调
                callbacks.onReceiveCall();
            }

        } else {
            // A repeated notification carrying the current session's ID is ignored. Only a
            // different session ID is turned away.
            if (!currentSession.getSessionID().equals(session.getSessionID())) {
                Log.e(TAG, "currentSession = " + currentSession.getSessionID());
                // 已有其他会话，拒绝新会话
                session.rejectCall((Map) null);
            }
        }
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        Log.d(TAG, "onSessionClosed WebRtcSessionManager");
        // Closing some other session leaves the current one in place.
        if (session.isSameSession(getCurrentSession())) {
            setCurrentSession(null);
        }
    }

    public boolean isConversation() {
        return currentSession != null;
    }

    public void addWeMeetingRtcManagerCallbacks(WeMeetingRtcManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * The argument is not compared; any call clears whatever listener is registered.
     */
    public void removeWeMeetingRtcManagerCallbacks(WeMeetingRtcManagerCallbacks callbacks) {
        this.callbacks = null;
    }

    /**
     * Inner class, so it can reach the manager's context. It writes the dialog first, then for
     * each occupant a user record and a nickname row keyed by dialog ID and user ID.
     */
    class SaveDataTask implements Runnable {
        private QBChatDialog dialog;

        public SaveDataTask(QBChatDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // 保存信息
            QbDialogDbManager.getInstance(context).saveDialog(dialog);
            for (QBUser user : dialog.getOccupantUsers()) {
                // 保存用户信息
                QbUsersDbManager.getInstance(context).saveUser(user);
                NickNameDbHelper.getInstance(context).insertNickName(dialog.getDialogId(), user.getId(), user.getNickName());
            }
        }
    }
}
