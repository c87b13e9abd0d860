/*
 * Handles the title bar's cancel button by dropping the picked users and closing the screen.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;

class CreateMeetingCancelListener implements View.OnClickListener {

    final CreateMeetingActivity activity;

    CreateMeetingCancelListener(CreateMeetingActivity createMeetingActivity) {
        activity = createMeetingActivity;
    }

    @Override
    public void onClick(View view) {
        // Cleared because the holder is shared through getInstance and would otherwise keep this
        // selection for the next visit.
        SelectedUsersHolder.getInstance().clear();
        activity.finish();
    }
}
