/*
 * Watches the chat input box. A trailing "@" in a group chat opens the member picker for a result.
 * After every change, the send text and the function button swap so that only one of them shows:
 * send when there is text.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.wemeeting.ui_demo.activity.AtSomeOneActivity;

class ChatActivityInputWatcher implements TextWatcher {
    final ChatActivity activity;

    ChatActivityInputWatcher(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing "@" in a group chat opens the member picker
        if (s.toString().length() >= 1 && s.toString().substring(s.length() - 1).equals("@")) {
            // Non-group dialogs ignore the "@". The check reads the whole text, so a deletion that
            // leaves "@" last, such as "ab@c" becoming "ab@", also opens the picker.
            if (activity.qbDialog.getType().equals(QBDialogType.GROUP)) {
                AtSomeOneActivity.startForResult(activity, ChatActivity.REQUEST_AT_SOMEONE, activity.getdata(), activity.qbDialog.getUserId(), activity.qbDialog.getDialogId());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: typing "a" shows textSend and hides buttonFunction; deleting back to empty
        // reverses this.
        if (!TextUtils.isEmpty(s.toString())) {
            activity.textSend.setVisibility(View.VISIBLE);
            activity.buttonFunction.setVisibility(View.GONE);
        } else {
            activity.textSend.setVisibility(View.GONE);
            activity.buttonFunction.setVisibility(View.VISIBLE);
        }
    }
}
