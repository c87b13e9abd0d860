/*
 * Static string helpers: an emptiness test, trimming characters from both ends, joining a list,
 * converting dp to pixels and comparing dotted version strings. The methods share no state and do
 * not call one another.
 */
package com.jalbenia.im.wemeeting.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * 是否是空串
     * @param str 文本
     * @return true/false
     */
    public static boolean isEmpty(@Nullable Object str) {
        // Only null or a String equal to "" counts as empty; any other object, even an empty
        // StringBuilder, does not.
        return str == null || "".equals(str);
    }

    /**
     * 去除两侧的指定的字符
     */
    public static String sideTrim(final String str, final String characterRegex) {

        if (str == null || str.length() == 0 || characterRegex == null|| characterRegex.length() == 0) {
            return str;
        }

        // characterRegex becomes the body of a character class, matched possessively and ignoring
        // case, so "-" strips any run of dashes.
        Pattern pattern = Pattern.compile("[" + characterRegex + "]*+", Pattern.CASE_INSENSITIVE);

        // Reversing lets lookingAt find the trailing run at the start: "--ab-" reversed is
        // "-ba--", the match ends at 1, and "ba--" reversed back is "--ab", whose leading run of 2
        // is then cut to give "ab".
        StringBuffer strBuff = new StringBuffer(str).reverse();
        Matcher matcher = pattern.matcher(strBuff);
        String leftTrimedBack = null;
        if (matcher.lookingAt()) {
            int end = matcher.end();
            leftTrimedBack = (new StringBuffer(strBuff.substring(end)))
                    .reverse().toString();
        } else {
            leftTrimedBack = str;
        }
        Matcher matcher2 = pattern.matcher(leftTrimedBack);
        if (matcher2.lookingAt()) {
            int end = matcher2.end();
            return leftTrimedBack.substring(end);
        } else {
            return leftTrimedBack;
        }
    }

    /**
     * Joins the items with the separator, e.g. [a, b] and ',' give "a,b".
     */
    public static String listToString(List<String> list, char separator) {
        StringBuilder joined = new StringBuilder();
        for (String item : list) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(item);
        }
        return joined.toString();
    }

    public static int dip2px(Context context,float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel, e.g.
        // 3dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 比较版本号的大小,前者大则返回一个正数,后者大返回一个负数,相等则返回0
     */

    public static int compareVersion(String version1, String version2) throws Exception {

        if (version1 == null || version2 == null) {

            throw new Exception("compareVersion error:illegal params.");

        }

        String[] versionArr1 = version1.split("\\.");

        String[] versionArr2 = version2.split("\\.");

        int idx = 0;

        int minLen = Math.min(versionArr1.length, versionArr2.length);//取最小长度值

        int diff = 0;

        // Segments are compared by length first, so "1.10" beats "1.9": index 0 ties, then lengths
        // 2 and 1 give diff 1.
        while (idx < minLen && (diff = versionArr1[idx].length() - versionArr2[idx].length()) == 0 //先比较长度

                && (diff = versionArr1[idx].compareTo(versionArr2[idx])) == 0) {//再比较字符

            ++idx;

        }

        //如果已经分出大小，则直接返回，如果未分出大小，则再比较位数，有子版本的为大；

        diff = (diff != 0) ? diff : versionArr1.length - versionArr2.length;

        // If all shared segments tie, more segments wins: "1.2" vs "1.2.0" gives 2 - 3 = -1; the
        // result is a raw difference, not only -1, 0 or 1.
        return diff;

    }

}
