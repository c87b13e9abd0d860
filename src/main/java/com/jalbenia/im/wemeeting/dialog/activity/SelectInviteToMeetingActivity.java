package com.jalbenia.im.wemeeting.dialog.activity;

import android.app.Activity;
import android.content.Intent;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.dialog.model.QBChatDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks friends to invite into a call that did not start from a group: all friends are listed and
 * the users already in the call are checked and locked. Same result as SelectDialogMemberActivity.
 */
public class SelectInviteToMeetingActivity extends SelectDialogMemberActivity {

    public static void startForResult(Activity activity, int code, boolean isVideo, List<QBUser> opponents, QBChatDialog dialog) {
        ArrayList<String> ids = new ArrayList<>();
        for (QBUser user : opponents) {
            ids.add(user.getId());
        }
        Intent intent = new Intent(activity, SelectInviteToMeetingActivity.class);
        intent.putExtra(EXTRA_IS_VIDEO, isVideo);
        intent.putStringArrayListExtra(EXTRA_IN_MEETING_IDS, ids);
        intent.putExtra(EXTRA_QB_DIALOG, dialog);
        activity.startActivityForResult(intent, code);
    }

    @Override
    ArrayList<QBUser> loadUsers() {
        ArrayList<QBUser> users = qbUsersDbManager.getAllFriends();
        removeCurrentUser(users);
        return users;
    }
}
