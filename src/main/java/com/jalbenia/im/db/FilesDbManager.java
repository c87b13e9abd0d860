/*
 * Keeps a local SQLite table of files, "myAllFiles", keyed in practice by fileToken, and turns its
 * rows into QBUserFile records or into QBChatMessage file messages for callers. Writes come from
 * chat messages (saveMessageFile) or from file lists (saveAllFiles, saveMyFile), and later updates
 * touch single columns by token. Every method gets the database from DbHelper and calls closeDb
 * before returning, so no cursor or handle lives beyond one call. Download state is read from the
 * stored fileIsDownLoad column, and some readers fall back to MessageDbManager's matching chat
 * message when the stored flag is not 1. Reads either filter in SQL by token or scan the whole
 * table and filter in Java, then sort by send time.
 */
package com.jalbenia.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.jalbenia.im.core.utils.comparator.FileTimeComparator;
import com.jalbenia.im.wemeeting.utils.GetPhoneFileUtils;
import com.jalbenia.im.users.model.QBUserFile;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FilesDbManager {
    /**
     * Single shared instance, created lazily on the first getInstance call and never replaced
     * afterwards.
     */
    private static FilesDbManager instance;
    /**
     * Context used only to reach DbHelper, MessageDbManager and QbUsersDbManager; it is the one
     * given on the first getInstance call.
     */
    private Context context;
    private static String TAG = "FilesDbManager";

    /**
     * Private so that instances come only from getInstance.
     */
    private FilesDbManager(Context context) {
        this.context = context;
    }

    /**
     * The check and assignment are not synchronized, and once an instance exists the context
     * argument of later calls is ignored.
     */
    public static FilesDbManager getInstance(Context context) {
        if (instance == null) {
            instance = new FilesDbManager(context);
        }
        return instance;
    }

    /**
     * Inserts a file row taken from a chat message's extra data, but only when no row with the
     * same token exists yet; an existing row is left untouched.
     */
    public void saveMessageFile(QBChatMessage fileMessage) {
        if (fileMessage == null) {
            return;
        }
        ContentValues values = new ContentValues();
        DbHelper helper = DbHelper.getInstance(this.context);
        SQLiteDatabase db = helper.getWritableDb();
        // Each column comes from the message extra except userId, send time, the download flag and
        // the URL, which come from the message itself (the URL is the message body).
        values.put("fileName", fileMessage.getExtra().getName());
        values.put("fileToken", fileMessage.getExtra().getFileToken_own());
        values.put("fileSize", Long.valueOf(fileMessage.getExtra().getSize()));
        values.put("userId", fileMessage.getSenderId());
        values.put("fileSendTime", Long.valueOf(fileMessage.getDateSent()));
        values.put("fileType", fileMessage.getExtra().getFileType());
        values.put("fileIsDownLoad", Integer.valueOf(fileMessage.isDownLoad()));
        values.put("fileUrl", fileMessage.getBody());
        // Only a non-empty thumb and a non-zero duration are copied, so the other ParamsBean
        // fields keep their defaults in the stored JSON.
        QBUserFile.ParamsBean params = new QBUserFile.ParamsBean();
        if (!TextUtils.isEmpty(fileMessage.getExtra().getThumb())) {
            params.setThumb(fileMessage.getExtra().getThumb());
        }
        if (fileMessage.getExtra().getSeconds() != 0) {
            params.setDuration(fileMessage.getExtra().getSeconds());
        }
        values.put("fileParams", new GsonBuilder().create().toJson(params, QBUserFile.ParamsBean.class));
        // Looks for an existing row with the same token before inserting; the token is the only
        // duplicate check.
        Cursor cursor = db.rawQuery("select * from " + "myAllFiles" + " where " + "fileToken" + " = ?",
                new String[]{String.valueOf(fileMessage.getExtra().getFileToken_own())});
        // A match means the file is already stored, so the method closes and returns without
        // inserting or updating anything.
        if (cursor.moveToFirst()) {
            cursor.close();
            helper.closeDb();
            return;
        }
        db.insert("myAllFiles", null, values);
        cursor.close();
        helper.closeDb();
    }

    /**
     * When isDelete is true the whole table is emptied first, so the list fully replaces the
     * stored files.
     */
    public void saveAllFiles(List<QBUserFile> qbChatMessages, boolean isDelete) {
        if (isDelete) {
            clearDB();
        }
        for (QBUserFile qbChatMessage : qbChatMessages) {
            // The flag is reset to 0 before saving, but for a row that already exists (isDelete
            // false) saveMyFile writes back the stored flag, so the reset only decides the value
            // of newly inserted rows.
            qbChatMessage.setDownLoad(0);
            saveMyFile(qbChatMessage);
        }
        Log.d(TAG, "saveAllUsers");
    }

    /**
     * Inserts a file row, or when the token already exists updates that row in place, overwriting
     * every column from the argument except the download flag.
     */
    public void saveMyFile(QBUserFile files) {
        if (files == null) {
            return;
        }
        ContentValues values = new ContentValues();
        DbHelper helper = DbHelper.getInstance(this.context);
        SQLiteDatabase db = helper.getWritableDb();
        values.put("fileName", files.getFileName());
        values.put("fileToken", files.getFileToken());
        values.put("fileSize", Long.valueOf(files.getFileSize()));
        values.put("userId", files.getUserId());
        values.put("fileHashCode", files.getHashCode());
        values.put("fileSendTime", Long.valueOf(files.getCreatedTime()));
        // The file type is recomputed from the file name and also written back into the caller's
        // object, so any earlier type on the argument is replaced.
        files.setFileType(GetPhoneFileUtils.getFileType(files.getFileName()));
        values.put("fileType", files.getFileType());
        values.put("fileIsDownLoad", Integer.valueOf(files.isDownLoad()));
        values.put("fileUrl", files.getFileUrl());
        // Params are stored as a Gson JSON string and read back with the same ParamsBean class by
        // the getters below.
        values.put("fileParams", new GsonBuilder().create().toJson(files.getParams(), QBUserFile.ParamsBean.class));
        Cursor cursor = db.rawQuery("select * from " + "myAllFiles" + " where " + "fileToken" + " = ?",
                new String[]{String.valueOf(files.getFileToken())});
        if (cursor.moveToFirst()) {
            // keep the stored download state of an existing row
            values.put("fileIsDownLoad", Boolean.valueOf(cursor.getString(cursor.getColumnIndex("fileIsDownLoad")).equals("1")));
            // The update matches on token, so all rows with that token receive the new values.
            db.update("myAllFiles", values, "fileToken = ?", new String[]{files.getFileToken()});
            cursor.close();
            helper.closeDb();
            return;
        }
        db.insert("myAllFiles", null, values);
        cursor.close();
        helper.closeDb();
    }

    /**
     * Returns one "true"/"false" string per matching row, ordered by fileSendTime, not one per
     * requested token: a token with no row adds nothing, and a token repeated in the table adds
     * one entry per row.
     */
    public List<String> getFilesDownLoadByTokens(ArrayList<String> fileTokens) {
        List<String> downLoads = new ArrayList<>();
        DbHelper helper = DbHelper.getInstance(this.context);
        SQLiteDatabase db = helper.getWritableDb();
        // The placeholder values are bound in list order, matching the "fileToken=?" placeholders
        // built next.
        String[] arg = fileTokens.toArray(new String[fileTokens.size()]);
        String where = "";
        // Builds one placeholder per token joined with "or"; for tokens a, b, c the clause becomes
        // "fileToken=? or fileToken=? or fileToken=?". For an empty list the clause stays empty
        // and the query has no WHERE, so every row is read.
        for (int i = 0; i < fileTokens.size(); i++) {
            if (i < fileTokens.size() - 1) {
                where = new StringBuilder(where).append("fileToken=? or ").toString();
            } else {
                where = new StringBuilder(where).append("fileToken=?").toString();
            }
        }
        // Ordering by fileSendTime with no direction gives ascending send time.
        Cursor cursor = db.query("myAllFiles", null, where, arg, null, null, "fileSendTime", null);
        if (cursor.moveToFirst()) {
            boolean isDownLoad = false;
            int tokenColumn = cursor.getColumnIndex("fileToken");
            int dolColumn = cursor.getColumnIndex("fileIsDownLoad");
            do {
                // The flag is read as text; a stored integer 1 reads back as "1".
                if (!cursor.getString(dolColumn).equals("1")) {
                    isDownLoad = false;
                    // When the stored flag is not 1, the chat message with the same token decides:
                    // its isDownLoad of 1 gives true, any other value or no message at all gives
                    // false.
                    QBChatMessage chatMessage = MessageDbManager.getInstance(this.context).getFileMessageByToken(cursor.getString(tokenColumn));
                    if (chatMessage != null) {
                        if (chatMessage.isDownLoad() == 1) {
                            isDownLoad = true;
                        } else {
                            isDownLoad = false;
                        }
                    }
                } else {
                    isDownLoad = cursor.getString(dolColumn).equals("1");
                }
                downLoads.add(String.valueOf(isDownLoad));
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.closeDb();
        return downLoads;
    }

    /**
     * Scans every row in Java and stops at the first whose token equals fileToken; no match
     * returns 0.
     */
    public int getFileDownLoadByToken(String fileToken) {
        int isDownLoad = 0;
        DbHelper helper = DbHelper.getInstance(this.context);
        SQLiteDatabase db = helper.getWritableDb();
        Cursor cursor = db.query("myAllFiles", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int tokenColumn = cursor.getColumnIndex("fileToken");
            int dolColumn = cursor.getColumnIndex("fileIsDownLoad");
            do {
                if (cursor.getString(tokenColumn).equals(fileToken)) {
                    // A stored flag other than 1 defers to the matching chat message, and when
                    // there is none the result stays 0.
                    if (cursor.getInt(dolColumn) != 1) {
                        QBChatMessage chatMessage = MessageDbManager.getInstance(this.context).getFileMessageByToken(cursor.getString(tokenColumn));
                        if (chatMessage != null) {
                            isDownLoad = chatMessage.isDownLoad();
                        }
                    } else {
                        // Here the stored flag is 1, so the method returns 1.
                        isDownLoad = cursor.getInt(dolColumn);
                    }
                    cursor.close();
                    helper.closeDb();
                    return isDownLoad;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.closeDb();
        return 0;
    }

    /**
     * Builds the same OR clause as getFilesDownLoadByTokens, so an empty token list reads the
     * whole table.
     */
    public List<QBUserFile> getFilesByTokens(ArrayList<String> fileTokens) {
        List<QBUserFile> files = new ArrayList<>();
        DbHelper helper = DbHelper.getInstance(this.context);
        SQLiteDatabase db = helper.getWritableDb();
        String[] arg = fileTokens.toArray(new String[fileTokens.size()]);
        String where = "";
        for (int i = 0; i < fileTokens.size(); i++) {
            if (i < fileTokens.size() - 1) {
                where = new StringBuilder(where).append("fileToken=? or ").toString();
            } else {
                where = new StringBuilder(where).append("fileToken=?").toString();
            }
        }
        // Rows come back oldest first by send time; the reverse at the end makes the returned list
        // newest first.
        Cursor cursor = db.query("myAllFiles", null, where, arg, null, null, "fileSendTime", null);
        if (cursor.moveToFirst()) {
            int userIdColumn = cursor.getColumnIndex("userId");
            int fileNameColumn = cursor.getColumnIndex("fileName");
            int fileSizeColumn = cursor.getColumnIndex("fileSize");
            int fileTokenColumn = cursor.getColumnIndex("fileToken");
            int fileHashCodeColumn = cursor.getColumnIndex("fileHashCode");
            int fileTimeColumn = cursor.getColumnIndex("fileSendTime");
            cursor.getColumnIndex("fileType");
            int fileIsDownLoadColumn = cursor.getColumnIndex("fileIsDownLoad");
            int fileUrlColumn = cursor.getColumnIndex("fileUrl");
            int fileParamsColumn = cursor.getColumnIndex("fileParams");
            do {
                QBUserFile item = new QBUserFile();
                item.setFileName(cursor.getString(fileNameColumn));
                item.setFileSize(cursor.getLong(fileSizeColumn));
                item.setUserId(cursor.getString(userIdColumn));
                item.setFileToken(cursor.getString(fileTokenColumn));
                // The type is derived from the file name rather than read from the fileType
                // column.
                item.setFileType(GetPhoneFileUtils.getFileType(cursor.getString(fileNameColumn)));
                item.setHashCode(cursor.getString(fileHashCodeColumn));
                item.setCreatedTime(cursor.getLong(fileTimeColumn));
                // As in getFilesDownLoadByTokens, a stored flag other than 1 defers to the chat
                // message with the same token; without one the item's download field is not set
                // here.
                if (cursor.getInt(fileIsDownLoadColumn) != 1) {
                    QBChatMessage chatMessage = MessageDbManager.getInstance(this.context).getFileMessageByToken(cursor.getString(fileTokenColumn));
                    if (chatMessage != null) {
                        item.setDownLoad(chatMessage.isDownLoad());
                    }
                } else {
                    item.setDownLoad(cursor.getInt(fileIsDownLoadColumn));
                }
                item.setFileUrl(cursor.getString(fileUrlColumn));
                // A null params column gives a null ParamsBean, since Gson returns null for null
                // input.
                item.setParams(new GsonBuilder().create().fromJson(cursor.getString(fileParamsColumn), QBUserFile.ParamsBean.class));
                files.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.closeDb();
        // Reversing the ascending query order yields descending fileSendTime; for send times 10,
        // 20, 30 the list comes back 30, 20, 10.
        Collections.reverse(files);
        return files;
    }

    /**
     * Full-table scan that returns the first row whose token equals fileToken, or null when none
     * does.
     */
    public QBUserFile getFileByToken(String fileToken) {
        DbHelper helper = DbHelper.getInstance(this.context);
        Cursor cursor = helper.getWritableDb().query("myAllFiles", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int userIdColumn = cursor.getColumnIndex("userId");
            int fileNameColumn = cursor.getColumnIndex("fileName");
            int fileSizeColumn = cursor.getColumnIndex("fileSize");
            int fileTokenColumn = cursor.getColumnIndex("fileToken");
            int fileHashCodeColumn = cursor.getColumnIndex("fileHashCode");
            int fileTimeColumn = cursor.getColumnIndex("fileSendTime");
            cursor.getColumnIndex("fileType");
            int fileIsDownLoadColumn = cursor.getColumnIndex("fileIsDownLoad");
            int fileUrlColumn = cursor.getColumnIndex("fileUrl");
            int fileParamsColumn = cursor.getColumnIndex("fileParams");
            do {
                if (cursor.getString(fileTokenColumn).equals(fileToken)) {
                    QBUserFile item = new QBUserFile();
                    item.setFileName(cursor.getString(fileNameColumn));
                    item.setFileSize(cursor.getLong(fileSizeColumn));
                    item.setUserId(cursor.getString(userIdColumn));
                    item.setFileToken(cursor.getString(fileTokenColumn));
                    item.setFileType(GetPhoneFileUtils.getFileType(cursor.getString(fileNameColumn)));
                    item.setHashCode(cursor.getString(fileHashCodeColumn));
                    item.setCreatedTime(cursor.getLong(fileTimeColumn));
                    // Unlike getFilesByTokens, the download flag comes straight from the column
                    // with no chat-message fallback.
                    item.setDownLoad(cursor.getInt(fileIsDownLoadColumn));
                    item.setFileUrl(cursor.getString(fileUrlColumn));
                    item.setParams(new GsonBuilder().create().fromJson(cursor.getString(fileParamsColumn), QBUserFile.ParamsBean.class));
                    cursor.close();
                    helper.closeDb();
                    return item;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.closeDb();
        return null;
    }

    /**
     * Reads every row into QBUserFile items and sorts them with FileTimeComparator, so the query
     * order does not matter.
     */
    public List<QBUserFile> getAllFiles(String order) {
        List<QBUserFile> list = new ArrayList<>();
        DbHelper helper = DbHelper.getInstance(this.context);
        Cursor cursor = helper.getWritableDb().query("myAllFiles", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int userIdColumn = cursor.getColumnIndex("userId");
            int fileNameColumn = cursor.getColumnIndex("fileName");
            int fileSizeColumn = cursor.getColumnIndex("fileSize");
            int fileTokenColumn = cursor.getColumnIndex("fileToken");
            int fileHashCodeColumn = cursor.getColumnIndex("fileHashCode");
            int fileTimeColumn = cursor.getColumnIndex("fileSendTime");
            cursor.getColumnIndex("fileType");
            int fileIsDownLoadColumn = cursor.getColumnIndex("fileIsDownLoad");
            int fileUrlColumn = cursor.getColumnIndex("fileUrl");
            int fileParamsColumn = cursor.getColumnIndex("fileParams");
            do {
                QBUserFile item = new QBUserFile();
                item.setFileName(cursor.getString(fileNameColumn));
                item.setFileSize(cursor.getLong(fileSizeColumn));
                item.setUserId(cursor.getString(userIdColumn));
                item.setFileToken(cursor.getString(fileTokenColumn));
                // The type is derived from the file name, while getFilesByType and
                // getFilesByKeyWord copy the stored fileType column.
                item.setFileType(GetPhoneFileUtils.getFileType(cursor.getString(fileNameColumn)));
                item.setHashCode(cursor.getString(fileHashCodeColumn));
                item.setCreatedTime(cursor.getLong(fileTimeColumn));
                item.setDownLoad(cursor.getInt(fileIsDownLoadColumn));
                item.setFileUrl(cursor.getString(fileUrlColumn));
                item.setParams(new GsonBuilder().create().fromJson(cursor.getString(fileParamsColumn), QBUserFile.ParamsBean.class));
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.closeDb();
        Collections.sort(list, new FileTimeComparator());
        return list;
    }

    /**
     * Scans all rows, classifies each by the type derived from its file name, and keeps only those
     * whose class equals fileTypePos.
     */
    public ArrayList<QBUserFile> getFilesByType(int fileTypePos) {
        ArrayList<QBUserFile> fileArrayList = new ArrayList<>();
        DbHelper helper = DbHelper.getInstance(this.context);
        Cursor cursor = helper.getWritableDb().query("myAllFiles", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int userIdColumn = cursor.getColumnIndex("userId");
            int fileNameColumn = cursor.getColumnIndex("fileName");
            int fileSizeColumn = cursor.getColumnIndex("fileSize");
            int fileTokenColumn = cursor.getColumnIndex("fileToken");
            int fileHashCodeColumn = cursor.getColumnIndex("fileHashCode");
            int fileTimeColumn = cursor.getColumnIndex("fileSendTime");
            int fileTypeColumn = cursor.getColumnIndex("fileType");
            int fileIsDownLoadColumn = cursor.getColumnIndex("fileIsDownLoad");
            int fileUrlColumn = cursor.getColumnIndex("fileUrl");
            int fileParamsColumn = cursor.getColumnIndex("fileParams");
            do {
                String fileType = GetPhoneFileUtils.getFileType(cursor.getString(fileNameColumn));
                // 1: documents, 2: images, 3: videos, 4: other files
                int tmpType = 0;
                // A null or empty derived type leaves tmpType at 0, so such a file is returned
                // only when fileTypePos is 0.
                if (!TextUtils.isEmpty(fileType)) {
                    // The comparisons are exact and case-sensitive; a derived type "docx" gives 1,
                    // "jpg" gives 2, "rmvb" gives 3, and anything else, such as "pdf" or "JPG",
                    // gives 4.
                    if (fileType.equals("txt") || fileType.equals("text") || fileType.equals("doc") || fileType.equals("docx")) {
                        tmpType = 1;
                    } else if (fileType.equals("png") || fileType.equals("jpg")) {
                        tmpType = 2;
                    } else if (fileType.equals("mp4") || fileType.equals("wmv") || fileType.equals("rmvb")) {
                        tmpType = 3;
                    } else {
                        tmpType = 4;
                    }
                }
                if (tmpType == fileTypePos) {
                    QBUserFile item = new QBUserFile();
                    item.setFileName(cursor.getString(fileNameColumn));
                    item.setFileSize(cursor.getLong(fileSizeColumn));
                    item.setUserId(cursor.getString(userIdColumn));
                    item.setFileToken(cursor.getString(fileTokenColumn));
                    // The item's type is copied from the stored column, while the filter above
                    // used the type derived from the name.
                    item.setFileType(cursor.getString(fileTypeColumn));
                    item.setHashCode(cursor.getString(fileHashCodeColumn));
                    item.setCreatedTime(cursor.getLong(fileTimeColumn));
                    item.setDownLoad(cursor.getInt(fileIsDownLoadColumn));
                    item.setFileUrl(cursor.getString(fileUrlColumn));
                    item.setParams(new GsonBuilder().create().fromJson(cursor.getString(fileParamsColumn), QBUserFile.ParamsBean.class));
                    fileArrayList.add(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.closeDb();
        // Matches are collected in table order and then sorted with FileTimeComparator.
        Collections.sort(fileArrayList, new FileTimeComparator());
        return fileArrayList;
    }

    /**
     * Sets only the download flag of the rows with this token; an unknown token changes no row and
     * nothing is inserted.
     */
    public void updateFileDownLoadStatus(String fileToken, int isDownLoad) {
        ContentValues values = new ContentValues();
        values.put("fileIsDownLoad", Integer.valueOf(isDownLoad));
        DbHelper helper = DbHelper.getInstance(this.context);
        helper.getWritableDb().update("myAllFiles", values, "fileToken = ?", new String[]{fileToken});
        helper.closeDb();
    }

    /**
     * Replaces only the URL of the rows with this token; an unknown token changes no row and
     * nothing is inserted.
     */
    public void saveFileUrl(String fileToken, String fileUrl) {
        ContentValues values = new ContentValues();
        values.put("fileUrl", fileUrl);
        DbHelper helper = DbHelper.getInstance(this.context);
        helper.getWritableDb().update("myAllFiles", values, "fileToken = ?", new String[]{fileToken});
        helper.closeDb();
    }

    /**
     * Scans all rows and keeps those whose file name and/or sender full name contain keyWord,
     * depending on searchType, then sorts them with FileTimeComparator.
     */
    public ArrayList<QBUserFile> getFilesByKeyWord(String keyWord, int searchType) {
        ArrayList<QBUserFile> fileArrayList = new ArrayList<>();
        DbHelper helper = DbHelper.getInstance(this.context);
        Cursor cursor = helper.getWritableDb().query("myAllFiles", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int userIdColumn = cursor.getColumnIndex("userId");
            int fileNameColumn = cursor.getColumnIndex("fileName");
            int fileSizeColumn = cursor.getColumnIndex("fileSize");
            int fileTokenColumn = cursor.getColumnIndex("fileToken");
            int fileHashCodeColumn = cursor.getColumnIndex("fileHashCode");
            int fileTimeColumn = cursor.getColumnIndex("fileSendTime");
            int fileTypeColumn = cursor.getColumnIndex("fileType");
            int fileIsDownLoadColumn = cursor.getColumnIndex("fileIsDownLoad");
            int fileUrlColumn = cursor.getColumnIndex("fileUrl");
            int fileParamsColumn = cursor.getColumnIndex("fileParams");
            do {
                String fileName = cursor.getString(fileNameColumn);
                String userName = null;
                // The sender's full name is looked up through QbUsersDbManager, up to three times
                // per row; userName stays null for an empty userId, an unknown user or an empty
                // full name.
                if (!TextUtils.isEmpty(cursor.getString(userIdColumn)) && QbUsersDbManager.getInstance(this.context).getUserById(cursor.getString(userIdColumn)) != null && !TextUtils.isEmpty(QbUsersDbManager.getInstance(this.context).getUserById(cursor.getString(userIdColumn)).getFullName())) {
                    userName = QbUsersDbManager.getInstance(this.context).getUserById(cursor.getString(userIdColumn)).getFullName();
                }
                // 0: file name or sender name, 1: file name only, 2: sender name only
                switch (searchType) {
                    case 0:
                        // contains is case-sensitive and an empty keyWord matches any non-null
                        // name; for keyWord "rep", file "report.pdf" and sender "Ann", type 0 and
                        // type 1 keep the row and type 2 drops it.
                        if ((fileName == null || !fileName.contains(keyWord)) && (userName == null || !userName.contains(keyWord))) {
                            // Neither name matched, so this break leaves the switch without adding
                            // the row.
                            break;
                        } else {
                            QBUserFile item = new QBUserFile();
                            item.setFileName(cursor.getString(fileNameColumn));
                            item.setFileSize(cursor.getLong(fileSizeColumn));
                            item.setUserId(cursor.getString(userIdColumn));
                            item.setFileToken(cursor.getString(fileTokenColumn));
                            item.setFileType(cursor.getString(fileTypeColumn));
                            item.setHashCode(cursor.getString(fileHashCodeColumn));
                            item.setCreatedTime(cursor.getLong(fileTimeColumn));
                            item.setDownLoad(cursor.getInt(fileIsDownLoadColumn));
                            item.setFileUrl(cursor.getString(fileUrlColumn));
                            item.setParams(new GsonBuilder().create().fromJson(cursor.getString(fileParamsColumn), QBUserFile.ParamsBean.class));
                            fileArrayList.add(item);
                            break;
                        }
                    case 1:
                        // Matches on the file name alone; a row with a null file name is never
                        // kept.
                        if (fileName != null && fileName.contains(keyWord)) {
                            QBUserFile item2 = new QBUserFile();
                            item2.setFileName(cursor.getString(fileNameColumn));
                            item2.setFileSize(cursor.getLong(fileSizeColumn));
                            item2.setUserId(cursor.getString(userIdColumn));
                            item2.setFileToken(cursor.getString(fileTokenColumn));
                            item2.setFileType(cursor.getString(fileTypeColumn));
                            item2.setHashCode(cursor.getString(fileHashCodeColumn));
                            item2.setCreatedTime(cursor.getLong(fileTimeColumn));
                            item2.setDownLoad(cursor.getInt(fileIsDownLoadColumn));
                            item2.setFileUrl(cursor.getString(fileUrlColumn));
                            item2.setParams(new GsonBuilder().create().fromJson(cursor.getString(fileParamsColumn), QBUserFile.ParamsBean.class));
                            fileArrayList.add(item2);
                        }
                        break;
                    case 2:
                        // Matches on the sender's full name alone, so rows whose sender has no
                        // known full name are never kept.
                        if (userName != null && userName.contains(keyWord)) {
                            QBUserFile item3 = new QBUserFile();
                            item3.setFileName(cursor.getString(fileNameColumn));
                            item3.setFileSize(cursor.getLong(fileSizeColumn));
                            item3.setUserId(cursor.getString(userIdColumn));
                            item3.setFileToken(cursor.getString(fileTokenColumn));
                            item3.setFileType(cursor.getString(fileTypeColumn));
                            item3.setHashCode(cursor.getString(fileHashCodeColumn));
                            item3.setCreatedTime(cursor.getLong(fileTimeColumn));
                            item3.setDownLoad(cursor.getInt(fileIsDownLoadColumn));
                            item3.setFileUrl(cursor.getString(fileUrlColumn));
                            item3.setParams(new GsonBuilder().create().fromJson(cursor.getString(fileParamsColumn), QBUserFile.ParamsBean.class));
                            fileArrayList.add(item3);
                        }
                        break;
                    // Any other searchType keeps no row, so the result is empty.
                    default:
                        break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.closeDb();
        Collections.sort(fileArrayList, new FileTimeComparator());
        return fileArrayList;
    }

    /**
     * Converts every stored row into a file chat message: name, size, token and derived type go
     * into the extra, while sender, send time, download flag and URL (as body) go on the message.
     */
    public List<QBChatMessage> getAllFileMessages() {
        List<QBChatMessage> list = new ArrayList<>();
        DbHelper helper = DbHelper.getInstance(this.context);
        Cursor cursor = helper.getWritableDb().query("myAllFiles", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int userIdColumn = cursor.getColumnIndex("userId");
            int fileNameColumn = cursor.getColumnIndex("fileName");
            int fileSizeColumn = cursor.getColumnIndex("fileSize");
            int fileTokenColumn = cursor.getColumnIndex("fileToken");
            cursor.getColumnIndex("fileHashCode");
            int fileTimeColumn = cursor.getColumnIndex("fileSendTime");
            cursor.getColumnIndex("fileType");
            int fileIsDownLoadColumn = cursor.getColumnIndex("fileIsDownLoad");
            int fileUrlColumn = cursor.getColumnIndex("fileUrl");
            int fileParamsColumn = cursor.getColumnIndex("fileParams");
            do {
                QBChatMessage item = new QBChatMessage();
                ChatMessageExtra extra = new ChatMessageExtra();
                extra.setName(cursor.getString(fileNameColumn));
                extra.setSize(cursor.getLong(fileSizeColumn));
                item.setSenderId(cursor.getString(userIdColumn));
                extra.setFileToken_own(cursor.getString(fileTokenColumn));
                extra.setFileType(GetPhoneFileUtils.getFileType(cursor.getString(fileNameColumn)));
                item.setDateSent(cursor.getLong(fileTimeColumn));
                // Only a stored flag of exactly "1" counts as downloaded; every other value
                // becomes 0, with no chat-message fallback.
                if (cursor.getString(fileIsDownLoadColumn).equals("1")) {
                    item.setDownLoad(1);
                } else {
                    item.setDownLoad(0);
                }
                item.setBody(cursor.getString(fileUrlColumn));
                // Thumb and duration are restored from the params JSON only when set, mirroring
                // how saveMessageFile stored them.
                if (cursor.getString(fileParamsColumn) != null) {
                    QBUserFile.ParamsBean paramsBean = new GsonBuilder().create().fromJson(cursor.getString(fileParamsColumn), QBUserFile.ParamsBean.class);
                    if (paramsBean != null) {
                        if (!TextUtils.isEmpty(paramsBean.getThumb())) {
                            extra.setThumb(paramsBean.getThumb());
                        }
                        if (paramsBean.getDuration() != 0) {
                            extra.setSeconds(paramsBean.getDuration());
                        }
                    }
                }
                item.setExtra(extra);
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.closeDb();
        // newest first
        Collections.sort(list, new Comparator<QBChatMessage>() {
            @Override
            public int compare(QBChatMessage o1, QBChatMessage o2) {
                // Equal send times compare as 0; an earlier o1 returns 1 so it sorts after o2. For
                // times 100 and 200, 200 comes first.
                if (new Date(o1.getDateSent()).equals(new Date(o2.getDateSent()))) {
                    return 0;
                }
                if (new Date(o1.getDateSent()).before(new Date(o2.getDateSent()))) {
                    return 1;
                }
                return -1;
            }
        });
        return list;
    }

    /**
     * Like getAllFileMessages, but keeps only rows whose send time TimeUtils.isLatestWeek accepts
     * against the current clock, and sets message type 4 on each result.
     */
    public List<QBChatMessage> getLatestFiles() {
        List<QBChatMessage> list = new ArrayList<>();
        DbHelper helper = DbHelper.getInstance(this.context);
        Cursor cursor = helper.getWritableDb().query("myAllFiles", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int userIdColumn = cursor.getColumnIndex("userId");
            int fileNameColumn = cursor.getColumnIndex("fileName");
            int fileSizeColumn = cursor.getColumnIndex("fileSize");
            int fileTokenColumn = cursor.getColumnIndex("fileToken");
            cursor.getColumnIndex("fileHashCode");
            int fileTimeColumn = cursor.getColumnIndex("fileSendTime");
            cursor.getColumnIndex("fileType");
            int fileIsDownLoadColumn = cursor.getColumnIndex("fileIsDownLoad");
            int fileUrlColumn = cursor.getColumnIndex("fileUrl");
            int fileParamsColumn = cursor.getColumnIndex("fileParams");
            do {
                // The clock is read once per row, so all rows in one call are checked against
                // nearly the same moment.
                if (TimeUtils.isLatestWeek(cursor.getLong(fileTimeColumn), System.currentTimeMillis())) {
                    QBChatMessage item = new QBChatMessage();
                    item.setType(4);
                    item.setSenderId(cursor.getString(userIdColumn));
                    item.setDateSent(cursor.getLong(fileTimeColumn));
                    item.setBody(cursor.getString(fileUrlColumn));
                    // The stored flag is compared as text, so only "1" marks the message as
                    // downloaded.
                    if (cursor.getString(fileIsDownLoadColumn).equals("1")) {
                        item.setDownLoad(1);
                    } else {
                        item.setDownLoad(0);
                    }
                    ChatMessageExtra extra = new ChatMessageExtra();
                    extra.setName(cursor.getString(fileNameColumn));
                    extra.setSize(cursor.getLong(fileSizeColumn));
                    extra.setFileToken_own(cursor.getString(fileTokenColumn));
                    extra.setFileType(GetPhoneFileUtils.getFileType(cursor.getString(fileNameColumn)));
                    if (cursor.getString(fileParamsColumn) != null) {
                        QBUserFile.ParamsBean paramsBean = new GsonBuilder().create().fromJson(cursor.getString(fileParamsColumn), QBUserFile.ParamsBean.class);
                        if (paramsBean != null) {
                            if (!TextUtils.isEmpty(paramsBean.getThumb())) {
                                extra.setThumb(paramsBean.getThumb());
                            }
                            if (paramsBean.getDuration() != 0) {
                                extra.setSeconds(paramsBean.getDuration());
                            }
                        }
                    }
                    item.setExtra(extra);
                    list.add(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.closeDb();
        // newest first
        Collections.sort(list, new Comparator<QBChatMessage>() {
            @Override
            public int compare(QBChatMessage o1, QBChatMessage o2) {
                // Same ordering as getAllFileMessages: later send time first, equal times compare
                // as 0.
                if (new Date(o1.getDateSent()).equals(new Date(o2.getDateSent()))) {
                    return 0;
                }
                if (new Date(o1.getDateSent()).before(new Date(o2.getDateSent()))) {
                    return 1;
                }
                return -1;
            }
        });
        return list;
    }

    /**
     * A null or empty list does nothing; each token is deleted in its own call, opening and
     * closing the database each time.
     */
    public void deleteFilesByTokens(List<String> fileTokens) {
        if (fileTokens != null && fileTokens.size() > 0) {
            for (int i = 0; i < fileTokens.size(); i++) {
                deleteFileByToken(fileTokens.get(i));
            }
        }
    }

    /**
     * Removes every row with this token, logs the token, and does nothing to the table when no row
     * matches.
     */
    public void deleteFileByToken(String fileToken) {
        DbHelper helper = DbHelper.getInstance(this.context);
        SQLiteDatabase db = helper.getWritableDb();
        db.delete("myAllFiles", "fileToken = ?", new String[]{fileToken});
        Log.d("deleteFile", fileToken);
        helper.closeDb();
    }

    /**
     * Deletes all rows but keeps the table; saveAllFiles calls it when isDelete is true.
     */
    public void clearDB() {
        DbHelper helper = DbHelper.getInstance(this.context);
        SQLiteDatabase db = helper.getWritableDb();
        db.delete("myAllFiles", null, null);
        helper.closeDb();
    }
}
