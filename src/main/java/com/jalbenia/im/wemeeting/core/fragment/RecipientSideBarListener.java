/*
 * Scrolls the recipient list to the first user under the letter touched on the side bar.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;

class RecipientSideBarListener implements SideBar.OnTouchingLetterChangedListener {

    final RecipientFragment fragment;

    RecipientSideBarListener(RecipientFragment recipientFragment) {
        fragment = recipientFragment;
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Only the first character of the touched label is used. A result of -1 is treated as no
        // match and leaves the list where it is.
        int position = fragment.adapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            fragment.userListView.setSelection(position);
        }
    }
}
