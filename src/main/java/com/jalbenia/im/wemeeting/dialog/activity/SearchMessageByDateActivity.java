/*
 * Shows a calendar of one group chat's history and opens the chat at the day the user picks.
 * onCreate loads every date that has messages for the dialog from the local database and derives
 * the calendar range from them. It logs that range, then initView hands the dates and range to
 * CalendarPickerView. When the dialog has no stored dates, the range falls back to the past month
 * up to now. Picking an allowed day starts ChatActivity with that day's time in milliseconds;
 * picking any other day shows a toast saying the date has no chat records.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.timessquare.CalendarPickerView;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SearchMessageByDateActivity extends SwipeBackBaseActivity {
    private final static String EXTRA_DIALOG = "dialog";
    Date minDate;
    Date maxDate;
    ArrayList<Date> allDate = new ArrayList<Date>();
    /**
     * Both Calendars are taken when the activity is constructed, so the fallback range ends at
     * that moment.
     */
    final Calendar start = Calendar.getInstance();
    final Calendar end = Calendar.getInstance();
    QBChatDialog qbDialog;
    private CalendarPickerView calendarPickerView;
    private Context context ;

    public static void start(Context context, QBChatDialog dialog) {
        Intent intent = new Intent(context, SearchMessageByDateActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_message_by_date);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        context = SearchMessageByDateActivity.this;
        qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);
        allDate = MessageDbManager.getInstance(this).getAllMessagesDateByDialog(qbDialog.getDialogId());
        // The first and last entries become the range bounds, so the dates are taken in the order
        // the database returns them, earliest first.
        if (allDate != null && allDate.size() > 0) {
            minDate = allDate.get(0);
            maxDate = allDate.get(allDate.size() - 1);
        } else {
            // Calendar.add clamps the day of the month. Opened on the 31st, with a 30-day previous
            // month, the range starts on the 30th.
            start.add(Calendar.MONTH, -1);
            minDate = start.getTime();
            maxDate = end.getTime();
        }
        DateFormat sdf = DateFormat.getDateInstance(DateFormat.MEDIUM);
        Log.w("最小值===", sdf.format(minDate.getTime()));
        Log.w("最大值===", sdf.format(maxDate.getTime()));

        for (Date da : allDate) {
            Log.w("所有的===", sdf.format(da.getTime()));
        }

        initView();
    }

    private void initView() {
        initTitle("按日期查找",true);

        calendarPickerView = (CalendarPickerView) findViewById(R.id.calendar_view);
        // An exception from any picker call is logged, and the setup steps after the failing call
        // are skipped.
        try {
            // The allowed dates are set before init supplies the range bounds.
            calendarPickerView.setCanSelectedDate(allDate);
            calendarPickerView.init(minDate, maxDate);//设置起始日期和结束日期

            calendarPickerView.setOnInvalidDateSelectedListener(new CalendarPickerView.OnInvalidDateSelectedListener() {

                @Override
                public void onInvalidDateSelected(Date date) {
                    Toaster.shortToast("当前日期没有聊天记录");
                }
            });

            calendarPickerView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
                @Override
                public void onDateSelected(Date date) {
                    // The selected Date's epoch milliseconds are the position handed to
                    // ChatActivity.
                    long time = date.getTime();
                    ChatActivity.start(SearchMessageByDateActivity.this, qbDialog, time);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.w("Exception", e + "");
        }
    }


    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
