/*
 * Turns chat message text into styled spans and rewrites @-mentions between user ids and display
 * names. The span builders (getExpressionString, getExpressionString2) compile a pattern with a
 * mention group and a bracketed-emoji group. They hand a SpannableString to a recursive pass that
 * mutates it in place, putting an ImageSpan on each known emoji and a clickable or highlighted
 * span on qualifying mentions. The string rewriters (dealAtExpression, getAtSendString,
 * changeIdToName, getAtList) each handle one match at or after a start offset, then call
 * themselves on the updated text with the offset moved past it. User data comes from
 * QbUsersDbManager and NickNameDbHelper.
 */
package com.jalbenia.im.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jalbenia.im.R;
import com.jalbenia.im.chat.ChatSession;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbUsersDbManager;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {
    /**
     * 对spanableString进行正则判断，如果符合要求，则以表情图片代替
     *
     */
    public static void dealExpression(Context context, SpannableString spannableString, Pattern patten, int start, TextView textView,
            int showNum)
                    throws NoSuchFieldException, IllegalAccessException {
        // One matcher walks the string while a second one only tests whether anything matches; on
        // a hit the TextView gets LinkMovementMethod so ClickableSpans respond to touches, and
        // reset puts the walking matcher back at the start.
        Matcher matcher = patten.matcher(spannableString);
        boolean foundAt = patten.matcher(spannableString).find();
        if (foundAt) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            matcher.reset();
        }
        // 表情序号在多次匹配之间保留
        int index = 0;
        // Each recursion level rescans from the beginning and skips matches starting before start;
        // after the first match it handles, it recurses past that match and breaks, so each
        // handled match sits at its own recursion depth.
        while (matcher.find()) {
            String key1 = matcher.group(1);
            String key2 = matcher.group(2);
            // Group 1 is an @-mention and group 2 a bracketed token; a match with neither is
            // skipped.
            if (key1 == null) {
                if (key2 == null) {
                    continue;
                }
                int resId;
                int i;
                // Linear lookup in emojiName: position i yields index i + 1, so the entry at
                // position 1 gives index 2. A token not in the table leaves i equal to the table
                // length, and the match is skipped below.
                for (i = 0; i < emojiName.length; i++) {
                    if (key2.equals(emojiName[i])) {
                        index = i + 1;
                        break;
                    }
                }
                if (i == emojiName.length) {
                    continue;
                }
                // Matches that begin before start were handled by an outer call.
                if (matcher.start(2) < start) {
                    continue;
                }
                // Drawable fields use two digits: positions 0 to 8 map to f01 through f09, later
                // ones to f10 and up, e.g. position 12 gives f13. A missing field throws
                // NoSuchFieldException, which ends the whole pass.
                if(i<9){
                    resId=Integer.parseInt(R.drawable.class.getDeclaredField("f0" + index).get(null).toString());
                }else{
                    resId=Integer.parseInt(R.drawable.class.getDeclaredField("f" + index).get(null).toString());
                }
                // A zero id falls through to the next match without setting a span or recursing.
                if (resId != 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                    // The image is scaled to a square whose side is the decoded bitmap's width, so
                    // a 40×36 image becomes 40×40.
                    int height = bitmap.getWidth();
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, height, height, true);
                    ImageSpan imageSpan = new ImageSpan(newBitmap);
                    int startPos = matcher.start(2);
                    int endPos = startPos + key2.length();
                    spannableString.setSpan(imageSpan, matcher.start(2), endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // Recursion happens only when text remains after the emoji; the break that
                    // follows ends this level either way.
                    if (endPos < spannableString.length()) {
                        //递归
                        dealExpression(context, spannableString, patten, endPos, textView, showNum);
                    }
                    break;
                }
            } else {
                // Mention branch: the span covers the '@' plus the name, while the looked-up id
                // drops the leading '@' via matcher.start() + 1.
                if (matcher.start(1) < start) {
                    continue;
                }
                int startPos = matcher.start(1);
                int endPos = startPos + key1.length();
                ClickableSpan colorSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                    }
                };
                String clickString = spannableString.toString().substring(matcher.start() + 1, endPos);
                QBUser user = QbUsersDbManager.getInstance(context)
                        .getUserById(clickString);
                // Only mentions whose text is a known user id get the ClickableSpan; its onClick
                // does nothing, so it only adds the default link styling.
                if (user != null) {
                    spannableString.setSpan(colorSpan, matcher.start(1), endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Recursion and break apply whether or not the span was set.
                if (endPos < spannableString.length()) {//@功能
                    //递归
                    dealExpression(context, spannableString, patten, endPos, textView, showNum);
                }
                break;
            }
        }
    }

    /**
     * Empty or null input returns an empty span string without touching textView. Any exception
     * from the pass is logged, and the string is returned with whatever spans were set before it.
     */
    public static SpannableString getExpressionString(Context context, String str, TextView textView,
            int showNum) {
        if (TextUtils.isEmpty(str)) {
            return new SpannableString("");
        }
        SpannableString spannableString = new SpannableString(str);
        // Group 1 is '@' followed by CJK ideographs or word characters; group 2 is such characters
        // inside square brackets. Both stop at the first other character, so '@Ann!' matches
        // '@Ann'.
        String patternStr="(@[\u4E00-\u9FA5\\w]+)|(\\[([\u4E00-\u9FA5\\w])+\\])";
        Pattern patten = Pattern.compile(patternStr);
        try {
            dealExpression(context, spannableString, patten, 0, textView, showNum);
        } catch (Exception e) {
            Log.e("dealExpression", String.valueOf(e.getMessage()), e);
        }
        return spannableString;
    }

    /**
     * The result is whatever ifSomeOneAtYou returns for the mention pattern below.
     */
    public static boolean getAtExpressionString(String str, String ownerId) {
        SpannableString spannableString = new SpannableString(str);
        String patternStr="@[\u4E00-\u9FA5\\w]+";
        Pattern patten = Pattern.compile(patternStr);
        return ifSomeOneAtYou(str, spannableString, patten, ownerId);
    }

    //将@后的用户id替换为备注、昵称或全名
    public static String dealAtExpression(Context context, String str, String ownerId, int start, TextView textView) {
        // Matches '@' followed by 24 ASCII letters or digits; a longer run still matches its first
        // 24.
        String patternStr="@[0-9A-Za-z]{24}";
        Pattern patten = Pattern.compile(patternStr);
        Matcher matcher = patten.matcher(str);
        StringBuilder sb = new StringBuilder(str);
        // LinkMovementMethod is set only when a mention exists and a TextView was given.
        if (matcher.find()) {
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            matcher.reset();
        }

        while (matcher.find()) {
            String match = matcher.group();
            if (match == null) {
                continue;
            }
            if (matcher.start() < start) {
                continue;
            }
            int startPos = matcher.start();
            int endPos = startPos + match.length();
            String clickString = str.substring(matcher.start() + 1, endPos);// id
            Log.w("验证userId", "验证userId=====" + clickString);
            QBUser qbUser = QbUsersDbManager.getInstance(context)
                    .getUserById(clickString);
            // The nickname is looked up for the pair ownerId and id, then copied onto the user
            // before a name is chosen.
            String nickName = NickNameDbHelper.getInstance(CoreApp.getInstance()).queryNickName(ownerId, clickString);
            if (qbUser != null) {
                qbUser.setNickName(nickName);
            }
            // Name priority is memo, then nickname, then full name; the '@' stays and only the id
            // is swapped. endPos becomes match start plus name length, e.g. an id at 0 replaced by
            // 'Ann' gives endPos 3. With no user or no names the id stays, and endPos remains just
            // past it.
            if (qbUser != null && !TextUtils.isEmpty(qbUser.getMemo())) {
                sb.replace(matcher.start() + 1, endPos, qbUser.getMemo());
                endPos = matcher.start() + qbUser.getMemo().length();
            } else if (qbUser != null && !TextUtils.isEmpty(qbUser.getNickName())) {
                sb.replace(matcher.start() + 1, endPos, qbUser.getNickName());
                endPos = matcher.start() + qbUser.getNickName().length();
            } else if (qbUser != null && !TextUtils.isEmpty(qbUser.getFullName())) {
                sb.replace(matcher.start() + 1, endPos, qbUser.getFullName());
                endPos = matcher.start() + qbUser.getFullName().length();
            }
            // The rewritten string is passed on, so offsets in the recursive call refer to it, not
            // to str.
            if (endPos < sb.toString().length()) {
                return dealAtExpression(context, sb.toString(), ownerId, endPos, textView);
            }
            break;
        }

        return sb.toString();
    }

    public static boolean ifSomeOneAtYou(String str, SpannableString spannableString, Pattern patten,
            String ownerId) {
        return false;
    }

    /**
     * 判断输入的@对象是否存在于所选的聊天名单中
     *
     */
    public static String getAtSendString(String str, int start, HashMap<String, String> maps, List<String> tempuri) {
        // Same mention rule as group 1 in getExpressionString: the typed name runs until a
        // character that is neither CJK nor a word character.
        String patternStr="@[\u4E00-\u9FA5\\w]+";
        Pattern patten = Pattern.compile(patternStr);
        Matcher matcher = patten.matcher(str);
        StringBuilder sb = new StringBuilder(str);
        boolean foundAt = matcher.find();
        if (foundAt) {
            matcher.reset();
        }
        while (matcher.find()) {
            String match = matcher.group();
            if (match == null) {
                continue;
            }
            if (matcher.start() < start) {
                continue;
            }
            int startPos = matcher.start();
            int endPos = startPos + match.length();
            String clickString = str.substring(matcher.start() + 1, endPos);// name

            // maps is keyed by the typed name; a non-empty value replaces the name after '@' and
            // is recorded once in tempuri, while unmapped names stay as typed. Example: '@Ann hi'
            // with Ann mapped to a 24-character id becomes '@', the id and ' hi', and the next
            // call starts at 24.
            if (!TextUtils.isEmpty(maps.get(clickString))) {
                sb.replace(matcher.start() + 1, endPos, maps.get(clickString));
                endPos = matcher.start() + maps.get(clickString).length();
                ExpressionUtil.addIfAbsent(tempuri, maps.get(clickString));
            }
            if (endPos < sb.toString().length()) {
                Log.w("sendChatMessage", "sb.toString()======" + sb.toString());
                return getAtSendString(sb.toString(), endPos, maps, tempuri);
            }
            break;
        }

        Log.w("sendChatMessage", "return======" + sb.toString());
        return sb.toString();
    }

    /**
     * Appends madeUri unless an equal string is already present, keeping insertion order; an empty
     * list always receives it.
     */
    private static void addIfAbsent(List<String> tempuri, String madeUri) {
        boolean isRealUri = false;
        for (String string : tempuri) {
            if (string.equals(madeUri)) {
                isRealUri = true;
                break;
            } else {
                isRealUri = false;
            }
        }
        if (!isRealUri) {
            tempuri.add(madeUri);
        }
    }

    /**
     * 表情名称
     */
    public static String[] emojiName = {"[呵呵]", "[哈哈]", "[吐舌]", "[啊]", "[酷]", "[怒]", "[开心]", "[汗]", "[泪]", "[黑线]",
            "[鄙视]", "[不高兴]", "[真棒]", "[钱]", "[疑问]", "[阴险]", "[吐]", "[咦]", "[委屈]", "[花心]", "[呼]", "[笑眼]",
            "[冷]", "[太开心]", "[滑稽]", "[勉强]", "[狂汗]", "[乖]", "[睡觉]", "[惊哭]", "[生气]", "[惊讶]", "[喷]"};

    /**
     * Returns the first 24 characters when strName begins with 24 ASCII letters or digits,
     * otherwise an empty string.
     */
    public static String getId(String strName) {
        String patternStr = "^[0-9A-Za-z]{24}";
        String strId = "";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(strName);
        boolean isMath = matcher.find();
        if (isMath) {
            strId = matcher.group();
        }
        return strId;
    }

    /**
     * Collects the id after each '@' plus 24 alphanumerics at or after start into atList, without
     * duplicates, and returns that same list. The text is never changed, so each call passes str
     * on unchanged, with start moved to the end of the match.
     */
    public static List<String> getAtList(String str, int start, List<String> atList) {
        String patternStr = "@[0-9A-Za-z]{24}";
        Pattern patten = Pattern.compile(patternStr);
        Matcher matcher = patten.matcher(str);
        StringBuilder sb = new StringBuilder(str);
        boolean foundAt = matcher.find();
        if (foundAt) {
            matcher.reset();
        }
        while (matcher.find()) {
            String match = matcher.group();
            if (match == null) {
                continue;
            }
            if (matcher.start() < start) {
                continue;
            }
            int startPos = matcher.start();
            int endPos = startPos + match.length();
            String clickString = str.substring(matcher.start() + 1, endPos);// id
            ExpressionUtil.addIfAbsent(atList, clickString);
            if (endPos < sb.toString().length()) {
                Log.w("sendChatMessage", "sb.toString()======" + sb.toString());
                return getAtList(sb.toString(), endPos, atList);
            }
            break;
        }

        Log.w("sendChatMessage", "return======" + sb.toString());
        return atList;
    }

    /**
     * Replaces each mentioned id whose user has a full name with that name, keeping the '@'; ids
     * with no user or no full name stay as they are.
     */
    public static String changeIdToName(Context context, String str, int start) {
        String patternStr = "@[0-9A-Za-z]{24}";
        Pattern patten = Pattern.compile(patternStr);
        Matcher matcher = patten.matcher(str);
        StringBuilder sb = new StringBuilder(str);
        boolean foundAt = matcher.find();
        if (foundAt) {
            matcher.reset();
        }
        QBUser qbUser = null;
        while (matcher.find()) {
            String match = matcher.group();
            if (match == null) {
                continue;
            }
            if (matcher.start() < start) {
                continue;
            }
            int startPos = matcher.start();
            int endPos = startPos + match.length();
            // Length before any replacement, used to decide whether text follows this match.
            int last = sb.toString().length();
            String clickString = str.substring(matcher.start() + 1, endPos);// id
            qbUser = QbUsersDbManager.getInstance(context)
                    .getUserById1(clickString);
            if (qbUser == null || TextUtils.isEmpty(qbUser.getFullName())) {
                if (endPos < last) {
                    Log.w("sendChatMessage", "sb.toString()======" + sb.toString());
                    return changeIdToName(context, sb.toString(), endPos);
                }
                break;
            }
            // String.replace swaps every occurrence of the id in the whole text, not only this
            // match.
            String replaced = sb.toString().replace(clickString, qbUser.getFullName());
            if (endPos < last) {
                Log.w("sendChatMessage", "sb.toString()======" + sb.toString());
                // The next start shifts by the length change: a 25-character match at 0 replaced
                // by a 3-letter name gives 25 minus 22, so 3.
                return changeIdToName(context, replaced, endPos - (match.length() - qbUser.getFullName().length()));
            }
            // At the end of the text the replacement is copied into sb, which is returned below.
            sb.replace(0, sb.length(), replaced);
            break;
        }

        Log.w("sendChatMessage", "return======" + sb.toString());
        return sb.toString();
    }

    /**
     * 解析消息类型,包括@(@所有人)
     *
     */
    public static SpannableString getExpressionString2(Context context, String str, final String ownerId, TextView textView,
            final List<String> ids) {
        SpannableString spannableString = new SpannableString(str);

        // The mention group here is '@' plus any run of characters other than space and '@', so it
        // ends at the next space or '@' and keeps punctuation: '@Ann, hi' yields the name 'Ann,'.
        String regExpress = "(" + "@[^ @]+" + ")|(" + "\\[([\u4E00-\u9FA5\\w])+\\]" + ")";

        // 创建正则表达式
        Pattern patten = Pattern.compile(regExpress);
        try {
            dealExpression2(context, spannableString, ownerId, patten, 0, textView, ids);
        } catch (Exception e) {
            Log.e("dealExpression", e.toString());
        }
        return spannableString;
    }

    /**处理字符串*/
    public static void dealExpression2(Context context, SpannableString spannableString, final String ownerId, Pattern patten,
            int start, TextView textView, final List<String> ids)
                    throws NoSuchFieldException, IllegalAccessException {
        // Same traversal and emoji handling as dealExpression; only the mention branch differs.
        Matcher matcher = patten.matcher(spannableString);
        boolean foundAt = patten.matcher(spannableString).find();
        if (foundAt) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            matcher.reset();
        }
        // 表情序号在多次匹配之间保留
        int index = 0;
        while (matcher.find()) {
            String key1 = matcher.group(1);// 或得成员名字
            String key2 = matcher.group(2);// 或得表情
            if (key1 == null) {
                if (key2 == null) {
                    continue;
                }
                int resId;
                int i;
                for (i = 0; i < emojiName.length; i++) {
                    if (key2.equals(emojiName[i])) {
                        index = i + 1;
                        break;
                    }
                }
                if (i == emojiName.length) {
                    continue;
                }
                if (matcher.start(2) < start) {
                    continue;
                }
                if(i<9){
                    resId=Integer.parseInt(R.drawable.class.getDeclaredField("f0" + index).get(null).toString());
                }else{
                    resId=Integer.parseInt(R.drawable.class.getDeclaredField("f" + index).get(null).toString());
                }
                if (resId != 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                    int height = bitmap.getWidth();
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, height, height, true);
                    ImageSpan imageSpan = new ImageSpan(newBitmap);
                    int startPos = matcher.start(2);
                    int endPos = startPos + key2.length();
                    spannableString.setSpan(imageSpan, matcher.start(2), endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    if (endPos < spannableString.length()) {
                        //递归
                        dealExpression2(context, spannableString, ownerId, patten, endPos, textView, ids);
                    }
                    break;
                }
            } else {
                if (matcher.start(1) < start) {
                    continue;
                }
                int startPos = matcher.start(1);
                int endPos = startPos + key1.length();

                // An opaque ARGB highlight, applied only when the mention names the current user.
                BackgroundColorSpan bgspan = new BackgroundColorSpan(0xffffe6b5);
                String clickString = spannableString.toString().substring(matcher.start() + 1, endPos);
                boolean isCurrentUser = isMentionOfCurrentUser(context, ids, clickString, ownerId);

                if (isCurrentUser) {
                    spannableString.setSpan(bgspan, matcher.start(1), endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (endPos < spannableString.length()) {//@功能
                    //递归
                    dealExpression2(context, spannableString, ownerId, patten, endPos, textView, ids);
                }
                break;
            }
        }
    }

    /**
     * 判断@的名字是否为当前登录用户
     */
    private static boolean isMentionOfCurrentUser(Context context, final List<String> ids, String clickString,
            String ownerId) {
        String id = ChatSession.getCurrentUser().getId();

        // The mention text is compared only when the current user's id is in ids. It is then
        // checked against that user's memo, nickname for ownerId, and full name, and an exact
        // match on any of them gives true. Null ids, an absent user or no match give false.
        if (ids != null && ids.contains(id)) {
            QBUser qbUser = QbUsersDbManager.getInstance(context)
                    .getUserById(id);
            NickNameDbHelper dbHelper = NickNameDbHelper.getInstance(CoreApp.getInstance());
            String nickName = dbHelper.queryNickName(ownerId, id);
            if (qbUser == null) {
                return false;
            }
            qbUser.setNickName(nickName);
            if (clickString.equals(qbUser.getMemo())) {
                return true;
            } else if (clickString.equals(qbUser.getNickName())) {
                return true;
            } else if (clickString.equals(qbUser.getFullName())) {
                return true;
            }
            return false;
        }
        return false;
    }

}
