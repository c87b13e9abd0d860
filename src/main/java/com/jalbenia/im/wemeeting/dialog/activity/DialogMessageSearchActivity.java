/*
 * Searches one dialog's locally stored text messages as the user types, and shows the matches in a
 * list. Each non-empty keystroke starts a MyThread that loads and filters every message off the UI
 * thread, then posts back to the handler. The handler uses the myThread reference to decide
 * whether a posted result is still current; any older result is dropped. An empty query shows the
 * home layout, which links to search-by-date and, in group dialogs only, search-by-member. Tapping
 * a match opens it in ChatActivity.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.dialog.adapter.DialogMessageSearchAdapter;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.utils.qb.LoadingDialog;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

public class DialogMessageSearchActivity extends SwipeBackBaseActivity {
    private static final String EXTRA_DIALOG = "dialog";
    /**
     * Dialog to search, read from the start intent; its id selects the messages and its type
     * decides whether member search is offered.
     */
    QBChatDialog qbDialog;
    private MessageDbManager messageDbManager;
    LoadingDialog dialog;

    private View layoutHomepage, layoutByDate, layoutByMember;
    private EditText editSearch;
    private TextView textCancel;
    private ListView listMessage;
    private DialogMessageSearchAdapter messagesAdapter;
    /**
     * The keyword the worker threads read, and the one passed to the adapter when results are
     * shown.
     */
    String searchKeyword;
    private List<QBChatMessage> resultMessages = new ArrayList<>();
    List<QBChatMessage> messageResults = new ArrayList<>();

    MyThread myThread = null;

    /**
     * Runs the search off the UI thread, then posts what=0 with itself as obj. It fills its own
     * lists, which the handler publishes into resultMessages and messageResults on the UI thread.
     */
    public class MyThread extends Thread {
        final List<QBChatMessage> all = new ArrayList<>();
        final List<QBChatMessage> matches = new ArrayList<>();

        @Override
        public void run() {
            super.run();
            search(searchKeyword);
            handler.sendMessage(handler.obtainMessage(0, this));
        }
    }

    /**
     * Set when a running search is superseded. The handler shows only the current thread's
     * completion and always resets it afterwards. interrupt() only sets the thread's flag, and
     * search never checks it, so the older thread still finishes and posts.
     */
    boolean isInterupt = false;

    private TextWatcher editWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty query goes through showSearchResults too, which drops the running thread
            // reference, so its later post is ignored and the home layout stays visible.
            searchKeyword = s.toString();
            if (TextUtils.isEmpty(searchKeyword)) {
                hideLoadingView();
                showSearchResults(searchKeyword);
            } else {
                dialog.show();
                // Setting myThread to the new thread makes the handler ignore the old one.
                // Example: typing "a" then "ab" starts A, then B; A's post fails the identity
                // check and only B's matches appear.
                if (myThread != null && myThread.isAlive()) {
                    myThread.interrupt();
                    isInterupt = true;
                    myThread = null;
                }
                myThread = new MyThread();
                myThread.start();
            }
        }
    };


    /**
     * Built during construction on the UI thread, so handleMessage runs there and is the only
     * place the shared lists are replaced.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (msg.obj == myThread) {
                    resultMessages = ((MyThread) msg.obj).all;
                    messageResults = ((MyThread) msg.obj).matches;
                    showSearchResults(searchKeyword);
                }
                isInterupt = false;
            }
        }
    };


    /**
     * Also used on the empty-query path. It drops a still-running thread so that thread's result
     * is not shown over the current state.
     */
    final void showSearchResults(String keyword) {

        if (myThread != null && myThread.isAlive()) {
            myThread.interrupt();
            myThread = null;
        }


        layoutHomepage.setVisibility(TextUtils.isEmpty(keyword) ? View.VISIBLE : View.GONE);


        // This counts the matches, messageResults, the same list the adapter gets.
        if ((messageResults.size() == 0 || TextUtils.isEmpty(keyword))) {
            listMessage.setVisibility(View.GONE);
            showNoResultView();

        } else {
            // Both branches end by dismissing the loading dialog below, so a search that matches
            // nothing does not leave it on screen.
            hideLoadingView();

            listMessage.setVisibility(View.VISIBLE);
            // A new adapter is built for each result set, with the keyword it was found for.
            messagesAdapter = new DialogMessageSearchAdapter(this, messageResults, keyword);
            listMessage.setAdapter(messagesAdapter);
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    public static void start(Context context, QBChatDialog qbDialog) {
        Intent intent = new Intent(context, DialogMessageSearchActivity.class);
        intent.putExtra(EXTRA_DIALOG, qbDialog);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_message_search);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);
        messageDbManager = MessageDbManager.getInstance(getApplicationContext());
        dialog = new LoadingDialog(this);
        // A non-focusable window keeps key input with the search field while the loading dialog
        // shows. Because the dialog cannot be cancelled, only showSearchResults closes it.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {

        layoutHomepage = _findViewById(R.id.layout_home_page);
        layoutByDate = _findViewById(R.id.layout_search_by_date);
        layoutByMember = _findViewById(R.id.layout_search_by_user);
        editSearch = _findViewById(R.id.edit_search);
        textCancel = _findViewById(R.id.text_cancel);
        listMessage = _findViewById(R.id.list_message_result);


        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editSearch.addTextChangedListener(editWatcher);

        layoutByDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchMessageByDateActivity.start(DialogMessageSearchActivity.this, qbDialog);

            }
        });


        layoutByMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchMessageByMemberActivity.start(DialogMessageSearchActivity.this, qbDialog);
            }
        });


        // Member search only makes sense with several senders, so it is shown only for GROUP
        // dialogs.
        layoutByMember.setVisibility(qbDialog.getType().equals(QBDialogType.GROUP) ? View.VISIBLE : View.GONE);


        listMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // position indexes messageResults, which is the list the current adapter was built
                // from. 165 is the request code passed to ChatActivity.
                ChatActivity.startForResult(DialogMessageSearchActivity.this, 165, qbDialog, messageResults.get(position));

            }
        });

    }


    /**
     * Must run on a MyThread, because it casts the current thread; calling it from any other
     * thread throws ClassCastException.
     */
    private void search(String filter) {
        // Fills the calling thread's own lists; only the UI thread publishes them.
        MyThread current = (MyThread) Thread.currentThread();
        List<QBChatMessage> resultMessages = current.all;
        List<QBChatMessage> messageResults = current.matches;
        resultMessages.clear();
        resultMessages.addAll(messageDbManager.getAllMessagesByDialog(qbDialog.getDialogId()));
        messageResults.clear();
        for (int i = 0; i < resultMessages.size(); i++) {
            // Only messages of type 1 are searched. Their bodies are first passed through
            // dealAtExpression, so matching uses that rewritten text.
            if (resultMessages.get(i).getType() == 1) {
                String messageBodyString = ExpressionUtil.dealAtExpression(this, resultMessages.get(i).getBody(), resultMessages.get(i).getDialogId(), 0, null);
                // Both sides are uppercased, so the match ignores case: filter "hi" matches "Say
                // HI there".
                boolean filterByString = messageBodyString.toUpperCase().contains(filter.toUpperCase());
                if (filterByString) {
                    // The matched message keeps the rewritten body, so the adapter and
                    // ChatActivity receive the processed text.
                    resultMessages.get(i).setBody(messageBodyString);
                    messageResults.add(resultMessages.get(i));
                }
            }
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Nothing waits on the session; searching reads only the local message store.
     */
    @Override
    public void onSessionCreated(boolean success) {

    }
}
