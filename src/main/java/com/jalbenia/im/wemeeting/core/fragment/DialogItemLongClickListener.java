/*
 * Shows a pop-up of actions for a long-pressed conversation row: pin or unpin, and delete. Pinning
 * or unpinning writes the top flag through QbDialogDbManager, then rebuilds the fragment's
 * dialogList from its dialogDbManager and redraws. Deleting removes the row from the in-memory
 * list, marks the dialog invalid in the database and clears its stored messages. The listener
 * reads and changes the fragment's dialogList, dialogDbManager and dialogsAdapter fields directly
 * rather than going through fragment methods.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

/**
 * 聊天列表item长按删除对话框
 */
class DialogItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final DialogsFragment dialogsFragment;

    DialogItemLongClickListener(DialogsFragment dialogsFragment) {
        this.dialogsFragment = dialogsFragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter's items are cast to QBChatDialog, so the list must hold only QBChatDialog
        // objects or this throws ClassCastException.
        final QBChatDialog qbChatDialog = (QBChatDialog) parent.getItemAtPosition(position);
        final CommonDialog dialog = new CommonDialog(dialogsFragment.context, R.layout.delete_chatitem_dialog);
        TextView deleteChat = (TextView) dialog.findViewById(R.id.delete_chat);
        TextView gotoFirst = (TextView) dialog.findViewById(R.id.goto_first);
        TextView chatName = (TextView) dialog.findViewById(R.id.chat_name);
        chatName.setText(QbDialogUtils.getDialogNameExceptSelf(qbChatDialog));
        // The label and action are fixed from the top flag as it is when the pop-up opens: a
        // pinned chat offers unpin (false), any other chat offers pin (true).
        if (qbChatDialog.isTop()){
            gotoFirst.setText("取消置顶");

            gotoFirst.setOnClickListener(v -> {
                QbDialogDbManager.getInstance(App.getInstance().getApplicationContext())
                        .updateDialogTop(qbChatDialog, false);

                // The whole list is reloaded from the database instead of moving the one row, so
                // the displayed list follows the newly stored top flag.
                dialogsFragment.dialogList.clear();
                dialogsFragment.dialogList.addAll(dialogsFragment.dialogDbManager.getConversationListFromDB());
                dialogsFragment.dialogsAdapter.notifyDataSetChanged();
                dialog.cancel();
            });

        } else{
            gotoFirst.setText("置顶");

            gotoFirst.setOnClickListener(v -> {
                QbDialogDbManager.getInstance(App.getInstance().getApplicationContext()).updateDialogTop(qbChatDialog, true);

                dialogsFragment.dialogList.clear();
                dialogsFragment.dialogList.addAll(dialogsFragment.dialogDbManager.getConversationListFromDB());
                dialogsFragment.dialogsAdapter.notifyDataSetChanged();
                dialog.cancel();
            });
        }

        deleteChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removes by the position captured at long-press time. The row leaves the screen
                // before the database is updated.
                dialogsFragment.dialogList.remove(position);
                if (dialogsFragment.dialogsAdapter != null) {
                    dialogsFragment.dialogsAdapter.notifyDataSetChanged();
                }
                // The dialog is only marked invalid, not deleted; database reloads that go through
                // getValidDialogs leave it out.
                QbDialogDbManager.getInstance(dialogsFragment.getContext()).updateInvalidDialog(qbChatDialog.getDialogId());

                //删除单聊会话时开启线程请求对方id 用对方id在messages数据库中删除所有相关的聊天记录
                if (qbChatDialog.getType() == QBDialogType.PRIVATE){
                    // Message cleanup for private chats runs on a new thread, and the pop-up
                    // closes without waiting for it to finish.
                    Thread getOpponentId = new Thread(new ProgressBarUtil.DialogStuff(qbChatDialog));
                    getOpponentId.start();

                } else {    //否则直接用群组id删除消息记录
                    MessageDbManager.getInstance(dialogsFragment.getContext()).deleteGroupMessages(qbChatDialog.getDialogId());
                }
                dialog.cancel();
            }
        });
        dialog.show();
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
