/*
 * Scrolls the member list to the first entry for the side-bar letter being touched, using the
 * adapter's section lookup.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;

class LetterChangeListener implements SideBar.OnTouchingLetterChangedListener {

    final SelectDialogMemberActivity activity;

    LetterChangeListener(SelectDialogMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        int position = activity.usersAdapter.getPositionForSection(s.charAt(0));
        // A position of -1 means no entry for that letter, so the list stays where it is.
        if (position != -1) {
            activity.usersListView.setSelection(position);
        }
    }
}
