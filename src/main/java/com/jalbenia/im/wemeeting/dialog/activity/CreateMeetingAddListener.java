/*
 * Opens the opponent picker when the grid's add tile is tapped; CreateMeetingActivity handles the
 * result by rebuilding its grid.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import com.jalbenia.im.wemeeting.dialog.adapter.GridEditUsersAdapter;

class CreateMeetingAddListener implements GridEditUsersAdapter.OnAddClickListener {

    final CreateMeetingActivity activity;

    CreateMeetingAddListener(CreateMeetingActivity createMeetingActivity) {
        activity = createMeetingActivity;
    }

    @Override
    public void onAddClick() {
        SelectOpponentsActivity.startForResult(activity, CreateMeetingActivity.REQUEST_SELECT_PEOPLE, true, false);
    }
}
