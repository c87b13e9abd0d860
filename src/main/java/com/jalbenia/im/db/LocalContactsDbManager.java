package com.jalbenia.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.contacts.model.QBUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the phone's address-book contacts (the localContacts table), one row per phone number,
 * together with the registered user the server matched to that number. contactType is -1 for a
 * number without a registered user, otherwise the user's QBUserType code.
 */
public class LocalContactsDbManager {

    private static LocalContactsDbManager instance;
    private Context context;

    private LocalContactsDbManager(Context context) {
        this.context = context;
    }

    public static LocalContactsDbManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalContactsDbManager(context);
        }
        return instance;
    }

    public ArrayList<QBContact> getAllContacts() {
        return queryContacts(null, null);
    }

    /**
     * The contact with this phone number, or null.
     */
    public QBContact getContactByPhone(String phone) {
        ArrayList<QBContact> contacts = queryContacts("contactPhone = ?", new String[]{phone});
        return contacts.size() > 0 ? contacts.get(0) : null;
    }

    /**
     * Contacts whose name, name pinyin, registered user name or phone contains the keyword,
     * ignoring case.
     */
    public ArrayList<QBContact> getContactsByKeyword(String keyword) {
        String pattern = "%" + keyword.toLowerCase() + "%";
        return queryContacts("lower(contactFullName) like ? or lower(contactFullNamePinyin) like ?"
                        + " or lower(contactUserFullName) like ? or contactPhone like ?",
                new String[]{pattern, pattern, pattern, pattern});
    }

    /**
     * Stores the contacts; with rewrite the stored ones are dropped first. A number that is
     * already stored keeps its row.
     */
    public void saveAllContacts(List<QBContact> contacts, boolean rewrite) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        if (rewrite) {
            db.delete("localContacts", null, null);
        }
        for (QBContact contact : contacts) {
            Cursor cursor = db.query("localContacts", null, "contactPhone = ?",
                    new String[]{contact.getPhone()}, null, null, null);
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("contactPhone", contact.getPhone());
                values.put("contactFullName", contact.getFullName());
                values.put("contactFullNamePinyin", contact.getFullNamePinyin());
                values.put("contactId", contact.getId());
                values.put("contactUserFullName", contact.getUserFullName());
                values.put("contactAvatar", contact.getAvatar());
                values.put("contactType", contact.getType());
                db.insert("localContacts", null, values);
            }
            cursor.close();
        }
        dbHelper.closeDb();
    }

    public void removeFromAllContacts(QBContact contact) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        db.delete("localContacts", "contactPhone = ?", new String[]{contact.getPhone()});
        dbHelper.closeDb();
    }

    /**
     * Matches the registered user to the contact with the user's phone number: the contact takes
     * the user's id, name, avatar and type.
     */
    public void updateHRContact(QBUser user) {
        ContentValues values = new ContentValues();
        values.put("contactId", user.getId());
        values.put("contactUserFullName", user.getFullName());
        values.put("contactAvatar", user.getAvatar());
        values.put("contactType", user.getType().getCode());
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        db.update("localContacts", values, "contactPhone = ?", new String[]{user.getPhone()});
        dbHelper.closeDb();
    }

    /**
     * Sets the type (a QBUserType code) of the contacts matched to the user.
     */
    public void updateUserStatus(String userId, int type) {
        ContentValues values = new ContentValues();
        values.put("contactType", type);
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        db.update("localContacts", values, "contactId = ?", new String[]{userId});
        dbHelper.closeDb();
    }

    /**
     * The number no longer belongs to a registered user (its owner changed phone): the contact
     * with it loses its matched user and becomes unregistered (-1).
     */
    public void doAfterChangePhone(String phone) {
        ContentValues values = new ContentValues();
        values.putNull("contactId");
        values.putNull("contactUserFullName");
        values.putNull("contactAvatar");
        values.put("contactType", -1);
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDb();
        db.update("localContacts", values, "contactPhone = ?", new String[]{phone});
        dbHelper.closeDb();
    }

    private ArrayList<QBContact> queryContacts(String selection, String[] selectionArgs) {
        ArrayList<QBContact> contacts = new ArrayList<QBContact>();
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDb();
        Cursor cursor = db.query("localContacts", null, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            QBContact contact = new QBContact();
            contact.setPhone(cursor.getString(cursor.getColumnIndex("contactPhone")));
            contact.setFullName(cursor.getString(cursor.getColumnIndex("contactFullName")));
            contact.setFullNamePinyin(cursor.getString(cursor.getColumnIndex("contactFullNamePinyin")));
            contact.setId(cursor.getString(cursor.getColumnIndex("contactId")));
            contact.setUserFullName(cursor.getString(cursor.getColumnIndex("contactUserFullName")));
            contact.setAvatar(cursor.getString(cursor.getColumnIndex("contactAvatar")));
            contact.setType(cursor.getInt(cursor.getColumnIndex("contactType")));
            contacts.add(contact);
        }
        cursor.close();
        dbHelper.closeDb();
        return contacts;
    }
}
