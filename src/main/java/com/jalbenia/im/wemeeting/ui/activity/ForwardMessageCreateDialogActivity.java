/*
 * Lets the user pick contacts to forward a message to, turns each pick into a private dialog, then
 * confirms and previews what is sent. onCreate decides what is forwarded: a message passed in the
 * intent, or, for modes 1 and 2, a placeholder type 8 record titled from messageTitle; with
 * neither it finishes at once. Contacts load asynchronously into originalUserList and userList,
 * and the search box refills userList from originalUserList. createDialogs counts resolved dialogs
 * in createdNum against allNum before showConfirmDialogs runs preparation on a worker thread that
 * reports back through mHandler. The activity registers with ObserverManager in onCreate and
 * unregisters in onDestroy so it receives stop-upload notifications.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui.adapter.MergeMessageConfirmAdapter;
import com.jalbenia.im.wemeeting.ui.adapter.SelectUserAdapter;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui.util.UploadTasksHodler;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowImagePagerActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverListener;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.chat.utils.MergeMessageComparator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 转发消息
 */
public class ForwardMessageCreateDialogActivity extends SwipeBackBaseActivity implements ObserverListener {
    private static final int CHOOSE_DIALOG_CODE = 0xe9;

    static final String TAG = ForwardMessageCreateDialogActivity.class.getSimpleName();
    Context context;
    /**
     * The message being forwarded. It is set in onCreate, can be replaced by handleMergeMessage
     * with a built merge record, and is read by the summary and preview dialogs.
     */
    QBChatMessage message;

    /**
     * @param isForwardOrMerge 进入转发页面还是合并转发页面，0：转发，1：合并转发，2：逐条转发
     * @param messageTitle     转发标题
     */
    public static void startForResult(Activity activity, int requestCode, int isForwardOrMerge, String messageTitle) {
        // Only the mode and title are put in the intent, never a "message" extra. So onCreate
        // takes the placeholder branch for modes 1 and 2, and finishes immediately for mode 0.
        Intent intent = new Intent(activity, ForwardMessageCreateDialogActivity.class);
        intent.putExtra("isMergeForward", isForwardOrMerge);
        intent.putExtra("messageTitle", messageTitle);
        activity.startActivityForResult(intent, requestCode);
    }


    QbUsersDbManager dbManager;

    @Override
    public void onViewPositionChanged(float fractionScreen, float fractionAnchor) {
        // Only defers to the swipe-back base class. No extra handling happens while the page is
        // dragged.
        super.onViewPositionChanged(fractionScreen, fractionAnchor);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The users database singleton is given the application context, not the activity.
        dbManager = QbUsersDbManager.getInstance(context.getApplicationContext());
        setContentView(R.layout.activity_forward_message_create);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        cachePath = FileUtils.getTempPath();
        // Defaults to 0, plain forward, when the extra is absent.
        isMergeForward = getIntent().getIntExtra("isMergeForward", 0);
        messageTitle = getIntent().getStringExtra("messageTitle");
        // A passed "message" extra wins over the mode. isOtherApp is only read in this branch, so
        // it stays false for merge and one-by-one forwards.
        if (getIntent().getSerializableExtra("message") != null) {
            message = (QBChatMessage) getIntent().getSerializableExtra("message");
            isOtherApp = getIntent().getBooleanExtra("isOtherApp", false);
        } else if (isMergeForward != 0) {
            message = new QBChatMessage();
            message.setType(8);
            if (!TextUtils.isEmpty(messageTitle)) {
                message.setBody(messageTitle);
            } else {
                message.setBody("聊天记录");
            }
        } else {
            // Returning here skips initView, initData and the observer registration, so a mode-0
            // start without a message never shows the list.
            finish();
            return;
        }

        initView();
        initData();
        // Pairs with the remove call in onDestroy. Without it, notifyStopUpload would never reach
        // this activity.
        ObserverManager.getInstance().add(this);
    }

    SelectUserAdapter adapter;
    /**
     * Every edit re-filters the contact list right away. afterTextChanged and beforeTextChanged do
     * nothing.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both branches pass the current text, so an emptied box calls searchUser("") and
            // restores the full list.
            if (s.length() > 0) {
                searchUser(s.toString());
            } else {
                searchUser("");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    EditText edSearch;
    TextView textHint;
    private ListView lv;

    private void initView() {
        // tvAction must be found here because initData, which runs after initView, attaches the
        // confirm listener to it.
        tvAction = findViewById(R.id.publico_include_tv_right);
        lv = findViewById(R.id.lv_users);

        hideTitleBack();
        // Sets the title "选择联系人" and puts "确认" on the right action view. The left side is replaced
        // by a "取消" text button.
        initTitle("选择联系人", "确认", null);
        initTitleBackText("取消", new ForwardCreateDialogBackClickListener(this));


        edSearch = findViewById(R.id.edit_search);
        // Clearing focus keeps the search box from taking focus when the page opens. The click
        // listener added below handles focusing it later.
        edSearch.clearFocus();
        textHint = findViewById(R.id.text_hint);
        edSearch.addTextChangedListener(textWatcher);
        edSearch.setOnEditorActionListener(new ForwardCreateDialogSearchActionListener(this));
        edSearch.setOnClickListener(new ForwardCreateDialogSearchFocusClickListener(this));
    }


    TextView tvAction;
    /**
     * The list handed to the adapter for display. Every change to it is followed by
     * notifyDataSetChanged.
     */
    List<QBUser> userList = new ArrayList();

    private void initData() {
        tvAction.setOnClickListener(new ForwardCreateDialogConfirmClickListener(this));
        // The check listener gets this activity so that contact selection is reported back here.
        adapter = new SelectUserAdapter(context, userList, new ForwardCreateDialogUserCheckListener(this));
        lv.setAdapter(adapter);

        // Runs after the adapter is attached, because the load callback calls
        // adapter.notifyDataSetChanged.
        getUsersList();
    }

    /**
     * The full loaded contact set. searchUser filters from this list, so it must be filled before
     * searching gives results.
     */
    List<QBUser> originalUserList = new ArrayList();

    /**
     * allNum is the number of contacts picked, createdNum the number resolved to a dialog so far,
     * and failedNum a failure count reset per batch. selectDialog collects the resolved dialogs.
     */
    int createdNum = 0;
    int allNum = 0;
    int failedNum = 0;
    List<QBChatDialog> selectDialog = new ArrayList<>();

    /**
     * Resolves each picked user to a one-to-one dialog. With 3 users of whom 2 already have a
     * stored private dialog, the loop leaves createdNum at 2 of allNum 3 and sends the third to
     * createDialog. If all 3 are stored, the confirm dialog opens when createdNum reaches 3.
     */
    final void createDialogs(List<QBUser> users) {
        // The counters and the collected dialogs are reset first, so an earlier batch does not
        // count toward this one.
        selectDialog.clear();
        createdNum = 0;
        failedNum = 0;
        allNum = 0;
        allNum = users.size();
        ProgressDialogFragment.show(getSupportFragmentManager(), R.string.create_chat);
        for (QBUser us : users) {
            ArrayList<QBUser> ulist = new ArrayList<QBUser>();
            ulist.add(us);
            QBChatDialog dia = QbDialogDbManager.getInstance(context).getPrivateDialogByUserId(us.getId());
            // ulist holds exactly the one user just added, so this branch depends only on whether
            // a stored private dialog exists for that user.
            if (ulist.size() == 1 && dia != null) {
                selectDialog.add(dia);
                createdNum++;
                // The confirm step starts only when the last dialog of the batch is resolved.
                // Earlier stored hits just increment the counter.
                if (createdNum == allNum) {
                    ProgressDialogFragment.hide(getSupportFragmentManager());
                    showConfirmDialogs(selectDialog);
                }
            } else {
                // Shows the progress dialog again before each request for a dialog that does not
                // exist yet.
                ProgressDialogFragment.show(getSupportFragmentManager(), R.string.create_chat);
                createDialog(ulist);
            }
        }
    }

    private static int CREATE_CODE = 100;

    private void createDialog(ArrayList<QBUser> selectedUsers) {
        // The callback object receives this activity, so the result of the create request can
        // reach its counters and methods.
        WeMeetingDialogManager.getInstance().createDialogWithSelectedUsers(selectedUsers, new ForwardCreateDialogCreateCallback(this));
    }

    /**
     * Matches the keyword as a case-sensitive substring of the full name, memo or pinyin name; for
     * example "张" keeps a user named "张三". Duplicates in originalUserList would be shown twice.
     */
    final void searchUser(String keyWord) {
        // userList is cleared first, so each search rebuilds the list from originalUserList
        // instead of narrowing the previous result.
        userList.clear();
        if (keyWord.equals("")) {
            userList.addAll(originalUserList);
            adapter.notifyDataSetChanged();
        } else {
            for (QBUser qu : originalUserList) {
                if (qu.getFullName().contains(keyWord) || qu.getMemo().contains(keyWord)
                        || qu.getFullNamePinyin().contains(keyWord)) {
                    userList.add(qu);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are dropped here.
        if (resultCode != RESULT_OK) {
            return;
        }


    }

    /**
     * Prepares what is forwarded (the selected messages, or the message, built into a merged record
     * where needed) on a worker thread, then shows the confirm dialog.
     */
    public void showConfirmDialogs(List<QBChatDialog> dialogs) {
        // The progress dialog stays visible while the worker thread prepares the content.
        ProgressDialogFragment.show(getSupportFragmentManager());
        // The handler is created on the UI thread and handed to the runnable, so results from the
        // worker thread can be delivered back to it. It is replaced on every call.
        mHandler = new ForwardCreateDialogPrepareHandler(this, dialogs);
        new Thread(new ForwardCreateDialogPrepareRunnable(this, mHandler, dialogs)).start();
    }

    boolean isOtherApp = false;

    private Handler mHandler;
    /**
     * Sync stamp sent to loadUsers. A value of 1 means no stored date exists yet.
     */
    private long date = 1l;


    public void getUsersList() {
        userList.clear();
        if (SharedPreferencesUtil.getDate() == null) {//第一次
            date = 1l;
        } else {
            // The stored value must be a decimal long string, or Long.parseLong throws
            // NumberFormatException.
            date = Long.parseLong(SharedPreferencesUtil.getDate());
        }

        WeMeetingContactsManager.getInstance().loadUsers(date, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> list, Bundle bundle) {
                // Loaded users go into both lists: originalUserList for later searches and
                // userList for display.
                originalUserList.addAll(list);
                userList.addAll(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(QBResponseException errors, Bundle bundle) {
                // On failure the error is logged and a toast is shown. userList was already
                // cleared above, so the list stays empty.
                Log.e(TAG, "loadUsers error", errors);
                Toast.makeText(context, "加载联系人失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String cachePath = "";
    String stopUpload = null;

    private Map<String, QBChatMessage> fileMessagesMap = new HashMap<>();


    private String messageTitle;
    int isMergeForward = 0; // 0 普通转发，1 合并转发，2 逐条转发
    List<QBChatMessage> mergeMessageList = new ArrayList<>();

    /**
     * Builds the merge record to send to dialogId. If mSeMessage is itself a type 8 record, its
     * body becomes the title and its merged list the content, which re-forwards that record.
     * Otherwise the title is messageTitle, or "聊天记录" when empty, and the content is the messages
     * in SelectMessagesHodler.
     */
    final void handleMergeMessage(String dialogId, QBChatMessage mSeMessage) {
        String title = "";
        if (mSeMessage != null && mSeMessage.getType() == 8) {
            title = mSeMessage.getBody();
        } else {
            if (!TextUtils.isEmpty(messageTitle)) {
                title = messageTitle;
            } else {
                title = "聊天记录";
            }
        }

        List<QBChatMessage> messages = new ArrayList<>(); // 需要转发的消息
        if (mSeMessage != null && mSeMessage.getType() == 8) {
            messages.addAll(mSeMessage.getExtra().getMergeMessageList());
        } else {
            messages.addAll(SelectMessagesHodler.getInstance().getMessages());
        }

        // Overwrites the message field, so everything read after this point sees the built record,
        // not the original.
        message = IMManager.getInstance().buildMergeMessage(dialogId, title, messages);
    }

    /**
     * Opens the send-confirm dialog. One target shows that dialog's name and avatar; several
     * targets show a five-column grid of avatars. Tapping the summary line opens a preview.
     */
    public void shareArticleDialogs(List<QBChatDialog> selectedDialog) {
        final CommonDialog dialog = new CommonDialog(context, R.layout.dialog_share_to_friend);
        View singleLayout = (View) dialog.findViewById(R.id.layout_single_dialog);
        TextView articleUrl = (TextView) dialog.findViewById(R.id.tv_url);
        EditText editText = (EditText) dialog.findViewById(R.id.ed_message_leave);
        TextView cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView sure = (TextView) dialog.findViewById(R.id.tv_send);
        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.grid_dialogs);

        cancel.setOnClickListener(new ForwardCreateDialogShareCancelClickListener(this, dialog));
        sure.setOnClickListener(new ForwardCreateDialogSendClickListener(this, selectedDialog, editText, dialog));
        if (selectedDialog.size() == 1) {
            singleLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            ImageView photo = (ImageView) dialog.findViewById(R.id.image_user);
            TextView name = (TextView) dialog.findViewById(R.id.tv_dialog_name);
            TextView defaultPhoto = (TextView) dialog.findViewById(R.id.default_dialog_avatar);

            // The shown name leaves out the current user.
            name.setText(QbDialogUtils.getDialogNameExceptSelf(selectedDialog.get(0)));
            // Group avatar: the group icon when there is no photo. Otherwise Glide loads the small
            // photo with the group icon as placeholder and error image.
            if (selectedDialog.get(0).getType().equals(QBDialogType.GROUP)) {
                photo.setBackgroundResource(R.drawable.ic_chat_group);
                if (TextUtils.isEmpty(selectedDialog.get(0).getPhoto())) {
                    photo.setImageResource(R.drawable.ic_chat_group);
                    photo.setVisibility(View.VISIBLE);
                    defaultPhoto.setVisibility(View.GONE);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.error(R.drawable.ic_chat_group);
                    options.placeholder(R.drawable.ic_chat_group);
                    Glide.with(context).load(selectedDialog.get(0).getSmallPhoto()).apply(options).into(photo);
                    photo.setVisibility(View.VISIBLE);
                    defaultPhoto.setVisibility(View.GONE);

                }
            } else {
                photo.setBackgroundResource(R.drawable.icon_dialog_1v1);
                // Private dialog: the opponent's id is looked up in the users database. When no
                // user is found, the avatar views keep their layout defaults.
                String userId = QbDialogUtils.getOpponentIdForPrivateDialog(selectedDialog.get(0));
                QBUser user = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(userId);
                if (user != null) {
                    if (TextUtils.isEmpty(user.getAvatar())) {
                        String photoHint = "";
                        if (!TextUtils.isEmpty(user.getFullName())) {// 头像文字取名称后两位
                            photoHint = user.getFullName();
                        } else if (!TextUtils.isEmpty(user.getId())) {
                            photoHint = user.getId();
                        } else {
                            photoHint = "未知用户";
                        }
                        // Keeps only the last two characters; "张三丰" becomes "三丰". A hint of two
                        // characters or fewer is used as is.
                        if (photoHint.length() > 2) {
                            photoHint = photoHint.substring(photoHint.length() - 2, photoHint.length());
                        }
                        // The circle color comes from the hint's hashCode, so it depends only on
                        // the hint text.
                        int cc = UiUtils.getCircleColor(photoHint.hashCode());
                        ((GradientDrawable) defaultPhoto.getBackground()).setColor(cc);
                        defaultPhoto.setVisibility(View.VISIBLE);
                        photo.setVisibility(View.GONE);
                        defaultPhoto.setText(photoHint);
                    } else {
                        RequestOptions options = new RequestOptions();
                        options.error(R.drawable.icon_dialog_1v1);
                        options.placeholder(R.drawable.icon_dialog_1v1);
                        Glide.with(context).load(user.getSmallAvatar()).apply(options).into(photo);
                        photo.setVisibility(View.VISIBLE);
                        defaultPhoto.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            singleLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            RecyclerView.Adapter adapter = new DialogsAdapter(ForwardMessageCreateDialogActivity.this, selectedDialog);
            // Five avatars per row; with 7 targets this gives two rows of 5 and 2.
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(ForwardMessageCreateDialogActivity.this, 5);
            recyclerView.setHasFixedSize(true);
            // Adds the resource spacing on all four sides of each grid item.
            recyclerView.addItemDecoration(new DividerItemDecoration(ForwardMessageCreateDialogActivity.this, R.dimen.dimen_6dp));
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }

        // Mode 2 shows only a count; 3 selected messages give "[逐条转发] 共3条消息".
        if (isMergeForward == 2) {
            articleUrl.setText("[逐条转发] 共" + SelectMessagesHodler.getInstance().getMessages().size() + "条消息");
        } else {
            // Chooses the summary by message type. For 10, the article title is used when present,
            // else the body. For 4, the file name; for 8, the record title; for 2, 3 and 5, fixed
            // labels. Any other type shows the raw body.
            if (message.getType() == 10) {
                if (message != null && message.getExtra() != null && message.getExtra().getArticleTitle() != null) {
                    articleUrl.setText("[链接]" + message.getExtra().getArticleTitle());
                } else if (message != null && message.getBody() != null) {
                    articleUrl.setText("[链接]" + message.getBody());
                }
            } else if (message.getType() == 4) {
                articleUrl.setText("[文件]" + message.getExtra().getName());
            } else if (message.getType() == 8) {
                articleUrl.setText("[合并转发]" + message.getBody());
            } else if (message.getType() == 2) {
                articleUrl.setText("[语音]");
            } else if (message.getType() == 3) {
                articleUrl.setText("[图片]");
            } else if (message.getType() == 5) {
                articleUrl.setText("[视频]");
            } else {
                articleUrl.setText(message.getBody());
            }

        }
        // The preview listener gets the same target list, so the preview can decide whether a link
        // page may be shown.
        articleUrl.setOnClickListener(new ForwardCreateDialogPreviewClickListener(this, selectedDialog));
        dialog.show();
    }

    /**
     * Walks a merge record depth-first and returns two comma-terminated strings that line up by
     * position: sender ids and file ids of type 4 entries. Nested type 8 records are searched
     * recursively. For example, a file "a/f1" from sender 7 plus a nested record holding "x/f2"
     * from sender 9 gives {"7,9,", "f1,f2,"}.
     */
    final String[] getAllFileIdsFromMergerMessage(QBChatMessage message) {
        final String[] fileId = {"", ""};
        List<QBChatMessage> messagesStatusList = new ArrayList<>();
        messagesStatusList.addAll(message.getExtra().getMergeMessageList());
        for (QBChatMessage status : messagesStatusList) {
            if (status.getType() == 4) {
                String id = "";
                if (message != null && !TextUtils.isEmpty(status.getBody())) {
                    // The file id is the text after the last "/". A body with no "/" is used
                    // whole, because lastIndexOf returns -1 and the substring then starts at 0.
                    id = status.getBody().substring(status.getBody().lastIndexOf("/") + 1);
                    Log.e("---fileId：", id);
                }

                // Entries without an id are skipped before either string is appended to, so the
                // two lists stay aligned.
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                fileId[0] += status.getSenderId() + ",";
                fileId[1] += id + ",";
            }
            if (status.getType() == 8) {
                String[] ids = getAllFileIdsFromMergerMessage(status);
                fileId[0] += ids[0];
                fileId[1] += ids[1];
            }
        }
        return fileId;
    }

    /**
     * Shows a preview of what will be sent. Mode 2 lists the selected messages, sorted with the
     * current user as reference. A type 8 record lists its merged messages with the record's
     * sender as reference. Any other message opens a link page in a WebView only for type 10 with
     * exactly one target.
     */
    final void showMergeMessageContent(List<QBChatDialog> selectedDialog) {
        final CommonDialog dialog = new CommonDialog(context, R.layout.dialog_mergemessage_detail);
        List<QBChatMessage> messagesStatusList = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(this);
        final View contentView = inflater.inflate(R.layout.dialog_mergemessage_detail, null);
        View back = dialog.findViewById(R.id.v_back);
        TextView title = (TextView) dialog.findViewById(R.id.tv_title_merge_message);
        ListView messageListView = (ListView) dialog.findViewById(R.id.list_chat_messages);
        WebView webView = (WebView) dialog.findViewById(R.id.v_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);

        if (isMergeForward == 2) {
            if (SelectMessagesHodler.getInstance().getMessages() != null && SelectMessagesHodler.getInstance().getMessages().size() > 0) {
                messageListView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                messagesStatusList.addAll(SelectMessagesHodler.getInstance().getMessages());
                // The dialog id is read before sorting, so it comes from the first message as
                // selected, not the first after sorting.
                String dialogName = messagesStatusList.get(0).getDialogId();
                Collections.sort(messagesStatusList, new MergeMessageComparator());
                MergeMessageConfirmAdapter messageAdapter = new MergeMessageConfirmAdapter(this, messagesStatusList,
                        IMManager.getCurrentUserSp().getId(), dialogName);
                messageListView.setAdapter(messageAdapter);
            }

        } else if (message.getType() == 8) {
            if (message.getExtra().getMergeMessageList() != null && message.getExtra().getMergeMessageList().size() > 0) {
                messageListView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                messagesStatusList.addAll(message.getExtra().getMergeMessageList());
                String dialogName = message.getExtra().getMergeMessageList().get(0).getDialogId();
                Collections.sort(messagesStatusList, new MergeMessageComparator());
                MergeMessageConfirmAdapter messageAdapter = new MergeMessageConfirmAdapter(this, messagesStatusList, message.getSenderId(),
                        dialogName);
                messageListView.setAdapter(messageAdapter);
            }
        } else {
            if (selectedDialog.size() == 1) {
                // 只转发给一个对象时才显示链接内容
                Log.d("article_message---111", message.getBody());
                if (message.getType() == 10) {
                    messageListView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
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
                    Log.d("article_message---", message.getBody());
                    webView.loadUrl(message.getBody());
                }
            }
        }
        // The header always shows message.getBody(), including in mode 2, where that is the
        // placeholder title.
        title.setText(message.getBody());
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // Screen metrics are read so the layout listener can compare a height change with the
        // screen height.
        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        messageListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // 软键盘弹出时滚动到最后一条
                if (oldBottom - bottom > dm.heightPixels / 3) {
                    ListView listView = messageListView;
                    if (listView.getAdapter() != null) {
                        int mPosition = listView.getAdapter().getCount() - 1;
                        listView.setSelection(mPosition);
                    }
                }
            }
        });
    }

    /**
     * Collects every image of the message's dialog (all messages sent after time 0) and opens the
     * pager at the tapped one. The remote body is preferred, then the local path; entries with
     * neither are skipped. With A (body), B (no body, no local path) and tapped C, the list is [A,
     * C] and currentPosition is 1.
     */
    final void jumpImage(QBChatMessage message) {
        ArrayList<String> images = new ArrayList<>();
        int position = -1;
        int currentPosition = 0;
        Iterator<QBChatMessage> iterator = MessageDbManager.getInstance(context).getMessageByDateSent(message.getDialogId(), 0L).iterator();
        while (iterator.hasNext()) {
            QBChatMessage status = iterator.next();
            if (isImage(status)) {
                if (TextUtils.isEmpty(status.getBody())) {
                    if (!TextUtils.isEmpty(status.getLocalBody())) {
                        images.add(status.getLocalBody());
                        position++;
                        if (status.getId().equals(message.getId())) {
                            // currentPosition stays 0 if the tapped message is not found, so the
                            // pager then opens at the first image.
                            currentPosition = position;
                        }
                    }
                } else {
                    images.add(status.getBody());
                    position++;
                    if (status.getId().equals(message.getId())) {
                        currentPosition = position;
                    }
                }
            }
        }
        ShowImagePagerActivity.start(context, currentPosition, images);
    }

    /**
     * 判断消息是否是图片
     */
    private boolean isImage(QBChatMessage message) {
        boolean isImage = false;
        if (message.getType() != 0 && message.getType() == 4) {
            if (message.getExtra().getFileType() != null) {
                String type = message.getExtra().getFileType().toLowerCase();
                if (type.equals("png") || type.equals("jpg") || type.equals("jpeg")) {
                    isImage = true;
                }
            }
        }
        // This check runs after the file-type check, so type 0 ends as false whatever was set
        // before.
        if (message.getType() == 0) {
            isImage = false;
        } else {
            if (message.getType() == 3) {
                isImage = true;
            }
        }
        return isImage;
    }

    @Override
    public void observerUpData(String newKey, int code, boolean isTrue) {

    }

    @Override
    public void notifyStopUpload(final String str) {
        // runOnUiThread moves the handling onto the UI thread, or runs it at once when already
        // there. The runnable gets this activity and the notified string.
        runOnUiThread(new ForwardCreateDialogStopUploadRunnable(this, str));
    }

    @Override
    public void notifyStopDownload(String str) {
    }

    /**
     * Offers "back" and "stay" after sending. Each listener gets the dialog so it can dismiss it.
     */
    final void showSuccessDialog() {
        final CommonDialog dialog = new CommonDialog(context, R.layout.dialog_share_success);
        TextView stay = (TextView) dialog.findViewById(R.id.tv_stay);
        TextView back = (TextView) dialog.findViewById(R.id.tv_back);
        back.setOnClickListener(new ForwardCreateDialogBackToMainClickListener(this, dialog));
        stay.setOnClickListener(new ForwardCreateDialogStayClickListener(this, dialog));
        // Skips showing the dialog while the activity is finishing. Showing a window on a
        // finishing activity can fail.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Fills the multi-target grid with the same avatar rules as the single-target layout in
     * shareArticleDialogs. Groups show a photo or the group icon; private dialogs show the
     * opponent's avatar or two-character text.
     */
    private class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.DialogHolder> {

        private List<QBChatDialog> dialogs;
        private Context context;

        public DialogsAdapter(Context context, List<QBChatDialog> dialogs) {
            this.context = context;
            this.dialogs = dialogs;
        }

        @Override
        public DialogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item is inflated without a parent, so the root layout parameters from the XML
            // are not applied.
            View v = LayoutInflater.from(context).inflate(R.layout.item_share_dialogs, null);
            return new DialogHolder(v);
        }

        @Override
        public void onBindViewHolder(DialogHolder holder, int position) {
            QBChatDialog dialog = dialogs.get(position);
            if (dialog.getType().equals(QBDialogType.GROUP)) {
                holder.dialogAvatar.setBackgroundResource(R.drawable.ic_chat_group);
                if (TextUtils.isEmpty(dialog.getPhoto())) {
                    holder.dialogAvatar.setImageResource(R.drawable.ic_chat_group);
                    holder.dialogAvatar.setVisibility(View.VISIBLE);
                    holder.avatarTextView.setVisibility(View.GONE);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.error(R.drawable.ic_chat_group);
                    options.placeholder(R.drawable.ic_chat_group);
                    Glide.with(context).load(dialog.getSmallPhoto()).apply(options).into(holder.dialogAvatar);
                    holder.dialogAvatar.setVisibility(View.VISIBLE);
                    holder.avatarTextView.setVisibility(View.GONE);

                }
            } else {
                holder.dialogAvatar.setBackgroundResource(R.drawable.icon_dialog_1v1);
                String userId = QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
                QBUser user = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(userId);
                // Holders are reused, so when no user is found the views keep whatever an earlier
                // binding left in them.
                if (user != null) {
                    if (TextUtils.isEmpty(user.getAvatar())) {
                        String photoHint = "";
                        if (!TextUtils.isEmpty(user.getFullName())) {// 头像文字取名称后两位
                            photoHint = user.getFullName();
                        } else if (!TextUtils.isEmpty(user.getId())) {
                            photoHint = user.getId();
                        } else {
                            photoHint = "未知用户";
                        }
                        if (photoHint.length() > 2) {
                            // Same rule as the single layout: the last two characters of the name,
                            // the id, or "未知用户".
                            photoHint = photoHint.substring(photoHint.length() - 2, photoHint.length());
                        }
                        int cc = UiUtils.getCircleColor(photoHint.hashCode());
                        ((GradientDrawable) holder.avatarTextView.getBackground()).setColor(cc);
                        holder.avatarTextView.setVisibility(View.VISIBLE);
                        holder.dialogAvatar.setVisibility(View.GONE);
                        holder.avatarTextView.setText(photoHint);
                    } else {
                        RequestOptions options = new RequestOptions();
                        options.error(R.drawable.icon_dialog_1v1);
                        options.placeholder(R.drawable.icon_dialog_1v1);
                        Glide.with(context).load(user.getSmallAvatar()).apply(options).into(holder.dialogAvatar);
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

    /**
     * Puts the same pixel space on all four sides of each item, so neighbouring items end up two
     * spaces apart.
     */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public DividerItemDecoration(@NonNull Context context, @DimenRes int spaceId) {
            // The resource is converted to whole pixels once, when the decoration is built.
            space = context.getResources().getDimensionPixelSize(spaceId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(space, space, space, space);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the observer added in onCreate, so notifications stop after destruction.
        ObserverManager.getInstance().remove(this);
    }

    @Override
    protected View getSnackbarAnchorView() {
        // No snackbar anchor view is supplied for this screen.
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {
    }
}
