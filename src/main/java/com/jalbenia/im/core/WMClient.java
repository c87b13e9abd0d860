/*
 * Holds the SDK's process-wide setup in a lazily created singleton. On the first init it keeps the
 * application context, registers activity lifecycle callbacks, sets the log directory and stores
 * the version name. It then initializes the toaster, followed by the auth, contacts, dialog and IM
 * managers in that order. Separate setters pass account credentials, server domains and
 * certificate files on to QBSettings or Utils. The lifecycle callbacks count started activities
 * and tell one registered AppStateListener when the app moves between foreground and background.
 * Login state is read from the chat service's socket readiness.
 */
package com.jalbenia.im.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.log.LogUtils;
import com.jalbenia.im.push.PushManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class WMClient {
    public static final String TAG = "WMClient";
    private static WMClient instance;
    private Context mContext;
    /**
     * Makes init run only once. It is set only after every setup step has finished, so an
     * exception in a step leaves it false.
     */
    private boolean sdkInited = false;
    /**
     * Single listener slot: addAppStateListener replaces whatever listener was held before.
     */
    AppStateListener appStateListener;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means no activity of
     * this app is started.
     */
    int activityAccount = 0;
    private boolean sessionChecking = false;

    private WMClient() {

    }

    public static WMClient getInstance() {
        if(instance == null) {
            instance = new WMClient();
        }
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Later calls are ignored, whatever context or version they pass. The application context is
     * kept rather than the given one, and registerActivityLifecycleCallbacks casts it to
     * Application. Managers come last because each of them receives mContext, which must already
     * be set.
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void init(Context context, String version){
        if(!sdkInited){
            mContext = context.getApplicationContext();
            registerActivityLifecycleCallbacks();
            initLog();
            QBSettings.getInstance().setVersionName(version);
            Toaster.init(context);
            initManagers();
            sdkInited = true;
        }

    }

    /**
     * 初始化bugly
     */
    public void initBugly(Context context) {
        // Reads this process's name from /proc and records on the strategy whether to upload: true
        // when the name equals the package name or could not be read (null).
        String packageName = context.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        Bugly.init(context,"YOUR_BUGLY_APP_ID",true);
    }

    /**
     * Relies on mContext having been set by init; a call made before init passes null to every
     * manager.
     */
    public void initManagers() {
        WeMeetingAuthManager.getInstance().init(mContext);
        WeMeetingContactsManager.getInstance().init(mContext);
        WeMeetingDialogManager.getInstance().init(mContext);
        IMManager.getInstance().init(mContext);
    }

    /**
     * 初始化推送服务
     */
    public void initPush(Context context) {
        PushManager.getInstance().initUmengPush(context);
    }

    /**
     * 设置鉴权信息
     */
    public void setAccountInfo(Context context, String appId,String authKey, String authSecret, String accountKey) {
        QBSettings.getInstance().init(context, appId, authKey, authSecret);
        QBSettings.getInstance().setAccountKey(accountKey);
    }

    public void setServiceInfo(String apiDomain,String demoDomain, String chatDomain) {

        QBSettings.getInstance().setServerApiDomain(apiDomain);
        QBSettings.getInstance().setDemoApiDomain(demoDomain);
        QBSettings.getInstance().setChatServerDomain(chatDomain);
    }

    /**
     * Two-domain form: the API domain is also stored as the demo API domain.
     */
    public void setServiceInfo(String apiDomain, String chatDomain) {
        QBSettings.getInstance().setServerApiDomain(apiDomain);
        QBSettings.getInstance().setDemoApiDomain(apiDomain);
        QBSettings.getInstance().setChatServerDomain(chatDomain);
    }

    public void setTrustCertFile(Context context,String certFile) {
        Utils.trustCerts(context, certFile);
    }
    /**
     * 初始化日志
     */
    public void initLog() {
        // A failure here does not stop init: the exception is printed and setup continues.
        try{
            LogUtils.setLogDir("/sdcard/wemeeting/");
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerActivityLifecycleCallbacks() {
        // Captured so the anonymous callbacks read and update this instance's counter and
        // listener.
        final WMClient wmClient = this;
        ((Application)mContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The count goes from 0 to 1 only when an activity starts while none was started,
                // as at launch or on return from background. When switching activities, Android
                // starts the new one before it stops the old one, so the count goes 1, 2, 1 and no
                // event fires. The transition is used up even if no listener is set.
                wmClient.activityAccount++;
                if(wmClient.activityAccount == 1) {
                    if(wmClient.appStateListener != null) {
                        wmClient.appStateListener.onForeground(activity);
                        Log.e(TAG,"app回到前台");
                    }

                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Reaching 0 means no started activity remains; the listener receives the activity
                // that stopped last.
                wmClient.activityAccount--;
                if(wmClient.activityAccount == 0) {
                    if (wmClient.appStateListener != null) {
                        Log.e(TAG, "app不在前台");
                        wmClient.appStateListener.onBackground(activity);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
    public void addAppStateListener(AppStateListener appStateListener) {
        this.appStateListener = appStateListener;
    }

    /**
     * Clears the slot only when the given listener is the one held, so removing an older listener
     * does not drop a newer one.
     */
    public void removeAppStateListener(AppStateListener listener) {
        if (appStateListener == listener) {
            appStateListener = null;
        }
    }

    /**
     * Returns the first line of /proc/<pid>/cmdline, trimmed. cmdline ends arguments with NUL
     * characters, and trim strips those at either end because they are below space. On any error
     * the stack trace is printed and null is returned. The reader is closed in every case.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!android.text.TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            ThrowableExtension.printStackTrace( throwable) ;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                ThrowableExtension.printStackTrace( exception) ;
            }
        }
        return null;
    }


    /**
     * 返回当前用户的登录状态
     * @return boolean 登录状态
     */
    public boolean isLoggedIn() {
        // Logged in here means only that the chat service's socket is ready; no stored credentials
        // are checked.
        return QBChatService.getInstance().isSocketReady();
    }

    /**
     * app前后台状态监听
     */
    public interface AppStateListener {
        void onBackground(Activity activity);
        void onForeground(Activity activity);
        void onDestroyed(Activity activity);
    }
}
