/*
 * Lists the chat groups stored in the local dialog database and filters them as the user types in
 * a search box. Each non-empty keyword starts a MyThread that queries the database off the main
 * thread and then posts itself to the handler. The handler copies that thread's result into the
 * shared dialogs list only if the thread is still myThread, then rebuilds the adapter through
 * showGroups. Clearing the box reloads every group synchronously. Tapping a row either returns the
 * chosen dialog to the caller as an activity result, in forward mode, or opens a chat screen for
 * it.
 */
package com.jalbenia.im.wemeeting.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.search.adapter.SearchGroupAdapter;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.utils.FastTwiceItemClickListener;
import com.jalbenia.im.wemeeting.utils.qb.LoadingDialog;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyGroupActivity extends SwipeBackBaseActivity {

    private EditText editSearchGroup;
    private TextView textDialogNum;
    private ListView myGroupListView;
    LoadingDialog loadingDialog;
    private SearchGroupAdapter myGroupAdapter;
    String searchKeyword;
    /**
     * Read from the "isForward" extra in onCreate; when true the list acts as a picker whose
     * selection is handed back through setResult instead of opening a chat.
     */
    boolean isForward = false;
    /**
     * Backing list shared with every adapter built here; item clicks index into it by position, so
     * its contents and the displayed rows need to stay in step.
     */
    List<QBChatDialog> dialogs = new ArrayList<>();

    /**
     * Current search thread; the handler compares each incoming result against this reference, so
     * replacing or nulling it discards a result still pending.
     */
    MyThread myThread = null;
    // Set when a running search is superseded
    boolean isInterupt = false;

    public static void start(Context context){
        Intent intent = new Intent(context, MyGroupActivity.class);
        context.startActivity(intent);
    }

    /**
     * The one-argument overload sends no extra, and onCreate then reads the default of false.
     */
    public static void start(Context context, boolean isForward) {
        Intent intent = new Intent(context, MyGroupActivity.class);
        intent.putExtra("isForward",isForward);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
       super.onViewPositionChanged(fractionAnchor,fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        loadingDialog = new LoadingDialog(this);
        // Not focusable and not cancelable, so it stays up until showGroups or the handler
        // dismisses it, without taking input focus from the window beneath.
        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Read before initViews, because both the title and the click behaviour depend on it.
        isForward = getIntent().getBooleanExtra("isForward",false);
        initViews();
        initData();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }



    private void initViews() {
        if (isForward) {
            initTitle("选择一个群组", true);
        }else {
            initTitle("我的群组", true);
        }

        editSearchGroup = _findViewById(R.id.edit_search_group);
        editSearchGroup.addTextChangedListener(textWatcher);

        textDialogNum = _findViewById(R.id.tv_groupNum);

        myGroupListView = _findViewById(R.id.my_group_list);
        myGroupListView.setOnItemClickListener(new FastTwiceItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks act only when isTimeEnabled() returns true.
                if(isTimeEnabled()){
                    if (isForward) {
                        Intent intent = new Intent();
                        // The dialog is cast to Serializable so it can be stored as an intent
                        // extra under "selectDialog".
                        intent.putExtra("selectDialog", (Serializable) dialogs.get(position));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }else {
                        ChatActivity.startForResult(MyGroupActivity.this, 165, dialogs.get(position));
                    }
                }
            }
        });
    }


    private void initData() {
        QbDialogDbManager dbManager = QbDialogDbManager.getInstance(getApplicationContext());
        // addAll appends, so dialogs has to be cleared first, as showGroups does, or groups would
        // be listed twice.
        dialogs.addAll(dbManager.getAllGroups());
        // The last argument is the filter string; showGroups passes the keyword there instead of
        // null.
        myGroupAdapter = new SearchGroupAdapter(this, dialogs, true,null);
        myGroupListView.setAdapter(myGroupAdapter);
        textDialogNum.setText("共" + dialogs.size() + "个群组");

    }

    private void searchGroup(String input) {
        QbDialogDbManager dbManager = QbDialogDbManager.getInstance(getApplicationContext());
        // Runs on MyThread, keeping the matches on that thread until the handler applies them on the main thread.
        ((MyThread) Thread.currentThread()).result = new ArrayList<>(dbManager.getGroupsByKeyword(input));
    }

    final void showGroups(String filterString){

        if (myThread != null && myThread.isAlive()){
            myThread.interrupt();
        }
        // Nulling myThread makes the handler ignore any result that an in-flight search posts
        // later.
        myThread = null;

        // An empty filter reloads every group; a non-empty one shows whatever the finished search
        // already put in dialogs.
        if (TextUtils.isEmpty(filterString)) {
            dialogs.clear();
            initData();
        } else {
            // Reached from the handler once dialogs holds the matches; the new adapter carries
            // filterString, and the count label is refreshed from the same list.
            myGroupListView.setVisibility(View.VISIBLE);
            myGroupAdapter = new SearchGroupAdapter(MyGroupActivity.this, dialogs, true, filterString);
            myGroupListView.setAdapter(myGroupAdapter);
            textDialogNum.setText("共" + dialogs.size() + "个群组");
        }
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Stored in a field because MyThread.run reads it when it starts, and the handler
            // later passes it to showGroups.
            searchKeyword = editable.toString();
            Log.d("searchKeyword",searchKeyword);
            if (!TextUtils.isEmpty(searchKeyword)){
                loadingDialog.show();

                // The search never checks its interrupt flag, so the superseded thread still
                // finishes and posts message 0; the handler drops any result not from myThread.
                if (myThread != null && myThread.isAlive()) {
                    myThread.interrupt();
                    isInterupt = true;
                    myThread = null;
                }
                // For example, typing "a" then "ab" quickly starts thread A and then thread B; A's
                // message arrives with obj A, which is not myThread (B), so A's matches are
                // skipped.
                myThread = new MyThread();
                myThread.start();
            }else {
                hideLoadingView();
                showGroups(searchKeyword);
            }
        }
    };

    public class MyThread extends Thread{
        List<QBChatDialog> result = new ArrayList<>();

        @Override
        public synchronized void run() {
            super.run();
            searchGroup(searchKeyword);
            // Sends itself as msg.obj so the handler can check identity against myThread and read
            // result.
            handler.obtainMessage(0, this).sendToTarget();
        }
    }
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity,
     * the main thread, where touching views is allowed.
     */
    private Handler handler = new Handler(){

        @Override
        public synchronized void handleMessage(Message msg) {
            if (msg.what == 0)  {
                // Applies only the result of the current search; superseded or cancelled ones are
                // skipped.
                if (msg.obj == myThread) {
                    dialogs.clear();
                    dialogs.addAll(((MyThread) msg.obj).result);
                    // No matches: shows the no-data view and dismisses the loader directly instead
                    // of rebuilding the adapter through showGroups.
                    if (dialogs.size() == 0) {
                        Log.d("handler---", "do this2");
                        if (myThread != null && myThread.isAlive()) {
                            myThread.interrupt();
                            myThread = null;
                        }
                        showNoDataView();
                        if (loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                        }
                    } else {
                        Log.d("handler---", "do this1");
                        hideLoadingView();
                        showGroups(searchKeyword);
                    }
                }
                // Reset after every message of type 0, whether its result was applied or skipped.
                isInterupt = false;
            }
        }
    };

}
