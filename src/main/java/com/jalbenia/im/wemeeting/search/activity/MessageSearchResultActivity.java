/*
 * Shows all matching messages of one dialog found by the global search, under a header giving the
 * count and keyword, and opens the chat at a message when its row is tapped. The
 * MessageSearchResult and keyword arrive as intent extras from start and are read in onCreate
 * before the views are built.
 */
package com.jalbenia.im.wemeeting.search.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.search.adapter.MessageSearchResultAdapter;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui_demo.model.MessageSearchResult;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class MessageSearchResultActivity extends SwipeBackBaseActivity {

    public static final String EXTRA_MESSAGE_RESULT = "message_result";

    private ProgressBar progressBar;
    private ListView usersListView;

    MessageSearchResult messageResult;

    private MessageSearchResultAdapter messageSearchResultAdapter;

    private String keyword;


    /**
     * onCreate reads the result back with getSerializableExtra and the keyword under the literal
     * "keyword" key.
     */
    public static void start(Context context, MessageSearchResult messageResult, String keyword) {
        Intent intent = new Intent(context, MessageSearchResultActivity.class);
        intent.putExtra(EXTRA_MESSAGE_RESULT, messageResult);
        intent.putExtra("keyword", keyword);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before setContentView because the title and header below use the
        // result at once.
        messageResult = (MessageSearchResult) getIntent().getSerializableExtra(EXTRA_MESSAGE_RESULT);
        keyword = getIntent().getStringExtra("keyword");

        setContentView(R.layout.activity_message_search_result);

        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        initTitle(messageResult.getDialogName(), true);

        TextView textMessageNum = (TextView) _findViewById(R.id.text_message_num);

        // The count is the number of messages in the result, and the keyword shown is the one
        // stored in the result, not the "keyword" extra.
        textMessageNum.setText(getString(R.string.search_message_num, messageResult.getMessages().size(), messageResult.getKeyword()));

        initView();

    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    private void initView() {
        progressBar = (ProgressBar) _findViewById(R.id.progress_select_users);
        usersListView = (ListView) _findViewById(R.id.list_select_users);

        messageSearchResultAdapter = new MessageSearchResultAdapter(this, messageResult, keyword);
        usersListView.setAdapter(messageSearchResultAdapter);

        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On each tap the dialog is looked up again by the result's dialog id, and
                // position indexes the result's message list directly. The message found there is
                // passed to ChatActivity along with the dialog.
                QbDialogDbManager dialogDbManager = QbDialogDbManager.getInstance(MessageSearchResultActivity.this);
                QBChatDialog chatDialog = dialogDbManager.getDialogById(messageResult.getDialogId());
                ChatActivity.startForResult(MessageSearchResultActivity.this, 165, chatDialog, messageResult.getMessages().get(position));
            }
        });
    }

}
