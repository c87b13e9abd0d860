/*
 * Lets the user pick participants among all local friends, with the choice held in the shared
 * SelectedUsersHolder. onCreate records what the holder held when the screen opened, and it first
 * empties the holder unless this is a meeting pick. onSessionCreated builds the sorted list, puts
 * that earlier selection back so the adapter shows it, and wires the side bar and the confirm
 * label. Confirm needs at least one user and returns them under "qb_users"; cancel, back and a
 * full swipe all go through restoreSelection.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.PinyinComparator;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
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
 * Picks meeting participants among all friends. The selection lives in SelectedUsersHolder and is
 * returned under "qb_users". For a meeting (CreateMeetingActivity) the holder keeps it after
 * confirm, since the meeting screen reads it from there; a cancel restores what it held before.
 */
public class SelectOpponentsActivity extends SwipeBackBaseActivity {

    private static final String EXTRA_IS_MEETING = "is_meeting";
    private static final String EXTRA_IS_AUDIO = "is_audio";
    private static final String EXTRA_QB_USERS = "qb_users";

    private boolean isMeeting;
    private boolean isAudio;
    /**
     * This is the holder's content when the screen opened; it is empty for a pick that is not for
     * a meeting, since the holder was cleared just before.
     */
    private List<QBUser> previousSelection;
    ImsSelectUserAdapter usersAdapter;
    ListView usersListView;
    private TextView textConfirm;
    private SideBar sideBar;

    public static void startForResult(Activity activity, int code, boolean isMeeting, boolean isAudio) {
        Intent intent = new Intent(activity, SelectOpponentsActivity.class);
        intent.putExtra(EXTRA_IS_MEETING, isMeeting);
        intent.putExtra(EXTRA_IS_AUDIO, isAudio);
        activity.startActivityForResult(intent, code);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // A swipe that reaches exactly 1.0 is treated like cancel.
        if (fractionAnchor == 1.0f) {
            restoreSelection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_users);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        isMeeting = getIntent().getBooleanExtra(EXTRA_IS_MEETING, false);
        isAudio = getIntent().getBooleanExtra(EXTRA_IS_AUDIO, false);
        // Only a meeting pick starts from the users the holder already has.
        if (!isMeeting) {
            SelectedUsersHolder.getInstance().clear();
        }
        previousSelection = SelectedUsersHolder.getInstance().getSelectedUsers();

        initTitle("选择联系人", false);
        setLeftCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreSelection();
                finish();
            }
        });
        // "已选" opens SelectedUsersActivity, which shows the users the holder now has.
        setRightTitle("已选", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedUsersActivity.start(SelectOpponentsActivity.this);
            }
        });
        usersListView = _findViewById(R.id.list_select_users);
        sideBar = _findViewById(R.id.sidrbar);
        sideBar.setTextView((TextView) _findViewById(R.id.dialog));
        textConfirm = _findViewById(R.id.text_confirm);
        textConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<QBUser> selected = SelectedUsersHolder.getInstance().getSelectedUsers();
                // With nothing chosen a toast is shown, no result is set and the screen stays
                // open.
                if (selected.isEmpty()) {
                    Toaster.shortToast(R.string.select_users_choose_users);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(EXTRA_QB_USERS, new ArrayList<>(selected));
                setResult(RESULT_OK, intent);
                // For a meeting the users stay in the holder; only this screen's listeners are
                // detached, so later changes no longer reach its adapter and label.
                if (isMeeting) {
                    SelectedUsersHolder.getInstance().setOnSizeChangeListener(null);
                    SelectedUsersHolder.getInstance().setOnUserChangeListener(null);
                } else {
                    SelectedUsersHolder.getInstance().clear();
                }
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        restoreSelection();
        super.onBackPressed();
    }

    /**
     * Puts back what the holder held when the screen opened, without this screen's listeners.
     */
    private void restoreSelection() {
        // A normal pick ends with the holder empty; a meeting pick gets back exactly the users it
        // held at open, dropping any changes made here.
        SelectedUsersHolder holder = SelectedUsersHolder.getInstance();
        holder.clear();
        if (isMeeting) {
            holder.putUsers(previousSelection);
        }
    }

    @Override
    public void onSessionCreated(boolean success) {
        if (!success) {
            return;
        }
        ArrayList<QBUser> users = QbUsersDbManager.getInstance(getApplicationContext()).getAllFriends();
        SelectDialogMemberActivity.removeCurrentUser(users);
        Collections.sort(users, new PinyinComparator());
        // isAudio is passed on to the adapter as its third argument.
        usersAdapter = new ImsSelectUserAdapter(this, users, isAudio);
        // Putting the held users again reports each one to the adapter, which then shows them
        // checked.
        SelectedUsersHolder.getInstance().putUsers(previousSelection);
        usersListView.setAdapter(usersAdapter);
        List<String> letters = new ArrayList<>();
        // The letters follow list order and '#' is kept where it first appears, so sections A, #,
        // B give [A, #, B].
        for (int i = 0; i < users.size(); i++) {
            int section = usersAdapter.getSectionForPosition(i);
            String letter = section == '#' ? "#" : String.valueOf((char) section);
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
        }
        sideBar.setIndexText(letters);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A position of -1 means no user falls in that letter's section, and the list is
                // not moved.
                int position = usersAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    usersListView.setSelection(position);
                }
            }
        });
        // The first label comes from previousSelection, for example 2 users gives "确定(2)"; later
        // changes come through the listener below.
        textConfirm.setText(previousSelection.isEmpty() ? "确定" : "确定(" + previousSelection.size() + ")");
        // This replaces any size listener the holder had; each change redraws the rows and updates
        // the confirm count.
        SelectedUsersHolder.getInstance().setOnSizeChangeListener(new SelectedUsersHolder.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int usersSize) {
                usersAdapter.notifyDataSetChanged();
                textConfirm.setText(usersSize > 0 ? "确定(" + usersSize + ")" : "确定");
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
