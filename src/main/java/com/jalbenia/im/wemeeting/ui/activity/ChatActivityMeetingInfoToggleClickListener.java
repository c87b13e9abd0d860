package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.R;

class ChatActivityMeetingInfoToggleClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivityMeetingInfoToggleClickListener(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public void onClick(View view) {
        if (activity.windowMeetingInfo == null || !activity.windowMeetingInfo.isShowing()) {
            activity.meetingArrow.setImageResource(R.drawable.icon_meeting_arrow_up);
            activity.showMeetingInfo(view);
            return;
        }
        activity.windowMeetingInfo.dismiss();
        // Works as a toggle: a null or hidden popup counts as closed, so the arrow points up while
        // the info is shown.
        activity.meetingArrow.setImageResource(R.drawable.icon_meeting_arrow_down);
    }
}
