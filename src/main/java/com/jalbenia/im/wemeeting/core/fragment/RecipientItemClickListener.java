/*
 * Opens the user info screen for a tapped row of the recipient list.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;

import java.util.ArrayList;

class RecipientItemClickListener implements AdapterView.OnItemClickListener {

    final RecipientFragment fragment;
    final ArrayList usersFromDb;

    RecipientItemClickListener(RecipientFragment fragment, ArrayList usersFromDb) {
        this.fragment = fragment;
        this.usersFromDb = usersFromDb;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes into the list the handler keeps sorted, so it resolves to the user at
        // that place in the sorted order. The list is a raw type, hence the cast to QBUser.
        UserInfoActivity.start(fragment.context,((QBUser)usersFromDb.get(position)).getId());
    }
}
