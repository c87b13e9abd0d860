/*
 * Orders QBUser contacts by the first character of a sort key. The key is the memo converted to
 * pinyin, else the nick name converted to pinyin, else the stored full-name pinyin. Keys starting
 * with '@' come first and keys starting with '#' come last. Letters are ordered by their uppercase
 * code, and every other character sorts after Z.
 */
package com.jalbenia.im.core.utils;

import android.text.TextUtils;

import com.jalbenia.im.contacts.model.QBUser;

import java.util.Comparator;

/**
 * 按照拼音的比较类
 */
public class PinyinComparator implements Comparator<QBUser> {


    private String firstPinyin;
    private String secondPinyin;

    @Override
    public int compare(QBUser o1, QBUser o2) {
        // Both keys are reset at the start of each call so a user with no usable name does not
        // inherit the key from the previous comparison.
        firstPinyin = null;
        secondPinyin = null;
        //取出用户的备注
        if (!TextUtils.isEmpty(o1.getMemo())) {
            firstPinyin = PinyinUtils.getPingYin(o1.getMemo());
        } else if (!TextUtils.isEmpty(o1.getNickName())) {
            firstPinyin = PinyinUtils.getPingYin(o1.getNickName());
        } else if (!TextUtils.isEmpty(o1.getFullNamePinyin())) {
            firstPinyin = o1.getFullNamePinyin();
        }

        if (!TextUtils.isEmpty(o2.getMemo())) {
            secondPinyin = PinyinUtils.getPingYin(o2.getMemo());
        } else if (!TextUtils.isEmpty(o2.getNickName())) {
            secondPinyin = PinyinUtils.getPingYin(o2.getNickName());
        } else if (!TextUtils.isEmpty(o2.getFullNamePinyin())) {
            secondPinyin = o2.getFullNamePinyin();
        }

        // If either user has no key at all, the pair is treated as equal.
        if (TextUtils.isEmpty(firstPinyin) || TextUtils.isEmpty(secondPinyin)) {
            return 0;
        }

        // Only the first character decides the order, so "an" and "ao" compare as equal.
        if (firstPinyin.charAt(0) == secondPinyin.charAt(0)) {
            return 0;
        }

        //firstPinyin 排在前面
        if (firstPinyin.substring(0, 1).equals("@")
                || secondPinyin.substring(0, 1).equals("#")) {
            return -1;
        } else if (firstPinyin.substring(0, 1).equals("#")
                || secondPinyin.substring(0, 1).equals("@")) {
            //second 排在前面
            return 1;
        }
        else {
            int firstAscii = firstPinyin.toUpperCase().charAt(0);
            int secondAscii = secondPinyin.toUpperCase().charAt(0);

            // Characters outside A–Z get 90 added so they sort after Z. For example, '1' (49)
            // becomes 139 and falls after 'B' (66), while 'b' is first uppercased to 66.
            if (firstAscii < 65 || firstAscii > 90) {
                firstAscii += 90;
            }
            if (secondAscii < 65 || secondAscii > 90) {
                secondAscii += 90;
            }
            if (firstAscii == secondAscii) {
                return 0;
            } else if (firstAscii <= secondAscii) {
                return -1;
            }
        }
        return 1;
    }
}
