package com.jalbenia.im.wemeeting.core.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.huawei.hms.support.api.push.HuaweiPush;
import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.helper.StringifyArrayList;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.core.utils.PaaSTokenUtils;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbFriendsRequestDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.push.PushManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.NewVersionInfoRespModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.videochat.webrtc.RingtonePlayer;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.appUpdate.UpdateNotificationDialog;
import com.jalbenia.im.wemeeting.auth.activity.SplashActivity;
import com.jalbenia.im.wemeeting.contact.activity.AddFriendActivity;
import com.jalbenia.im.wemeeting.core.fragment.DialogsFragment;
import com.jalbenia.im.wemeeting.core.fragment.MeFragment;
import com.jalbenia.im.wemeeting.core.fragment.OpponentsFragment;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.dialog.activity.CreateMeetingActivity;
import com.jalbenia.im.wemeeting.dialog.activity.SelectUsersActivity;
import com.jalbenia.im.wemeeting.services.CallingService;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.activity.CaptureActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.FriendsInviteActivity;
import com.jalbenia.im.wemeeting.utils.Consts;
import com.jalbenia.im.wemeeting.utils.NewRequestNumUtil;
import com.jalbenia.im.wemeeting.utils.download.DownloadManager;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * The home screen: three pages (messages, contacts, me) under a tab bar. It listens to the chat
 * socket for messages and connection state, keeps the unread count on the messages tab and the
 * new-friend dot on the contacts tab, applies dialog notices to the local store, and checks for a
 * new app version.
 */
public class MainActivity extends BaseActivity {

    public static final String TAG = MainActivity.class.getSimpleName();
    private static final String EXTRA_HAS_INVITER = "has_inviter";
    private static final String EXTRA_NEW_CHAT_USERS = "new_chat_users";
    private static final String EXTRA_NEW_CALL_DIALOG = "new_call_dialog";
    /** Request code of NewFriendsActivity, started by the contacts page. */
    private static final int REQUEST_NEW_FRIENDS = 199;
    private static final int REQUEST_SELECT_PEOPLE = 174;
    private static final int REQUEST_CHAT = 165;
    private static final int REQUEST_INSTALL_PERMISSION = 10086;
    private static final String NOTIFICATION_CHANNEL = "messages";

    /** The dialog whose chat screen is open (set and cleared by ChatActivity), else null. */
    public static QBChatDialog chattingDialog;
    public static MainActivity mainActivity;
    /** True for two seconds after the first back press; a second press then closes the app. */
    public static boolean isExit = false;

    DialogsFragment dialogsFragment;
    OpponentsFragment opponentsFragment;
    MeFragment meFragment;
    QBUser user;
    QbDialogDbManager dialogDbManager;
    QbUsersDbManager usersDbManager;
    QbFriendsRequestDbManager friendsRequestDbManager;
    RingtonePlayer ringtonePlayer;
    QBFriendsRequest.FriendRequestDatasBean newRequest;
    Handler mainHandler;
    View progressBar;
    int pagePosition;
    boolean hasNet = true;
    String socketState;
    int connectCount;
    boolean isProcessingResultInProgress;
    boolean isDownLoading;
    DownloadManager downloadManager;
    NewVersionInfoRespModel.Data newVersionInfo;
    UpdateNotificationDialog updateDialog;
    String fileName;
    String filePath;
    ViewPager viewPagerMain;
    TabLayout tabLayout;
    int[] iconsSelected = {R.drawable.tab_message_selected, R.drawable.tab_contacts_selected, R.drawable.tab_me_selected};
    int[] iconsNormal = {R.drawable.tab_message_normal, R.drawable.tab_contacts_normal, R.drawable.tab_me_normal};

    private PageChangeListener pageChangeListener;
    private MainActivityMessageListener messageListener;
    private SocketStateListener socketStateListener;
    private MainActivityBroadcastReceiver broadcastReceiver;
    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasNet = getConnectedType() != -1;
            if (pagePosition == 0) {
                pageChangeListener.onPageSelected(0);
            }
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * @param hasInviter true when the new account was invited by someone; the screen then opens
     *                   the inviters page once.
     */
    public static void start(Context context, boolean hasInviter) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_HAS_INVITER, hasInviter);
        context.startActivity(intent);
    }

    /**
     * Opens the chat with the given users: the private dialog of one user, or the group dialog of
     * exactly these users. A dialog that is not stored yet is created first.
     */
    public static void startNewChat(Context context, ArrayList<QBUser> users) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_NEW_CHAT_USERS, users);
        context.startActivity(intent);
    }

    /**
     * Starts a video meeting with every other member of the dialog and returns to the home screen
     * underneath the call.
     */
    public static void startNewCall(Activity activity, QBChatDialog dialog) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_NEW_CALL_DIALOG, dialog);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivity = this;
        App.getInstance().setMainActivity(this);

        user = SharedPreferencesUtil.getQbUser();
        dialogDbManager = QbDialogDbManager.getInstance(this);
        usersDbManager = QbUsersDbManager.getInstance(this);
        friendsRequestDbManager = QbFriendsRequestDbManager.getInstance(this);
        ringtonePlayer = new RingtonePlayer(this);
        mainHandler = new MainActivityUpdateDialogHandler(this);
        downloadManager = DownloadManager.getInstance();
        hasNet = getConnectedType() != -1;

        initViews();
        initListeners();
        checkSocket();

        if (NewRequestNumUtil.getNewRequestNum(this) > 0) {
            showNewFriend();
        }
        changeUnreadCount(dialogDbManager.getUnreadMessageCount());

        // The lock pattern was cleared (too many wrong tries or a forgotten pattern): offer to set
        // a new one.
        if (App.getInstance().getLockPatternUtils().isNeedToResetGesture()) {
            CommonDialog gestureDialog = new CommonDialog(this);
            gestureDialog.setMessage("手势密码已被清除，是否重新设置？");
            gestureDialog.setPositiveBtnListener(new MainActivityGesturePromptListener(this, gestureDialog));
            gestureDialog.setNegativeBtnListener(new GestureResetListener(this, gestureDialog));
            gestureDialog.show();
        }

        if (Build.MANUFACTURER.toLowerCase().equals("huawei") && PushManager.getInstance().client != null) {
            HuaweiPush.HuaweiPushApi.getToken(PushManager.getInstance().client)
                    .setResultCallback(new MainActivityTokenResultCallback());
            new MainActivityPushStateThread().start();
        }

        WMAuth.checkNewVersion(new VersionCheckCallback(this));
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        viewPagerMain = (ViewPager) findViewById(R.id.viewpager_main);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout_main);

        dialogsFragment = new DialogsFragment();
        opponentsFragment = OpponentsFragment.newInstance();
        meFragment = MeFragment.newInstance();
        final Fragment[] pages = {dialogsFragment, opponentsFragment, meFragment};
        viewPagerMain.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        // All three pages stay alive: socket events update the lists of pages not on screen.
        viewPagerMain.setOffscreenPageLimit(2);

        String[] titles = {"消息", "通讯录", "我"};
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < titles.length; i++) {
            View tabView = inflater.inflate(R.layout.item_main_tab, tabLayout, false);
            ((ImageView) tabView.findViewById(R.id.tab_image)).setImageResource(i == 0 ? iconsSelected[i] : iconsNormal[i]);
            TextView title = (TextView) tabView.findViewById(R.id.tab_title);
            title.setText(titles[i]);
            title.setTextColor(getResources().getColor(i == 0 ? R.color.text_blue : R.color.text_home_tab_normal));
            tabLayout.addTab(tabLayout.newTab().setCustomView(tabView), i == 0);
        }
        tabLayout.addOnTabSelectedListener(new TabSelectListener(this));
        pageChangeListener = new PageChangeListener(this);
        viewPagerMain.addOnPageChangeListener(pageChangeListener);
        viewPagerMain.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        pageChangeListener.onPageSelected(0);
    }

    private void initListeners() {
        messageListener = new MainActivityMessageListener(this);
        IMManager.getInstance().addMessageListener(messageListener);
        socketStateListener = new SocketStateListener(this);
        QBChatService.getInstance().addSocketListener(socketStateListener);

        broadcastReceiver = new MainActivityBroadcastReceiver(this);
        BroadcastManager broadcastManager = BroadcastManager.getInstance(this);
        broadcastManager.addAction("logout", broadcastReceiver);
        broadcastManager.addAction(CreateMeetingActivity.ACTION_CREATE_DIALOG, broadcastReceiver);
        broadcastManager.addAction("hideProgress", broadcastReceiver);
        broadcastManager.addAction("change_message_state", broadcastReceiver);
        broadcastManager.addAction("reConnectSocket", broadcastReceiver);
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Connects the chat socket if it is not connected: with the stored token while it is valid,
     * else with a fresh one.
     */
    private void checkSocket() {
        if (WeMeetingAuthManager.getInstance().isConnected()) {
            socketState = "connect";
            return;
        }
        if (PaaSTokenUtils.restoreExistentQbSessionWithResult()) {
            WeMeetingAuthManager.getInstance().connectToSocket(PaaSTokenUtils.getCurrentToken(), user, new SocketConnectCallback(this));
        } else {
            WMAuth.getPaaSToken(new MainActivityTokenRefreshCallback(this));
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra(EXTRA_HAS_INVITER, false)) {
            intent.removeExtra(EXTRA_HAS_INVITER);
            FriendsInviteActivity.start(this);
        }
        if (intent.hasExtra(EXTRA_NEW_CHAT_USERS)) {
            @SuppressWarnings("unchecked")
            ArrayList<QBUser> users = (ArrayList<QBUser>) intent.getSerializableExtra(EXTRA_NEW_CHAT_USERS);
            intent.removeExtra(EXTRA_NEW_CHAT_USERS);
            refreshFriends();
            openChatWithUsers(users);
        }
        if (intent.hasExtra(EXTRA_NEW_CALL_DIALOG)) {
            QBChatDialog dialog = (QBChatDialog) intent.getSerializableExtra(EXTRA_NEW_CALL_DIALOG);
            intent.removeExtra(EXTRA_NEW_CALL_DIALOG);
            startMeeting(dialog);
        }
    }

    /**
     * The stored dialog with exactly these users (plus the current user), or null.
     */
    private QBChatDialog findDialogWithUsers(List<QBUser> users) {
        Set<String> ids = new HashSet<>();
        for (QBUser qbUser : users) {
            ids.add(qbUser.getId());
        }
        ids.remove(user.getId());
        if (ids.size() == 1) {
            return dialogDbManager.getPrivateDialogByUserId(ids.iterator().next());
        }
        ids.add(user.getId());
        for (QBChatDialog dialog : dialogDbManager.getAllGroups()) {
            if (dialog.getOccupants() != null && new HashSet<>(dialog.getOccupants()).equals(ids)) {
                return dialog;
            }
        }
        return null;
    }

    private void openChatWithUsers(final ArrayList<QBUser> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        QBChatDialog dialog = findDialogWithUsers(users);
        if (dialog != null) {
            openChat(dialog);
            return;
        }
        if (isProcessingResultInProgress) {
            return;
        }
        isProcessingResultInProgress = true;
        ProgressDialogFragment.show(getSupportFragmentManager(), R.string.create_chat);
        final ChatDialogCallback chatDialogCallback = new ChatDialogCallback(this);
        WeMeetingDialogManager.getInstance().createDialogWithSelectedUsers(users, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog qbChatDialog, Bundle bundle) {
                chatDialogCallback.onSuccess(qbChatDialog, bundle);
                refreshDialog();
                QBChatDialog stored = dialogDbManager.getDialogById(qbChatDialog.getDialogId());
                openChat(stored != null ? stored : qbChatDialog);
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {
                chatDialogCallback.onError(e, bundle);
            }
        });
    }

    private void openChat(QBChatDialog dialog) {
        // The chat of this dialog is already on screen (a second request for the same chat).
        if (chattingDialog != null && dialog.getDialogId().equals(chattingDialog.getDialogId())) {
            return;
        }
        int unread = dialog.getUnreadMessageCount() == null ? 0 : dialog.getUnreadMessageCount();
        ChatActivity.startForResult(this, REQUEST_CHAT, dialog, unread);
    }

    private void startMeeting(QBChatDialog dialog) {
        if (dialog == null) {
            return;
        }
        ArrayList<String> opponentsIds = new ArrayList<>(dialog.getOccupants());
        opponentsIds.remove(IMManager.getCurrentUser().getId());
        WeMeetingRTCManager.getInstance().startCall(opponentsIds, true, dialog);
        CallingService.start(this, false, true, null, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        changeUnreadCount(dialogDbManager.getUnreadMessageCount());
    }

    @Override
    protected void onDestroy() {
        IMManager.getInstance().removeMessageListener(messageListener);
        QBChatService.getInstance().removeSocketListener(socketStateListener);
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(netReceiver);
        mainHandler.removeCallbacksAndMessages(null);
        if (App.getInstance().getMainActivity() == this) {
            App.getInstance().setMainActivity(null);
        }
        if (mainActivity == this) {
            mainActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!isExit) {
            isExit = true;
            com.jalbenia.im.core.utils.Toaster.shortToast("再按一次退出程序");
            new Timer().schedule(new MainActivityExitResetTask(), 2000);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NEW_FRIENDS && data != null) {
            int num = data.getIntExtra("new_request_num", 0);
            QBFriendsRequest.FriendRequestDatasBean request =
                    (QBFriendsRequest.FriendRequestDatasBean) data.getSerializableExtra("new_request");
            opponentsFragment.newRequest(num, request);
            if (num > 0) {
                showNewFriend();
            } else {
                hideNewFriend();
            }
        } else if (requestCode == REQUEST_SELECT_PEOPLE && resultCode == RESULT_OK && data != null) {
            @SuppressWarnings("unchecked")
            ArrayList<QBUser> selected = (ArrayList<QBUser>) data.getSerializableExtra("qb_users");
            openChatWithUsers(selected);
        } else if (requestCode == REQUEST_CHAT) {
            refreshDialog();
        } else if (requestCode == REQUEST_INSTALL_PERMISSION) {
            if (checkAndroidOPermission()) {
                installApk();
            }
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.viewpager_main);
    }

    @Override
    public void onSessionCreated(boolean success) {
    }

    void hideProgress() {
        ProgressDialogFragment.hide(getSupportFragmentManager());
    }

    // ===================================== dialogs page ========================================

    public void refreshDialog() {
        if (dialogsFragment != null) {
            dialogsFragment.notifyDialogs();
        }
        changeUnreadCount(dialogDbManager.getUnreadMessageCount());
    }

    /** Shows the total number of unread messages on the messages tab (hidden at 0). */
    public void changeUnreadCount(int count) {
        View tabView = tabView(0);
        if (tabView == null) {
            return;
        }
        TextView badge = (TextView) tabView.findViewById(R.id.tab_unread);
        if (count <= 0) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setVisibility(View.VISIBLE);
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    private View tabView(int position) {
        if (tabLayout == null || tabLayout.getTabAt(position) == null) {
            return null;
        }
        return tabLayout.getTabAt(position).getCustomView();
    }

    /**
     * A dialog notice that concerns a dialog not stored locally: the dialog is fetched first, then
     * the notice is applied.
     */
    void updateDialog(String dialogId, String json) {
        try {
            JSONObject msgContent = new JSONObject(json);
            WeMeetingDialogManager.getInstance().getDialogById(dialogId,
                    new MainActivityLoadDialogCallback(this, dialogId, msgContent));
        } catch (JSONException e) {
            Log.e(TAG, "bad dialog notice: " + e.getMessage());
        }
    }

    /**
     * Applies a dialog notice (recall, member changes, rename, nickname, dissolve) to the local
     * store and shows its text as the dialog's last message.
     */
    void processNtfDialog(String sender, String dialogId, JSONObject msgContent) {
        JSONObject msgData = msgContent.optJSONObject("msgData");
        if (msgData == null) {
            return;
        }
        String operation = msgData.optString("operation");
        String body = msgData.optString("message");
        // A notice without text changes nothing, as on the chat screen.
        if (TextUtils.isEmpty(body)) {
            return;
        }
        MessageDbManager messageDbManager = MessageDbManager.getInstance(this);
        QBChatMessage notice = new QBChatMessage();
        notice.setId(msgData.optString("_id"));
        notice.setBody(body);
        notice.setSenderId(msgContent.optString("senderEasyrtcid"));
        notice.setDialogId(dialogId);
        notice.setDateSent(msgContent.optLong("serverTime"));
        String data = msgData.optString("data");
        switch (operation) {
            case "recallMessage":
                if (messageDbManager.isMessageUnRead(data)) {
                    dialogDbManager.minusUnreadCount(dialogId);
                }
                // An open chat of this dialog reads the recalled message first, so the row is
                // deleted a moment later.
                new Timer().schedule(new MainActivityDeleteMessageTask(messageDbManager, data), 1000);
                break;
            case "deleteDialog":
                dialogDbManager.deleteDialogById(dialogId);
                messageDbManager.deleteMessagesByDialogId(dialogId);
                refreshOnUi();
                return;
            case "pullUser": {
                List<String> removed = Arrays.asList(data.split(","));
                QBChatDialog dialog = dialogDbManager.getDialogById(dialogId);
                if (dialog == null) {
                    return;
                }
                StringifyArrayList<String> occupants = new StringifyArrayList<>(dialog.getOccupants());
                occupants.removeAll(removed);
                dialogDbManager.updateDialogOccupantsIds(dialogId, occupants.getItemsAsString());
                if (removed.contains(user.getId())) {
                    dialogDbManager.updateInvalidDialog(dialogId);
                    // Leaving the group oneself adds no notice.
                    if (removed.size() == 1 && user.getId().equals(msgData.optString("operatorUserId"))) {
                        refreshOnUi();
                        return;
                    }
                }
                break;
            }
            case "pushUser": {
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                String[] added = data.split(",");
                QBChatDialog dialog = dialogDbManager.getDialogById(dialogId);
                Set<String> all = new HashSet<>(Arrays.asList(added));
                if (dialog != null && dialog.getOccupants() != null) {
                    all.addAll(dialog.getOccupants());
                }
                dialogDbManager.updateDialogOccupantsIds(dialogId, new StringifyArrayList<>(all).getItemsAsString());
                if (messageDbManager.saveMessage(notice, chattingDialog)) {
                    new Thread(new MainActivityUserSyncTask(this, added, notice, dialogId)).start();
                }
                return;
            }
            case "updateDialogName":
                dialogDbManager.updateDialogName(dialogId, data);
                break;
            case "updateNickName":
                NickNameDbHelper.getInstance(this).insertNickName(dialogId, msgData.optString("operatorUserId"), data);
                break;
            default:
                break;
        }
        if (messageDbManager.saveMessage(notice, chattingDialog)) {
            dialogsFragment.updateDialogMessage(sender == null ? "" : sender, "Ntf:Dialog", notice, dialogId);
        }
    }

    private void refreshOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDialog();
            }
        });
    }

    /**
     * Stores the members of a newly fetched dialog that are not in the local user table, then
     * refreshes the list.
     */
    class SaveDialogUsersTask implements Runnable {
        private final QBChatDialog dialog;

        SaveDialogUsersTask(QBChatDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            if (dialog.getOccupants() != null) {
                for (String userId : dialog.getOccupants()) {
                    if (usersDbManager.getUserById(userId) == null) {
                        WMUser.getUserInfo(userId, new MainActivityUserSyncTaskCallback(MainActivity.this));
                    }
                }
            }
            refreshOnUi();
        }
    }

    /**
     * A system notification for a message that arrived while the app is in the background;
     * tapping it opens the dialog through the launcher.
     */
    public void showMessageNotification(QBChatMessage message) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "消息",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        String title = "新消息";
        QBChatDialog dialog = dialogDbManager.getDialogById(message.getDialogId());
        if (dialog != null && dialog.getType() != QBDialogType.PRIVATE && !TextUtils.isEmpty(dialog.getName())) {
            title = dialog.getName();
        } else {
            QBUser sender = usersDbManager.getUserById(message.getSenderId());
            if (sender != null && !TextUtils.isEmpty(sender.getFullName())) {
                title = sender.getFullName();
            }
        }
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("is_deep_link_flag", true);
        intent.putExtra("DialogID", message.getDialogId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, message.getDialogId() == null ? 0 : message.getDialogId().hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(message.getBody())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(message.getDialogId() == null ? 0 : message.getDialogId().hashCode(), builder.build());
    }

    /** The title-bar menu of the messages page: group chat, meeting, scan, add friend. */
    void showMessageMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view, Gravity.END);
        popupMenu.getMenu().add(0, 1, 0, "发起群聊");
        popupMenu.getMenu().add(0, 2, 1, "发起会议");
        popupMenu.getMenu().add(0, 3, 2, "扫一扫");
        popupMenu.getMenu().add(0, 4, 3, "添加朋友");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        SelectUsersActivity.startForResult(MainActivity.this, REQUEST_SELECT_PEOPLE, null);
                        return true;
                    case 2:
                        CreateMeetingActivity.start(MainActivity.this);
                        return true;
                    case 3:
                        CaptureActivity.start(MainActivity.this);
                        return true;
                    case 4:
                        AddFriendActivity.start(MainActivity.this, user.getId());
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    // ===================================== contacts page =======================================

    public void refreshFriends() {
        if (opponentsFragment != null) {
            opponentsFragment.buildUsersList();
        }
    }

    /** The red dot on the contacts tab for unseen friend requests. */
    void showNewFriend() {
        View tabView = tabView(1);
        if (tabView != null) {
            tabView.findViewById(R.id.tab_dot).setVisibility(View.VISIBLE);
        }
    }

    public void hideNewFriend() {
        View tabView = tabView(1);
        if (tabView != null) {
            tabView.findViewById(R.id.tab_dot).setVisibility(View.GONE);
        }
    }

    // ===================================== app update ==========================================

    /**
     * The update prompt. A forced update can be neither ignored nor closed.
     */
    void showUpdateNotice() {
        updateDialog = new UpdateNotificationDialog(this);
        updateDialog.setTitle("发现新版本 " + newVersionInfo.getNewVersion());
        updateDialog.setUpdateContent("新版本 " + newVersionInfo.getNewVersion() + " 已发布，是否现在更新？");
        updateDialog.setButtonText("立即更新");
        updateDialog.setButtonsVisible(true);
        updateDialog.setProgressBarVisible(false);
        updateDialog.setIgnoreVisible(!newVersionInfo.isConstraint());
        updateDialog.setCloseVisible(!newVersionInfo.isConstraint());
        updateDialog.setUpdateListener(new UpdateClickListener(this));
        updateDialog.setIgnoreListener(new IgnoreVersionListener(this));
        updateDialog.setCloseListener(new UpdateCancelListener(this));
        updateDialog.show();
    }

    void startDownLoad() {
        isDownLoading = true;
        updateDialog.setProgress(0);
        downloadManager.add(newVersionInfo.getApkFileUrl(), Consts.NEW_APK_PATH, fileName, new DownloadProgressListener(this));
    }

    /** True when the APK of the new version has been downloaded completely. */
    boolean checkIsDownLoad() {
        return filePath != null && new File(filePath).exists();
    }

    /**
     * Android 8+ asks the user to allow installs from this app; until allowed this opens the
     * setting and returns false (the install continues in onActivityResult).
     */
    boolean checkAndroidOPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
            return false;
        }
        return true;
    }

    void installApk() {
        File apk = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /** -1 without a network, 1 (ConnectivityManager.TYPE_WIFI) on wifi, else the mobile type. */
    int getConnectedType() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }
}
