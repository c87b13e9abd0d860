/*
 * Application subclass that keeps a static instance and counts started activities to tell
 * foreground from background. When the first activity starts, it marks the app active, turns off
 * the push client, broadcasts the foreground action and cancels any pending disconnect. When the
 * last one stops, it enables push and syncs dialogs if the saved user has an id. It also starts a
 * one-second ticker that disconnects chat after about a minute in the background. The counter,
 * idle seconds, handler and task are shared between the lifecycle callbacks and the ticker.
 */
package com.jalbenia.im.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.dialog.SyncDialogUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class CoreApp extends MultiDexApplication {

    private static CoreApp instance;
    static final String logTag = CoreApp.class.getSimpleName();
    public static final String action = "com.jalbenia.action.backToForeground";
    /**
     * Static flag read by disconnectTask and other classes; true only while at least one activity
     * is started.
     */
    public static boolean isActive = false;
    public Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = this;
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
    /**
     * Returns null until onCreate has run.
     */
    public static synchronized CoreApp getInstance() {
        return instance;
    }

    // Number of started activities; zero means the app is in the background
    int startedActivityCount = 0;
    ActivityLifecycleCallbacks lifecycleCallbacks =
            new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    Log.e(logTag, activity.getLocalClassName()+"---Started");
                    // A count of 0 before the increment means a switch from background to
                    // foreground; later starts only raise the count.
                    if (startedActivityCount == 0) {
                        Log.e(logTag, "app\u56de\u5230\u524d\u53f0");
                        // Resetting the idle seconds and removing the task stops a running
                        // countdown, so coming back within the minute keeps the chat connected.
                        idleSeconds = 0;
                        isActive = true;
                        MiPushClient.disablePush(activity);
                        BroadcastManager.getInstance(context).sendBroadcast(action);
                        handler.removeCallbacks(disconnectTask);
                    }
                    startedActivityCount++;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Log.e(logTag, activity.getLocalClassName() + "---Stopped");
                    // Decrement first so that stopping the last started activity brings the count
                    // to 0. When moving between activities, the next one starts before the
                    // previous one stops, so the count stays above 0.
                    startedActivityCount--;
                    if (startedActivityCount == 0) {
                        Log.e(logTag, "app\u4e0d\u5728\u524d\u53f0");
                        isActive = false;
                        MiPushClient.enablePush(activity);
                        // The first tick comes after one second; the task keeps reposting itself
                        // until idleSeconds reaches 60.
                        handler.postDelayed(disconnectTask, 1000);
                        // Dialogs are pushed only when the saved user has a non-empty id.
                        if(!TextUtils.isEmpty(SharedPreferencesUtil.getQbUser().getId())) {
                            SyncDialogUtils.getInstance(activity).pushDialogs();
                        }
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
    int idleSeconds = 0;
    Handler handler = new Handler();
    // Ticks once a second while in the background and disconnects the chat after 60 seconds
    Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            // Trace: runs 1 to 59 repost themselves, and the 60th reaches the else branch, about
            // 60 seconds after the last stop.
            idleSeconds++;
            if (idleSeconds < 60) {
                handler.postDelayed(this, 1000);
            } else {
                //主动断开socket
                Log.e(logTag, "\u4e3b\u52a8\u65ad\u5f00socket");
                // Keeps the connection if an activity has started again since the countdown began.
                if (!isActive) {
                    QBChatService.getInstance().disconnect();
                }
            }
        }
    };


    /**
     * True only when the current pid is in the running process list under a name equal to the
     * package name, so a secondary process of the app gets false.
     */
    public boolean shouldInitMiPush() {
        ActivityManager am =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos =
                am.getRunningAppProcesses();

        String mainProcessName = getPackageName();

        int myPid = Process.myPid();

        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
