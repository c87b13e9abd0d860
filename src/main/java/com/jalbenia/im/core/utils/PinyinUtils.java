package com.jalbenia.im.core.utils;

import android.text.TextUtils;

import b.b.a.a.a_2;
import b.b.a.a.b_2;
import b.b.a.a.c_2;
import b.b.a.a.d_2;

/**
 * 拼音工具类
 */

public class PinyinUtils {

    /**
     * 将字符串转换成拼音
     */
    public static String getPingYin(String chinese) {
        // Null or empty input returns an empty string.
        if(TextUtils.isEmpty(chinese)) {
            return "";
        }

        String pinyinName = "";
        // 配置转换格式
        b_2 format = new b_2();
        format.a(a_2.b);
        format.a(c_2.b);
        format.a(d_2.b);
        // Only characters in U+4E00-U+9FA5 are converted, using the first entry of the returned
        // array. All other characters are copied unchanged.
        char[] nameChar = chinese.trim().toCharArray();
        // The try wraps the whole loop, so a failed conversion returns what was built up to that
        // character.
        try {
            for (char aNameChar : nameChar) {
                if (java.lang.Character.toString(aNameChar).matches(
                        "[\\u4E00-\\u9FA5]+")) {
                    pinyinName += b.b.a.c_2.a(aNameChar, format)[0];
                } else {
                    pinyinName += java.lang.Character.toString(aNameChar);
                }
            }
        } catch (b.b.a.a.a.a_2 e) {
            com.google.a.a.a.a.a.a_2.a(e);
        }
        return pinyinName;
    }

    public static String getFirstSpell(String chinese){
        StringBuffer pybf = new StringBuffer();
        char[] arr = chinese.toCharArray();
        b_2 defaultFormat = new b_2();
        defaultFormat.a(a_2.b);
        defaultFormat.a(c_2.b);
        for (char curchar : arr) {
            // Characters above 128 contribute the first letter of their first conversion result. A
            // null result adds nothing.
            if (curchar > 128) {
                try {
                    String[] temp = b.b.a.c_2.a(curchar, defaultFormat);
                    if (temp != null) {
                        pybf.append(temp[0].charAt(0));
                    }
                } catch (b.b.a.a.a.a_2 e) {
                    com.google.a.a.a.a.a.a_2.a(e);
                }
            } else {
                pybf.append(curchar);
            }
        }
        // \W drops everything except ASCII letters, digits and underscore. For example, "a b!"
        // becomes "ab".
        return pybf.toString().replaceAll("\\W", "").trim();
    }

    public static String getFirstLetter(String chinese, boolean isUpperCase) {
        // The pinyin must be non-empty, otherwise substring(0, 1) throws.
        String firstLetter = getPingYin(chinese).substring(0, 1);
        if (isUpperCase){
            return firstLetter.toUpperCase();
        } else {
            return firstLetter.toLowerCase();
        }
    }
}
