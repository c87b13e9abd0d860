package com.jalbenia.im.wemeeting.utils.qb;

import android.text.TextUtils;

import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.core.utils.PinyinUtils;

import java.util.Comparator;

/**
 * Orders phone contacts by the pinyin of their name, A to Z; names that do not start with a
 * letter ('#' group) come last.
 */
public class PinyinComparator1 implements Comparator<QBContact> {

    @Override
    public int compare(QBContact c1, QBContact c2) {
        String first = sortKey(c1);
        String second = sortKey(c2);
        boolean firstLetter = first.length() > 0 && Character.isLetter(first.charAt(0)) && first.charAt(0) < 128;
        boolean secondLetter = second.length() > 0 && Character.isLetter(second.charAt(0)) && second.charAt(0) < 128;
        if (firstLetter != secondLetter) {
            return firstLetter ? -1 : 1;
        }
        return first.compareTo(second);
    }

    private static String sortKey(QBContact contact) {
        String pinyin = contact.getFullNamePinyin();
        if (TextUtils.isEmpty(pinyin) && !TextUtils.isEmpty(contact.getFullName())) {
            pinyin = PinyinUtils.getPingYin(contact.getFullName());
        }
        return pinyin == null ? "" : pinyin.toUpperCase();
    }
}
