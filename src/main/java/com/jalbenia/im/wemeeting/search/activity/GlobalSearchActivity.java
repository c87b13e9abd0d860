/*
 * Runs a local search across friends, groups and chat messages as the user types, and shows each
 * kind in its own list. Each non-empty keyword, from a text change or the Enter key, shows the
 * loading dialog and starts a MyThread. That thread queries the three database managers into
 * resultUsers1, resultDialogs1 and resultMessages1, then posts message 0 to the handler. The
 * handler copies those lists into the ones the adapters display, groups the messages by dialog
 * through handleMessageResult, and calls search to redraw the sections. When a new search replaces
 * a running thread, isInterupt and the two counters make the handler drop the older result, while
 * an empty keyword skips the thread and shows the homepage view.
 */
package com.jalbenia.im.wemeeting.search.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.search.adapter.SearchGroupAdapter;
import com.jalbenia.im.wemeeting.search.adapter.SearchMessageAdapter;
import com.jalbenia.im.wemeeting.search.adapter.SearchUserAdapter;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.model.MessageSearchResult;
import com.jalbenia.im.wemeeting.utils.qb.LoadingDialog;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cancel, Back and a full swipe each interrupt the running search thread and dismiss the loading
 * dialog before the page closes.
 */
public class GlobalSearchActivity extends SwipeBackBaseActivity {

    /**
     * The worker reads this field when its run starts, not when it is created, so it searches
     * whatever keyword is current by then. The handler, the footers and the message rows also pass
     * this value on.
     */
    String searchKeyword;

    EditText editSearch;

    private TextView textCancel;

    private ListView listUser, listDialog, listMessage;
    private View layoutResultUser, layoutResultDialog, layoutResultMessage;

    private SearchGroupAdapter dialogsAdapter;
    private SearchUserAdapter usersAdapter;
    private SearchMessageAdapter messagesAdapter;

    private QbUsersDbManager usersDbManager;
    private QbDialogDbManager dialogDbManager;

    private MessageDbManager messageDbManager;

    private View contactsFooterView;
    private View groupsFooterView;
    private View messagesFooterView;

    /**
     * These lists back the adapters and the item click handlers, and only the handler on the main
     * thread changes them.
     */
    List<QBUser> resultUsers = new ArrayList<>();
    /**
     * The lists ending in 1 are replaced by the worker in searchInbackground and read by the
     * handler under the activity's lock.
     */
    List<QBUser> resultUsers1 = new ArrayList<>();
    List<QBChatDialog> resultDialogs = new ArrayList<>();
    List<QBChatDialog> resultDialogs1 = new ArrayList<>();

    List<QBChatMessage> resultMessages = new ArrayList<>();
    List<QBChatMessage> resultMessages1 = new ArrayList<>();
    List<MessageSearchResult> messageResults = new ArrayList<>();

    View layoutHomepage;

    LoadingDialog dialog;


    public static void start(Context context) {
        Intent intent = new Intent(context, GlobalSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // When the anchor fraction reaches exactly 1, the running thread is interrupted and
        // dropped and the loading dialog dismissed, the same cleanup Cancel and Back perform.
        if (fractionAnchor == 1) {
            if (myThread != null) {
                if (myThread.isAlive()) {
                    myThread.interrupt();
                }
            }
            myThread = null;

            //客户进度条
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }


    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);

        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        dialog = new LoadingDialog(this);

        usersDbManager = QbUsersDbManager.getInstance(this.getApplicationContext());
        dialogDbManager = QbDialogDbManager.getInstance(this.getApplicationContext());
        messageDbManager = MessageDbManager.getInstance(this.getApplicationContext());

        //客户进度条
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // With the non-focusable window flag set above, the dialog never takes input focus, and
        // Back or an outside touch cannot close it, so only the code's dismiss calls remove it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        initView();
    }

    @Override
    public void onSessionCreated(boolean success) {

    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

        //客户进度条
        if (myThread != null) {
            if (myThread.isAlive()) {
                myThread.interrupt();
            }
        }
        myThread = null;

        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        finish();
    }


    private void initView() {
        editSearch = (EditText) _findViewById(R.id.edit_search);
        textCancel = (TextView) _findViewById(R.id.text_cancel);
        listUser = (ListView) _findViewById(R.id.list_user);
        listDialog = (ListView) _findViewById(R.id.list_dialog);
        listMessage = (ListView) _findViewById(R.id.list_message);
        layoutResultUser = _findViewById(R.id.layout_result_user);
        layoutResultDialog = _findViewById(R.id.layout_result_dialog);
        layoutResultMessage = _findViewById(R.id.layout_result_message);
        layoutHomepage = _findViewById(R.id.layout_home_page);


        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //客户进度条
                if (myThread != null) {
                    if (myThread.isAlive()) {
                        myThread.interrupt();
                    }
                }
                myThread = null;

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();
            }
        });
        // Typing drives searching through editWatcher, and the key listener below runs the same
        // search for the Enter key.
        editSearch.addTextChangedListener(editWatcher);

        //搜索监听键盘按钮
        editSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key event with the Enter code is handled and consumed, while other keys
                // return false so the EditText still handles them.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden and a search run only while the input method is
                    // active, but the event is consumed either way.
                    if (inputManager.isActive()) {
                        inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        // Unlike in the text watcher, this keyword is not trimmed, so text of only
                        // spaces counts as non-empty here and starts a thread.
                        searchKeyword = editSearch.getText().toString();
                        if (TextUtils.isEmpty(searchKeyword)) {
                            hideLoadingView();
                            search(searchKeyword);
                        } else {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                            // A thread that is still running is interrupted and flagged, so the
                            // handler drops its result. Threads started here are counted in
                            // threadNum.
                            if (myThread != null && myThread.isAlive()) {
                                myThread.interrupt();
                                isInterupt = true;
                                myThread = null;
                            }
                            myThread = new MyThread();
                            myThread.start();
                            threadNum++;
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        listUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes resultUsers directly, the same list the user adapter was built
                // from in search.
                UserInfoActivity.start(GlobalSearchActivity.this, resultUsers.get(position).getId());
            }
        });

        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatActivity.startForResult(GlobalSearchActivity.this, 165, resultDialogs.get(position));
            }
        });

        listMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is one dialog's grouped result from handleMessageResult, and the
                // current keyword is passed along with it.
                MessageSearchResultActivity.start(GlobalSearchActivity.this, messageResults.get(position), searchKeyword);
            }
        });
        // The three footers share one layout and differ only in their label and in the index
        // passed to MoreSearchResultActivity: 0 from the user list, 2 from messages and 1 from
        // groups. search attaches a footer only when its list holds more than three results.
        contactsFooterView = LayoutInflater.from(this).inflate(R.layout.search_footer_view, null);
        TextView textSearchMore = contactsFooterView.findViewById(R.id.text_search_more);

        textSearchMore.setText("查看更多联系人");

        contactsFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreSearchResultActivity.start(GlobalSearchActivity.this, 0, searchKeyword);
            }
        });

        messagesFooterView = LayoutInflater.from(this).inflate(R.layout.search_footer_view, null);
        TextView textSearchMoreForMessage = messagesFooterView.findViewById(R.id.text_search_more);

        textSearchMoreForMessage.setText("查看更多聊天记录");

        messagesFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreSearchResultActivity.start(GlobalSearchActivity.this, 2, searchKeyword);
            }
        });

        groupsFooterView = LayoutInflater.from(this).inflate(R.layout.search_footer_view, null);
        TextView textSearchMoreForGroup = groupsFooterView.findViewById(R.id.text_search_more);

        textSearchMoreForGroup.setText("查看更多群组");

        groupsFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreSearchResultActivity.start(GlobalSearchActivity.this, 1, searchKeyword);
            }
        });


    }


    private TextWatcher editWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Trimming turns a keyword of only spaces into an empty one, which returns the page to
            // the homepage state without starting a thread.
            searchKeyword = s.toString().trim();
            Log.d("searchKeyword", searchKeyword);
            if (TextUtils.isEmpty(searchKeyword)) {
                hideLoadingView();
                // For an empty keyword, search hides every result section whatever the lists still
                // hold, so they are not cleared here.
                search(searchKeyword);
            } else {
                dialog.show();

                // A running thread is interrupted and isInterupt is raised so the handler ignores
                // the message that thread posts. run never checks the interrupt flag itself.
                if (myThread != null && myThread.isAlive()) {
                    myThread.interrupt();
                    isInterupt = true;
                    myThread = null;
                }
                myThread = new MyThread();
                myThread.start();
                threadNum++;
                Log.d("threadNum", String.valueOf(threadNum));
            }
        }
    };

    /**
     * The method is synchronized on the activity, so two workers never query at the same time. The
     * handler's copy block uses the same lock, so it never sees a half-replaced set of the three
     * lists.
     */
    private synchronized void searchInbackground(String searchKeyword) {
        resultUsers1 = usersDbManager.getFriendsByKeyword(searchKeyword);
        resultDialogs1 = dialogDbManager.getGroupsByKeyword(searchKeyword);
        resultMessages1 = messageDbManager.getMessagesByKeywordInDialogs(searchKeyword);

    }

    /**
     * The worker searches with the keyword current when it runs, then posts message 0 to the
     * handler, which applies the results only while isInterupt is false.
     */
    public class MyThread extends Thread {

        @Override
        public synchronized void run() {
            super.run();
            searchInbackground(searchKeyword);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * threadNum counts threads started by the text watcher and the Enter key. interruptTheadNum counts the messages
     * the handler has received.
     */
    MyThread myThread = null;
    /**
     * Raised when a running thread is replaced, so results reaching the handler are ignored until
     * the counters show only the newest thread is left.
     */
    boolean isInterupt = false;
    int threadNum = 0;
    int interruptTheadNum = 0;

    private Handler handler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (!isInterupt) {
                    // The copy holds the same lock as searchInbackground, so a newer worker cannot
                    // swap the lists while it runs.
                    synchronized (GlobalSearchActivity.this) {
                    resultUsers.clear();
                    resultUsers.addAll(resultUsers1);
                    resultDialogs.clear();
                    resultDialogs.addAll(resultDialogs1);
                    resultMessages.clear();
                    resultMessages.addAll(resultMessages1);
                    }
                    messageResults.clear();
                    // messageResults is rebuilt from the copied messages, with one entry per
                    // dialog.
                    messageResults.addAll(handleMessageResult(resultMessages, searchKeyword));

                    // With no match of any kind, search hides every section, and then the homepage
                    // is hidden too and the no-result view shown.
                    if (resultUsers.size() == 0 && resultDialogs.size() == 0 && resultMessages.size() == 0) {


                        Log.d("handler---", "do this2");
                        if (myThread != null && myThread.isAlive()) {
                            myThread.interrupt();
                            myThread = null;
                        }
                        search(searchKeyword);
                        layoutHomepage.setVisibility(View.GONE);
                        showNoResultView();

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                    } else {
                        Log.d("handler---", "do this1");
                        hideLoadingView();
                        search(searchKeyword);
                    }
                }
                interruptTheadNum++;
                Log.d("threadNum-interrupt", String.valueOf(interruptTheadNum));
                // Example: typing "a" starts thread A, making threadNum 1. Typing "ab" while A
                // runs sets isInterupt and starts B, making threadNum 2. A's message is skipped
                // and raises interruptTheadNum to 1, and since 2 - 1 == 1 the flag clears. B's
                // message is then applied and leaves both counters at 2.
                if (threadNum - interruptTheadNum == 1) {
                    isInterupt = false;
                }
            }
        }
    };

    /**
     * @param keyword 搜索内容
     */
    final void search(String keyword) {
        Log.d("keyword", keyword);
        // A worker that is still alive is interrupted and its reference cleared, while a finished
        // one keeps its reference.
        if (myThread != null && myThread.isAlive()) {
            myThread.interrupt();
            myThread = null;
        }


        // An empty keyword shows the homepage and any other keyword hides it, and each section
        // below then depends on its own list size.
        layoutHomepage.setVisibility(TextUtils.isEmpty(keyword) ? View.VISIBLE : View.GONE);

        // Every section follows one rule: it is hidden when its list or the keyword is empty, and
        // otherwise shown with a new adapter built on the list and keyword.
        if (messageResults.size() == 0 || TextUtils.isEmpty(keyword)) {

            listMessage.setVisibility(View.GONE);
            layoutResultMessage.setVisibility(View.GONE);
        } else {
            // Removing before adding keeps a single footer across repeated searches. For example,
            // 5 matches get the footer, 3 do not, and a list that drops from 5 to 3 loses it.
            if (messageResults.size() > 3) {
                listMessage.removeFooterView(messagesFooterView);
                listMessage.addFooterView(messagesFooterView);
            } else {
                listMessage.removeFooterView(messagesFooterView);
            }

            listMessage.setVisibility(View.VISIBLE);
            layoutResultMessage.setVisibility(View.VISIBLE);
            messagesAdapter = new SearchMessageAdapter(this, messageResults, false, keyword);
            listMessage.setAdapter(messagesAdapter);
        }

        if (resultUsers.size() == 0 || TextUtils.isEmpty(keyword)) {
            listUser.setVisibility(View.GONE);
            layoutResultUser.setVisibility(View.GONE);
        } else {
            if (resultUsers.size() > 3) {
                listUser.removeFooterView(contactsFooterView);
                listUser.addFooterView(contactsFooterView);
            } else {
                listUser.removeFooterView(contactsFooterView);
            }

            listUser.setVisibility(View.VISIBLE);
            layoutResultUser.setVisibility(View.VISIBLE);
            usersAdapter = new SearchUserAdapter(this, resultUsers, false, keyword);
            listUser.setAdapter(usersAdapter);
        }

        if (resultDialogs.size() == 0 || TextUtils.isEmpty(keyword)) {
            listDialog.setVisibility(View.GONE);
            layoutResultDialog.setVisibility(View.GONE);
        } else {

            if (resultDialogs.size() > 3) {
                listDialog.removeFooterView(groupsFooterView);
                listDialog.addFooterView(groupsFooterView);
            } else {
                listDialog.removeFooterView(groupsFooterView);
            }

            listDialog.setVisibility(View.VISIBLE);
            layoutResultDialog.setVisibility(View.VISIBLE);
            dialogsAdapter = new SearchGroupAdapter(this, resultDialogs, false, keyword);
            listDialog.setAdapter(dialogsAdapter);
        }

        // Every path through search ends with the loading dialog hidden, including the
        // empty-keyword path from the watcher and the Enter key.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Groups messages by dialog id and builds one MessageSearchResult per dialog with its name,
     * type, avatar, keyword and matching messages. For example, messages from dialogs d1, d2, d1
     * give two results, and d1 holds its two messages in input order. The order of results follows
     * HashMap iteration, not message order.
     */
    final List<MessageSearchResult> handleMessageResult(List<QBChatMessage> messages, String keyword) {
        final List<MessageSearchResult> results = new ArrayList<>();
        // 组装数据
        final Map<String, List<QBChatMessage>>
                messagesMap = new HashMap<>();

        for (QBChatMessage message : messages) {
            String dialogId = message.getDialogId();
            if (!messagesMap.containsKey(dialogId)) {
                List<QBChatMessage> list = new ArrayList<>();
                messagesMap.put(dialogId, list);
            }
            messagesMap.get(dialogId).add(message);
        }

        Set<Map.Entry<String, List<QBChatMessage>>> set = messagesMap.entrySet();
        Iterator<Map.Entry<String, List<QBChatMessage>>> it = set.iterator();

        // Each dialog is loaded from the dialog database by id to fill in the name, type and
        // avatar.
        while (it.hasNext()) {
            Map.Entry<String, List<QBChatMessage>> entry = (Map.Entry) it.next();
            String dialogId = entry.getKey();
            List<QBChatMessage> messageList = entry.getValue();

            MessageSearchResult result = new MessageSearchResult();
            QbDialogDbManager manager = QbDialogDbManager.getInstance(this);
            QBChatDialog dialog = manager.getDialogById(dialogId);

            result.setDialogId(dialogId);
            result.setDialogName(QbDialogUtils.getDialogNameExceptSelf(dialog));
            result.setKeyword(keyword);
            result.setMessages(messageList);
            result.setType(dialog.getType());
            // Groups use the dialog's photo, and every other type takes the avatar of the private
            // dialog's opponent from the user database.
            if (dialog.getType().equals(QBDialogType.GROUP)) {
                result.setDialogAvatar(dialog.getPhoto());
            } else {
                String id = QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
                QBUser user = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(id);
                result.setDialogAvatar(user.getAvatar());
            }

            results.add(result);

        }

        return results;
    }
}
