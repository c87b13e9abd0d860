package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
        message = (QBChatMessage) getIntent().getSerializableExtra("message");
        originalDialogList.addAll(QbDialogDbManager.getInstance(this).getValidDialogs());
        dialogList.addAll(originalDialogList);

        edSearch = (EditText) _findViewById(R.id.edSearch);
        edSearch.setOnEditorActionListener(new ShareToFriendActivity$9(this));
        _findViewById(R.id.tv_more_forward).setOnClickListener(new ShareToFriendActivity$7(this));
        _findViewById(R.id.image_close).setOnClickListener(new ShareToFriendActivity$8(this));

        ListView listDialogs = (ListView) _findViewById(R.id.list_dialogs);
        dialogsAdapter = new ForwardMessageDialogsAdapter(this, dialogList, null);
        listDialogs.setAdapter(dialogsAdapter);
    }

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
        if (message == null) {
            return;
        }
        final CommonDialog confirm = new CommonDialog(this);
        StringBuilder names = new StringBuilder();
        for (QBChatDialog dialog : selectedDialogs) {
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
}
