/*
 * A singleton SQLiteOpenHelper over wemeeting.db, version 1. onCreate builds the eight tables the
 * first time the file is created. getWritableDb, getReadableDb and closeDb wrap the framework's
 * open and close with a counter. All three counting methods are synchronized on the one instance,
 * so an open on one thread and a close on another cannot both act on a stale count.
 */
package com.jalbenia.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one local database. Every table the DbManagers read and write lives in this file, so
 * that queries can join them (messages with dialogs, users with nicknames).
 * <p>
 * Each manager method pairs getWritableDb/getReadableDb with closeDb. Managers call each other
 * while their own cursor is still open, so the database is only closed when the last open call
 * has been closed again.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "wemeeting.db";
    private static final int DB_VERSION = 1;

    /**
     * Created by getInstance from the application context and shared by every DbManager.
     */
    private static DbHelper instance;

    /**
     * The number of getWritableDb/getReadableDb calls not yet matched by closeDb; the database is
     * closed only when this count falls back to zero.
     */
    private int openCount;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that only one helper, and so one open-count, ever exists; the application
     * context is kept because the instance lives as long as the process.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes each CREATE harmless when the table is already there. The four file
        // flag columns of messages default to 0 when an insert leaves them out.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " messageID TEXT, messageDialogId TEXT, messageType INTEGER, messageContent TEXT,"
                + " messageContentLocal TEXT, messageExtra TEXT, messageDateSent INTEGER,"
                + " messageSenderId TEXT, messageRecipientIds TEXT, messageReadIds TEXT,"
                + " messageSendStatus INTEGER, fileMessageAboutMe INTEGER DEFAULT 0,"
                + " fileDownLoad INTEGER DEFAULT 0, fileDelete INTEGER DEFAULT 0,"
                + " fileUploadProgress INTEGER DEFAULT 0)");
        // getUserInfoById reads this table by column position: keep the column order.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " userID TEXT, userLogin TEXT, userPass TEXT, userFullName TEXT,"
                + " userFullNamePinyin TEXT, userMemo TEXT, userAvatar TEXT, userTag TEXT,"
                + " userArea TEXT, userEmail TEXT, userPhone TEXT, userSex TEXT, userSignature TEXT,"
                + " userType INTEGER, userGesture INTEGER, userIMS TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS nicknames (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " nickNameDialogId TEXT, nickNameUserId TEXT, nickName TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS dialogs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " dialogID TEXT, dialogName TEXT, dialogNamePinyin TEXT, dialogType INTEGER,"
                + " dialogUserId TEXT, dialogOccupantsIds TEXT, dialogPhoto TEXT,"
                + " dialogLastMessage TEXT, dialogLastMessageUserId TEXT,"
                + " dialogLastMessageDateSent INTEGER, dialogLastMessageState INTEGER,"
                + " dialogUnreadCount INTEGER, dialogHasAt INTEGER, dialogIsTop INTEGER,"
                + " dialogIsMute INTEGER, dialogIsHide INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS myAllFiles (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " fileToken TEXT, fileName TEXT, fileSize INTEGER, userId TEXT, fileHashCode TEXT,"
                + " fileSendTime INTEGER, fileType TEXT, fileIsDownLoad INTEGER, fileUrl TEXT,"
                + " fileParams TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS collections (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " collection_messageID TEXT, collection_messageDialogId TEXT,"
                + " collection_messageSenderId TEXT, collection_messageType TEXT,"
                + " collection_messageData TEXT, collection_keyWords TEXT, collection_keyId TEXT,"
                + " collection_messageCreatAt TEXT, collection_messageUpdateAt TEXT)");
        // LocalContactsDbManager looks rows up by contactPhone, but nothing here makes that column
        // unique, so that manager checks for an existing number before it inserts.
        db.execSQL("CREATE TABLE IF NOT EXISTS localContacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contactPhone TEXT, contactFullName TEXT, contactFullNamePinyin TEXT,"
                + " contactId TEXT, contactUserFullName TEXT, contactAvatar TEXT,"
                + " contactType INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS friendRequests (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " requestID TEXT, requestUserId TEXT, requestApplicantUserId TEXT,"
                + " requestDescription TEXT, requestOpration TEXT, requestStatus TEXT,"
                + " requestCreateTime INTEGER, requestUpdateTime INTEGER, requestUser TEXT,"
                + " requestApplicantUser TEXT)");
    }

    /**
     * Runs only when DB_VERSION is higher than an installed file's version. It has no steps, and
     * onCreate runs only for a new file, so raising the version alone changes no existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The call is counted before the open. getWritableDatabase hands back the database already
     * open, if there is one, so nested callers share one handle.
     */
    public synchronized SQLiteDatabase getWritableDb() {
        openCount++;
        return getWritableDatabase();
    }

    /**
     * Counted like a write open, so each call still needs its own closeDb even when the framework
     * returns the writable handle.
     */
    public synchronized SQLiteDatabase getReadableDb() {
        openCount++;
        return getReadableDatabase();
    }

    /**
     * Ends one getWritableDb/getReadableDb call; the database is closed when none is left open.
     */
    public synchronized void closeDb() {
        // The guard keeps an extra closeDb from pushing the count below zero.
        if (openCount > 0) {
            openCount--;
        }
        // For example, A opens (1), then B opens while A's cursor is still live (2). B closes (1,
        // still open), A closes (0), and only then does close() run.
        if (openCount == 0) {
            close();
        }
    }
}
