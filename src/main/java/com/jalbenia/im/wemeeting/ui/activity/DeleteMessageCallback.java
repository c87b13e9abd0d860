/*
 * Handles the reply to a message delete: success drops the matching message from the chat
 * adapter's list, an error shows a toast and may log the user out; both paths hide the progress
 * dialog.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DeleteMessageCallback implements QBEntityCallback {

    final ChatActivity activity;
    final String messageId;

    DeleteMessageCallback(ChatActivity activity, String messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void onSuccess(Object o, Bundle bundle) {
        ProgressDialogFragment.hide(activity.getSupportFragmentManager());
        // The removal is done on a copy, then the adapter's own list is cleared and refilled, so
        // the adapter keeps the same list object.
        List<QBChatMessage> lists = new ArrayList<>();
        lists.addAll(activity.chatAdapter.getList());
        Iterator it = lists.iterator();
        while (it.hasNext()) {  //遍历新的List集合
            QBChatMessage listItem = (QBChatMessage) it.next();
            // Only the first match is removed; if no id matches, the list is rebuilt unchanged.
            if (messageId.equals(listItem.getId())) {  //和删除项相同
                it.remove();
                break;
            }
        }
        activity.chatAdapter.getList().clear();
        activity.chatAdapter.getList().addAll(lists);
        activity.chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(QBResponseException error, Bundle bundle) {
        // Code 10004 logs the user out before the toast; any other code only shows the toast.
        if (error.getErrorCode() == 10004) {
            UserManager.logout(App.context, ChatActivity.TAG + "--8");
        }
        Toaster.shortToast(error.getMessage());
        ProgressDialogFragment.hide(activity.getSupportFragmentManager());
    }
}
