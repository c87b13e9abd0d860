/*
 * Closes the meeting info window on click and turns the arrow icon back to its down state; it does
 * nothing when the window is absent or already hidden.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.R;

class DismissMeetingInfoListener implements View.OnClickListener {
    private final ChatActivity activity;

    DismissMeetingInfoListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.windowMeetingInfo != null && activity.windowMeetingInfo.isShowing()) {
            activity.meetingArrow.setImageResource(R.drawable.icon_meeting_arrow_down);
            activity.windowMeetingInfo.dismiss();
        }
    }
}
