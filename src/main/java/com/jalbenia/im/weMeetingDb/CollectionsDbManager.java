/*
 * Stores a user's favourited chat messages in the SQLite table "collections" and reads them back
 * as WMUserFavorites objects, using the database handle that DbHelper provides. Every method gets
 * a writable database from DbHelper, does its work, closes any cursor and then calls closeDb
 * before returning. Keyword lists are stored as one comma-joined string and split again on read.
 * The message payload is kept as raw text, and on read it is also parsed with Gson into a
 * QBChatMessage. Type and keyword queries return lists sorted by WMUserFavoritesComparator.
 */
package com.jalbenia.im.weMeetingDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBChatMessageDeserializer;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.DbHelper;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.wemeeting.user.util.WMUserFavoritesComparator;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 数据库的操作
 */
public class CollectionsDbManager {
    private static String TAG = CollectionsDbManager.class.getSimpleName();

    /**
     * Single shared instance, created lazily by getInstance; it keeps the Context of whichever
     * caller asked first.
     */
    private static CollectionsDbManager instance;
    /**
     * Context handed to DbHelper.getInstance on every database call; it is set once in the
     * constructor and never replaced.
     */
    private Context mContext;

    private CollectionsDbManager(Context context) {
        this.mContext = context;
    }

    public static CollectionsDbManager getInstance(Context context) {
        // Only the first call builds the manager, so any Context passed on later calls is ignored.
        if (instance == null) {
            instance = new CollectionsDbManager(context);
        }
        return instance;
    }

    /**
     * 把收藏实体类保存到表格中，已存在相同id的记录则不保存
     */
    public void saveCollection(WMUserFavorites collection) {
        // A null entry is silently skipped, which also lets saveAllCollections pass over null
        // items in its list.
        if (collection == null) {
            return;
        }
        ContentValues values = new ContentValues();

        DbHelper historyDbHelper = DbHelper.getInstance(mContext);
        SQLiteDatabase db = historyDbHelper.getWritableDb();

        values.put("collection_messageID", collection.getId());
        values.put("collection_messageDialogId", collection.getUserId());
        values.put("collection_messageSenderId", collection.getSenderId());
        values.put("collection_messageType", collection.getType());
        values.put("collection_messageData", collection.getData());

        // Keywords are flattened into one string, for example ["work","urgent"] becomes
        // "work,urgent"; readers split on the comma, so a keyword that itself contains a comma
        // comes back as two.
        values.put("collection_keyWords", TextUtils.join(",", collection.getKeyWord()));

        values.put("collection_keyId", collection.getKeyId());
        values.put("collection_messageCreatAt", collection.getCreatedTime());
        values.put("collection_messageUpdateAt", collection.getUpdatedTime());

        // Checks by message id before inserting, so saving an id already in the table leaves the
        // stored row unchanged rather than updating it.
        Cursor cursor = db.rawQuery("select * from collections where collection_messageID = ?",
                new String[]{String.valueOf(collection.getId())});
        // Both branches close the cursor and then the database, so the helper is released whether
        // or not the row was inserted.
        if (cursor.moveToFirst()) {
            cursor.close();
            historyDbHelper.closeDb();
            return;
        } else {
            db.insert("collections", null, values);
            cursor.close();
            historyDbHelper.closeDb();
        }


    }

    /**
     * 从数据库表格中获取所有的收藏实体类
     */
    public ArrayList<WMUserFavorites> getAllCollections() {
        ArrayList<WMUserFavorites> mHistoryItems = new ArrayList<>();

        DbHelper historyDbHelper = DbHelper.getInstance(mContext);
        SQLiteDatabase db = historyDbHelper.getWritableDb();
        // An unfiltered query with no ordering, so rows come back in whatever order SQLite returns
        // them and this list is not sorted.
        Cursor cursor = db.query("collections", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {

            // Column indexes are looked up once, before the loop, and reused for every row.
            int messageID = cursor.getColumnIndex("collection_messageID");
            int userId = cursor.getColumnIndex("collection_messageDialogId");
            int senderId = cursor.getColumnIndex("collection_messageSenderId");
            int type = cursor.getColumnIndex("collection_messageType");
            int data = cursor.getColumnIndex("collection_messageData");

            int favorite_keyWord = cursor.getColumnIndex("collection_keyWords");
            int keyid = cursor.getColumnIndex("collection_keyId");
            int createdTime = cursor.getColumnIndex("collection_messageCreatAt");
            int updateTime = cursor.getColumnIndex("collection_messageUpdateAt");

            do {
                WMUserFavorites collection = new WMUserFavorites();
                collection.setId(cursor.getString(messageID));
                collection.setUserId(cursor.getString(userId));
                collection.setSenderId(cursor.getString(senderId));
                collection.setType(cursor.getString(type));
                collection.setData(cursor.getString(data));

                // The stored payload is parsed with the custom QBChatMessageDeserializer; on any
                // failure a toast is shown, the data bean stays unset, and the row is still added
                // with its raw data string.
                try {
                    QBChatMessage qbChatMessage;
                    GsonBuilder gson = new GsonBuilder();
                    gson.registerTypeAdapter(QBChatMessage.class, new QBChatMessageDeserializer());
                    qbChatMessage = gson.create().fromJson(cursor.getString(data), QBChatMessage.class);
                    collection.setDataBean(qbChatMessage);
                } catch (Exception e) {
                    Toaster.shortToast("数据格式错误！");
                }

                ArrayList<String> keywords = new ArrayList<>();
                // Null or empty stored keywords yield an empty list. String.split drops trailing
                // empty pieces, so "a,b," gives [a, b].
                if (!TextUtils.isEmpty(cursor.getString(favorite_keyWord)))
                    keywords.addAll(Arrays.asList(cursor.getString(favorite_keyWord).split(",")));
                collection.setKeyWord(keywords);
                collection.setKeyId(cursor.getString(keyid));
                collection.setCreatedTime(cursor.getString(createdTime));
                collection.setUpdatedTime(cursor.getString(updateTime));

                mHistoryItems.add(collection);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before closeDb, and both calls also run when the table is empty.
        cursor.close();

        historyDbHelper.closeDb();

        return mHistoryItems;
    }


    /**
     * 把所有的收藏保存到表格中
     */
    public void saveAllCollections(List<WMUserFavorites> list) {
        // Each item goes through saveCollection on its own, opening and closing the database once
        // per item; null items and ids already stored are skipped.
        for (WMUserFavorites r : list) {
            saveCollection(r);
        }
    }

    /**
     * 从表格中批量删除收藏
     */
    public void deleteCollectionByIds(List<String> ids) {
        // Deletes one id at a time, so an id that matches nothing is simply a no-op and the rest
        // still run.
        for (String id : ids) {
            deleteCollectionById(id);
        }
    }

    /**
     * 从数据库中删除一条数据
     */
    public void deleteCollectionById(String id) {
        DbHelper dbHelper = DbHelper.getInstance(mContext);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDb();
        // Removes every row whose message id equals the argument; the count of deleted rows is not
        // used.
        sqLiteDatabase.delete("collections", "collection_messageID = ?", new String[]{id});
        dbHelper.closeDb();
    }

    /**
     * 根据id从数据库中获取指定的记录对象
     */
    public WMUserFavorites getCollectionById(String id) {
        DbHelper dbHelper = DbHelper.getInstance(mContext);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDb();
        Cursor cursor = sqLiteDatabase.query("collections", null, "collection_messageID = ?", new String[]{id}, null, null, null);
        // Stays null when no row matches, so callers must handle a null result.
        WMUserFavorites collection = null;
        if (cursor.moveToFirst()) {
            int messageID = cursor.getColumnIndex("collection_messageID");
            int userId = cursor.getColumnIndex("collection_messageDialogId");
            int senderId = cursor.getColumnIndex("collection_messageSenderId");
            int type = cursor.getColumnIndex("collection_messageType");
            int data = cursor.getColumnIndex("collection_messageData");

            int favorite_keyWord = cursor.getColumnIndex("collection_keyWords");
            int keyid = cursor.getColumnIndex("collection_keyId");
            int createdTime = cursor.getColumnIndex("collection_messageCreatAt");
            int updateTime = cursor.getColumnIndex("collection_messageUpdateAt");

            // Each pass replaces collection with a fresh object, so if several rows shared this id
            // the last one read is returned.
            do {
                collection = new WMUserFavorites();
                collection.setId(cursor.getString(messageID));
                collection.setUserId(cursor.getString(userId));
                collection.setSenderId(cursor.getString(senderId));
                collection.setType(cursor.getString(type));
                collection.setData(cursor.getString(data));

                // A payload that fails to parse triggers a toast but still returns the record with
                // a null data bean.
                try {
                    QBChatMessage qbChatMessage;
                    GsonBuilder gson = new GsonBuilder();
                    gson.registerTypeAdapter(QBChatMessage.class, new QBChatMessageDeserializer());
                    qbChatMessage = gson.create().fromJson(cursor.getString(data), QBChatMessage.class);
                    collection.setDataBean(qbChatMessage);
                } catch (Exception e) {
                    Toaster.shortToast("数据格式错误！");
                }

                ArrayList<String> keywords = new ArrayList<>();
                if (!TextUtils.isEmpty(cursor.getString(favorite_keyWord)))
                    keywords.addAll(Arrays.asList(cursor.getString(favorite_keyWord).split(",")));
                collection.setKeyWord(keywords);
                collection.setKeyId(cursor.getString(keyid));
                collection.setCreatedTime(cursor.getString(createdTime));
                collection.setUpdatedTime(cursor.getString(updateTime));
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.closeDb();
        return collection;
    }

    /**
     * 根据消息type从数据库中获取指定的记录对象
     */
    public List<WMUserFavorites> getCollectionsByType(String type) {
        List<WMUserFavorites> historyItemList = new ArrayList<>();
        DbHelper dbHelper = DbHelper.getInstance(mContext);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDb();
        // Exact, case-sensitive match on the stored type string; a type with no rows gives an
        // empty list, never null.
        Cursor cursor = sqLiteDatabase.query("collections", null, "collection_messageType = ?", new String[]{type}, null, null, null);
        if (cursor.moveToFirst()) {
            int id = cursor.getColumnIndex("collection_messageID");
            int userId = cursor.getColumnIndex("collection_messageDialogId");
            int senderId = cursor.getColumnIndex("collection_messageSenderId");
            int mType = cursor.getColumnIndex("collection_messageType");
            int data = cursor.getColumnIndex("collection_messageData");
            int favorite_keyWord = cursor.getColumnIndex("collection_keyWords");
            int keyid = cursor.getColumnIndex("collection_keyId");
            int createdTime = cursor.getColumnIndex("collection_messageCreatAt");
            int updateTime = cursor.getColumnIndex("collection_messageUpdateAt");

            do {
                WMUserFavorites collection = new WMUserFavorites();
                collection.setId(cursor.getString(id));
                collection.setUserId(cursor.getString(userId));
                collection.setSenderId(cursor.getString(senderId));
                collection.setType(cursor.getString(mType));
                collection.setData(cursor.getString(data));

                try {
                    QBChatMessage qbChatMessage;
                    GsonBuilder gson = new GsonBuilder();
                    gson.registerTypeAdapter(QBChatMessage.class, new QBChatMessageDeserializer());
                    qbChatMessage = gson.create().fromJson(cursor.getString(data), QBChatMessage.class);
                    collection.setDataBean(qbChatMessage);
                } catch (Exception e) {
                    Toaster.shortToast("数据格式错误！");
                }

                ArrayList<String> keywords = new ArrayList<>();
                if (!TextUtils.isEmpty(cursor.getString(favorite_keyWord)))
                    keywords.addAll(Arrays.asList(cursor.getString(favorite_keyWord).split(",")));
                collection.setKeyWord(keywords);
                collection.setKeyId(cursor.getString(keyid));
                collection.setCreatedTime(cursor.getString(createdTime));
                collection.setUpdatedTime(cursor.getString(updateTime));

                historyItemList.add(collection);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.closeDb();

        // Sorting happens after the database is closed, so the comparator works only on the
        // objects already built in memory.
        Collections.sort(historyItemList, new WMUserFavoritesComparator());
        return historyItemList;
    }

    /**
     * 根据关键词查询数据库获取指定的记录对象列表
     */
    public List<WMUserFavorites> getCollectionsByKeyWord(String keyWord) {
        List<WMUserFavorites> historyItemList = new ArrayList<>();
        DbHelper dbHelper = DbHelper.getInstance(mContext);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDb();
        // The keyword filter cannot be done in SQL against a comma-joined column, so every row is
        // read and tested in Java.
        Cursor cursor = sqLiteDatabase.query("collections", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int id = cursor.getColumnIndex("collection_messageID");
            int userId = cursor.getColumnIndex("collection_messageDialogId");
            int senderId = cursor.getColumnIndex("collection_messageSenderId");
            int mType = cursor.getColumnIndex("collection_messageType");
            int data = cursor.getColumnIndex("collection_messageData");
            int favorite_keyWord = cursor.getColumnIndex("collection_keyWords");
            int keyid = cursor.getColumnIndex("collection_keyId");
            int createdTime = cursor.getColumnIndex("collection_messageCreatAt");
            int updateTime = cursor.getColumnIndex("collection_messageUpdateAt");

            do {
                ArrayList<String> keywords = new ArrayList<>();
                // The keyword list is built before any match check because it is both the thing
                // searched and the value stored on a matching record.
                if (!TextUtils.isEmpty(cursor.getString(favorite_keyWord)))
                    keywords.addAll(Arrays.asList(cursor.getString(favorite_keyWord).split(",")));
                // Logs each row's keyword list at error level while scanning, once per row in the
                // table.
                Log.e("keyWord", keyWord + "=========" + keywords);
                for (String k : keywords) {
                    // Substring test, not equality: searching "ap" matches a row with keywords
                    // [apple, map] on "apple". An empty search string matches any row with at
                    // least one keyword, while rows with no keywords never match.
                    if (k.contains(keyWord)) {
                        WMUserFavorites collection = new WMUserFavorites();
                        collection.setId(cursor.getString(id));
                        collection.setUserId(cursor.getString(userId));
                        collection.setSenderId(cursor.getString(senderId));
                        collection.setType(cursor.getString(mType));
                        collection.setData(cursor.getString(data));

                        try {
                            QBChatMessage qbChatMessage;
                            GsonBuilder gson = new GsonBuilder();
                            gson.registerTypeAdapter(QBChatMessage.class, new QBChatMessageDeserializer());
                            qbChatMessage = gson.create().fromJson(cursor.getString(data), QBChatMessage.class);
                            collection.setDataBean(qbChatMessage);
                        } catch (Exception e) {
                            Toaster.shortToast("数据格式错误！");
                        }

                        collection.setKeyWord(keywords);
                        collection.setKeyId(cursor.getString(keyid));
                        collection.setCreatedTime(cursor.getString(createdTime));
                        collection.setUpdatedTime(cursor.getString(updateTime));

                        historyItemList.add(collection);
                        // Stops at the first matching keyword so a row is added once even when
                        // several of its keywords match; in the example above "map" is never
                        // checked.
                        break;
                    }
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.closeDb();

        // Results are ordered by WMUserFavoritesComparator, not by table order.
        Collections.sort(historyItemList, new WMUserFavoritesComparator());
        return historyItemList;
    }

    /**
     * 清空收藏表
     */
    public void clearDB() {
        DbHelper dbHelper = DbHelper.getInstance(mContext);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDb();
        // A null where clause deletes every row in the table and returns how many were removed.
        int deletedRows = sqLiteDatabase.delete("collections", null, null);
        // The logged total is the sum of the rows removed by both delete calls.
        deletedRows += sqLiteDatabase.delete("collections", null, null);
        Log.e("DB_COLLECTION", "=========clearDB==="+deletedRows);
        dbHelper.closeDb();
    }

}
