/*
 * Receives callbacks from the Huawei push SDK. Token refreshes and push-channel state changes are
 * rebroadcast inside the app as ACTION_UPDATEUI intents, told apart by the integer extra "type": 1
 * for a token and 2 for channel state. Pass-through payloads are only decoded and logged. For a
 * notification tap, the notification is dismissed by its id, and a url is read from the first
 * object of the JSON array in "pushMsg" and opened in a viewing activity.
 */
package com.jalbenia.im.push.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 华为推送消息接收类.
 */
public class HuaweiPushReceiver extends PushReceiver {
    public static final String TAG = "HuaweiPushReceiver";
    /**
     * Action shared by the token and state broadcasts; a listener filters on it and reads "type"
     * to know which extras are present.
     */
    public static final String ACTION_UPDATEUI = "action.updateUI";

    /**
     * 这个方法在token发生更新的时候会被调用
     * @param content 用来接收Push token的上下文
     * @param token 刷新后的Push token
     * @param extras 附加数据
     */
    @Override
    public void onToken(Context content, String token, Bundle extras) {
        // extras must be non-null here or this call throws; belongId is only logged.
        String belongId = extras.getString("belongId");

        Log.i(TAG, "belongId为:" +belongId);
        Log.i(TAG, "Token为:" +token);

        new Thread(){
            @Override
            public void run() {
                //在这里通过自己的服务器向华为PUSH服务器发起申请调用Token
            }
        }.start();

        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATEUI);
        intent.putExtra("type", 1);
        intent.putExtra("token", token);
        // Restricting the broadcast to this package keeps it from reaching receivers in other
        // apps.
        intent.setPackage(content.getPackageName());
        content.sendBroadcast(intent);
    }

    /**
     * 这个方法用来接收透传消息
     * @param content 用来接收透传消息的上下文
     * @param msg 透传消息的内容
     * @param extras 透传消息中用户的自定义参数
     * @return true 表示已经处理该消息, false 表示该消息将在展示
     */
    @Override
    public boolean onPushMsg(Context content, byte[] msg, Bundle extras) {
        try {
            // The raw bytes are decoded as UTF-8; a decoding failure is only printed, never
            // rethrown, and the method still returns false.
            String text = new String(msg, "UTF-8");
            Log.i(TAG, "收到PUSH透传消息,消息内容为:" + text);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);

        }
        return false;
    }

    /**
     * 当客户端收到通知栏消息点击事件,回调到本接口
     * @param context 不建议处理UI
     * @param event 事件类型
     * @param extras 通知消息的附加数据
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // A missing id defaults to 0, which skips the cancel below.
            int notifyId = extras.getInt("pushNotifyId", 0);
            Log.i(TAG, "收到通知栏消息点击事件,notifyId:" + notifyId);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
        }
        // This parsing runs for every event type, not only the two click events; e.g. a msg of
        // [{"url":"x"}] yields "x", while text that is not a JSON array leaves url as "".
        String msg = extras.getString("pushMsg");
        String url = "";
        try{
            JSONArray jsons = new JSONArray(msg);
            JSONObject json = (JSONObject) jsons.get(0);
            // optString yields "" when the key is absent, which the length check below treats as
            // having no link.
            url = json.optString("url");
        }catch (JSONException e){
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        Log.i(TAG, "收到通知栏消息,message:" + msg);
        Log.i(TAG, "收到通知栏消息,url:" + url);

        // The base handler runs before any activity is started, and also when no url was found.
        super.onEvent(context, event, extras);
        if (url == null || url.length() == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * PUSH通道状态回调
     * @param context 不建议处理UI
     * @param pushState 通道连接状态
     */
    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.i(TAG, "Push连接状态为:" + pushState);
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATEUI);
        // Type 2 marks a channel-state update, with the boolean carried under "pushState".
        intent.putExtra("type", 2);
        intent.putExtra("pushState", pushState);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
