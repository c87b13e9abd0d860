/*
 * Lets the user pick whom to mention in a group chat and returns the choice to the caller. The
 * caller starts it through startForResult with member ids, the owner id and the dialog id.
 * onCreate loads those members from the local user database into one list, which backs both the
 * adapter and the item click handler. A tap on a member or on the everyone entry goes through
 * returnMention, which sets the result and finishes.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.AtSomeOneUsersAdapter;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the member to mention after "@" was typed in a group chat. The group owner can also
 * mention everyone. Returns "at_name" (the shown name, or "全体成员") and "at_user" (the user id,
 * empty for everyone).
 */
public class AtSomeOneActivity extends SwipeBackBaseActivity {

    private static final String EXTRA_USER_IDS = "user_ids";
    private static final String EXTRA_OWNER_ID = "owner_id";
    private static final String EXTRA_DIALOG_ID = "dialog_id";
    private static final String ALL_MEMBERS = "全体成员";

    /**
     * Kept for the per-group nickname lookup in getShownName.
     */
    private String dialogId;
    /**
     * Shared by the list adapter and the click handler, so a clicked position indexes the same
     * member that the row shows.
     */
    private List<QBUser> users = new ArrayList<QBUser>();

    /**
     * @param userIds the members except the user
     */
    public static void startForResult(Activity activity, int requestCode, ArrayList<String> userIds, String ownerId, String dialogId) {
        Intent intent = new Intent(activity, AtSomeOneActivity.class);
        intent.putStringArrayListExtra(EXTRA_USER_IDS, userIds);
        intent.putExtra(EXTRA_OWNER_ID, ownerId);
        intent.putExtra(EXTRA_DIALOG_ID, dialogId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at_someone);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initTitle("选择提醒的人", true);
        dialogId = getIntent().getStringExtra(EXTRA_DIALOG_ID);
        ArrayList<String> userIds = getIntent().getStringArrayListExtra(EXTRA_USER_IDS);
        // Without ids the list stays empty, and only the everyone entry, if shown, can be picked.
        if (userIds != null) {
            users.addAll(QbUsersDbManager.getInstance(this).getUsersByIds(userIds));
        }

        TextView allMembers = (TextView) _findViewById(R.id.text_at_all);
        String ownerId = getIntent().getStringExtra(EXTRA_OWNER_ID);
        // Only the group owner sees the everyone entry. With no current user, or with any other
        // user, it is hidden.
        if (IMManager.getCurrentUser() != null && IMManager.getCurrentUser().getId().equals(ownerId)) {
            allMembers.setVisibility(View.VISIBLE);
            allMembers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty user id marks a mention of everyone.
                    returnMention(ALL_MEMBERS, "");
                }
            });
        } else {
            allMembers.setVisibility(View.GONE);
        }

        ListView listUsers = (ListView) _findViewById(R.id.list_users);
        listUsers.setAdapter(new AtSomeOneUsersAdapter(this, users));
        listUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QBUser user = users.get(position);
                returnMention(getShownName(user), user.getId());
            }
        });
    }

    /**
     * The name the group shows for the member: memo, then the nickname in this group, then the
     * full name.
     */
    private String getShownName(QBUser user) {
        // Example: with no memo and a group nickname of "Lee", the result is "Lee". With no memo
        // and no nickname, it falls back to the full name.
        if (!TextUtils.isEmpty(user.getMemo())) {
            return user.getMemo();
        }
        String nickName = NickNameDbHelper.getInstance(this).queryNickName(dialogId, user.getId());
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }
        return user.getFullName();
    }

    private void returnMention(String name, String userId) {
        Intent data = new Intent();
        data.putExtra("at_name", name);
        data.putExtra("at_user", userId);
        // RESULT_OK is set only here. Leaving the screen any other way gives the caller the
        // default cancelled result.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Nothing needs to happen when a session is created.
     */
    @Override
    public void onSessionCreated(boolean success) {
    }
}
