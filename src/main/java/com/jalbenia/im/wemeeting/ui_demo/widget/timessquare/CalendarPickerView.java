/*
 * Shows one list row per month, from the start date's month through the end date's month, each as
 * a fixed Sunday-first grid of six weeks. Dates are compared as integer day keys, both against the
 * inclusive bounds set by init and against the set of selectable days. Cells from neighbouring
 * months are blank, days outside the bounds are grey and cannot be tapped, and any other day hands
 * taps to onDayClicked, which picks the listener by set membership. Both setCanSelectedDate and
 * init refresh the adapter.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A scrolling list of months between two dates. Days in the range can be tapped; a day that is in
 * the list given to {@link #setCanSelectedDate(List)} is reported to the OnDateSelectedListener,
 * any other day to the OnInvalidDateSelectedListener. Selectable days are shown highlighted.
 */
public class CalendarPickerView extends ListView {

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }

    public interface OnInvalidDateSelectedListener {
        void onInvalidDateSelected(Date date);
    }

    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * Text color for days in the selectable set; COLOR_OUT_OF_RANGE also colors the week-day
     * header.
     */
    private static final int COLOR_SELECTABLE = Color.parseColor("#2B82F6");
    private static final int COLOR_DAY = Color.parseColor("#333333");
    private static final int COLOR_OUT_OF_RANGE = Color.parseColor("#CCCCCC");

    /**
     * Day 1 of each shown month with its time fields cleared, oldest first.
     */
    private final List<Calendar> months = new ArrayList<Calendar>();
    /** Selectable days as yyyymmdd keys. */
    private final Set<Integer> canSelectedDays = new HashSet<Integer>();
    /**
     * Inclusive bounds as day keys; comparing keys compares dates because year, month and day sit
     * in separate decimal places.
     */
    private int minDay;
    private int maxDay;
    private OnDateSelectedListener dateListener;
    private OnInvalidDateSelectedListener invalidDateListener;
    private final MonthAdapter adapter = new MonthAdapter();

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setAdapter(adapter);
    }

    /**
     * Days that have something to select (for the chat search: days with messages).
     */
    public void setCanSelectedDate(List<Date> dates) {
        // Replaces the set instead of adding to it; several times on the same day collapse into
        // one key.
        canSelectedDays.clear();
        Calendar calendar = Calendar.getInstance();
        for (Date date : dates) {
            calendar.setTime(date);
            canSelectedDays.add(dayKey(calendar));
        }
        // Rebinds the visible months so highlight colors follow the new set.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the months from minDate to maxDate (both days included) and scrolls to the last one.
     */
    public void init(Date minDate, Date maxDate) {
        Calendar min = Calendar.getInstance();
        min.setTime(minDate);
        Calendar max = Calendar.getInstance();
        max.setTime(maxDate);
        minDay = dayKey(min);
        maxDay = dayKey(max);
        months.clear();
        Calendar month = Calendar.getInstance();
        // Clearing first drops the time of day, so only the year, the month and day 1 remain.
        month.clear();
        month.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), 1);
        // Counting months as year * 12 + month compares across years: December of year Y gives 12Y
        // + 11 and the next January 12Y + 12. If max's month comes before min's, no month is
        // added.
        while (month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH)
                <= max.get(Calendar.YEAR) * 12 + max.get(Calendar.MONTH)) {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the newest month.
        setSelection(months.size() - 1);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnInvalidDateSelectedListener(OnInvalidDateSelectedListener listener) {
        invalidDateListener = listener;
    }

    /**
     * Packs a date into yyyymmdd digits, e.g. the 5th of March of year Y gives Y * 10000 + 305, so
     * a larger key is a later day.
     */
    private static int dayKey(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private void onDayClicked(Calendar day) {
        Date date = day.getTime();
        // Membership is checked at tap time, so a set replaced after the month was bound still
        // decides.
        if (canSelectedDays.contains(dayKey(day))) {
            if (dateListener != null) {
                dateListener.onDateSelected(date);
            }
        } else if (invalidDateListener != null) {
            invalidDateListener.onInvalidDateSelected(date);
        }
    }

    /**
     * One row per month: the title, the week-day header and six weeks of day cells.
     */
    private class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Any recycled LinearLayout is taken as a month view from createMonthView, since the
            // adapter has a single view type.
            LinearLayout monthView = convertView instanceof LinearLayout
                    ? (LinearLayout) convertView : createMonthView(parent.getContext());
            bindMonth(monthView, months.get(position));
            return monthView;
        }

        private LinearLayout createMonthView(Context context) {
            LinearLayout monthView = new LinearLayout(context);
            monthView.setOrientation(LinearLayout.VERTICAL);
            // 8 dp in pixels, used around the month and above and below its title.
            int padding = dp(8);
            monthView.setPadding(padding, padding, padding, padding);
            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(16);
            title.setTextColor(COLOR_DAY);
            title.setPadding(0, padding, 0, padding);
            monthView.addView(title);
            monthView.addView(createWeekRow(context, true));
            // Six weeks fit any month with a Sunday start (at most 6 lead cells plus 31 days is 37
            // of 42); unused cells stay blank.
            for (int week = 0; week < 6; week++) {
                monthView.addView(createWeekRow(context, false));
            }
            return monthView;
        }

        private LinearLayout createWeekRow(Context context, boolean header) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 7; i++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(header ? 12 : 15);
                if (header) {
                    cell.setText(WEEK_DAYS[i]);
                    cell.setTextColor(COLOR_OUT_OF_RANGE);
                }
                // Zero width with weight 1 splits the row into seven equal columns; day cells are
                // 40 dp tall, header cells 24 dp.
                row.addView(cell, new LinearLayout.LayoutParams(0, dp(header ? 24 : 40), 1));
            }
            return row;
        }

        private void bindMonth(LinearLayout monthView, Calendar month) {
            ((TextView) monthView.getChildAt(0)).setText(
                    month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
            Calendar day = (Calendar) month.clone();
            // On day 1, the Sunday-based week day gives the number of lead cells: a month starting
            // on Wednesday has offset 3, so the grid begins 3 days earlier.
            int offset = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            day.add(Calendar.DAY_OF_MONTH, -offset);
            for (int week = 0; week < 6; week++) {
                // Children 0 and 1 are the title and the header row, so weeks start at child 2.
                LinearLayout row = (LinearLayout) monthView.getChildAt(2 + week);
                for (int i = 0; i < 7; i++) {
                    TextView cell = (TextView) row.getChildAt(i);
                    // A clone is passed because day keeps moving; the cell's click listener keeps
                    // that clone.
                    bindDay(cell, (Calendar) day.clone(), day.get(Calendar.MONTH) == month.get(Calendar.MONTH));
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }

        private void bindDay(TextView cell, final Calendar day, boolean inMonth) {
            // Neighbouring-month cells are emptied and lose any listener left from a month bound
            // earlier to this recycled view.
            if (!inMonth) {
                cell.setText("");
                cell.setOnClickListener(null);
                cell.setClickable(false);
                return;
            }
            int key = dayKey(day);
            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            // Out-of-range days keep their number but turn grey and cannot be tapped.
            if (key < minDay || key > maxDay) {
                cell.setTextColor(COLOR_OUT_OF_RANGE);
                cell.setOnClickListener(null);
                cell.setClickable(false);
                return;
            }
            // The color is set on every bind, so a recycled cell drops its earlier highlight.
            cell.setTextColor(canSelectedDays.contains(key) ? COLOR_SELECTABLE : COLOR_DAY);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayClicked(day);
                }
            });
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 8 dp at density 2.625 is 21.0, plus 0.5 truncates to 21.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
