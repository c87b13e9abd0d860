/*
 * Stores and reads chat messages in the SQLite "messages" table, one row per message keyed by the
 * messageID column, and turns rows into QBChatMessage objects and back. Every method asks DbHelper
 * for a database at its start and calls closeDb before each normal return, so no database handle
 * is kept between calls. Recipient and read id lists are stored as comma-joined strings, and the
 * extra payload is stored as JSON written and parsed through a Gson builder with
 * ChatMessageExtraDeserializer registered. Writes that change what a dialog shows also call
 * QbDialogDbManager, so the dialog's last-message data follows the message table. File messages
 * (type 4) are also matched by token, grouped by file extension and bucketed by age for the file
 * lists.
 */
package com.jalbenia.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.chat.ChatSession;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.ChatMessageExtraDeserializer;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.chat.utils.MongoDBObjectId;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.log.LogUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Holds no message data of its own: every list or message returned is built fresh from the current
 * table rows on each call, and every write goes straight to the table, so callers see changes made
 * by any earlier call through this shared instance.
 */
public class MessageDbManager {
	private static String TAG = "MessageDbManager";
	/**
	 * Passed to DbHelper, QbDialogDbManager, QbUsersDbManager and ExpressionUtil on each call; it
	 * is the context given to the first getInstance call.
	 */
	private Context context;
	/**
	 * The single shared manager; it is created by the first getInstance call and then reused by
	 * every later call.
	 */
	private static MessageDbManager instance;

	private MessageDbManager(Context context) {

		this.context = context;
	}

	/**
	 * Only the first call creates the instance, so a context passed on any later call is ignored
	 * and the first caller's context serves everyone.
	 */
	public static MessageDbManager getInstance(Context context) {
		if (instance == null) {
			instance = new MessageDbManager(context);
		}
		return instance;
	}

	// 向SQLite中插入消息
	public synchronized boolean saveMessage(QBChatMessage message, QBChatDialog qbdialog) {
		// Returns true when the message was inserted as a new row and false when a row with its id
		// already existed. A message from the "system" sender that arrives with an empty id is
		// given one built from a fresh MongoDBObjectId with a "wemeeting" prefix, so it can still
		// be keyed and found again. The method is synchronized, so two calls on the shared
		// instance cannot both see the id as absent and insert it twice; saveMessageRead also
		// takes this lock, the other methods do not.
		if ("system".equals(message.getSenderId()) && TextUtils.isEmpty(message.getId()))
			message.setId("wemeeting" + MongoDBObjectId.get().toString());
		// One ContentValues serves both branches; only one branch runs per call, so values from
		// the update branch never leak into an insert.
		ContentValues values = new ContentValues();
		DbHelper dbHelper = DbHelper.getInstance(context);

		SQLiteDatabase db = dbHelper.getWritableDb();

		// String.valueOf turns a null id into the text "null" instead of putting null into the
		// bind array, so the lookup runs and simply finds no row.
		Cursor cursor = db.rawQuery("select * from messages where messageID = ?", new String[] { String.valueOf(message.getId()) });
		// 如果表中存在该条消息，则执行更新操作
		if (cursor.moveToFirst()) {
		    //如果表中的messagetype = 3,则更新消息内容
			if (cursor.getInt(cursor.getColumnIndex("messageType"))==3){
				// For an existing type-3 row only the body is overwritten; its extra, status, date
				// and file columns keep their stored values.
				values.put("messageContent", message.getBody());
				db.update("messages", values, "messageID= ?", new String[] { message.getId() });
			}
			//如果表中的messagetype = 4,则更新fileMessageAboutMe和messageDateSent
			if (cursor.getInt(cursor.getColumnIndex("messageType"))==4){
				// For an existing file row (type 4) the row is marked as concerning the current
				// user and given the incoming send date; its body, extra and send status stay as
				// stored.
				values.put("fileMessageAboutMe", true);
				values.put("messageDateSent", message.getDateSent());
				db.update("messages", values, "messageID= ?", new String[] { message.getId() });
			}
			cursor.close();
			dbHelper.closeDb();
			// An existing message still refreshes the dialog, but through
			// updateDialogLastMessageRead, which takes no dialog object; new rows go through
			// updateDialogLastMessage with qbdialog instead. The call comes after closeDb, so the
			// dialog manager opens the database on its own.
			QbDialogDbManager.getInstance(context).updateDialogLastMessageRead(message);
			// False here means "already stored"; saveAllMessages counts on this to tell whether
			// any message of a batch was already present.
			return false;
		}
		// New row: every column is written from the message, so the stored row matches this call's
		// message in full.
		values.put("messageID", message.getId());
		values.put("messageDialogId", message.getDialogId());
		values.put("messageType", message.getType());
		values.put("messageContent", message.getBody());
		values.put("messageContentLocal", message.getLocalBody());
		// The extra is written with ChatMessageExtraDeserializer registered and ChatMessageExtra
		// as the declared type; every reader in this class parses messageExtra with the same
		// registration, so this JSON is the form they expect.
		GsonBuilder gson = new GsonBuilder();
		gson.registerTypeAdapter(
    		ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
		String extraStr = gson.create().toJson(message.getExtra(), ChatMessageExtra.class);
		values.put("messageExtra", extraStr);
		values.put("messageDateSent", message.getDateSent());
		values.put("messageSenderId", message.getSenderId());
		// Lists are joined with commas, e.g. ["a","b"] becomes "a,b", and readers split on "," to
		// rebuild them; an id that itself holds a comma would come back as two ids.
		values.put("messageRecipientIds", TextUtils.join(",", message.getRecipientIds()));
		values.put("messageReadIds", TextUtils.join(",", message.getReadIds()));
		// Only the state's numeric code is stored; readers turn it back with
		// QBMessageState.parseByCode, and several queries below compare this column against the
		// code of SUCCESS, SENDING or FAILURE.
		values.put("messageSendStatus", message.getSendState().getCode());
		// ContentValues stores these booleans as 1 and 0; the readers test the aboutMe column
		// against the string "1", and the file queries test fileDelete against "0".
		values.put("fileMessageAboutMe", message.isAboutMe());
		values.put("fileDownLoad", message.isDownLoad());
		values.put("fileDelete",message.isDelete());
		values.put("fileUploadProgress",message.getProgress());
		LogUtils.e("saveMessage","--------"+message.getBody());
		db.insert("messages", null, values);
		cursor.close();
		dbHelper.closeDb();
		// The dialog's last-message data is updated after closeDb, with the qbdialog argument
		// passed through unchanged; saveAllMessages passes null for it.
		QbDialogDbManager.getInstance(context).updateDialogLastMessage(message,qbdialog);
		return true;
	}

	// 向SQLite中插入消息
	public void addMessage(QBChatMessage message,QBChatDialog qbdialog) {

		// Inserts without first looking for a row with the same id, unlike saveMessage, and writes
		// none of the file columns (aboutMe, download, delete, progress), so those are left to
		// what the table gives a row that omits them.
		ContentValues values = new ContentValues();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		values.put("messageID", message.getId());
		values.put("messageDialogId", message.getDialogId());
		values.put("messageType", message.getType());
		values.put("messageContent", message.getBody());
		values.put("messageContentLocal", message.getLocalBody());
		// A plain Gson with no adapter registered and no declared type serializes the extra by
		// reflection on its runtime class, not through the registration saveMessage uses.
		Gson gson = new Gson();
		String extraStr = gson.toJson(message.getExtra());
		values.put("messageExtra", extraStr);
		values.put("messageDateSent", message.getDateSent());
		values.put("messageSenderId", message.getSenderId());
		values.put("messageRecipientIds", TextUtils.join(",", message.getRecipientIds()));
		values.put("messageReadIds", TextUtils.join(",", message.getReadIds()));
		values.put("messageSendStatus", message.getSendState().getCode());
		db.insert("messages", null, values);
		dbHelper.closeDb();
		// Unlike saveMessage, the dialog update here runs for every call because this method never
		// skips the insert.
		QbDialogDbManager.getInstance(context).updateDialogLastMessage(message,qbdialog);
	}	

	// 向SQLite插入一系列消息
	public boolean saveAllMessages(ArrayList<QBChatMessage> chatMessages) {
		// Saves each message in list order through saveMessage with no dialog. The flag turns true
		// as soon as one saveMessage returns false, that is when at least one message was already
		// stored: for three messages of which only the second exists, the result is true. An empty
		// list returns false. Each message opens and closes the database on its own, with no
		// transaction around the batch, so an exception partway leaves the earlier messages
		// stored.
		boolean isNewDatas = false;
		for (QBChatMessage message : chatMessages) {
			if (!saveMessage(message, null)) {
				isNewDatas = true;
			}
		}
		return isNewDatas;
	}

	//向SQLite插入一系列消息，对状态进行覆盖
	public boolean saveAllMessagesRead(ArrayList<QBChatMessage> chatMessages) {
		// Same loop as saveAllMessages but through saveMessageRead: true when at least one message
		// already had a row, false for an empty list or when all were new.
		boolean isNewDatas = false;
		for (QBChatMessage message : chatMessages) {
			if (!saveMessageRead(message)) {
				isNewDatas = true;
			}
		}
		return isNewDatas;
	}

	//更新消息状态
	public synchronized boolean saveMessageRead(QBChatMessage message) {
		// Same check-then-insert as saveMessage with three differences: an existing file row gets
		// only fileMessageAboutMe set and keeps its send date, a system message without id is not
		// given one, and a new row's aboutMe flag can be forced true. The dialog is refreshed only
		// after an insert, through updateDialogLastMessageRead; an existing row returns false
		// without touching the dialog.
		ContentValues values = new ContentValues();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		Cursor cursor = db.rawQuery("select * from messages where messageID = ?", new String[] { String.valueOf(message.getId()) });
		// 如果表中存在该条消息，则执行更新操作
		if (cursor.moveToFirst()) {
			//如果表中的messagetype = 3,则更新消息内容
			if (cursor.getInt(cursor.getColumnIndex("messageType"))==3){
				values.put("messageContent", message.getBody());
				db.update("messages", values, "messageID= ?", new String[] { message.getId() });
			}
			// For an existing file row only the aboutMe flag changes; the send date stays as
			// stored.
			if (cursor.getInt(cursor.getColumnIndex("messageType"))==4){
				values.put("fileMessageAboutMe", true);
				db.update("messages", values, "messageID= ?", new String[] { message.getId() });
			}
			cursor.close();
			dbHelper.closeDb();
			return false;
		} else {
			// New row: all columns are taken from the message except fileMessageAboutMe, which is
			// decided below.
			values.put("messageID", message.getId());
			values.put("messageDialogId", message.getDialogId());
			values.put("messageType", message.getType());
			values.put("messageContent", message.getBody());
			values.put("messageContentLocal", message.getLocalBody());
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(
					ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
			String extraStr = gson.create().toJson(message.getExtra(), ChatMessageExtra.class);
			values.put("messageExtra", extraStr);
			values.put("messageDateSent", message.getDateSent());
			values.put("messageSenderId", message.getSenderId());
			values.put("messageRecipientIds", TextUtils.join(",", message.getRecipientIds()));
			values.put("messageReadIds", TextUtils.join(",", message.getReadIds()));
			values.put("messageSendStatus", message.getSendState().getCode());
			// aboutMe is forced true when the current user from IMManager.getCurrentUserSp sent
			// the message, or when the locally stored dialog is PRIVATE; otherwise the message's
			// own flag is kept. A group message from someone else therefore keeps
			// message.isAboutMe(). getSenderId must be non-null here because equals is called on
			// it, and getDialogById runs twice, once for the null test and once for the type.
			if (message.getSenderId().equals(IMManager.getCurrentUserSp().getId()) || (QbDialogDbManager.getInstance(context).getDialogById(message.getDialogId()) != null &&
					QbDialogDbManager.getInstance(context).getDialogById(message.getDialogId()).getType().equals(QBDialogType.PRIVATE))){
				values.put("fileMessageAboutMe", true);
			}else {
				values.put("fileMessageAboutMe", message.isAboutMe());
			}
			values.put("fileDownLoad", message.isDownLoad());
			values.put("fileDelete", message.isDelete());
			values.put("fileUploadProgress", message.getProgress());
			db.insert("messages", null, values);
			cursor.close();
			dbHelper.closeDb();
			// The dialog is refreshed only for newly inserted rows; the existing-row branch above
			// returns without this call.
			QbDialogDbManager.getInstance(context).updateDialogLastMessageRead(message);
			return true;
		}
	}



	// 获取某个聊天会话的消息
	public ArrayList<QBChatMessage> getAllMessagesByDialog(String qbChatDialogId) {
		// Reads the whole messages table and keeps rows whose dialog id equals qbChatDialogId,
		// filtering in Java, not in SQL. No ORDER BY is given, so the list follows the order
		// SQLite returns the rows in. Recipient and read id lists are not loaded, so the returned
		// messages carry whatever a new QBChatMessage starts them with.
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		Cursor cursor = db.query("messages", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			// Column positions are the same for every row, so they are looked up once before the
			// loop instead of per row.
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				// equals is called on the stored dialog id, so a null qbChatDialogId matches no
				// row and yields an empty list.
				if (cursor.getString(dialogIdIndex).equals(qbChatDialogId)) {
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor.getString(messageIdIndex));
					chatMessage.setDialogId(cursor.getString(dialogIdIndex));
					chatMessage.setType(cursor.getInt(typeIndex));
					chatMessage.setBody(cursor.getString(contentIndex));
					chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor.getString(senderIdIndex));
					String extraStr = cursor.getString(extraIndex);
					// A new builder and Gson are made for each matching row; a NULL messageExtra
					// column passes null to fromJson, which gives a null extra.
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					chatMessage.setExtra(extra);
					chatMessage.setDateSent(cursor.getLong(dateSentIndex));
					// parseByCode turns the stored code back into the state written by the save
					// and update methods.
					chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					// The stored boolean reads back as the string "1" for true; "0" gives false.
					chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
					chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
					chatMessage.setProgress(cursor.getInt(progressIndex));
					chatMessageArrayList.add(chatMessage);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return chatMessageArrayList;
	}

	// 获取某个聊天会话的所有消息的日期
	public ArrayList<Date> getAllMessagesDateByDialog(String dialogID) {
		// Returns one Date per calendar day, at local midnight in the default time zone, on which
		// the dialog has a message. The list comes out in ascending order because the query sorts
		// by messageDateSent and each day is appended when first seen. Rows with a send date of 0
		// are skipped, so they add no day.
		ArrayList<Date> msgDateArray = new ArrayList<Date>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		// Only the date column is fetched, since nothing else is needed to build the day list.
		String[] messageDateSent = { "messageDateSent" };
		String whereClause = "messageDialogId=?";
		String[] whereArgs = { dialogID };
		Cursor cursor = db.query("messages", messageDateSent, whereClause, whereArgs, null, null, "messageDateSent");
		// moveToNext from the start position visits every row, and an empty result leaves the list
		// empty.
		while (cursor.moveToNext()) {
			long sendDate = cursor.getLong(cursor.getColumnIndex("messageDateSent"));
			if (sendDate == 0) {
				continue;
			}
			// The time of day is cleared: a message sent at 15:42:10.250 becomes 00:00:00.000 of
			// that day, so two messages of the same day give equal Dates and addDateIfAbsent keeps
			// only one.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(sendDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date date = cal.getTime();
			addDateIfAbsent(msgDateArray, date);
		}
		cursor.close();
		dbHelper.closeDb();
		return msgDateArray;
	}

	//添加大日历日期
	private void addDateIfAbsent(ArrayList<Date> msgDateArray, Date date) {
		// Scans the list with Date.equals, which compares exact milliseconds, and appends the date
		// only when no element matches; a null list is left untouched. The cost grows with the
		// number of days already collected.
		if (msgDateArray != null) {
			for (Date existing : msgDateArray) {
				if (existing.equals(date)) {
					return;
				}
			}
			msgDateArray.add(date);
		}
	}

	// 获取某个聊天会话的某个用户的所有消息
	public ArrayList<QBChatMessage> getMessagesByUserInDialog(String dialogID, String senderId) {
		// Full-table scan filtered in Java on both dialog id and sender id. Unlike
		// getAllMessagesByDialog it also rebuilds the recipient and read id lists; the order is
		// whatever SQLite returns.
		ArrayList<QBChatMessage> aMessages = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				if (cursor.getString(dialogIdIndex).equals(dialogID)
						&& cursor.getString(senderIdIndex).equals(senderId)) {
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor.getString(messageIdIndex));
					chatMessage.setDialogId(cursor.getString(dialogIdIndex));
					chatMessage.setType(cursor.getInt(typeIndex));
					chatMessage.setBody(cursor.getString(contentIndex));
					chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor.getString(senderIdIndex));
					String extraStr = cursor.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					chatMessage.setExtra(extra);
					chatMessage.setDateSent(cursor.getLong(dateSentIndex));
					// An empty or NULL column gives an empty list instead of a list holding one
					// empty string; "a,b" becomes ["a","b"].
					ArrayList<String> listRecipientIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
						listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
					chatMessage.setRecipientIds(listRecipientIds);
					ArrayList<String> listReadIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(readIndex)))
						listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
					chatMessage.setReadIds(listReadIds);
					chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
					chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
					chatMessage.setProgress(cursor.getInt(progressIndex));
					aMessages.add(chatMessage);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return aMessages;
	}

	// 根据某一天时间获取第一条消息
	public QBChatMessage getFirstMessageByDateSent(String dialogIds, long sqldate) {
		// Returns the first row met in the unsorted full-table scan whose dialog matches and whose
		// send date falls on the same day as sqldate according to TimeUtils.isSameDayOfMillis, or
		// null when none does. The returned message has no aboutMe, download or progress values
		// set.
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");

			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			do {
				long cursorSqlDate = cursor.getLong(dateSentIndex);
				// Both tests run for every row; the dialog id is compared first with equals, so a
				// row with a NULL dialog id would fail here.
				if (cursor.getString(dialogIdIndex).equals(dialogIds) && TimeUtils.isSameDayOfMillis(sqldate,cursorSqlDate)) {
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor.getString(messageIdIndex));
					chatMessage.setDialogId(cursor.getString(dialogIdIndex));
					chatMessage.setType(cursor.getInt(typeIndex));
					chatMessage.setBody(cursor.getString(contentIndex));
					chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor.getString(senderIdIndex));
					String extraStr = cursor.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					chatMessage.setExtra(extra);
					chatMessage.setDateSent(cursor.getLong(dateSentIndex));
					ArrayList<String> listRecipientIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
						listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
					chatMessage.setRecipientIds(listRecipientIds);
					ArrayList<String> listReadIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(readIndex)))
						listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
					chatMessage.setReadIds(listReadIds);
					chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					// The loop is left by this return, so the cursor and database are released
					// here instead of at the end of the method.
					cursor.close();
					dbHelper.closeDb();
					return chatMessage;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return null;

	}

	//按照滚动需要获取某一条消息的
	public ArrayList<QBChatMessage> getMessageByMsgId(String dialogIds, String messageId) {
		// Two steps: look up the send date of messageId in the dialog, then return every message
		// of the dialog sent at or after that date, oldest first. An empty id returns an empty
		// list without opening the database.
		if (TextUtils.isEmpty(messageId)){
			return new ArrayList<QBChatMessage>();
		}
		ArrayList<QBChatMessage> aMessages = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);

		SQLiteDatabase db = dbHelper.getWritableDb();
		String[] messageDateSent = { "messageDateSent" };
		String whereClause = "messageDialogId=? and messageID= ?";
		String orderBy = "messageDateSent";
		String[] whereArgs = { dialogIds, String.valueOf(messageId) };
		Cursor cursor = db.query("messages", messageDateSent, whereClause, whereArgs, null, null, orderBy);
		// 0 stands for both "no such message in this dialog" and "stored date 0", and both return
		// an empty list below.
		long sqlDate = 0;
		if (cursor.moveToFirst()) {
			sqlDate = cursor.getLong(cursor.getColumnIndex("messageDateSent"));
		}
		// The first cursor is closed before the second query runs on the same database handle.
		cursor.close();
		if (sqlDate == 0){
			dbHelper.closeDb();
			return new ArrayList<QBChatMessage>();
		}
		// Example: the anchor was sent at 1000 and the dialog holds rows at 900, 1000 and 1200, so
		// the result is the rows at 1000 and 1200 in that order; other messages sharing the
		// anchor's date are included too.
		String whereClause2 = "messageDialogId=? and messageDateSent>= ?";
		String orderBy2 = "messageDateSent";
		String[] whereArgs2 = { dialogIds, String.valueOf(sqlDate) };
		Cursor cursor2 = db.query("messages", null, whereClause2, whereArgs2, null, null, orderBy2);

		if (cursor2.moveToFirst()) {
			int messageIdIndex = cursor2.getColumnIndex("messageID");
			int dialogIdIndex = cursor2.getColumnIndex("messageDialogId");
			int typeIndex = cursor2.getColumnIndex("messageType");
			int contentIndex = cursor2.getColumnIndex("messageContent");
			int  extraIndex = cursor2.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor2.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor2.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor2.getColumnIndex("messageSenderId");
			int recipientIndex = cursor2.getColumnIndex("messageRecipientIds");
			int readIndex = cursor2.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor2.getColumnIndex("messageSendStatus");
			do {
				if (cursor2.getString(dialogIdIndex).equals(dialogIds)) {
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor2.getString(messageIdIndex));
					chatMessage.setDialogId(cursor2.getString(dialogIdIndex));
					chatMessage.setType(cursor2.getInt(typeIndex));
					chatMessage.setBody(cursor2.getString(contentIndex));
					chatMessage.setLocalBody(cursor2.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor2.getString(senderIdIndex));
					String extraStr = cursor2.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					chatMessage.setExtra(extra);
					chatMessage.setDateSent(cursor2.getLong(dateSentIndex));
					ArrayList<String> listRecipientIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor2.getString(recipientIndex)))
						listRecipientIds.addAll(Arrays.asList(cursor2.getString(recipientIndex).split(",")));
					chatMessage.setRecipientIds(listRecipientIds);
					ArrayList<String> listReadIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor2.getString(readIndex)))
						listReadIds.addAll(Arrays.asList(cursor2.getString(readIndex).split(",")));
					chatMessage.setReadIds(listReadIds);
					chatMessage.setSendState(QBMessageState.parseByCode(cursor2.getInt(dsendstatusIndex)));
					aMessages.add(chatMessage);
				}

			} while (cursor2.moveToNext());
		}
		cursor2.close();

		dbHelper.closeDb();
		return aMessages;
	}


	// 根据滚动条的位置重新获取消息
	public ArrayList<QBChatMessage> getMessageByDateSent(String dialogIds, long sqldate) {
		// Same query as the second step of getMessageByMsgId, with the caller's date as the lower
		// bound, and it also loads aboutMe, download and progress. Example: sqldate 1000 returns
		// every message of the dialog dated 1000 or later, oldest first.
		ArrayList<QBChatMessage> aMessages = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);

		SQLiteDatabase db = dbHelper.getWritableDb();
		String whereClause = "messageDialogId=? and messageDateSent>= ?";
		String orderBy = "messageDateSent";
		String[] whereArgs = { dialogIds, String.valueOf(sqldate) };
		Cursor cursor = db.query("messages", null, whereClause, whereArgs, null, null, orderBy);

		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				if (cursor.getString(dialogIdIndex).equals(dialogIds)) {
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor.getString(messageIdIndex));
					chatMessage.setDialogId(cursor.getString(dialogIdIndex));
					chatMessage.setType(cursor.getInt(typeIndex));
					chatMessage.setBody(cursor.getString(contentIndex));
					chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor.getString(senderIdIndex));
					String extraStr = cursor.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					chatMessage.setExtra(extra);
					chatMessage.setDateSent(cursor.getLong(dateSentIndex));
					ArrayList<String> listRecipientIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
						listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
					chatMessage.setRecipientIds(listRecipientIds);
					ArrayList<String> listReadIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(readIndex)))
						listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
					chatMessage.setReadIds(listReadIds);
					chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
					chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
					chatMessage.setProgress(cursor.getInt(progressIndex));
					aMessages.add(chatMessage);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		dbHelper.closeDb();
		return aMessages;
	}

	//根据sqlDate判断数据库是否已经存在
	public boolean isMessageExistByDateSent(long dateSent){
		// The long is written straight into the SQL text. The match is an exact millisecond across
		// all dialogs, so any message of any dialog with that send date makes the result true.
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.rawQuery(
				"select * from messages where messageDateSent = " + dateSent, null);
		if (cursor.moveToFirst()) {
			cursor.close();
			dbHelper.closeDb();
			return true;
		}else {
			cursor.close();
			dbHelper.closeDb();
			return false;
		}
	}

	// 根据SearchQuery获取消息
	public ArrayList<QBChatMessage> getMessagesByKeyword(String text) {
		// Searches every dialog for type-1 rows whose stored content contains text, using
		// case-sensitive String.contains; an empty text matches every type-1 row. Results follow
		// the table order, and only the non-file fields and id lists are filled.
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			do {

				// 构建表中的text和Search的text
				String text1 = cursor.getString(contentIndex);
				if (cursor.getInt(typeIndex) == 1 && text1.contains(text)) {
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor.getString(messageIdIndex));
					chatMessage.setDialogId(cursor.getString(dialogIdIndex));
					chatMessage.setType(cursor.getInt(typeIndex));
					chatMessage.setBody(cursor.getString(contentIndex));
					chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor.getString(senderIdIndex));
					String extraStr = cursor.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					chatMessage.setExtra(extra);
					chatMessage.setDateSent(cursor.getLong(dateSentIndex));
					ArrayList<String> listRecipientIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
						listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
					chatMessage.setRecipientIds(listRecipientIds);
					ArrayList<String> listReadIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(readIndex)))
						listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
					chatMessage.setReadIds(listReadIds);
					chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					chatMessageArrayList.add(chatMessage);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return chatMessageArrayList;
	}

	// 根据SearchQuery获取所有聊天记录中的消息
	public ArrayList<QBChatMessage> getMessagesByKeywordInDialogs(String keyword) {
		// The join keeps only messages whose dialog id appears in the dialogs table, so messages
		// of a dialog with no dialogs row are not searched. Only type-1 rows are considered, their
		// body is first passed through ExpressionUtil.dealAtExpression, and the match is
		// case-insensitive by upper-casing both sides in the default locale: keyword "abc" matches
		// a processed body "xABCy".
		ArrayList<QBChatMessage> chatMessages = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDb();
		Cursor cursor = db.rawQuery("select messages.* from messages join dialogs on messages.messageDialogId = dialogs.dialogID", null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				if (cursor.getInt(typeIndex) == 1){
					// The processed body, not the stored content, is what is matched and what the
					// returned message carries as its body.
					String body = ExpressionUtil.dealAtExpression(context, cursor.getString(contentIndex), cursor.getString(dialogIdIndex), 0, null);
					String searchStr = keyword.toUpperCase();
					if (body.toUpperCase().contains(searchStr)) {
						QBChatMessage chatMessage = new QBChatMessage();
						chatMessage.setId(cursor.getString(messageIdIndex));
						chatMessage.setDialogId(cursor.getString(dialogIdIndex));
						chatMessage.setType(cursor.getInt(typeIndex));
						chatMessage.setBody(body);
						chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
						chatMessage.setSenderId(cursor.getString(senderIdIndex));
						String extraStr = cursor.getString(extraIndex);
						GsonBuilder gson = new GsonBuilder();
						gson.registerTypeAdapter(
								ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
						ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
						chatMessage.setExtra(extra);
						chatMessage.setDateSent(cursor.getLong(dateSentIndex));
						chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
						chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
						chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
						chatMessage.setProgress(cursor.getInt(progressIndex));
						chatMessages.add(chatMessage);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return chatMessages;
	}

	// 获取某个聊天会话的消息
	public ArrayList<QBChatMessage> getLimitMessagesByDialog(String qbChatDialogId, int offset) {
		// Returns one page of up to 15 messages of the dialog. The query takes the newest rows
		// first after skipping offset rows, then the list is reversed so it reads oldest to
		// newest. Example: offset 0 gives the 15 newest messages, offset 15 the 15 before those.
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDb();
		// offset is an int, so concatenating it into the SQL cannot add anything but digits and a
		// sign.
		Cursor cursor = db.rawQuery("select * from messages where messageDialogId = ?"
				+ " order by messageDateSent desc limit 15 offset " + offset, new String[] { String.valueOf(qbChatDialogId) });

		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				QBChatMessage chatMessage = new QBChatMessage();
				chatMessage.setId(cursor.getString(messageIdIndex));
				chatMessage.setDialogId(cursor.getString(dialogIdIndex));
				chatMessage.setType(cursor.getInt(typeIndex));
				chatMessage.setBody(cursor.getString(contentIndex));
				chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
				chatMessage.setSenderId(cursor.getString(senderIdIndex));
				String extraStr = cursor.getString(extraIndex);
				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(
						ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
				ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
				chatMessage.setExtra(extra);
				chatMessage.setDateSent(cursor.getLong(dateSentIndex));
				ArrayList<String> listRecipientIds = new ArrayList<String>();
				if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
					listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
				chatMessage.setRecipientIds(listRecipientIds);
				ArrayList<String> listReadIds = new ArrayList<String>();
				if (!TextUtils.isEmpty(cursor.getString(readIndex)))
					listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
				chatMessage.setReadIds(listReadIds);
				chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
				chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
				chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
				chatMessage.setProgress(cursor.getInt(progressIndex));
				chatMessageArrayList.add(chatMessage);
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		// Reversing turns the newest-first page from the query into chronological order.
		Collections.reverse(chatMessageArrayList);
		return chatMessageArrayList;
	}

	//	 获取所有的未发送消息
	public ArrayList<QBChatMessage> getAllFailureMessages() {
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDb();
        // A failure to begin or end the transaction is caught and its stack trace printed, so the query
        // still runs. Nothing is written inside the transaction, so ending it without marking it
        // successful discards nothing.
        try {
            db.beginTransaction();
        } catch (Exception e2) {
            ThrowableExtension.printStackTrace(e2);
        }
		// Selects rows across all dialogs whose status equals the code of SENDING only; rows in
		// FAILURE or FILEFAILURE are not included here.
		Cursor cursor = db.query("messages", null, "messageSendStatus = ?",
								 new String[] {String.valueOf(QBMessageState.SENDING.getCode())}, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				QBChatMessage chatMessage = new QBChatMessage();
				chatMessage.setId(cursor.getString(messageIdIndex));
				chatMessage.setDialogId(cursor.getString(dialogIdIndex));
				chatMessage.setType(cursor.getInt(typeIndex));
				chatMessage.setBody(cursor.getString(contentIndex));
				chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
				chatMessage.setSenderId(cursor.getString(senderIdIndex));
				String extraStr = cursor.getString(extraIndex);
				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(
						ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
				ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
				chatMessage.setExtra(extra);
				chatMessage.setDateSent(cursor.getLong(dateSentIndex));
				ArrayList<String> listRecipientIds = new ArrayList<String>();
				if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
					listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
				chatMessage.setRecipientIds(listRecipientIds);
				ArrayList<String> listReadIds = new ArrayList<String>();
				if (!TextUtils.isEmpty(cursor.getString(readIndex)))
					listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
				chatMessage.setReadIds(listReadIds);
				chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
				chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
				chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
				chatMessage.setProgress(cursor.getInt(progressIndex));
				chatMessageArrayList.add(chatMessage);
			} while (cursor.moveToNext());
		}
		cursor.close();
		try {
			db.endTransaction();
		} catch (Exception e1) {
			ThrowableExtension.printStackTrace(e1);
		}
		dbHelper.closeDb();
		return chatMessageArrayList;
	}
	//	 获取所有的未发送消息
	public ArrayList<String> getAllFailureMessagesByDialogId(String dialogId) {
		// Returns only the ids of messages in dialogId whose status is SENDING, FAILURE or
		// FILEFAILURE, in table order; rows with an empty or NULL id are skipped.
		ArrayList<String> chatMessageArrayList = new ArrayList<String>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", new String[] {"messageID"}, "(messageSendStatus = ? or messageSendStatus = ? or messageSendStatus = ?) and messageDialogId = ? ",
								 new String[] {String.valueOf(QBMessageState.SENDING.getCode()),String.valueOf(QBMessageState.FAILURE.getCode()),String.valueOf(QBMessageState.FILEFAILURE.getCode()), dialogId}, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			do {
				if (!TextUtils.isEmpty(cursor.getString(messageIdIndex))){
					chatMessageArrayList.add(cursor.getString(messageIdIndex));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return chatMessageArrayList;
	}

	//更新消息中的已读列表
	public void updateMessageReadIds(String mDialogId,String joinId){
		// Adds joinId to the read list of each message the current user sent in mDialogId that
		// lists joinId as a recipient and does not yet list it as a reader. With no current user,
		// senderId stays empty, so only rows stored with an empty sender id can match.
		String senderId = "";
		if (ChatSession.getCurrentUser() != null && !TextUtils.isEmpty(ChatSession.getCurrentUser().getId())){
			senderId = ChatSession.getCurrentUser().getId();
		}
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		// Each comma-joined list is wrapped in commas and matched against %,joinId,%, so only a
		// whole id matches; "12" is not found in "3,123". A NULL messageReadIds is treated the
		// same as an empty string.
		Cursor cursor = db.query("messages", null, "messageDialogId = ? and messageSenderId = ? and (',' || messageRecipientIds || ',') like ? and (',' || ifnull(messageReadIds, '') || ',') not like ?",
								 new String[] {mDialogId,senderId,"%,"+joinId+",%","%,"+joinId+",%"}, null, null, null);
		if (cursor.moveToFirst()){
			int readIdsIndex = cursor.getColumnIndex("messageReadIds");
			int messageIdIndex = cursor.getColumnIndex("messageID");
			do{
				String messageId = cursor.getString(messageIdIndex);
				// The HashSet removes duplicate ids, but its iteration order is not insertion
				// order, so the stored list may come back reordered, e.g. "a,b" plus "c" may be
				// stored as "c,a,b".
				HashSet<String> list = new HashSet<>();
				if (!TextUtils.isEmpty(cursor.getString(readIdsIndex)))
					list.addAll(Arrays.asList(cursor.getString(readIdsIndex).split(",")));
				list.add(joinId);
				ArrayList<String> listread = new ArrayList<String>();
				listread.addAll(list);
				ContentValues content = new ContentValues();
				content.put("messageReadIds", TextUtils.join(",", listread));
				// Each row is updated by its own id while the cursor over the same table is still
				// open.
				db.update("messages", content, "messageID = ?", new String[]{messageId});
			}while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
	}

//	更新消息发送状态
	public void updateMessageSendStatus(String messageId,QBChatMessage message){

		// Finds the row by the messageId argument but writes messageID from message.getId(); when
		// the two differ the row is stored under the message's id from then on, so later lookups
		// must use the new id. Send status, body, aboutMe, download flag and sender are always
		// overwritten.
		ContentValues values = new ContentValues();
		values.put("messageSendStatus", message.getSendState().getCode());
		values.put("messageID", message.getId());
		//如果即将修改的消息是文件并且状态是发送中则修改发送时间，如果是其他类型信息，直接修改发送时间
		if ((message.getType() == 4 && message.getSendState().equals(QBMessageState.SENDING)) || (message.getType() != 4)){
			long dataSendLong = message.getDateSent();
			values.put("messageDateSent", dataSendLong);
		}
		values.put("messageContent",message.getBody());
		values.put("fileMessageAboutMe",message.isAboutMe());
		values.put("fileDownLoad",message.isDownLoad());
		values.put("messageSenderId", message.getSenderId());
		// Only file messages have their extra rewritten here; for other types the stored extra
		// stays.
		if (message.getType() == 4){
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(
					ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
			String extraStr = gson.create().toJson(message.getExtra(), ChatMessageExtra.class);
			values.put("messageExtra",extraStr);
		}

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
        db.update("messages", values, "messageID = ?", new String[] { messageId });
		LogUtils.e("change_message_state==db",messageId + "----------" + message.getId());
        // The dialog's stored state follows the message's state; here the call runs before
        // closeDb, unlike in saveMessage.
        QbDialogDbManager.getInstance(context).updateDialogLastMessageState(message);
		dbHelper.closeDb();
	}

	//更新消息中的音频附件
	public void updateVoiceMessageStatus(String messageId,QBChatMessage message) {
        // Replaces only messageExtra of the row with the message's extra, written with the same
        // registration the readers use; no other column and no dialog data change.
        ContentValues values = new ContentValues();
        GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter(ChatMessageExtra.class, new ChatMessageExtraDeserializer());
        String extraStr = gson.create().toJson(message.getExtra(), ChatMessageExtra.class);
        values.put("messageExtra", extraStr);
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        db.update("messages", values, "messageID = ?", new String[]{messageId});
        dbHelper.closeDb();
    }

	//清空指定会话的消息
	public void deleteMessagesByDialogId(String dialogId) {
		// Removes every message row of the dialog; dialog rows are not touched.
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		String whereClause = "messageDialogId" + "=?";
		String[] args = new String[] { dialogId };
		db.delete("messages", whereClause, args);
		dbHelper.closeDb();
	}
	//删除指定消息
	public void deleteMessageByMessageId(String messageId) {
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		String whereClause = "messageID" + "=?";
		String[] args = new String[] { messageId };
		db.delete("messages", whereClause, args);
		dbHelper.closeDb();
	}

	//删除群组会话的所有消息
	public void deleteGroupMessages(String dialogId) {
		// Runs the same delete as deleteMessagesByDialogId, with the clause written inline.
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		db.delete("messages", "messageDialogId = ?", new String[] { dialogId });
		dbHelper.closeDb();
	}

	/**
	 * Clears the locally kept text of a message (the re-edit copy of a recalled text message).
	 */
	public void setMessageLocalBodyEmpty(String messageId) {
		// An empty string is written, not NULL, so readers get "" back for the local body.
		ContentValues values = new ContentValues();
		values.put("messageContentLocal", "");
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		db.update("messages", values, "messageID = ?", new String[] { messageId });
		dbHelper.closeDb();
	}

	//	根据消息id获取消息
	public QBChatMessage getMessageByMessageId(String messageId) {
		// Returns the message stored under messageId with every field filled, or null when there
		// is none. If several rows carried the id, the loop would keep the last one read.
		QBChatMessage message = null;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, "messageID = ?", new String[] { messageId }, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				if (cursor.getString(messageIdIndex).equals(messageId)) {
					message = new QBChatMessage();
					message.setId(cursor.getString(messageIdIndex));
					message.setDialogId(cursor.getString(dialogIdIndex));
					message.setType(cursor.getInt(typeIndex));
					message.setBody(cursor.getString(contentIndex));
					message.setLocalBody(cursor.getString(contentLocalIndex));
					message.setSenderId(cursor.getString(senderIdIndex));
					String extraStr = cursor.getString(extraIndex);
                    GsonBuilder gson = new GsonBuilder();
                    gson.registerTypeAdapter(
                            ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
                    ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
                    message.setExtra(extra);
					message.setDateSent(cursor.getLong(dateSentIndex));
					ArrayList<String> listRecipientIds = new ArrayList<>();
					if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
						listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
					message.setRecipientIds(listRecipientIds);
					ArrayList<String> listReadIds = new ArrayList<>();
					if (!TextUtils.isEmpty(cursor.getString(readIndex)))
						listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
					message.setReadIds(listReadIds);
					message.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					message.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
					message.setDownLoad(cursor.getInt(downLoadIndex));
					message.setProgress(cursor.getInt(progressIndex));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return message;
	}


	//根据消息ID获取消息中的isDownLoad
	public int getIsDownLoadByMessageId(String messageId){
		// 0 is returned when no row has the id, the same as a row whose download flag is 0.
		int isDownLoad =0;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, "messageID = ?", new String[] { messageId }, null, null, null);
		if (cursor.moveToFirst()){
			int idIndex = cursor.getColumnIndex("messageID");
			int isDownLoadIndex = cursor.getColumnIndex("fileDownLoad");
			do{
				if (cursor.getString(idIndex).equals(messageId)) {
					isDownLoad = cursor.getInt(isDownLoadIndex);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return isDownLoad;
	}
	
	//清空数据库所有消息
	public void clearDB(){
		// Deletes every row of the messages table only; dialog and user data are handled
		// elsewhere.
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		db.delete("messages", null, null);
		dbHelper.closeDb();
	}

	//	 根据dateSent获取之前指定数目的消息
	public ArrayList<QBChatMessage> getOldMessageByDateSent(String dialogIds, Long sqldate, int limit) {
		// Returns up to limit messages of the dialog sent strictly before sqldate, skipping rows
		// dated 0. The newest-first ordering makes the limit pick the messages closest to sqldate,
		// and the final reverse makes the list read oldest to newest.
		ArrayList<QBChatMessage> aMessages = new ArrayList<>();
		DbHelper dbHelper = DbHelper.getInstance(context);

		SQLiteDatabase db = dbHelper.getReadableDb();
		// Example: rows at 100, 200 and 300, sqldate 300 and limit 2 make the query return 200
		// then 100, and the method returns 100, 200.
		String whereClause = "messageDialogId=? and messageDateSent< ? and messageDateSent> 0";
		String orderBy = "messageDateSent desc";
		String[] whereArgs = { dialogIds, String.valueOf(sqldate)};
		Cursor cursor = db.query("messages", null, whereClause, whereArgs, null, null, orderBy, String.valueOf(limit));

		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				if (cursor.getString(dialogIdIndex).equals(dialogIds)) {
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor.getString(messageIdIndex));
					chatMessage.setDialogId(cursor.getString(dialogIdIndex));
					chatMessage.setType(cursor.getInt(typeIndex));
					chatMessage.setBody(cursor.getString(contentIndex));
					chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor.getString(senderIdIndex));
					String extraStr = cursor.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					chatMessage.setExtra(extra);
					chatMessage.setDateSent(cursor.getLong(dateSentIndex));
					ArrayList<String> listRecipientIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
						listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
					chatMessage.setRecipientIds(listRecipientIds);
					ArrayList<String> listReadIds = new ArrayList<String>();
					if (!TextUtils.isEmpty(cursor.getString(readIndex)))
						listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
					chatMessage.setReadIds(listReadIds);
					chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
					chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
					chatMessage.setProgress(cursor.getInt(progressIndex));
					aMessages.add(chatMessage);
					LogUtils.e("getOldMessageByDateSent","--------"+chatMessage.getBody()+"------"+chatMessage.getDateSent());
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		Collections.reverse(aMessages);
		return aMessages;
	}

	/**
	 * Returns false when a row with msgId exists and true when none does; the limit "1" stops the
	 * query after one row.
	 */
	public boolean isMsgReaded(String msgId) {
		boolean isReaded = true;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDb();
		String selection = "messageID=? ";
		Cursor cursor = db.query("messages", null, selection, new String[]{msgId}, null, null, null,"1");
		if (cursor.moveToFirst()) {
			isReaded = false;
		}
		cursor.close();
		dbHelper.closeDb();
		return isReaded;
	}

	/**
	 * Decides whether a message lies inside the dialog's unread window. It loads the message and
	 * its dialog, takes the dialog's unread count N, and fetches the send dates of the N newest
	 * messages from other users dated at or before the dialog's last message. The message is
	 * unread when any of those dates is at or before its own date. A missing message, a missing
	 * dialog or an unread count of 0 all give false.
	 */
	public boolean isMessageUnRead(String msgId) {
		boolean isUnread = false;
		// Reads with the private queryMessageById; null means the id is not stored.
		QBChatMessage message = queryMessageById(msgId);
		if (message == null){
			return isUnread;
		}
		long dateSent = message.getDateSent();
		String mDialogId = message.getDialogId();
		QBChatDialog dialog = QbDialogDbManager.getInstance(context).getDialogById(mDialogId);
		// Messages sent by this user are left out of the unread window below.
		String qbId = SharedPreferencesUtil.getQbUser().getId();
		if (dialog != null) {
			int unreadCount = dialog.getUnreadMessageCount();
			if (unreadCount == 0)
				return isUnread;
			Long lastSentDate = dialog.getLastMessageDateSent();
			// 根据dialogId查出所有未读消息列表
			DbHelper dbHelper = DbHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getReadableDb();
			// Rows from "system", with an empty sender, or from this user are left out, so the N
			// rows are all messages from others.
			String selection = "messageDialogId =? and messageDateSent<= ? and messageSenderId !='system' and messageSenderId !='' and messageSenderId !=?";
			Cursor cursor = db.query("messages", new String[]{"messageDateSent"}, selection, new String[] {mDialogId,String.valueOf(lastSentDate),qbId}, null, null, "messageDateSent desc",String.valueOf(unreadCount));
			while (cursor.moveToNext()) {
				Log.w("时间", "时间：" + cursor.getLong(cursor.getColumnIndex("messageDateSent")));
				Log.w("时间2", "时间2：" + dateSent);
				// Example: N is 2 and the two newest dates are 100 and 90; a message at 95 is
				// unread because 90 <= 95, while a message at 80 is not, since neither 100 nor 90
				// is at or before 80.
				if (cursor.getLong(cursor.getColumnIndex("messageDateSent"))<=dateSent){
					isUnread = true;
					Log.w("isMessageUnRead","true");
					break;
				}
			}
			cursor.close();
			dbHelper.closeDb();
		}
		Log.w("isMessageUnRead","false");
		return isUnread;
	}


	// 通过消息ID查询消息
	private QBChatMessage queryMessageById(String messageId) {
		// Loads a full message by id for isMessageUnRead; returns null when no row matches, and
		// the last row read when several share the id.
		QBChatMessage message = null;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDb();
		String selection = "messageID=?";
		Cursor cursor = db.query("messages", null, selection, new String[]{messageId}, null, null, null,null);
		// Column positions are looked up again for each row, which gives the same values since all
		// rows come from one query.
		while (cursor.moveToNext()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");

			message = new QBChatMessage();
			message.setId(cursor.getString(messageIdIndex));
			message.setDialogId(cursor.getString(dialogIdIndex));
			message.setType(cursor.getInt(typeIndex));
			message.setBody(cursor.getString(contentIndex));
			message.setLocalBody(cursor.getString(contentLocalIndex));
			message.setSenderId(cursor.getString(senderIdIndex));
			String extraStr = cursor.getString(extraIndex);
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(
					ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
			ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
			message.setExtra(extra);
			message.setDateSent(cursor.getLong(dateSentIndex));
			ArrayList<String> listRecipientIds = new ArrayList<String>();
			if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
				listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
			message.setRecipientIds(listRecipientIds);
			ArrayList<String> listReadIds = new ArrayList<String>();
			if (!TextUtils.isEmpty(cursor.getString(readIndex)))
				listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
			message.setReadIds(listReadIds);
			message.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
			message.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
			message.setDownLoad(cursor.getInt(downLoadIndex));
			message.setProgress(cursor.getInt(progressIndex));
		}
		cursor.close();
		dbHelper.closeDb();
		return message;
	}

	//根据循环文件消息token列表，修改isdelete字段，deletetype设为1
	public void deleteFilesByTokens(List<String> tokensList){
		// Each token runs its own full-table scan through deleteFileByToken, opening and closing
		// the database once per token.
		for (String token : tokensList) {
			deleteFileByToken(token);
		}
	}
	//根据文件消息token，将fileDelete字段设为1
	public void deleteFileByToken(String pToken){

		// Marks every file row matching the token as deleted by setting fileDelete; no row is
		// removed from the table.
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
        Cursor cursor = db.query("messages", null, null,null, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int extraIndex = cursor.getColumnIndex("messageExtra");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int deleteIndex = cursor.getColumnIndex("fileDelete");
			do {
				// The extra is parsed for every row read, file or not, before the type test.
				String extraStr = cursor.getString(extraIndex);
				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(
						ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
				ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
				// The type test comes first and && stops early, so the extra's tokens are read
				// only for file rows. In a GROUP dialog the own token is compared; otherwise the
				// own token is compared when the current user sent the file and the friend token
				// when someone else did. Example: in a private dialog a friend's file matches when
				// its fileToken_friend equals the token. Rows whose dialog is not stored locally
				// never match.
				if (cursor.getInt(cursor.getColumnIndex("messageType")) == 4
						&&((QbDialogDbManager.getInstance(context).getDialogById(cursor.getString(dialogIdIndex)) != null) &&
						(QbDialogDbManager.getInstance(context).getDialogById(cursor.getString(dialogIdIndex)).getType().equals(QBDialogType.GROUP)?extra.getFileToken_own()!=null && extra.getFileToken_own().equals(pToken):
								(cursor.getString(senderIdIndex).equals(ChatSession.getCurrentUser().getId())?extra.getFileToken_own()!=null && extra.getFileToken_own().equals(pToken):extra.getFileToken_friend()!=null && extra.getFileToken_friend().equals(pToken))))){
					String messageId = cursor.getString(messageIdIndex);
					ContentValues content = new ContentValues();
					// The flag is set to true; getFileMessagesByKeyWord, getTFileMessagesByType
					// and the other file lists treat only "0" as not deleted.
					content.put("fileDelete", true);
					db.update("messages", content, "messageID = ?", new String[] { messageId });
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
	}

	//根据文件，修改已上传的字节长度
	public void updateFileUploadProgress(String mMsgId, int progress) {

		// Stores progress as given; no range check is made.
		ContentValues values = new ContentValues();
		values.put("fileUploadProgress",progress);
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		db.update("messages", values, "messageID = ?", new String[] { mMsgId });
		dbHelper.closeDb();

	}

	//更新文件消息的下载状态、aboutMe和extra
	public void updateFileDownloadStatus(String messageID,boolean isAbout,int isDown,ChatMessageExtra extra){

		// Updates one file row. A positive isDown is written to fileDownLoad, while 0 or less
		// leaves the stored value; aboutMe is always written, and the extra only when non-null.
		ContentValues values = new ContentValues();
		if (isDown > 0){
			values.put("fileDownLoad",isDown);
		}

		values.put("fileMessageAboutMe",isAbout);
		Log.e("updateFileDown==",String.valueOf(isDown));
		if (extra != null){
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(
					ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
			String extraStr = gson.create().toJson(extra, ChatMessageExtra.class);
			values.put("messageExtra",extraStr);
		}
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		db.update("messages", values, "messageID = ?", new String[] { messageID });
		dbHelper.closeDb();
	}


	//根据文件token，修改下载状态和aboutMe
	public void updateFileDownloadStatusByToken(String token,boolean isAbout,boolean isDown){

		// Uses the same token rule as deleteFileByToken and writes both the download flag and
		// aboutMe on every matching file row; isDown is stored as 1 or 0.
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, null,null, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int extraIndex = cursor.getColumnIndex("messageExtra");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int deleteIndex = cursor.getColumnIndex("fileDelete");
			do {
				String extraStr = cursor.getString(extraIndex);
				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(
						ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
				ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
				if (cursor.getInt(cursor.getColumnIndex("messageType")) == 4
						&&((QbDialogDbManager.getInstance(context).getDialogById(cursor.getString(dialogIdIndex)) != null) &&
						(QbDialogDbManager.getInstance(context).getDialogById(cursor.getString(dialogIdIndex)).getType().equals(QBDialogType.GROUP)?extra.getFileToken_own()!=null && extra.getFileToken_own().equals(token):
								(cursor.getString(senderIdIndex).equals(ChatSession.getCurrentUser().getId())?extra.getFileToken_own()!=null && extra.getFileToken_own().equals(token):extra.getFileToken_friend()!=null && extra.getFileToken_friend().equals(token))))){
					String messageId = cursor.getString(messageIdIndex);
					ContentValues values = new ContentValues();
					values.put("fileDownLoad", isDown);
					values.put("fileMessageAboutMe", isAbout);
					db.update("messages", values, "messageID = ?", new String[] { messageId });
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
	}

	// 根据关键字搜索指定会话中的文件消息（0：文件名或发送人，1：文件名，2：发送人）
	public ArrayList<QBChatMessage> getFileMessagesByKeyWord(String text, int type, String dialogId) {
		// Full-table scan for successfully sent, not deleted file messages in dialogId, matched by
		// type: 0 keeps a row whose file name or sender name contains text, 1 tests only the file
		// name and 2 only the sender name; any other type matches nothing. The tests are
		// case-sensitive, and the list is the reversed scan order.
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int isdeteleIndex = cursor.getColumnIndex("fileDelete");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {

				if (cursor.getString(dialogIdIndex).equals(dialogId)) {
					// The status column is compared as the string form of SUCCESS's code and the
					// delete flag as "0"; the final clause keeps rows only when dialogId is
					// non-empty and equals the row's dialog id.
					if (cursor.getInt(cursor.getColumnIndex("messageType")) == 4&&
							cursor.getString(dsendstatusIndex).equals(String.valueOf(QBMessageState.SUCCESS.getCode())) &&
							cursor.getString(isdeteleIndex).equals("0") &&
							!(TextUtils.isEmpty(dialogId) || !cursor.getString(dialogIdIndex).equals(dialogId))) {
						String extraStr = cursor.getString(extraIndex);
						GsonBuilder gson = new GsonBuilder();
						gson.registerTypeAdapter(
								ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
						ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
						String fileName = extra.getName();
						String sendName = null;
						// The sender name stays null when the sender id is empty, the user is not
						// stored locally, or the full name is empty; such rows can then match only
						// by file name.
						if (!(TextUtils.isEmpty(cursor.getString(senderIdIndex)) ||
								(QbUsersDbManager.getInstance(context).getUserById(cursor.getString(senderIdIndex))) == null ||
								TextUtils.isEmpty(QbUsersDbManager.getInstance(context).getUserById(cursor.getString(senderIdIndex)).getFullName()))) {
							sendName = QbUsersDbManager.getInstance(context).getUserById(cursor.getString(senderIdIndex)).getFullName();
						}
						// Each matching case builds the message the same way, parsing the extra a
						// second time; the id lists and progress are not loaded.
						switch (type) {
							case 0:{
								if ((fileName != null && fileName.contains(text)) || sendName!= null &&
										(sendName.contains(text))) {
									QBChatMessage chatMessage = new QBChatMessage();
									chatMessage.setId(cursor.getString(messageIdIndex));
									chatMessage.setDialogId(cursor.getString(dialogIdIndex));
									chatMessage.setType(cursor.getInt(typeIndex));
									chatMessage.setBody(cursor.getString(contentIndex));
									chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
									chatMessage.setSenderId(cursor.getString(senderIdIndex));
									String extraStr2 = cursor.getString(extraIndex);
									GsonBuilder gson2 = new GsonBuilder();
									gson2.registerTypeAdapter(
											ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
									ChatMessageExtra extra2 = gson2.create().fromJson(extraStr2, ChatMessageExtra.class);
									chatMessage.setExtra(extra2);
									chatMessage.setDateSent(cursor.getLong(dateSentIndex));
									chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
									chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
									chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
									chatMessageArrayList.add(chatMessage);
								}
							}break;
							case 1:{
								if ((fileName != null && fileName.contains(text))) {
									QBChatMessage chatMessage = new QBChatMessage();
									chatMessage.setId(cursor.getString(messageIdIndex));
									chatMessage.setDialogId(cursor.getString(dialogIdIndex));
									chatMessage.setType(cursor.getInt(typeIndex));
									chatMessage.setBody(cursor.getString(contentIndex));
									chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
									chatMessage.setSenderId(cursor.getString(senderIdIndex));
									String extraStr2 = cursor.getString(extraIndex);
									GsonBuilder gson2 = new GsonBuilder();
									gson2.registerTypeAdapter(
											ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
									ChatMessageExtra extra2 = gson2.create().fromJson(extraStr2, ChatMessageExtra.class);
									chatMessage.setExtra(extra2);
									chatMessage.setDateSent(cursor.getLong(dateSentIndex));
									chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
									chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
									chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
									chatMessageArrayList.add(chatMessage);
								}
							}break;
							case 2:{
								if (((sendName != null &&
										(sendName.contains(text))))) {
									QBChatMessage chatMessage = new QBChatMessage();
									chatMessage.setId(cursor.getString(messageIdIndex));
									chatMessage.setDialogId(cursor.getString(dialogIdIndex));
									chatMessage.setType(cursor.getInt(typeIndex));
									chatMessage.setBody(cursor.getString(contentIndex));
									chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
									chatMessage.setSenderId(cursor.getString(senderIdIndex));
									String extraStr2 = cursor.getString(extraIndex);
									GsonBuilder gson2 = new GsonBuilder();
									gson2.registerTypeAdapter(
											ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
									ChatMessageExtra extra2 = gson2.create().fromJson(extraStr2, ChatMessageExtra.class);
									chatMessage.setExtra(extra2);
									chatMessage.setDateSent(cursor.getLong(dateSentIndex));
									chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
									chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
									chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
									chatMessageArrayList.add(chatMessage);
								}
							}break;
						}
					}

				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		// Reversing gives the matches in the opposite of the order SQLite returned them.
		Collections.reverse(chatMessageArrayList);
		return chatMessageArrayList;
	}



	//根据消息id获取消息
	public QBChatMessage getFileMessageByMessageId(String messageId) {
		// Same lookup and result as getMessageByMessageId, with the download value also logged.
		QBChatMessage message = null;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, "messageID = ?", new String[] { messageId }, null, null, null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int recipientIndex = cursor.getColumnIndex("messageRecipientIds");
			int readIndex = cursor.getColumnIndex("messageReadIds");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				if (cursor.getString(messageIdIndex).equals(messageId)) {
					message = new QBChatMessage();
					message.setId(cursor.getString(messageIdIndex));
					message.setDialogId(cursor.getString(dialogIdIndex));
					message.setType(cursor.getInt(typeIndex));
					message.setBody(cursor.getString(contentIndex));
					message.setLocalBody(cursor.getString(contentLocalIndex));
					message.setSenderId(cursor.getString(senderIdIndex));
					String extraStr = cursor.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					message.setExtra(extra);
					message.setDateSent(cursor.getLong(dateSentIndex));
					ArrayList<String> listRecipientIds = new ArrayList<>();
					if (!TextUtils.isEmpty(cursor.getString(recipientIndex)))
						listRecipientIds.addAll(Arrays.asList(cursor.getString(recipientIndex).split(",")));
					message.setRecipientIds(listRecipientIds);
					ArrayList<String> listReadIds = new ArrayList<>();
					if (!TextUtils.isEmpty(cursor.getString(readIndex)))
						listReadIds.addAll(Arrays.asList(cursor.getString(readIndex).split(",")));
					message.setReadIds(listReadIds);
					message.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					message.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
					Log.e("setDownLoad==",String.valueOf(cursor.getInt(downLoadIndex)));
					message.setDownLoad(cursor.getInt(downLoadIndex));
					message.setProgress(cursor.getInt(progressIndex));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return message;
	}

	//根据DialogId获取所有文件消息
	public ArrayList<QBChatMessage> getAllFilesByDialog(String dialogId) {
		// Returns the dialog's file messages that were sent successfully and are not deleted,
		// newest first: the query sorts by send date ascending and the list is then reversed. The
		// aboutMe flag is not used as a filter here.
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, "messageDialogId = ? and messageSendStatus = ? and messageType = ? and fileDelete = ?",
								 new String[]{dialogId, String.valueOf(QBMessageState.SUCCESS.getCode()), "4","0"}, null, null, "messageDateSent");
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int deletetypeIndex = cursor.getColumnIndex("fileDelete");
			do {
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor.getString(messageIdIndex));
					chatMessage.setDialogId(cursor.getString(dialogIdIndex));
					chatMessage.setType(cursor.getInt(typeIndex));
					chatMessage.setBody(cursor.getString(contentIndex));
					chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor.getString(senderIdIndex));
					String extraStr = cursor.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					chatMessage.setExtra(extra);
					chatMessage.setDateSent(cursor.getLong(dateSentIndex));
					chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
					chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
					chatMessageArrayList.add(chatMessage);
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		Collections.reverse(chatMessageArrayList);
		return chatMessageArrayList;
	}

	//获取所有文件消息
	public ArrayList<QBChatMessage> getAllFileMessages() {
		// Same as getAllFilesByDialog but across all dialogs, and only for rows whose
		// fileMessageAboutMe is "1".
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, "messageType = ? and messageSendStatus = ? and fileMessageAboutMe = ? and fileDelete = ?",
								 new String[] {"4",String.valueOf(QBMessageState.SUCCESS.getCode()),"1","0"}, null, null, "messageDateSent",null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int deletetypeIndex = cursor.getColumnIndex("fileDelete");
			do {
				QBChatMessage chatMessage = new QBChatMessage();
				chatMessage.setId(cursor.getString(messageIdIndex));
				chatMessage.setDialogId(cursor.getString(dialogIdIndex));
				chatMessage.setType(cursor.getInt(typeIndex));
				chatMessage.setBody(cursor.getString(contentIndex));
				chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
				chatMessage.setSenderId(cursor.getString(senderIdIndex));
				String extraStr = cursor.getString(extraIndex);
				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(
						ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
				ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
				chatMessage.setExtra(extra);
				chatMessage.setDateSent(cursor.getLong(dateSentIndex));
				chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
				chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
				chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
				chatMessageArrayList.add(chatMessage);
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		Collections.reverse(chatMessageArrayList);
		return chatMessageArrayList;
	}

	//获取最近三天文件消息
	public ArrayList<QBChatMessage> getLatestFileMessages() {
		Log.d("getLatestFileMessages--",String.valueOf(System.currentTimeMillis()));
		// The cutoff is now minus three calendar days in the default time zone, keeping the time
		// of day: called at 10:00 on day 10 it is 10:00 on day 7, so a file sent at 09:59 on day 7
		// is left out.
		Calendar c = Calendar.getInstance();
		Date date = new Date(System.currentTimeMillis());
		c.setTime(date);
		//设置当前时间的前三天
		c.add(Calendar.DAY_OF_MONTH,-3);
		//得到前三天的时间
		Date endDate = c.getTime();
		long sqlDate = endDate.getTime();
		Log.d("getLatestFileMessages2-",String.valueOf(sqlDate));
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		// "messageDateSent - ? > 0" keeps rows sent strictly after the cutoff; the other
		// conditions match getAllFileMessages.
		Cursor cursor = db.query("messages", null, "messageType = ? and messageSendStatus = ? and fileMessageAboutMe = ? and fileDelete = ? and messageDateSent - ? > 0",
								 new String[] {"4",String.valueOf(QBMessageState.SUCCESS.getCode()),"1","0",String.valueOf(sqlDate)}, null, null, "messageDateSent",null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int deletetypeIndex = cursor.getColumnIndex("fileDelete");
			do {
				QBChatMessage chatMessage = new QBChatMessage();
				chatMessage.setId(cursor.getString(messageIdIndex));
				chatMessage.setDialogId(cursor.getString(dialogIdIndex));
				chatMessage.setType(cursor.getInt(typeIndex));
				chatMessage.setBody(cursor.getString(contentIndex));
				chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
				chatMessage.setSenderId(cursor.getString(senderIdIndex));
				Log.e("latestFile---",cursor.getString(senderIdIndex));
				String extraStr = cursor.getString(extraIndex);
				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(
						ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
				ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
				chatMessage.setExtra(extra);
				chatMessage.setDateSent(cursor.getLong(dateSentIndex));
				chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
				chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
				chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
				chatMessageArrayList.add(chatMessage);
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		Collections.reverse(chatMessageArrayList);
		Log.d("getLatestFileMessages2-",String.valueOf(chatMessageArrayList.size()));
		return chatMessageArrayList;
	}

	//根据文件消息token获取文件消息
	public QBChatMessage getFileMessageByToken(String token) {
		// Returns the first file row whose token matches by the same rule as deleteFileByToken, or
		// null. The message holds only id, dialog, type, sender, extra, download flag and
		// progress; body, send date and send state are not set.
		QBChatMessage message = null;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, "messageType = ?",
				new String[] {"4"}, null, null, null,null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int extraIndex = cursor.getColumnIndex("messageExtra");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int progressIndex = cursor.getColumnIndex("fileUploadProgress");
			do {
				String extraStr = cursor.getString(extraIndex);
				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(
						ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
				ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
				// Rows whose dialog is not stored locally are skipped; getDialogById can run twice
				// for each file row.
				if ((QbDialogDbManager.getInstance(context).getDialogById(cursor.getString(dialogIdIndex))!=null) &&
						(QbDialogDbManager.getInstance(context).getDialogById(cursor.getString(dialogIdIndex)).getType().equals(QBDialogType.GROUP)?extra.getFileToken_own()!=null && extra.getFileToken_own().equals(token):
								(cursor.getString(senderIdIndex).equals(ChatSession.getCurrentUser().getId())?extra.getFileToken_own()!=null && extra.getFileToken_own().equals(token):extra.getFileToken_friend()!=null && extra.getFileToken_friend().equals(token)))){
					message = new QBChatMessage();
					message.setId(cursor.getString(messageIdIndex));
					message.setDialogId(cursor.getString(dialogIdIndex));
					message.setType(cursor.getInt(typeIndex));
					message.setSenderId(cursor.getString(senderIdIndex));
					message.setExtra(extra);
					message.setDownLoad(cursor.getInt(downLoadIndex));
					message.setProgress(cursor.getInt(progressIndex));
					cursor.close();
					dbHelper.closeDb();
					return message;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return null;
	}

	//获取指定类型就Dialog文件
	public ArrayList<QBChatMessage> getTFileMessagesByType(int type, String dialogId) {
		// Returns the dialog's successfully sent, not deleted file messages whose extension falls
		// in the requested group, newest first. The group comes from the lower-cased file type:
		// "pdf" gives 1, "JPG" becomes "jpg" and gives 2, "mp4" gives 3, and an empty or unknown
		// type such as "zip" gives 4.
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, "messageType = ? and messageSendStatus = ? ",
								 new String[] {"4",String.valueOf(QBMessageState.SUCCESS.getCode())}, null, null, "messageDateSent",null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int deletetypeIndex = cursor.getColumnIndex("fileDelete");
			do {
				if (cursor.getString(dialogIdIndex).equals(dialogId) && cursor.getInt(cursor.getColumnIndex("messageType")) == 4 &&
						cursor.getString(dsendstatusIndex).equals(String.valueOf(QBMessageState.SUCCESS.getCode())) &&
						cursor.getString(deletetypeIndex).equals("0")) {
					String extraStr = cursor.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					String filetype = "";
					if (!TextUtils.isEmpty(extra.getFileType())){
						filetype = extra.getFileType().toLowerCase();
					}
					int aType = 0;
					if (filetype.equals("txt") || filetype.equals("text") || filetype.equals("doc")
							|| filetype.equals("pdf") || filetype.equals("docx")
							|| filetype.equals("xlsx") || filetype.equals("ppt")
							|| filetype.equals("xls") || filetype.equals("text")
							|| filetype.equals("pptx")) {
						aType = 1;
					} else if (filetype.equals("png")||filetype.equals("jpg")
					) {
						aType = 2;
					} else if (filetype.equals("mp4") || filetype.equals("wmv") || filetype.equals("rmvb")
							) {
						aType = 3;
					}else {
						aType = 4;
					}
					// continue inside a do-while jumps to the moveToNext test, so a skipped row
					// does not end the loop.
					if (aType != type){
						continue;
					}
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor.getString(messageIdIndex));
					chatMessage.setDialogId(cursor.getString(dialogIdIndex));
					chatMessage.setType(cursor.getInt(typeIndex));
					chatMessage.setBody(cursor.getString(contentIndex));
					chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor.getString(senderIdIndex));
					String extraStr2 = cursor.getString(extraIndex);
					GsonBuilder gson2 = new GsonBuilder();
					gson2.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra2 = gson2.create().fromJson(extraStr2, ChatMessageExtra.class);
					chatMessage.setExtra(extra2);
					chatMessage.setDateSent(cursor.getLong(dateSentIndex));
					chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
					chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
					chatMessageArrayList.add(chatMessage);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		Collections.reverse(chatMessageArrayList);
		return chatMessageArrayList;
	}

	//获取所有最新的文件集合
	public ArrayList<List<QBChatMessage>> getLatestFileMessagesByType(int type) {
		// Groups successfully sent, not deleted file messages of all dialogs by extension and then
		// by age. Type 0 keeps every group; otherwise only files whose group equals type. The
		// result always holds seven lists in fixed order: today, yesterday, three days, week,
		// month, last month, last two months, each newest first; empty lists are still added.
		ArrayList<List<QBChatMessage>> chatMessageArrayList = new ArrayList<List<QBChatMessage>>();
		ArrayList<QBChatMessage> todaymessages = new ArrayList<>();
		ArrayList<QBChatMessage> yesterdaymessages = new ArrayList<>();
		ArrayList<QBChatMessage> threedaymessages = new ArrayList<>();
		ArrayList<QBChatMessage> weekmessages = new ArrayList<>();
		ArrayList<QBChatMessage> monthmessages = new ArrayList<>();
		ArrayList<QBChatMessage> lastmonthmessages = new ArrayList<>();
		ArrayList<QBChatMessage> lasttwomonthmessages = new ArrayList<>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("messages", null, "messageType = ? and messageSendStatus = ? ",
								 new String[] {"4",String.valueOf(QBMessageState.SUCCESS.getCode())}, null, null, "messageDateSent",null);
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			int deletetypeIndex = cursor.getColumnIndex("fileDelete");
			do {
				if (cursor.getInt(cursor.getColumnIndex("messageType")) == 4 &&
						cursor.getString(dsendstatusIndex).equals(String.valueOf(QBMessageState.SUCCESS.getCode())) &&
						cursor.getString(deletetypeIndex).equals("0")) {
					String extraStr = cursor.getString(extraIndex);
					GsonBuilder gson = new GsonBuilder();
					gson.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
					// An empty or missing file type stays "", which matches no extension and lands
					// in group 5. Example: "PNG" is lower-cased to "png" and lands in group 3.
					String filetype = "";
					if (!TextUtils.isEmpty(extra.getFileType())){
						filetype = extra.getFileType().toLowerCase();
					}
					// 1：文档，3：图片，2：视频，4：音频，5：其他
					int aType = 0;
					if (filetype.equals("txt") || filetype.equals("text") || filetype.equals("doc")
							|| filetype.equals("pdf") || filetype.equals("docx")
							|| filetype.equals("xlsx") || filetype.equals("ppt")
							|| filetype.equals("xls") || filetype.equals("text")
							|| filetype.equals("pptx") || filetype.equals("rpt")
							|| filetype.equals("wpd")) {
						aType = 1;
					} else if (filetype.equals("png")||filetype.equals("jpg")
							|| filetype.equals("bmp") || filetype.equals("tiff")
							|| filetype.equals("gif") || filetype.equals("pcx")
							|| filetype.equals("tga") || filetype.equals("exif")
							|| filetype.equals("fpx") || filetype.equals("svg")
							|| filetype.equals("psd") || filetype.equals("cdr")
							|| filetype.equals("pcd") || filetype.equals("dxf")
							|| filetype.equals("ufo") || filetype.equals("eps")
							|| filetype.equals("ai") || filetype.equals("raw")
							|| filetype.equals("wmf")) {
						aType = 3;
					} else if (filetype.equals("mp4") || filetype.equals("wmv") || filetype.equals("rmvb")
							|| filetype.equals("avi") || filetype.equals("3gp")) {
						aType = 2;
					}else if (filetype.equals("cda") || filetype.equals("wav") || filetype.equals("mpeg")
							|| filetype.equals("mp3") || filetype.equals(".mid") || filetype.equals("wma")) {
						aType = 4;
					}else{
						aType = 5;
					}
					// With type 0 this test never skips, so every file is bucketed.
					if (type != 0 && aType != type){
						continue;
					}
					QBChatMessage chatMessage = new QBChatMessage();
					chatMessage.setId(cursor.getString(messageIdIndex));
					chatMessage.setDialogId(cursor.getString(dialogIdIndex));
					chatMessage.setType(cursor.getInt(typeIndex));
					chatMessage.setBody(cursor.getString(contentIndex));
					chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
					chatMessage.setSenderId(cursor.getString(senderIdIndex));
					String extraStr2 = cursor.getString(extraIndex);
					GsonBuilder gson2 = new GsonBuilder();
					gson2.registerTypeAdapter(
							ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
					ChatMessageExtra extra2 = gson2.create().fromJson(extraStr2, ChatMessageExtra.class);
					chatMessage.setExtra(extra2);
					chatMessage.setDateSent(cursor.getLong(dateSentIndex));
					chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
					chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
					chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
					// The TimeUtils tests run in this order and the first that holds picks the
					// list; a file that passes none of them is dropped from the result.
					if (TimeUtils.isToday(chatMessage.getDateSent())){
						todaymessages.add(chatMessage);
					} else if(TimeUtils.isYesterday(chatMessage.getDateSent()))
					{
						yesterdaymessages.add(chatMessage);
					}else if(TimeUtils.isThreedaysAgo(chatMessage.getDateSent()))
					{
						threedaymessages.add(chatMessage);
					}else if(TimeUtils.isWeekAgo(chatMessage.getDateSent()))
					{
						weekmessages.add(chatMessage);
					}else if(TimeUtils.isMonthAgo(chatMessage.getDateSent()))
					{
						monthmessages.add(chatMessage);
					}else if(TimeUtils.lastMonth(chatMessage.getDateSent()))
					{
						lastmonthmessages.add(chatMessage);
					}else if(TimeUtils.lastTwoMonth(chatMessage.getDateSent()))
					{
						lasttwomonthmessages.add(chatMessage);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		// The query sorted by send date ascending, so each reversed list reads newest first.
		Collections.reverse(todaymessages);
		Collections.reverse(yesterdaymessages);
		Collections.reverse(threedaymessages);
		Collections.reverse(weekmessages);
		Collections.reverse(monthmessages);
		Collections.reverse(lastmonthmessages);
		Collections.reverse(lasttwomonthmessages);
		chatMessageArrayList.add(todaymessages);
		chatMessageArrayList.add(yesterdaymessages);
		chatMessageArrayList.add(threedaymessages);
		chatMessageArrayList.add(weekmessages);
		chatMessageArrayList.add(monthmessages);
		chatMessageArrayList.add(lastmonthmessages);
		chatMessageArrayList.add(lasttwomonthmessages);

		return chatMessageArrayList;
	}

	//获取最新文件消息分页
	public ArrayList<QBChatMessage> getLatestFileMessagesByPage(String sqlDate, int page) {

		// Returns one page of the user's own successful, not deleted file messages sent strictly
		// before sqlDate, newest first and not reversed. page is the row limit, not a page number.
		ArrayList<QBChatMessage> chatMessageArrayList = new ArrayList<QBChatMessage>();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		// Example: page 20 with the date of the oldest file already shown returns the next 20
		// older files; passing that page's last date gives the page after.
		Cursor cursor = db.query("messages", null, "messageType = ? and messageSendStatus = ? and fileMessageAboutMe = ? and fileDelete = ? and messageDateSent < ?",
								 new String[] {"4",String.valueOf(QBMessageState.SUCCESS.getCode()),"1","0",sqlDate}, null, null, "messageDateSent desc",String.valueOf(page));
		if (cursor.moveToFirst()) {
			int messageIdIndex = cursor.getColumnIndex("messageID");
			int dialogIdIndex = cursor.getColumnIndex("messageDialogId");
			int typeIndex = cursor.getColumnIndex("messageType");
			int contentIndex = cursor.getColumnIndex("messageContent");
			int  extraIndex = cursor.getColumnIndex("messageExtra");
			int contentLocalIndex = cursor.getColumnIndex("messageContentLocal");
			int dateSentIndex = cursor.getColumnIndex("messageDateSent");
			int senderIdIndex = cursor.getColumnIndex("messageSenderId");
			int dsendstatusIndex = cursor.getColumnIndex("messageSendStatus");
			int aboutMeIndex = cursor.getColumnIndex("fileMessageAboutMe");
			int downLoadIndex = cursor.getColumnIndex("fileDownLoad");
			do {
				QBChatMessage chatMessage = new QBChatMessage();
				chatMessage.setId(cursor.getString(messageIdIndex));
				chatMessage.setDialogId(cursor.getString(dialogIdIndex));
				chatMessage.setType(cursor.getInt(typeIndex));
				chatMessage.setBody(cursor.getString(contentIndex));
				chatMessage.setLocalBody(cursor.getString(contentLocalIndex));
				chatMessage.setSenderId(cursor.getString(senderIdIndex));
				Log.e("latestFile---",cursor.getString(senderIdIndex));
				String extraStr = cursor.getString(extraIndex);
				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(
						ChatMessageExtra.class, new  ChatMessageExtraDeserializer());
				ChatMessageExtra extra = gson.create().fromJson(extraStr, ChatMessageExtra.class);
				chatMessage.setExtra(extra);
				chatMessage.setDateSent(cursor.getLong(dateSentIndex));
				chatMessage.setSendState(QBMessageState.parseByCode(cursor.getInt(dsendstatusIndex)));
				chatMessage.setAboutMe(cursor.getString(aboutMeIndex).equals("1"));
				chatMessage.setDownLoad(cursor.getInt(downLoadIndex));
				chatMessageArrayList.add(chatMessage);
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		Log.d("getLatestFileMessages2-",String.valueOf(chatMessageArrayList.size()));
		return chatMessageArrayList;
	}


}
