package com.jalbenia.im.wemeeting.ui.activity;

import java.util.TimerTask;

/**
 * End of the two-minute re-edit window of a recalled own text (scheduled by ChatMessageTask): the
 * recall notice loses the text kept for re-editing, and the list is redrawn.
 */
class ChatActivity$43$1 extends TimerTask {
    final ChatActivity activity;
    final String noticeId;

    ChatActivity$43$1(ChatActivity activity, String noticeId) {
        this.activity = activity;
        this.noticeId = noticeId;
    }

    @Override
    public void run() {
        activity.messageDbManager.setMessageLocalBodyEmpty(noticeId);
        new ChatActivity$43$1$1(this).run();
    }
}
