/*
 * Describes a chat user as a Gson model plus client-side state. Annotated fields map to the given
 * JSON keys, and the others, such as the friend flags, hasGesture and huaweiToken, use their own
 * field names. The top, hidden and mute dialog-id lists are read out as trimmed StringifyArrayList
 * copies but are changed in place by the add and remove methods. getType and setType convert
 * between the stored integer code and QBUserType. copyFieldsTo pushes a chosen set of fields into
 * another user, sharing the list objects with it.
 */
package com.jalbenia.im.contacts.model;

import android.text.TextUtils;

import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.core.helper.StringifyArrayList;
import com.jalbenia.im.core.model.QBEntity;
import com.jalbenia.im.users.helper.CustomDataHelper;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class QBUser extends QBEntity {
    //密码
    protected String password;
    //类型
    protected Integer type = 0;

    //修改密码
    protected String oldPassword;

    //部门
    @SerializedName("about")
    protected String about;

    //置顶会话
    @SerializedName("top_dialogs")
    protected List<String> topDialogs = new ArrayList<>();
    //隐藏会话
    @SerializedName("hidden_dialogs")
    protected List<String> hideDialogs = new ArrayList<>();
    //免打扰会话
    @SerializedName("mute_notifications")
    protected List<String> muteDialogs = new ArrayList<>();

    /**
     * getFinalName uses fullName as the fallback when memo is empty.
     */
    @SerializedName("full_name")
    protected String fullName;
    //全名的拼音
    @SerializedName("full_name_pinyin")
    protected String fullNamePinyin;
    //头像地址
    @SerializedName("avatar")
    protected String avatar;

    //性别
    @SerializedName("gender")
    protected String gender;
    //位置
    @SerializedName("region")
    protected String region;

    /**
     * There is no SerializedName, so the JSON key is office_phone itself, while the accessors are
     * named getOfficePhone and setOfficePhone.
     */
    protected String office_phone;

    /**
     * This unannotated field is read and written under the key sip_account.
     */
    protected String sip_account;

    //邮箱
    protected String email;
    //登录名
    protected String login;
    //手机号码
    @SerializedName("phone")
    protected String phone;
    //个人网站
    protected String website;

    /**
     * The value is stored as a raw long and copied unchanged by copyFieldsTo. A missing key leaves
     * 0.
     */
    @SerializedName("last_request_at")
    protected long lastRequestAt;

    //用户自定义ID
    @SerializedName("external_user_id")
    protected String externalId;

    //自定义字段
    @SerializedName("custom_data")
    private String customData;

    /**
     * This is the target class that getCustomDataAsObject passes to CustomDataHelper. No
     * constructor sets it, so it stays null until setCustomDataClass is called, and copyFieldsTo
     * does not copy it.
     */
    private Class customDataClass;

    //用户的标签
    @SerializedName("user_tags")
    protected List<String> tags;

    /**
     * The video track is read and set only through its accessors here, and copyFieldsTo does not
     * copy it.
     */
    @SerializedName("videoTrack")
    private QBRTCVideoTrack videoTrack;

    @Override
    public String toString() {
        // password and oldPassword print as *** when set and as null otherwise, so logging a user
        // never shows a password. The other listed fields print as they are, and the string ends
        // with a newline.
        return "QBUser{" +
                "id=" + id +

                ", isIMS=" + isIMS +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +

                ", type='" + type + '\'' +
                ", avatar='" + avatar + '\'' +
                ", fullName='" + fullName + '\'' +
                ", about='" + about + '\'' +
                ", gender='" + gender + '\'' +
                ", region='" + region + '\'' +

                ", email='" + email + '\'' +
                ", login='" + login + '\'' +
                ", phone='" + phone + '\'' +
                ", website='" + website + '\'' +

                ", lastRequestAt='" + lastRequestAt + '\'' +
                ", externalId=" + externalId +
                ", tags='" + tags + '\'' +
                ", topDialogs='" + topDialogs + '\'' +
                ", hideDialogs='" + hideDialogs + '\'' +
                ", muteDialogs='" + muteDialogs + '\'' +

                ", password='" + (password == null ? null : "***") + '\'' +
                ", oldPassword='" + (oldPassword == null ? null : "***") + '\'' +
                ", customData='" + customData + '\'' +
                '}' + "\n";
    }


    /**
     * Gson can create users through this no-argument constructor. The field initializers therefore
     * still apply to parsed users whose JSON lacks those keys: empty dialog lists, type 0, isIMS
     * empty and isWaiting true.
     */
    public QBUser() {
    }

    /**
     * Each wider constructor sets one more of login, password and email. All other fields keep
     * their initial values.
     */
    public QBUser(String login) {
        this.login = login;
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public QBUser(String login, String password, String email) {
        this.login = login;
        this.password = password;
        this.email = email;
    }

    /**
     * isIms is independent of the String field isIMS below. setIms never changes isIMS, setIsIMS
     * never changes isIms, and only isIMS carries a SerializedName.
     */
    private boolean isIms;


    public boolean isIms() {
        return isIms;
    }

    public void setIms(boolean ims) {
        isIms = ims;
    }

    public String getIsIMS() {
        return isIMS;
    }

    public void setIsIMS(String IMS) {
        isIMS = IMS;
    }

    /**
     * isIMS starts as an empty string rather than null, so toString and getIsIMS never yield null
     * for a new user.
     */
    @SerializedName("isIMS")
    private String isIMS = "";

    /**
     * hasGesture is stored as an Integer starting at 0. isHasGesture unboxes it to an int, and
     * setHasGesture boxes the int back.
     */
    private Integer hasGesture = 0;

    public int isHasGesture() {
        return hasGesture;
    }

    public void setHasGesture(int hasGesture) {
        this.hasGesture = hasGesture;
    }

    private String huaweiToken;

    public String getHuaweiToken() {
        return huaweiToken;
    }

    public void setHuaweiToken(String huaweiToken) {
        this.huaweiToken = huaweiToken;
    }

    /**
     * friendRequestStatus is a free-form string with no value rules in this class. copyFieldsTo
     * does not copy it.
     */
    private String friendRequestStatus;

    private boolean isFriend;

    public String getFriendRequestStatus() {
        return friendRequestStatus;
    }

    public void setFriendRequestStatus(String friendRequestStatus) {
        this.friendRequestStatus = friendRequestStatus;
    }


    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    /**
     * isWaiting starts true for every new QBUser, including users Gson builds from JSON without an
     * isWaiting key.
     */
    private boolean isWaiting = true;

    public boolean isWaiting() {
        return isWaiting;
    }

    public void setWaiting(boolean waiting) {
        isWaiting = waiting;
    }

    public QBRTCVideoTrack getVideoTrack() {
        return videoTrack;
    }

    public void setVideoTrack(QBRTCVideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    /**
     * The stored integer code is converted on every call through QBUserType.parseByCode. A user
     * that never had its type set holds code 0.
     */
    public QBUserType getType() {
        return QBUserType.parseByCode(type);
    }

    /**
     * Only the code is stored. A null argument throws NullPointerException when getCode is called.
     */
    public void setType(QBUserType type) {
        this.type = type.getCode();
    }


    //备注
    @SerializedName("memo")
    protected String memo;
    //用户的昵称
    @SerializedName("nick_name")
    protected String nickName;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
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

    public String getAvatar() {
        return avatar;
    }

    /**
     * The URL is built by plain string concatenation with no check on avatar. For example, x.png
     * becomes x.png?imageView2/2/w/120/h/120.
     */
    public String getSmallAvatar() {
        return avatar + "?imageView2/2/w/120/h/120";
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public String getSip_account() {
        return sip_account;
    }

    public void setSip_account(String sip_account) {
        this.sip_account = sip_account;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getOfficePhone() {
        return office_phone;
    }

    public void setOfficePhone(String office_phone) {
        this.office_phone = office_phone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public long getLastRequestAt() {
        return lastRequestAt;
    }

    public void setLastRequestAt(long lastRequestAt) {
        this.lastRequestAt = lastRequestAt;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Setting the raw string leaves customDataClass unchanged.
     */
    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getCustomData() {
        return customData;
    }

    /**
     * This class keeps no parsed copy of the custom data. Changes made to the returned object
     * reach customData only through setCustomDataAsObject.
     */
    public Object getCustomDataAsObject() {
        return CustomDataHelper.parse(customDataClass, customData);
    }

    /**
     * customData is replaced with the string CustomDataHelper produces, and customDataClass is
     * left as it is.
     */
    public void setCustomDataAsObject(Object customDataObject) {
        customData = CustomDataHelper.serialize(customDataObject);
    }

    public void setCustomDataClass(Class customDataClass) {
        this.customDataClass = customDataClass;
    }

    /**
     * A new list is returned on each call, with every tag trimmed; for example, " work " becomes
     * "work". Changing the result does not change tags, and a null tags field yields an empty
     * list.
     */
    public StringifyArrayList<String> getTags() {
        StringifyArrayList<String> tagsStr = new StringifyArrayList<>();
        if (tags != null) {
            for (String tag : tags) {
                tagsStr.add(tag.trim());
            }
        }

        return tagsStr;
    }

    /**
     * A null argument is ignored, so tags keeps its previous list. Otherwise the given list object
     * itself is stored, so later changes the caller makes to it show up in this user.
     */
    public void setTags(StringifyArrayList userTags) {
        if (userTags != null) {
            tags = userTags;
        }
    }

    /**
     * The same copy-and-trim rule as getTags applies here, to the mute dialog ids.
     */
    public StringifyArrayList<String> getMuteDialogs() {
        StringifyArrayList<String> muteDialogsStr = new StringifyArrayList<>();
        if (muteDialogs != null) {
            for (String muteDialogId : muteDialogs) {
                muteDialogsStr.add(muteDialogId.trim());
            }
        }

        return muteDialogsStr;
    }

    /**
     * Null is ignored here, unlike setMuteDialogList, which stores whatever it is given, null
     * included.
     */
    public void setMuteDialogs(StringifyArrayList muteDialogs) {
        if (muteDialogs != null) {
            this.muteDialogs = muteDialogs;
        }
    }

    public void setMuteDialogList(List<String> muteDialogs) {
        this.muteDialogs = muteDialogs;
    }

    /**
     * The id is added to the stored list in place, with no trimming and no duplicate check, so an
     * id can appear twice. removeMuteDialog then drops only the first match.
     */
    public void addMuteDialog(String muteDialogId) {
        muteDialogs.add(muteDialogId);
    }

    /**
     * Removal matches the stored strings with equals, without trimming, so an id stored with
     * spaces does not match its trimmed form.
     */
    public void removeMuteDialog(String muteDialogId) {
        if (muteDialogs != null) {
            muteDialogs.remove(muteDialogId);
        }
    }

    /**
     * The same copy-and-trim rule as getTags applies to the top dialog ids.
     */
    public StringifyArrayList<String> getTopDialogs() {
        StringifyArrayList<String> topDialogsStr = new StringifyArrayList<>();
        if (topDialogs != null) {
            for (String topDialogId : topDialogs) {
                topDialogsStr.add(topDialogId.trim());
            }
        }

        return topDialogsStr;
    }

    public void setTopDialogs(StringifyArrayList topDialogs) {
        if (topDialogs != null) {
            this.topDialogs = topDialogs;
        }
    }

    /**
     * Unlike setTopDialogs, this setter stores its argument even when it is null.
     */
    public void setTopDialogList(List<String> topDialogs) {
        this.topDialogs = topDialogs;
    }

    public void addTopDialog(String topDialogId) {
        topDialogs.add(topDialogId);
    }

    public void removeTopDialog(String topDialogId) {
        if (topDialogs != null) {
            topDialogs.remove(topDialogId);
        }
    }

    /**
     * The same copy-and-trim rule as getTags applies to the hidden dialog ids.
     */
    public StringifyArrayList<String> getHideDialogs() {
        StringifyArrayList<String> hideDialogsStr = new StringifyArrayList<>();
        if (hideDialogs != null) {
            for (String hideDialogId : hideDialogs) {
                hideDialogsStr.add(hideDialogId.trim());
            }
        }

        return hideDialogsStr;
    }

    public void setHideDialogs(StringifyArrayList hideDialogs) {
        if (hideDialogs != null) {
            this.hideDialogs = hideDialogs;
        }
    }

    /**
     * Unlike setHideDialogs, this setter stores its argument even when it is null.
     */
    public void setHideDialogList(List<String> hideDialogs) {
        this.hideDialogs = hideDialogs;
    }

    public void addHideDialog(String hideDialogId) {
        hideDialogs.add(hideDialogId);
    }

    public void removeHideDialog(String hideDialogId) {
        if (hideDialogs != null) {
            hideDialogs.remove(hideDialogId);
        }
    }

    /**
     * 有备注时返回备注，否则返回全名
     */
    public String getFinalName() {
        // TextUtils.isEmpty treats both null and "" as empty, and a memo of only spaces counts as
        // set. For example, memo "A" with fullName "B" gives "A"; memo "" gives "B", which may
        // itself be null.
        if (!TextUtils.isEmpty(memo)) {
            return memo;
        } else {
            return fullName;
        }
    }

    /**
     * A null target is ignored. Fields not set below, such as password, type, nickName,
     * fullNamePinyin, office_phone and the friend flags, keep toUser's own values.
     */
    public void copyFieldsTo(QBUser toUser) {
        if (toUser == null) {
            return;
        }

        // The base class copies its fields first, and setId then writes id again from this user.
        super.copyFieldsTo(toUser);
        toUser.setId(id);
        toUser.setAvatar(avatar);
        toUser.setFullName(fullName);
        toUser.setEmail(email);
        toUser.setLogin(login);
        toUser.setPhone(phone);
        toUser.setMemo(memo);

        toUser.setWebsite(website);
        toUser.setAbout(about);
        toUser.setGender(gender);
        toUser.setRegion(region);

        toUser.setLastRequestAt(lastRequestAt);
        toUser.setExternalId(externalId);
        toUser.setCustomData(customData);
        // The lists are handed over by reference, not copied. After this call both users share the
        // same tags and dialog lists, so adding a top dialog to one shows up in the other.
        toUser.tags = tags;
        toUser.topDialogs = topDialogs;
        toUser.hideDialogs = hideDialogs;
        toUser.muteDialogs = muteDialogs;

    }

}
