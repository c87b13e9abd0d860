/*
 * Persists the signed-in QBUser and a few loading flags through the SharedPrefsHelper singleton,
 * with one preference key per field. saveQbUser writes twelve qb_user_* keys, and getQbUser and
 * getQbUserLonin rebuild a QBUser from them. removeQbUser and clearQbUser delete those keys to
 * different depths. The three dialog lists are stored as one comma-joined string each and split
 * back on read. The friend count, last-load date, has-IMs flag and loading flag live in the same
 * preference file.
 */
package com.jalbenia.im.core.utils;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.helper.StringifyArrayList;

public class SharedPreferencesUtil {

    /**
     * 存储QBUser
     *
     * @param qbUser             QBUser
     */
    public static void saveQbUser(QBUser qbUser) {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // getId must yield a type that SharedPrefsHelper.save accepts (Boolean, Integer, Float,
        // Long, String or an Enum); otherwise save throws RuntimeException.
        sharedPrefsHelper.save("qb_user_id", qbUser.getId());
        sharedPrefsHelper.save("qb_user_login", qbUser.getLogin());
        sharedPrefsHelper.save("qb_user_password", qbUser.getPassword());
        sharedPrefsHelper.save("qb_user_full_name", qbUser.getFullName());
        sharedPrefsHelper.save("qb_user_phone", qbUser.getPhone());
        sharedPrefsHelper.save("qb_user_avatar", qbUser.getAvatar());
        sharedPrefsHelper.save("qb_user_region", qbUser.getRegion());
        sharedPrefsHelper.save("qb_user_gender", qbUser.getGender());
        sharedPrefsHelper.save("qb_user_about", qbUser.getAbout());
        // All three dialog lists must be non-null here, since getItemsAsString is called on each
        // of them.
        sharedPrefsHelper.save("qb_user_top_dialogs",
                qbUser.getTopDialogs().getItemsAsString());
        sharedPrefsHelper.save("qb_user_hide_dialogs",
                qbUser.getHideDialogs().getItemsAsString());
        sharedPrefsHelper.save("qb_user_mute_dialogs",
                qbUser.getMuteDialogs().getItemsAsString());
    }

    /**
     * 删除QBUser
     */
    public static void removeQbUser() {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.delete("qb_user_id");
        sharedPrefsHelper.delete("qb_user_password");
        sharedPrefsHelper.delete("qb_user_top_dialogs");
        sharedPrefsHelper.delete("qb_user_hide_dialogs");
        sharedPrefsHelper.delete("qb_user_mute_dialogs");
        sharedPrefsHelper.delete("qb_user_region");
        sharedPrefsHelper.delete("qb_user_gender");
        sharedPrefsHelper.delete("qb_user_about");
        sharedPrefsHelper.delete("qb_user_loader_date");
        sharedPrefsHelper.delete("qb_user_has_ims");
    }

    /***
     * 清理本地QBUser
     */
    public static void clearQbUser(){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.delete("qb_user_id");
        sharedPrefsHelper.delete("qb_user_login");
        sharedPrefsHelper.delete("qb_user_password");
        sharedPrefsHelper.delete("qb_user_phone");
        sharedPrefsHelper.delete("qb_user_full_name");
        sharedPrefsHelper.delete("qb_user_top_dialogs");
        sharedPrefsHelper.delete("qb_user_hide_dialogs");
        sharedPrefsHelper.delete("qb_user_mute_dialogs");
        sharedPrefsHelper.delete("qb_user_region");
        sharedPrefsHelper.delete("qb_user_gender");
        sharedPrefsHelper.delete("qb_user_about");
        sharedPrefsHelper.delete("qb_user_avatar");
        sharedPrefsHelper.delete("qb_user_loader_date");
        sharedPrefsHelper.delete("qb_user_has_ims");
    }

    /**
     * 查询本地是否有qb_user_id
     *
     * @return true, if any qb_user_id is saved
     */
    public static boolean hasQbUser() {
        return SharedPrefsHelper.getInstance().has("qb_user_id");
    }

    /**
     * 根据qb_user_login获取QBUser
     *
     * @return null or QBUser
     */
    public static QBUser getQbUserLonin() {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        if (sharedPrefsHelper.has("qb_user_login")) {
            // Each get returns null for a missing key and is cast to String. A key stored with
            // another type therefore fails with ClassCastException at this assignment.
            String userId = sharedPrefsHelper.get("qb_user_id");
            String userLogin = sharedPrefsHelper.get("qb_user_login");
            String userPassword = sharedPrefsHelper.get("qb_user_password");
            String userFullName = sharedPrefsHelper.get("qb_user_full_name");
            String topDialogs = sharedPrefsHelper.get("qb_user_top_dialogs");
            String hideDialogs = sharedPrefsHelper.get("qb_user_hide_dialogs");
            String muteDialogs = sharedPrefsHelper.get("qb_user_mute_dialogs");
            String avatar = sharedPrefsHelper.get("qb_user_avatar");
            String about = sharedPrefsHelper.get("qb_user_about");
            String gender = sharedPrefsHelper.get("qb_user_gender");
            String region = sharedPrefsHelper.get("qb_user_region");
            String phone = sharedPrefsHelper.get("qb_user_phone");
            // Login and password go through the constructor, and the other fields are set
            // afterwards, each with null if its key is missing.
            QBUser qbUser = new QBUser(userLogin, userPassword);
            qbUser.setId(userId);
            qbUser.setFullName(userFullName);
            qbUser.setAvatar(avatar);
            qbUser.setRegion(region);
            qbUser.setAbout(about);
            qbUser.setPhone(phone);
            qbUser.setGender(gender);
            // A new list is built on every call, so the returned user does not share a list with
            // an earlier result.
            StringifyArrayList<String> topDialogsList = new StringifyArrayList<>();
            if (topDialogs != null) {
                // The stored string is split on commas and each part is trimmed, so "a, b" gives
                // [a, b]. An empty stored string gives a single empty element.
                String[] startArray = topDialogs.split(",");
                for (String tag : startArray) {
                    topDialogsList.add(tag.trim());
                }
            }
            qbUser.setTopDialogs(topDialogsList);
            StringifyArrayList<String> hideDialogsList = new StringifyArrayList<>();
            if (hideDialogs != null) {
                String[] startArray = hideDialogs.split(",");
                for (String tag : startArray) {
                    hideDialogsList.add(tag.trim());
                }
            }
            qbUser.setHideDialogs(hideDialogsList);
            StringifyArrayList<String> muteDialogsList = new StringifyArrayList<>();
            if (muteDialogs != null) {
                String[] startArray = muteDialogs.split(",");
                for (String tag : startArray) {
                    muteDialogsList.add(tag.trim());
                }
            }
            qbUser.setMuteDialogs(muteDialogsList);
            return qbUser;
        }
        return null;
    }

    public static void saveFrinendsNum(int num){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Stored as an int. Neither removeQbUser nor clearQbUser deletes this key.
        sharedPrefsHelper.save("qb_user_friend_num",num);
    }

    public static int getFriendsNum(){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Defaults to 0 when no count has been saved.
        int num = sharedPrefsHelper.get("qb_user_friend_num",0);
        return num;
    }

    /**
     * 存储最晚更新时间
     */
    public static void saveDate(String date){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Both removeQbUser and clearQbUser delete this key.
        sharedPrefsHelper.save("qb_user_loader_date",date);
    }

    /**
     * 获取上次更新时间
     */
    public static String getDate(){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Null when no date has been saved.
        String loadDate = sharedPrefsHelper.get("qb_user_loader_date");
        return loadDate;
    }

    /**
     * 获取qb_user
     *
     * @return empty QBUser or QBUser
     */
    public static QBUser getQbUser() {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        if (hasQbUser()) {
            String userId = sharedPrefsHelper.get("qb_user_id");
            String userLogin = sharedPrefsHelper.get("qb_user_login");
            String userPassword = sharedPrefsHelper.get("qb_user_password");
            String userFullName = sharedPrefsHelper.get("qb_user_full_name");
            String topDialogs = sharedPrefsHelper.get("qb_user_top_dialogs");
            String hideDialogs = sharedPrefsHelper.get("qb_user_hide_dialogs");
            String muteDialogs = sharedPrefsHelper.get("qb_user_mute_dialogs");
            String avatar = sharedPrefsHelper.get("qb_user_avatar");
            String about = sharedPrefsHelper.get("qb_user_about");
            String gender = sharedPrefsHelper.get("qb_user_gender");
            String region = sharedPrefsHelper.get("qb_user_region");
            String phone = sharedPrefsHelper.get("qb_user_phone");
            QBUser qbUser = new QBUser(userLogin, userPassword);
            qbUser.setId(userId);
            qbUser.setFullName(userFullName);
            qbUser.setAvatar(avatar);
            qbUser.setPhone(phone);
            qbUser.setRegion(region);
            qbUser.setAbout(about);
            qbUser.setGender(gender);
            StringifyArrayList<String> topDialogsList = new StringifyArrayList<>();
            if (topDialogs != null) {
                String[] startArray = topDialogs.split(",");
                for (String tag : startArray) {
                    topDialogsList.add(tag.trim());
                }
            }
            qbUser.setTopDialogs(topDialogsList);
            StringifyArrayList<String> hideDialogsList = new StringifyArrayList<>();
            if (hideDialogs != null) {
                String[] startArray = hideDialogs.split(",");
                for (String tag : startArray) {
                    hideDialogsList.add(tag.trim());
                }
            }
            qbUser.setHideDialogs(hideDialogsList);
            StringifyArrayList<String> muteDialogsList = new StringifyArrayList<>();
            if (muteDialogs != null) {
                String[] muteArray = muteDialogs.split(",");
                for (String tag : muteArray) {
                    muteDialogsList.add(tag.trim());
                }
            }
            qbUser.setMuteDialogList(muteDialogsList);
            return qbUser;
        } else
            return new QBUser();
    }

    public static void saveHasIms(boolean hasIms){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.save("qb_user_has_ims",hasIms);
    }

    public static boolean hasIms(){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Defaults to false, so deleteHasIms, removeQbUser and clearQbUser all make this report
        // false.
        return sharedPrefsHelper.get("qb_user_has_ims",false);
    }

    public static void deleteHasIms(){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.delete("qb_user_has_ims");
    }

    public static void saveNeedLoading(boolean needLoading){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.save("qb_user_loading_collection",needLoading);
    }

    public static boolean isNeedLoading(){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Defaults to true, so deleteNeedLoading makes this report true again. No QBUser clear
        // method touches this key.
        return sharedPrefsHelper.get("qb_user_loading_collection",true);
    }

    public static void deleteNeedLoading(){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.delete("qb_user_loading_collection");
    }

}
