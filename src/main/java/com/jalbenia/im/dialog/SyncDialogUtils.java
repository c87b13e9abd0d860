/*
 * Keeps the local dialog store in step with the dialog ids the server reports for the user. The
 * caller stores the server ids with setUserDialogs. setRequestDialogs compares them with the valid
 * local ids, filling requestDialogs (server only) and deleteDialogs (local only). requestDialogs
 * fetches and saves the missing dialogs, repeating while it makes progress, and deleteDialogs
 * removes stale dialogs and their messages. The lists and the syncing flag live on one lazily
 * created, process-wide instance, so every caller shares them.
 */
package com.jalbenia.im.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.request.DialogRecordsRequest;
import com.jalbenia.im.dialog.request.DialogsByIdsRequest;
import com.jalbenia.im.dialog.request.UpdateDialogMessageRequest;
import com.jalbenia.im.dialog.request.UserDialogsRequest;
import com.jalbenia.im.dialog.utils.QbDialogUtils;

import com.jalbenia.im.appInternet.QBRequestCanceler;
import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.List;

public class SyncDialogUtils {
    static final String TAG = SyncDialogUtils.class.getSimpleName();
    Context context;
    private static SyncDialogUtils instance = null;

    /**
     * Starts true, so isSyncing reports true until the first requestDialogs pass finishes or
     * fails.
     */
    public boolean syncing = true;

    private SyncDialogUtils(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized; the context from the first call is kept and later context arguments are
     * ignored.
     */
    public static SyncDialogUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SyncDialogUtils(context);
        }
        return instance;
    }

    /**
     * Server-reported dialog ids; setUserDialogs replaces the list reference with the caller's
     * list.
     */
    private ArrayList<String> userDialogs = new ArrayList<>();
    private ArrayList<String> updateDialogs = new ArrayList<>();
    /**
     * Valid ids from the local database, reloaded on every setRequestDialogs call.
     */
    private ArrayList<String> localDialogs = new ArrayList<>();
    private ArrayList<String> requestDialogs = new ArrayList<>();
    private ArrayList<String> deleteDialogs = new ArrayList<>();

    /**
     * Sends the joined valid local ids with a null callback, so no response is handled; an empty
     * id string sends nothing.
     */
    public void pushDialogs() {
        QbDialogDbManager qbDialogDbManager = QbDialogDbManager.getInstance(context);
        String dialogIds = qbDialogDbManager.getValidDialogIds();
        Log.w("退出后台pushDialogs", dialogIds);
        if (!TextUtils.isEmpty(dialogIds)) {
            pushDialogIds(dialogIds, null);
        }
    }

    private QBRequestCanceler pushDialogIds(String ids, QBEntityCallback callback) {
        UserDialogsRequest dialog = new UserDialogsRequest(ids);
        dialog.performAsync(callback);
        return new QBRequestCanceler(dialog);
    }

    public ArrayList<String> getUserDialogs() {
        return userDialogs;
    }

    public void setUserDialogs(ArrayList<String> dialogs) {
        userDialogs = dialogs;
    }

    public ArrayList<String> getUpdateDialogs() {
        return updateDialogs;
    }

    public void setUpdateDialogs(ArrayList<String> dialogs) {
        updateDialogs = dialogs;
    }

    public ArrayList<String> getRequestDialogs() {
        return requestDialogs;
    }

    public ArrayList<String> getDeleteDialogs() {
        return deleteDialogs;
    }

    /**
     * Rebuilds requestDialogs and deleteDialogs from scratch. Example: user {a,b,c} and local
     * {b,c,d} give request {a} and delete {d}.
     */
    public void setRequestDialogs() {
        // Both result lists are cleared first so entries from an earlier pass never linger.
        requestDialogs.clear();
        deleteDialogs.clear();
        QbDialogDbManager qbDialogDbManager = QbDialogDbManager.getInstance(context);
        localDialogs = qbDialogDbManager.getValidDialogIdsList();
        Log.w("localDialogs", localDialogs.size() + "");
        Log.w("userDialogs", userDialogs.size() + "");

        // Membership uses containsDialog, a linear scan, so each loop costs the product of the two
        // list sizes.
        for (String userDialog : userDialogs) {
            if (!containsDialog(localDialogs, userDialog)) {
                requestDialogs.add(userDialog);
            }
        }
        for (String dialog : localDialogs) {
            if (!containsDialog(userDialogs, dialog)) {
                deleteDialogs.add(dialog);
            }
        }
    }

    public void deleteDialogs() {
        // For each stale id, the dialog row is deleted and then the messages stored under that
        // dialog id.
        for (String id : deleteDialogs) {
            QbDialogDbManager.getInstance(context).deleteDialogById(id);
            MessageDbManager.getInstance(context).deleteMessagesByDialogId(id);
        }
    }

    /**
     * Fetches the dialogs the server lists but the local store lacks. The ids are joined with
     * commas, e.g. [a, b] gives "a,b". syncing stays true until a pass finds nothing to fetch, a
     * pass fetches nothing new, or a request fails.
     */
    public void requestDialogs() {
        setRequestDialogs();
        StringBuilder ids = new StringBuilder();
        for (String dialogId : requestDialogs) {
            // The first id goes in bare and each later one gets a leading comma, so no trailing
            // separator appears.
            if (ids.length() == 0) {
                ids.append(dialogId);
            } else {
                ids.append("," + dialogId);
            }
        }
        if (ids.length() > 0) {
            Log.e("去服务器更新会话", ids.toString());
            syncing = true;
            // Captured before the request so that onSuccess can compare it with the size of the
            // list after it is rebuilt.
            final int requested = requestDialogs.size();
            requestDialogsById(ids.toString(), new QBEntityCallback() {
                        @Override
                        public void onSuccess(Object o, Bundle args) {
                            // The response may be a list or a single dialog, and both are
                            // converted with createLocalDialogsList and saved. Any other type
                            // saves nothing, the rebuilt list stays the same size, and syncing
                            // ends.
                            if (o instanceof ArrayList) {
                                QbDialogDbManager.getInstance(context).saveDialogs(
                                        QbDialogUtils.createLocalDialogsList((List<QBChatDialog>) o));
                                Log.e(TAG, "loadDialogs: " + ((ArrayList<QBChatDialog>) o).size());
                            } else if (o instanceof QBChatDialog) {
                                ArrayList<QBChatDialog> dialogs = new ArrayList<>();
                                dialogs.add((QBChatDialog) o);
                                QbDialogDbManager.getInstance(context).saveDialogs(
                                        QbDialogUtils.createLocalDialogsList(dialogs));
                            }
                            // The request list is rebuilt from the local store; another pass runs
                            // only when this one stored at least one of the requested dialogs.
                            setRequestDialogs();
                            // Example: 3 requested; if 2 were saved, the rebuilt list holds 1, and
                            // 0 < 1 < 3 starts another pass for it. If none were saved, the size
                            // stays 3 and syncing ends.
                            if (getRequestDialogs().size() > 0
                                    && getRequestDialogs().size() < requested) {
                                requestDialogs();
                            } else {
                                syncing = false;
                            }
                        }

                        @Override
                        public void onError(QBResponseException e) {
                            // A failed request ends syncing without a retry; the missing ids stay
                            // missing until the next call finds them again.
                            syncing = false;
                        }
                    });
        } else {
            syncing = false;
        }
    }

    private QBRequestCanceler requestDialogsById(String ids, QBEntityCallback callback) {
        DialogsByIdsRequest dialog = new DialogsByIdsRequest(ids);
        dialog.performAsync(callback);
        return new QBRequestCanceler(dialog);
    }

    private boolean containsDialog(ArrayList<String> list, String item) {
        for (String temp : list) {
            // item is the receiver of equals, so it must be non-null; null entries in the list
            // itself are tolerated.
            if (item.equals(temp)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sends a message update for one dialog to the server; no list or local state here changes.
     */
    public QBRequestCanceler updateDialogMessage(String dialogId, String messageId, String message,
                                                 String toUserId, QBEntityCallback callback) {
        UpdateDialogMessageRequest mr =
                new UpdateDialogMessageRequest(dialogId, messageId, message, toUserId);
        mr.performAsync(callback);
        return new QBRequestCanceler(mr);
    }

    public QBRequestCanceler getDialogsRecords(String startTime, String endTime,
                                               QBEntityCallback callBack) {
        // The start and end times are passed on as strings exactly as given.
        DialogRecordsRequest dialog = new DialogRecordsRequest(startTime, endTime);
        dialog.performAsync(callBack);
        return new QBRequestCanceler(dialog);

    }

    //清空会话同步用到的列表
    public void clearAll() {
        // deleteDialogs is not cleared here; setRequestDialogs clears it at the start of its next
        // run.
        userDialogs.clear();
        updateDialogs.clear();
        localDialogs.clear();
        requestDialogs.clear();
    }
}
