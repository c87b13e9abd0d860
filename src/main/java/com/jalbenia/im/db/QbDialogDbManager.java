package com.jalbenia.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the local dialog list (the dialogs table): the dialogs as the server describes them,
 * their last message, the unread and @ counters, and the top, mute and hidden flags. A hidden
 * ("invalid") dialog stays stored but is left out of the conversation list.
 */
public class QbDialogDbManager {

    private static QbDialogDbManager instance;
    private Context context;

    private QbDialogDbManager(Context context) {
        this.context = context;
    }

    public static QbDialogDbManager getInstance(Context context) {
        if (instance == null) {
            instance = new QbDialogDbManager(context);
        }
        return instance;
    }

    /**
     * The stored dialog, or null when it is not stored.
     */
    public QBChatDialog getDialogById(String dialogId) {
        ArrayList<QBChatDialog> dialogs = queryDialogs("dialogID = ?", new String[]{dialogId});
        return dialogs.size() > 0 ? dialogs.get(0) : null;
    }

    public ArrayList<QBChatDialog> getAllDialogs() {
        return queryDialogs(null, null);
    }

    /**
     * Every dialog that is not hidden, in table order.
     */
    public ArrayList<QBChatDialog> getValidDialogs() {
        return queryDialogs("dialogIsHide = ?", new String[]{"0"});
    }

    /**
     * The ids of the dialogs that are not hidden, joined with commas, e.g. "a,b".
     */
    public String getValidDialogIds() {
        return TextUtils.join(",", getValidDialogIdsList());
    }

    public ArrayList<String> getValidDialogIdsList() {
        ArrayList<String> ids = new ArrayList<String>();
        for (QBChatDialog dialog : getValidDialogs()) {
            ids.add(dialog.getDialogId());
        }
        return ids;
    }

    /**
     * The conversation list: the dialogs that are not hidden, top dialogs first, then newest
     * last message first.
     */
    public List<QBChatDialog> getConversationListFromDB() {
        List<QBChatDialog> dialogs = getValidDialogs();
        Collections.sort(dialogs);
        return dialogs;
    }

    /**
     * Every stored group dialog, hidden ones included.
     */
    public ArrayList<QBChatDialog> getAllGroups() {
        return queryDialogs("dialogType = ?", new String[]{String.valueOf(QBDialogType.GROUP.getCode())});
    }

    /**
     * Groups whose name or name pinyin contains the keyword, ignoring case, and groups with a
     * member whose memo, nickname or full name matches it. For a member match the matched
     * names are set as the dialog's search result.
     */
    public ArrayList<QBChatDialog> getGroupsByKeyword(String keyword) {
        ArrayList<QBChatDialog> result = new ArrayList<QBChatDialog>();
        String key = keyword.toLowerCase();
        QbUsersDbManager usersDbManager = QbUsersDbManager.getInstance(context);
        for (QBChatDialog dialog : getAllGroups()) {
            if ((dialog.getName() != null && dialog.getName().toLowerCase().contains(key))
                    || (dialog.getNamePinyin() != null && dialog.getNamePinyin().toLowerCase().contains(key))) {
                result.add(dialog);
                continue;
            }
            ArrayList<String> names = new ArrayList<String>();
            for (String userId : dialog.getOccupantsIds()) {
                String name = usersDbManager.getSearchResult(userId, keyword);
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
            if (names.size() > 0) {
                dialog.setSearchResult(TextUtils.join(",", names));
                result.add(dialog);
            }
        }
        return result;
    }

    /**
     * The stored private dialog with the given user, or null.
     */
    public QBChatDialog getPrivateDialogByUserId(String userId) {
        ArrayList<QBChatDialog> dialogs = queryDialogs("dialogType = ?",
                new String[]{String.valueOf(QBDialogType.PRIVATE.getCode())});
        for (QBChatDialog dialog : dialogs) {
            if (dialog.getOccupantsIds().contains(userId)) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * The unread messages of all dialogs that are not hidden.
     */
    public int getUnreadMessageCount() {
        int count = 0;
        for (QBChatDialog dialog : getValidDialogs()) {
            count += dialog.getUnreadMessageCount();
        }
        return count;
    }

    /**
     * Stores the dialog as given, replacing the stored row of the same dialog.
     */
    public void saveDialog(QBChatDialog dialog) {
        ContentValues values = new ContentValues();
        values.put("dialogID", dialog.getDialogId());
        values.put("dialogName", dialog.getName());
        values.put("dialogNamePinyin", dialog.getNamePinyin());
        values.put("dialogType", dialog.getType().getCode());
        values.put("dialogUserId", dialog.getUserId());
        values.put("dialogOccupantsIds", dialog.getOccupantsIds().getItemsAsString());
        values.put("dialogPhoto", dialog.getPhoto());
        values.put("dialogLastMessage", dialog.getLastMessage());
        values.put("dialogLastMessageUserId", dialog.getLastMessageUserId());
        values.put("dialogLastMessageDateSent", dialog.getLastMessageDateSent());
        values.put("dialogLastMessageState", dialog.getLastMessageState().getCode());
        values.put("dialogUnreadCount", dialog.getUnreadMessageCount());
        values.put("dialogHasAt", dialog.isHasAt());
        values.put("dialogIsTop", dialog.isTop());
        values.put("dialogIsMute", dialog.isMute());
        values.put("dialogIsHide", dialog.isHide());
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        if (db.update("dialogs", values, "dialogID = ?", new String[]{dialog.getDialogId()}) == 0) {
            db.insert("dialogs", null, values);
        }
        dbHelper.closeDb();
    }

    public void saveDialogs(List<QBChatDialog> dialogs) {
        for (QBChatDialog dialog : dialogs) {
            saveDialog(dialog);
        }
    }

    public void deleteDialogById(String dialogId) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        db.delete("dialogs", "dialogID = ?", new String[]{dialogId});
        dbHelper.closeDb();
    }

    /**
     * Deletes the private dialog with the given user.
     */
    public void deleteDialogByUserId(String userId) {
        QBChatDialog dialog = getPrivateDialogByUserId(userId);
        if (dialog != null) {
            deleteDialogById(dialog.getDialogId());
        }
    }

    /**
     * Records a newly stored message in its dialog. A message at least as new as the dialog's
     * last message becomes the last message, and the dialog is shown again if it was hidden.
     * A message from another user (not "system") counts as unread unless its dialog is the one
     * being chatted in; it also raises the @ counter when it mentions the current user, or when
     * it is an "@全体成员" message from the dialog's owner.
     */
    public void updateDialogLastMessage(QBChatMessage message, QBChatDialog chattingDialog) {
        QBChatDialog dialog = getDialogById(message.getDialogId());
        if (dialog == null) {
            return;
        }
        ContentValues values = new ContentValues();
        if (message.getDateSent() >= dialog.getLastMessageDateSent()) {
            putLastMessage(values, message);
        }
        values.put("dialogIsHide", false);
        String currentUserId = SharedPreferencesUtil.getQbUser().getId();
        String senderId = message.getSenderId();
        boolean chatting = chattingDialog != null && dialog.getDialogId().equals(chattingDialog.getDialogId());
        if (!chatting && !TextUtils.isEmpty(senderId) && !"system".equals(senderId) && !senderId.equals(currentUserId)) {
            values.put("dialogUnreadCount", dialog.getUnreadMessageCount() + 1);
            int hasAt = dialog.isHasAt();
            if (message.getExtra() != null && message.getExtra().getAtList() != null
                    && message.getExtra().getAtList().contains(currentUserId)) {
                hasAt++;
            }
            if (message.getBody() != null && message.getBody().contains("@全体成员") && senderId.equals(dialog.getUserId())) {
                hasAt++;
            }
            values.put("dialogHasAt", hasAt);
        }
        updateDialog(dialog.getDialogId(), values);
    }

    /**
     * Makes the message the dialog's last message when it is at least as new as the stored one,
     * without touching the unread counters (history and already read messages).
     */
    public void updateDialogLastMessageRead(QBChatMessage message) {
        updateLastMessageIfNewer(message);
    }

    /**
     * Refreshes the dialog's last message, with its send state, from a message whose state
     * changed, when that message is at least as new as the stored last message.
     */
    public void updateDialogLastMessageState(QBChatMessage message) {
        updateLastMessageIfNewer(message);
    }

    /**
     * After a message was deleted, makes the given (now latest) message the last message.
     */
    public void deleteAndUpdateDialogLastMessage(QBChatMessage message) {
        ContentValues values = new ContentValues();
        putLastMessage(values, message);
        updateDialog(message.getDialogId(), values);
    }

    public void updateDialogUnreadCount(String dialogId, int unreadCount) {
        ContentValues values = new ContentValues();
        values.put("dialogUnreadCount", unreadCount);
        updateDialog(dialogId, values);
    }

    /**
     * Lowers the dialog's unread count by one, not below zero.
     */
    public void minusUnreadCount(String dialogId) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        db.execSQL("update dialogs set dialogUnreadCount = dialogUnreadCount - 1 where dialogID = ? and dialogUnreadCount > 0",
                new Object[]{dialogId});
        dbHelper.closeDb();
    }

    public void updateDialogHasAt(String dialogId, int hasAt) {
        ContentValues values = new ContentValues();
        values.put("dialogHasAt", hasAt);
        updateDialog(dialogId, values);
    }

    public void updateDialogIsTop(String dialogId, boolean isTop) {
        ContentValues values = new ContentValues();
        values.put("dialogIsTop", isTop);
        updateDialog(dialogId, values);
    }

    /**
     * Sets the top flag on the dialog object and in the table.
     */
    public void updateDialogTop(QBChatDialog dialog, boolean isTop) {
        dialog.setTop(isTop);
        updateDialogIsTop(dialog.getDialogId(), isTop);
    }

    public void updateDialogIsMute(String dialogId, boolean isMute) {
        ContentValues values = new ContentValues();
        values.put("dialogIsMute", isMute);
        updateDialog(dialogId, values);
    }

    /**
     * Renames the dialog; the name pinyin follows the new name.
     */
    public void updateDialogName(String dialogId, String name) {
        ContentValues values = new ContentValues();
        values.put("dialogName", name);
        values.put("dialogNamePinyin", PinyinUtils.getPingYin(name));
        updateDialog(dialogId, values);
    }

    /**
     * Stores the dialog's members, given as ids joined with commas, e.g. "a,b".
     */
    public void updateDialogOccupantsIds(String dialogId, String occupantsIds) {
        ContentValues values = new ContentValues();
        values.put("dialogOccupantsIds", occupantsIds);
        updateDialog(dialogId, values);
    }

    /**
     * Hides the dialog from the conversation list; it stays stored.
     */
    public void updateInvalidDialog(String dialogId) {
        ContentValues values = new ContentValues();
        values.put("dialogIsHide", true);
        updateDialog(dialogId, values);
    }

    private void updateLastMessageIfNewer(QBChatMessage message) {
        QBChatDialog dialog = getDialogById(message.getDialogId());
        if (dialog == null || message.getDateSent() < dialog.getLastMessageDateSent()) {
            return;
        }
        ContentValues values = new ContentValues();
        putLastMessage(values, message);
        updateDialog(dialog.getDialogId(), values);
    }

    private void putLastMessage(ContentValues values, QBChatMessage message) {
        values.put("dialogLastMessage", message.getBody());
        values.put("dialogLastMessageUserId", message.getSenderId());
        values.put("dialogLastMessageDateSent", message.getDateSent());
        values.put("dialogLastMessageState", message.getSendState().getCode());
    }

    private void updateDialog(String dialogId, ContentValues values) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        db.update("dialogs", values, "dialogID = ?", new String[]{dialogId});
        dbHelper.closeDb();
    }

    private ArrayList<QBChatDialog> queryDialogs(String selection, String[] selectionArgs) {
        ArrayList<QBChatDialog> dialogs = new ArrayList<QBChatDialog>();
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDb();
        Cursor cursor = db.query("dialogs", null, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            QBChatDialog dialog = new QBChatDialog(cursor.getString(cursor.getColumnIndex("dialogID")));
            dialog.setName(cursor.getString(cursor.getColumnIndex("dialogName")));
            dialog.setNamePinyin(cursor.getString(cursor.getColumnIndex("dialogNamePinyin")));
            dialog.setType(QBDialogType.parseByCode(cursor.getInt(cursor.getColumnIndex("dialogType"))));
            dialog.setUserId(cursor.getString(cursor.getColumnIndex("dialogUserId")));
            ArrayList<String> occupantsIds = new ArrayList<String>();
            String occupants = cursor.getString(cursor.getColumnIndex("dialogOccupantsIds"));
            if (!TextUtils.isEmpty(occupants)) {
                occupantsIds.addAll(Arrays.asList(occupants.split(",")));
            }
            dialog.setOccupantsIds(occupantsIds);
            dialog.setPhoto(cursor.getString(cursor.getColumnIndex("dialogPhoto")));
            dialog.setLastMessage(cursor.getString(cursor.getColumnIndex("dialogLastMessage")));
            dialog.setLastMessageUserId(cursor.getString(cursor.getColumnIndex("dialogLastMessageUserId")));
            dialog.setLastMessageDateSent(cursor.getLong(cursor.getColumnIndex("dialogLastMessageDateSent")));
            dialog.setLastMessageState(QBMessageState.parseByCode(cursor.getInt(cursor.getColumnIndex("dialogLastMessageState"))));
            dialog.setUnreadMessageCount(cursor.getInt(cursor.getColumnIndex("dialogUnreadCount")));
            dialog.setHasAt(cursor.getInt(cursor.getColumnIndex("dialogHasAt")));
            dialog.setTop(cursor.getInt(cursor.getColumnIndex("dialogIsTop")) == 1);
            dialog.setMute(cursor.getInt(cursor.getColumnIndex("dialogIsMute")) == 1);
            dialog.setHide(cursor.getInt(cursor.getColumnIndex("dialogIsHide")) == 1);
            dialogs.add(dialog);
        }
        cursor.close();
        dbHelper.closeDb();
        return dialogs;
    }
}
