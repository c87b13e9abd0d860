/*
 * Lets the user pick the members of a dialog for a voice or video call. startForResult passes the
 * video flag, the dialog and, optionally, the ids already in the meeting, and onCreate reads them
 * and empties the shared SelectedUsersHolder. The list is built only when onSessionCreated reports
 * success: loadUsers supplies the users, and showUsers sorts them, builds the adapter, marks the
 * ids already in the meeting and wires the side bar and the holder's size listener. Cancel, back,
 * a full swipe and confirm each clear the holder.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.PinyinComparator;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.dialog.adapter.ImsSelectUserAdapter;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the members of a group dialog to call or to invite into a running meeting. Members already
 * in the meeting are shown checked and locked, and are added to the result by ConfirmClickListener.
 * The result is "qb_users", an ArrayList of QBUser that still holds the current user.
 */
public class SelectDialogMemberActivity extends SwipeBackBaseActivity {

    /**
     * The keys are package-private so that SelectInviteToMeetingActivity, in the same package,
     * starts this screen's code with the same extras.
     */
    static final String EXTRA_QB_DIALOG = "qb_dialog";
    static final String EXTRA_QB_USERS = "qb_users";
    static final String EXTRA_IS_VIDEO = "is_video";
    static final String EXTRA_IN_MEETING_IDS = "in_meeting_ids";

    ImsSelectUserAdapter usersAdapter;
    ListView usersListView;
    /**
     * This is null when the caller passed no ids; showUsers then marks nothing as already
     * selected.
     */
    ArrayList<String> hasInMeetingIds;
    QbUsersDbManager qbUsersDbManager;
    boolean isVideo;
    TextView textConfirm;
    QBChatDialog qbDialog;
    private SideBar sideBar;

    public static void startForResult(Activity activity, int code, boolean isVideo, QBChatDialog dialog) {
        startForResult(activity, code, isVideo, null, dialog);
    }

    /**
     * The id list is only put when it is non-null, so onCreate's getStringArrayListExtra returns
     * null in that case.
     */
    public static void startForResult(Activity activity, int code, boolean isVideo, ArrayList<String> hasInMeetingIds, QBChatDialog dialog) {
        Intent intent = new Intent(activity, SelectDialogMemberActivity.class);
        intent.putExtra(EXTRA_IS_VIDEO, isVideo);
        if (hasInMeetingIds != null) {
            intent.putStringArrayListExtra(EXTRA_IN_MEETING_IDS, hasInMeetingIds);
        }
        intent.putExtra(EXTRA_QB_DIALOG, dialog);
        activity.startActivityForResult(intent, code);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // Only a swipe fraction of exactly 1.0 clears the holder, the same as cancel and back do.
        if (fractionAnchor == 1.0f) {
            SelectedUsersHolder.getInstance().clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_users);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        qbUsersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        isVideo = getIntent().getBooleanExtra(EXTRA_IS_VIDEO, false);
        hasInMeetingIds = getIntent().getStringArrayListExtra(EXTRA_IN_MEETING_IDS);
        qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_QB_DIALOG);
        // The holder is shared by every picker; a new pick starts empty.
        SelectedUsersHolder.getInstance().clear();

        // The title follows isVideo, while the adapter in showUsers gets the inverse flag,
        // !isVideo.
        initTitle(isVideo ? "选择视频通话成员" : "选择语音通话成员", false);
        setLeftCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedUsersHolder.getInstance().clear();
                finish();
            }
        });
        usersListView = _findViewById(R.id.list_select_users);
        sideBar = _findViewById(R.id.sidrbar);
        sideBar.setTextView((TextView) _findViewById(R.id.dialog));
        textConfirm = _findViewById(R.id.text_confirm);
        textConfirm.setOnClickListener(new ConfirmClickListener(this));
    }

    @Override
    public void onBackPressed() {
        SelectedUsersHolder.getInstance().clear();
        super.onBackPressed();
    }

    @Override
    public void onSessionCreated(boolean success) {
        // On failure nothing is loaded and the list is left without an adapter.
        if (success) {
            showUsers(loadUsers());
        }
    }

    /**
     * The dialog's members known locally, without the current user.
     */
    ArrayList<QBUser> loadUsers() {
        // SelectInviteToMeetingActivity overrides this to list all friends instead; both versions
        // drop the current user.
        ArrayList<QBUser> users = qbUsersDbManager.getUsersByIds(qbDialog.getOccupants());
        removeCurrentUser(users);
        return users;
    }

    static void removeCurrentUser(List<QBUser> users) {
        String currentId = IMManager.getCurrentUser().getId();
        // The loop walks backwards so that removing index i does not shift the entries still to be
        // visited; every entry with the current id goes, for example ids [a, me, b] become [a, b].
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i).getId().equals(currentId)) {
                users.remove(i);
            }
        }
    }

    private void showUsers(ArrayList<QBUser> users) {
        // Sorting has to come before the adapter is built, since sectionLetters reads the
        // adapter's sections by position.
        Collections.sort(users, new PinyinComparator());
        usersAdapter = new ImsSelectUserAdapter(this, users, !isVideo);
        if (hasInMeetingIds != null) {
            // The members already in the meeting are marked before the adapter is attached to the
            // list.
            usersAdapter.addSelectedUsers1(hasInMeetingIds);
        }
        usersListView.setAdapter(usersAdapter);
        sideBar.setIndexText(sectionLetters(users.size()));
        sideBar.setOnTouchingLetterChangedListener(new LetterChangeListener(this));
        // This replaces any listener the holder had; each size change redraws the rows and
        // relabels confirm, for example 3 gives "确定(3)" and 0 gives "确定".
        SelectedUsersHolder.getInstance().setOnSizeChangeListener(new SelectedUsersHolder.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int usersSize) {
                usersAdapter.notifyDataSetChanged();
                textConfirm.setText(usersSize > 0 ? "确定(" + usersSize + ")" : "确定");
            }
        });
    }

    /**
     * The letters of the adapter's sections in list order, "#" last.
     */
    private List<String> sectionLetters(int count) {
        List<String> letters = new ArrayList<>();
        boolean hasWell = false;
        for (int i = 0; i < count; i++) {
            // The section is a character code: '#' is only noted, other letters are added once
            // each, sorted, and '#' is appended last, so sections B, A, #, B give [A, B, #].
            int section = usersAdapter.getSectionForPosition(i);
            if (section == '#') {
                hasWell = true;
            } else if (!letters.contains(String.valueOf((char) section))) {
                letters.add(String.valueOf((char) section));
            }
        }
        Collections.sort(letters);
        if (hasWell) {
            letters.add("#");
        }
        return letters;
    }

    /**
     * Hands the adapter's selection (with the members already in the meeting, see
     * ConfirmClickListener) back under "qb_users" and empties the shared holder.
     */
    final void passResultToCallerActivity() {
        // Disabling confirm first keeps a second tap during finish from setting the result again.
        textConfirm.setEnabled(false);
        Intent intent = new Intent();
        // The selection is wrapped in an ArrayList so that it goes into the intent as a
        // serializable list.
        intent.putExtra(EXTRA_QB_USERS, new ArrayList<>(usersAdapter.getSelectedUsers()));
        setResult(RESULT_OK, intent);
        // The holder can be emptied here because the result already holds its own list.
        SelectedUsersHolder.getInstance().clear();
        finish();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
