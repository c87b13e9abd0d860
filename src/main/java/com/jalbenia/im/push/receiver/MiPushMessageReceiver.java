/*
 * Receives Xiaomi push SDK callbacks. Each successful command result (resultCode 0) is stored in
 * an instance field chosen by the command name, with the first and, for accept-time, the second
 * command argument as the value. Arrived notifications and pass-through messages are handed to
 * handleMessage. A clicked notification opens the "url" from its extras. onReceiveMessage prefixes
 * the description of a message not yet notified when ExpressionUtil reports an @-mention of the
 * current user's full name.
 */
package com.jalbenia.im.push.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.jalbenia.im.chat.ChatSession;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import internet.request.QBRequestGetBuilder;

import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {

    /**
     * Each of these fields is assigned only after a matching command reports resultCode 0, so it
     * stays null until then.
     */
    private String regId;
    private String topic;
    private String alias;
    private String account;
    private String acceptStartTime;
    private String acceptEndTime;
    private long lastId = -1;
    private QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.d("mipush_message1=", String.valueOf(message.getDescription()));
        handleMessage(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.d("mipush_message2=", String.valueOf(message.getDescription()));
        Log.d("MiPushMessageReceiver", "MiPushMessage " + message.getContent() + " clicked");
        // getExtra() must return a map here; only a missing "url" key ends the handler without
        // starting an activity.
        String url = message.getExtra().get("url");
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required because the activity is launched from a receiver context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.d("mipush_message3=", message.toString());
        handleMessage(context, message);
    }

    /**
     * 接收到mipush消息
     *
     * @param miPushMessage
     */
    @Override
    public void onReceiveMessage(Context context, MiPushMessage miPushMessage) {
        // Only messages that are not already notified and that carry a description are examined.
        if (!miPushMessage.isNotified() && miPushMessage.getDescription() != null) {
            String message = miPushMessage.getDescription();
            Log.d("mipush_message3=", miPushMessage.getDescription());
            // ChatSession.getCurrentUser() must return a user here or this line throws; its full
            // name is the mention target checked in the text.
            boolean flag = ExpressionUtil.getAtExpressionString(message, ChatSession.getCurrentUser().getFullName());
            if (flag == true) {
                // The message object is changed in place; e.g. a description "hello" becomes
                // "[有人@你]hello".
                miPushMessage.setDescription("[有人@你]" + message);
                Log.d("mipush_message4=", miPushMessage.getDescription());
            }
        }
    }


    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null or short argument list gives null for the missing positions, so cmdArg2 is null
        // for single-argument commands.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Only resultCode 0 counts as success; on any other code the stored value is left
        // unchanged.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                regId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                alias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                // Set and unset commands both store their argument, so alias holds the value named
                // by the last successful command of either kind; account and topic behave the same
                // way.
                alias = cmdArg1;
            }

        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0) {
                account = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0) {
                account = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                topic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                topic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0) {
                // accept-time is the only command that uses two arguments, taken as the start and
                // end of the window in that order.
                acceptStartTime = cmdArg1;
                acceptEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        // This repeats the register branch of onCommandResult, so regId is set by whichever of the
        // two callbacks delivers a successful result.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                regId = cmdArg1;
                Log.d("mipush_message3=", regId);
            }
        }
    }

    // mipush回传消息处理,目前不做任何处理
    private void handleMessage(Context context, MiPushMessage message) {
    }

}
