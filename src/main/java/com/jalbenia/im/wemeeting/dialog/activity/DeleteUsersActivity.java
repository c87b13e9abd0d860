/*
 * Shows the members of a group dialog so the user can pick some to remove, and hands the picks
 * back to the activity that started it. Members are loaded from the local user store only after
 * the session is created. The picks live in the SelectedUsersHolder singleton: the adapter and
 * this screen share it, and its size-change listener drives the counters. Every way out (cancel,
 * back, full swipe, confirm) clears the holder, so old picks never show up on the next screen.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.dialog.adapter.DeleteUsersAdapter;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.jalbenia.im.core.utils.PinyinComparator;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DeleteUsersActivity extends SwipeBackBaseActivity {

    /**
     * Result extra key; the caller reads the picked users from it as an ArrayList.
     */
    public static final String EXTRA_QB_USERS = "qb_users";
    private static final String EXTRA_QB_DIALOG = "qb_dialog";
    private static final String TAG = DeleteUsersActivity.class.getSimpleName();
    private static final long CLICK_DELAY = TimeUnit.SECONDS.toMillis(2);
    TextView textConfirm;
    /**
     * The adapter is given this same list object, so sorting it in place reorders the rows on
     * screen after notifyDataSetChanged.
     */
    List<QBUser> members = new ArrayList<>();
    DeleteUsersAdapter usersAdapter;

    private QbDialogDbManager dialogDbManager;
    private ProgressBar progressBar;
    private ListView usersListView;
    private TextView textSelectNum;

    private long lastClickTime = 0;

    public static void startForResult(Activity activity, int code, QBChatDialog qbDialog) {
        Intent intent = new Intent(activity, DeleteUsersActivity.class);
        intent.putExtra(EXTRA_QB_DIALOG, qbDialog);
        activity.startActivityForResult(intent, code);
    }


    /**
     * A full swipe-back (anchor fraction exactly 1) closes the screen, so the shared selection is
     * cleared here just like the cancel and back paths do.
     */
    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        if (1 == fractionAnchor) {
            SelectedUsersHolder.getInstance().clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_remove_user);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        dialogDbManager = QbDialogDbManager.getInstance(this);
        initTitle("删除群成员", false);
        setLeftCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedUsersHolder.getInstance().clear();
                finish();
            }
        });

        progressBar = _findViewById(R.id.progress_select_users);
        usersListView = _findViewById(R.id.list_select_users);
        textSelectNum = _findViewById(R.id.text_select_num);
        textConfirm = _findViewById(R.id.text_confirm);

        textConfirm.setEnabled(true);
        textConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // usersAdapter stays null until a successful session has loaded the members, so a
                // tap before that does nothing.
                if (usersAdapter != null) {
                    List<QBUser> selectedUsers = usersAdapter.getRemainingUsers();
                    // If getRemainingUsers returns as many users as the full list (e.g. 5 of 5),
                    // the user is shown a toast and the screen stays open.
                    if (selectedUsers.size() >= usersAdapter.getList().size()) {
                        Toaster.shortToast(R.string.select_users_choose_users);
                    } else {
                        // The button is disabled first so a second tap cannot send the result
                        // twice.
                        textConfirm.setEnabled(false);
                        passResultToCallerActivity();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; the clear that follows still runs and
        // empties the singleton.
        super.onBackPressed();
        SelectedUsersHolder.getInstance().clear();
        finish();
    }

    final void passResultToCallerActivity() {
        Intent intent = new Intent();
        // The picks are copied into a new list before clear() runs on the next lines, so the
        // result still holds them.
        intent.putExtra(EXTRA_QB_USERS, new ArrayList<>(SelectedUsersHolder.getInstance().getSelectedUsers()));
        setResult(RESULT_OK, intent);
        SelectedUsersHolder.getInstance().clear();
        finish();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSessionCreated(boolean success) {
        if (success) {
            loadUsersFromDialog();
        }
    }


    private void loadUsersFromDialog() {
        QBChatDialog qbChatDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_QB_DIALOG);
        List<String> occupants = qbChatDialog.getOccupants();
        members.addAll(QbUsersDbManager.getInstance(DeleteUsersActivity.this).getUsersByIds(occupants));
        // With only one occupant, or only one match in the local store, there is nobody else to
        // remove, so confirm is disabled and turned grey.
        if (occupants.size() == 1 || members.size() == 1) {
            textConfirm.setEnabled(false);

            textConfirm.setBackgroundResource(R.drawable.bg_recorder_grey_4dp);
        } else {
            textConfirm.setEnabled(true);

            textConfirm.setBackgroundResource(R.drawable.bt_red_click_selector);
        }
        // The label starts at zero picks out of all members, e.g. "删除(0/7)".
        textConfirm.setText("删除(" + "0" + "/" + members.size() + ")");

        Collections.sort(members, new PinyinComparator());
        usersAdapter = new DeleteUsersAdapter(DeleteUsersActivity.this, qbChatDialog, members);

        usersListView.setAdapter(usersAdapter);

        // Each change in the selection size re-sorts and redraws the list and updates both
        // counters with the new size.
        SelectedUsersHolder.getInstance().setOnSizeChangeListener(new SelectedUsersHolder.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int size) {
                Collections.sort(members, new PinyinComparator());
                usersAdapter.notifyDataSetChanged();
                changeNum(size, members.size());
            }
        });
    }


    /**
     * Example: 2 picks out of 7 members gives "删除(2/7)" on the button and "已选择：2人" above the list.
     */
    public void changeNum(int selected, int all) {

        textConfirm.setText("删除(" + selected + "/" + all + ")");

        textSelectNum.setText("已选择：" + selected + "人");
    }

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.layout_root);
    }
}
