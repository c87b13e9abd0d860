/*
 * Models friend requests as a page of entries: three counters describe the page, and
 * friendRequestDatas holds the entries. Each entry pairs the users on both sides of a request with
 * its text, status, ids and times. Both classes implement Serializable, so Java serialization of a
 * request also needs every nested object, including the QBUser values, to be serializable;
 * otherwise it throws NotSerializableException.
 */
package com.jalbenia.im.contacts.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 好友请求
 */

public class QBFriendsRequest implements Serializable {


    /**
     * The page counters have no SerializedName, so Gson reads them under their field names;
     * renaming a field changes the JSON key it reads. A missing key leaves 0.
     */
    private int total_entries;
    private int current_page;
    private int per_page;
    /**
     * This field has no initializer, so it stays null when the payload has no friendRequestDatas
     * key. Callers of getFriendRequestDatas must check for null.
     */
    private List<FriendRequestDatasBean> friendRequestDatas;

    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public int getPer_page() {
        return per_page;
    }

    public void setPer_page(int per_page) {
        this.per_page = per_page;
    }

    public int getTotal_entries() {
        return total_entries;
    }

    public void setTotal_entries(int total_entries) {
        this.total_entries = total_entries;
    }

    public List<FriendRequestDatasBean> getFriendRequestDatas() {
        return friendRequestDatas;
    }

    public void setFriendRequestDatas(List<FriendRequestDatasBean> friendRequestDatas) {
        this.friendRequestDatas = friendRequestDatas;
    }

    /**
     * This is one request entry. Most Java field names carry an X suffix, and SerializedName maps
     * them back to the plain JSON keys. A field can therefore be renamed without changing the
     * JSON, but editing an annotation changes which key is read and written.
     */
    public static class FriendRequestDatasBean implements Serializable {
        @SerializedName("user")
        private QBUser userX;
        @SerializedName("description")
        private String descriptionX;
        /**
         * The annotation and the field both use the spelling opration, and that exact string is
         * the key Gson matches.
         */
        @SerializedName("opration")
        private String opration;
        @SerializedName("applicantUserId")
        private String applicantUserId;
        /**
         * Both times are kept as raw long values with no unit conversion. A missing key leaves 0.
         */
        @SerializedName("createTime")
        private long createTimeX;

        @SerializedName("id")
        private String idX;
        /**
         * The status starts as the string 0. Gson builds this static nested class through its
         * implicit no-argument constructor, so the default stays when the JSON has no status key.
         */
        @SerializedName("status")
        private String statusX="0";
        @SerializedName("userId")
        private String userId;

        /**
         * applicantUser and user are separate QBUser objects. applicantUserId and userId are
         * stored beside them as plain strings and are never compared with the nested users' ids.
         */
        @SerializedName("applicantUser")
        private QBUser applicantUserX;
        @SerializedName("updateTime")
        private long updateTimeX;


        public String getApplicantUserId() {
            return applicantUserId;
        }

        public void setApplicantUserId(String applicantUserId) {
            this.applicantUserId = applicantUserId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public QBUser getApplicantUserX() {
            return applicantUserX;
        }

        public void setApplicantUserX(QBUser applicantUserX) {
            this.applicantUserX = applicantUserX;
        }

        public long getCreateTimeX() {
            return createTimeX;
        }

        public void setCreateTimeX(long createTimeX) {
            this.createTimeX = createTimeX;
        }

        public long getUpdateTimeX() {
            return updateTimeX;
        }

        public void setUpdateTimeX(long updateTimeX) {
            this.updateTimeX = updateTimeX;
        }

        public String getDescriptionX() {
            return descriptionX;
        }

        public void setDescriptionX(String descriptionX) {
            this.descriptionX = descriptionX;
        }

        public String getIdX() {
            return idX;
        }

        public void setIdX(String idX) {
            this.idX = idX;
        }

        public String getStatusX() {
            return statusX;
        }

        public void setStatusX(String statusX) {
            this.statusX = statusX;
        }

        public String getOpration() {
            return opration;
        }

        public void setOpration(String opration) {
            this.opration = opration;
        }

        public QBUser getUserX() {
            return userX;
        }

        public void setUserX(QBUser userX) {
            this.userX = userX;
        }
    }
}
