/*
 * Lets the user pick one member of a group chat to browse that member's messages. On creation the
 * screen shows a progress dialog and only binds the view references. The member list is built in
 * onSessionCreated once a session succeeds. loadUsersFromQb reads the occupants from the local
 * user database, sorts them with PinyinComparator and attaches the adapter, then wires the letter
 * side bar and row clicks. A tapped row opens MessageRecordByMemberActivity with the dialog and
 * that user's id.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui.adapter.UsersAdapter;
import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;
import com.jalbenia.im.core.utils.PinyinComparator;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchMessageByMemberActivity extends SwipeBackBaseActivity {

    private final static String EXTRA_DIALOG = "dialog";

    ListView usersListView;

    UsersAdapter usersAdapter;

    QBChatDialog qbDialog;

    private List<String> dialogOpponents;

    private SideBar sideBar;

    private ProgressBar progressBar;

    private ArrayList<String> indexString = new ArrayList<>();

    public static void start(Context context, QBChatDialog dialog) {
        Intent intent = new Intent(context, SearchMessageByMemberActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_message_by_member);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // The progress dialog stays up until loadUsersFromQb hides it, and that method runs only
        // after a successful session.
        ProgressDialogFragment.show(getSupportFragmentManager());

        qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);
        dialogOpponents = qbDialog.getOccupants();

        initView();
    }

    private void initView() {
        initTitle("按群成员查找",true);

        progressBar = _findViewById(R.id.progress_select_users);
        usersListView = _findViewById(R.id.list_select_users);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
    }

    /**
     * Must run after usersAdapter is assigned, since the letter listener dereferences it.
     * loadUsersFromQb calls it right after setAdapter.
     */
    private void initEvent() {
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched index label is used, and a result of -1
                // leaves the list where it is.
                int position = usersAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    usersListView.setSelection(position);
                }
            }
        });
    }

    @Override
    public void onSessionCreated(boolean success) {
        // When the session fails, no list is loaded.
        if (success) {
            ProgressDialogFragment.show(getSupportFragmentManager());
            loadUsersFromQb();
        }
    }

    private void loadUsersFromQb() {
        ArrayList<QBUser> allUsers = new ArrayList<>();
        // The occupant ids come from the dialog. users is final because the click listener reads
        // it.
        final ArrayList<QBUser> users = QbUsersDbManager.getInstance(getApplicationContext()).getUsersByIds(qbDialog.getOccupantsIds());
        PinyinComparator comparator = new PinyinComparator();
        // Sorting happens before the adapter is built, so list row positions match indexes into
        // users, which the click handler relies on.
        Collections.sort(users, comparator);

        ProgressDialogFragment.hide(getSupportFragmentManager());
        usersAdapter = new UsersAdapter(SearchMessageByMemberActivity.this, users);
        usersListView.setAdapter(usersAdapter);
        initEvent();
        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageRecordByMemberActivity.start(SearchMessageByMemberActivity.this, qbDialog, users.get(position).getId());
            }
        });

    }


    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }


}
