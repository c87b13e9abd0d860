/*
 * Performs the same list refresh as the handler's code-2 branch. It copies dialogsFromDB into
 * dialogList and updates the unread badge. If the list is empty, it reloads valid dialogs from the
 * database, sorted. Unlike the handler, it never creates an adapter and never does a second
 * reload.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.util.Log;

import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.wemeeting.App;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Collections;

class DialogsRefreshRunnable implements Runnable {

    final DialogsFragment dialogsFragment;

    DialogsRefreshRunnable(DialogsFragment dialogsFragment) {
        this.dialogsFragment = dialogsFragment;
    }

    @Override
    public void run() {
        dialogsFragment.dialogList.clear();
        dialogsFragment.dialogList.addAll(dialogsFragment.dialogsFromDB);
        // The badge is updated even when the adapter does not exist yet.
        if(App.getInstance()
                .getMainActivity() != null){
            App.getInstance()
                    .getMainActivity().changeUnreadCount(dialogsFragment.dialogDbManager.getUnreadMessageCount());

        }
        // Without an adapter nothing more happens, so the list only changes in memory.
        if (dialogsFragment.dialogsAdapter != null) {
            if(dialogsFragment.dialogList.size() == 0){
                Log.w("等于0", "第一次了");
                if(dialogsFragment.dialogDbManager == null){
                    dialogsFragment.dialogDbManager = QbDialogDbManager.getInstance(dialogsFragment.getActivity());
                }
                dialogsFragment.dialogsFromDB.clear();
                dialogsFragment.dialogsFromDB.addAll(dialogsFragment.dialogDbManager.getValidDialogs());
                // A failed sort is printed and the unsorted rows are used.
                if(dialogsFragment.dialogsFromDB != null && dialogsFragment.dialogsFromDB.size() > 0) {
                    try{
                        Collections.sort(dialogsFragment.dialogsFromDB);

                    } catch (Exception e){
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                dialogsFragment.dialogList.clear();
                dialogsFragment.dialogList.addAll(dialogsFragment.dialogsFromDB);
            }
            // A second empty result is only logged, and the adapter is still notified with the
            // empty list.
            if(dialogsFragment.dialogList.size() == 0){
                Log.w("等于0", "第二次了");
            }
            dialogsFragment.dialogsAdapter.notifyDataSetChanged();
        }
    }
}
