/*
 * Callbacks for reporting one selected day, either as year, month and day ints or as a
 * CalendarDay, a selected range, and for supplying a maximum year.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.CalendarListView;

public interface DatePickerController{

    void onDayOfMonthSelected(int year, int month, int day);

    void onDateSelected(SimpleMonthAdapter.CalendarDay day);

    int getMaxYear();

    void onDateRangeSelected(final SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);
}
