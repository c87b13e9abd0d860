/*
 * Shows toasts through one shared Toast, which is reused so each new message replaces the one on
 * screen. init must run first to store the context and create that Toast. showMessage and the
 * toast helpers then post the text and duration to a Handler, which cancels, updates and shows the
 * Toast.
 */
package com.jalbenia.im.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 全局使用的Toast
 */
public class SingleInstanceToaster {
    private static Context context;
    /**
     * Created with the no-argument Handler constructor when the class is first loaded. It binds to
     * that thread's Looper, so every toast is shown on that thread whichever thread posts it.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (toast != null) {
                toast.cancel();
            }

            // Any duration other than LENGTH_LONG falls back to LENGTH_SHORT.
            switch (msg.arg1) {
                case Toast.LENGTH_SHORT:
                    toast.setDuration(Toast.LENGTH_SHORT);
                    break;
                case Toast.LENGTH_LONG:
                    toast.setDuration(Toast.LENGTH_LONG);
                    break;
                default:
                    toast.setDuration(Toast.LENGTH_SHORT);
                    break;
            }
            toast.setText((CharSequence) msg.obj);
            toast.show();
        }
    };
    static Toast toast;
    static Object lock = new Object();

    @SuppressLint("ShowToast")
    public static void init(Context context) {
        SingleInstanceToaster.context = context;
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public static void showMessage(CharSequence text, int duration){
        // Null or empty text is dropped here; the resource-id overload has no such check.
        if (TextUtils.isEmpty(text)){
            return;
        }
        Message message = handler.obtainMessage();
        message.arg1 = duration;
        message.obj = text;
        handler.sendMessage(message);
    }

    public static void showMessage(int text, int duration){
        Message message = handler.obtainMessage();
        message.arg1 = duration;
        // The string resource is resolved when the message is posted, using the context stored by
        // init.
        message.obj = context.getString(text);
        handler.sendMessage(message);
    }

    public static void toastLong(CharSequence text) {
        showMessage(text, Toast.LENGTH_LONG);
    }

    public static void toastLong(int text) {
        showMessage(text, Toast.LENGTH_LONG);
    }

    public static void toastShort(CharSequence text) {
        showMessage(text, Toast.LENGTH_SHORT);
    }

    public static void toastShort(int text) {
        showMessage(text, Toast.LENGTH_SHORT);
    }

}
