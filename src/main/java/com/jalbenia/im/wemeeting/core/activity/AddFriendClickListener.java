/*
 * Opens the add-friend screen when the contacts page's title action is tapped, passing the
 * activity and the id of its current user.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.view.View;

import com.jalbenia.im.wemeeting.contact.activity.AddFriendActivity;

class AddFriendClickListener implements View.OnClickListener {

    final PageChangeListener listener;

    AddFriendClickListener(PageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        AddFriendActivity.start(listener.activity, listener.activity.user.getId());
    }
}
