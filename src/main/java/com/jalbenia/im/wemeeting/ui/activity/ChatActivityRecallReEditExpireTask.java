package com.jalbenia.im.wemeeting.ui.activity;

import java.util.TimerTask;

/**
 * End of the two-minute re-edit window of a recalled own text (scheduled by ChatMessageTask): the
 * recall notice loses the text kept for re-editing, and the list is redrawn.
 */
class ChatActivityRecallReEditExpireTask extends TimerTask {
    final ChatActivity activity;
    final String noticeId;

    ChatActivityRecallReEditExpireTask(ChatActivity activity, String noticeId) {
        this.activity = activity;
        this.noticeId = noticeId;
    }

    @Override
    public void run() {
        activity.messageDbManager.setMessageLocalBodyEmpty(noticeId);
        new ChatActivityRecallReEditRefreshTask(this).run();
    }
}
