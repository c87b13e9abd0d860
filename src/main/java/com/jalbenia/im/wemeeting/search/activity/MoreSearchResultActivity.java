/*
 * Shows the full list of local search results of one kind (users, group dialogs, or messages
 * grouped by dialog) for a keyword that the user can keep editing. Each edit of the search field
 * starts a new MyThread, which queries the matching database manager into its own lists and then
 * posts itself to the main-thread handler. The handler copies those lists into the activity's
 * result lists only if that thread is still the one held in myThread, and showSearchResults then
 * builds a fresh adapter for the visible list. Clearing or replacing myThread is therefore how an
 * old search is discarded, since interrupting the thread does not stop its query. A non-cancelable
 * loading dialog covers each search and is dismissed when results are shown or when the user
 * leaves by cancel, back or a full swipe.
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
import android.view.View;
import android.view.WindowManager;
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
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui_demo.model.MessageSearchResult;
import com.jalbenia.im.wemeeting.utils.qb.LoadingDialog;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreSearchResultActivity extends SwipeBackBaseActivity {
    public static final String EXTRA_SEARCH_TYPE = "search_type";
    public static final String EXTRA_SEARCH_KEYWORD = "search_keyword";

    private EditText editSearch;
    private TextView textCancel;
    private ListView listUser;
    private ListView listDialog;
    private ListView listMessage;
    private View layoutResultUser;
    private View layoutResultDialog;
    private View layoutResultMessage;
    private SearchGroupAdapter dialogsAdapter;
    private SearchUserAdapter usersAdapter;
    private SearchMessageAdapter messagesAdapter;
    /**
     * 0 searches users, 1 group dialogs and 2 messages; the -1 default that onCreate uses when the
     * extra is missing matches no switch case in search or showSearchResults.
     */
    private int searchType;
    private QbUsersDbManager usersDbManager;
    private QbDialogDbManager dialogDbManager;
    private MessageDbManager messageDbManager;
    /**
     * The result lists read by the item click listeners and passed to the adapters; they are
     * changed only by the handler on the main thread, never by a worker thread.
     */
    List<QBUser> resultUsers = new ArrayList<>();
    List<QBChatDialog> resultDialogs = new ArrayList<>();
    private List<QBChatMessage> resultMessages = new ArrayList<>();
    List<MessageSearchResult> messageResults=new ArrayList<>();
    String searchKeyword;
    /**
     * The search whose result may still be shown; the handler compares each posted thread with
     * this field, so setting it to null or to a new thread makes older results be dropped.
     */
    MyThread myThread = null;
    /**
     * Set when a running search is replaced by a new one. The handler clears it again.
     */
    boolean isInterupt = false;
    LoadingDialog dialog;

    /**
     * Both extras are read back in onCreate; the keyword must not be null, because initView calls
     * length() on it.
     */
    public static void start(Context context, int searchType, String keyword) {
        Intent intent = new Intent(context, MoreSearchResultActivity.class);
        intent.putExtra(EXTRA_SEARCH_TYPE, searchType);
        intent.putExtra(EXTRA_SEARCH_KEYWORD, keyword);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_contact_result);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        searchType = getIntent().getIntExtra(EXTRA_SEARCH_TYPE, -1);
        searchKeyword = getIntent().getStringExtra(EXTRA_SEARCH_KEYWORD);
        usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        dialogDbManager = QbDialogDbManager.getInstance(getApplicationContext());
        messageDbManager=MessageDbManager.getInstance(getApplicationContext());
        // Created before initView, because setting the initial text there fires afterTextChanged,
        // which shows this dialog.
        dialog=new LoadingDialog(this);
        // not focusable, so the search field keeps the keyboard while loading
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Not cancelable, so it stays up until showSearchResults or one of the exit paths
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        initView();

    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the running search is interrupted and myThread is
        // cleared, so if its query still completes, the handler ignores its message; the loading
        // dialog is then closed before finishing.
        super.onBackPressed();
        if (myThread != null && myThread.isAlive()) {
            myThread.interrupt();
        }
        myThread=null;
        if(dialog.isShowing()){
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

        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cleanup as onBackPressed: drop the pending search result, close the loading
                // dialog, then finish.
                if (myThread != null && myThread.isAlive()) {
                    myThread.interrupt();
                }
                myThread=null;
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
               finish();
            }
        });
        // The watcher is attached before setText, so setting the initial keyword runs the first
        // search through afterTextChanged; in the reverse order no search would run until the user
        // edits the text.
        editSearch.addTextChangedListener(editWatcher);
        editSearch.setText(searchKeyword);
        // Puts the cursor after the keyword, e.g. after the fifth character for a five-letter
        // keyword.
        if (searchKeyword.length() > 0) {
            editSearch.setSelection(searchKeyword.length());
        }

        listUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes resultUsers, the list handed to the users adapter in
                // showSearchResults.
                UserInfoActivity.start(MoreSearchResultActivity.this, resultUsers.get(position).getId());
            }
        });
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the chat for the chosen group dialog with request code 165.
        ChatActivity.startForResult(MoreSearchResultActivity.this, 165, resultDialogs.get(position));
            }
        });
        listMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the whole per-dialog result, with all of its matching messages, together
                // with the current keyword.
                MessageSearchResultActivity.start(MoreSearchResultActivity.this,messageResults.get(position),searchKeyword);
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
            // Every edit, including the initial setText, restarts the search for the full current
            // text rather than refining the previous result.
            searchKeyword = s.toString();
            // An empty field runs no query: showSearchResults with an empty keyword takes the
            // no-result branch for the current type, dismisses the loading dialog and forgets any
            // running search so its result is dropped.
            if (TextUtils.isEmpty(searchKeyword)) {
                hideLoadingView();
                showSearchResults(searchKeyword);
            } else {
                dialog.show();
                // interrupt() does not stop search(), so the old thread still finishes and posts
                // its message. The handler drops it, since that thread is no longer myThread.
                if (myThread != null && myThread.isAlive()) {
                    myThread.interrupt();
                    isInterupt = true;
                    myThread = null;
                }
                // Each search gets a new thread with its own lists, so a replaced thread that
                // finishes late never writes into lists that another search or the UI is using.
                myThread = new MyThread();
                myThread.start();

            }
        }
    };
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 0 is posted, by MyThread.run.
            switch (msg.what) {
                case 0:
                    // Only the message of the current search is shown; messages of replaced
                    // searches are ignored.
                    if (msg.obj == myThread) {
                        // The copy happens here on the main thread, so the click listeners only
                        // ever see lists changed between UI events.
                        MyThread thread = (MyThread) msg.obj;
                        resultUsers.clear();
                        resultUsers.addAll(thread.users);
                        resultDialogs.clear();
                        resultDialogs.addAll(thread.dialogs);
                        resultMessages.clear();
                        resultMessages.addAll(thread.messages);
                        messageResults.clear();
                        messageResults.addAll(thread.results);
                        // Uses the searchKeyword field as it is now, which for the current thread
                        // is the text it searched.
                        showSearchResults(searchKeyword);
                    }
                    // Reset for every message, whether its results were shown or dropped.
                    isInterupt = false;
                    break;
            }
        }
    };
    /**
     * Runs on the worker thread and fills only the calling thread's list for the current
     * searchType. For messages it also builds the per-dialog grouping that the message list shows.
     */
    private void search(String keyword) {
        // Only valid on a MyThread: calling search from any other thread fails this cast.
        MyThread thread = (MyThread) Thread.currentThread();
        switch (searchType) {
            case 0:
                thread.users.clear();
                thread.users.addAll(usersDbManager.getUsersByKeyword(keyword));
                break;
            case 1:
                thread.dialogs.clear();
                thread.dialogs.addAll(dialogDbManager.getGroupsByKeyword(keyword));
                break;
            case 2:
                thread.messages.clear();
                // Grouping by dialog is done here on the worker thread, so the dialog and user
                // lookups in handleMessageResult also run off the main thread.
                thread.messages.addAll(messageDbManager.getMessagesByKeywordInDialogs(keyword));
                thread.results.clear();
                thread.results.addAll(handleMessageResult(thread.messages,keyword));
                break;
        }
    }

    /**
     * Runs on the main thread, from the handler or from the watcher. It first interrupts and
     * forgets a search that is still alive, then for the current searchType shows either the
     * no-result view (empty list or empty keyword) or a fresh adapter over the result list, and in
     * each of the three cases dismisses the loading dialog.
     */
    final void showSearchResults(String keyword) {
        if (myThread != null && myThread.isAlive()) {
            myThread.interrupt();
            myThread = null;
        }

        switch (searchType) {
            case 0:
                // An empty keyword counts as no result even when resultUsers still holds an older
                // search, e.g. after clearing the field the old users are hidden but not cleared.
                if (resultUsers.size() == 0 || TextUtils.isEmpty(keyword)) {
                    listUser.setVisibility(View.GONE);
                    layoutResultUser.setVisibility(View.GONE);
                    showNoResultView();

                } else {
                    hideLoadingView();
                    listUser.setVisibility(View.VISIBLE);
                    layoutResultUser.setVisibility(View.VISIBLE);
                    // A new adapter is built on every call, so it always gets the current keyword
                    // along with the list.
                    usersAdapter = new SearchUserAdapter(this, resultUsers, true, keyword);
                    listUser.setAdapter(usersAdapter);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case 1:
                if (resultDialogs.size() == 0 || TextUtils.isEmpty(keyword)) {
                    listDialog.setVisibility(View.GONE);
                    layoutResultDialog.setVisibility(View.GONE);
                    showNoResultView();
                } else {
                    hideLoadingView();
                    listDialog.setVisibility(View.VISIBLE);
                    layoutResultDialog.setVisibility(View.VISIBLE);
                    // Same pattern as the users case, over resultDialogs.
                    dialogsAdapter = new SearchGroupAdapter(this, resultDialogs, true, keyword);
                    listDialog.setAdapter(dialogsAdapter);

                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case 2:
                // Emptiness is checked on the raw matching messages, while the adapter below shows
                // messageResults, the same matches grouped per dialog.
                if (resultMessages.size() == 0 || TextUtils.isEmpty(keyword)) {
                    listMessage.setVisibility(View.GONE);
                    layoutResultMessage.setVisibility(View.GONE);
                    showNoResultView();
                } else {
                    hideLoadingView();
                    listMessage.setVisibility(View.VISIBLE);
                    layoutResultMessage.setVisibility(View.VISIBLE);
                    messagesAdapter = new SearchMessageAdapter(this, messageResults, true, keyword);
                    listMessage.setAdapter(messagesAdapter);

                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
        }
    }

    /**
     * Groups the matches by dialog id into one MessageSearchResult per dialog. For messages with
     * dialog ids A, B, A the result has two entries: A holding its two messages in input order and
     * B holding one. Entry order follows HashMap iteration, not the order of the input list.
     */
    private List<MessageSearchResult> handleMessageResult(List<QBChatMessage> list,String keyword){
        List<MessageSearchResult> resultList=new ArrayList<>();
        HashMap<String,List<QBChatMessage>> map= new HashMap<>();
        for (QBChatMessage message:list){
            if(!map.containsKey(message.getDialogId())){
                map.put(message.getDialogId(), new ArrayList<QBChatMessage>());
            }
            map.get(message.getDialogId()).add(message);
        }
        for (Map.Entry<String,List<QBChatMessage>> entry:map.entrySet()){
            String dialogId=entry.getKey();
            List<QBChatMessage> messages=entry.getValue();
            MessageSearchResult searchResult=new MessageSearchResult();
            // Assumes the dialog is stored locally: its name, type and avatar source are all read
            // from it directly.
            QBChatDialog dialog=QbDialogDbManager.getInstance(this).getDialogById(dialogId);
            searchResult.setDialogId(dialogId);
            searchResult.setDialogName(QbDialogUtils.getDialogNameExceptSelf(dialog));
            searchResult.setKeyword(keyword);
            searchResult.setMessages(messages);
            searchResult.setType(dialog.getType());
         // Group dialogs use the dialog's own photo; any other type uses the avatar of the private
         // chat's opponent, looked up in the user database.
         if(dialog.getType().equals(QBDialogType.GROUP)){
             searchResult.setDialogAvatar(dialog.getPhoto());
         }else{
             String opponentId= QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
             QBUser user= QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(opponentId);
             searchResult.setDialogAvatar(user.getAvatar());
         }
          resultList.add(searchResult);
        }
        return resultList;
    }

    /**
     * Holds the results of one search; only search() on this thread writes the lists, and the
     * handler reads them after the thread has posted itself.
     */
    public class MyThread extends Thread {
        final List<QBUser> users = new ArrayList<>();
        final List<QBChatDialog> dialogs = new ArrayList<>();
        final List<QBChatMessage> messages = new ArrayList<>();
        final List<MessageSearchResult> results = new ArrayList<>();

        @Override
        public void run() {
            super.run();
            // Reads the searchKeyword field when the thread runs, so it searches whatever text is
            // current at that moment.
            search(searchKeyword);
            // Posts this thread as msg.obj with what 0; the handler uses that identity to decide
            // whether the results are still wanted.
            handler.obtainMessage(0, this).sendToTarget();
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // When the swipe-back drag reports fractionAnchor of exactly 1, the pending search is
        // dropped and the loading dialog closed, as on back or cancel; this method does not call
        // finish itself.
        if(fractionAnchor==1){
            if (myThread != null && myThread.isAlive()) {
                myThread.interrupt();
            }
            myThread=null;
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        }

    }
}
