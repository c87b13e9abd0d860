/*
 * Runs on the main thread and turns each refresh message from RecipientUsersLoader into an
 * updated, sorted list on screen.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.os.Handler;
import android.os.Message;

import com.jalbenia.im.core.utils.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;

class RecipientUsersHandler extends Handler {

    final RecipientFragment fragment;
    final ArrayList usersFromDb;

    RecipientUsersHandler(RecipientFragment fragment, ArrayList usersFromDb) {
        this.fragment = fragment;
        this.usersFromDb = usersFromDb;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {

        // Only what == 1 is handled. The message's obj is not read, because the users are taken
        // from fragment.qbUsers.
        if (msg.what == 1) {
            // Cleared and refilled rather than replaced, because the adapter and the click
            // listener hold this same list object.
            usersFromDb.clear();
            usersFromDb.addAll(this.fragment.qbUsers);
            Collections.sort(usersFromDb, new PinyinComparator());
            this.fragment.adapter.notifyDataSetChanged();
            // Hides the progress dialog only while the fragment is still attached to an activity.
            // Every later refresh calls hide again.
            if(this.fragment.getActivity() != null)
            ProgressDialogFragment.hide(this.fragment.getChildFragmentManager());
        }
    }
}
