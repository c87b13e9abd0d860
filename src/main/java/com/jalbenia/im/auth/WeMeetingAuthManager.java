/*
 * Singleton front for login state: it keeps the application context set by init and routes socket
 * work to the chat services, the stored user and token to SharedPreferencesUtil, PaaSTokenUtils
 * and the user database, and push-token and profile requests to QBAuth and QBUsers. init must run
 * before any method that reads appContext, such as the device id, saveUser, logout, push
 * registration and the update callback, since it is null until then. logout tears down in a fixed
 * order: push account, server-side device token, stored user and token, notifications, listeners,
 * socket.
 */
package com.jalbenia.im.auth;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.chat.ChatSessionManager;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.DeviceUUID;
import com.jalbenia.im.core.utils.PaaSTokenUtils;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.users.QBUsers;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.umeng.message.PushAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import internet.callback.QBEntityCallback;
import internet.exception.BaseServiceException;

public class WeMeetingAuthManager {
    /**
     * Package-visible so the callbacks in this package can reach the database and toasts through
     * the manager; null until init runs.
     */
    Context appContext = null;
    private static WeMeetingAuthManager instance;
    public static final String TAG="WeMeetingAuthManager";
    private final int firstCode;
    private final int secondCode;

    public static WeMeetingAuthManager getInstance() {
        // Created lazily on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new WeMeetingAuthManager();
        }
        return instance;
    }

    private WeMeetingAuthManager() {
        firstCode = 1001;
        secondCode = 1002;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not held beyond its own lifetime.
        appContext = context.getApplicationContext();
    }


    //获取设备id
    public DeviceUUID getDeviceUUid() {
        // Builds a new DeviceUUID from the stored context on every call.
        return new DeviceUUID(appContext);
    }

    //检测socket是否连接
    public boolean isConnected() {
        return QBChatService.getInstance().isSocketAlive();
    }

    // 连接socket
    public void connectToSocket(String token, QBUser user, QBEntityCallback<Void> callback) {
        DeviceUUID deviceUUID = getDeviceUUid();
        // The socket login sends the device UUID as a string together with the token and user; the
        // callback receives the connect result.
        ChatSessionManager.getInstance().connect(token, user, deviceUUID.getDeviceUuid().toString(), callback);
    }

    // 保存当前登录用户
    public void saveUser(QBUser user) {
        // Marks the user as SELF before both saves, so the preference copy and the database row
        // both carry that type.
        user.setType(QBUserType.SELF);
        SharedPreferencesUtil.saveQbUser(user);
        QbUsersDbManager.getInstance(appContext).saveUser(user);
    }

    //断开socket
    public boolean disConnectSocket() {
        QBChatService.getInstance().disconnect();
        // Returns true whatever disconnect does.
        return true;
    }

    // 登出
    public void logout() {
        // Clears the stored user, token and listeners and closes the socket, whether or not the
        // chat session is connected.
        String registId = MiPushClient.getRegId(appContext);
        // Failures while unsetting the push account are only printed, so the rest of logout still
        // runs.
        try {
            SharedPreferencesUtil.getQbUser();
            MiPushClient.unsetUserAccount(appContext, registId,"");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Started before the stored user and token are cleared; it runs asynchronously and its
        // result is only logged.
        cancelDeviceToken(new LogoutCallback(this));
        SharedPreferencesUtil.removeQbUser();
        PaaSTokenUtils.clearTokenData();
        MiPushClient.clearNotification(appContext);
        QBChatService.getInstance().clearMessageListeners();
        QBChatService.getInstance().disconnect();
    }



    //注销设备token
    public void cancelDeviceToken(QBEntityCallback<Void> qbEntityCallback){
        QBAuth.cancelDeviceToken(qbEntityCallback);
    }

    //注册设备token
    public void registDeviceToken(QBUser qbUser) {
        // 友盟消息通知
        if (!android.os.Build.MANUFACTURER.toLowerCase().equals("huawei")) {
            Log.i("UMeng_PUSH", "device token send");
            PushAgent mPushAgent = PushAgent.getInstance(appContext);
            if (!TextUtils.isEmpty(mPushAgent.getRegistrationId())) {
                // The user id comes from the chat session's current user, not from the qbUser
                // argument, so the session must already have a current user.
                QBUser tmp = ChatSessionManager.getCurrentUser();
                QBAuth.registerDeviceToken(mPushAgent.getRegistrationId(),
                        tmp.getId(), new DeviceTokenCallback(this));
            }
        }
    }

    /**
     * Sends the given token and user id straight to QBAuth with the caller's callback, with no
     * manufacturer or registration-id checks.
     */
    public void registDeviceToken(String deviceToken, String userid, final QBEntityCallback<Void> qbEntityCallback) {
        QBAuth.registerDeviceToken(deviceToken,userid, qbEntityCallback);
    }

    //记住上次登录的用户信息
    public void setLastLoginUser(QBUser qbUser) {
        // A null user is ignored, so the previously stored user stays in place.
        if (qbUser != null) {
            SharedPreferencesUtil.saveQbUser(qbUser);
        }
    }

    //取得上次登录的用户信息
    public QBUser getLastLoginUser() {
        return SharedPreferencesUtil.getQbUser();
    }

    //记住上次登录的token
    public void setLastLoginToken(String token) {
        // The token is set on the base service before saveTokenData runs; a null token changes
        // nothing, and a BaseServiceException is only printed.
        try {
            if (token != null) {
                QBAuth.getBaseService().setPaaSToken(token);
                PaaSTokenUtils.saveTokenData();
            }
        } catch (BaseServiceException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    //取得上次登录的token
    public String getLastLoginToken() {
        return PaaSTokenUtils.getCurrentToken();
    }

    public void getLocation(QBEntityCallback qbEntityCallback) {
        QBUsers.getLocation(qbEntityCallback);
    }

    public void qrcodeConfirm(String loginKey,QBEntityCallback<Void> qbEntityCallback){
        QBAuth.registerByCode(loginKey, qbEntityCallback);
    }

    public void changeUserInfo(QBUser qbUser,QBEntityCallback<QBUser> qbEntityCallback){
        // The result goes through UserUpdateCallback, which refreshes the stored user before the
        // caller's callback sees it.
        QBUsers.updateUser(qbUser,new UserUpdateCallback(this, qbEntityCallback));
    }
}
