/*
 * Runs the full-screen incoming-call screen for the current real-time call session, rings and
 * vibrates until the user accepts or rejects, and closes itself when the call ends or fails.
 * onCreate wakes the device, reads the session from WeMeetingRTCManager, resolves the chat dialog
 * from the local database or the server, and then builds the caller view and the opponent list.
 * Session callbacks from the manager then update the opponent list or end the screen. The
 * index-aligned lists opponents and opponentsIds are shared by initUI, the callbacks and
 * SaveDataTask, and all changes to them happen on the main thread. Accepting hands the call to
 * CallingService; rejecting asks the manager to reject it.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.dialog.listeners.SocketConnectionListener;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.ui.activity.CoreBaseActivity;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.QBRTCTypes;
import com.jalbenia.im.videochat.webrtc.RingtonePlayer;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.services.CallingService;
import com.jalbenia.im.wemeeting.ui.adapter.IncomeCallAdapter;
import com.bumptech.glide.Glide;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;
import internet.request.QBRequestGetBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class IncomeCallActivity extends CoreBaseActivity implements View.OnClickListener, SocketConnectionListener, QBRTCClientSessionCallbacks {

    static final String TAG = IncomeCallActivity.class.getSimpleName();

    /**
     * Minimum gap between two accepted taps on the accept or reject buttons, 2000 ms.
     */
    private static final long CLICK_DELAY = TimeUnit.SECONDS.toMillis(2);

    QBRTCTypes.QBConferenceType conferenceType;

    IncomeCallAdapter opponentsAdapter;

    /**
     * Set in onCreate, either from the local dialog table or from the first dialog the server
     * returns. initUI and SaveDataTask both dereference it, so neither may run before it is set.
     */
    QBChatDialog qbChatDialog;
    private RecyclerView listOpponents;

    private TextView callTypeGroupTextView;

    private TextView callTypePrivateTextView;

    /**
     * Indifier depends between group and private call.
     */
    private boolean isInGroup;

    /**
     * Indicator depends between video and audio call
     */
    private boolean isVideoCall;

    /**
     * Captured once in initFields and never refreshed, so every callback compares incoming
     * sessions against this snapshot.
     */
    private QBRTCSession currentSession;

    private Vibrator vibrator;

    private RingtonePlayer ringtonePlayer;
    private QBUser currentUser;

    private View layoutOpponents;
    private View layoutAccept;
    private View layoutReject;
    /**
     * Holds the bright wake lock that keepScreenOn(true) creates. It is null whenever no lock is
     * held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Kept index-aligned with opponents: entry i is the id of opponents.get(i). The callbacks
     * remove entries by a single index from both lists, so any code that adds to one list must add
     * to the other in the same order.
     */
    private List<String> opponentsIds = new ArrayList<>();

    private QbUsersDbManager qbUserDbManager;//数据库管理
    private List<QBUser> opponents = new ArrayList<>();
    /**
     * Starts at 0, so the first tap is accepted once uptime is past CLICK_DELAY.
     */
    private long lastClickTime = 0;

    public static void start(Context context) {
        Intent intent = new Intent(context, IncomeCallActivity.class);
        // NEW_TASK lets a non-activity context, such as a service, start this screen.
        // REORDER_TO_FRONT brings an already running instance forward instead of stacking a second
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the call screen appear over the lock screen and switch the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        wakeUpAndUnlock(this);
        // This bright wake lock stays held until onStop releases it, or until the no-session exit
        // below does.
        keepScreenOn(this,true);
        setContentView(R.layout.fragment_income_call);
        // Asks for camera and microphone up front with request code 1000. Nothing here waits for
        // the answer before continuing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1000);
        }
        // Created on the main thread in onCreate, so SaveDataTask can post its list refill back to
        // the UI thread through it.
        handler = new Handler();
        initFields();
        initQBRTCClient();

        // Without a current session there is nothing to answer, so the screen releases its wake
        // lock and the manager's session and then closes before any UI is built.
        if (currentSession == null) {
            keepScreenOn(this,false);
            releaseCurrentSession();
            finish();
            return;
        }
        if (currentSession != null) {
            // A local hit builds the UI at once; a miss fetches the dialog by id from the server
            // and builds the UI in the callback.
            qbChatDialog = QbDialogDbManager.getInstance(getApplicationContext()).getDialogById(currentSession.getDialogID());
            if (qbChatDialog == null) {
                QBRequestGetBuilder pagedRequestBuilder = new QBRequestGetBuilder();
                pagedRequestBuilder.setLimit(15);

                WeMeetingDialogManager.getInstance().getDialogById(currentSession.getDialogID(), new QBEntityCallback<ArrayList<QBChatDialog>>() {
                    @Override
                    public void onSuccess(ArrayList<QBChatDialog> dialog, Bundle bundle) {
                        // Only the first returned dialog is used.
                        qbChatDialog = dialog.get(0);
                        // Persists the dialog and its occupants off the main thread. It runs
                        // alongside initUI below and later refills opponents/opponentsIds.
                        SaveDataTask task1 = new SaveDataTask();
                        new Thread(task1).start();
                        IMManager.getCurrentUser().removeHideDialog(qbChatDialog.getDialogId());
                        // initUI must run first. It finds the call-type text views that
                        // setDisplayedTypeCall writes to and the accept and reject layouts that
                        // initButtonsListener wires.
                        initUI();
                        setDisplayedTypeCall(conferenceType);
                        initButtonsListener();
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        // Error code 10004 logs the user out. Any other error closes the screen.
                        if (e.getErrorCode() == 10004) {
                            UserManager.logout(App.context, TAG);
                        } else {
                            stopCallNotification();
                            releaseCurrentSession();
                            finish();
                        }
                    }
                });
            } else {
                initUI();
                setDisplayedTypeCall(conferenceType);
                initButtonsListener();
            }
        }
        // Created at the end of onCreate, which the lifecycle runs before onStart calls
        // startCallNotification.
        ringtonePlayer = new RingtonePlayer(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so ringing resumes when the screen comes back after onStop silenced
        // it.
        startCallNotification();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the manager's session callbacks after initQBRTCClient handed
        // it to the manager.
        WeMeetingRTCManager.getInstance().removeSessionCallbacksListener(this);
    }

    private void initFields() {
        // A null session leaves conferenceType unset; onCreate then takes the early exit.
        currentSession = WeMeetingRTCManager.getInstance().getCurrentSession();
        qbUserDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        currentUser = IMManager.getCurrentUser();
        if (currentSession != null) {
            conferenceType = currentSession.getConferenceType();
            Log.d(TAG, conferenceType.toString() + "From onCreateView()");
        }
    }

    private void initQBRTCClient() {
        final WeMeetingRTCManager weMeetingRTCManager = WeMeetingRTCManager.getInstance();
        // Passes this activity to the manager, which is how the QBRTCClientSessionCallbacks
        // methods below get called.
        weMeetingRTCManager.initQBRTCClient(this);
    }

    final void initButtonsListener() {
        // Depends on initUI having assigned both layouts. Called earlier, it would dereference
        // null views.
        layoutReject.setOnClickListener(this);
        layoutAccept.setOnClickListener(this);
    }

    final void initUI() {
        // Builds opponents from the session's opponent ids, keeping only users found in the local
        // user table. It also resolves the caller and sets up the header views.
        opponents.clear();

        List<QBUser> opponentsOrdered = new ArrayList<>();
        List<String> ids = currentSession.getAllOpponents();
        for (int i = 0; i < ids.size(); i++) {
            QBUser user = qbUserDbManager.getUserById(ids.get(i));
            if (user != null) {
                opponentsOrdered.add(user);
            }
        }
        // Passing the list through a HashSet drops duplicates, as judged by QBUser equals and
        // hashCode, and it loses the session's ordering.
        HashSet<QBUser> listHs = new HashSet<QBUser>(opponentsOrdered);
        opponents = new ArrayList<QBUser>(listHs);

        opponentsAdapter = new IncomeCallAdapter(this, qbChatDialog,true, opponents);
        // opponentsIds is filled by walking the final opponents list, which keeps the two lists
        // index-aligned. Only the caller is marked as not waiting; every other opponent shows as
        // waiting.
        opponentsIds = new ArrayList<>();
        for (QBUser user : opponents) {
            opponentsIds.add(user.getId());
            if (user.getId().equals(currentSession.getCallerID())) {
                user.setWaiting(false);
            } else {
                user.setWaiting(true);
            }
        }
        opponentsAdapter.notifyDataSetChanged();
        // If the caller is missing from the user table, the dialog's occupant list is searched by
        // id as a fallback.
        QBUser caller = QbUsersDbManager.getInstance(getApplicationContext()).getUserById(currentSession.getCallerID());
        if (caller == null && qbChatDialog.getOccupantUsers() != null) {
            for (QBUser occupant : qbChatDialog.getOccupantUsers()) {
                if (occupant.getId().equals(currentSession.getCallerID())) {
                    caller = occupant;
                }
            }
        }
        callTypeGroupTextView = (TextView) _findViewById(R.id.call_type_group);
        callTypePrivateTextView = (TextView) _findViewById(R.id.call_type_private);

        ImageView imageView = (ImageView) _findViewById(R.id.image_caller_avatar);
        TextView tvNameIcon = (TextView) _findViewById(R.id.default_avatar);
        String name = QbDialogUtils.getUserName(qbChatDialog, caller);
        // Without an avatar the circle shows the last two characters of the display name, for
        // example "Alexander" becomes "er". Its color comes from UiUtils.getCircleColor, given the
        // hashCode of that shortened name.
        if (TextUtils.isEmpty(caller.getAvatar()) && !TextUtils.isEmpty(name)) {
            if (name.length() > 2) {
                name = name.substring(name.length() - 2, name.length());
            }
            int colorBackIcon = UiUtils.getCircleColor(name.hashCode());
            ((GradientDrawable) tvNameIcon.getBackground()).setColor(colorBackIcon);
            tvNameIcon.setText(name);
            imageView.setVisibility(View.GONE);
            tvNameIcon.setVisibility(View.VISIBLE);
        } else {
            Glide.with(this)
                    .load(caller.getSmallAvatar())
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);
            tvNameIcon.setVisibility(View.GONE);
        }
        TextView callerName = (TextView) _findViewById(R.id.text_caller_name);

        // The accept and reject layouts are only looked up here, which is why initButtonsListener
        // has to come after initUI.
        layoutReject = _findViewById(R.id.layout_reject_call);
        layoutAccept = _findViewById(R.id.layout_accept_call);
        layoutOpponents = _findViewById(R.id.layout_opponents);


        // Group dialogs show the horizontal opponent list and the group call label. Any other
        // dialog type takes the private branch, which hides the list.
        if (qbChatDialog.getType().equals(QBDialogType.GROUP)) {//群聊
            //群语音
            isInGroup = true;
            callerName.setText(QbDialogUtils.getUserName(qbChatDialog, caller));
            layoutOpponents.setVisibility(View.VISIBLE);
            callTypePrivateTextView.setVisibility(View.INVISIBLE);
            callTypeGroupTextView.setVisibility(View.VISIBLE);
            listOpponents = (RecyclerView) _findViewById(R.id.list_opponents);
            LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            listOpponents.setHasFixedSize(true);
            // Pads every opponent cell by the 12dp dimension on all four sides.
            listOpponents.addItemDecoration(new DividerItemDecoration(this, R.dimen.dimen_12dp));
            listOpponents.setLayoutManager(horizontalLayoutManagaer);
            listOpponents.setAdapter(opponentsAdapter);

        } else {//单聊
            //单人语音
            isInGroup = false;
            callerName.setText(QbDialogUtils.getUserName(null, caller));
            layoutOpponents.setVisibility(View.GONE);
            callTypePrivateTextView.setVisibility(View.VISIBLE);
            callTypeGroupTextView.setVisibility(View.INVISIBLE);
        }
    }

    private class DividerItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        /**
         * Converts the dimension resource to whole pixels once, at construction.
         */
        public DividerItemDecoration(@NonNull Context context, @DimenRes int resId) {
            this.space = context.getResources().getDimensionPixelSize(resId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every side gets the same inset, so two neighbouring items end up separated by twice
            // the space.
            outRect.set(space, space, space, space);
        }
    }

    public void startCallNotification() {
        Log.d(TAG, "startCallNotification()");
        ringtonePlayer.play(false);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Pattern timings in milliseconds: wait 0, vibrate 1000, pause 1000. Repeat index 1 loops
        // the vibrate and pause steps until cancel() is called.
        long[] vibrations = {0, 1000, 1000};
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(vibrations, 1);
        }
    }

    private void stopCallNotification() {
        Log.d(TAG, "stopCallNotification()");
        // The null checks let this run before the player or vibrator exist, such as from onError,
        // or when the callbacks end the screen early.
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    final void setDisplayedTypeCall(QBRTCTypes.QBConferenceType conferenceType) {
        // Only the two video conference types count as video. Every other value, null included, is
        // shown and later passed on as an audio call.
        isVideoCall = conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_MCU_VIDEO || conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_P2P_VIDEO;
        callTypeGroupTextView.setText(isVideoCall ? R.string.text_incoming_video_call_group : R.string.text_incoming_audio_call_group);
        callTypePrivateTextView.setText(isVideoCall ? R.string.text_incoming_video_call_private : R.string.text_incoming_audio_call_private);
    }

    @Override
    public void onStop() {
        // Leaving the screen silences ringing and drops the bright wake lock. The call itself
        // stays alive.
        stopCallNotification();
        keepScreenOn(this,false);
        super.onStop();
        Log.d(TAG, "onStop() from IncomeCallFragment");
    }

    @Override
    public void onClick(View view) {
        long clickTime = SystemClock.uptimeMillis();
        // Both buttons share a single timer. With a tap accepted at 5000 ms, a tap at 6500 ms is
        // ignored (gap 1500) and a tap at 7100 ms is accepted (gap 2100).
        if (clickTime - lastClickTime < CLICK_DELAY) {
            return;
        } else {
            lastClickTime = SystemClock.uptimeMillis();
        }
        switch (view.getId()) {
            case R.id.layout_reject_call:
                reject();
                break;
            case R.id.layout_accept_call:
                // Permissions are requested again if missing, but accept() runs straight after
                // without waiting for the user's answer.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1000);
                }
                accept();
                break;
        }
    }

    //获取当前通话session
    private QBRTCSession getCurrentSession() {
        return currentSession;
    }

    private void accept() {
        stopCallNotification();

        QBRTCSession session = getCurrentSession();
        if (session != null) {
            // Hands the call to CallingService along with the video and group flags that
            // setDisplayedTypeCall and initUI worked out. If there is no session the screen stays
            // open.
            CallingService.start(IncomeCallActivity.this, true, isVideoCall, null, isInGroup);
            finish();
        } else {
            Log.d(TAG, "SKIP addConversationFragment method");
        }
        Log.d(TAG, "Call is started");

    }

    private void reject() {
        stopCallNotification();

        // The screen always closes, but the manager is only asked to reject when a session exists.
        if (getCurrentSession() != null) {
            WeMeetingRTCManager.getInstance().rejectCall();
        }
        finish();
        Log.d(TAG, "Call is rejected");
    }

    //释放当前session
    private void releaseCurrentSession() {
        Log.d(TAG, "Release current session");
        // Passes this activity and null for the other three arguments.
        WeMeetingRTCManager.getInstance().releaseCurrentSession(null, null, this, null);
    }

    @Override
    public void onConnectSuccess() {

    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onConnectFailure() {
        // A socket connection failure shows a short toast, stops ringing and closes the call
        // screen.
        Toaster.shortToast("您的网络不稳定，通话已断开");
        stopCallNotification();
        releaseCurrentSession();
        finish();
    }

    @Override
    public void singleSignOn() {

    }

    @Override
    public void onAuthSuccess() {

    }

    @Override
    public void onReceiveNewSessionInfo(QBRTCSession session, String confType) {

    }

    @Override
    public void onCallAcceptByUser(QBRTCSession qbrtcSession, String userId, Map<String, String> userInfo) {

    }

    @Override
    public void onReceiveBusyFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
        Log.e(TAG, "Audio Busy = " + userId);
        // Events for any session other than the one this screen was opened for are ignored.
        if (!session.getSessionID().equals(currentSession.getSessionID())) {
            return;
        }
        // Empty ids and the id "kurento" are not treated as participants.
        if (TextUtils.isEmpty(userId) || userId.equals("kurento")) {
            return;
        }
        // Busy reports from users not in the list are ignored before the size rule is applied.
        if (!opponentsIds.contains(userId)) {
            return;
        }
        Log.e(TAG, "Audio Busy opponentsIds = " + opponentsIds.toString());
        // With more than two ids left, only that user is dropped. For example, three ids shrink to
        // two after one busy report. A later busy report finds two ids and ends the call.
        if (opponentsIds.size() > 2) {
            int position = opponentsIds.indexOf(userId);
            if (position == -1) {
                return;
            }
            Log.e(TAG, "Audio Busy position = " + position);
            // The same index is removed from both aligned lists, and the id is also removed from
            // the lists the session returns.
            opponentsIds.remove(position);
            opponents.remove(position);
            Log.e(TAG, "Audio Busy opponents = " + opponents.toString());
            currentSession.getOpponents().remove(userId);
            currentSession.getAllOpponents().remove(userId);
            opponentsAdapter.notifyDataSetChanged();
        } else {
            // Two or fewer participants left means the call cannot continue, so the screen stops
            // ringing, releases the session and closes.
            stopCallNotification();
            releaseCurrentSession();
            finish();
        }
    }

    @Override
    public void onReceiveJoin(QBRTCSession session, String initName, Map<String, String> userInfo) {

    }

    @Override
    public void onReceiveOutTimeFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
        Log.e(TAG, "Audio OutTime = " + userId);

        if (!session.getSessionID().equals(currentSession.getSessionID())) {
            return;
        }
        if (TextUtils.isEmpty(userId) || userId.equals("kurento")) {
            return;
        }
        // A timeout reported for the current user ends the call whatever the participant count.
        if (userId.equals(currentUser.getId())) {
            stopCallNotification();
            releaseCurrentSession();
            finish();
            return;
        }
        Log.e(TAG, "Audio OutTime opponentsIds = " + opponentsIds.toString());
        if (opponentsIds.size() > 2) {
            int position = opponentsIds.indexOf(userId);
            if (position == -1) {
                return;
            }
            Log.e(TAG, "Audio OutTime position = " + position);
            opponentsIds.remove(position);
            opponents.remove(position);
            Log.e(TAG, "Audio OutTime opponents = " + opponents.toString());
            currentSession.getOpponents().remove(userId);
            currentSession.getAllOpponents().remove(userId);
            opponentsAdapter.notifyDataSetChanged();
        } else {
            stopCallNotification();
            releaseCurrentSession();
            finish();
        }
    }

    @Override
    public void onStartCountFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {

    }

    @Override
    public void onCallRejectByUser(QBRTCSession qbrtcSession, String userId, Map<String, String> userInfo) {
        Log.e(TAG, "Audio callReject = " + userId);

        if (!qbrtcSession.getSessionID().equals(currentSession.getSessionID())) {
            return;
        }
        if (TextUtils.isEmpty(userId) || userId.equals("kurento")) {
            return;
        }
        Log.e(TAG, "Audio callReject opponentsIds = " + opponentsIds.toString());
        // Unlike the busy handler, this one has no membership check first. With two or fewer ids,
        // any non-empty user id other than "kurento" ends the call.
        if (opponentsIds.size() > 2) {
            int position = opponentsIds.indexOf(userId);
            if (position == -1) {
                return;
            }
            Log.e(TAG, "Audio callReject position = " + position);
            opponentsIds.remove(position);
            opponents.remove(position);
            Log.e(TAG, "Audio callReject opponents = " + opponents.toString());
            currentSession.getOpponents().remove(userId);
            currentSession.getAllOpponents().remove(userId);
            opponentsAdapter.notifyDataSetChanged();
        } else {
            stopCallNotification();
            releaseCurrentSession();
            finish();
        }
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
        Log.e(TAG, "Audio HangUp = " + userId);

        if (!session.getSessionID().equals(currentSession.getSessionID())) {
            return;
        }
        if (TextUtils.isEmpty(userId) || userId.equals("kurento")) {
            return;
        }
        Log.e(TAG, "Audio HangUp opponentsIds = " + opponentsIds.toString());
        // A session whose isEnd string is "true" closes the screen at once, whoever hung up.
        if (session.getIsEnd() != null && session.getIsEnd().equals("true")) {
            stopCallNotification();
            releaseCurrentSession();
            finish();
            return;
        }

        if (opponentsIds.size() > 2) {
            int position = opponentsIds.indexOf(userId);
            if (position == -1) {
                return;
            }
            Log.e(TAG, "Audio HangUp position = " + position);
            opponentsIds.remove(position);
            opponents.remove(position);
            Log.e(TAG, "Audio HangUp opponents = " + opponents.toString());
            currentSession.getOpponents().remove(userId);
            currentSession.getAllOpponents().remove(userId);
            opponentsAdapter.notifyDataSetChanged();
        } else {
            stopCallNotification();
            releaseCurrentSession();
            finish();
        }
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {

    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, String userId) {

    }

    @Override
    public void onReceiveInformFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
        //是否是有人邀请的
        Log.e(TAG, "Audio InviteInform userId = " + userId);
        Log.e(TAG, "Audio InviteInform session = " + session);
        // Invited ids already in the list are skipped, and the rest are looked up in the local
        // user table. This handler does not compare session ids.
        if (session.getNewOpponents().size() != 0) {
            ArrayList<String> newOpponents = new ArrayList<>();
            for (String id : session.getNewOpponents()) {
                if (!opponentsIds.contains(id)) {
                    newOpponents.add(id);
                }
            }

            List<QBUser> users = qbUserDbManager.getUsersByIds(newOpponents);

            opponents.addAll(users);
            for (QBUser user : users) {
                // Ids are appended from the returned users, not from newOpponents, so ids without
                // a stored user never enter either list and alignment holds.
                opponentsIds.add(user.getId());
            }
            opponentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {

    }

    @Override
    public void onSessionClosed(final QBRTCSession session) {

    }

    @Override
    public void onUserNoActions(QBRTCSession session, String userId) {
        // Closes unconditionally, without the session or user checks that the other callbacks
        // apply.
        Log.e(TAG, "Audio NoActions userId = " + userId);
        stopCallNotification();
        releaseCurrentSession();
        finish();
    }

    Handler handler = null;
    /**
     * Refreshes the adapter only; it does not touch the lists. Guarded because the adapter is only
     * created by initUI.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            //更新界面

            if (opponentsAdapter != null) {
                opponentsAdapter.notifyDataSetChanged();
            }
        }

    };

    //保存数据到数据库
    class SaveDataTask implements Runnable {
        @Override
        public void run() {

            // Runs on a background thread after the server fetch. It stores the dialog, then for
            // each occupant stores the user and a nickname row keyed by dialog id.
            QbDialogDbManager.getInstance(IncomeCallActivity.this).saveDialog(qbChatDialog);
            for (QBUser occupantUser : qbChatDialog.getOccupantUsers()) {
                QbUsersDbManager.getInstance(IncomeCallActivity.this).saveUser(occupantUser);
                //昵称表保存昵称
                NickNameDbHelper.getInstance(IncomeCallActivity.this).insertNickName(qbChatDialog.getDialogId(), occupantUser.getId(), occupantUser.getNickName());
            }
            // The opponent list is rebuilt from the user table now that the occupants are stored,
            // so users initUI could not find may now appear.
            List<String> ids = currentSession.getAllOpponents();
            List<QBUser> opponentsOrdered = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                QBUser user = qbUserDbManager.getUserById(ids.get(i));
                if (user != null) {
                    opponentsOrdered.add(user);
                }
            }
            Log.e("initOpponentsList===2", currentSession.getAllOpponents().toString());
            final HashSet<QBUser> listHs = new HashSet<QBUser>(opponentsOrdered);
            // The lists the adapter shows are refilled on the main thread, where initUI built them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clears and refills both lists together on the main thread, in matching
                    // order. The caller again is the only entry marked as not waiting.
                    opponents.clear();
                    opponents.addAll(listHs);
                    opponentsIds.clear();
                    for (QBUser user : opponents) {
                        opponentsIds.add(user.getId());
                        user.setWaiting(!user.getId().equals(currentSession.getCallerID()));
                    }
                    runnableUi.run();
                }
            });
        }
    }


    /**
     * @param context 强制唤醒手机屏幕
     */
    public static void wakeUpAndUnlock(Context context) {
        Log.e(TAG,"来电唤醒屏幕");
        //获取电源管理器对象
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A dim wake lock with ACQUIRE_CAUSES_WAKEUP switches the screen on when acquired.
        // Releasing it right away leaves keeping the screen lit to the window flags and the bright
        // lock from keepScreenOn.
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        //点亮屏幕
        wl.acquire();
        //释放
        wl.release();
    }

    private void keepScreenOn(Context context, boolean isOn) {
        if (isOn) {
            PowerManager powerManager = (PowerManager) context.getSystemService(context.POWER_SERVICE);
            // Each true call creates and acquires a new lock and stores it in the wakeLock field.
            // A false call releases the stored lock and clears the field, and does nothing when
            // none is held.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "==KeepScreenOn==");
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu presses are consumed, so the screen can only be left through the buttons
        // or a session event.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        if (keyCode == KeyEvent.KEYCODE_HOME) return true;
        if (keyCode == KeyEvent.KEYCODE_MENU) return true;
        return super.onKeyDown(keyCode, event);
    }

}
