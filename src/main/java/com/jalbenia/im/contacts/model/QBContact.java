package com.jalbenia.im.contacts.model;

import java.io.Serializable;

/**
 * A contact from the phone's address book, matched to a registered user when the server knows
 * its number. type is -1 for a number with no registered user, otherwise the code of the
 * matched user's QBUserType (0 not a friend, 1 friend, 2 waiting for verification).
 */
public class QBContact implements Serializable {

    /** Id of the registered user with this number. */
    private String id;
    /** Name in the phone's address book. */
    private String fullName;
    private String fullNamePinyin;
    private String phone;
    private String avatar;
    private int type;
    private String address;
    /** Name of the registered user with this number. */
    private String userFullName;
    private String memo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFullNamePinyin() {
        return fullNamePinyin;
    }

    public void setFullNamePinyin(String fullNamePinyin) {
        this.fullNamePinyin = fullNamePinyin;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Copies every field onto the other contact.
     */
    public void copyFieldsTo(QBContact contact) {
        contact.id = id;
        contact.fullName = fullName;
        contact.fullNamePinyin = fullNamePinyin;
        contact.phone = phone;
        contact.avatar = avatar;
        contact.type = type;
        contact.address = address;
        contact.userFullName = userFullName;
        contact.memo = memo;
    }
}
