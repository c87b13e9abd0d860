package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Handler;
import android.os.Message;

import com.jalbenia.im.core.utils.SingleInstanceToaster;

/**
 * Dispatches ChatActivity messages by what; codes other than RECORD_TIMELIMIT_BEYOND and
 * RECORD_WARN_BEYOND are ignored.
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
            case ChatActivity.RECORD_TIMELIMIT_BEYOND:
                // Relays to the activity's own handler as RECORD_TIMELIMIT_DELAY after 500 ms.
                activity.handler.sendEmptyMessageDelayed(ChatActivity.RECORD_TIMELIMIT_DELAY, 500);

                break;
            case ChatActivity.RECORD_WARN_BEYOND:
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
