/*
 * Static helpers that turn epoch milliseconds or Date values into display strings for message
 * times, conversation labels, elapsed durations and chronometer readings, and that test where a
 * timestamp falls relative to the present moment. Methods that compare with the present read the
 * clock through Calendar.getInstance or System.currentTimeMillis in the default time zone, so
 * their results depend on when and where they run. The relative formatters pick a label by calling
 * the isYesterday, isSameYear and isToday predicates, and toDay turns instants into local day
 * numbers for day-level comparisons. The only shared state is msFormat, which timeParseMinute
 * switches to UTC before each use; the other formatters build a new SimpleDateFormat on every
 * call.
 */
package com.jalbenia.im.wemeeting.utils;

import android.widget.Chronometer;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static members, and the private constructor stops it from being instantiated.
 */
public class TimeUtils {

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000). isSameDayOfMillis and toDay both depend on
     * this value.
     */
    public static final long MILLIS_IN_DAY = 86400000L;
    public static final int SECONDS_IN_DAY = 86400;

    /**
     * Shared minute:second formatter. Because timeParseMinute sets it to UTC before formatting, a
     * millisecond count reads as elapsed time. For example, 125000 ms gives "02:05".
     */
    private static SimpleDateFormat msFormat = new SimpleDateFormat("mm:ss");

    private TimeUtils() {
    }

    public static String getTime(long millis) {
        // Uses a 24-hour clock in the default time zone, so 13:05 local time gives "13:05".
        DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return dateFormat.format(new Date(millis));
    }

    public static String getTime(Date dateSended) {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return dateFormat.format(dateSended);
    }

    public static String getDate(long millis) {
        // The month name comes from the default locale, and the day is padded to two digits.
        DateFormat dateFormat = new SimpleDateFormat("MMMM dd", Locale.getDefault());
        return dateFormat.format(new Date(millis));
    }

    public static String getDate(Date dateSended) {
        DateFormat dateFormat = new SimpleDateFormat("MMMM dd", Locale.getDefault());
        return dateFormat.format(dateSended);
    }

    public static long getDateAsHeaderId(long millis) {
        // Gives the same number for every instant on one local calendar day. For example, 5 March
        // 2024 becomes "05032024" and then 5032024 once the leading zero is dropped. Because the
        // day comes first, these ids tell days apart but do not sort in date order.
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        return Long.parseLong(dateFormat.format(new Date(millis)));
    }

    public static long getDateAsHeaderId(Date dateSended) {
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        return Long.parseLong(dateFormat.format(dateSended));
    }

    public static long getHHmm(Date dateSended) {
        // 09:05 formats as "0905" and parses as 905, so the result is hours * 100 + minutes.
        DateFormat dateFormat = new SimpleDateFormat("HHmm", Locale.getDefault());
        return Long.parseLong(dateFormat.format(dateSended));
    }

    public static long getHHmm(long millis) {
        DateFormat dateFormat = new SimpleDateFormat("HHmm", Locale.getDefault());
        return Long.parseLong(dateFormat.format(new Date(millis)));
    }

    /**
     * Returns true only when millis is strictly later than the point three calendar days before
     * nowMills.
     */
    public static boolean isLatestWeek(long millis,long nowMills){
        Date msgTime = new Date(millis);
        Date curTime = new Date(nowMills);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curTime);
        // Calendar arithmetic moves back three calendar days, not a fixed 259200000 ms. With now
        // at day 10 12:00, the cutoff is day 7 12:00, and a message at exactly that moment gives
        // interval 0 and false.
        calendar.add(calendar.DATE,-3);//把日期往前移动三天
        curTime=calendar.getTime();
        long interval = curTime.getTime() - msgTime.getTime();
        return interval < 0;
    }

    /**
     * 格式化时间
     */
    public static String formatDate(Date date) {
        Calendar now = Calendar.getInstance();

        Calendar temp = Calendar.getInstance();
        temp.setTime(date);

        StringBuffer buffer = new StringBuffer();
        // An earlier year gets the full date, e.g. "2023-03-05 ". A later year falls to the else
        // branch, where only month and day are compared with today.
        if (temp.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
            buffer.append(temp.get(Calendar.YEAR));
            buffer.append("-");

            if ((temp.get(Calendar.MONTH) + 1) < 10) {
                buffer.append("0");
            }
            buffer.append((temp.get(Calendar.MONTH) + 1));

            buffer.append("-");

            if (temp.get(Calendar.DATE) < 10) {
                buffer.append("0");
            }
            buffer.append(temp.get(Calendar.DATE));

            buffer.append(" ");
        } else {
            // Another day of the current year gets "MM-dd ", e.g. "03-05 ". Today gets no date
            // prefix, so the result is just "HH:mm".
            if (temp.get(Calendar.MONTH) != now.get(Calendar.MONTH)
                    || temp.get(Calendar.DATE) != now.get(Calendar.DATE)) {
                if ((temp.get(Calendar.MONTH) + 1) < 10) {
                    buffer.append("0");
                }
                buffer.append((temp.get(Calendar.MONTH) + 1));

                buffer.append("-");

                if (temp.get(Calendar.DATE) < 10) {
                    buffer.append("0");
                }
                buffer.append(temp.get(Calendar.DATE));

                buffer.append(" ");
            }
        }

        // The time part is always appended, with hour and minute padded by hand to two digits
        // each. For example, 8:07 becomes "08:07".
        if (temp.get(Calendar.HOUR_OF_DAY) < 10) {
            buffer.append("0");
        }
        buffer.append(temp.get(Calendar.HOUR_OF_DAY));

        buffer.append(":");

        if (temp.get(Calendar.MINUTE) < 10) {
            buffer.append("0");
        }
        buffer.append(temp.get(Calendar.MINUTE));
        return buffer.toString();
    }

    /**
     * 格式化时间
     */
    public static String formatLongDate(long date) {
        Calendar now = Calendar.getInstance();

        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);

        StringBuffer buffer = new StringBuffer();

        // Yesterday is checked before the year test, so a timestamp from 31 December viewed on 1
        // January gives "昨天 23:10" rather than a full date.
        if(TimeUtils.isYesterday(date)){
            buffer.append("昨天 ");
        }else {
            if (temp.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
                buffer.append(temp.get(Calendar.YEAR));
                buffer.append("-");

                if ((temp.get(Calendar.MONTH) + 1) < 10) {
                    buffer.append("0");
                }
                buffer.append((temp.get(Calendar.MONTH) + 1));

                buffer.append("-");

                if (temp.get(Calendar.DATE) < 10) {
                    buffer.append("0");
                }
                buffer.append(temp.get(Calendar.DATE));

                buffer.append(" ");
            } else {
                if (temp.get(Calendar.MONTH) != now.get(Calendar.MONTH)
                        || temp.get(Calendar.DATE) != now.get(Calendar.DATE)) {
                    if ((temp.get(Calendar.MONTH) + 1) < 10) {
                        buffer.append("0");
                    }
                    buffer.append((temp.get(Calendar.MONTH) + 1));

                    buffer.append("-");

                    if (temp.get(Calendar.DATE) < 10) {
                        buffer.append("0");
                    }
                    buffer.append(temp.get(Calendar.DATE));

                    buffer.append(" ");
                }
            }
        }

        if (temp.get(Calendar.HOUR_OF_DAY) < 10) {
            buffer.append("0");
        }
        buffer.append(temp.get(Calendar.HOUR_OF_DAY));

        buffer.append(":");

        if (temp.get(Calendar.MINUTE) < 10) {
            buffer.append("0");
        }
        buffer.append(temp.get(Calendar.MINUTE));
        return buffer.toString();
    }

    /**
     * 格式化时间，不显示今天
     */
    public static String formatDialogDate(Date date) {
        Calendar now = Calendar.getInstance();

        Calendar temp = Calendar.getInstance();
        temp.setTime(date);

        StringBuffer buffer = new StringBuffer();

        // A date whose month or day differs from today becomes an unpadded "M月d日" such as "3月5日".
        // The year is not compared, so the same month and day in another year shows only the time.
        if(temp.get(Calendar.MONTH) != now.get(Calendar.MONTH)
                || temp.get(Calendar.DATE) != now.get(Calendar.DATE)){
            buffer.append(temp.get(Calendar.MONTH) + 1);
            buffer.append("月");
            buffer.append(temp.get(Calendar.DATE));
            buffer.append("日");
        }else {
            if (temp.get(Calendar.HOUR_OF_DAY) < 10) {
                buffer.append("0");
            }
            buffer.append(temp.get(Calendar.HOUR_OF_DAY));

            buffer.append(":");

            if (temp.get(Calendar.MINUTE) < 10) {
                buffer.append("0");
            }
            buffer.append(temp.get(Calendar.MINUTE));
        }
        return buffer.toString();
    }

    public static boolean isYesterday(long date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        // Moves the date forward one day and compares year, month and day with now. Calendar
        // handles rollover, so 2024-03-31 23:00 becomes 2024-04-01 and counts as yesterday on 1
        // April.
        temp.add(Calendar.DATE,1);
        if((temp.get(Calendar.YEAR) == now.get(Calendar.YEAR))&&(temp.get(Calendar.MONTH) == now.get(Calendar.MONTH))&&(temp.get(Calendar.DATE) == now.get(Calendar.DATE))) {
            return true;
       }else {
            return false;
        }
    }

    public static boolean isYesterday(Date date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTime(date);
        // Works the same way as the millisecond overload, but starts from a Date.
        temp.add(Calendar.DATE,1);
        if((temp.get(Calendar.YEAR) == now.get(Calendar.YEAR))&&(temp.get(Calendar.MONTH) == now.get(Calendar.MONTH))&&(temp.get(Calendar.DATE) == now.get(Calendar.DATE))) {
            return true;
        }else {
            return false;
        }
    }

    private static boolean isSameYear(long date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        // Compares only the year field in the default time zone.
        if(now.get(Calendar.YEAR) == temp.get(Calendar.YEAR)) {
            return true;
        }else {
            return false;
        }
    }

    private static boolean isSameYear(Date date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTime(date);
        if(now.get(Calendar.YEAR) == temp.get(Calendar.YEAR)) {
            return true;
        }else {
            return false;
        }
    }

    public static String formatDialogLongDate(long date) {
        long currentTime = System.currentTimeMillis();
        long relTime = currentTime - date;
        Calendar now = Calendar.getInstance();

        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        StringBuffer buffer = new StringBuffer();
        // Checks run in this order: under one minute (this also catches future times, because a
        // negative relTime divides to 0 or less), then yesterday, then minutes, then today's time,
        // then a date. Because of this order, a message sent at 23:55 and viewed at 00:05 shows
        // "昨天" and not "10分钟前".
        if(relTime/(1000*60)<1){
            //一分鐘以内
            buffer.append("刚刚");
        }
        else if (isYesterday(date)) {
            buffer.append("昨天");
        }else if(relTime/(1000*60*60)<1){
            //3600 000毫秒为一个小时
            buffer.append((int)relTime/1000/60 );
            buffer.append("分钟前");
        }else if(relTime/(1000*60*60*24)<1){
            SimpleDateFormat sfT =new SimpleDateFormat("HH:mm");
            String t=sfT.format(new Date(date) );
            buffer.append(t);
        }else {
            // Times a day or more old show as "MM-dd" within the current year and as "yyyy-MM-dd"
            // otherwise.
            if(TimeUtils.isSameYear(date)){
                //同一年
                SimpleDateFormat sf =new SimpleDateFormat("MM-dd");
                String s=sf.format(new Date(date)   );
                buffer.append(s);
            }else{
                //不是同一年
                SimpleDateFormat sf =new SimpleDateFormat("yyyy-MM-dd");
                String s=sf.format(new Date(date)   );
                buffer.append(s);
            }
        }
        return buffer.toString();
    }

    public static String formatCollectionLongDate(long date) {
        long currentTime = System.currentTimeMillis();
        Calendar now = Calendar.getInstance();

        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        StringBuffer buffer = new StringBuffer();

        // Today's times show only "HH:mm". Other days use the same year rule as
        // formatDialogLongDate, but with no "just now", minutes-ago or yesterday labels.
        if (TimeUtils.isToday(date)) {
            SimpleDateFormat sfT =new SimpleDateFormat("HH:mm");
            String t=sfT.format(new Date(date) );
            buffer.append(t);
        } else {
            if (isSameYear(date)) {
                SimpleDateFormat sf =new SimpleDateFormat("MM-dd");
                String s=sf.format(new Date(date)   );
                buffer.append(s);
            } else {
                //不是同一年
                SimpleDateFormat sf =new SimpleDateFormat("yyyy-MM-dd");
                String s=sf.format(new Date(date)   );
                buffer.append(s);

            }
        }
        return buffer.toString();
    }

    public static String formatMergeMessageLongDate(long date) {
        long currentTime = System.currentTimeMillis();
        long relTime = currentTime - date;
        Calendar now = Calendar.getInstance();

        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        StringBuffer buffer = new StringBuffer();


            // Always shows the full "yyyy-MM-dd" date, whatever its distance from now.
            SimpleDateFormat sfT =new SimpleDateFormat("yyyy-MM-dd");
            String t=sfT.format(new Date(date) );

            buffer.append(t);

        return buffer.toString();
    }

    public static String formatMessageLongDate(long date) {
        long currentTime = System.currentTimeMillis();
        long relTime = currentTime - date;
        Calendar now = Calendar.getInstance();

        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        StringBuffer buffer = new StringBuffer();


            // Always shows month, day and time without the year, e.g. "03-05 14:30".
            SimpleDateFormat sfT =new SimpleDateFormat("MM-dd HH:mm");
            String t=sfT.format(new Date(date) );

            buffer.append(t);

        return buffer.toString();
    }

    //格式化会话时间
    public static String formatDialogDateNew(Date test) {
        // Follows the same branch order as formatDialogLongDate, but takes a Date and uses the
        // Date overloads of isYesterday and isSameYear. A null argument throws a
        // NullPointerException at getTime.
        Date date = test;
        long date2 = test.getTime();

        long currentTime = System.currentTimeMillis();
        long relTime = currentTime - date2;
        Calendar now = Calendar.getInstance();

        Calendar temp = Calendar.getInstance();
        temp.setTime(test);
        StringBuffer buffer = new StringBuffer();
        if(relTime/(1000*60)<1){
            //一分鐘以内
            buffer.append("刚刚");
        }
        else if (isYesterday(date)) {
            buffer.append("昨天");
        }else if(relTime/(1000*60*60)<1){
            //3600 000毫秒为一个小时
            buffer.append((int)relTime/1000/60 );
            buffer.append("分钟前");
        }else if(relTime/(1000*60*60*24)<1){
            SimpleDateFormat sfT =new SimpleDateFormat("HH:mm");
            String t=sfT.format(new Date(date2) );
            buffer.append(t);
        }else {
            if(TimeUtils.isSameYear(date)){
                //同一年
                SimpleDateFormat sf =new SimpleDateFormat("MM-dd");
                String s=sf.format(new Date(date2)   );
                buffer.append(s);
            }else{
                //不是同一年
                SimpleDateFormat sf =new SimpleDateFormat("yyyy-MM-dd");
                String s=sf.format(new Date(date2)   );
                buffer.append(s);
            }
        }
        return buffer.toString();
    }

    public static String getChronometerSeconds(Chronometer c)
    {
        String res = null;

        String retA = c.getText().toString();
        // Works out the format from the text length. Seven characters mean "H:MM:SS", so "1:02:03"
        // gives 3723. Five characters mean "MM:SS", so "12:34" gives 754.
        if ( retA.length() == 7)
        {
            String[] temp = retA.split(":");
            int k = Integer.parseInt(temp[0]) * 3600
                    + Integer.parseInt(temp[1]) * 60
                    + Integer.parseInt(temp[2]);
            res = String.valueOf(k);
        }
        else if( retA.length() == 5)
        {
            String[] temp = retA.split(":");
            int k = Integer.parseInt(temp[0]) * 60 + Integer.parseInt(temp[1]);
            res = String.valueOf(k);
        }
        else
        {
            res = String.valueOf(0);
        }
        return res;
    }

    public static boolean isSameDayOfMillis(final long ms1, final long ms2) {
        // The range check rejects instants a full day or more apart before the day numbers are
        // compared. toDay then places both instants in the default zone, so 23:59 and 00:01 of the
        // next local day are two minutes apart but still different days.
        final long interval = ms1 - ms2;
        return interval < MILLIS_IN_DAY
                && interval > -1L * MILLIS_IN_DAY
                && toDay(ms1) == toDay(ms2);
    }

    private static long toDay(long ms) {
        // Adds the zone offset in effect at ms, then divides by whole days, giving local days
        // since the epoch. For example, in UTC+8 an instant at 16:00 UTC on day N becomes 00:00
        // and counts as day N+1.
        return (ms + TimeZone.getDefault().getOffset(ms)) / MILLIS_IN_DAY;
    }

    public static String timeParse(long duration) {
        String time = "";
        // Durations over one second go through msFormat. Shorter ones are built by hand, with
        // seconds rounded: 600 ms gives round(0.6) = 1 and "00:01", and 400 ms gives "00:00".
        if (duration > 1000) {
            time = timeParseMinute(duration);
        }else {
            long minute = duration / 60000;
            long seconds = Math.round((duration % 60000) / 1000.00f);

            if (minute < 10) {
                time += "0";
            }
            time += minute + ":";
            if (seconds < 10) {
                time += "0";
            }
            time += seconds;
        }
        return time;
    }

    public static String timeParseMinute(long duration) {
        try {
            // The zone is set again on every call, because msFormat is shared and UTC keeps a raw
            // millisecond count from picking up a local offset. DateFormat.format accepts the
            // Number as milliseconds since the epoch.
            msFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return msFormat.format(duration);

        }catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Reached only when formatting throws. The exception is printed and this fixed fallback is
        // returned.
        return "0:00";
    }

    public static String getOldDate(int dates){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();

        Date dateT = null;
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        // The lenient Calendar normalises an out-of-range day. For example, on 2024-03-02 with
        // dates = -5, the day becomes -3, which resolves to 2024-02-26.
        c.set(Calendar.DATE,c.get(Calendar.DATE)+dates);
        try {
            // The string is formatted, parsed back, and formatted again, so the result is always
            // the plain "yyyy-MM-dd" of the shifted day.
            dateT = sdf.parse(sdf.format(c.getTime()));
        } catch (ParseException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return sdf.format(dateT);
    }

    public static boolean isToday(long date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        // Adding zero days leaves temp unchanged, so this compares the date's year, month and day
        // with today's.
        temp.add(Calendar.DATE,0);
        if((temp.get(Calendar.YEAR) == now.get(Calendar.YEAR))&&(temp.get(Calendar.MONTH) == now.get(Calendar.MONTH))&&(temp.get(Calendar.DATE) == now.get(Calendar.DATE))) {
            return true;
        }else {
            return false;
        }
    }

    public static boolean isThreedaysAgo(long date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        // This returns true when the date moved forward seven days falls on or after today.
        temp.add(Calendar.DATE,7);
        // Compares local day numbers from toDay, so the time of day does not matter. For example,
        // a date on day N gives true while today is N+7 or earlier, and any future date also gives
        // true.
        if(toDay(temp.getTimeInMillis()) >= toDay(now.getTimeInMillis())) {
            return true;
        }else {
            return false;
        }
    }

    public static boolean isWeekAgo(long date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        // This returns true when the date moved forward 30 days falls on or after today.
        temp.add(Calendar.DATE,30);
        // Uses the same day-number rule with a 30-day span: a date on day N stays true through day
        // N+30.
        if(toDay(temp.getTimeInMillis()) >= toDay(now.getTimeInMillis())) {
            return true;
        }else {
            return false;
        }
    }

    public static boolean isMonthAgo(long date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);

        // Finds the first day of the month that contains the day 30 days ago. For example, on
        // 2024-03-15 that is 2024-02-14, then 2024-02-01. Because every day of the month is at
        // least 1, any date in February 2024 gives true.
        now.add(Calendar.DATE,-30);
        now.set(Calendar.DATE, 1);
        if((temp.get(Calendar.YEAR) == now.get(Calendar.YEAR))&&(temp.get(Calendar.MONTH) == now.get(Calendar.MONTH))&&(temp.get(Calendar.DATE) >= now.get(Calendar.DATE))) {
            return true;
        }else {
            return false;
        }
    }

    public static boolean lastMonth(long date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        // Gives true when the date is in the same year and month as the day 30 days before today.
        // On 2024-03-31 that day is 2024-03-01, so dates in March itself match.
        now.add(Calendar.DATE,-30);

        if((temp.get(Calendar.YEAR) == now.get(Calendar.YEAR))&&(temp.get(Calendar.MONTH) == now.get(Calendar.MONTH))) {
            return true;
        }else {
            return false;
        }
    }
    //取得上个月的月份（1-12）
    public static  int getlastMonth(){
        Calendar now = Calendar.getInstance();

        // Calendar.MONTH counts from 0, so the current 0-based month equals last month's 1-based
        // number. For example, April (3) gives 3, meaning March, and January (0) wraps to 12.
        if(now.get(Calendar.MONTH)<=0)
            return 12+now.get(Calendar.MONTH);
        else
            return now.get(Calendar.MONTH);
    }
    public static  int getlastTwoMonth(){
        Calendar now = Calendar.getInstance();

        // Gives the 1-based month two months back: March (2) gives 1, February (1) gives 12, and
        // January (0) gives 11.
        if(now.get(Calendar.MONTH)-1<=0)
            return 11+now.get(Calendar.MONTH);
        else
            return now.get(Calendar.MONTH)-1;
    }

    public static boolean lastTwoMonth(long date){
        Calendar now = Calendar.getInstance();
        Calendar temp = Calendar.getInstance();
        temp.setTimeInMillis(date);
        // Moves to the first of the month, then back two months. Calendar rolls the year, so on
        // 2024-01-20 the target is 2023-11-01 and any November 2023 date matches.
        now.set(Calendar.DATE, 1);
        now.add(Calendar.MONTH, -2);

        if((temp.get(Calendar.YEAR) == now.get(Calendar.YEAR))&&(temp.get(Calendar.MONTH) == now.get(Calendar.MONTH))) {
            return true;
        }else {
            return false;
        }
    }

}
