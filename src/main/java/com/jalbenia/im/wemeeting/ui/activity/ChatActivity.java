/*
 * Runs the chat screen for one dialog: it loads message history in pages, shows it through
 * ChatAdapter in a sticky-header list, and sends text, @-mentions, stickers, voice clips, photos,
 * short videos, files, locations and contact cards, and it also starts audio and video calls.
 * onCreate swaps the dialog from the intent for its stored copy and builds the views, onStart
 * binds the list and calls loadChatHistory, onResume marks the dialog read, and onPause saves the
 * scroll position and the draft. The paging state is held in the fields selectedTime,
 * firstMessageTime, firstMessageTime1, lastMsgId and canLoading, which loadChatHistory and
 * loadMessageFromDB share. Send callbacks such as onSendingAddNewMessage and onSendFailureNotify
 * update MessageDbManager and post list changes through runOnUiThread. Most click, send and load
 * callbacks are small helper classes that take this activity as an argument.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.listeners.MessageListener;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.chat.utils.MongoDBObjectId;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.PaaSTokenUtils;
import com.jalbenia.im.core.utils.PermissionHelper;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.jalbenia.im.core.utils.SingleInstanceToaster;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.dialog.activity.SelectDialogMemberActivity;
import com.jalbenia.im.wemeeting.services.CallingService;
import com.jalbenia.im.wemeeting.ui.adapter.ChatAdapter;
import com.jalbenia.im.wemeeting.ui.adapter.MeetingOpponentsAdapter;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;
import com.jalbenia.im.wemeeting.ui.view.AudioRecordButton;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.activity.TakePhotoActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverListener;
import com.jalbenia.im.wemeeting.ui_demo.widget.Observer.ObserverManager;
import com.jalbenia.im.wemeeting.utils.Consts;
import com.jalbenia.im.wemeeting.utils.DraftPreferenceUtil;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.chat.utils.MergeMessageComparator;
import com.jalbenia.im.wemeeting.utils.TextToBitmapUtil;
import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;
import com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig;
import com.melink.bqmmsdk.sdk.BQMM;
import com.melink.bqmmsdk.ui.keyboard.BQMMKeyboard;
import com.melink.bqmmsdk.widget.BQMMEditView;
import com.melink.bqmmsdk.widget.BQMMSendButton;

import com.jalbenia.im.appInternet.QBRequestCanceler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Through ObserverListener, which is registered with ObserverManager in onCreate and removed in
 * onDestroy, the activity receives upload progress in observerUpData and stop notices in
 * notifyStopUpload and notifyStopDownload.
 */
public class ChatActivity extends SwipeBackBaseActivity implements ObserverListener {
    static final String TAG = ChatActivity.class.getSimpleName();
    public static final String EXTRA_DIALOG_ID = "dialogId";
    public static final String EXTRA_MARK_READ = "markRead";
    private static final String EXTRA_DIALOG = "dialog";
    private static final String EXTRA_NUM = "NUM";
    private static final String PROPERTY_SAVE_TO_HISTORY = "save_to_history";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_DATETIME = "date_time";
    private static final int REQUEST_CODE_SELECT_PEOPLE = 752;
    /**
     * The RESULT_CODE_* values are result codes, not request codes; onActivityResult pairs them
     * with REQUEST_UPDATE_DIALOG to tell a sync, a delete and an update apart.
     */
    private static final int RESULT_CODE_DELETE = 753;
    private static final int RESULT_CODE_UPDATE = 754;
    private static final int RESULT_CODE_SYNC_MESSAGE = 756;
    static final int REQUEST_UPDATE_DIALOG = 1003;
    static final int REQUEST_START_CALL = 1004;
    static final int REQUEST_CODE_PHOTO = 1008;
    private static final int REQUEST_CODE_VIDEO = 999;
    static final int REQUEST_CODE_FILE = 1002;
    static final int REQUEST_CODE_LOCATION = 1006;
    static final int REQUEST_CODE_BUSINESS_CARD = 1007;
    static final int REQUEST_CODE_IMAGE = 1001;
    static final int REQUEST_AT_SOMEONE = 1005;
    /**
     * TAKE_PHOTO_CODE, VIDEO_CALL_CODE, SHORT_VIDEO_CODE and RECORD_AUDIO_CODE are permission
     * request codes, and onRequestPermissionsResult switches on them.
     */
    static final int TAKE_PHOTO_CODE = 1411;
    static final int VIDEO_CALL_CODE = 1412;
    static final int SHORT_VIDEO_CODE = 1413;
    private static final int CHECK_AUDIO_CODE = 12;
    public static final int RECORD_AUDIO_CODE = 2018;
    /**
     * This field is static, so every ChatActivity instance and any class reading
     * ChatActivity.EDIT_MODE share one value; onCreate resets it to false, and setEditMode is the
     * only method here that changes it.
     */
    public static boolean EDIT_MODE = false;
    public static final int ONE_SECOND = 1000;
    // 发送语音最大的时长
    static final int AUDIO_MAX_TIME = 60;
    static final int AUDIO_WARN_TIME = 50;
    StickyListHeadersListView messagesListView;
    private TextView tvDialogSize;
    View headViewLoading;
    BQMMEditView messageEditText;
    AudioRecordButton buttonChatVoice;
    private View vSendbar;
    private View vChatMore;
    private View vChatForward;
    private View vChatCollection;
    private ImageButton buttonEmoji;
    ImageButton buttonVoice;
    ImageButton buttonFunction;
    PopupWindow mPopupWindow;
    PopupWindow imsSelector;
    PopupWindow windowMeetingInfo;
    private TextView textSendPhoto;
    private TextView textSendCall;
    private TextView textSendVideo;
    private TextView textLocation;
    private TextView textBusinessCard;
    private TextView textSendFile;
    private TextView textSendImage;
    private TextView textShortVideo;
    private TextView tvMessageNum;
    BQMMSendButton textSend;
    View layoutMeetingInfo;
    KPSwitchPanelLinearLayout mPanelRoot;
    private LinearLayout mSubPanel1;
    private LinearLayout mSubPanel2;
    private String myAddrStr;
    private String myAddrDetailStr;
    private double myLat;
    private double myLng;
    private String messageLeave;
    private QBUser businessCardUser;
    private String baiduStaticApi = "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK&mcode=YOUR_BAIDU_MAP_MCODE&center=";
    private String baiduStaticApiset = "&width=300&height=150&zoom=16&scale=2&markers=";
    private String baiduStaticApiMarker = "&markerStyles=-1,http://api.map.baidu.com/images/marker_red.png";
    /**
     * Holds 33 slots that the reflection loop in initViews fills with drawable ids; a slot stays 0
     * when its field is missing.
     */
    private int[] imageIds = new int[33];
    private MediaRecorder mRecorder;
    private String recordPath;
    private ProgressBar progressBar;
    /**
     * atName is the text drawn on the mention chip, while atUser is the text actually stored in
     * the input, so the chip can show a name over a different underlying string.
     */
    private String atName = "";
    private String atUser = "";
    private List<String> atList = new ArrayList<String>();
    /**
     * Set when the @-picker returns a user; when it is true, sendChatMessage extracts the mention
     * list and rewrites ids to names, and a successful send clears it.
     */
    private boolean hasAtMessage = false;
    /**
     * 1003 is also the value of REQUEST_UPDATE_DIALOG, but this constant is only used as a Handler
     * message code and never as an activity request code.
     */
    public static final int RECORD_TIMELIMIT_DELAY = 1003;
    public static final int RECORD_TIMELIMIT_BEYOND = 1004;
    public static final int RECORD_WARN_BEYOND = 1005;
    public static final int RECORD_TIME_PROMPT = 248;
    public static final int VOICE_RECORD_TIME_RATE = 100;
    public static final int VOLUMEANDTIMECHANGE = 252;
    /**
     * Stays true from startRecord() until stopRecord(); handleRecordEnd returns at once while it
     * is false, so a second end call for the same clip does nothing.
     */
    private boolean startRecord;
    private Timer timer;
    Handler mHandler;
    /**
     * scrollPos and scrollTop are captured in onPause as the first visible position and that row's
     * pixel offset, and onResume restores both with setSelectionFromTop.
     */
    private int scrollPos;
    private int scrollTop;
    private List<QBUser> meetingOpponents = new ArrayList<QBUser>();
    private Chronometer timeMeeting;
    private MeetingOpponentsAdapter meetingAdapter;
    private TextView textMeetingInfo;

    ImageView meetingArrow;
    private boolean isDeepLink;
    QBChatDialog qbDialog;
    QBChatMessage searchMessage;
    QbUsersDbManager usersDbManager;
    QbDialogDbManager dialogDbManager;
    /**
     * The same list instance is handed to ChatAdapter in onCreate, so code here that clears or
     * edits it (onActivityResult, notifyStopUpload, notifyStopDownload) changes the adapter's rows
     * directly.
     */
    List<QBChatMessage> messageData = new ArrayList<QBChatMessage>();
    /**
     * Holds the start date passed through start(); loadChatHistory uses it once to open around
     * that time and then sets it back to 0.
     */
    private Long selectedTime = 0L;
    /**
     * Holds the send time of the oldest row loaded in search or date mode, and the next page asks
     * for messages before it.
     */
    private Long firstMessageTime = 0L;
    /**
     * Plays the same role as firstMessageTime, but for the plain local-store paging done in
     * loadMessageFromDB.
     */
    private Long firstMessageTime1 = 0L;
    private int skipPagination = 0;
    ChatAdapter chatAdapter;
    private ArrayList<String> chatMessageIds;
    String cachePath = "";
    private Map<String, QBRequestCanceler> requestMap = new HashMap<String, QBRequestCanceler>();
    PermissionHelper mPermissionHelper;
    MessageDbManager messageDbManager;
    /**
     * Holds the id of the last message whose upload was reported stopped, as written by
     * notifyStopUpload.
     */
    public String stopUpload = null;

    /**
     * While this is true, loadMessageFromDB recomputes its time bound from the dialog, and
     * onResume skips restoring the scroll position.
     */
    boolean isFirstRefresh = true;
    /**
     * Set when this dialog sends a message; onDestroy then asks the main activity to refresh its
     * dialog list.
     */
    boolean needToRefresh = false;
    int firstVisible;
    int timeCount;
    boolean isVideoCall;
    private boolean havePermission;
    PermissionsChecker checker;
    /**
     * Seeded in onCreate with the ids of this dialog's messages that the store records as failed.
     */
    List<String> sendMsgIds = new ArrayList<String>();
    boolean isInGroup;

    /**
     * Marks whether another older page may exist; loaders clear it when a page returns no rows or
     * fewer than 15.
     */
    boolean canLoading = true;

    private Map<String, QBChatMessage> fileMessagesMap = new HashMap<String, QBChatMessage>();


    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the activity. Only RECORD_TIMELIMIT_DELAY is acted on, and every other message code is
     * ignored.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECORD_TIMELIMIT_DELAY:
                    // handleRecordEnd posts this message 500 ms after each clip ends and
                    // stopRecord clears startRecord first, so the message only takes effect if a
                    // new recording started within that gap; startRecord itself removes any
                    // pending copy.
                    if (startRecord) {
                        handleRecordEnd(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Puts MainActivity under the chat in one back stack, so pressing back from the chat lands on
     * the main screen even when the app was entered through a deep link.
     */
    public static void startActivities(Activity activity, QBChatDialog dialog, int numMessage, boolean isDeepLink) {
        Intent[] intents = new Intent[2];
        intents[0] = new Intent(activity, MainActivity.class);
        intents[1] = new Intent(activity, ChatActivity.class);
        intents[1].putExtra(EXTRA_DIALOG, dialog);
        intents[1].putExtra(EXTRA_NUM, numMessage);
        intents[1].putExtra("is_deep_link_flag", isDeepLink);
        activity.startActivities(intents);
    }

    /**
     * Passes numMessage as EXTRA_NUM, which initViews shows through setMessageNum (0 when the
     * extra is absent).
     */
    public static void startForResult(Activity activity, int code, QBChatDialog dialog, int numMessage) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        intent.putExtra(EXTRA_NUM, numMessage);
        activity.startActivityForResult(intent, code);
    }

    public static void startForResult(Activity activity, int code, QBChatDialog dialog) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        activity.startActivityForResult(intent, code);
    }

    /**
     * With searchMessage set, loadChatHistory loads rows by that message's send time instead of
     * the latest page.
     */
    public static void startForResult(Activity activity, int code, QBChatDialog dialog, QBChatMessage searchMessage) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        intent.putExtra(EXTRA_MESSAGE, searchMessage);
        activity.startActivityForResult(intent, code);
    }

    /**
     * The selectedTime extra sends loadChatHistory into its date branch on the first load.
     */
    public static void start(Activity activity, QBChatDialog dialog, long selectedTime) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(EXTRA_DIALOG, dialog);
        intent.putExtra(EXTRA_DATETIME, selectedTime);
        activity.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float xOffset, float yOffset) {
        super.onViewPositionChanged(xOffset, yOffset);
        // An offset of 1.0 means the page has been dragged all the way off, so the pending search
        // target is dropped and a return will not jump back to it.
        if (xOffset == 1.0f) {
            searchMessage = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SingleInstanceToaster is initialised before anything else here can raise a toast.
        SingleInstanceToaster.init(this);
        setContentView(R.layout.activity_chat);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        EDIT_MODE = false;
        // initChat registers the IM message listener before the views exist; releaseChat removes
        // it again on back, on destroy, or when onResume finds the dialog gone.
        mHandler = new ChatActivityMessageHandler(this);
        initChat();
        cachePath = FileUtils.getTempPath();
        headViewLoading = LayoutInflater.from(this).inflate(R.layout.headview_loading_for_chatlist, null);
        mPermissionHelper = new PermissionHelper(ChatActivity.this);


        messageDbManager = MessageDbManager.getInstance(ChatActivity.this);
        dialogDbManager = QbDialogDbManager.getInstance(ChatActivity.this);
        usersDbManager = QbUsersDbManager.getInstance(ChatActivity.this);
        // This receiver is registered before the dialog checks below, and onDestroy unregisters
        // it, which also covers the early finish() paths.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalbenia.action.changeNum");
        intentFilter.addAction("com.jalbenia.action.receiveSessionInfo");
        intentFilter.addAction("com.jalbenia.action.telephoneOffHook");
        registerReceiver(broadcastReceiver, intentFilter);


        isDeepLink = getIntent().getBooleanExtra("is_deep_link_flag", false);

        qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);

        if (qbDialog == null) {
            Toaster.shortToast("出错了~");
            finish();
            return;
        }

        // Replaces the serialized dialog with the stored one so that occupants and unread counts
        // are current; the lookup can return null, which is why the dialog is checked a second
        // time below.
        qbDialog = dialogDbManager.getDialogById(qbDialog.getDialogId());
        searchMessage = (QBChatMessage) getIntent().getSerializableExtra(EXTRA_MESSAGE);

        // EXTRA_DATETIME is present only when the screen was opened through start(); otherwise
        // selectedTime keeps its value of 0L.
        if (getIntent().getSerializableExtra(EXTRA_DATETIME) != null) {
            selectedTime = (Long) getIntent().getSerializableExtra(EXTRA_DATETIME);
        }

        chatMessageIds = new ArrayList<String>();
        chatAdapter = new ChatAdapter(ChatActivity.this, messageData);

        if (qbDialog == null) {
            Toaster.shortToast("出错了~");
            finish();
            return;
        }

        // initViews needs a non-null qbDialog, because it reads the dialog's type, occupants and
        // saved draft.
        initViews();

        sendMsgIds.addAll(messageDbManager.getAllFailureMessagesByDialogId(qbDialog.getDialogId()));
        checker = new PermissionsChecker(this);
        // May open PermissionsActivity on top of the chat when any permission in
        // Consts.PERMISSIONS is missing.
        checkPermission();
        havePermission = mPermissionHelper.checkPermission(Manifest.permission.RECORD_AUDIO);
        ObserverManager.getInstance().add(this);
        // Registers the same receiver a second time, on BroadcastManager's "change_message_state"
        // action; onSendFailureNotify and resendMergeMessage send that action.
        BroadcastManager.getInstance(this).addAction("change_message_state", broadcastReceiver);

    }

    private void checkPermission() {
        if (checker.lacksPermissions(Consts.PERMISSIONS)) {
            Log.d("lacksPermissions", "lacksPermissions");
            startPermissionsActivity();
        }
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivity(this, false, Consts.PERMISSIONS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Stored so that onRestoreInstanceState can rebuild the dialog if the field comes back
        // null.
        if (qbDialog != null) {
            outState.putSerializable(EXTRA_DIALOG, qbDialog);
        }
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (qbDialog == null) {
            qbDialog = (QBChatDialog) savedInstanceState.getSerializable(EXTRA_DIALOG);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the adapter, the history pagination listener and the scroll
        // listener are set again each time the screen returns to the foreground.
        initMessageListView();
        loadChatHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a return to the screen, edit mode is cancelled and the list is rebound before the
        // saved pair is applied, so the same row shows at the same pixel offset.
        if (!isFirstRefresh) {
            setEditMode(false);
            initMessageListView();
            messagesListView.getWrappedList().setSelectionFromTop(scrollPos, scrollTop);
        }
        QbDialogDbManager qbDialogDbManager = QbDialogDbManager.getInstance(ChatActivity.this);
        // If the dialog was deleted from the store while the screen was away, the listener is
        // released, the selection is cleared and the screen closes before any of the read-marking
        // below runs.
        if (qbDialogDbManager.getDialogById(qbDialog.getDialogId()) == null) {
            releaseChat();
            searchMessage = null;
            SelectMessagesHodler.getInstance().clearMessages();
            finish();
            return;
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (mPanelRoot != null) {
            mPanelRoot.setVisibility(View.GONE);
        }

        // When restoring the existing session fails, the user is logged out; the TAG suffix passed
        // to logout identifies which call site triggered it.
        if (!PaaSTokenUtils.restoreExistentQbSessionWithResult()) {
            UserManager.logout(ChatActivity.this, TAG + "--1");
        }

        // Unread and @-flags are zeroed both in memory and in the store, and chattingDialog tells
        // MainActivity which dialog is open until onPause clears it.
        qbDialog.setUnreadMessageCount(0);
        qbDialog.setHasAt(0);
        MainActivity.chattingDialog = qbDialog;
        dialogDbManager.updateDialogUnreadCount(qbDialog.getDialogId(), 0);

        try {
            // The main activity may be absent or not ready yet, so any exception from the refresh
            // is printed and ignored.
            App.getInstance().getMainActivity().refreshDialog();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // isAlive stays true until onPause; showMessage sends a read receipt only while it is set.
        isAlive = true;
        WeMeetingDialogManager.getInstance().dialogMessageRead(qbDialog, new ChatActivityLogoutCallback2(this));

        SelectMessagesHodler.getInstance().clearMessages();

    }

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.chattingDialog = null;
        isAlive = false;
        if (qbDialog != null) {
            dialogDbManager.updateDialogUnreadCount(qbDialog.getDialogId(), 0);
        }
        if (messageData != null && messageData.size() > 0) {
            // The offset of the first child lets onResume restore the exact pixel position and not
            // just the row; when no child exists the offset is 0.
            scrollPos = messagesListView.getFirstVisiblePosition();
            View v = messagesListView.getListChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            scrollTop = top;
            Log.w("scrollPos", "onPause==" + scrollPos);
            Log.w("scrollTop", "onPause==" + scrollTop);
        }
        // The draft is saved on every pause, and initViews reads it back when the screen is next
        // created.
        DraftPreferenceUtil.saveDraft(qbDialog.getDialogId(), messageEditText.getText().toString());
    }

    @Override
    public void onBackPressed() {
        // Releasing the listener and clearing the search target and the message selection here
        // keeps them from carrying into the next chat that is opened.
        releaseChat();
        searchMessage = null;
        SelectMessagesHodler.getInstance().clearMessages();
        super.onBackPressed();
    }

    @Override
    public void onSessionCreated(boolean success) {
        // Only logs; history is loaded from onStart and not from here.
        if (success) {
            Log.e("onSessionCreated", "---------------loadChatHistory");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request is tested in its own if rather than an else-if chain; a
        // REQUEST_UPDATE_DIALOG result can match the sync, delete and OK branches, though only one
        // resultCode arrives at a time.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PHOTO && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("photo_path");
            sendImageMessage(new File(path));
        }
        if (requestCode == REQUEST_CODE_IMAGE && resultCode == Activity.RESULT_OK) {
            List<LocalMedia> selectList = new ArrayList<>();
            selectList = PictureSelector.obtainMultipleResult(data);
            for (LocalMedia media : selectList) {
                String tempPath = media.getPath();
                // When the picker compressed an image, the compressed file is sent instead of the
                // original.
                if (media.isCompressed()) {
                    tempPath = media.getCompressPath();
                }
                sendImageMessage(new File(tempPath));
            }
        }
        // After a sync, the paging state and rows are reset so that history reloads from the
        // newest page, which comes from the local store because lastMsgId is empty.
        if (resultCode == RESULT_CODE_SYNC_MESSAGE && requestCode == REQUEST_UPDATE_DIALOG) {
            isFirstRefresh = true;
            lastMsgId = "";
            messageData.clear();
            loadChatHistory();
        }

        if (resultCode == RESULT_CODE_DELETE && requestCode == REQUEST_UPDATE_DIALOG) {
            setResult(RESULT_CODE_DELETE);
            finish();
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_PEOPLE) {
                ArrayList<QBUser> selectedUsers = (ArrayList<QBUser>) data.getSerializableExtra("qb_users");
                updateDialog(selectedUsers);
            }

            // The returned dialog replaces the current one, and RESULT_CODE_UPDATE tells the
            // caller of this screen that the dialog changed.
            if (requestCode == REQUEST_UPDATE_DIALOG) {
                qbDialog = (QBChatDialog) data.getSerializableExtra(EXTRA_DIALOG);
                setChatTitle(QbDialogUtils.getDialogNameExceptSelf(qbDialog));
                setResult(RESULT_CODE_UPDATE);
            }


            if (requestCode == REQUEST_CODE_FILE) {
                List<QBChatMessage> qbChatMessages = (List<QBChatMessage>) data.getSerializableExtra("selected_files");
                if (qbChatMessages != null && qbChatMessages.size() > 0) {
                    sendFileMessages(qbChatMessages);
                }
            }

            // The call type comes from the isVideoCall field and not from the result;
            // selectedUsers goes to startCall, which turns IMS users into "phone:" ids.
            if (requestCode == REQUEST_START_CALL) {
                ArrayList<QBUser> selectedUsers = (ArrayList<QBUser>) data.getSerializableExtra("qb_users");
                if (isLoggedInChat()) {
                    startCall(isVideoCall, selectedUsers);
                }
            }

            // The input receives "@id " for a member or "@" plus the all-members label for the
            // whole group, and an ImageSpan draws "@name" over that whole range, so the text keeps
            // the id while the chip shows the name.
            if (requestCode == REQUEST_AT_SOMEONE) {
                atName = data.getStringExtra("at_name");
                atUser = data.getStringExtra("at_user");
                if (!TextUtils.isEmpty(data.getStringExtra("at_user"))) {
                    hasAtMessage = true;
                }
                SpannableStringBuilder spanText;
                if (atName.equals("全体成员")) {
                    spanText = new SpannableStringBuilder("@" + atName + " ");
                } else {
                    spanText = new SpannableStringBuilder("@" + atUser + " ");
                }
                Log.w("spanText1", spanText.toString());

                // Draws the chip text at 15 sp, converted to pixels for this screen's density.
                Drawable textToRender = TextToBitmapUtil.textAsDrawable("@" + atName, DensityUtils.sp2px(ChatActivity.this, 15f));
                spanText.setSpan(new ImageSpan(textToRender, ImageSpan.ALIGN_BOTTOM), 0, spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Drops the last character of the input before the chip is appended.
                if (messageEditText.getText().length() > 0) {
                    messageEditText.getText().delete(messageEditText.getText().length() - 1, messageEditText.getText().length());
                }
                Log.w("spanText2", spanText.toString());
                messageEditText.append(spanText);
                // The cursor moves past the chip and the keyboard opens, so typing can continue
                // directly after the mention.
                messageEditText.setSelection(messageEditText.getText().length());
                messageEditText.requestFocus();
                KeyboardUtil.showKeyboard(messageEditText);
            }

            if (requestCode == REQUEST_CODE_LOCATION) {
                myAddrStr = data.getStringExtra("address");
                myAddrDetailStr = data.getStringExtra("addressDetail");
                myLat = data.getDoubleExtra("lat", 0);
                myLng = data.getDoubleExtra("lng", 0);
                // Sends only when the coordinates are not both zero and an address came back; for
                // example, lat 0 and lng 0 with any address sends nothing.
                if ((myLat != 0 || myLng != 0) && myAddrStr != null) {
                    QBChatMessage message = IMManager.getInstance().buildLocationMessage(qbDialog.getDialogId(), myAddrStr, myAddrDetailStr, myLat, myLng);
                    IMManager.getInstance().sendMyLocationMessage(message, qbDialog.getDialogId(), new ChatActivityLocationSendListener(this));
                }
            }

            // The card goes out first as its own message, and a non-empty leave-message text
            // follows as a separate text message through sendChatMessage.
            if (requestCode == REQUEST_CODE_BUSINESS_CARD) {
                businessCardUser = (QBUser) data.getSerializableExtra("businessCardUser");
                messageLeave = data.getStringExtra("messageLeave");
                Log.d("REQUEST_CODE_BUSINESS", businessCardUser.toString() + messageLeave);
                QBChatMessage message = IMManager.getInstance().buildBusinessCardMessage(businessCardUser, qbDialog.getDialogId());
                IMManager.getInstance().sendBusinessCard(message, qbDialog.getDialogId(), new ChatActivityBusinessCardSendListener(this));
                if (!TextUtils.isEmpty(messageLeave)) {
                    sendChatMessage(messageLeave);
                }
            }

            // The recorder returns the clip path, a screenshot path and the duration;
            // sendShortVideoMessage does nothing when the clip file is missing.
            if (requestCode == REQUEST_CODE_VIDEO) {
                String videoUri = data.getStringExtra("video_uri");
                String videoImage = data.getStringExtra("video_screenshot");
                int videoDuration = data.getIntExtra("video_duration", 0);
                Log.w("视频路径====", videoUri);
                Log.w("视频时间====", videoDuration + "");
                sendShortVideoMessage(videoUri, videoDuration, videoImage);
            }

        }

    }

    /**
     * The picked files are handed to mHandler1 one by one on a background thread: a local file
     * (an id still starting with "wemeeting") is uploaded as a new file message, an uploaded one is
     * sent again.
     */
    public void sendFileMessages(final List<QBChatMessage> chatMessages) {
        new Thread(new SendFilesRunnable(this, chatMessages)).start();
    }

    /**
     * Builds a fresh type-4 message from an existing one, reusing its body and extra. The id is
     * carried over only when hasSameId is true; otherwise this is a new send with a local id.
     * Read ids, download and delete flags are reset.
     */
    public void sendOldFileMessage(QBChatMessage originMsg, boolean hasSameId) {
        QBChatMessage qbChatMessage = new QBChatMessage();
        qbChatMessage.setBody(originMsg.getBody());
        qbChatMessage.setType(4);
        qbChatMessage.setExtra(originMsg.getExtra());
        if (hasSameId) {
            qbChatMessage.setId(originMsg.getId());
        } else {
            qbChatMessage.setId("wemeeting" + MongoDBObjectId.get().toString());
        }
        qbChatMessage.setDateSent(System.currentTimeMillis());
        // The recipients are the dialog occupants minus the current user. The break right after
        // remove keeps the for-each from going on over a changed list, which would throw
        // ConcurrentModificationException.
        ArrayList<String> recipientIds = new ArrayList<String>();
        recipientIds.addAll(qbDialog.getOccupants());
        for (String userId : recipientIds) {
            if (userId.equals(IMManager.getCurrentUserSp().getId())) {
                recipientIds.remove(userId);
                break;
            }
        }
        qbChatMessage.setRecipientIds(recipientIds);
        qbChatMessage.setSenderId(IMManager.getCurrentUserSp().getId());
        qbChatMessage.setDialogId(qbDialog.getDialogId());
        qbChatMessage.setReadIds(new ArrayList<String>());
        qbChatMessage.setAboutMe(false);
        qbChatMessage.setDownLoad(0);
        qbChatMessage.setDelete(false);
        // Sent through reSendmessage, not the upload path, so the existing body and extra are
        // reused without uploading the file again.
        IMManager.getInstance().reSendmessage(qbChatMessage, qbDialog.getDialogId(), new FileSendListener(this));
    }

    /**
     * Unlike sendOldFileMessage, this reuses the same message object and uploads the file again
     * through sendNewFileMessage, staging it in cachePath; FileUploadCallback receives the message
     * so that progress can be tied to it.
     */
    public void reSendFileMessage(QBChatMessage oldQbChatMessage) {
        oldQbChatMessage.setDateSent(System.currentTimeMillis());
        ArrayList<String> recipientIds = new ArrayList<String>();
        recipientIds.addAll(qbDialog.getOccupants());
        // Removes only the first match and then breaks, for the same
        // ConcurrentModificationException reason as in sendOldFileMessage.
        for (String userId : recipientIds) {
            if (userId.equals(IMManager.getCurrentUser().getId())) {
                recipientIds.remove(userId);
                break;
            }
        }
        oldQbChatMessage.setRecipientIds(recipientIds);
        oldQbChatMessage.setReadIds(new ArrayList<String>());
        oldQbChatMessage.setAboutMe(false);
        oldQbChatMessage.setDownLoad(0);
        oldQbChatMessage.setDelete(false);

        IMManager.getInstance().sendNewFileMessage(oldQbChatMessage, qbDialog.getDialogId(),
                cachePath, new FileUploadCallback(this, oldQbChatMessage), new ChatMessageSendListener(this));
    }

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.list_chat_messages);
    }

    /**
     * Returns the occupant ids in dialog order, skipping every entry equal to the current user's
     * id.
     */
    final ArrayList<String> getdata() {
        ArrayList<String> user = new ArrayList<String>();
        for (String userId : qbDialog.getOccupants()) {
            if (!userId.equals(IMManager.getCurrentUser().getId())) {
                user.add(userId);
            }
        }
        return user;
    }

    /**
     * Toggles between the hold-to-talk button and the text input; switching to voice also hides
     * the panel and keyboard so neither covers the button.
     */
    public void onVoiceClick(View v) {
        if (buttonChatVoice.getVisibility() == View.VISIBLE) {
            ((ImageButton) v)
                    .setImageResource(R.drawable.btn_chat_voice);
            buttonChatVoice.setVisibility(View.GONE);
            messageEditText.setVisibility(View.VISIBLE);
            messageEditText.requestFocus();
            KeyboardUtil.showKeyboard(messageEditText);
        } else {
            ((ImageButton) v)
                    .setImageResource(R.drawable.ic_action_keyboard);
            buttonChatVoice.setVisibility(View.VISIBLE);

            messageEditText.setVisibility(View.GONE);
            KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelRoot);
        }
    }

    public void showMessage(boolean isDialogDetailPage, QBChatMessage qbChatMessage) {
        Log.e(TAG, "showMessage = " + qbChatMessage.getId());
        // A read receipt is sent only for messages that arrive while the screen is resumed
        // (isAlive) and isDialogDetailPage is true.
        if (isDialogDetailPage && isAlive) {

            WeMeetingDialogManager.getInstance().dialogMessageRead(qbDialog, new ChatActivityLogoutCallback3(this));

        }
        if (chatAdapter != null) {
            chatAdapter.add(qbChatMessage);
            if (isDialogDetailPage) {
                // For such messages the list follows only a reader who was already at the bottom.
                // For example, with one header and getCount() returning 21, it scrolls only when
                // the last visible position is 18; messages not flagged this way always scroll.
                if (messagesListView.getLastVisiblePosition() == messagesListView.getCount() - 2 - messagesListView.getHeaderViewsCount()) {
                    scrollMessageListDown();
                }
            } else {
                scrollMessageListDown();
            }
        }
    }

    /**
     * Called from initViews, onStart and onResume, so the listeners are replaced on each call
     * rather than stacked.
     */
    private void initMessageListView() {
        chatAdapter.setPaginationHistoryListener(new ChatActivityHistoryPaginationListener(this));
        messagesListView.setAdapter(chatAdapter);
        messagesListView.setAreHeadersSticky(false);
        messagesListView.setDivider(null);
        messagesListView.setOnScrollListener(new ChatActivityScrollListener(this));
    }

    public void setEditMode(boolean status) {
        // Edit mode swaps the send bar for the forward/collect bar and the back title for a cancel
        // button; notifyDataSetChanged lets the adapter redraw its rows for the new mode.
        if (status) {
            EDIT_MODE = true;
            chatAdapter.notifyDataSetChanged();
            hideRightImage();
            hideTitleLeft();
            setLeftCancel(new ChatActivityCancelEditClickListener(this));
            vSendbar.setVisibility(View.GONE);
            vChatMore.setVisibility(View.VISIBLE);
        } else {
            EDIT_MODE = false;
            chatAdapter.notifyDataSetChanged();
            showRightImage();
            showTitleLeft();
            chatInitTitleBack("消息", new ChatActivityTitleBackClickListener(this));
            tvMessageNum.setVisibility(View.VISIBLE);
            vSendbar.setVisibility(View.VISIBLE);
            vChatMore.setVisibility(View.GONE);
        }
    }

    final void showCollectionTyPeDialog() {
        // Reuses the forward-type layout and only changes the two labels to the one-by-one and
        // merged collection choices.
        final CommonDialog chooseTypeDialog = new CommonDialog(this, R.layout.forward_chat_type_dialog);
        TextView forwardTogether = (TextView) chooseTypeDialog.findViewById(R.id.forward_together);
        TextView forwardOneByOne = (TextView) chooseTypeDialog.findViewById(R.id.forward_oneByOne);
        forwardOneByOne.setText("逐条收藏");
        forwardTogether.setText("合并收藏");
        forwardTogether.setOnClickListener(new ChatActivityCollectMergeClickListener(this, chooseTypeDialog));
        forwardOneByOne.setOnClickListener(new ChatActivityCollectSelectedClickListener(this, chooseTypeDialog));
        chooseTypeDialog.show();
    }

    /**
     * Tells that stickers and cards cannot be collected; confirming drops them from the selection
     * and goes on with the rest.
     */
    public void showCollectionTip(final List<QBChatMessage> collectionMessages) {
        final CommonDialog commonDialog = new CommonDialog(ChatActivity.this, R.layout.change_userinfo_dialog);
        commonDialog.setTitle("所选择消息中，表情、名片及其他特殊消息无法进行收藏");
        commonDialog.setPositiveBtnTxt("收藏");
        commonDialog.setNegativeBtnTxt("取消");
        commonDialog.setPositiveBtnListener(new ChatActivityCantCollectDialogListener(this, collectionMessages, commonDialog));
        commonDialog.show();
    }

    final void showForwardTyPeDialog() {
        final CommonDialog chooseTypeDialog = new CommonDialog(ChatActivity.this, R.layout.forward_chat_type_dialog);
        TextView forwardTogether = (TextView) chooseTypeDialog.findViewById(R.id.forward_together);
        TextView forwardOneByOne = (TextView) chooseTypeDialog.findViewById(R.id.forward_oneByOne);
        forwardOneByOne.setText("逐条转发");
        forwardTogether.setText("合并转发");
        forwardTogether.setOnClickListener(new ChatActivityForwardMergeClickListener(this, chooseTypeDialog));
        forwardOneByOne.setOnClickListener(new ChatActivityForwardSelectedClickListener(this, chooseTypeDialog));
        chooseTypeDialog.show();
    }

    /**
     * The title uses the dialog name without the current user, and the info icon is hidden when
     * the current user is no longer an occupant.
     */
    private void initViews() {
        String name = QbDialogUtils.getDialogNameExceptSelf(qbDialog);
        initTitle(name, false, R.drawable.icon_dialog_info, new ChatActivityDialogInfoClickListener(this));
        chatInitTitleBack("消息", new ChatActivityBackClickListener(this));
        hideDialogInfo();
        layoutMeetingInfo = _findViewById(R.id.layout_meeting_info);

        textMeetingInfo = (TextView) _findViewById(R.id.text_meeting);
        timeMeeting = (Chronometer) _findViewById(R.id.time_meeting);
        meetingArrow = (ImageView) _findViewById(R.id.image_meeting_arrow);
        layoutMeetingInfo.setVisibility(View.GONE);
        // handleMeetingInfo runs once here to decide whether the ongoing-meeting banner shows at
        // first display.
        layoutMeetingInfo.setOnClickListener(new ChatActivityMeetingInfoToggleClickListener(this));
        handleMeetingInfo();
        setMessageNum(getIntent().getIntExtra(EXTRA_NUM, 0));
        tvMessageNum = (TextView) _findViewById(R.id.publico_include_tv_message_num);
        tvMessageNum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFileListActivity.start(ChatActivity.this, qbDialog.getDialogId());
            }
        });
        vSendbar = findViewById(R.id.v_send_bar);
        vSendbar.setVisibility(View.VISIBLE);
        vChatMore = findViewById(R.id.v_chat_more);
        vChatForward = findViewById(R.id.v_forward);
        vChatCollection = findViewById(R.id.v_collection);
        vChatMore.setVisibility(View.GONE);
        vChatCollection.setOnClickListener(new ChatActivityCollectButtonClickListener(this));
        vChatForward.setOnClickListener(new ChatActivityForwardButtonClickListener(this));

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mPanelRoot = (KPSwitchPanelLinearLayout) findViewById(R.id.panel_root);
        mSubPanel1 = (LinearLayout) mPanelRoot.findViewById(R.id.sub_panel_1);
        mSubPanel2 = (LinearLayout) mPanelRoot.findViewById(R.id.sub_panel_2);
        textSendImage = (TextView) findViewById(R.id.send_img_tv);
        textSendPhoto = (TextView) findViewById(R.id.send_photo_tv);
        textSendFile = (TextView) findViewById(R.id.send_file_tv);
        textSendVideo = (TextView) findViewById(R.id.send_video_tv);
        textSendCall = (TextView) findViewById(R.id.send_call_tv);
        textLocation = (TextView) findViewById(R.id.baidu_location_tv);
        textBusinessCard = (TextView) findViewById(R.id.business_card_tv);
        textShortVideo = (TextView) findViewById(R.id.send_short_video_tv);
        ImageView ivHeadRight = (ImageView) findViewById(R.id.publico_include_img_right);
        // A group dialog labels the call buttons as meetings and shows its member count; a private
        // dialog shows a 1v1 icon and hides the count by passing 1 to setDialogSize.
        if (qbDialog.getType().equals(QBDialogType.GROUP)) {
            textSendCall.setText("语音会议");
            textSendVideo.setText("视频会议");
            setDialogSize(qbDialog.getOccupants().size());
        } else {
            textSendCall.setText("语音通话");
            textSendVideo.setText("视频通话");
            ivHeadRight.setImageResource(R.drawable.icon_chat_1v1);
            setDialogSize(1);
        }
        messagesListView = (StickyListHeadersListView) _findViewById(R.id.list_chat_messages);
        messageEditText = (BQMMEditView) _findViewById(R.id.edit_chat_message);
        buttonChatVoice = (AudioRecordButton) _findViewById(R.id.button_chat_voice);
        buttonVoice = (ImageButton) _findViewById(R.id.button_voice_click);
        buttonEmoji = (ImageButton) _findViewById(R.id.button_chat_emoji);
        buttonFunction = (ImageButton) _findViewById(R.id.button_chat_function);
        textSend = (BQMMSendButton) _findViewById(R.id.text_send);
        progressBar = (ProgressBar) _findViewById(R.id.progress_chat);
        messageEditText.addTextChangedListener(new ChatActivityInputWatcher(this));
        String draft = DraftPreferenceUtil.getDraft(qbDialog.getDialogId());
        try {
            // The draft is run through dealAtExpression to rebuild mention chips; if that throws,
            // the draft is not restored, but the cursor is still moved to the end.
            messageEditText.setText(ExpressionUtil.dealAtExpression(ChatActivity.this, draft, qbDialog.getDialogId(), 0, messageEditText));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        messageEditText.setSelection(messageEditText.getText().length());

        //通过反射取得表情图片的资源 id
        List<Map<String, Object>> emoji_list = new ArrayList<Map<String, Object>>();
        // Field names are built from the index: i 0 to 8 give "f01" to "f09", and i 9 to 32 give
        // "f10" to "f33". The i < 100 branch covers every index that reaches it, because the loop
        // stops at 33.
        for (int i = 0; i < 33; i++) {
            try {
                if (i < 9) {
                    Class<?> drawable = R.drawable.class;
                    Field field = drawable.getDeclaredField("f0" + (i + 1));
                    // A static field is read with a null receiver; a missing name is caught and
                    // leaves 0 in that slot.
                    int emoji = Integer.parseInt(field.get(null).toString());
                    imageIds[i] = emoji;
                } else if (i < 100) {
                    Class<?> drawable = R.drawable.class;
                    Field field = drawable.getDeclaredField("f" + (i + 1));
                    int emoji = Integer.parseInt(field.get(null).toString());
                    imageIds[i] = emoji;
                }
            } catch (NoSuchFieldException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (IllegalAccessException e) {
                ThrowableExtension.printStackTrace(e);
            }
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("emoji", imageIds[i]);
            emoji_list.add(listItem);
        }

        buttonChatVoice.setAudioLongClickListener(new ChatActivityVoiceRecordLongClickListener(this));
        buttonChatVoice.setAudioFinishRecorderListener(new ChatActivityVoiceRecordFinishListener(this));

        // The keyboard view must be found before adaptKeyboard and initBQMM, which attach to
        // mPanelRoot and bind this keyboard.
        bqmmKeyboard = (BQMMKeyboard) _findViewById(R.id.chat_msg_input_box);
        adaptKeyboard();

        initBQMM();
        initMessageListView();
    }

    final void startRecord() {
        startRecord = true;
        startRecordTimeChange();
        // Removes any pending delayed end from the previous clip so it cannot stop this new
        // recording.
        handler.removeMessages(RECORD_TIMELIMIT_DELAY);
        recordPath = FileUtils.createTempResPath("aac");
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Records mono AAC at a 16 kHz sample rate and 16 kbit/s into a new temp file with the
        // "aac" extension.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioEncodingBitRate(16000);
        mRecorder.setAudioSamplingRate(16000);
        mRecorder.setAudioChannels(1);
        mRecorder.setOutputFile(recordPath);
        // The button gets the recorder before prepare(), presumably to read the input level while
        // recording; stopRecord sets it back to null.
        buttonChatVoice.setRecorder(mRecorder);
        //下面准备开始录音，这里主要是可能异常统一处理
        try {
            mRecorder.prepare();
            mRecorder.start();
            Log.e("startRecord", "success:" + recordPath);
            File file = new File(recordPath);
            // Even after a successful start, a missing output file is treated as a failure, and
            // the button and the timer are reset.
            if (!file.exists()) {
                buttonChatVoice.dialogcancel();
                buttonChatVoice.reset();
                stopRecordTimeChange();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Log.e("startRecord", "failure:" + e);
            buttonChatVoice.dialogcancel();
            buttonChatVoice.reset();
            stopRecordTimeChange();

            // A RuntimeException from prepare or start is reported as missing record permission,
            // and an IOException as missing storage permission; any other exception only resets
            // the UI.
            if (e instanceof RuntimeException) {
                Toaster.shortToast("请打开录音权限");
            } else if (e instanceof IOException) {
                Toaster.shortToast("请打开存储权限");
            }
        }
    }

    private void stopRecord() {
        startRecord = false;
        buttonChatVoice.dialogcancel();
        // Listeners are cleared before stop so that no callbacks arrive while the recorder is
        // being torn down.
        mRecorder.setOnErrorListener(null);
        mRecorder.setOnInfoListener(null);
        mRecorder.setPreviewDisplay(null);
        try {
            // MediaRecorder.stop() throws a RuntimeException when no valid data was captured, for
            // example right after start; it is ignored so that release() below still runs.
            mRecorder.stop();
        } catch (RuntimeException e) {
        }
        buttonChatVoice.setRecorder(null);
        mRecorder.release();
        stopRecordTimeChange();
    }

    /**
     * Returns false on every path. With isOK false, or with a clip shorter than one second, the
     * file is deleted; otherwise a voice message is built and sent.
     */
    final boolean handleRecordEnd(boolean isOK) {
        if (!startRecord) {
            return false;
        }
        stopRecord();
        // The timer ticks every 100 ms, so ten ticks make a second. For example, 37 ticks give 3
        // s, and 9 ticks give 0 s, which the next check discards.
        int recordTime = timeCount / 10;
        if (!isOK) {
            delRecordFile();
        } else {
            if (recordTime < 1) {
                delRecordFile();
            } else {
                File file = new File(recordPath);
                if (file.exists()) {
                    QBChatMessage message = IMManager.getInstance().buildVoiceMessage(file, recordTime, qbDialog.getDialogId());
                    IMManager.getInstance().sendVoiceMessage(message, file, qbDialog.getDialogId(), new ChatActivityVoiceSendListener(this));
                } else {
                    Log.e("sendVoice", "file not exist");
                }
            }
        }
        handler.sendEmptyMessageDelayed(RECORD_TIMELIMIT_DELAY, 500);
        return false;

    }

    /**
     * Deletes the current recordPath file if it exists; a failed delete is only logged.
     */
    private void delRecordFile() {
        File file = new File(recordPath);
        if (file.exists()) {
            if (!file.delete()) {
                Log.e(TAG, "delete file error");
            }
        }
    }

    /**
     * Resets timeCount and increments it every 100 ms on the Timer's own thread, starting
     * immediately. handleRecordEnd reads this count to derive the clip length in seconds; from 50 s
     * the tick warns through mHandler, and at 60 s it ends the recording.
     */
    private void startRecordTimeChange() {
        timeCount = 0;
        timer = new Timer();
        timer.schedule(new ChatActivityVoiceRecordTimerTask(this), 0, 100);
    }

    private void stopRecordTimeChange() {
        // Purges and cancels the timer and then nulls it, so repeated calls from the error paths
        // and permission results do nothing.
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }


    final void sendChatMessage(String text) {
        atList.clear();
        String messageStr = "";
        if (hasAtMessage) {
            Log.d("dealAtExpression==222", text);
            // Mentions are read from the raw text, which still holds the ids, and the sent body
            // has those ids replaced by names; without a mention the text is sent unchanged.
            atList = ExpressionUtil.getAtList(text, 0, atList);
            messageStr = ExpressionUtil.changeIdToName(ChatActivity.this, text, 0);
        }

        QBChatMessage message = IMManager.getInstance().buildTextMessage(qbDialog.getDialogId(), !TextUtils.isEmpty(messageStr) ? messageStr : text);
        // The extra is attached only when at least one mention was found, so plain messages carry
        // no extra.
        if (atList.size() > 0) {
            ChatMessageExtra extra = new ChatMessageExtra();
            extra.setAtList(atList);
            message.setExtra(extra);
            Log.d("dealAtExpression==111", message.getExtra().getAtList().toString());
        }
        try {
            IMManager.getInstance().sendTextMessage(message, new ChatActivityTextSendListener(this));
            // The mention state and the input are cleared only after sendTextMessage returns
            // without throwing.
            hasAtMessage = false;
            atList.clear();
            messageEditText.setText("");
        } catch (Exception e) {
            Log.e("====000", "Failed to send a message", e);
            Toaster.shortToast("服务异常，发送失败！");
            messageEditText.setText("");
            UserManager.logout(App.context, TAG + "--4");
        }
    }

    final void sendStickerMessage(String stickers, JSONArray data) {
        QBChatMessage message = IMManager.getInstance().buildTextMessage(qbDialog.getDialogId(), stickers);
        ChatMessageExtra extra = new ChatMessageExtra();
        // The body carries the sticker text, and the extra carries the sticker JSON array as a
        // string.
        extra.setStickerData(data.toString());
        message.setExtra(extra);
        IMManager.getInstance().sendTextMessage(message, new ChatActivityStickerSendListener(this));
    }

    /**
     * The picture is turned upright and sent on a background thread; the input is cleared at once.
     */
    private void sendImageMessage(final File file) {
        new ChatActivityImageSendThread(this, file).start();
        messageEditText.setText("");
    }

    private void sendShortVideoMessage(String videoUri, int videoDuration, String videoImage) {
        File file = new File(videoUri);
        if (file.exists()) {
            QBChatMessage message = IMManager.getInstance().buildShortVideoMessage(file, videoImage, videoDuration, qbDialog.getDialogId());
            IMManager.getInstance().sendShortVideoMessage(message, file, qbDialog.getDialogId(), new ChatActivityShortVideoSendListener(this));
        }
    }


    /**
     * Called by send listeners when a message is accepted for sending; it fills in the recipients,
     * stores the message and, for this dialog, adds the row to the list on the UI thread.
     */
    public void onSendingAddNewMessage(final QBChatMessage message, String dialogId, String messageType) {
        final String messageId = message.getId();
        Log.e("onsending---9", messageId);

        ArrayList<String> recipientList = new ArrayList<String>();
        // Recipients are set only when the message belongs to dialogId and that dialog is in the
        // store, as the stored occupants minus the current user, with the same remove-then-break
        // pattern used elsewhere.
        if (dialogId.equals(message.getDialogId())) {
            if (QbDialogDbManager.getInstance(App.context).getDialogById(dialogId) != null) {

                recipientList.addAll(QbDialogDbManager.getInstance(App.context).getDialogById(dialogId).getOccupants());
                Log.w("recipientList.size", "recipientList.size():" + recipientList.size());
                for (String userId : recipientList) {
                    if (userId.equals(IMManager.getCurrentUser().getId())) {
                        recipientList.remove(userId);
                        break;
                    }
                }
                message.setRecipientIds(recipientList);
            }
        }
        if (messageType.equals("file")) {
            message.setAboutMe(true);
        }
        // Saved against MainActivity.chattingDialog, which holds this dialog only while the screen
        // is resumed and is null after onPause.
        MessageDbManager.getInstance(App.context).saveMessage(message, MainActivity.chattingDialog);

        MessageDbManager.getInstance(this).updateMessageSendStatus(message.getId(), message);

        if (message.getDialogId().equals(qbDialog.getDialogId())) {
            // needToRefresh makes onDestroy refresh the main dialog list, and runOnUiThread puts
            // the list change on the UI thread whatever thread the callback came from.
            needToRefresh = true;
            runOnUiThread(new ChatActivityAddSendingMessageRunnable(this, messageId, message));
        }

    }

    public void onSendFailureNotify(JSONObject jsonObject, QBChatMessage message) {
        // Type 4 is the type this class gives file messages in sendOldFileMessage; such messages
        // are marked aboutMe before the state update is stored.
        if (message.getType() == 4) {
            message.setAboutMe(true);
            Log.d("aboutMe1=====", "do this");
        }
        MessageDbManager.getInstance(this).updateMessageSendStatus(message.getId(), message);
        BroadcastManager.getInstance(this).sendBroadcast("change_message_state");
        // With no server payload, only the generic failure toast is shown after the store update
        // and the broadcast.
        if (jsonObject == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toaster.shortToast("发送失败");
                }
            });
            return;
        }
        final JSONObject msgData = jsonObject.optJSONObject("msgData");
        if (msgData != null) {
            runOnUiThread(new ChatActivitySendFailureRunnable(this, msgData));
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Code 403 inside msgData gets its own message about file sending; any other
                    // code, a missing msgData or a JSON error shows the generic failure text.
                    if (msgData != null && msgData.getInt("code") == 403) {
                        Toaster.shortToast("由于儿童税收信息的敏感性，目前不接受文件发送。");
                    } else {
                        Toaster.shortToast("发送失败");
                    }

                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                    Toaster.shortToast("发送失败");
                }
            }
        });
    }

    /**
     * Added in initChat and removed in releaseChat; it is created as a field initializer so that
     * it exists before onCreate calls initChat.
     */
    private MessageListener chatMessageListener = new ChatMessageListener(this);


    private void updateDialog(ArrayList<QBUser> selectedUsers) {
        List<QBUser> newUsers = new ArrayList<QBUser>();
        for (QBUser user : selectedUsers) {
            // Skips "phone:" ids, the form startCall gives to IMS users, so phone-only contacts
            // are never added as dialog members.
            if (!user.getId().startsWith("phone:")) {
                newUsers.add(user);
            }
        }
        WeMeetingDialogManager.getInstance().updateDialogUsers(qbDialog, newUsers, new ChatActivityUpdateDialogUsersCallback(this));
    }


    /**
     * Saves every occupant user and their dialog-scoped nickname on whatever thread runs it, then
     * posts a UI refresh through runOnUiThread.
     */
    class SaveDialogUsersTask implements Runnable {

        final ChatActivity activity = ChatActivity.this;
        private QBChatDialog qbDialog;

        public SaveDialogUsersTask(QBChatDialog qbDialog) {
            this.qbDialog = qbDialog;
        }

        @Override
        public void run() {
            for (QBUser user : qbDialog.getOccupantUsers()) {
                usersDbManager.saveUser(user);
                NickNameDbHelper.getInstance(ChatActivity.this).insertNickName(qbDialog.getDialogId(), user.getId(), user.getNickName());
            }
            runOnUiThread(new SaveDialogUsersRefresh(this));
        }
    }

    /**
     * Holds the server id of the oldest known message; a non-empty value sends loadChatHistory to
     * the server for the page before it.
     */
    String lastMsgId = "";

    /**
     * Picks one source in priority order: the search target, then selectedTime, then
     * firstMessageTime, then the local store when lastMsgId is empty and the screen was not opened
     * by deep link, and otherwise the server page before lastMsgId. Any exception is printed and
     * swallowed.
     */
    final void loadChatHistory() {
        Log.w("long", "聊天记录时间戳==" + selectedTime);
        try {
            if (searchMessage != null) {
                Log.w("loadChatHistory", "聊天记录 == searchMessage");
                final List<QBChatMessage> chatMessages = messageDbManager.getMessageByDateSent(qbDialog.getDialogId(), searchMessage.getDateSent());
                messagesListView.removeHeaderView(headViewLoading);
                if (chatMessages != null && chatMessages.size() > 0) {
                    // The adapter is changed through post(), so rows are added on the UI thread
                    // after the current callback returns, and the searched message is selected.
                    messagesListView.post(new ChatActivitySearchMessageLoadRunnable(this, chatMessages));
                    // The search message's send time becomes the cursor for older pages, and
                    // clearing searchMessage makes the next call go on from that cursor.
                    firstMessageTime = searchMessage.getDateSent() != 0 ? searchMessage.getDateSent() : 0L;

                    searchMessage = null;
                    canLoading = true;
                } else {
                    canLoading = false;
                }

            } else if (selectedTime != null && selectedTime > 0) {
                Log.w("loadChatHistory", "聊天记录 == selectedTime");
                ArrayList<QBChatMessage> chatMessageArrayList = MessageDbManager.getInstance(ChatActivity.this).getMessageByDateSent(qbDialog.getDialogId(), selectedTime);

                if (chatMessageArrayList.size() > 0) {
                    messagesListView.post(new ChatActivitySelectedDateLoadRunnable(this, chatMessageArrayList));
                } else {
                    // An empty date result stops paging and also ends first-refresh mode.
                    isFirstRefresh = false;
                    canLoading = false;
                }
                messagesListView.removeHeaderView(headViewLoading);
                selectedTime = 0L;
                if (chatMessageArrayList.size() > 0) {
                    // The oldest returned row's time becomes firstMessageTime, so the next load
                    // uses the branch below; a row with time 0 gives 0 and sends the next call
                    // further down the chain.
                    firstMessageTime = chatMessageArrayList.get(0).getDateSent() != 0 ? chatMessageArrayList.get(0).getDateSent() : 0L;
                }
            } else if (firstMessageTime > 0) {
                Log.w("loadChatHistory", "聊天记录 == firstMessageTime");
                final ArrayList<QBChatMessage> chatMessageArrayList = MessageDbManager.getInstance(ChatActivity.this).getOldMessageByDateSent(qbDialog.getDialogId(), firstMessageTime, 15);
                messagesListView.removeHeaderView(headViewLoading);
                if (chatMessageArrayList.size() > 0) {
                    messagesListView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatAdapter.addList(chatMessageArrayList);
                        }
                    });
                    if (chatMessageArrayList.size() < 15) {
                        canLoading = false;
                    }
                } else {
                    isFirstRefresh = false;
                    canLoading = false;
                }
                selectedTime = 0L;
                if (chatMessageArrayList.size() > 0) {
                    firstMessageTime = chatMessageArrayList.get(0).getDateSent() != 0 ? chatMessageArrayList.get(0).getDateSent() : 0L;
                }
            } else if (TextUtils.isEmpty(lastMsgId) && !isDeepLink) {
                Log.w("loadChatHistory", "聊天记录 == db");
                loadMessageFromDB();
            } else {
                Log.w("loadChatHistory", "聊天记录 == lastMsgId");
                // Server page of "15" rows, all times ("0"), before lastMsgId.
                IMManager.getInstance().updateMessages(qbDialog.getDialogId(), "15", "0", lastMsgId, new ChatActivityServerHistoryCallback(this));
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Log.w(TAG, "Exception====ooo" + e.toString());
        }
    }

    final void loadMessageFromDB() {
        if (isFirstRefresh) {
            // On the first refresh the upper bound is twice the dialog's last send time, or the
            // current time when that is 0; for example, a last send time of 1000 gives a bound of
            // 2000.
            firstMessageTime1 = qbDialog.getLastMessageDateSent() != 0 ? (qbDialog.getLastMessageDateSent() * 2) : System.currentTimeMillis();
            Log.w("firstMessageTime1", firstMessageTime1.toString());
        }
        final ArrayList<QBChatMessage> chatMessageArrayList = messageDbManager.getOldMessageByDateSent(qbDialog.getDialogId(), firstMessageTime1, 15);
        messagesListView.removeHeaderView(headViewLoading);
        Log.w("addMessages.size()", chatMessageArrayList.size() + "");
        if (chatMessageArrayList != null && chatMessageArrayList.size() > 0) {
            // The rows are added through post() on the UI thread, while firstMessageTime1 moves
            // straight to the oldest row's time so the next call asks for older rows.
            messagesListView.post(new ChatActivityLocalHistoryLoadRunnable(this, chatMessageArrayList));
            firstMessageTime1 = chatMessageArrayList.get(0).getDateSent() != 0 ? chatMessageArrayList.get(0).getDateSent() : 0L;
            // A short page hands off to the server: lastMsgId becomes the oldest row's id with its
            // first nine characters, the length of "wemeeting", dropped when the id contains that
            // prefix, so "wemeetingABC" gives "ABC".
            if (chatMessageArrayList.size() < 15) {
                if (chatMessageArrayList.get(0).getId().contains("wemeeting")) {
                    lastMsgId = chatMessageArrayList.get(0).getId().substring(9, chatMessageArrayList.get(0).getId().length());
                } else {
                    lastMsgId = chatMessageArrayList.get(0).getId();
                }
            }
        } else {
            if (chatMessageArrayList != null && chatMessageArrayList.size() > 0) {
                if (chatMessageArrayList.get(0).getId().contains("wemeeting")) {
                    lastMsgId = messageData.get(0).getId().substring(9, chatMessageArrayList.get(0).getId().length());
                } else {
                    lastMsgId = chatMessageArrayList.get(0).getId();
                }
            }
            // When the store has no rows, canLoading is set to true.
            canLoading = true;
        }

        Log.w("显示的消息总数===", "显示的消息总数===" + messageData.size());
    }

    /**
     * True between onResume and onPause; showMessage reads it before sending read receipts.
     */
    private boolean isAlive = true;


    final void scrollMessageListDown() {
        // Selects the position equal to the item count minus the header count, which brings the
        // newest rows into view.
        messagesListView.setSelection(messagesListView.getCount()
                - messagesListView.getHeaderViewsCount());
    }

    final void getDialogInfo() {
        // DialogLoadCallback receives the fetched dialog.
        WeMeetingDialogManager.getInstance().getDialogById(qbDialog.getDialogId(), new DialogLoadCallback(this));
    }

    @Override
    public void observerUpData(final String key, final int Percentage, boolean isSuccess) {
        // Progress may arrive off the UI thread, so the row update for key runs through
        // runOnUiThread.
        runOnUiThread(new ProgressUpdateTask(this, key, Percentage));

    }


    /**
     * The handler the sending thread uses to pass picked files to this activity, as described on
     * sendFileMessages.
     */
    Handler mHandler1 = new ChatActivityFileSendHandler(this);

    /**
     * Acts only when the message is not already FILEFAILURE. The state is persisted, matching
     * rows are marked failed, and paging state is reset so history reloads from the start.
     */
    @Override
    public void notifyStopUpload(final String messageId) {
        ChatActivity.this.stopUpload = messageId;

        final QBChatMessage qbChatMessage = messageDbManager.getMessageByMessageId(messageId);
        // The message is looked up in the store, so the id must exist there.
        if (!qbChatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
            // Stored before the history below is reloaded from the store.
            IMManager.getInstance().updateSendMessageState(ChatActivity.this, qbChatMessage, QBMessageState.FILEFAILURE);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < messageData.size(); i++) {
                        if (messageData.get(i).getId().equals(messageId)) {
                            messageData.get(i).setSendState(QBMessageState.FILEFAILURE);
                        }
                    }
                    Log.e("observerUpData222", messageData.toString() + "");
                    lastMsgId = "";
                    // Only non-positive values are reset to 0; a positive cursor is kept and sends
                    // loadChatHistory into its time-based branches.
                    if (selectedTime <= 0) {
                        selectedTime = Long.valueOf(0);
                    }
                    if (firstMessageTime <= 0) {
                        firstMessageTime = Long.valueOf(0);
                    }
                    firstMessageTime1 = Long.valueOf(0);
                    isFirstRefresh = true;
                    // The loading header is removed before it is added, so it appears exactly once
                    // even if it was already attached.
                    messagesListView.removeHeaderView(headViewLoading);
                    messagesListView.addHeaderView(headViewLoading);
                    canLoading = true;
                    // Refilled from the store, as after a sync, so the message is not listed twice.
                    messageData.clear();
                    loadChatHistory();

                }
            });
        }
    }

    @Override
    public void notifyStopDownload(final String messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Marks only the first row with a matching id as failed and redraws; no store
                // update is made here.
                for (int i = 0; i < messageData.size(); i++) {
                    if (messageData.get(i).getId().equals(messageId)) {
                        messageData.get(i).setSendState(QBMessageState.FILEFAILURE);
                        chatAdapter.notifyDataSetChanged();
                        break;

                    }
                }
            }
        });


    }

    // 我是否是消息接收者
    final boolean isIncoming(QBChatMessage chatMessage) {
        QBUser qbUser = IMManager.getCurrentUser();
        // With no current user, every message counts as incoming; a message with no sender id
        // counts as the user's own.
        if (qbUser == null) {
            return true;
        }
        if (chatMessage.getSenderId() == null
                || chatMessage.getSenderId().equals(qbUser.getId())) {
            return false;
        } else {
            return true;
        }
    }

    // 我发的这条消息是否已读
    final boolean isRead(QBChatMessage chatMessage) {

        // Compares counts only. For example, 3 read ids against 3 recipients is read and 2 against
        // 3 is not, and a message with no recipients and no reads counts as read.
        if (chatMessage.getReadIds().size() == chatMessage.getRecipientIds().size()) {
            return true;
        } else {
            return false;
        }
    }


    private BQMMKeyboard bqmmKeyboard;
    private BQMM bqmm;

    private void initBQMM() {
        // BQMM is a shared instance; the keyboard, send button and edit view are bound before
        // load(), and the send listener routes its text and sticker sends back into this activity.
        bqmm = BQMM.getInstance();
        // 绑定 BQMMKeyboard
        bqmm.setKeyboard(bqmmKeyboard);
        // 绑定发送按钮
        bqmm.setSendButton(textSend);
        // 绑定 BQMMEditView
        bqmm.setEditView(messageEditText);
        // 加载BQMM表情面板
        bqmm.load();
        bqmm.setBqmmSendMsgListener(new ChatActivityBqmmSendMessageListener(this));
    }

    /**
     * Cannot be dismissed by back or by an outside touch; only its single positive button closes
     * it.
     */
    final void showNoEmptyDialog() {
        final CommonDialog commonDialog = new CommonDialog(this, R.layout.change_userinfo_dialog);
        commonDialog.setTitle("不能发送空白消息");
        commonDialog.hideNegativeBtn();
        commonDialog.setPositiveBtnListener(new ChatActivityEmptyMessageDialogClickListener(this, commonDialog));
        commonDialog.setCancelable(false);
        commonDialog.setCanceledOnTouchOutside(false);
        commonDialog.show();
    }

    private void adaptKeyboard() {
        // KeyboardUtil tracks the soft keyboard height for mPanelRoot, and KPSwitchConflictUtil
        // switches between the keyboard and two sub-panels, the emoji panel on buttonEmoji and the
        // function panel on buttonFunction.
        KeyboardUtil.attach(this, mPanelRoot, new ChatActivityKeyboardShowingListener(this));
        KPSwitchConflictUtil.attach(mPanelRoot, messageEditText, new ChatActivityPanelSwitchClickListener(this),
                new KPSwitchConflictUtil.SubPanelAndTrigger(mSubPanel1, buttonEmoji),
                new KPSwitchConflictUtil.SubPanelAndTrigger(mSubPanel2, buttonFunction));
        textSendPhoto.setOnClickListener(new ChatActivityTakePhotoClickListener(this));
        textSendImage.setOnClickListener(new OpenGalleryListener(this));
        textSendFile.setOnClickListener(new SendFilesClickListener(this));
        textSendCall.setOnClickListener(new AudioCallClickListener(this));
        textSendVideo.setOnClickListener(new VideoCallClickListener(this));
        // A touch on the message list goes through KeyboardHideTouchListener, which receives this
        // activity.
        messagesListView.setOnTouchListener(new KeyboardHideTouchListener(this));
        textLocation.setOnClickListener(new LocationClickListener(this));
        textBusinessCard.setOnClickListener(new SendCardClickListener(this));
        textShortVideo.setOnClickListener(new ShortVideoClickListener(this));
    }


    /**
     * Offers two call routes, a network voice call (StartCallMenuListener) and a phone call
     * through startIms (StartImsMenuListener); the popup is created once and gets fresh content on
     * every show.
     */
    private void showImsSelector(View v) {
        View view = View.inflate(this, R.layout.popup_loginagain, null);
        TextView changeLogin = (TextView) view.findViewById(R.id.change_login);
        TextView lineReset = (TextView) view.findViewById(R.id.tv_register);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        LinearLayout popup = (LinearLayout) view.findViewById(R.id.popup);
        lineReset.setText("网络语音");
        changeLogin.setText("微会议电话");
        lineReset.setOnClickListener(new StartCallMenuListener(this));
        changeLogin.setOnClickListener(new StartImsMenuListener(this));
        cancel.setOnClickListener(new DismissImsSelectorListener(this));
        view.setOnClickListener(new DismissImsSelectorAltListener(this));

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.gradual_change);
        view.startAnimation(anim);
        Animation animBottom = AnimationUtils.loadAnimation(this, R.anim.popup_from_bottom);
        popup.startAnimation(animBottom);
        if (imsSelector == null) {
            imsSelector = new PopupWindow(this);
            imsSelector.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            imsSelector.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            imsSelector.setBackgroundDrawable(new BitmapDrawable());
            imsSelector.setFocusable(true);
            imsSelector.setOutsideTouchable(true);

        }

        imsSelector.setContentView(view);
        imsSelector.showAtLocation(v, Gravity.BOTTOM, 0, 0);

    }

    /**
     * Records for 1.5 to 20 s at up to 20 fps and 600000 bit/s, with the clip height set to the
     * screen width in pixels; for example, a 1080-pixel-wide screen gives 1080. The result comes
     * back under REQUEST_CODE_VIDEO.
     */
    final void shortVideo() {
        int SCREEN_WIDTH;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        SCREEN_WIDTH = dm.widthPixels;
        MediaRecorderActivity.goSmallVideoRecorder(ChatActivity.this, REQUEST_CODE_VIDEO, new MediaRecorderConfig.Buidler()
                .fullScreen(true)
                .recordTimeMax(20000)
                .recordTimeMin(1500)
                .maxFrameRate(20)
                .videoBitrate(600000)
                .smallVideoHeight(SCREEN_WIDTH)
                .captureThumbnailsTime(1)
                .build());
    }


    /**
     * Compares each camera size's height with the screen width and returns the first exact match;
     * otherwise it returns the middle index. For example, 7 sizes with no match give 3, and an
     * empty list gives 0.
     */
    private int getPictureSize(List<Camera.Size> rawSizes) {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int choosePic = -1;
        for (int i = 0; i < rawSizes.size(); i++) {
            int width = rawSizes.get(i).height;
            if (Math.abs(w - width) == 0) {
                choosePic = i;
                break;
            }
        }
        if (choosePic == -1) {
            choosePic = rawSizes.size() / 2;
        }

        return choosePic;
    }

    final void startPermissionsActivity(boolean checkOnlyAudioPermission) {
        PermissionsActivity.startActivity(this, checkOnlyAudioPermission, Consts.PERMISSIONS);
    }

    /**
     * When not logged in, it shows a signal error, tries to restart the call service for the
     * stored user and returns false, so the caller skips the call.
     */
    final boolean isLoggedInChat() {
        if (!WMClient.getInstance().isLoggedIn()) {
            Toaster.shortToast(R.string.dlg_signal_error);
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    private void tryReLoginToChat() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            WeMeetingRTCManager.getInstance().startCallService(qbUser);
        }
    }

    /**
     * A null selectedUsers means calling every occupant; otherwise IMS users become "phone:" plus
     * their number and the others are added by id. remove drops only the first entry equal to the
     * current user's id.
     */
    final void startCall(boolean isVideoCall, ArrayList<QBUser> selectedUsers) {
        Log.d(TAG, "startCall()");
        ArrayList<String> opponents = new ArrayList<String>();
        if (selectedUsers == null) {
            opponents.addAll(qbDialog.getOccupants());
        } else {
            ArrayList<String> users = new ArrayList<String>();
            if (!selectedUsers.isEmpty()) {
                for (QBUser user : selectedUsers) {
                    if (user.isIms()) {
                        users.add("phone:" + user.getPhone());
                    } else {
                        users.add(user.getId());
                    }
                }
            }
            opponents.addAll(users);

        }

        opponents.remove(IMManager.getCurrentUser().getId());

        // The call session starts before the camera check. If the camera permission is later
        // denied, onRequestPermissionsResult hangs the session up; if it is granted,
        // CallingService starts there.
        WeMeetingRTCManager.getInstance().startCall(opponents, isVideoCall, qbDialog);

        if (isVideoCall) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mPermissionHelper.checkPermissions(Manifest.permission.CAMERA)) {
                Log.e("lacksPermissions1", "lacksPermissions");
                mPermissionHelper.permissionsCheck(Manifest.permission.CAMERA, VIDEO_CALL_CODE);
            } else {
                CallingService.start(ChatActivity.this, false, isVideoCall, null, isInGroup);
            }
        } else {
            CallingService.start(ChatActivity.this, false, isVideoCall, null, isInGroup);
        }
    }

    /**
     * Calls the private-dialog opponent's phone number as a "phone:" id and uses the isVideoCall
     * field for the call type.
     */
    final void startIms() {

        Log.d(TAG, "startIms()");

        String id = QbDialogUtils.getOpponentIdForPrivateDialog(qbDialog);
        QBUser user = usersDbManager.getUserById(id);
        ArrayList<String> opponents = new ArrayList<String>();
        opponents.add("phone:" + user.getPhone());

        WeMeetingRTCManager.getInstance().startCall(opponents, isVideoCall, qbDialog);

        CallingService.start(ChatActivity.this, false, isVideoCall, null, isInGroup);
        Toaster.shortToast("您正在使用微会议电话联系对方");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On the back key's release, an open emoji or function panel is closed and the event is
        // consumed, so back closes the panel before it leaves the screen.
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mPanelRoot.getVisibility() == View.VISIBLE) {
                KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelRoot);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public int getFirstVisiblePosition() {
        return messagesListView.getFirstVisiblePosition();
    }

    public void updatePosition(int position) {
        int fristVisible = messagesListView.getFirstVisiblePosition();
        messagesListView.getLastVisiblePosition();
        // Maps an adapter position to a child index as position − firstVisible + headerCount; for
        // example, position 12 with first visible 10 and one header gives child 3. A row off
        // screen gives null and is skipped.
        View _view = messagesListView.getListChildAt(position - fristVisible + messagesListView.getHeaderViewsCount());
        if (_view != null) {
            ImageView iamgeView = (ImageView) _view.findViewById(R.id.iamge_message_voice);

            // Shows the third voice frame, left-facing for incoming messages and right-facing for
            // the user's own.
            if (isIncoming(messageData.get(position))) {
                iamgeView.setBackgroundResource(R.drawable.voice_left_3);
            } else {
                iamgeView.setBackgroundResource(R.drawable.voice_right_3);
            }
        }
    }


    public void startCall(boolean isVideo) {
        // Refuses while any call is active, or while this dialog already has a session.
        if (WeMeetingRTCManager.getInstance().isConversation()) {
            Toaster.shortToast("您已经有一个通话正在进行");
            return;
        }
        QBRTCSession rtcSession = WeMeetingRTCManager.getInstance().getSessionByDialogId(qbDialog.getDialogId());
        if (rtcSession != null) {
            Toaster.shortToast("当前会话已经有一个通话正在进行");
            return;
        }
        // Group calls first open member selection, and its result comes back as
        // REQUEST_START_CALL; private calls start directly.
        if (qbDialog.getType().equals(QBDialogType.GROUP)) {
            isInGroup = true;
            SelectDialogMemberActivity.startForResult(ChatActivity.this, REQUEST_START_CALL, isVideo, qbDialog);
        } else {
            if (isLoggedInChat()) {

                startCall(isVideo, null);

            }
            // Afterwards, missing permissions open PermissionsActivity, with an audio-only check
            // when this is not a video call.
            if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                startPermissionsActivity(!isVideo);
            }
        }
    }

    final void handleMeetingInfo() {
        QBRTCSession rtcSession = WeMeetingRTCManager.getInstance().getSessionByDialogId(qbDialog.getDialogId());

        // The banner shows only when this dialog has a session with online opponents and the
        // current user is not one of them; the count and the opponent list come from that session.
        if (rtcSession != null && rtcSession.getOnlineOpponents() != null
                && rtcSession.getOnlineOpponents().size() > 0
                && !rtcSession.getOnlineOpponents().contains(IMManager.getCurrentUserSp().getId())) {
            Log.e("layoutMeetingInfo", "显示");
            layoutMeetingInfo.setVisibility(View.VISIBLE);
            int count = rtcSession.getOnlineOpponents().size();
            textMeetingInfo.setText(count + "人正在进行会议");
            meetingOpponents.clear();
            meetingOpponents.addAll(usersDbManager.getUsersByIds(rtcSession.getOnlineOpponents()));
        } else {
            Log.e("layoutMeetingInfo", "消失");
            layoutMeetingInfo.setVisibility(View.GONE);
            if (windowMeetingInfo != null && windowMeetingInfo.isShowing()) {
                windowMeetingInfo.dismiss();
            }
        }
    }

    final void showMeetingInfo(View v) {
        View contentView = View.inflate(this, R.layout.popup_meeting_info, null);
        Button meetingHangUp = (Button) contentView.findViewById(R.id.negativeButton);
        Button meetingEnter = (Button) contentView.findViewById(R.id.positiveButton);
        GridView meetingUsers = (GridView) contentView.findViewById(R.id.grid_opponents);
        LinearLayout popup = (LinearLayout) contentView.findViewById(R.id.popup);

        meetingHangUp.setOnClickListener(new DismissMeetingInfoListener(this));
        meetingEnter.setOnClickListener(new JoinMeetingClickListener(this));
        contentView.setOnClickListener(new DismissMeetingInfoWindowListener(this));

        // A new adapter is built over meetingOpponents each time the popup opens, so it shows the
        // list that handleMeetingInfo last filled.
        meetingAdapter = new MeetingOpponentsAdapter(ChatActivity.this, meetingOpponents);
        meetingUsers.setAdapter(meetingAdapter);

        if (windowMeetingInfo == null) {
            windowMeetingInfo = new PopupWindow(ChatActivity.this);
            windowMeetingInfo.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            windowMeetingInfo.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            windowMeetingInfo.setBackgroundDrawable(new BitmapDrawable());
            windowMeetingInfo.setFocusable(true);
            windowMeetingInfo.setOutsideTouchable(true);
        }
        windowMeetingInfo.setContentView(contentView);

        // On API 24 and above, the popup height is set to the screen height minus the anchor's
        // bottom edge; for example, 1920 − 300 gives 1620. It then drops down from the anchor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect rectangle = new Rect();
            v.getGlobalVisibleRect(rectangle);
            int statusBarHeight = v.getResources().getDisplayMetrics().heightPixels - rectangle.bottom;
            windowMeetingInfo.setHeight(statusBarHeight);
            windowMeetingInfo.showAsDropDown(v, 0, 0);
        } else {
            windowMeetingInfo.showAsDropDown(v, 0, 0);
        }

    }

    private void hideDialogInfo() {
        try {
            Log.w("hideDialogInfo1", qbDialog.getOccupants().toString());
            Log.w("hideDialogInfo2", IMManager.getCurrentUser().getId());
            // Hides the info icon when the current user is no longer an occupant, for example
            // after being removed from the group; any exception from the checks is printed and
            // ignored.
            if (!qbDialog.getOccupants().contains(IMManager.getCurrentUser().getId())) {
                hideRightImage();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObserverManager.getInstance().remove(this);
        releaseChat();
        // The main dialog list is refreshed only when this screen sent a message and the main
        // activity still exists.
        if (needToRefresh) {
            if (App.getInstance().getMainActivity() != null) {
                App.getInstance().getMainActivity().refreshDialog();
            }
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case TAKE_PHOTO_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TakePhotoActivity.startForPhoto(ChatActivity.this, REQUEST_CODE_PHOTO);
                } else {
                    Toaster.shortToast("缺少相机权限！");
                }
                break;

            case VIDEO_CALL_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CallingService.start(ChatActivity.this, false, isVideoCall, null, isInGroup);
                } else {
                    WeMeetingRTCManager.getInstance().hangUpCurrentSession();
                    Toaster.shortToast("缺少相机权限！");
                }
                break;
            case SHORT_VIDEO_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shortVideo();
                } else {
                    Toaster.shortToast("缺少相机权限！");
                }
                break;
            // Both outcomes cancel the record dialog, reset the button and stop the timer, so a
            // recording never goes on after a permission prompt.
            case RECORD_AUDIO_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (buttonChatVoice != null) {
                        buttonChatVoice.dialogcancel();
                        buttonChatVoice.reset();
                        stopRecordTimeChange();
                    }
                } else {
                    if (buttonChatVoice != null) {
                        buttonChatVoice.dialogcancel();
                        buttonChatVoice.reset();
                        stopRecordTimeChange();
                    }

                }
                break;
        }

    }

    //删除消息的弹出菜单
    public void showDeletePopupWindow(final String msgId) {
        View view = View.inflate(this, R.layout.popup_delete_message, null);
        TextView deleteTv = (TextView) view.findViewById(R.id.tv_delete_file);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        LinearLayout popup = (LinearLayout) view.findViewById(R.id.popup);
        deleteTv.setOnClickListener(new DeleteMessageClickListener(this, msgId));
        cancel.setOnClickListener(new DismissPopupListener(this));
        view.setOnClickListener(new DismissPopupAltListener(this));

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.gradual_change);
        view.startAnimation(anim);
        Animation animBottom = AnimationUtils.loadAnimation(this, R.anim.popup_from_bottom);
        popup.startAnimation(animBottom);
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(this);
            mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
        }
        mPopupWindow.setContentView(view);
        mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    public void deleteMessage(final String msgId) {
        // Deletes the row from the store first, then rebuilds the adapter's list without the first
        // row carrying that id.
        messageDbManager.deleteMessageByMessageId(msgId);
        //更新本次的messageData数据 更新界面
        List<QBChatMessage> chatMessages = new ArrayList<QBChatMessage>();
        chatMessages.addAll(chatAdapter.getList());
        for (QBChatMessage message : chatMessages) {
            if (msgId.equals(message.getId())) {
                chatMessages.remove(message);
                break;
            }
        }

        chatAdapter.getList().clear();
        chatAdapter.getList().addAll(chatMessages);
        chatAdapter.notifyDataSetChanged();


        if (chatMessages != null && chatMessages.size() > 0) {
            // When rows remain, the newest remaining row becomes the dialog's last message in the
            // store.
            dialogDbManager.deleteAndUpdateDialogLastMessage(chatMessages.get(chatMessages.size() - 1));
            App.getInstance().getMainActivity().refreshDialog();
        } else {
            // When none remain, the dialog is hidden on the server, deleted locally with all its
            // messages, removed from the user's top (pinned) dialogs, and the main unread badge
            // and dialog list are refreshed.
            WeMeetingDialogManager.getInstance().hideDialog(qbDialog, new DeleteDialogCallback(this));
            dialogDbManager.deleteDialogById(qbDialog.getDialogId());
            MessageDbManager.getInstance(ChatActivity.this).deleteMessagesByDialogId(qbDialog.getDialogId());
            //删除置顶dialogid
            IMManager.getCurrentUser().removeTopDialog(qbDialog.getDialogId());
            App.getInstance().getMainActivity().changeUnreadCount(dialogDbManager.getUnreadMessageCount());
            App.getInstance().getMainActivity().refreshDialog();

        }
    }

    public void revokeMessage(String msgId, boolean isMySelf) {
        // An empty id shows a revoke-failed toast and sends nothing.
        if (TextUtils.isEmpty(msgId)) {
            Toaster.shortToast("撤销失败");
            return;
        }
        // The progress dialog is shown before the request; DeleteMessageCallback receives msgId to
        // handle the outcome.
        ProgressDialogFragment.show(getSupportFragmentManager());
        IMManager.getInstance().revokeMessage(msgId, new DeleteMessageCallback(this, msgId));
    }

    private void setDialogSize(int size) {

        tvDialogSize = (TextView) _findViewById(R.id.tv_chat_dialog_size);
        // A size of 1 hides the count; any other value shows it in parentheses, for example 5
        // shows "(5)".
        if (size == 1) {
            tvDialogSize.setVisibility(View.GONE);
        } else {
            tvDialogSize.setVisibility(View.VISIBLE);
            tvDialogSize.setText("(" + size + ")");
        }

    }

    private boolean isResultFromImagePick(int requestCode, int resultCode, Intent data) {
        // True only for RESULT_OK and either request 212, or request 183 with non-null data.
        return resultCode != Activity.RESULT_CANCELED
                && resultCode == Activity.RESULT_OK
                && (requestCode == 212 || (requestCode == 183 && data != null));
    }


    /**
     * Builds a copy of a merged (forwarded-together) message with fresh recipients, sorts its
     * inner list with MergeMessageComparator, and re-enters itself for every inner entry of type
     * 8.
     */
    public void resendMergeMessage(QBChatMessage fileChatMessage) {
        final QBChatMessage qbChatMessage = new QBChatMessage();
        qbChatMessage.setBody(fileChatMessage.getBody());
        qbChatMessage.setType(fileChatMessage.getType());
        qbChatMessage.setDialogId(fileChatMessage.getDialogId());
        qbChatMessage.setExtra(fileChatMessage.getExtra());
        qbChatMessage.setId(fileChatMessage.getId());
        qbChatMessage.setSenderId(fileChatMessage.getSenderId());
        qbChatMessage.setDateSent(fileChatMessage.getDateSent());
        qbChatMessage.setDownLoad(fileChatMessage.isDownLoad());
        qbChatMessage.setSendState(fileChatMessage.getSendState());

        ArrayList<String> recipientList = new ArrayList<String>();
        recipientList.addAll(qbDialog.getOccupants());

        for (String userId : recipientList) {
            if (userId.equals(IMManager.getCurrentUser().getId())) {
                recipientList.remove(userId);
                break;
            }
        }
        qbChatMessage.setRecipientIds(recipientList);
        List<QBChatMessage> mergeMessageList = new ArrayList<>();
        mergeMessageList.addAll(fileChatMessage.getExtra().getMergeMessageList());
        // The inner list is sorted as a copy, so the original extra's list keeps its order.
        Collections.sort(mergeMessageList, new MergeMessageComparator());
        if (mergeMessageList != null && mergeMessageList.size() > 0) {
            for (QBChatMessage mergeMessage : mergeMessageList) {
                // Checked on every inner entry; once this copy reads FILEFAILURE, the remaining
                // inner entries are skipped.
                if (qbChatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
                    break;
                } else {
                    QBChatMessage mergeFileChatMessage = new QBChatMessage();
                    mergeFileChatMessage.setBody(mergeMessage.getBody());
                    mergeFileChatMessage.setType(mergeMessage.getType());
                    mergeFileChatMessage.setDialogId(mergeMessage.getDialogId());
                    mergeFileChatMessage.setExtra(mergeMessage.getExtra());
                    mergeFileChatMessage.setId(mergeMessage.getId());
                    mergeFileChatMessage.setSenderId(mergeMessage.getSenderId());
                    mergeFileChatMessage.setDateSent(mergeMessage.getDateSent());
                    mergeFileChatMessage.setDownLoad(mergeMessage.isDownLoad());
                    if (mergeFileChatMessage.getType() == 8) {
                        resendMergeMessage(mergeFileChatMessage);
                    }
                }

            }
        }
        // When the copy has not failed, its extra is replaced by one that holds only the sorted
        // inner list.
        if (!qbChatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
            ChatMessageExtra chatMessageExtra = new ChatMessageExtra();
            chatMessageExtra.setMergeMessageList(mergeMessageList);
            qbChatMessage.setExtra(chatMessageExtra);
        }

        // A failed copy is stored, stop-upload observers and the state broadcast are notified, and
        // a toast shows; nothing is sent.
        if (qbChatMessage.getSendState() != null && qbChatMessage.getSendState().equals(QBMessageState.FILEFAILURE)) {
            Log.d("mergeFileMessage==", "5------fail");
            qbChatMessage.setSendState(QBMessageState.FILEFAILURE);
            MessageDbManager.getInstance(ChatActivity.this).saveMessage(qbChatMessage, MainActivity.chattingDialog);
            ObserverManager.getInstance().notifyStopUploadObserver(qbChatMessage.getId());
            MessageDbManager.getInstance(ChatActivity.this).updateMessageSendStatus(qbChatMessage.getId(), qbChatMessage);

            BroadcastManager.getInstance(ChatActivity.this).sendBroadcast("change_message_state");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toaster.shortToast("重新发送合并消息");
                }
            });

        } else {
            IMManager.getInstance().reSendmessage(qbChatMessage, qbChatMessage.getDialogId(), new SendStatusListener(this));
        }
    }


    public void resendImage(QBChatMessage qbChatMessage, File file, String sendState) {
        // sendState is passed through to sendImageMessage unchanged.
        IMManager.getInstance().sendImageMessage(qbChatMessage, file, sendState, new LocationSendListener(this));
    }

    public void resendMessage(QBChatMessage qbChatMessage) {
        // Sends the given message object itself again to its own dialog.
        IMManager.getInstance().reSendmessage(qbChatMessage, qbChatMessage.getDialogId(), new ChatSendListener(this));
    }


    public void reEditRevokeMessage(String body) {
        try {
            // The revoked body, with mentions rebuilt into chips, is appended after the current
            // input rather than replacing it; on an exception the input is left as it was.
            StringBuilder stringBuilder = new StringBuilder(messageEditText.getText().toString());

            messageEditText.setText(stringBuilder.append(ExpressionUtil.dealAtExpression(ChatActivity.this, body, qbDialog.getDialogId(), 0, messageEditText)));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        messageEditText.setSelection(messageEditText.getText().length());
    }

    private void initChat() {
        // Paired with releaseChat; registering twice without a release in between is not guarded
        // against here.
        IMManager.getInstance().addMessageListener(chatMessageListener);
    }

    final void releaseChat() {
        IMManager.getInstance().removeMessageListener(chatMessageListener);
    }

    /**
     * Handles the three actions registered in onCreate and the "change_message_state" action added
     * through BroadcastManager.
     */
    private BroadcastReceiver broadcastReceiver = new ChatActivityBroadcastReceiver(this);
}
