/*
 * Lists the messages one member sent in one group chat and opens the chat at a chosen message.
 * Opened by start with the dialog and the member's user id, it reads the matching messages from
 * the local message database during onCreate. When there are none, it shows a no-result view.
 * Tapping a row opens ChatActivity on the same dialog at that message's sent time.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.dialog.adapter.DialogMessageSearchByMenberAdapter;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

public class MessageRecordByMemberActivity extends SwipeBackBaseActivity {


    private final static String EXTRA_DIALOG = "dialog";
    private final static String EXTRA_USER_ID = "user_id";

    /**
     * Backing list for the adapter, kept in the same order as the rows so that a click position
     * indexes it directly.
     */
    List<QBChatMessage> messages = new ArrayList<>();
    QBChatDialog qbDialog;
    private String userId;

    public static void start(Context context, QBChatDialog dialog, String userId) {
        Intent intent = new Intent(context, MessageRecordByMemberActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_by_member);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);
        userId = getIntent().getStringExtra(EXTRA_USER_ID);
        initView();
    }

    private void initView() {
        initTitle("按成员查找",true);

        ListView listView = (ListView) _findViewById(R.id.list_message);
        // The adapter is built while the list is still empty. Rows appear only after the query
        // results are added and notifyDataSetChanged runs.
        DialogMessageSearchByMenberAdapter adapter = new DialogMessageSearchByMenberAdapter(this, messages);
        listView.setAdapter(adapter);
        List<QBChatMessage> msgs = MessageDbManager.getInstance(this).getMessagesByUserInDialog(qbDialog.getDialogId(), userId);
        messages.addAll(msgs);
        adapter.notifyDataSetChanged();
        if (messages.size() == 0) {
            showNoResultView();
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sent time of the tapped message, in milliseconds, is the only locator handed
                // to ChatActivity.
                long time = messages.get(position).getDateSent();
                ChatActivity.start(MessageRecordByMemberActivity.this, qbDialog, time);

            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
