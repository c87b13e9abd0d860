/*
 * Handles two message codes for the dialogs fragment. Code 1 carries a chat message under the key
 * "contentMessage" and fetches its dialog, unless that dialog's id is already in
 * newDialogRequestSet. Code 2 refills dialogList from dialogsFromDB, updates the unread badge and
 * creates the adapter if needed. If the list is empty, it reloads valid dialogs from the database
 * and sorts them before redrawing. Any other code is ignored.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.ui.adapter.DialogsAdapter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Collections;

class DialogsMessageHandler extends Handler {

    final DialogsFragment dialogsFragment;

    DialogsMessageHandler(DialogsFragment dialogsFragment) {
        this.dialogsFragment = dialogsFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                Log.d("-----00000", "do this");
                QBChatMessage qbChatMessage = (QBChatMessage) msg.getData().getSerializable("contentMessage");
                // A message whose dialog id is already in newDialogRequestSet is dropped here
                // without any fetch.
                if (!dialogsFragment.newDialogRequestSet.contains(qbChatMessage.getDialogId())) {
                    Log.d("-----00001", "do this");
                    dialogsFragment.getNewDialog(qbChatMessage);
                }
                break;
            }
            case 2: {
                // The displayed list's contents are replaced wholesale by the cached
                // dialogsFromDB; nothing from the old contents is kept.
                dialogsFragment.dialogList.clear();
                dialogsFragment.dialogList.addAll(dialogsFragment.dialogsFromDB);
                // The unread badge is updated even when no adapter or list view exists yet.
                if(App.getInstance()
                        .getMainActivity() != null){
                    App.getInstance()
                            .getMainActivity().changeUnreadCount(dialogsFragment.dialogDbManager.getUnreadMessageCount());
                }
                // The adapter is created lazily on the first code-2 message, and it is attached
                // only if the list view already exists.
                if (dialogsFragment.dialogsAdapter == null) {
                    Log.w("notifyDialogs", "notifyDialogs 1111");
                    dialogsFragment.dialogsAdapter = new DialogsAdapter(dialogsFragment.context, dialogsFragment.dialogList);
                    if (dialogsFragment.dialogsListView != null) {
                        dialogsFragment.dialogsListView.setAdapter(dialogsFragment.dialogsAdapter);
                    }
                }

                if (dialogsFragment.dialogsAdapter != null) {
                    Log.w("notifyDialogs", "notifyDialogs 2222");
                    // If the cache gave no rows, it falls back to reading the valid dialogs
                    // straight from the database, getting the db manager from the activity if it
                    // is unset.
                    if (dialogsFragment.dialogList.size() == 0) {
                        Log.w("等于0", "第1次了");
                        if (dialogsFragment.dialogDbManager == null) {
                            dialogsFragment.dialogDbManager = QbDialogDbManager.getInstance(dialogsFragment.getActivity());
                        }
                        dialogsFragment.dialogsFromDB.clear();
                        dialogsFragment.dialogsFromDB.addAll(dialogsFragment.dialogDbManager.getValidDialogs());
                        if (dialogsFragment.dialogsFromDB != null && dialogsFragment.dialogsFromDB.size() > 0) {
                            try {
                                // Sorting uses QBChatDialog's natural ordering; if it throws, the
                                // trace is printed and the unsorted list is shown.
                                Collections.sort(dialogsFragment.dialogsFromDB);
                            }  catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                        dialogsFragment.dialogList.clear();
                        dialogsFragment.dialogList.addAll(dialogsFragment.dialogsFromDB);
                    }
                    // This repeats the same reload once more when the first reload still gave
                    // nothing. If both come back empty, the adapter is notified with an empty
                    // list.
                    if (dialogsFragment.dialogList.size() == 0) {
                        Log.w("等于0", "第2次了");
                        if (dialogsFragment.dialogDbManager == null) {
                            dialogsFragment.dialogDbManager = QbDialogDbManager.getInstance(dialogsFragment.getActivity());
                        }
                        dialogsFragment.dialogsFromDB.clear();
                        dialogsFragment.dialogsFromDB.addAll(dialogsFragment.dialogDbManager.getValidDialogs());
                        if (dialogsFragment.dialogsFromDB != null && dialogsFragment.dialogsFromDB.size() > 0) {
                            try {
                                Collections.sort(dialogsFragment.dialogsFromDB);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                        dialogsFragment.dialogList.clear();
                        dialogsFragment.dialogList.addAll(dialogsFragment.dialogsFromDB);
                    }
                    // Runs whenever an adapter exists, whether or not any reload happened.
                    dialogsFragment.dialogsAdapter.notifyDataSetChanged();
                }

                break;
            }
            default:
                break;
        }
    }
}
