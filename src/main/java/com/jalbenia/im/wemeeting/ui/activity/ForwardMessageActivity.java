/*
 * Lets the user pick one or more chats and send them a message that comes from one of several
 * sources: a saved collection item, a message passed in the intent, shared text holding a link, a
 * shared file Uri, or messages selected elsewhere and held in SelectMessagesHodler for merged or
 * one-by-one forwarding. onCreate resolves the source into the shared field message, except for a
 * shared link, where a hidden WebView loads the page and handleSendText builds the link message
 * later. It then builds the searchable chat list. Choosing chats by multi-select, by the group
 * screen or by the friend screen ends in showConfirmDialogs and forwardMergeMessageDialogs. That
 * confirm dialog previews the content, and on send loops over the chosen chats through IMManager,
 * adds an optional text note, and opens the success dialog.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.activity.MyGroupActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui.adapter.ForwardMessageDialogsAdapter;
import com.jalbenia.im.wemeeting.ui.adapter.MergeMessageConfirmAdapter;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowImagePagerActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverListener;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.GetPhoneFileUtils;
import com.jalbenia.im.wemeeting.utils.HtmlUtils;
import com.jalbenia.im.chat.utils.MergeMessageComparator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * APP转发消息
 */
public class ForwardMessageActivity extends SwipeBackBaseActivity implements ObserverListener {

    /**
     * Set to this activity in onCreate and used by the listeners and dialogs below as their
     * Context.
     */
    Context context;
    /**
     * Request code for ForwardMessageCreateDialogActivity; a RESULT_OK answer closes this screen
     * in onActivityResult.
     */
    static int CREATE_CODE = 100;
    /**
     * Static handle to the latest instance, set in onCreate and cleared in onDestroy only while it
     * still points to the instance being destroyed, so a newer instance is not wiped by an older
     * one.
     */
    public static ForwardMessageActivity forwardMessageActivity;
    /**
     * Request code for MyGroupActivity; its result carries the chosen chat under "selectDialog".
     */
    private static final int CHOOSE_DIALOG_CODE = 233;
    EditText edSearch;
    private QbDialogDbManager dialogDbManager;

    private ListView lv;
    ForwardMessageDialogsAdapter dialogsAdapter;
    /**
     * Created by mHandler just before init runs; used to reveal the WebView and hide the progress
     * dialog 1500 ms after the page finishes.
     */
    private Handler mHandler2;
    TextView textHint;
    TextView tvAction;
    /**
     * Also created by mHandler; used to inject the head-reading script 100 ms after the page
     * finishes.
     */
    private Handler mHandler1;

    boolean showCheckBox = false;
    /**
     * Raw shared text at first; handleHtml cuts it to start at the first "http", and the result
     * becomes the body of the link message.
     */
    String url = null;
    /**
     * The content being forwarded. It stays null for a shared link until the page head is parsed,
     * and the send loop skips a null message. In merge mode it is replaced once per chat by
     * handleMergeMessage.
     */
    QBChatMessage message;
    String messageTitle;
    String[] elements = null;
    /**
     * Holds the success dialog; forwardMergeMessageDialogs and showMergeMessageContent use their
     * own local dialogs of the same name.
     */
    CommonDialog mDialog = null;
    private QBUser user;
    /**
     * Temporary directory passed to sendNewFileMessage when a shared file is sent.
     */
    private String cachePath = FileUtils.getTempPath();
    /**
     * Non-null only when a file was shared; the send loop uses it to choose the file-upload
     * branch.
     */
    Uri uri = null;
    /**
     * Last upload packet id reported through notifyStopUpload.
     */
    String stopUpload = null;
    private Map<String, QBChatMessage> fileMessagesMap = new HashMap<>();
    private Map<String, String> partFileListMap = new HashMap<>();
    List<QBChatDialog> selectDialog = new ArrayList<>();
    private String lastFilePath = "";

    /**
     * Opens the screen for merged forwarding. isMergeForward 2 means one-by-one sending, and any
     * other non-zero value means one merged message per chat. messageTitle becomes the merged
     * message's title.
     */
    public static void start(Context context, int isMergeForward, String messageTitle) {
        Intent intent = new Intent(context, ForwardMessageActivity.class);
        intent.putExtra("isMergeForward", isMergeForward);
        intent.putExtra("messageTitle", messageTitle);
        context.startActivity(intent);
    }

    /**
     * Opens the screen for shared text that should contain a link.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, ForwardMessageActivity.class);
        intent.putExtra("shareUrl", url);
        context.startActivity(intent);
    }

    /**
     * Opens the screen for a shared file; the Uri is resolved to a path in handleFile.
     */
    public static void start(Context context, Uri uri) {
        Intent intent = new Intent(context, ForwardMessageActivity.class);
        intent.putExtra("shareUri", uri);
        context.startActivity(intent);
    }

    /**
     * Opens the screen for a saved collection item. In onCreate, collectionId is checked before
     * every other extra, so it wins over them.
     */
    public static void startCollectionForward(Context context, boolean isCollection, String collectionId, int isMergeForward) {
        Intent intent = new Intent(context, ForwardMessageActivity.class);
        intent.putExtra("collectionId", collectionId);
        intent.putExtra("isCollection", isCollection);
        intent.putExtra("isMergeForward", isMergeForward);

        context.startActivity(intent);
    }

    /**
     * When the swipe-back drag reaches its full extent (fraction 1), the main screen is started so
     * that dismissing by swipe lands there.
     */
    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        if (fractionAnchor == 1) {
            MainActivity.start(context);
        }
    }

    /**
     * Extras are checked in a fixed priority: collectionId, then "message", then shareUrl, then
     * shareUri, then a non-zero isMergeForward. With none of them the activity finishes before any
     * view or observer is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        forwardMessageActivity = this;
        setContentView(R.layout.activity_forward_message);
        // Swiping from the left edge closes the screen and triggers onViewPositionChanged above.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        dialogDbManager = QbDialogDbManager.getInstance(context.getApplicationContext());

        url = getIntent().getStringExtra("shareUrl");
        uri = (Uri) getIntent().getParcelableExtra("shareUri");
        // Read before the branch because the merge branch and the later send loop both depend on
        // it.
        isMergeForward = getIntent().getIntExtra("isMergeForward",0);
        messageTitle = getIntent().getStringExtra("messageTitle");
        isCollection = getIntent().getBooleanExtra("isCollection", false);

        if (getIntent().getStringExtra("collectionId") != null) {
            collectionId = getIntent().getStringExtra("collectionId");
            // The collection row is dereferenced directly, so the id must exist in
            // CollectionsDbManager.
            qbUserFavorites = CollectionsDbManager.getInstance(this).getCollectionById(collectionId);
            message = qbUserFavorites.getDataBean();
        } else if (getIntent().getSerializableExtra("message") != null)
            message = (QBChatMessage) getIntent().getSerializableExtra("message");
        else if (url != null) {
            // For a link the progress dialog stays up until handleSendText finds a title or the
            // 1500 ms timer in init hides it.
            ProgressDialogFragment.show(getSupportFragmentManager());
            handleHtml(url);
        } else if (uri != null) {
            // For a file the progress dialog is hidden at the end of handleFile, which runs
            // synchronously here.
            ProgressDialogFragment.show(getSupportFragmentManager());
            handleFile(uri);
        } else if (isMergeForward!=0) {
            // Copies the held selection now, so one-by-one sending uses the messages as they were
            // when the screen opened.
            mergeMessageOneByoneList.addAll(SelectMessagesHodler.getInstance().getMessages());
            // A type-8 placeholder carrying only the title; it drives the preview label, and the
            // real merged message is built per chat in handleMergeMessage.
            message = new QBChatMessage();
            message.setType(8);
            if(!TextUtils.isEmpty(messageTitle)){
                message.setBody(messageTitle);
            }else{
                message.setBody("聊天记录");
            }
        } else {
            // No source was given, so there is nothing to forward; returning here also skips
            // observer registration.
            finish();
            return;
        }

        initView();
        initData();
        // Registers for upload and download notices; onDestroy removes the registration.
        ObserverManager.getInstance().add(this);
    }

    /**
     * Builds the merged message for one chat and stores it in the field message. The title is the
     * body of a type-8 input, otherwise messageTitle, otherwise "聊天记录". The merged list comes from
     * the input's extra when that exists, otherwise from SelectMessagesHodler. The onCreate
     * placeholder has type 8 and no extra, so its body is the title and the held selection is the
     * list. The send loop passes the field itself, so from the second chat on the input is the
     * message built for the previous chat.
     */
    final void handleMergeMessage(String dialogId, QBChatMessage message) {
        String mergTitle;
        if(message!=null&&message.getType() == 8){
            mergTitle = message.getBody();
        }else{
            if(!TextUtils.isEmpty(messageTitle)){
                mergTitle = messageTitle;
            }else{
                mergTitle = "聊天记录";
            }
        }

        ArrayList<QBChatMessage> mergeMessageList = new ArrayList<QBChatMessage>();
        // 分为独立的聊天记录,合并转发的聊天记录 (the placeholder built in onCreate has no list yet)
        if (message!=null&&message.getType() == 8 && message.getExtra() != null) {
            mergeMessageList.addAll(message.getExtra().getMergeMessageList());
        } else {
            mergeMessageList.addAll(SelectMessagesHodler.getInstance().getMessages());
        }
        this.message = IMManager.getInstance().buildMergeMessage(dialogId, mergTitle, mergeMessageList);
    }


    /**
     * Turns a shared Uri into a file message that has no chat yet. The send loop later reads its
     * extra (name, size, file type, path) to build a separate file message for each chosen chat.
     */
    private void handleFile(Uri uri) {
        String path = FileUtils.getFilePathFromUri(context, uri);
        Log.d("handleFile--", path);
        File file = new File(path);

        String filePath = file.getPath();
        String fileName = file.getName();
        String fileType = GetPhoneFileUtils.getFileType(fileName);
        // The size helper returns a floating value that is cast to long, so any fraction is
        // dropped.
        long fileSize = (long) FileUtils.getFileOrFilesSize(filePath, 1);


        message = IMManager.getInstance().buildNewFileMessage(null,
                null,
                fileName,
                fileSize,
                fileType,
                filePath);
        // Closes the progress dialog opened in onCreate for the file case.
        ProgressDialogFragment.hide(getSupportFragmentManager());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObserverManager.getInstance().remove(this);
        // Clears the static handle only if no newer instance has replaced it.
        if (forwardMessageActivity == this) {
            forwardMessageActivity = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("LoginToSend--1", "do this");
        // The stored user is re-read on every resume, so changes made on other screens are picked
        // up.
        user = SharedPreferencesUtil.getQbUser();

    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the main screen is opened explicitly and this one is
        // finished.
        super.onBackPressed();
        MainActivity.start(context);
        finish();
    }

    private WebView mWebView;

    /**
     * Binds the title bar, list and search box. The right-hand title action is registered here
     * without a listener; initData replaces it.
     */
    private void initView() {
        tvAction = (TextView) findViewById(R.id.publico_include_tv_right);
        hideTitleBack();
        initTitle("发送给朋友", "多选", null);
        // "取消" leaves the screen. If multi-select forwarding was active, it first resets the
        // shared holder's flag and selection so they do not carry over to the holder's next user.
        initTitleBackText("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SelectMessagesHodler.getInstance().getShowCheckBoxForward()) {
                    Log.d("showCheckBox", "do this ");
                    SelectMessagesHodler.getInstance().setShowCheckBoxForward(false);
                    SelectMessagesHodler.getInstance().getMessages().clear();
                }
                finish();
            }
        });

        lv = (ListView) findViewById(R.id.lv_dialogs);
        textHint = (TextView) findViewById(R.id.text_hint);

        edSearch = (EditText) findViewById(R.id.edit_search);
        edSearch.addTextChangedListener(textWatcher);
        edSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches on the keyboard search key, or on Enter when the action is unspecified.
                // The event can be null for IME actions, hence the null check. Every action is
                // consumed by returning true.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchDialog(edSearch.getText().toString().trim());
                }
                return true;
            }
        });
        // Tapping the field re-runs the search with its current text.
        edSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog(edSearch.getText().toString().trim());
            }
        });
    }

    /**
     * Typing only hides the hint; filtering waits for a search action. Clearing the field restores
     * the hint and the full list at once through searchDialog("").
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edSearch.getText().length() > 0) {
                textHint.setVisibility(View.GONE);
            } else {
                textHint.setVisibility(View.VISIBLE);
                searchDialog("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    };

    /**
     * dialogList is the list the adapter shows and is refilled in place on each search;
     * originalDialogList keeps the full sorted set used as the search source.
     */
    private List<QBChatDialog> dialogList = new ArrayList<>();
    private List<QBChatDialog> originalDialogList = new ArrayList<>();


    private WMUserFavorites qbUserFavorites;
    private String collectionId;
    boolean isCollection = false;

    /**
     * Loads chats before creating the adapter so the first draw has data. It then adds the header
     * with the friend and group entry rows and installs the multi-select toggle on the title bar.
     */
    private void initData() {
        initDialogsData();
        View headView = LayoutInflater.from(context).inflate(R.layout.forward_head, null);
        View v_choose_friends = headView.findViewById(R.id.v_choose_friends);//选择朋友发送
        View v_choose_group = headView.findViewById(R.id.v_choose_group);//选择群发送
        v_choose_friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friend picker receives the merge flags and the current message; if it
                // returns RESULT_OK, onActivityResult finishes this screen.
                Intent intent = new Intent(context, ForwardMessageCreateDialogActivity.class);
                intent.putExtra("isMergeForward", isMergeForward);
                intent.putExtra("messageTitle", messageTitle);
                intent.putExtra("message", message);
                startActivityForResult(intent, CREATE_CODE);
            }
        });
        v_choose_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group picker returns a single chat, which onActivityResult sends to the
                // confirm dialog.
                Intent intent = new Intent(context, MyGroupActivity.class);
                intent.putExtra("isForward", true);
                startActivityForResult(intent, CHOOSE_DIALOG_CODE);
            }
        });
        // The header is added before setAdapter because older ListView versions reject header
        // views added after an adapter is set.
        lv.addHeaderView(headView);
        dialogsAdapter = new ForwardMessageDialogsAdapter(context, dialogList, new ForwardMessageDialogsAdapter.OnDialogCheck() {
            @Override
            public void currentSelectedNum(int size) {
                Log.d("MultipleChoice", "selected " + size);
            }
        });
        lv.setAdapter(dialogsAdapter);

        // 标题栏 右边点击触发多选事件

        initTitle("发送给朋友", "多选", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SelectMessagesHodler.getInstance().getShowCheckBoxForward()) {
                    Log.d("MultipleChoice", "do this ");
                    // "完成": the checked dialogs get the confirm dialog.
                    List<QBChatDialog> selectedDialogs = new ArrayList<QBChatDialog>(dialogsAdapter.getSelectedItems());
                    if (selectedDialogs.size() > 0) {
                        showConfirmDialogs(selectedDialogs);
                    }
                    SelectMessagesHodler.getInstance().setShowCheckBoxForward(false);
                    initTitle("发送给朋友", "多选", this);
                } else {
                    SelectMessagesHodler.getInstance().setShowCheckBoxForward(true);
                    SelectMessagesHodler.getInstance().setIsMergeForward(2);
                    initTitle("发送给朋友", getResources().getString(R.string.Complete), this);
                }
                dialogsAdapter.showCheckBox(SelectMessagesHodler.getInstance().getShowCheckBoxForward());
                dialogsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Walks a merged message recursively and returns two comma-terminated strings whose entries
     * line up: sender ids, and file ids taken from the body after its last '/'. For example, a
     * file message from "u1" with body "a/b/f1" gives ["u1,", "f1,"]. Nested type-8 messages add
     * their own pairs. The message's extra must not be null.
     */
    final String[] getAllFileIdsFromMergerMessage(QBChatMessage message){
        String[] stringsId = {"",""};
        List<QBChatMessage> messageList = new ArrayList<QBChatMessage>();
        messageList.addAll(message.getExtra().getMergeMessageList());

        for(QBChatMessage message1:messageList){
            if(message1.getType() == 4){
                String fileId = "";
                if(null!=message&&!TextUtils.isEmpty(message1.getBody())){
                    fileId = message1.getBody();
                    // lastIndexOf returns -1 when there is no '/', so beginIndex + 1 is 0 and the
                    // whole body is kept.
                    int beginIndex = fileId.lastIndexOf("/");
                    fileId = fileId.substring(beginIndex + 1);
                    Log.e("---fileId：", fileId);
                }
                if (!TextUtils.isEmpty(fileId)) {
                    stringsId[0] = stringsId[0] + message1.getSenderId() + ",";
                    stringsId[1] = stringsId[1] + fileId + ",";
                }
            }
            if(message1.getType() == 8){
                String[] stringsIdTemp = getAllFileIdsFromMergerMessage(message1);
                stringsId[0] = stringsId[0] + stringsIdTemp[0] ;
                stringsId[1] = stringsId[1] + stringsIdTemp[1] ;
            }
        }
        return stringsId;
    }

    /**
     * Shows progress, then a worker thread immediately posts back to the UI thread, which hides
     * progress and builds the confirm dialog. The dialog is therefore always created on the UI
     * thread, after one trip through the message queue.
     */
    public void showConfirmDialogs(List<QBChatDialog> selectDialog) {
        ProgressDialogFragment.show(getSupportFragmentManager());
        final Runnable showDialogTask = new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment.hide(getSupportFragmentManager());
                forwardMergeMessageDialogs(selectDialog);
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(showDialogTask);
            }
        });
        thread.start();
    }

    /**
     * Called once from initData. originalDialogList is only appended to, so a second call would
     * add every chat to it again.
     */
    private void initDialogsData() {
        if (dialogDbManager == null) {
            dialogDbManager = QbDialogDbManager.getInstance(context);
        }
        dialogList.clear();
        dialogList.addAll(dialogDbManager.getValidDialogs());
        sortDialogs(dialogList);
        originalDialogList.addAll(dialogList);

    }

    /**
     * Marks the current user's pinned chats as top, both in memory and in the local database, then
     * sorts by QBChatDialog's own ordering. Without a current user, the list keeps database order
     * and nothing is marked.
     */
    private void sortDialogs(List<QBChatDialog> dialogList) {
        QBUser currentUser = IMManager.getCurrentUser();
        if (currentUser != null) {
            ArrayList<String> topDialogs = currentUser.getTopDialogs();
            for (int i = 0; i < dialogList.size(); i++) {
                for (String topDialog : topDialogs) {
                    if (topDialog.equals(dialogList.get(i).getDialogId())) {
                        dialogList.get(i).setTop(true);
                        dialogDbManager.updateDialogIsTop(dialogList.get(i).getDialogId(), true);
                    }
                }
            }
            Collections.sort(dialogList);
        }
    }

    /**
     * Rebuilds the visible list from the full list. A chat matches when its display name without
     * the user, its name or its pinyin name contains the keyword; the match is case-sensitive. For
     * example, "zh" matches a chat whose pinyin name is "zhangsan". An empty keyword restores
     * every chat.
     */
    final void searchDialog(String keyword) {
        dialogList.clear();
        if (keyword.equals("")) {
            dialogList.addAll(originalDialogList);
            dialogsAdapter.notifyDataSetChanged();
        } else {
            for (QBChatDialog qbChatDialog : originalDialogList) {
                if (QbDialogUtils.getDialogNameExceptSelf(qbChatDialog).contains(keyword) ||
                        (!TextUtils.isEmpty(qbChatDialog.getName()) && qbChatDialog.getName().contains(keyword)) ||
                        (!TextUtils.isEmpty(qbChatDialog.getNamePinyin()) && qbChatDialog.getNamePinyin().contains(keyword))) {
                    dialogList.add(qbChatDialog);
                }
            }
            dialogsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CREATE_CODE) {
            Log.d("CREATE_CODE", "do this");
            finish();
        }
        if (requestCode == CHOOSE_DIALOG_CODE) {
            // The group picker hands back one serialized chat, wrapped into a one-element list for
            // the confirm dialog.
            QBChatDialog dialog = (QBChatDialog) data.getSerializableExtra("selectDialog");
            List<QBChatDialog> selectDialog = new ArrayList<>();
            selectDialog.add(dialog);
            showConfirmDialogs(selectDialog);
        }

    }


    /**
     * 0 sends message as is; 2 sends each held message separately; any other value wraps the
     * selection into one merged message per chat.
     */
    int isMergeForward = 0;
    List<QBChatMessage> mergeMessageList = new ArrayList<>();
    /**
     * Snapshot of the held selection taken in onCreate, sent message by message when
     * isMergeForward is 2.
     */
    private List<QBChatMessage> mergeMessageOneByoneList = new ArrayList<>();

    /**
     * Created on the main thread as a field initializer, so its messages run there. handleHtml's
     * thread posts to it, and the message is handled only after onCreate has returned, so WebView
     * setup runs once the screen is built. Both delay handlers must exist before init, because
     * onPageFinished uses them.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mHandler1 = new Handler();
            mHandler2 = new Handler();
            init(url);
        }
    };

    /**
     * Builds the confirm dialog. One chat shows its avatar and name; several show a five-column
     * avatar grid. A type-specific preview line opens the full content when tapped, and Send
     * forwards the content plus an optional note to every chosen chat.
     */
    public void forwardMergeMessageDialogs(List<QBChatDialog> selectDialog) {
        CommonDialog mDialog = new CommonDialog(context, R.layout.dialog_share_to_friend);
        View layout_single_dialog = mDialog.findViewById(R.id.layout_single_dialog);
        final TextView tvGroupName = (TextView) mDialog.findViewById(R.id.tv_url);
        EditText edMessageLeeave = (EditText) mDialog.findViewById(R.id.ed_message_leave);
        TextView tvCancel = (TextView) mDialog.findViewById(R.id.tv_cancel);
        TextView tv_send = (TextView) mDialog.findViewById(R.id.tv_send);
        RecyclerView grid_dialogs = (RecyclerView) mDialog.findViewById(R.id.grid_dialogs);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note is read before dismissing so the text is captured while the view is
                // still live.
                final String leaveMessage = edMessageLeeave.getText().toString().trim();
                mDialog.dismiss();
                if (isMergeForward == 2) {
                    // Each held message goes to each chosen chat in selection order; its send time
                    // is reset to now right before every send, so the same object is re-stamped
                    // for each chat.
                    for (int i = 0; i < mergeMessageOneByoneList.size(); i++) {
                        for (QBChatDialog dialog : selectDialog) {
                            mergeMessageOneByoneList.get(i).setDateSent(System.currentTimeMillis());
                            IMManager.getInstance().sendMessage(dialog.getDialogId(), mergeMessageOneByoneList.get(i));
                        }
                    }
                } else {
                    for (int i = 0; i < selectDialog.size(); i++) {
                        String dialogId = selectDialog.get(i).getDialogId();
                        // In merge mode the field message is rebuilt for this chat before sending.
                        if (isMergeForward != 0) {
                            handleMergeMessage(dialogId, message);
                        }
                        // A shared file is not sent as the prepared object; a new file message is
                        // built per chat from the prepared extra and uploaded from cachePath.
                        if (message != null && uri != null) {
                            // a shared file is uploaded and sent as a new file message of each chosen chat
                            IMManager.getInstance().sendNewFileMessage(IMManager.getInstance().buildNewFileMessage(dialogId,
                                    null, message.getExtra().getName(), message.getExtra().getSize(),
                                    message.getExtra().getFileType(), message.getExtra().getFilePath()),
                                    dialogId, cachePath, null, null);
                        } else if (message != null) {
                            // Other content is the same object, re-stamped with the current time
                            // and sent to each chat in turn.
                            message.setDateSent(System.currentTimeMillis());
                            IMManager.getInstance().sendMessage(dialogId, message);
                        }
                    }
                }
                // 附带的留言作为文本消息发送
                if (!TextUtils.isEmpty(leaveMessage)) {
                    // The note goes out after the forwarded content, as a separate type-0 text
                    // message from the current user to each chat.
                    for (QBChatDialog dialog : selectDialog) {
                        QBChatMessage textMessage = new QBChatMessage();
                        textMessage.setSenderId(IMManager.getCurrentUserSp().getId());
                        textMessage.setBody(leaveMessage);
                        textMessage.setType(0);
                        textMessage.setDateSent(System.currentTimeMillis());
                        IMManager.getInstance().sendMessage(dialog.getDialogId(), textMessage);
                    }
                }
                // Shown once all sends have been issued; the results of the send calls are not
                // checked.
                showSuccessDialog();
            }
        });
        // Single-chat header: avatar plus the display name without the current user.
        if (selectDialog.size() == 1) {
            layout_single_dialog.setVisibility(View.VISIBLE);
            grid_dialogs.setVisibility(View.GONE);

            final ImageView iv_head = (ImageView) mDialog.findViewById(R.id.image_user);
            final TextView userName = (TextView) mDialog.findViewById(R.id.tv_dialog_name);
            final TextView tvDialogAvatar = (TextView) mDialog.findViewById(R.id.default_dialog_avatar);

            userName.setText(QbDialogUtils.getDialogNameExceptSelf(selectDialog.get(0)));
            // Group chats show the default group icon when they have no photo; otherwise Glide
            // loads the small photo, with the same icon as placeholder and error image.
            if (selectDialog.get(0).getType().equals(QBDialogType.GROUP)) {
                iv_head.setBackgroundResource(R.drawable.ic_chat_group);
                if (TextUtils.isEmpty(selectDialog.get(0).getPhoto())) {
                    iv_head.setImageResource(R.drawable.ic_chat_group);
                    iv_head.setVisibility(View.VISIBLE);
                    tvDialogAvatar.setVisibility(View.GONE);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.ic_chat_group);
                    options.error(R.drawable.ic_chat_group);
                    Glide.with(context)
                            .load(selectDialog.get(0).getSmallPhoto())
                            .apply(options)
                            .into(iv_head);

                    iv_head.setVisibility(View.VISIBLE);
                    tvDialogAvatar.setVisibility(View.GONE);
                }
            } else {
                iv_head.setBackgroundResource(R.drawable.icon_dialog_1v1);
                // For a private chat the opponent is looked up in the local user table; if not
                // found, the avatar views keep their layout defaults.
                String opponentId = QbDialogUtils.getOpponentIdForPrivateDialog(selectDialog.get(0));
                QBUser qbUser = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(opponentId);
                if (qbUser != null) {
                    if (TextUtils.isEmpty(qbUser.getAvatar())) {
                        // The text avatar uses the full name, otherwise the id, otherwise "未知用户",
                        // cut to its last two characters. For example "王小明" becomes "小明" and
                        // "Alice" becomes "ce". The circle color comes from the hash of those two
                        // characters, so the same text always gets the same color.
                        String avatarNameTemp = "";

                        if (!TextUtils.isEmpty(qbUser.getFullName())) {
                            avatarNameTemp = qbUser.getFullName();
                        } else {
                            if (!TextUtils.isEmpty(qbUser.getId())) {
                                avatarNameTemp = qbUser.getId();
                            } else {
                                avatarNameTemp = "未知用户";
                            }
                        }

                        if (avatarNameTemp.length() > 2) {
                            avatarNameTemp = avatarNameTemp.substring(avatarNameTemp.length() - 2, avatarNameTemp.length());
                        }
                        int color = UiUtils.getCircleColor(avatarNameTemp.hashCode());
                        // The avatar TextView's background must be a GradientDrawable in the
                        // layout, or this cast fails.
                        GradientDrawable mGroupDrawable = (GradientDrawable) tvDialogAvatar.getBackground();
                        mGroupDrawable.setColor(color);
                        tvDialogAvatar.setVisibility(View.VISIBLE);
                        iv_head.setVisibility(View.GONE);
                        tvDialogAvatar.setText(avatarNameTemp);
                    }else{
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.icon_dialog_1v1);
                        options.error(R.drawable.icon_dialog_1v1);
                        Glide.with(context)
                                .load(qbUser.getSmallAvatar())
                                .apply(options)
                                .into(iv_head);
                        iv_head.setVisibility(View.VISIBLE);
                        tvDialogAvatar.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Several chats: avatars go into a grid five per row, with a 6dp inset on every side
            // of each cell.
            layout_single_dialog.setVisibility(View.GONE);
            grid_dialogs.setVisibility(View.VISIBLE);
            DialogsAdapter avatarAdapter = new DialogsAdapter(this, selectDialog);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
            grid_dialogs.setHasFixedSize(true);
            grid_dialogs.addItemDecoration(new DividerItemDecoration(
                    this, R.dimen.dimen_6dp));
            grid_dialogs.setLayoutManager(gridLayoutManager);
            grid_dialogs.setAdapter(avatarAdapter);

        }
        // Preview label by mode and type. In mode 2 it counts the held messages, so three give
        // "[逐条转发] 共3条消息". Type 10 shows the article title, falling back to the body; 4 shows the
        // file name; 8 the merged title; 2, 3 and 5 show fixed tags; anything else shows the body.
        // With a null message the label stays as in the layout.
        if (isMergeForward == 2) {
            tvGroupName.setText("[逐条转发] 共" + SelectMessagesHodler.getInstance().getMessages().size() + "条消息");
        } else if (message != null) {
            if (message.getType() == 10) {
                if (null != message && null != message.getExtra() && null != message.getExtra().getArticleTitle()) {
                    tvGroupName.setText("[链接]" + message.getExtra().getArticleTitle());
                } else if (null != message && null != message.getBody()) {
                    tvGroupName.setText("[链接]" + message.getBody());
                }
            } else if (message.getType() == 4) {
                tvGroupName.setText("[文件]" + message.getExtra().getName());
            } else if (message.getType() == 8) {
                tvGroupName.setText("[合并转发]" + message.getBody());
            } else if (message.getType() == 2) {
                tvGroupName.setText("[语音]");
            } else if (message.getType() == 3) {
                tvGroupName.setText("[图片]");
            } else if (message.getType() == 5) {
                tvGroupName.setText("[视频]");
            } else {
                tvGroupName.setText(message.getBody());
            }
        }
        //打开合并记录详情
        tvGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMergeMessageContent(selectDialog);
            }
        });
        Log.d("mDialog.show", "do this");
        mDialog.show();
    }


    /**
     * 展示转发合并消息内容
     */
    final void showMergeMessageContent(List<QBChatDialog> dialogList) {
        final CommonDialog mDialog = new CommonDialog(context, R.layout.dialog_mergemessage_detail);
        List<QBChatMessage> messageList = new ArrayList<>();
        View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_mergemessage_detail, null);
        View v_back = mDialog.findViewById(R.id.v_back);
        TextView tvTitleMergeMessage = (TextView) mDialog.findViewById(R.id.tv_title_merge_message);
        ListView lvChatMessages = (ListView) mDialog.findViewById(R.id.list_chat_messages);
        WebView webView = (WebView) mDialog.findViewById(R.id.v_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // 多选逐条转发
        if (isMergeForward == 2) {
            if (SelectMessagesHodler.getInstance().getMessages() != null && SelectMessagesHodler.getInstance().getMessages().size() > 0) {
                lvChatMessages.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                messageList.addAll(SelectMessagesHodler.getInstance().getMessages());
                // The dialog id is taken from the first held message before sorting and passed to
                // the adapter with the current user's id.
                String dialogId = messageList.get(0).getDialogId();
                Collections.sort(messageList, new MergeMessageComparator());
                lvChatMessages.setAdapter(new MergeMessageConfirmAdapter(this, messageList, IMManager.getCurrentUserSp().getId(), dialogId));
            }
        } else {
            if (message.getType() == 8) {
                if (null != message.getExtra().getMergeMessageList() && message.getExtra().getMergeMessageList().size() > 0) {
                    lvChatMessages.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    messageList.addAll(message.getExtra().getMergeMessageList());
                    // For a merged message, its sender's id is passed as the viewer id instead of
                    // the current user's.
                    String dialogId = message.getExtra().getMergeMessageList().get(0).getDialogId();
                    Collections.sort(messageList, new MergeMessageComparator());
                    lvChatMessages.setAdapter(new MergeMessageConfirmAdapter(this, messageList, message.getSenderId(), dialogId));
                }
            } else {
                // The web preview is used only for a type-10 link with one chosen chat; in other
                // cases both views keep their layout visibility.
                if (dialogList.size() == 1) {
                    Log.d("article_message---111", message.getBody());
                    if (message.getType() == 10) {
                        lvChatMessages.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        // JavaScript, zoom, DOM storage and wide-viewport settings let the linked
                        // page render as a normal mobile page inside the dialog.
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setSupportZoom(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.getSettings().setDomStorageEnabled(true);
                        webView.getSettings().setAppCacheEnabled(true);
                        webView.requestFocus();
                        webView.getSettings().setUseWideViewPort(true);
                        webView.getSettings().setLoadWithOverviewMode(true);


                        webView.setWebViewClient(new WebViewClient());
                        webView.setWebChromeClient(new WebChromeClient());
                        String url = message.getBody();
                        Log.d("article_message---", message.getBody());

                        webView.loadUrl(url);
                    }
                }
            }
        }
        tvTitleMergeMessage.setText(message.getBody());
        v_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();

        WindowManager wm = this.getWindowManager();
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        popupView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect rectangle = new Rect();
                Window window = ForwardMessageActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

                int heightDifference = metrics.heightPixels - contentViewTop;
                int keyboardHeight = heightDifference;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, (metrics.heightPixels-keyboardHeight));
                lp.setMargins(0, 0, 0, 100);
                view.setLayoutParams(lp);
            }
        });
    }

    /**
     * Opens the image viewer over every image in the same chat from the local database. The remote
     * body is preferred, with the local path as fallback; an image with neither is skipped and not
     * counted. For example, [image A, text, image B (tapped)] gives photos [A, B] and position 1.
     * If the tapped message is not found, position stays 0.
     */
    final void jumpImage(QBChatMessage qbMessage) {
        ArrayList<String> photoList = new ArrayList<>();
        int imageIndex = -1;
        int position = 0;
        List<QBChatMessage> messageList = MessageDbManager.getInstance(context).getMessageByDateSent(qbMessage.getDialogId(), 0L);
        for (QBChatMessage message : messageList) {
            if (isImage(message)) {
                if (TextUtils.isEmpty(message.getBody())) {
                    if (!TextUtils.isEmpty(message.getLocalBody())) {
                        photoList.add(message.getLocalBody());
                        imageIndex++;
                        if (message.getId().equals(qbMessage.getId())) {
                            position = imageIndex;
                        }
                    }
                } else {
                    photoList.add(message.getBody());
                    imageIndex++;
                    if (message.getId().equals(qbMessage.getId())) {
                        position = imageIndex;
                    }
                }
            }
        }
        ShowImagePagerActivity.start(context, position, photoList);
    }

    /**
     * True for type 3, or for a type-4 file whose lowercased extension is png, jpg or jpeg; for
     * example "JPG" counts. Type 0 is never an image.
     */
    private boolean isImage(QBChatMessage message) {
        if (message.getType() != 0) {
            if (message.getType() == 4 && message.getExtra().getFileType() != null) {
                String fileType = message.getExtra().getFileType().toLowerCase();
                if (fileType.equals("png") || fileType.equals("jpg") || fileType.equals("jpeg")) {
                    return true;
                }
            }
        }
        return message.getType() != 0 &&
                message.getType() == 3;
    }

    @Override
    protected View getSnackbarAnchorView() {
        // No view is given for snackbar placement.
        return null;
    }

    @Override
    public void notifyStopDownload(String downloadPacketId) {

    }

    @Override
    public void notifyStopUpload(String uploadPacketId) {
        // The id is stored on the UI thread, so it is always written from the same thread as the
        // rest of the activity state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopUpload = uploadPacketId;
                Log.d("stopUpload---", "do this -" + stopUpload);
            }
        });
    }

    @Override
    public void observerUpData(String msgId, int progress, boolean isDelMessage) {

    }

    @Override
    public void onSessionCreated(boolean isCreated) {

    }

    /**
     * Puts the same inset on all four sides of every grid item, so neighbouring avatars end up
     * twice the inset apart. The dimension resource is converted to whole pixels once, in the
     * constructor.
     */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public DividerItemDecoration(@NonNull Context context, @DimenRes int margin) {
            space = context.getResources().getDimensionPixelSize(margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(space, space, space, space);
        }
    }


    /**
     * Avatar grid for the confirm dialog. It follows the same group, photo and two-character text
     * rules as the single-chat header and shows the list it is given without copying it.
     */
    private class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.DialogHolder> {

        private Context context;
        private List<QBChatDialog> dialogs;


        public DialogsAdapter(Context context, List<QBChatDialog> dialogs) {
            this.context = context;
            this.dialogs = dialogs;
        }

        @Override
        public DialogHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflating with a null parent means the layout_ attributes on the item's root are not
            // applied, so RecyclerView assigns its default layout params.
            View dialogView = layoutInflater.inflate(R.layout.item_share_dialogs, null);

            return new DialogHolder(dialogView);
        }

        @Override
        public void onBindViewHolder(DialogHolder holder, int position) {
            // Each bind sets the avatar again from the chat's type and photo, or from the
            // opponent's stored avatar or name.
            QBChatDialog dialog = dialogs.get(position);

            if (dialog.getType().equals(QBDialogType.GROUP)) {
                holder.dialogAvatar.setBackgroundResource(R.drawable.ic_chat_group);
                if (TextUtils.isEmpty(dialog.getPhoto())) {
                    holder.dialogAvatar.setImageResource(R.drawable.ic_chat_group);
                    holder.dialogAvatar.setVisibility(View.VISIBLE);
                    holder.avatarTextView.setVisibility(View.GONE);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.ic_chat_group);
                    options.error(R.drawable.ic_chat_group);
                    Glide.with(context)
                            .load(dialog.getSmallPhoto())
                            .apply(options)
                            .into(holder.dialogAvatar);
                    holder.dialogAvatar.setVisibility(View.VISIBLE);
                    holder.avatarTextView.setVisibility(View.GONE);
                }
            } else {
                holder.dialogAvatar.setBackgroundResource(R.drawable.icon_dialog_1v1);
                String opponentId = QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
                QBUser qbUser = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(opponentId);
                if (qbUser != null) {
                    if (TextUtils.isEmpty(qbUser.getAvatar())) {
                        String avatarNameTemp = "";

                        if (!TextUtils.isEmpty(qbUser.getFullName())) {
                            avatarNameTemp = qbUser.getFullName();
                        } else {
                            if (!TextUtils.isEmpty(qbUser.getId())) {
                                avatarNameTemp = qbUser.getId();
                            } else {
                                avatarNameTemp = "未知用户";
                            }
                        }

                        if (avatarNameTemp.length() > 2) {
                            avatarNameTemp = avatarNameTemp.substring(avatarNameTemp.length() - 2, avatarNameTemp.length());
                        }
                        int color = UiUtils.getCircleColor(avatarNameTemp.hashCode());
                        // As in the header, the text avatar's background must be a
                        // GradientDrawable.
                        GradientDrawable mGroupDrawable = (GradientDrawable) holder.avatarTextView.getBackground();
                        mGroupDrawable.setColor(color);
                        holder.avatarTextView.setVisibility(View.VISIBLE);
                        holder.dialogAvatar.setVisibility(View.GONE);
                        holder.avatarTextView.setText(avatarNameTemp);
                    }else{
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.icon_dialog_1v1);
                        options.error(R.drawable.icon_dialog_1v1);
                        Glide.with(context)
                                .load(qbUser.getSmallAvatar())
                                .apply(options)
                                .into(holder.dialogAvatar);
                        holder.dialogAvatar.setVisibility(View.VISIBLE);
                        holder.avatarTextView.setVisibility(View.GONE);
                    }
                }
            }

        }

        @Override
        public int getItemCount() {
            return dialogs.size();
        }


        /**
         * Caches the photo and text-avatar views of one grid cell; only one of them is shown per
         * bind.
         */
        public class DialogHolder extends RecyclerView.ViewHolder {
            ImageView dialogAvatar;
            TextView avatarTextView;

            public DialogHolder(View itemView) {
                super(itemView);

                dialogAvatar = (ImageView) itemView.findViewById(R.id.item_share_dialog_photo);
                avatarTextView = (TextView) itemView.findViewById(R.id.default_dialog_avatar);
            }
        }


    }

    private void handleHtml(String shareText) {
        int start = shareText.indexOf("http");
        url = start >= 0 ? shareText.substring(start, shareText.length()) : shareText;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    //处理网页  element:0：标题，1：简介   ，2：封面链接

    @SuppressLint("SetJavaScriptEnabled")
    final void init(String x5Url) {
        mWebView = (WebView) findViewById(R.id.web_view);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "java_obj");

        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.loadUrl(x5Url);
        // 页面加载完成后读取 head 内容
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                mHandler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                        //为了防止网页加载后跳出“加载中”
                        ProgressDialogFragment.hide(getSupportFragmentManager());
                    }
                }, 1500);

                mHandler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Calls the bridge under the name registered above with the inner HTML of
                        // the page's first head element.
                        mWebView.loadUrl("javascript:window.java_obj.showSource(document.getElementsByTagName('head')[0].innerHTML);");
                    }
                }, 100);
            }
        });

    }

    public final class InJavaScriptLocalObj {

        @JavascriptInterface
        public void showSource(String html) {
            // The parsed array is read as index 0 title, 1 description, 2 cover image URL.
            final String[] element = HtmlUtils.getHtmlElement(html);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleSendText(element);
                }
            });
        }
    }

    /**
     * Builds the type-10 link message from the parsed head and stores it in message, which
     * unblocks sending. The array needs at least three entries. Progress is hidden here only when
     * a title was found; otherwise the timer in init hides it.
     */
    final void handleSendText(String[] element) {
        if (!TextUtils.isEmpty(element[0])) {
            ProgressDialogFragment.hide(getSupportFragmentManager());
        }
        Log.e("ShareToFriend-----8", "do this");

        ChatMessageExtra messageExtra = new ChatMessageExtra();
        messageExtra.setArticleTitle(element[0]);

        // With no description on the page, the link itself is used as the description.
        if (TextUtils.isEmpty(element[1])) {
            messageExtra.setArticleDescription(url);
        } else {
            messageExtra.setArticleDescription(element[1]);
        }
        messageExtra.setArticleImageUrl(element[2]);

        Log.e("ShareToFriend---", element[0] + "--\n" + element[1] + "--\n" + element[2] + "--\n");

        // Replaces the field message. It is null until this runs, so a send issued earlier
        // forwards nothing and the preview label stays empty.
        message = new QBChatMessage();
        message.setSenderId(IMManager.getCurrentUserSp().getId());
        message.setBody(url);
        message.setType(10);
        message.setDateSent(System.currentTimeMillis());
        message.setExtra(messageExtra);
    }

    /**
     * After sending, offers to return to the main screen or to stay; both buttons finish this
     * activity, and only "back" also starts MainActivity. The dialog is not shown while the
     * activity is finishing, because it would have no live window to attach to.
     */
    final void showSuccessDialog() {
        mDialog = new CommonDialog(context, R.layout.dialog_share_success);

        TextView tv_stay = (TextView) mDialog.findViewById(R.id.tv_stay);
        TextView tv_back = (TextView) mDialog.findViewById(R.id.tv_back);

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.start(context);
                finish();
            }
        });
        tv_stay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (!isFinishing()) {
            mDialog.show();
        }
    }
}
