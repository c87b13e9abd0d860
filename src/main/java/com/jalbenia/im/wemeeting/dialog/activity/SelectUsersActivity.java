/*
 * Lets the user tick friends and returns the ticked users to the caller through setResult. The
 * selection itself lives in the SelectedUsersHolder singleton, which the adapter and this screen
 * share. The holder is cleared on entry and on every way out: cancel, back, confirm, and a swipe
 * that reaches 1.0f. The list is built only once onSessionCreated reports success; it is sorted
 * with PinyinComparator, and the side bar letters are derived from the adapter's sections.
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
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.dialog.adapter.SelectUsersAdapter;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks friends for a new group chat (no dialog) or to add to a dialog. The dialog's members are
 * shown checked and locked; the result "qb_users" holds only the newly picked users.
 */
public class SelectUsersActivity extends SwipeBackBaseActivity {

    /**
     * Intent keys: the dialog extra is absent (null) when a new group is being made, and the users
     * extra carries the result back.
     */
    private static final String EXTRA_QB_DIALOG = "qb_dialog";
    private static final String EXTRA_QB_USERS = "qb_users";

    private QBChatDialog qbDialog;
    private SelectUsersAdapter usersAdapter;
    private ListView usersListView;
    private TextView textConfirm;
    private SideBar sideBar;

    /**
     * Pass a null dialog for a new group; the caller gets the picked users in onActivityResult
     * under the same request code.
     */
    public static void startForResult(Activity activity, int code, QBChatDialog dialog) {
        Intent intent = new Intent(activity, SelectUsersActivity.class);
        intent.putExtra(EXTRA_QB_DIALOG, dialog);
        activity.startActivityForResult(intent, code);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // Only a fraction of exactly 1.0f clears the shared selection; a partial drag that springs
        // back keeps what was ticked.
        if (fractionAnchor == 1.0f) {
            SelectedUsersHolder.getInstance().clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_users);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_QB_DIALOG);
        // Cleared before the list is built, so ticks left in the singleton by an earlier screen do
        // not show up here.
        SelectedUsersHolder.getInstance().clear();

        initTitle("选择联系人", false);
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
        textConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<QBUser> selected = SelectedUsersHolder.getInstance().getSelectedUsers();
                if (selected.isEmpty()) {
                    Toaster.shortToast(R.string.select_users_choose_users);
                    return;
                }
                // Disabled at once so a second tap cannot set the result again before finish takes
                // effect.
                textConfirm.setEnabled(false);
                Intent intent = new Intent();
                // A new ArrayList (Serializable) is put in the intent before the holder is cleared
                // two lines below.
                intent.putExtra(EXTRA_QB_USERS, new ArrayList<>(selected));
                setResult(RESULT_OK, intent);
                SelectedUsersHolder.getInstance().clear();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        SelectedUsersHolder.getInstance().clear();
        super.onBackPressed();
    }

    @Override
    public void onSessionCreated(boolean success) {
        // On failure nothing is loaded, the list stays empty and confirm only shows the
        // choose-users toast.
        if (!success) {
            return;
        }
        ArrayList<QBUser> users = QbUsersDbManager.getInstance(getApplicationContext()).getAllFriends();
        // The list is filtered and sorted before the adapter is built, so adapter positions and
        // sections match the rows shown.
        SelectDialogMemberActivity.removeCurrentUser(users);
        Collections.sort(users, new PinyinComparator());
        usersAdapter = new SelectUsersAdapter(this, users);
        // Existing members are pre-selected only when adding to a dialog; a new group starts with
        // none.
        if (qbDialog != null) {
            usersAdapter.addSelectedUsers(qbDialog.getOccupants());
        }
        usersListView.setAdapter(usersAdapter);
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            int section = usersAdapter.getSectionForPosition(i);
            // Sections are char codes: '#' becomes "#", any other code its character, e.g. 65
            // gives "A"; contains skips repeats, so letters keep the sorted first-seen order.
            String letter = section == '#' ? "#" : String.valueOf((char) section);
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
        }
        sideBar.setIndexText(letters);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The first character of the touched letter is the section; -1 means no row has
                // it, so the list is not moved.
                int position = usersAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    usersListView.setSelection(position);
                }
            }
        });
        // Each size change redraws the ticks and relabels confirm, e.g. 3 selected gives "确定(3)"
        // and 0 gives plain "确定".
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
