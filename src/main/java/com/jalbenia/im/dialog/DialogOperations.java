/*
 * Turns dialog actions into server update requests. Each action builds a QBRequestUpdateBuilder
 * for occupants_ids, or sets the name on the dialog, then sends it through the DialogRemoteService
 * singleton. The caller's callback is wrapped in a callback class from this package. The class is
 * a lazily created singleton, and creating it sets the global log level to DEBUG. The two
 * deprecated methods skip DialogRemoteService, run an UpdateDialogRequest directly and return a
 * canceler wrapping it.
 */
package com.jalbenia.im.dialog;

import android.util.Log;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.LogLevel;
import com.jalbenia.im.core.QBSettings;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.request.UpdateDialogRequest;
import com.jalbenia.im.dialog.utils.QbDialogUtils;

import com.jalbenia.im.appInternet.QBRequestCanceler;
import internet.callback.QBEntityCallback;
import internet.request.QBRequestUpdateBuilder;

import java.util.List;

public class DialogOperations {

    private static final String TAG = "a";

    private static DialogOperations instance = null;

    /**
     * Synchronized so that concurrent first calls create one instance; the log level is set only
     * on that first creation.
     */
    public static synchronized DialogOperations getInstance() {
        if (instance == null) {
            QBSettings.getInstance().setLogLevel(LogLevel.DEBUG);
            instance = new DialogOperations();
        }
        return instance;
    }

    private DialogOperations() {
    }

    /**
     * 创建会话
     */
    public void createDialog(List<QBUser> selectedUsersList, QBEntityCallback<QBChatDialog> callback) {
        // A null list is logged and the method returns without calling the callback, so the caller
        // hears neither success nor error.
        if (selectedUsersList == null) {
            Log.e("createDialogError", "创建会话失败");
            return;
        }
        QBChatDialog dialog = QbDialogUtils.createDialog(selectedUsersList);
        DialogRemoteService.getInstance().
                createDialog(dialog, new CreateDialogCallback(this, callback));
    }

    /**
     * 退出群组
     */
    public void leaveGroup(QBChatDialog dialog, final QBEntityCallback<QBChatDialog> callback) {
        QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
        // Removes the signed-in user's id, read from SharedPreferencesUtil, from occupants_ids;
        // getId is called on that result directly, so a null there throws.
        requestBuilder.pullAll("occupants_ids", SharedPreferencesUtil.getQbUser().getId());

        DialogRemoteService.getInstance().
                updateDialog(dialog, requestBuilder, new LeaveGroupCallback(this, callback));
    }

    /**
     * 修改群名称
     */
    public void updateDialogName(QBChatDialog dialog, String newName, final QBEntityCallback<QBChatDialog> callback) {
        QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
        // The new name is written onto the caller's dialog object before sending, and the builder
        // carries no operations; the object keeps the new name even if the request fails.
        dialog.setName(newName);
        DialogRemoteService.getInstance().
                updateDialog(dialog, requestBuilder, new UpdateNameCallback(this, callback));
    }

    /**
     * 更新群成员
     */
    public void updateDialogUsers(QBChatDialog dialog, List<QBUser> newUsers,
                                  final QBEntityCallback<QBChatDialog> callback) {
        List<QBUser> addedUsers = QbDialogUtils.getAddedUsers(dialog, newUsers);
        List<QBUser> removedUsers = QbDialogUtils.getRemovedUsers(dialog, newUsers);

        QbDialogUtils.logDialogUsers(dialog);
        QbDialogUtils.logUsers(addedUsers);

        Log.w(TAG, "=======================");

        QbDialogUtils.logUsers(removedUsers);
        QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
        // A request carries only one operation. If any users were added, only they are pushed and
        // removals are dropped; removals are pulled only when nothing was added. Example: added
        // [u3], removed [u1] pushes u3 alone. With both lists empty, the request still goes out
        // with an empty builder.
        if (!addedUsers.isEmpty()) {
            requestBuilder.pushAll("occupants_ids", QbDialogUtils.getUserIds(addedUsers));
        } else if (!removedUsers.isEmpty()) {
            requestBuilder.pullAll("occupants_ids", QbDialogUtils.getUserIds(removedUsers));
        }
        DialogRemoteService.getInstance().
                updateDialog(dialog, requestBuilder, new UpdateUsersCallback(this, callback));
    }

    /**
     * Deprecated path that sends any builder with the caller's callback unwrapped; the returned
     * canceler wraps the running request.
     */
    @Deprecated
    public QBRequestCanceler updateDialog(QBChatDialog dialog, QBRequestUpdateBuilder requestBuilder,
                                          QBEntityCallback callback) {
        UpdateDialogRequest updateDialogRequest = new UpdateDialogRequest(dialog, requestBuilder);
        updateDialogRequest.performAsync(callback);
        return new QBRequestCanceler(updateDialogRequest);
    }

    @Deprecated
    public QBRequestCanceler updateDialogNickName(QBChatDialog dialog, String updateName, QBRequestUpdateBuilder requestBuilder,
                                                  QBEntityCallback callback) {
        // Same as updateDialog, but the nickname is given to the request constructor alongside the
        // builder.
        UpdateDialogRequest updateDialogRequest = new UpdateDialogRequest(dialog, updateName, requestBuilder);
        updateDialogRequest.performAsync(callback);
        return new QBRequestCanceler(updateDialogRequest);
    }

}
