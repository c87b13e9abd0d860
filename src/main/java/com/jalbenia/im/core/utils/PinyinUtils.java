/*
 * Converts Chinese text to toneless, lowercase Hanyu Pinyin with pinyin4j. getPingYin builds the
 * full spelling, and getFirstSpell keeps one initial per character. getFirstLetter takes the first
 * character of getPingYin's result. For a character with several readings, the first one pinyin4j
 * returns is used.
 */
package com.jalbenia.im.core.utils;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 拼音工具类
 */

public class PinyinUtils {

    /**
     * 将字符串转换成拼音
     */
    public static String getPingYin(String chinese) {
        if(TextUtils.isEmpty(chinese)) {
            return "";
        }

        String pinyinName = "";
        // 配置转换格式
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        // The input is trimmed, and each character in the range U+4E00–U+9FA5 is replaced by its
        // first reading. Other characters, and those pinyin4j cannot convert, are kept unchanged,
        // so "张三A" gives "zhangsanA".
        char[] nameChar = chinese.trim().toCharArray();
        try {
            for (char aNameChar : nameChar) {
                if (java.lang.Character.toString(aNameChar).matches(
                        "[\\u4E00-\\u9FA5]+")) {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(aNameChar, format);
                    if (pinyins != null) {
                        pinyinName += pinyins[0];
                    } else {
                        pinyinName += java.lang.Character.toString(aNameChar);
                    }
                } else {
                    pinyinName += java.lang.Character.toString(aNameChar);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            ThrowableExtension.printStackTrace(e);
        }
        return pinyinName;
    }

    public static String getFirstSpell(String chinese){
        StringBuffer pybf = new StringBuffer();
        // Unlike getPingYin, a null argument throws NullPointerException here.
        char[] arr = chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (char curchar : arr) {
            // Characters above 128 become the first letter of their first reading, and the rest
            // are copied as they are. Afterwards every non-word character is removed, so "李 a!"
            // becomes "l a!" and then "la".
            if (curchar > 128) {
                try {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar, defaultFormat);
                    if (temp != null) {
                        pybf.append(temp[0].charAt(0));
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                pybf.append(curchar);
            }
        }
        return pybf.toString().replaceAll("\\W", "").trim();
    }

    public static String getFirstLetter(String chinese, boolean isUpperCase) {
        // Empty or whitespace-only input makes getPingYin return an empty string, and substring
        // then throws StringIndexOutOfBoundsException.
        String firstLetter = getPingYin(chinese).substring(0, 1);
        if (isUpperCase){
            return firstLetter.toUpperCase();
        } else {
            return firstLetter.toLowerCase();
        }
    }
}
