/*
 * Lists every locally stored friend so one can be sent as a business card to the chat passed in. A
 * tap opens a confirmation dialog that names the chat and the card and has a field for a note.
 * Confirming returns the user and, if one was written, the note, then finishes; cancelling only
 * closes the dialog and leaves the list open.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.AtSomeOneUsersAdapter;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a friend whose business card is sent to the chat, with an optional note. Returns
 * "businessCardUser" (QBUser) and "messageLeave" (the note).
 */
public class SelectSendCardActivity extends SwipeBackBaseActivity {

    private static final String EXTRA_DIALOG = "dialog";

    private QBChatDialog dialog;
    /**
     * This list backs the adapter and is also what the click handler indexes, so a row position
     * maps straight to a friend.
     */
    private List<QBUser> friends = new ArrayList<QBUser>();

    public static void startForResult(Activity activity, int requestCode, QBChatDialog dialog) {
        Intent intent = new Intent(activity, SelectSendCardActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_send_card);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initTitle("选择名片", true);
        dialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);
        friends.addAll(QbUsersDbManager.getInstance(this).getAllFriends());
        ListView listUsers = (ListView) _findViewById(R.id.list_users);
        listUsers.setAdapter(new AtSomeOneUsersAdapter(this, friends));
        listUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as an index into friends, which matches the rows because
                // the adapter shows this same list.
                confirmCard(friends.get(position));
            }
        });
    }

    /**
     * Asks whether to send the card to this chat; the dialog's edit field takes the note.
     */
    private void confirmCard(final QBUser user) {
        final CommonDialog confirm = new CommonDialog(this, R.layout.dialog_send_card);
        // Without a dialog extra the title is just "发送给：" with no chat name.
        confirm.setTitle("发送给：" + (dialog != null ? QbDialogUtils.getDialogNameExceptSelf(dialog) : ""));
        confirm.setMessage("[个人名片]" + user.getFullName());
        // If the layout has no such field, editLeave is null and no note is sent.
        final EditText editLeave = (EditText) confirm.findViewById(R.id.edit_leave_message);
        confirm.setNegativeBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                confirm.dismiss();
            }
        });
        confirm.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                Intent data = new Intent();
                data.putExtra("businessCardUser", user);
                String leave = editLeave != null ? editLeave.getText().toString() : null;
                // An empty note is left out entirely, so the caller finds no "messageLeave" extra
                // rather than an empty string.
                if (!TextUtils.isEmpty(leave)) {
                    data.putExtra("messageLeave", leave);
                }
                setResult(RESULT_OK, data);
                confirm.dismiss();
                finish();
            }
        });
        confirm.show();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Nothing happens here because the friend list is built in onCreate from the local table.
     */
    @Override
    public void onSessionCreated(boolean success) {
    }
}
