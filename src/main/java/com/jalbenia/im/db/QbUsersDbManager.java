/*
 * Keeps a local SQLite table named "users" in step with QBUser objects. Read methods either scan
 * the whole table or look up rows by id or phone, and copy the columns into QBUser fields. Write
 * methods turn a QBUser into ContentValues and insert or update the row keyed by userID. One
 * instance is handed out by getInstance, and it holds only a Context. Each method that opens the
 * database gets the DbHelper singleton and calls closeDb before returning, so no connection is
 * kept between calls. Friend, keyword and current-user filtering runs in Java over a full-table
 * cursor, while the id, phone and search lookups pass their conditions to SQLite.
 */
package com.jalbenia.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.helper.StringifyArrayList;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class QbUsersDbManager {

	private Context context;
	/**
	 * Shared instance, set once by getInstance and never replaced or cleared.
	 */
	private static QbUsersDbManager instance;

	private QbUsersDbManager(Context context) {
		this.context = context;
	}

	/**
	 * Creates the instance on the first call only. The Context passed on that call is kept, and
	 * Contexts passed on later calls are ignored.
	 */
	public static QbUsersDbManager getInstance(Context context) {
		if (instance == null) {
			instance = new QbUsersDbManager(context);
		}
		return instance;
	}

	private static String logTag = QbUsersDbManager.class.getSimpleName();

	/**
	 * Returns every stored user except the signed-in one, built with all profile fields. Rows are
	 * read from an unfiltered cursor in table order, and each kept row becomes a new QBUser.
	 */
	public ArrayList<QBUser> getAllUsers() {
		ArrayList<QBUser> contactsList = new ArrayList<QBUser>();
		// Ids already added to the result, used to drop later rows that repeat a userID. The first
		// row for an id wins.
		ArrayList<String> contactsIds = new ArrayList<String>();

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		Cursor cursor = db.query("users", null, null, null,
				null, null, null);

		if (cursor.moveToFirst()) {
			// Column indexes are looked up once per cursor and reused for every row, so each
			// lookup is done by column name rather than position.
			int itemIdColumndIndex = cursor.getColumnIndex("userID");
			int itemLoginColumndIndex = cursor
					.getColumnIndex("userLogin");
			int itemUserPassIndex = cursor.getColumnIndex("userPass");
			int itemUserMemoIndex = cursor.getColumnIndex("userMemo");
			int itemFullNameColumndIndex = cursor
					.getColumnIndex("userFullName");
			int itemFullNamePinYinColumndIndex = cursor
					.getColumnIndex("userFullNamePinyin");
			int itemUserTagColumndIndex = cursor
					.getColumnIndex("userTag");
			int itemAreaColumndIndex = cursor.getColumnIndex("userArea");
			int itemAvatarColumndIndex = cursor
					.getColumnIndex("userAvatar");
			int itemEmailColumndIndex = cursor
					.getColumnIndex("userEmail");
			int itemPhoneColumndIndex = cursor
					.getColumnIndex("userPhone");
			int itemSexColumndIndex = cursor.getColumnIndex("userSex");
			int itemAboutColumndIndex = cursor
					.getColumnIndex("userSignature");
			int itemUserTypeColumndIndex = cursor
					.getColumnIndex("userType");

			// After the current-user test, a row is kept only if its full name is non-empty and
			// its id has not been seen yet. A row with a null or empty userFullName is skipped
			// whatever its type.
			do {
				// skip the current user
				if (cursor.getString(itemIdColumndIndex).equals(
						IMManager.getCurrentUserSp().getId())) {

				} else if (!TextUtils.isEmpty(cursor
						.getString(itemFullNameColumndIndex))
						&& !contactsIds.contains(cursor
								.getString(itemIdColumndIndex))) {

					QBUser chatUser = new QBUser();
					chatUser.setMemo(cursor.getString(itemUserMemoIndex));
					chatUser.setFullName(cursor
							.getString(itemFullNameColumndIndex));
					chatUser.setFullNamePinyin(cursor
							.getString(itemFullNamePinYinColumndIndex));
					chatUser.setLogin(cursor.getString(itemLoginColumndIndex));
					chatUser.setId(cursor.getString(itemIdColumndIndex));
					chatUser.setPassword(cursor.getString(itemUserPassIndex));
					chatUser.setRegion(cursor.getString(itemAreaColumndIndex));
					chatUser.setAvatar(cursor.getString(itemAvatarColumndIndex));
					chatUser.setEmail(cursor.getString(itemEmailColumndIndex));
					chatUser.setPhone(cursor.getString(itemPhoneColumndIndex));
					chatUser.setGender(cursor.getString(itemSexColumndIndex));
					chatUser.setAbout(cursor.getString(itemAboutColumndIndex));
					// The type column holds an integer code, and QBUserType.parseByCode turns it
					// back into the enum value that saveUser and coverUser store.
					chatUser.setType(QBUserType.parseByCode(cursor
							.getInt(itemUserTypeColumndIndex)));
					// The whole stored tag string goes in as one list entry. getUserById and
					// getFriendsByNameOrPhone split the same column on commas instead.
					StringifyArrayList<String> tags = new StringifyArrayList<String>();
					tags.add(cursor.getString(itemUserTagColumndIndex));
					chatUser.setTags(tags);

					contactsIds.add(chatUser.getId());
					contactsList.add(chatUser);
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		// Reports how many users were returned, logged at error level.
		Log.e(logTag, "getAllUsers.size----" + contactsList.size());
		return contactsList;
	}

	/**
	 * Returns only rows whose userType equals the FRIEND code. Unlike getAllUsers, it does not
	 * skip the current user or rows without a full name.
	 */
	public ArrayList<QBUser> getAllFriends() {
		ArrayList<QBUser> contactsList = new ArrayList<QBUser>();
		ArrayList<String> contactsIds = new ArrayList<String>();

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		Cursor cursor = db.query("users", null, null, null,
				null, null, null);

		if (cursor.moveToFirst()) {
			int itemIdColumndIndex = cursor.getColumnIndex("userID");
			int itemLoginColumndIndex = cursor
					.getColumnIndex("userLogin");
			int itemUserPassIndex = cursor.getColumnIndex("userPass");
			int itemUserMemoIndex = cursor.getColumnIndex("userMemo");
			int itemFullNameColumndIndex = cursor
					.getColumnIndex("userFullName");
			int itemFullNamePinYinColumndIndex = cursor
					.getColumnIndex("userFullNamePinyin");
			int itemUserTagColumndIndex = cursor
					.getColumnIndex("userTag");
			int itemAreaColumndIndex = cursor.getColumnIndex("userArea");
			int itemAvatarColumndIndex = cursor
					.getColumnIndex("userAvatar");
			int itemEmailColumndIndex = cursor
					.getColumnIndex("userEmail");
			int itemPhoneColumndIndex = cursor
					.getColumnIndex("userPhone");
			int itemSexColumndIndex = cursor.getColumnIndex("userSex");
			int itemAboutColumndIndex = cursor
					.getColumnIndex("userSignature");
			int itemUserTypeColumndIndex = cursor
					.getColumnIndex("userType");

			do {
				// The friend test runs first, and then the id must not be in contactsIds. That
				// list is created just above and is never null, so the null check always falls
				// through to contains.
				if (cursor.getInt(itemUserTypeColumndIndex) == QBUserType.FRIEND
						.getCode()
						&& (contactsIds == null || !contactsIds
								.contains(cursor.getString(itemIdColumndIndex)))) {
					// The id is recorded before the QBUser is built, so a later row with the same
					// userID fails the test above.
					contactsIds.add(cursor.getString(itemIdColumndIndex));
					QBUser chatUser = new QBUser();
					chatUser.setMemo(cursor.getString(itemUserMemoIndex));
					chatUser.setFullName(cursor
							.getString(itemFullNameColumndIndex));
					chatUser.setFullNamePinyin(cursor
							.getString(itemFullNamePinYinColumndIndex));
					chatUser.setLogin(cursor.getString(itemLoginColumndIndex));
					chatUser.setId(cursor.getString(itemIdColumndIndex));
					chatUser.setPassword(cursor.getString(itemUserPassIndex));
					chatUser.setRegion(cursor.getString(itemAreaColumndIndex));
					chatUser.setAvatar(cursor.getString(itemAvatarColumndIndex));
					chatUser.setEmail(cursor.getString(itemEmailColumndIndex));
					chatUser.setPhone(cursor.getString(itemPhoneColumndIndex));
					chatUser.setGender(cursor.getString(itemSexColumndIndex));
					chatUser.setAbout(cursor.getString(itemAboutColumndIndex));

					chatUser.setType(QBUserType.parseByCode(cursor
							.getInt(itemUserTypeColumndIndex)));

					StringifyArrayList<String> tags = new StringifyArrayList<String>();
					tags.add(cursor.getString(itemUserTagColumndIndex));
					chatUser.setTags(tags);

					contactsList.add(chatUser);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return contactsList;
	}

	/**
	 * Returns friends whose full name, stored pinyin or phone contains the keyword. Matching is a
	 * case-sensitive substring test, and duplicate ids are not removed.
	 */
	public ArrayList<QBUser> getFriendsByNameOrPhone(String keyword) {
		ArrayList<QBUser> contactsList = new ArrayList<QBUser>();

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		Cursor cursor = db.query("users", null, null, null,
				null, null, null);

		if (cursor.moveToFirst()) {
			int itemIdColumndIndex = cursor.getColumnIndex("userID");
			int itemLoginColumndIndex = cursor
					.getColumnIndex("userLogin");
			int itemUserPassIndex = cursor.getColumnIndex("userPass");
			int itemUserMemoIndex = cursor.getColumnIndex("userMemo");
			int itemFullNameColumndIndex = cursor
					.getColumnIndex("userFullName");
			int itemFullNamePinYinColumndIndex = cursor
					.getColumnIndex("userFullNamePinyin");
			int itemUserTagColumndIndex = cursor
					.getColumnIndex("userTag");
			int itemAreaColumndIndex = cursor.getColumnIndex("userArea");
			int itemAvatarColumndIndex = cursor
					.getColumnIndex("userAvatar");
			int itemEmailColumndIndex = cursor
					.getColumnIndex("userEmail");
			int itemPhoneColumndIndex = cursor
					.getColumnIndex("userPhone");
			int itemSexColumndIndex = cursor.getColumnIndex("userSex");
			int itemAboutColumndIndex = cursor
					.getColumnIndex("userSignature");
			int itemUserTypeColumndIndex = cursor
					.getColumnIndex("userType");

			do {
				// A row must be a friend and match at least one of the three columns, each checked
				// for null first. For example, keyword "138" selects a friend whose phone is
				// "13800001111" even if neither name contains it.
				if (cursor.getInt(itemUserTypeColumndIndex) == QBUserType.FRIEND
						.getCode()
						&& ((cursor.getString(itemFullNameColumndIndex) != null && cursor
								.getString(itemFullNameColumndIndex).contains(
										keyword))
								|| (cursor
										.getString(itemFullNamePinYinColumndIndex) != null && cursor
										.getString(itemFullNamePinYinColumndIndex)
										.contains(keyword)) || (cursor
								.getString(itemPhoneColumndIndex) != null && cursor
								.getString(itemPhoneColumndIndex).contains(
										keyword)))) {
					QBUser chatUser = new QBUser();
					chatUser.setMemo(cursor.getString(itemUserMemoIndex));
					chatUser.setFullName(cursor
							.getString(itemFullNameColumndIndex));
					chatUser.setFullNamePinyin(cursor
							.getString(itemFullNamePinYinColumndIndex));
					chatUser.setLogin(cursor.getString(itemLoginColumndIndex));
					chatUser.setId(cursor.getString(itemIdColumndIndex));
					chatUser.setPassword(cursor.getString(itemUserPassIndex));
					chatUser.setRegion(cursor.getString(itemAreaColumndIndex));
					chatUser.setAvatar(cursor.getString(itemAvatarColumndIndex));
					chatUser.setEmail(cursor.getString(itemEmailColumndIndex));
					chatUser.setPhone(cursor.getString(itemPhoneColumndIndex));
					chatUser.setGender(cursor.getString(itemSexColumndIndex));
					chatUser.setAbout(cursor.getString(itemAboutColumndIndex));
					chatUser.setType(QBUserType.parseByCode(cursor
							.getInt(itemUserTypeColumndIndex)));
					StringifyArrayList<String> tags = new StringifyArrayList<String>();
					// Splits the stored tag string on commas and passes the pieces to the tag
					// list. For example, "a,b" yields the pieces "a" and "b".
					tags.add(cursor.getString(itemUserTagColumndIndex).split(
							","));
					chatUser.setTags(tags);

					contactsList.add(chatUser);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return contactsList;
	}

	/**
	 * Builds lightweight QBUsers with only id, memo, names, avatar and type, for friend search
	 * through a read-only database handle.
	 */
	public ArrayList<QBUser> getFriendsByKeyword(String keyword) {
		ArrayList<QBUser> contactsList = new ArrayList<QBUser>();

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDb();
		Cursor cursor = db.query("users", null, null, null,
				null, null, null);

		if (cursor.moveToFirst()) {
			int itemIdColumndIndex = cursor.getColumnIndex("userID");
			int itemUserMemoIndex = cursor.getColumnIndex("userMemo");
			int itemFullNameColumndIndex = cursor
					.getColumnIndex("userFullName");
			int itemFullNamePinYinColumndIndex = cursor
					.getColumnIndex("userFullNamePinyin");
			int itemAvatarColumndIndex = cursor
					.getColumnIndex("userAvatar");
			int itemUserTypeColumndIndex = cursor
					.getColumnIndex("userType");

			do {

				// Records whether the memo contains the keyword. An empty or null memo leaves the
				// flag false without calling contains.
				boolean isToday = false;
				if (!TextUtils.isEmpty(cursor.getString(itemUserMemoIndex))) {
					isToday = cursor.getString(itemUserMemoIndex).contains(
							keyword);
				}
				// A row is kept if it is a friend whose full name contains the keyword, or whose
				// lowercased pinyin contains it. It is also kept if the memo flag is set, and that
				// path ignores the user type. The keyword itself is not lowercased. For example,
				// stored pinyin "ZhangSan" becomes "zhangsan", so it matches "zh" but not "Zh".
				if ((cursor.getInt(itemUserTypeColumndIndex) == QBUserType.FRIEND
						.getCode() && ((cursor.getString(itemFullNameColumndIndex) != null && cursor
						.getString(itemFullNameColumndIndex).contains(keyword)) || (cursor
						.getString(itemFullNamePinYinColumndIndex) != null && cursor
						.getString(itemFullNamePinYinColumndIndex).toLowerCase()
						.contains(keyword))))
						|| isToday) {
					QBUser chatUser = new QBUser();
					chatUser.setMemo(cursor.getString(itemUserMemoIndex));
					chatUser.setFullName(cursor
							.getString(itemFullNameColumndIndex));
					chatUser.setFullNamePinyin(cursor
							.getString(itemFullNamePinYinColumndIndex));
					chatUser.setId(cursor.getString(itemIdColumndIndex));
					chatUser.setAvatar(cursor.getString(itemAvatarColumndIndex));
					chatUser.setType(QBUserType.parseByCode(cursor
							.getInt(itemUserTypeColumndIndex)));
					contactsList.add(chatUser);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		return contactsList;
	}

	/**
	 * Case-insensitive search over full name and pinyin across all users, with no type filter and
	 * no skip of the current user.
	 */
	public ArrayList<QBUser> getUsersByKeyword(String keyword) {
		ArrayList<QBUser> contactsList = new ArrayList<QBUser>();

		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("users", null, null, null,
				null, null, null);
		// The keyword is lowercased once here, and both columns are lowercased per row below. For
		// example, "LI" matches a full name "Lisa".
		String keywordToLower = keyword.toLowerCase();

		if (cursor.moveToFirst()) {
			int itemIdColumndIndex = cursor.getColumnIndex("userID");
			int itemUserMemoIndex = cursor.getColumnIndex("userMemo");
			int itemFullNameColumndIndex = cursor
					.getColumnIndex("userFullName");
			int itemFullNamePinYinColumndIndex = cursor
					.getColumnIndex("userFullNamePinyin");
			int itemAvatarColumndIndex = cursor
					.getColumnIndex("userAvatar");

			do {

				if ((cursor.getString(itemFullNameColumndIndex) != null && cursor
						.getString(itemFullNameColumndIndex).toLowerCase()
						.contains(keywordToLower))
						|| (cursor.getString(itemFullNamePinYinColumndIndex) != null && cursor
								.getString(itemFullNamePinYinColumndIndex)
								.toLowerCase().contains(keywordToLower))) {
					QBUser chatUser = new QBUser();
					chatUser.setMemo(cursor.getString(itemUserMemoIndex));
					chatUser.setFullName(cursor
							.getString(itemFullNameColumndIndex));
					chatUser.setFullNamePinyin(cursor
							.getString(itemFullNamePinYinColumndIndex));
					chatUser.setId(cursor.getString(itemIdColumndIndex));
					chatUser.setAvatar(cursor.getString(itemAvatarColumndIndex));
					contactsList.add(chatUser);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.closeDb();
		// Copies the results through a LinkedHashSet and back, which drops entries that QBUser's
		// equals and hashCode treat as equal while keeping first-seen order.
		LinkedHashSet<QBUser> set = new LinkedHashSet<QBUser>(
				contactsList.size());
		set.addAll(contactsList);
		contactsList.clear();
		contactsList.addAll(set);
		return contactsList;
	}

	/**
	 * Reads the userGesture column for one user. It returns 0 for an empty id, for an id with no
	 * row, or for a NULL column value.
	 */
	public int getIsHasGestureById(String Id) {
		if (TextUtils.isEmpty(Id)) {
			return 0;
		}
		int isHasGesture = 0;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		// The lookup is wrapped in a transaction whose begin and end failures are only printed.
		// Nothing is written inside it, and endTransaction without a success mark changes no data.
		try {
			db.beginTransaction();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		Cursor cursor = db.query("users", null, "userID = ?",
				new String[] { Id }, null, null, null);
		if (cursor.moveToFirst()) {
			int userGestureColumndIndex = cursor
					.getColumnIndex("userGesture");
			// getString is used first as a NULL test, because getInt would return 0 for NULL
			// anyway but the check keeps that case explicit.
			if (cursor.getString(userGestureColumndIndex) != null)
				isHasGesture = cursor.getInt(userGestureColumndIndex);
		}
		cursor.close();

		try {
			db.endTransaction();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		dbHelper.closeDb();

		return isHasGesture;
	}

	/**
	 * Loads the full profile of one user by id. It returns null both for an empty id and for an id
	 * with no row.
	 */
	public QBUser getUserById(String id) {
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		QBUser chatUser = null;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		try {
			db.beginTransaction();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		Cursor cursor = db.query("users", null,
				"userID = ?", new String[] { id }, null, null,
				null);
		// Only the first row returned for the id is used.
		if (cursor.moveToFirst()) {
			int itemIdColumndIndex = cursor.getColumnIndex("userID");
			int itemLoginColumndIndex = cursor
					.getColumnIndex("userLogin");
			int itemUserPassIndex = cursor.getColumnIndex("userPass");
			int itemUserMemoIndex = cursor.getColumnIndex("userMemo");
			int itemFullNameColumndIndex = cursor
					.getColumnIndex("userFullName");
			int itemFullNamePinYinColumndIndex = cursor
					.getColumnIndex("userFullNamePinyin");
			int itemUserTagColumndIndex = cursor
					.getColumnIndex("userTag");
			int itemAreaColumndIndex = cursor.getColumnIndex("userArea");
			int itemAvatarColumndIndex = cursor
					.getColumnIndex("userAvatar");
			int itemEmailColumndIndex = cursor
					.getColumnIndex("userEmail");
			int itemPhoneColumndIndex = cursor
					.getColumnIndex("userPhone");
			int itemSexColumndIndex = cursor.getColumnIndex("userSex");
			int itemAboutColumndIndex = cursor
					.getColumnIndex("userSignature");
			int itemUserTypeColumndIndex = cursor
					.getColumnIndex("userType");

			chatUser = new QBUser();
			chatUser.setMemo(cursor.getString(itemUserMemoIndex));
			chatUser.setFullName(cursor.getString(itemFullNameColumndIndex));
			chatUser.setFullNamePinyin(cursor
					.getString(itemFullNamePinYinColumndIndex));
			chatUser.setLogin(cursor.getString(itemLoginColumndIndex));
			chatUser.setId(cursor.getString(itemIdColumndIndex));
			chatUser.setPassword(cursor.getString(itemUserPassIndex));
			chatUser.setRegion(cursor.getString(itemAreaColumndIndex));
			chatUser.setAvatar(cursor.getString(itemAvatarColumndIndex));
			chatUser.setEmail(cursor.getString(itemEmailColumndIndex));
			chatUser.setPhone(cursor.getString(itemPhoneColumndIndex));
			chatUser.setGender(cursor.getString(itemSexColumndIndex));
			chatUser.setAbout(cursor.getString(itemAboutColumndIndex));
			chatUser.setType(QBUserType.parseByCode(cursor
					.getInt(itemUserTypeColumndIndex)));
			StringifyArrayList<String> tags = new StringifyArrayList<String>();
			// The tag column is split on commas before being added. This assumes the column holds
			// a string, as saveUser writes it via getItemsAsString.
			tags.add(cursor.getString(itemUserTagColumndIndex).split(","));
			chatUser.setTags(tags);

		}
		cursor.close();

		try {
			db.endTransaction();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		dbHelper.closeDb();

		return chatUser;
	}

	/**
	 * Looks up a user by exact phone match. An empty phone returns a fresh empty QBUser, while a
	 * phone with no row returns null, so callers get different results for the two cases.
	 */
	public QBUser getUserByPhone(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return new QBUser();
		}
		QBUser chatUser = null;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		try {
			db.beginTransaction();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		// If several rows share the phone, only the first one returned by SQLite is used.
		Cursor cursor = db.query("users", null,
				"userPhone = ?", new String[] { phone }, null,
				null, null);
		if (cursor.moveToFirst()) {
			int itemIdColumndIndex = cursor.getColumnIndex("userID");
			int itemLoginColumndIndex = cursor
					.getColumnIndex("userLogin");
			int itemUserPassIndex = cursor.getColumnIndex("userPass");
			int itemUserMemoIndex = cursor.getColumnIndex("userMemo");
			int itemFullNameColumndIndex = cursor
					.getColumnIndex("userFullName");
			int itemFullNamePinYinColumndIndex = cursor
					.getColumnIndex("userFullNamePinyin");
			int itemUserTagColumndIndex = cursor
					.getColumnIndex("userTag");
			int itemAreaColumndIndex = cursor.getColumnIndex("userArea");
			int itemAvatarColumndIndex = cursor
					.getColumnIndex("userAvatar");
			int itemEmailColumndIndex = cursor
					.getColumnIndex("userEmail");
			int itemPhoneColumndIndex = cursor
					.getColumnIndex("userPhone");
			int itemSexColumndIndex = cursor.getColumnIndex("userSex");
			int itemAboutColumndIndex = cursor
					.getColumnIndex("userSignature");
			int itemUserTypeColumndIndex = cursor
					.getColumnIndex("userType");

			chatUser = new QBUser();
			chatUser.setMemo(cursor.getString(itemUserMemoIndex));
			chatUser.setFullName(cursor.getString(itemFullNameColumndIndex));
			chatUser.setFullNamePinyin(cursor
					.getString(itemFullNamePinYinColumndIndex));
			chatUser.setLogin(cursor.getString(itemLoginColumndIndex));
			chatUser.setId(cursor.getString(itemIdColumndIndex));
			chatUser.setPassword(cursor.getString(itemUserPassIndex));
			chatUser.setRegion(cursor.getString(itemAreaColumndIndex));
			chatUser.setAvatar(cursor.getString(itemAvatarColumndIndex));
			chatUser.setEmail(cursor.getString(itemEmailColumndIndex));
			chatUser.setPhone(cursor.getString(itemPhoneColumndIndex));
			chatUser.setGender(cursor.getString(itemSexColumndIndex));
			chatUser.setAbout(cursor.getString(itemAboutColumndIndex));
			chatUser.setType(QBUserType.parseByCode(cursor
					.getInt(itemUserTypeColumndIndex)));
			StringifyArrayList<String> tags = new StringifyArrayList<String>();
			tags.add(cursor.getString(itemUserTagColumndIndex).split(","));
			chatUser.setTags(tags);

		}
		cursor.close();

		try {
			db.endTransaction();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		dbHelper.closeDb();

		return chatUser;
	}

	/**
	 * Fetches only userID, userMemo, userFullName and userFullNamePinyin through a readable
	 * handle. An empty id returns an empty QBUser, and an unknown id returns null.
	 */
	public QBUser getUserById1(String id) {
		if (TextUtils.isEmpty(id)) {
			return new QBUser();
		}
		QBUser chatUser = null;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDb();

		Cursor cursor = db.query("users", new String[] {
				"userID", "userMemo", "userFullName", "userFullNamePinyin" },
				"userID = ?", new String[] { id }, null, null,
				null);
		if (cursor.moveToFirst()) {
			int itemIdColumndIndex = cursor.getColumnIndex("userID");
			int itemUserMemoIndex = cursor.getColumnIndex("userMemo");
			int itemFullNameColumndIndex = cursor
					.getColumnIndex("userFullName");
			int itemFullNamePinYinColumndIndex = cursor
					.getColumnIndex("userFullNamePinyin");

			chatUser = new QBUser();
			chatUser.setMemo(cursor.getString(itemUserMemoIndex));
			chatUser.setFullName(cursor.getString(itemFullNameColumndIndex));
			chatUser.setFullNamePinyin(cursor
					.getString(itemFullNamePinYinColumndIndex));
			chatUser.setId(cursor.getString(itemIdColumndIndex));

		}
		cursor.close();
		dbHelper.closeDb();

		return chatUser;
	}

	/**
	 * Reads columns by fixed position (1, 4, 6, 7) rather than by name, so the result depends on
	 * the column order of the users table created by DbHelper. The id is bound as given, with no
	 * empty check.
	 */
	public QBUser getUserInfoById(String id) {

		QBUser qbUser = null;
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		Cursor cursor = db.query("users", null,
				"userID = ?", new String[] { id }, null, null,
				null);

		if (cursor.moveToFirst()) {
			qbUser = new QBUser();
			// Position 6 goes to memo, 4 to full name, 1 to id and 7 to avatar. Reordering the
			// table's columns would shift these values.
			qbUser.setMemo(cursor.getString(6));
			qbUser.setFullName(cursor.getString(4));
			qbUser.setId(cursor.getString(1));
			qbUser.setAvatar(cursor.getString(7));

		}
		cursor.close();
		dbHelper.closeDb();

		return qbUser;
	}

	/**
	 * With rewrite set, every row is deleted first, and then each contact is inserted through
	 * saveUser. Without rewrite, users already stored keep their old data, because saveUser skips
	 * existing ids. Each contact opens and closes the database separately.
	 */
	public void saveAllUsers(ArrayList<QBUser> contacts, boolean rewrite) {

		if (rewrite) {
			clearDB();
		}

		for (QBUser item : contacts) {
			saveUser(item);
		}
		Log.d(logTag, "saveAllUsers");
	}

	/**
	 * Insert-only save. A null user is ignored, and getType() and getTags() are dereferenced, so
	 * both must be non-null. userGesture is not part of the values.
	 */
	public void saveUser(QBUser qbUser) {
		if (qbUser == null) {
			return;
		}
		ContentValues values = new ContentValues();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		values.put("userMemo", qbUser.getMemo());
		values.put("userFullName", qbUser.getFullName());
		values.put("userFullNamePinyin",
				qbUser.getFullNamePinyin());
		values.put("userLogin", qbUser.getLogin());
		values.put("userID", qbUser.getId());
		values.put("userPass", qbUser.getPassword());
		values.put("userArea", qbUser.getRegion());
		values.put("userAvatar", qbUser.getAvatar());
		values.put("userPhone", qbUser.getPhone());
		values.put("userSex", qbUser.getGender());
		values.put("userSignature", qbUser.getAbout());
		values.put("userEmail", qbUser.getEmail());
		// The type code is stored as its string form, and readers use cursor.getInt on this
		// column.
		values.put("userType", String.valueOf(qbUser.getType()
				.getCode()));
		values.put("userTag", qbUser.getTags().getItemsAsString());
		values.put("userIMS", qbUser.getIsIMS());
		// existing users are left untouched
		Cursor cursor = db.rawQuery(
				"select * from users where userID = ?",
				new String[] { String.valueOf(qbUser.getId()) });
		// This branch closes the cursor and database itself, because it returns before the shared
		// cleanup at the end.
		if (cursor.moveToFirst()) {
			cursor.close();
			dbHelper.closeDb();
			return;

		} else {

			db.insert("users", null, values);
		}

		cursor.close();
		dbHelper.closeDb();
	}

	/**
	 * Full upsert: it overwrites every listed column, including userType, userGesture and userIMS,
	 * when a row with the id exists, and otherwise inserts. The user must be non-null.
	 */
	public void coverUser(QBUser qbUser) {
		ContentValues values = new ContentValues();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		values.put("userMemo", qbUser.getMemo());
		values.put("userFullName", qbUser.getFullName());
		values.put("userFullNamePinyin",
				qbUser.getFullNamePinyin());
		values.put("userLogin", qbUser.getLogin());
		values.put("userID", qbUser.getId());
		values.put("userPass", qbUser.getPassword());
		values.put("userArea", qbUser.getRegion());
		values.put("userAvatar", qbUser.getAvatar());
		values.put("userPhone", qbUser.getPhone());
		values.put("userSex", qbUser.getGender());
		values.put("userSignature", qbUser.getAbout());
		values.put("userEmail", qbUser.getEmail());
		values.put("userType", String.valueOf(qbUser.getType()
				.getCode()));
		values.put("userTag", qbUser.getTags().getItemsAsString());
		// The gesture value from isHasGesture is stored as an Integer, and getIsHasGestureById
		// reads it back with getInt.
		values.put("userGesture", Integer.valueOf(qbUser.isHasGesture()));
		values.put("userIMS", qbUser.getIsIMS());

		// 判断该记录是否存在，存在就update，不存在 就insert
		Cursor cursor = db.rawQuery(
				"select * from users where userID = ?",
				new String[] { String.valueOf(qbUser.getId()) });
		// The existence probe reuses the same userID binding as the update. The update's where
		// clause uses the raw getId while the probe uses String.valueOf of it, and for a non-null
		// id the two are identical.
		if (cursor.moveToFirst()) {
			db.update("users", values, "userID = ?",
					new String[] { qbUser.getId() });
			cursor.close();
			dbHelper.closeDb();
			return;

		} else {

			db.insert("users", null, values);
		}

		cursor.close();
		dbHelper.closeDb();
	}

	/**
	 * Upsert that leaves userGesture and userIMS out of the values, so an update leaves those two
	 * columns as they were. New rows take userType from the given user.
	 */
	public void updateUser(QBUser qbUser) {
		ContentValues values = new ContentValues();
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		values.put("userMemo", qbUser.getMemo());
		values.put("userFullName", qbUser.getFullName());
		values.put("userFullNamePinyin",
				qbUser.getFullNamePinyin());
		values.put("userLogin", qbUser.getLogin());
		values.put("userID", qbUser.getId());
		values.put("userPass", qbUser.getPassword());
		values.put("userArea", qbUser.getRegion());
		values.put("userAvatar", qbUser.getAvatar());
		values.put("userPhone", qbUser.getPhone());
		values.put("userSex", qbUser.getGender());
		values.put("userSignature", qbUser.getAbout());
		values.put("userEmail", qbUser.getEmail());
		values.put("userType", String.valueOf(qbUser.getType()
				.getCode()));
		values.put("userTag", qbUser.getTags().getItemsAsString());

		// 判断该记录是否存在，存在就update，不存在 就insert
		Cursor cursor = db.rawQuery(
				"select * from users where userID = ?",
				new String[] { String.valueOf(qbUser.getId()) });
		if (cursor.moveToFirst()) {
			// keep the stored user type
			values.put("userType", String.valueOf(cursor.getInt(cursor
					.getColumnIndex("userType"))));
			db.update("users", values, "userID = ?",
					new String[] { qbUser.getId() });
			cursor.close();
			dbHelper.closeDb();
			return;
		} else {
			db.insert("users", null, values);
		}
		cursor.close();
		dbHelper.closeDb();
	}

	/**
	 * Changes only userMemo for the given id. If no row has that id, nothing is updated and
	 * nothing is inserted. The id and memo are written to the warning log.
	 */
	public void updateUserMemo(String contactId, String memo) {
		Log.w("userId", "userId==" + contactId + "memo==" + memo);
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();

		ContentValues values = new ContentValues();
		values.put("userMemo", memo);
		db.update("users", values, "userID = ?",
				new String[] { contactId });
		dbHelper.closeDb();
	}

	/**
	 * Returns "" when no row matches. A row whose memo column is NULL yields null from getString.
	 */
	public String getUserMemo(String contactId) {

		String memo = "";
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		Cursor cursor = db.query("users",
				new String[] { "userMemo" }, "userID = ?",
				new String[] { contactId }, null, null, null);
		// From the cursor's start position, moveToNext lands on the first row, the same as
		// moveToFirst would here.
		if (cursor.moveToNext()) {
			memo = cursor.getString(cursor
					.getColumnIndex("userMemo"));
		}
		cursor.close();
		dbHelper.closeDb();
		return memo;
	}

	/**
	 * Sets userType for one id. The code is joined into the SQL text as a number, and the id is
	 * bound as a parameter. An unknown id changes nothing.
	 */
	public void updateUserStatus(String contactId, QBUserType mStatus) {
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		String sql = "update users set userType = " + mStatus.getCode()
				+ " where userID = ?";
		db.execSQL(sql, new Object[] { contactId });
		dbHelper.closeDb();
	}

	/**
	 * Deletes every row of users. The nicknames table joined in getSearchResult is not touched.
	 */
	public void clearDB() {
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDb();
		db.delete("users", null, null);
		dbHelper.closeDb();
	}

	/**
	 * Keeps the input order and skips ids that getUserById maps to null, such as empty or unknown
	 * ids. Each kept id runs getUserById twice, once for the test and once for the value added, so
	 * each opens and closes the database twice.
	 */
	public ArrayList<QBUser> getUsersByIds(List<String> users_ids) {
		ArrayList<QBUser> temp = new ArrayList<QBUser>();
		for (String id : users_ids) {
			if (getUserById(id) != null) {
				temp.add(getUserById(id));
			}
		}
		return temp;
	}

	/**
	 * Returns which stored name of one user matches the search key, or "" when none does. An empty
	 * contactId returns "" before the database is opened.
	 */
	public String getSearchResult(String contactId, String searchKey) {
		String result = "";
		if (TextUtils.isEmpty(contactId)) {
			return "";
		}
		DbHelper dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDb();
		// Lowercased LIKE pattern for a substring match. For example, key "Li" becomes "%li%",
		// which SQLite compares against each lowercased column.
		String keywordPattern = "%" + searchKey.toLowerCase() + "%";
		// The left join keeps a user with no nicknames row, giving NULL for nickName. The SQL acts
		// only as a prefilter on the one id, and "limit 1" keeps at most one joined row.
		String sql = "select userMemo,userFullName,userFullNamePinyin,nickName from users "
				+ "left join nicknames on userID = nickNameUserId where userID = ?"
				+ " and (  lower(userMemo) like ? or "
				+ " lower(userFullName) like ? or "
				+ " lower(userFullNamePinyin) like ? or "
				+ " lower(nickName) like ? )limit 1";
		Cursor cursor = db.rawQuery(sql, new String[] { contactId,
				keywordPattern, keywordPattern, keywordPattern, keywordPattern });
		if (cursor.moveToFirst()) {
			// Positions follow the select list: 0 is userMemo, 1 is userFullName, 2 is
			// userFullNamePinyin and 3 is the joined nickName.
			String remarks = cursor.getString(0);
			String nickName = cursor.getString(1);
			String pingyin = cursor.getString(2);
			String updateName = cursor.getString(3);
			// memo first, then nickname, then full name
			if (!TextUtils.isEmpty(remarks)
					&& (remarks.toLowerCase().contains(searchKey.toLowerCase()) || PinyinUtils
							.getPingYin(remarks).toLowerCase()
							.contains(searchKey.toLowerCase()))) {
				// The memo counts as a match either directly or after PinyinUtils turns it into
				// pinyin, both compared in lower case.
				result = remarks;
			} else if (!TextUtils.isEmpty(updateName)
					&& (updateName.toLowerCase().contains(
							searchKey.toLowerCase()) || PinyinUtils
							.getPingYin(updateName).toLowerCase()
							.contains(searchKey.toLowerCase()))) {
				// The joined nickname is checked the same way, with a direct match or a match
				// after pinyin conversion.
				result = updateName;
			} else if (!TextUtils.isEmpty(nickName)
					&& (nickName.toLowerCase().contains(searchKey.toLowerCase()) || pingyin
							.toLowerCase().contains(searchKey.toLowerCase()))) {
				// The full name is matched directly or through the stored pinyin column rather
				// than a fresh conversion. This branch is reached only when the memo and nickname
				// checks failed.
				result = nickName;
			}
		}
		// result stays "" if no row passed the SQL filter, or if the row matched only through a
		// column whose Java check fails, such as a matching pinyin column paired with an empty
		// full name.
		cursor.close();
		dbHelper.closeDb();
		return result;
	}
}
