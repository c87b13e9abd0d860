package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Handler;
import android.os.Message;

import com.jalbenia.im.core.utils.SingleInstanceToaster;

/**
 * Dispatches ChatActivity messages by what; codes other than 1004 and 1005 are ignored.
 */
class ChatActivityMessageHandler extends Handler {
    final ChatActivity activity;

    ChatActivityMessageHandler(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1004:
                // Relays to the activity's own handler as 1003 after 500 ms.
                activity.handler.sendEmptyMessageDelayed(1003, 500);

                break;
            case 1005:
                // Remaining recording time warning
                if (msg.arg1 > 0) {
                    SingleInstanceToaster.toastShort("录音结束还有" + msg.arg1 + "s");
                }
                break;
            default:
                break;

        }
    }
}
