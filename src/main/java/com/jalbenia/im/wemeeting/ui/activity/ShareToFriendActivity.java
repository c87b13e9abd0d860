/*
 * Offers a searchable list of the user's chats as share targets for the message passed in the
 * intent. originalDialogList is filled once in onCreate and not changed afterwards; dialogList is
 * the filtered view the adapter shows, rebuilt by searchDialog from the full list on each search.
 * showConfirmDialogs names the chosen chats and, once confirmed, sends the same message to each
 * before closing. The nested listener classes reach the activity's fields through the reference
 * they are given.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.ForwardMessageDialogsAdapter;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the message of the intent ("message") to one of the user's chats: the chats can be
 * searched by name, a tap asks for confirmation and sends a copy. "更多" opens the full forward
 * screen, the close button leaves without sharing.
 */
public class ShareToFriendActivity extends SwipeBackBaseActivity {

    Context mContext;
    QBChatMessage message;
    EditText edSearch;
    private final List<QBChatDialog> dialogList = new ArrayList<QBChatDialog>();
    private final List<QBChatDialog> originalDialogList = new ArrayList<QBChatDialog>();
    private ForwardMessageDialogsAdapter dialogsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_to_friend);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        mContext = this;
        // Null when the intent carries no such extra; showConfirmDialogs then shows nothing.
        message = (QBChatMessage) getIntent().getSerializableExtra("message");
        originalDialogList.addAll(QbDialogDbManager.getInstance(this).getValidDialogs());
        // The shown list starts as a copy of the full list, so nothing is filtered until a search
        // runs.
        dialogList.addAll(originalDialogList);

        edSearch = (EditText) _findViewById(R.id.edSearch);
        edSearch.setOnEditorActionListener(new SearchEditorActionListener(this));
        _findViewById(R.id.tv_more_forward).setOnClickListener(new MoreForwardClickListener(this));
        _findViewById(R.id.image_close).setOnClickListener(new CloseClickListener(this));

        ListView listDialogs = (ListView) _findViewById(R.id.list_dialogs);
        // The adapter holds dialogList itself, so searchDialog can change it in place and only
        // needs to notify.
        dialogsAdapter = new ForwardMessageDialogsAdapter(this, dialogList, null);
        listDialogs.setAdapter(dialogsAdapter);
    }

    /**
     * Always filters from originalDialogList, so a new keyword is not narrowed by an earlier
     * search. The match is a case-sensitive substring of the chat name without the current user,
     * so keyword "会" keeps "周会" and "会议组"; an empty keyword restores every chat.
     */
    final void searchDialog(String keyword) {
        dialogList.clear();
        for (QBChatDialog dialog : originalDialogList) {
            if (keyword.equals("") || QbDialogUtils.getDialogNameExceptSelf(dialog).contains(keyword)) {
                dialogList.add(dialog);
            }
        }
        dialogsAdapter.notifyDataSetChanged();
    }

    /**
     * Asks whether to send the message to the chats; on yes a copy goes to each, then the screen
     * closes.
     */
    public void showConfirmDialogs(final List<QBChatDialog> selectedDialogs) {
        // Without a message there is nothing to share, so no dialog is shown.
        if (message == null) {
            return;
        }
        final CommonDialog confirm = new CommonDialog(this);
        StringBuilder names = new StringBuilder();
        for (QBChatDialog dialog : selectedDialogs) {
            // The separator goes before every name but the first, so chats A, B and C read
            // "A、B、C"; an empty selection leaves the message blank.
            if (names.length() > 0) {
                names.append("、");
            }
            names.append(QbDialogUtils.getDialogNameExceptSelf(dialog));
        }
        confirm.setTitle("发送给：");
        confirm.setMessage(names.toString());
        confirm.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                for (QBChatDialog dialog : selectedDialogs) {
                    // The same message object goes to each chat in turn, and the toast and finish
                    // follow as soon as these calls return.
                    IMManager.getInstance().sendMessage(dialog.getDialogId(), message);
                }
                confirm.dismiss();
                Toaster.shortToast("已发送");
                finish();
            }
        });
        confirm.show();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {
    }

    static class MoreForwardClickListener implements View.OnClickListener {
        final ShareToFriendActivity activity;

        MoreForwardClickListener(ShareToFriendActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // ForwardMessageActivity is started on top without finishing this screen, so leaving
            // it returns here.
            Intent intent = new Intent(this.activity.mContext, ForwardMessageActivity.class);
            // The message is read at click time, so it forwards whatever the activity holds when
            // tapped.
            intent.putExtra("message", this.activity.message);
            this.activity.mContext.startActivity(intent);
        }
    }

    static class CloseClickListener implements View.OnClickListener {
        final ShareToFriendActivity activity;

        CloseClickListener(ShareToFriendActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // Closes the share screen without forwarding anything.
            this.activity.finish();
        }
    }

    static class SearchEditorActionListener implements TextView.OnEditorActionListener {
        final ShareToFriendActivity activity;

        SearchEditorActionListener(ShareToFriendActivity activity) {
            this.activity = activity;
        }

        /**
         * A search runs only on the keyboard's Next action; typing alone does not filter the list.
         */
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // It hides the keyboard, then searches the typed text.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                Log.w("点击到了", "点击到了======");
                ((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.activity.edSearch.getWindowToken(), 0);
                this.activity.searchDialog(this.activity.edSearch.getText().toString());
                // Returning true consumes the action; any other action returns false, leaving default
                // handling in place.
                return true;
            }
            return false;
        }
    }
}
