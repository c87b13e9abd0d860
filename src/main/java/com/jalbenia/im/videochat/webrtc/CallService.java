package com.jalbenia.im.videochat.webrtc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.dialog.listeners.SocketConnectionListener;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.core.utils.DeviceUUID;
import com.jalbenia.im.videochat.webrtc.callbacks.WeMeetingRtcManagerCallbacks;
import com.jalbenia.im.wemeeting.ui_demo.activity.IncomeCallActivity;

/**
 * Keeps the signed-in user reachable for calls: it takes incoming sessions from the chat socket
 * (through WebRtcSessionManager), opens the incoming-call screen, and signs in to the chat again
 * two seconds after the connection failed.
 */
public class CallService extends Service implements WeMeetingRtcManagerCallbacks {

    static final String TAG = "CallService";
    private static final String EXTRA_USER = "user";

    QBChatService chatService;
    SocketConnectionListener connectionListener;
    /**
     * Set while the chat socket reports that it is connecting; a retry waits for the outcome.
     */
    boolean connecting;
    private QBUser currentUser;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                startLoginToChat();
            }
        }
    };

    public static void start(Context context, QBUser user) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_USER, user);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        chatService = QBChatService.getInstance();
        connectionListener = new CallSocketListener(this);
        chatService.addSocketListener(connectionListener);
        WebRtcSessionManager sessionManager = WebRtcSessionManager.getInstance(getApplicationContext());
        WeMeetingRTCManager.getInstance().initQBRTCClientWithOutCamera(sessionManager);
        sessionManager.addWeMeetingRtcManagerCallbacks(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getSerializableExtra(EXTRA_USER) != null) {
            currentUser = (QBUser) intent.getSerializableExtra(EXTRA_USER);
        }
        return START_STICKY;
    }

    /**
     * An incoming call whose dialog is known: the incoming-call screen takes it.
     */
    @Override
    public void onReceiveCall() {
        IncomeCallActivity.start(this);
    }

    /**
     * Signs in to the chat again with the kept IM token, unless a connection attempt is running
     * or the socket is up.
     */
    final void startLoginToChat() {
        String token = BaseService.getBaseService().getPaaSToken();
        if (connecting || chatService.isSocketAlive() || currentUser == null || token == null || token.isEmpty()) {
            return;
        }
        Log.d(TAG, "login to chat again for " + currentUser.getId());
        chatService.login(token, currentUser, new DeviceUUID(this).getDeviceUuid().toString(), null);
    }

    @Override
    public void onDestroy() {
        handler.removeMessages(1);
        chatService.removeSocketListener(connectionListener);
        WebRtcSessionManager.getInstance(getApplicationContext()).removeWeMeetingRtcManagerCallbacks(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
