package com.jalbenia.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the nickname each member uses inside a dialog (the nicknames table), one row per dialog
 * and user. The table lives in DbHelper's database because QbUsersDbManager joins it with users.
 */
public class NickNameDbHelper {

    private static NickNameDbHelper instance;
    private Context context;

    private NickNameDbHelper(Context context) {
        this.context = context;
    }

    public static NickNameDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NickNameDbHelper(context);
        }
        return instance;
    }

    /**
     * Stores the user's nickname in the dialog, replacing the one stored before.
     */
    public void insertNickName(String dialogId, String userId, String nickName) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        ContentValues values = new ContentValues();
        values.put("nickNameDialogId", dialogId);
        values.put("nickNameUserId", userId);
        values.put("nickName", nickName);
        int updated = db.update("nicknames", values, "nickNameDialogId = ? and nickNameUserId = ?",
                new String[]{dialogId, userId});
        if (updated == 0) {
            db.insert("nicknames", null, values);
        }
        dbHelper.closeDb();
    }

    /**
     * The user's nickname in the dialog, or null when none is stored.
     */
    public String queryNickName(String dialogId, String userId) {
        String nickName = null;
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDb();
        Cursor cursor = db.query("nicknames", new String[]{"nickName"},
                "nickNameDialogId = ? and nickNameUserId = ?", new String[]{dialogId, userId},
                null, null, null);
        if (cursor.moveToFirst()) {
            nickName = cursor.getString(0);
        }
        cursor.close();
        dbHelper.closeDb();
        return nickName;
    }
}
