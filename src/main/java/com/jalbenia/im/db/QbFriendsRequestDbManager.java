/*
 * Stores friend requests and recommendations in the friendRequests table of DbHelper's database.
 * Each public method takes the database from the DbHelper singleton and calls closeDb once its
 * work is done. toValues and readRequest turn a request bean into a row and back, with the two
 * users held as Gson JSON. The three save methods are synchronized and work as upserts keyed on
 * the applicant and addressee pair, inserting only when no row was changed.
 */
package com.jalbenia.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Keeps the friend requests (the friendRequests table): one row per applicant and addressee,
 * with both users stored as JSON so a request can be shown without the users table.
 */
public class QbFriendsRequestDbManager {

    /** Status of an accepted request. */
    private static final String STATUS_ACCEPTED = "1";
    /** Status of a recommendation, as the add-friend screen marks its recommendations. */
    private static final String STATUS_RECOMMEND = "4";

    /**
     * Created on the first getInstance call; the context passed then is used by every later call.
     */
    private static QbFriendsRequestDbManager instance;
    private Context context;

    private QbFriendsRequestDbManager(Context context) {
        this.context = context;
    }

    public static QbFriendsRequestDbManager getInstance(Context context) {
        if (instance == null) {
            instance = new QbFriendsRequestDbManager(context);
        }
        return instance;
    }

    /**
     * Stores a request, replacing the stored request from the same applicant to the same user.
     */
    public synchronized void saveRequsest(QBFriendsRequest.FriendRequestDatasBean request) {
        ContentValues values = toValues(request);
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        // update returns how many rows it changed, so zero means no row for this applicant and
        // addressee yet. For example, a second request from A to B changes one row and is not
        // inserted again.
        if (updateRow(db, request, values) == 0) {
            db.insert("friendRequests", null, values);
        }
        dbHelper.closeDb();
    }

    /**
     * Stores a recommendation, unless a request between the same two users is already stored.
     */
    public synchronized void saveRecommend(QBFriendsRequest.FriendRequestDatasBean request) {
        ContentValues values = toValues(request);
        // The status in the bean is replaced, so every stored recommendation has status "4"
        // whatever the bean carried.
        values.put("requestStatus", STATUS_RECOMMEND);
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        // The two bracketed clauses match both directions, so a row for A to B or for B to A stops
        // a recommendation between A and B; a stored recommendation counts as well, so the same
        // recommendation is never stored twice.
        Cursor cursor = db.query("friendRequests", null,
                "(requestApplicantUserId = ? and requestUserId = ?) or (requestApplicantUserId = ? and requestUserId = ?)",
                new String[]{request.getApplicantUserId(), request.getUserId(),
                        request.getUserId(), request.getApplicantUserId()}, null, null, null);
        if (!cursor.moveToFirst()) {
            db.insert("friendRequests", null, values);
        }
        cursor.close();
        dbHelper.closeDb();
    }

    /**
     * The addressee accepted the current user's request: the request is stored as accepted.
     */
    public synchronized void receiveAccept(QBFriendsRequest.FriendRequestDatasBean request) {
        ContentValues values = toValues(request);
        // The status is forced to "1" before the upsert, so an existing row for this pair becomes
        // accepted and a missing one is inserted as already accepted.
        values.put("requestStatus", STATUS_ACCEPTED);
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        if (updateRow(db, request, values) == 0) {
            db.insert("friendRequests", null, values);
        }
        dbHelper.closeDb();
    }

    /**
     * Whether a new request still shows the red point: true when it was made less than
     * intervalMillis ago.
     */
    public boolean needToShowRedPoint(QBFriendsRequest.FriendRequestDatasBean request, long intervalMillis) {
        // Reads no table; it compares the age against the interval in milliseconds. With a create
        // time of 1000, a current time of 4000 and an interval of 5000, the age is 3000, so the
        // result is true.
        return System.currentTimeMillis() - request.getCreateTimeX() < intervalMillis;
    }

    public ArrayList<QBFriendsRequest.FriendRequestDatasBean> getAllFriendsRequest() {
        ArrayList<QBFriendsRequest.FriendRequestDatasBean> requests = new ArrayList<QBFriendsRequest.FriendRequestDatasBean>();
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDb();
        // No selection and no order, so every row comes back in table order.
        Cursor cursor = db.query("friendRequests", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            requests.add(readRequest(cursor));
        }
        cursor.close();
        dbHelper.closeDb();
        return requests;
    }

    /**
     * Deletes every stored request.
     */
    public void clearDB() {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        db.delete("friendRequests", null, null);
        dbHelper.closeDb();
    }

    /**
     * The stored request the given user sent, or null.
     */
    public QBFriendsRequest.FriendRequestDatasBean queryRequestRecord(String applicantUserId) {
        QBFriendsRequest.FriendRequestDatasBean request = null;
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDb();
        Cursor cursor = db.query("friendRequests", null, "requestApplicantUserId = ?",
                new String[]{applicantUserId}, null, null, null);
        // If the user sent requests to several users, only the first row the query returns is
        // used.
        if (cursor.moveToFirst()) {
            request = readRequest(cursor);
        }
        cursor.close();
        dbHelper.closeDb();
        return request;
    }

    /**
     * Deletes the requests the given user sent or received.
     */
    public void deleteRequestRecord(String userId) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        // Matching either column deletes the requests in both directions, so both sent and
        // received requests with this user go.
        db.delete("friendRequests", "requestApplicantUserId = ? or requestUserId = ?", new String[]{userId, userId});
        dbHelper.closeDb();
    }

    private int updateRow(SQLiteDatabase db, QBFriendsRequest.FriendRequestDatasBean request, ContentValues values) {
        // Direction matters: a request from B to A has a different key and stays a separate row
        // from one from A to B.
        return db.update("friendRequests", values, "requestApplicantUserId = ? and requestUserId = ?",
                new String[]{request.getApplicantUserId(), request.getUserId()});
    }

    private ContentValues toValues(QBFriendsRequest.FriendRequestDatasBean request) {
        Gson gson = new Gson();
        ContentValues values = new ContentValues();
        values.put("requestID", request.getIdX());
        values.put("requestUserId", request.getUserId());
        values.put("requestApplicantUserId", request.getApplicantUserId());
        values.put("requestDescription", request.getDescriptionX());
        values.put("requestOpration", request.getOpration());
        values.put("requestStatus", request.getStatusX());
        values.put("requestCreateTime", request.getCreateTimeX());
        values.put("requestUpdateTime", request.getUpdateTimeX());
        // Both users are written as JSON text, and readRequest parses them back into QBUser
        // objects.
        values.put("requestUser", gson.toJson(request.getUserX()));
        values.put("requestApplicantUser", gson.toJson(request.getApplicantUserX()));
        return values;
    }

    private QBFriendsRequest.FriendRequestDatasBean readRequest(Cursor cursor) {
        Gson gson = new Gson();
        QBFriendsRequest.FriendRequestDatasBean request = new QBFriendsRequest.FriendRequestDatasBean();
        request.setIdX(cursor.getString(cursor.getColumnIndex("requestID")));
        request.setUserId(cursor.getString(cursor.getColumnIndex("requestUserId")));
        request.setApplicantUserId(cursor.getString(cursor.getColumnIndex("requestApplicantUserId")));
        request.setDescriptionX(cursor.getString(cursor.getColumnIndex("requestDescription")));
        request.setOpration(cursor.getString(cursor.getColumnIndex("requestOpration")));
        request.setStatusX(cursor.getString(cursor.getColumnIndex("requestStatus")));
        // The two times are read as longs, the same numbers needToShowRedPoint subtracts from the
        // current time.
        request.setCreateTimeX(cursor.getLong(cursor.getColumnIndex("requestCreateTime")));
        request.setUpdateTimeX(cursor.getLong(cursor.getColumnIndex("requestUpdateTime")));
        request.setUserX(gson.fromJson(cursor.getString(cursor.getColumnIndex("requestUser")), QBUser.class));
        request.setApplicantUserX(gson.fromJson(cursor.getString(cursor.getColumnIndex("requestApplicantUser")), QBUser.class));
        return request;
    }
}
