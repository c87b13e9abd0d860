package com.jalbenia.im.push;

import android.content.Context;

import com.huawei.hms.api.HuaweiApiClient;
import com.umeng.message.PushAgent;

/**
 * Sets up push delivery while the chat socket is down. Umeng serves ordinary phones; on Huawei
 * phones the HMS client is kept in {@link #client} by whoever connects it.
 * <p>
 * The handlers are the classes PushManager$1 (notification tap), PushManager$2 (message
 * notification) and PushManager$3 (registration result) beside this file. PushManager declares no
 * anonymous or local classes, so javac's own names never clash with theirs.
 */
public class PushManager {

    private static PushManager instance;

    public HuaweiApiClient client;

    private PushManager() {
    }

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
        pushAgent.setNotificationClickHandler(new PushManager$1(this));
        pushAgent.setMessageHandler(new PushManager$2(this));
        pushAgent.register(new PushManager$3(this, context));
    }
}
