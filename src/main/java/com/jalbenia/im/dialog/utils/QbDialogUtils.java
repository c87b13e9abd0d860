package com.jalbenia.im.dialog.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers around dialogs: building a new dialog from selected users, comparing its members with
 * a new selection, and the names shown for a dialog and its members. "Current user" is the user
 * stored in preferences.
 */
public class QbDialogUtils {

    private static final String TAG = QbDialogUtils.class.getSimpleName();

    /**
     * One selected user gives a private dialog; more give a group named after the current user
     * and the selected users, e.g. "张三、李四、王五". The current user is not in the list: the
     * server adds the creator.
     */
    public static QBChatDialog createDialog(List<QBUser> users) {
        QBChatDialog dialog = new QBChatDialog();
        List<String> occupantsIds = new ArrayList<>();
        for (String id : getUserIds(users)) {
            occupantsIds.add(id);
        }
        dialog.setOccupantsIds(occupantsIds);
        if (users.size() == 1) {
            dialog.setType(QBDialogType.PRIVATE);
        } else {
            dialog.setType(QBDialogType.GROUP);
            StringBuilder name = new StringBuilder();
            QBUser currentUser = SharedPreferencesUtil.getQbUser();
            if (!TextUtils.isEmpty(currentUser.getFullName())) {
                name.append(currentUser.getFullName());
            }
            for (QBUser user : users) {
                if (name.length() > 0) {
                    name.append("、");
                }
                name.append(user.getFullName());
            }
            dialog.setName(name.toString());
        }
        return dialog;
    }

    /**
     * The users of the selection that are not yet members of the dialog.
     */
    public static List<QBUser> getAddedUsers(QBChatDialog dialog, List<QBUser> users) {
        List<String> occupantsIds = dialog.getOccupantsIds();
        List<QBUser> added = new ArrayList<>();
        for (QBUser user : users) {
            if (!occupantsIds.contains(user.getId())) {
                added.add(user);
            }
        }
        return added;
    }

    /**
     * The members of the dialog that are not in the selection; the current user is never counted
     * as removed.
     */
    public static List<QBUser> getRemovedUsers(QBChatDialog dialog, List<QBUser> users) {
        List<String> selectedIds = new ArrayList<>();
        for (QBUser user : users) {
            selectedIds.add(user.getId());
        }
        String currentUserId = SharedPreferencesUtil.getQbUser().getId();
        List<QBUser> removed = new ArrayList<>();
        for (String occupantId : dialog.getOccupantsIds()) {
            if (!selectedIds.contains(occupantId) && !occupantId.equals(currentUserId)) {
                removed.add(findUser(dialog, occupantId));
            }
        }
        return removed;
    }

    public static String[] getUserIds(List<QBUser> users) {
        String[] ids = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            ids[i] = users.get(i).getId();
        }
        return ids;
    }

    public static void logDialogUsers(QBChatDialog dialog) {
        Log.v(TAG, "Dialog " + dialog.getName() + " (" + dialog.getDialogId() + ") members: "
                + dialog.getOccupantsIds().getItemsAsString());
    }

    public static void logUsers(List<QBUser> users) {
        for (QBUser user : users) {
            Log.v(TAG, user.getId() + " " + user.getFullName());
        }
    }

    /**
     * Prepares dialogs from the server for the local store: the current user's top, mute and
     * hide lists decide each dialog's flags.
     */
    public static List<QBChatDialog> createLocalDialogsList(List<QBChatDialog> dialogs) {
        QBUser currentUser = SharedPreferencesUtil.getQbUser();
        List<String> topDialogs = currentUser.getTopDialogs();
        List<String> muteDialogs = currentUser.getMuteDialogs();
        List<String> hideDialogs = currentUser.getHideDialogs();
        List<QBChatDialog> localDialogs = new ArrayList<>();
        for (QBChatDialog dialog : dialogs) {
            dialog.setTop(topDialogs.contains(dialog.getDialogId()));
            dialog.setMute(muteDialogs.contains(dialog.getDialogId()));
            dialog.setHide(hideDialogs.contains(dialog.getDialogId()));
            localDialogs.add(dialog);
        }
        return localDialogs;
    }

    /**
     * The name shown for a member: the memo the current user gave them, else their nickname in
     * this dialog (when a dialog is given), else their full name.
     */
    public static String getUserName(QBChatDialog dialog, QBUser user) {
        Context context = CoreApp.getInstance();
        String memo = user.getMemo();
        if (TextUtils.isEmpty(memo)) {
            memo = QbUsersDbManager.getInstance(context).getUserMemo(user.getId());
        }
        if (!TextUtils.isEmpty(memo)) {
            return memo;
        }
        if (dialog != null) {
            String nickName = NickNameDbHelper.getInstance(context).queryNickName(dialog.getDialogId(), user.getId());
            if (!TextUtils.isEmpty(nickName)) {
                return nickName;
            }
        }
        return user.getFullName();
    }

    /**
     * A private dialog is named after the other member; a group by its name, or, when it has
     * none, by its other members' names, e.g. "李四、王五".
     */
    public static String getDialogNameExceptSelf(QBChatDialog dialog) {
        if (dialog.getType() == QBDialogType.PRIVATE) {
            String opponentId = getOpponentIdForPrivateDialog(dialog);
            if (opponentId != null) {
                return getUserName(null, findUser(dialog, opponentId));
            }
            return dialog.getName();
        }
        if (!TextUtils.isEmpty(dialog.getName())) {
            return dialog.getName();
        }
        String currentUserId = SharedPreferencesUtil.getQbUser().getId();
        StringBuilder name = new StringBuilder();
        for (String occupantId : dialog.getOccupantsIds()) {
            if (occupantId.equals(currentUserId)) {
                continue;
            }
            if (name.length() > 0) {
                name.append("、");
            }
            name.append(getUserName(dialog, findUser(dialog, occupantId)));
        }
        return name.toString();
    }

    /**
     * The first member of the dialog that is not the current user, or null.
     */
    public static String getOpponentIdForPrivateDialog(QBChatDialog dialog) {
        String currentUserId = SharedPreferencesUtil.getQbUser().getId();
        for (String occupantId : dialog.getOccupantsIds()) {
            if (!occupantId.equals(currentUserId)) {
                return occupantId;
            }
        }
        return null;
    }

    /**
     * The member from the local store, else from the dialog's occupants, else a user that only
     * has the id.
     */
    private static QBUser findUser(QBChatDialog dialog, String userId) {
        QBUser user = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(userId);
        if (user != null) {
            return user;
        }
        for (QBUser occupant : dialog.getOccupantUsers()) {
            if (userId.equals(occupant.getId())) {
                return occupant;
            }
        }
        user = new QBUser();
        user.setId(userId);
        return user;
    }
}
