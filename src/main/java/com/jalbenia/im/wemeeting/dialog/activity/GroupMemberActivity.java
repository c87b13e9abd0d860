/*
 * Shows the members of the group dialog passed in the start intent as a grid, with user records
 * taken from the local user table. start puts the dialog in the intent, and onCreate reads it back
 * under the same key, loads the members, titles the screen with their count and hands both the
 * list and the dialog to the grid adapter.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.dialog.adapter.DialogMemberAdapter;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.List;

/**
 * All members of a group dialog; a tap opens the member's profile.
 */
public class GroupMemberActivity extends SwipeBackBaseActivity {

    private static final String EXTRA_DIALOG = "dialog";

    /**
     * The dialog travels as a serializable extra under EXTRA_DIALOG, the key onCreate reads it
     * back with.
     */
    public static void start(Context context, QBChatDialog dialog) {
        Intent intent = new Intent(context, GroupMemberActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // The dialog is used without a null check, so the activity has to be started with an
        // intent that carries it, as start does.
        QBChatDialog qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);
        List<QBUser> members = QbUsersDbManager.getInstance(getApplicationContext()).getUsersByIds(qbDialog.getOccupants());
        // The count is the size of the list the user table returned, not the dialog's occupant
        // count; for example, 5 users found gives "群成员(5)".
        initTitle("群成员(" + members.size() + ")", true);
        GridView gridMembers = _findViewById(R.id.grid_members);
        gridMembers.setAdapter(new DialogMemberAdapter(this, members, qbDialog));
    }

    /**
     * Nothing happens here because the grid is already built in onCreate from local data.
     */
    @Override
    public void onSessionCreated(boolean success) {
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
