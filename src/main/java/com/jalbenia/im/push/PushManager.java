/*
 * Keeps one PushManager, made lazily under a lock, whose initUmengPush hooks three handlers into
 * Umeng's PushAgent and then starts registration. A tapped notification carrying a custom string
 * opens it as a URL. Each incoming message is rebroadcast inside the app under the action
 * receivePushMessage, with its text, before Umeng builds its usual notification. Registration
 * success and failure both end in one status broadcast.
 */
package com.jalbenia.im.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.huawei.hms.api.HuaweiApiClient;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

/**
 * Sets up push delivery while the chat socket is down. Umeng serves ordinary phones; on Huawei
 * phones the HMS client is kept in {@link #client} by whoever connects it.
 * <p>
 * The handlers are the nested classes NotificationClickHandler (notification tap),
 * MessageNotificationHandler (message notification) and RegisterCallback (registration result).
 */
public class PushManager {

    private static PushManager instance;

    public HuaweiApiClient client;

    private PushManager() {
    }

    /**
     * synchronized so concurrent first calls still make only one instance.
     */
    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Registers the device with Umeng; the registration id is sent to the server after sign-in
     * (WeMeetingAuthManager.registDeviceToken).
     */
    public void initUmengPush(Context context) {
        PushAgent pushAgent = PushAgent.getInstance(context);
        pushAgent.setNotificationClickHandler(new NotificationClickHandler(this));
        pushAgent.setMessageHandler(new MessageNotificationHandler(this));
        // Handlers are set before register so they are in place for the first callbacks.
        pushAgent.register(new RegisterCallback(this, context));
    }

    static class NotificationClickHandler extends UmengNotificationClickHandler {
        final PushManager manager;

        NotificationClickHandler(PushManager manager) {
            this.manager = manager;
        }

        @Override
        public void dealWithCustomAction(Context context, UMessage msg) {
            // custom is the free-form string sent with the push; it is opened as a URL, and a push
            // without one is ignored.
            String url = msg.custom;
            if (url == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            // NEW_TASK is needed because the context here is not necessarily an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    static class MessageNotificationHandler extends UmengMessageHandler {
        final PushManager manager;

        MessageNotificationHandler(PushManager manager) {
            this.manager = manager;
        }

        @Override
        public Notification getNotification(Context context, UMessage msg) {
            Log.e("UMeng_PUSH111",msg.toString());
            Intent intent = new Intent();
            intent.setAction("receivePushMessage");
            // Limits the broadcast to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            intent.putExtra("message", msg.toString());
            context.sendBroadcast(intent);
            // The default Umeng notification is still returned, so the broadcast adds to it rather
            // than replacing it.
            return super.getNotification(context, msg);
        }
    }

    static class RegisterCallback implements IUmengRegisterCallback {
        final PushManager manager;
        final Context context;

        RegisterCallback(PushManager manager, Context context) {
            this.manager = manager;
            this.context = context;
        }

        @Override
        public void onSuccess(String deviceToken) {
            //注册成功会返回device token
            Log.e("UMeng_PUSH","device token: "+deviceToken);
            // Listeners hear the same UPDATE_STATUS action on success and failure, so they must
            // check the registration state themselves.
            context.sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
        }

        @Override
        public void onFailure(String s, String s1) {
            Log.e("UMeng_PUSH","register failed: "+s+" "+s1);
            context.sendBroadcast(new Intent("com.umeng.message.example.action.UPDATE_STATUS"));
        }
    }
}
