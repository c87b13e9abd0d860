/*
 * Drives the screen for a multi-party audio meeting, built on the current session held by
 * WebRtcSessionManager. onCreate binds CallingService, and once it connects the activity registers
 * itself for session-user and call-state callbacks. Those callbacks add or remove participants in
 * three index-aligned lists (opponents, allOpponents, opponentIDs), which the grid adapter and the
 * meeting message list render. Users invited from the pick screens, announced by broadcast or
 * announced by the session all go through the same lookup: a stored user id, else a "phone:" id
 * resolved by phone or turned into a placeholder user. Hiding the screen asks the service to show
 * its call window and hands it each participant's waiting flag and the messages, in the shape that
 * start(context, state, messages) reads back.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.listeners.SignalSendListener;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.ui.activity.CoreBaseActivity;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.videochat.webrtc.AppRTCAudioManager;
import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.videochat.webrtc.WebRtcSessionManager;
import com.jalbenia.im.videochat.webrtc.callbacks.CurrentCallStateCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCSessionUserCallback;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.dialog.activity.SelectDialogMemberActivity;
import com.jalbenia.im.wemeeting.dialog.activity.SelectInviteToMeetingActivity;
import com.jalbenia.im.wemeeting.services.CallingService;
import com.jalbenia.im.wemeeting.ui.activity.PermissionsActivity;
import com.jalbenia.im.wemeeting.ui.adapter.AudioOpponentsAdapter;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.adapter.MeetingMessageAdapter;
import com.jalbenia.im.wemeeting.ui_demo.adapter.OuttimeOpponentsAdapter;
import com.jalbenia.im.wemeeting.utils.Consts;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Implements both callback interfaces so that CallingService can deliver participant and
 * call-state events straight to this activity after onServiceConnected registers it.
 */
public class AudioMeetingActivity extends CoreBaseActivity implements CurrentCallStateCallback,QBRTCSessionUserCallback{
    final static String TAG = AudioMeetingActivity.class.getSimpleName();
    /**
     * Intent extra keys written by the three-argument start and read back in initFields to restore
     * waiting flags and meeting messages.
     */
    private static final String CONNECT_STATE = "connect_state";
    private static final String CONNECT_MESSAGE = "connect_message";
    /**
     * Request code for the invite pickers; onActivityResult uses it to tell their results apart
     * from the overlay-permission result under REQUEST_CODE_CHECK_PERMISSION.
     */
    private static final int REQUEST_CODE_SELECT_PEOPLE = 1101;
    View layoutHangup;
    private View layoutSpeaker;
    private ToggleButton buttonSpeaker;
    private View layoutMic;
    private ToggleButton buttonMic;
    private ImageView buttonHide;
    AppRTCAudioManager audioManager;
    /**
     * Set by the wired-headset listener; while true, actionButtonsEnabled leaves the speaker
     * layout's enabled state alone.
     */
    boolean headsetPlugged;
    /**
     * True when the last device the audio manager reported was the earpiece, false after the
     * speaker phone; on headset unplug it decides which of the two to route back to.
     */
    boolean previousDeviceEarPiece;
    private Chronometer timerChronometer;
    CallingService mService;
    /**
     * Stays null unless set from outside; while it is null, the headset listener only records
     * headsetPlugged and does no rerouting.
     */
    OnChangeDynamicToggle onChangeDynamicCallback;
    QBRTCSession currentSession;
    Activity mActivity;
    private QBUser currentUser;
    private QBUser caller;
    private QbDialogDbManager qbDialogDbManager;
    QbUsersDbManager qbUserDbManager;
    /**
     * opponents, opponentIDs and allOpponents hold the same participants in the same order; the
     * removal handlers look a user up once in opponentIDs and remove that index from all three
     * lists, so any append must touch all three together.
     */
    ArrayList<QBUser> opponents;
    /**
     * Holds "phone:"+phone for users flagged as IMS and the plain user id otherwise, matching the
     * ids the session callbacks pass in.
     */
    ArrayList<String> opponentIDs;
    List<QBUser> allOpponents;
    QBChatDialog qbChatDialog;
    AudioOpponentsAdapter opponentsAdapter;
    private RecyclerView listOpponents;
    private WebRtcSessionManager sessionManager;
    private ListView listMeetingMessage;
    private MeetingMessageAdapter meetingMessageAdapter;
    /**
     * Maps user id to waiting flag; it is replaced by the CONNECT_STATE extra on restore and
     * rebuilt from allOpponents just before the service takes over the call.
     */
    private HashMap<String,Boolean> connectState = new HashMap<>();
    CommonDialog outTimeDialog;
    private OuttimeOpponentsAdapter outTimeAdapter;
    /**
     * Users shown in the timeout dialog; entries are only appended, so a user reported twice
     * appears twice.
     */
    List<QBUser> outTimeUsers = new ArrayList<>();
    /**
     * Backing list for meetingMessageAdapter, pre-filled from the CONNECT_MESSAGE extra before the
     * adapter is built in initViews.
     */
    private ArrayList<String> meetingMessages = new ArrayList<>();
    private PermissionsChecker checker;
    private static final int REQUEST_CODE_CHECK_PERMISSION = 1001;
    /**
     * Tracks whether mConnection is still bound, so that every unbind path (finish, hide, hang-up,
     * destroy) runs at most once.
     */
    private boolean isBind = false;

    /**
     * Opens or re-fronts the meeting screen with no saved state, so every participant keeps the
     * waiting flag set in initFields.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AudioMeetingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
    /**
     * Variant used to come back from the floating window: the map's values become each
     * participant's waiting flag and the messages refill the meeting list.
     */
    public static void start(Context context, HashMap<String, Boolean> connectState, ArrayList<String> connectMessages) {
        Intent intent = new Intent(context, AudioMeetingActivity.class);
        intent.putExtra(CONNECT_STATE, connectState);
        intent.putStringArrayListExtra(CONNECT_MESSAGE, connectMessages);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Binds the service first, then exits early when there is no current session; otherwise
     * initFields must run before initViews because it builds opponentsAdapter, and
     * initAudioManager before initButtonsListener because switchAudio reads audioManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Accept == onCreate");
        mActivity = this;
        Intent intent = new Intent(this, CallingService.class);
        // BIND_AUTO_CREATE creates CallingService if needed; the result is kept so the early-exit
        // path and the other teardown paths only unbind a connection that exists.
        isBind = bindService(intent, mConnection, BIND_AUTO_CREATE);
        setContentView(R.layout.activity_audio_meeting);
        sessionManager = WebRtcSessionManager.getInstance(this);
        currentSession = sessionManager.getCurrentSession();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalbenia.action.InviteUser");
        // Listens only for the invite action; mReceiver adds the invited users to the grid and is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        // Signal-send failures may arrive off the main thread, so the warning dialog is posted
        // with runOnUiThread, and only while the activity is not finishing.
        WeMeetingRTCManager.getInstance().setSignalSendListener(new SignalSendListener() {
            @Override
            public void onSendFailure() {
                if (mActivity != null && !mActivity.isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWarningDialog();
                        }
                    });
                }
            }
        });
        // With no session there is nothing to show: the activity unbinds, stops the service if it
        // is already connected, and finishes before any view or audio setup.
        if (currentSession == null) {
            Log.d(TAG, "currentSession = null onCreate");
            if (isBind) {
                unbindService(mConnection);
                isBind = false;
            }
            // the service is bound asynchronously, so it may not be connected yet
            if (mService != null) {
                mService.stopSelf();
            }
            finish();
            return;
        }
        // The permission check runs last, after the views exist, so PermissionsActivity opens on
        // top of a built screen when Consts.CALLPERMISSIONS are missing.
        initFields();
        initAudioManager();
        initViews();
        initButtonsListener();
        checker = new PermissionsChecker(this.getApplicationContext());
        checkPermission();

    }

    /**
     * Receives what==1 from onServiceConnected and starts the chronometer at that point, because
     * startTime lives in the service and mService is only set once the connection callback has
     * run.
     */
    Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                startTimer();
            }
        }
    };

    /**
     * Handles the invite broadcast, whose "result" extra is a JSON array of user ids, and appends
     * only users not already in the meeting; it changes the grid only and sends no invite itself.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.jalbenia.action.InviteUser":
                    String data = intent.getStringExtra("result");
                    TypeToken<List<String>> token = new TypeToken<List<String>>() {
                    };
                    // Example: with opponentIDs ["u1"], a payload ["u1","phone:123","phone:123"]
                    // adds one entry, because "u1" is already present and the second "phone:123"
                    // is caught by newUserIds.
                    List<String> userIds = new Gson().fromJson(data, token.getType());
                    ArrayList<QBUser> newUsers = new ArrayList<>();
                    ArrayList<String> newUserIds = new ArrayList<>();
                 for (String id : userIds) {
                        // The check covers both the current meeting and ids accepted earlier in
                        // this same batch.
                        if (opponentIDs.contains(id) || newUserIds.contains(id)) continue;
                        if (qbUserDbManager.getUserById(id) != null) {
                            newUsers.add(qbUserDbManager.getUserById(id));
                            newUserIds.add(id);
                        } else if (id.startsWith("phone:")) {
                            String phone = id.replace("phone:", "");
                            if (qbUserDbManager.getUserByPhone(phone) != null) {
                                QBUser user = qbUserDbManager.getUserByPhone(phone);
                                user.setIms(true);
                                newUsers.add(user);
                            } else {
                                QBUser user = new QBUser();
                                user.setIms(true);
                                user.setPhone(phone);
                                user.setId(id);
                                newUsers.add(user);
                            }
                            newUserIds.add(id);
                        }
                    }
                    // All three lists get the same entries in the same order, which keeps the
                    // index alignment the removal handlers depend on.
                    opponents.addAll(newUsers);
                    allOpponents.addAll(newUsers);
                    opponentIDs.addAll(newUserIds);
                    opponentsAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };


    /**
     * Called once the bind completes; it registers this activity for both callback kinds, which
     * onDestroy removes again.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            CallingService.MyBinder binder = (CallingService.MyBinder) service;
            mService = binder.getService();
            mService.addRTCSessionUserCallback(AudioMeetingActivity.this);
            mService.addCurrentCallStateCallback(AudioMeetingActivity.this);
            // removeWindow is called because the activity is in front again;
            // checkDrawOverlayPermission calls showCallWindow on the way out.
            mService.removeWindow();
            // Posting what==1 through serviceHandler lets startTimer read mService.startTime now
            // that mService is set.
            Message msg = serviceHandler.obtainMessage();
            msg.what = 1;
            serviceHandler.sendMessage(msg);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Releases the audio routing, detaches both service callbacks, the receiver and the
     * signal-send listener, then unbinds only if no other path has already done so.
     */
    @Override
    protected void onDestroy() {
        if (audioManager != null) audioManager.close();
        if (mService != null) {
            mService.removeRTCSessionUserCallback(this);
            mService.removeCurrentCallStateCallback(this);
        }
        if (mReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        WeMeetingRTCManager.getInstance().setSignalSendListener(null);
        // The isBind guard matters because unbinding a connection that is no longer bound throws
        // IllegalArgumentException.
        if (isBind) {
            unbindService(mConnection);
            isBind = false;
        }
        super.onDestroy();
    }

    /**
     * Built as a dialog with a positive button only, and it cannot be cancelled by back or outside
     * touch, so the only way out is hangUpCurrentSession.
     */
    final void showWarningDialog() {
        CommonDialog commonDialog = new CommonDialog(this, R.layout.change_userinfo_dialog);
        commonDialog.setTitle("您已被移出群聊，不能发起语音会议");
        commonDialog.hideNegativeBtn();
        commonDialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hangUpCurrentSession();
            }
        });
        commonDialog.setCancelable(false);
        commonDialog.setCanceledOnTouchOutside(false);
        commonDialog.show();
    }

    /**
     * Loads the caller, the chat dialog and the participant lists for the current session,
     * restores saved state, and builds the grid adapter over allOpponents.
     */
    private void initFields() {
        currentUser = IMManager.getCurrentUser();
        qbUserDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        sessionManager = WebRtcSessionManager.getInstance(this);
        currentSession = sessionManager.getCurrentSession();
        // getUserById may return null for a caller that is not stored; the id comparison in the
        // loop below and the avatar and name in initViews read from caller.
        caller = qbUserDbManager.getUserById(currentSession.getCallerID());
        qbChatDialog = QbDialogDbManager.getInstance(getApplicationContext()).getDialogById(currentSession.getDialogID());
        
        initOpponentsList();
        // A synchronized wrapper over a copy of opponents; both lists then refer to the same
        // QBUser objects, so setWaiting on one entry shows in either list.
        allOpponents = Collections.synchronizedList(new ArrayList<QBUser>(opponents.size()));
        allOpponents.addAll(opponents);
        // The caller and the current user are already in the call, so they start out not waiting
        // while everyone else keeps their stored flag.
        for (QBUser user : allOpponents) {
            if (user.getId().equals(caller.getId()) || user.getId().equals(currentUser.getId())) {
                user.setWaiting(false);
            }
        }
        // Restored flags override the caller and self defaults, and ids missing from the map keep
        // their flag; messages are restored only when a state map is present.
        if (getIntent().getSerializableExtra(CONNECT_STATE) != null) {
            connectState.clear();
            connectState = (HashMap<String, Boolean>) getIntent().getSerializableExtra(CONNECT_STATE);
            for (QBUser connectOpponent : allOpponents) {
                if (connectOpponent != null&&connectState.get(connectOpponent.getId()) != null) {
                    connectOpponent.setWaiting(connectState.get(connectOpponent.getId()));
                }
            }
            if (getIntent().getStringArrayListExtra(CONNECT_MESSAGE)!=null){
                meetingMessages.addAll(getIntent().getStringArrayListExtra(CONNECT_MESSAGE));
            }

        }
        // The adapter receives allOpponents itself rather than a copy, so every later add or
        // remove is shown after the matching notify call.
        opponentsAdapter = new AudioOpponentsAdapter(this, qbChatDialog, allOpponents, currentSession.getCallerID());
    }

    /**
     * Turns the session's opponent ids into users with the same lookup rules as elsewhere, then
     * rebuilds opponentIDs from the resulting users.
     */
    private void initOpponentsList() {
        ArrayList<QBUser> opponentsList = new ArrayList<>();
        // This local list shadows the allOpponents field only within this method; the field is
        // assigned afterwards in initFields.
        List<String> allOpponents = currentSession.getAllOpponents();
        for (String opponentId : allOpponents) {
            if (qbUserDbManager.getUserById(opponentId) != null) {
                opponentsList.add(qbUserDbManager.getUserById(opponentId));
            } else if (opponentId.startsWith("phone:")) {
                String phone = opponentId.replace("phone:","");
                if (qbUserDbManager.getUserByPhone(phone)!=null){
                    QBUser user = qbUserDbManager.getUserByPhone(phone);
                    user.setIms(true);
                    opponentsList.add(user);
                }else {
                    QBUser user = new QBUser();
                    user.setIms(true);
                    user.setPhone(phone);
                    user.setId(opponentId);
                    opponentsList.add(user);
                }
            }
        }
        // Deduplication goes through a HashSet, so duplicates are judged by QBUser equals and
        // hashCode, and the resulting order follows the set's iteration order rather than the
        // session's order.
        opponents = opponentsList;
        HashSet<QBUser> h = new HashSet<QBUser>(opponents);
        opponents = new ArrayList<QBUser>(h);
        // Example: a stored user "u7" gives "u7", and an IMS user whose phone is 123 gives
        // "phone:123", the form the session callbacks use.
        opponentIDs = new ArrayList<>();
        for (QBUser user : opponents) {
            if (user.isIms()){
                opponentIDs.add("phone:"+user.getPhone());
            }else {
                opponentIDs.add(user.getId());
            }
        }
    }

    /**
     * Creates the audio manager, tracks which device was last chosen, and reroutes audio when a
     * wired headset is unplugged.
     */
    private void initAudioManager() {
        // Safe to call before audioManager exists: the Runnable runs 500 ms later on this thread's
        // looper, after onCreate has returned and assigned the field.
        setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.EARPIECE);
        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(this, new AppRTCAudioManager.OnAudioManagerStateListener() {
            // This method will be called each time the audio state (number and
            // type of devices) has been changed.
            @Override
            public void onAudioChangedState(AppRTCAudioManager.AudioDevice audioDevice) {
                // Only earpiece and speaker change the flag; any other device keeps the previous
                // value, so an unplug returns to whichever of the two was last in use.
                if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE)
                    previousDeviceEarPiece = true;
                else if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)
                    previousDeviceEarPiece = false;
            }
        });
        // The default is the speaker phone, while the delayed call above selects the earpiece once
        // its 500 ms delay has passed.
        audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);

        audioManager.setOnWiredHeadsetStateListener(new AppRTCAudioManager.OnWiredHeadsetStateListener() {
            @Override
            public void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone) {
                headsetPlugged = plugged;

                // headsetPlugged is recorded before this return, so actionButtonsEnabled still
                // sees the plug state even when nobody is listening.
                if (onChangeDynamicCallback == null) return;

                // Plugging a headset in changes no route here; unplugging goes back to the
                // earpiece or the speaker, each after the same 500 ms delay.
                if (!plugged) {
                    if (previousDeviceEarPiece)
                        setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.EARPIECE);
                    else
                        setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                }

                onChangeDynamicCallback.enableDynamicToggle(plugged, previousDeviceEarPiece);
            }
        });
        // Start AppRTCAudioManager
        audioManager.init();
    }

    /**
     * Defers setAudioDevice by 500 ms through a Handler created on the calling thread, so the call
     * runs on that thread's looper.
     */
    final void setAudioDeviceDelayed(final AppRTCAudioManager.AudioDevice audioDevice) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                audioManager.setAudioDevice(audioDevice);
            }
        }, 500l);
    }

    /**
     * Binds the controls, the message list and the opponent grid; opponentsAdapter and
     * meetingMessages must already exist, which initFields ensures.
     */
    private void initViews() {
        layoutHangup = _findViewById(R.id.layout_hangup_call);
        layoutSpeaker = _findViewById(R.id.layout_speaker);
        layoutMic = _findViewById(R.id.layout_mic);
        buttonSpeaker = (ToggleButton) _findViewById(R.id.toggle_speaker);
        buttonMic = (ToggleButton) _findViewById(R.id.toggle_mic);
        buttonHide = (ImageView) _findViewById(R.id.button_hide);
        listMeetingMessage = (ListView) _findViewById(R.id.list_meeting_message);
        meetingMessageAdapter = new MeetingMessageAdapter(this, meetingMessages);
        listMeetingMessage.setAdapter(meetingMessageAdapter);
        listOpponents = (RecyclerView) _findViewById(R.id.list_opponents);
        // The grid shows four participants per row, and each cell gets the padding from
        // DividerItemDecoration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        listOpponents.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, R.dimen.dimen_10dp);
        listOpponents.addItemDecoration(itemDecoration);
        listOpponents.setLayoutManager(gridLayoutManager);
        listOpponents.setAdapter(opponentsAdapter);
        // Group dialogs pick from their members using the current opponentIDs; other dialogs use
        // the invite picker with the current opponents and the session dialog; both return under
        // REQUEST_CODE_SELECT_PEOPLE.
        opponentsAdapter.setOnInviteClickListener(new AudioOpponentsAdapter.OnInviteClickListener() {
            @Override
            public void onInviteClick() {
                if (!qbChatDialog.getType().equals(QBDialogType.GROUP)) {
                    Log.e(TAG, "SelectInviteToMeetingActivity.startForResult");
                    SelectInviteToMeetingActivity.startForResult(AudioMeetingActivity.this, REQUEST_CODE_SELECT_PEOPLE, false, opponents, currentSession.getDialog());
                } else {
                    Log.e(TAG, "SelectDialogMemberActivity.startForResult");
                    SelectDialogMemberActivity.startForResult(AudioMeetingActivity.this, REQUEST_CODE_SELECT_PEOPLE,
                            false, opponentIDs, QbDialogDbManager.getInstance(getApplicationContext()).getDialogById(currentSession.getDialogID()));
                }

            }
        });
        timerChronometer = (Chronometer) _findViewById(R.id.chronometer_timer_audio_call);
        // Usually a no-op on creation because mService is not set yet; serviceHandler starts the
        // timer once the service connects.
        startTimer();
        ImageView avatarImageView = (ImageView) _findViewById(R.id.image_caller_avatar);
        avatarImageView.setImageResource(R.drawable.icon_dialog_1v1);
        ((TextView) _findViewById(R.id.text_caller_name)).setText("发起人："
                + QbDialogUtils.getUserName(qbChatDialog, caller));
        // The one-to-one dialog icon is both placeholder and error image, so the avatar view shows
        // it while loading and on load failure.
        RequestOptions options = new RequestOptions();
        options.error(R.drawable.icon_dialog_1v1);
        options.placeholder(R.drawable.icon_dialog_1v1);
        Glide.with(this).load(caller.getAvatar()).apply(options).into(avatarImageView);
        avatarImageView.setVisibility(View.VISIBLE);

    }

    /**
     * Wires speaker, mic, hang-up and hide; switchAudio needs audioManager, which initAudioManager
     * has already created.
     */
    private void initButtonsListener() {
        buttonSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAudio();
            }
        });

        // A checked toggle means muted, so the session's audio is enabled with the inverse of the
        // checked state.
        buttonMic.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAudioEnabled(!isChecked);
            }
        });

        // Disables the controls first so repeated taps do nothing, ends the call in
        // WeMeetingRTCManager, then tears down this screen and the service.
        layoutHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionButtonsEnabled(false);
                layoutHangup.setEnabled(false);
                layoutHangup.setActivated(false);
                // The current user's id is removed from the session's online list before the
                // hang-up is sent; the null checks skip this when there is no session or list.
                if (getCurrentSession() != null && getCurrentSession().getOnlineOpponents() != null) {
                    getCurrentSession().getOnlineOpponents().remove(IMManager.getCurrentUser().getId());
                }
                WeMeetingRTCManager.getInstance().hangUpCurrentSession();
                AudioMeetingActivity.this.hangUpCurrentSession();

                Log.d(TAG, "Call is stopped");
            }
        });
        // Hiding leaves the call running; it hands the call to the service window when overlays
        // are allowed, otherwise it asks for that permission first.
        buttonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCalling();
            }
        });

    }

    /**
     * Opens PermissionsActivity only when at least one of Consts.CALLPERMISSIONS is missing;
     * otherwise nothing happens.
     */
    private void checkPermission() {
        if (checker.lacksPermissions(Consts.CALLPERMISSIONS)) {
            startPermissionsActivity(true);
        }

    }

    private void startPermissionsActivity(boolean showFromNotification) {
        PermissionsActivity.startActivity(this, showFromNotification, Consts.CALLPERMISSIONS);
    }

    /**
     * Hands the call to the service's window and finishes; on M and later, without overlay
     * permission it opens the settings screen instead, and onActivityResult finishes the handover
     * if permission was then granted.
     */
    public void checkDrawOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_CHECK_PERMISSION);
            } else {
                // The state is rebuilt from scratch so it holds exactly the current participants,
                // e.g. {"u1": false, "phone:123": true} when only the phone user is still ringing.
                mService.showCallWindow();
                connectState.clear();
                for (QBUser opponent : allOpponents) {
                    connectState.put(opponent.getId(), opponent.isWaiting());
                }
                mService.saveConnectState(connectState);
                mService.saveMessages(meetingMessageAdapter.getMessages());
                if (isBind) {
                    unbindService(mConnection);
                    isBind = false;
                }
                finish();
            }
        } else {
            // Below M the overlay permission is not checked at runtime, so the handover runs at
            // once using the same steps as the granted case.
            mService.showCallWindow();
            connectState.clear();
            for (QBUser opponent : allOpponents) {
                connectState.put(opponent.getId(), opponent.isWaiting());
            }
            mService.saveConnectState(connectState);
            mService.saveMessages(meetingMessageAdapter.getMessages());
            if (isBind) {
                unbindService(mConnection);
                isBind = false;
            }
            finish();
        }
    }

    /**
     * Handles two results: the overlay-permission screen, which completes the hide, and the invite
     * pickers, which add and invite new participants.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user returns without granting the permission, nothing happens and the meeting
        // screen stays up.
        if (requestCode == REQUEST_CODE_CHECK_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                mService.showCallWindow();
                connectState.clear();
                for (QBUser opponent : allOpponents) {
                    connectState.put(opponent.getId(), opponent.isWaiting());
                }
                mService.saveConnectState(connectState);
                mService.saveMessages(meetingMessageAdapter.getMessages());
                if (isBind) {
                    unbindService(mConnection);
                    isBind = false;
                }
                finish();
            }
        }
        // Only a successful pick is processed; data is read without a null check, so the pickers
        // are expected to return the "qb_users" extra with RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_PEOPLE) {
            Log.e("inviteToMeeting", "====onActivityResult");
            ArrayList<QBUser> selectedUsers = (ArrayList<QBUser>) data.getSerializableExtra("qb_users");
            // apply changes
            if (!QbDialogUtils.getAddedUsers(qbChatDialog, selectedUsers).isEmpty()) {
                Log.d("inviteToMeeting", selectedUsers.toString());
                updateDialog(selectedUsers);
            }
            // The map is keyed by user id and includes the current user, so picking yourself or
            // someone already in the meeting adds nothing.
            HashMap<String, QBUser> opponentsMap = new HashMap<>();
            for (QBUser opponent : allOpponents) {
                opponentsMap.put(opponent.getId(), opponent);
            }
            opponentsMap.put(IMManager.getCurrentUser().getId(), IMManager.getCurrentUser());
            List<String> addOpponentIDs = new ArrayList<>();
            // Example: picking stored user "u9" and an IMS user with phone 123 gives
            // addOpponentIDs ["u9", "phone:123"].
            for (QBUser qbUser : selectedUsers) {
                if (opponentsMap.get(qbUser.getId()) == null) {
                    if (qbUser.isIms()) {
                        addOpponentIDs.add("phone:" + qbUser.getPhone());
                    } else {
                        addOpponentIDs.add(qbUser.getId());
                    }
                }

            }
            // Resolves the new ids with the same lookup as the broadcast receiver; an id that is
            // neither stored nor a "phone:" id gives no user.
            ArrayList<QBUser> newUsers = new ArrayList<>();
            for (String id : addOpponentIDs) {
                if (qbUserDbManager.getUserById(id) != null) {
                    newUsers.add(qbUserDbManager.getUserById(id));
                } else if (id.startsWith("phone:")) {
                    String phone = id.replace("phone:", "");
                    if (qbUserDbManager.getUserByPhone(phone) != null) {
                        QBUser user = qbUserDbManager.getUserByPhone(phone);
                        user.setIms(true);
                        newUsers.add(user);
                    } else {
                        QBUser user = new QBUser();
                        user.setIms(true);
                        user.setPhone(phone);
                        user.setId(id);
                        newUsers.add(user);
                    }
                }
            }
            // opponentIDs takes every id in addOpponentIDs, while the user lists only take the ids
            // that resolved to a user.
            opponents.addAll(newUsers);
            allOpponents.addAll(newUsers);
            opponentIDs.addAll(addOpponentIDs);
            opponentsAdapter.notifyDataSetChanged();
            Log.d("----99addOpponentIDs", addOpponentIDs.toString());
            // The invite covers every id in addOpponentIDs, including one that did not resolve to
            // a user.
            WeMeetingRTCManager.getInstance().inviteUser(addOpponentIDs);
            Log.d("----99opponentIDs", opponentIDs.toString());
            Log.d("----99allOpponents", allOpponents.toString());
        }
    }

    /**
     * Sends the picked users to the dialog manager as the new member list and, on success, stores
     * the returned dialog and its occupant ids locally.
     */
    private void updateDialog(final ArrayList<QBUser> selectedUsers) {
        QBChatDialog chatDialogToUpdate = qbChatDialog;
        final String oldName = chatDialogToUpdate.getName();
        // The name is cleared on the shared qbChatDialog object before the request; onError puts
        // the old name back.
        chatDialogToUpdate.setName(null);

        WeMeetingDialogManager.getInstance().updateDialogUsers(chatDialogToUpdate, selectedUsers,
                new QBEntityCallback<QBChatDialog>() {
                    @Override
                    public void onSuccess(QBChatDialog dialog, Bundle args) {
                        Log.d("inviteToMeeting", "update Dialog success");
                        qbChatDialog = dialog;
                        QbDialogDbManager.getInstance(getApplicationContext()).updateDialogOccupantsIds(dialog.getDialogId(), dialog.getOccupantsIds().getItemsAsString());

                    }

                    @Override
                    public void onError(QBResponseException e, Bundle args) {
                        // Error code 10004 also logs the user out, in addition to the toast shown
                        // for every error.
                        if (e.getErrorCode() == 10004) {
                            UserManager.logout(App.context, TAG);
                        }
                        chatDialogToUpdate.setName(oldName);
                        Toaster.shortToast(e.getMessage());
                    }
                });
    }

    /**
     * Called from the hide button; all of the work happens in checkDrawOverlayPermission.
     */
    final void hideCalling() {
        checkDrawOverlayPermission();
        Log.d(TAG, "hide click");
    }

    final QBRTCSession getCurrentSession() {
        return currentSession;
    }

    /**
     * The parameter is the enabled flag; the speaker layout's enabled state is only changed when
     * no wired headset is plugged in, while its activated state always follows the flag.
     */
    final void actionButtonsEnabled(boolean inability) {
        // enable speaker button
        if (!headsetPlugged) layoutSpeaker.setEnabled(inability);
        layoutSpeaker.setActivated(inability);
    }

    /**
     * Starts only once the service exists and has a non-zero startTime, which becomes the
     * chronometer base, so repeated calls do not reset the elapsed time.
     */
    final void startTimer() {
        if (mService != null && mService.startTime != 0) {
            timerChronometer.setVisibility(View.VISIBLE);
            timerChronometer.setBase(mService.startTime);
            timerChronometer.start();
        }
    }

    /**
     * Guarded so it can run even when initViews never bound the chronometer.
     */
    final void stopTimer() {
        if (timerChronometer != null) timerChronometer.stop();
    }

    /**
     * Ends the call locally: it unbinds, stops the service and finishes, and does nothing when
     * there is no current session.
     */
    public void hangUpCurrentSession() {
        if (getCurrentSession() != null) {
            Log.e("hangUpCurrentSession===", "do this ==== getCurrentSession() != null");
            if (isBind) {
                unbindService(mConnection);
                isBind = false;
            }
            mService.stopSelf();
            finish();
        }
    }

    /**
     * Mutes or unmutes the local audio only when the session has a media stream manager; otherwise
     * the toggle has no effect.
     */
    final void setAudioEnabled(boolean isAudioEnabled) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null)
            currentSession.getMediaStreamManager().setAudioEnabled(isAudioEnabled);
    }

    /**
     * Example: from WIRED_HEADSET or EARPIECE it moves to SPEAKER_PHONE; from any other device,
     * including the speaker phone, it moves to EARPIECE.
     */
    final void switchAudio() {
        if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.WIRED_HEADSET ||
                audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE)
            audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        else
            audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Re-invites each listed user by "phone:"+phone through WeMeetingRTCManager; an empty list
     * still sends an empty invite and still shows the toast.
     */
    final void changeToIms(List<QBUser> outTimeUser) {
        Log.d(TAG, "changeToIms()");
        List<String> imsOpponents = new ArrayList<>();
        for (QBUser opponent : outTimeUser) {
            imsOpponents.add("phone:" + opponent.getPhone());
        }
        WeMeetingRTCManager.getInstance().inviteUser(imsOpponents);
        Toaster.shortToast("您正在使用微会议电话联系他人");
    }

    /**
     * Adds the user to outTimeUsers and shows the shared timeout dialog, refreshing it if it is
     * already up; the dialog is built only on the first call.
     */
    private void showMeetingImsDialog(String userId, QBChatDialog qbChatDialog) {
        QbUsersDbManager userDbManager = QbUsersDbManager.getInstance(this);
        QBUser outTimeUser = userDbManager.getUserById(userId);
        outTimeUsers.add(outTimeUser);
        // The listeners are attached only when the dialog is first built, so they keep using the
        // selection list created by that first call.
        final List<QBUser> outTimeUser2 = new ArrayList<>();
        if (outTimeDialog == null) {
            outTimeDialog = new CommonDialog(mActivity, R.layout.layout_outtime_dialog);
            final GridView grid_opponents = (GridView) outTimeDialog.findViewById(R.id.grid_opponents);
            outTimeAdapter = new OuttimeOpponentsAdapter(mActivity, outTimeUsers);
            grid_opponents.setAdapter(outTimeAdapter);
            grid_opponents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    checkBox.setChecked(!checkBox.isChecked());
                    // Tapping a cell toggles its checkbox and clears that user's waiting flag;
                    // checked users are the ones the positive button re-invites by phone.
                    outTimeUsers.get(position).setWaiting(false);
                    if (checkBox.isChecked()) {
                        outTimeUser2.add(outTimeUsers.get(position));
                    } else {
                        outTimeUser2.remove(outTimeUsers.get(position));
                    }
                }

            });
            outTimeDialog.setPositiveBtnTxt("微会议电话");
            outTimeDialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    changeToIms(outTimeUser2);
                    outTimeDialog.dismiss();

                }
            });
            outTimeDialog.setNegativeBtnTxt("取消");
            outTimeDialog.setNegativeBtnListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    outTimeDialog.dismiss();
                }
            });
            outTimeDialog.setCancelable(false);
            outTimeDialog.setCanceledOnTouchOutside(false);
            outTimeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        // While the dialog is showing, the new entry only needs a refresh; otherwise it is shown
        // on the UI thread unless the activity is finishing.
        if (outTimeDialog.isShowing()) {
            outTimeAdapter.notifyDataSetChanged();
        } else if (mActivity != null && !mActivity.isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outTimeDialog.show();
                }
            });
        }

    }

    /**
     * Same timeout dialog as showMeetingImsDialog, except that cancelling drops the user from the
     * meeting lists or ends the call.
     */
    private void showImsDialog(final String userId) {
        QbUsersDbManager userDbManager = QbUsersDbManager.getInstance(this);
        QBUser outTimeUser = userDbManager.getUserById(userId);
        outTimeUsers.add(outTimeUser);
        final List<QBUser> outTimeUser2 = new ArrayList<>();
        if (outTimeDialog == null) {
            outTimeDialog = new CommonDialog(this, R.layout.layout_outtime_dialog);
            final GridView grid_opponents = (GridView) outTimeDialog.findViewById(R.id.grid_opponents);
            outTimeAdapter = new OuttimeOpponentsAdapter(this, outTimeUsers);
            grid_opponents.setAdapter(outTimeAdapter);
            grid_opponents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    checkBox.setChecked(!checkBox.isChecked());
                    outTimeUsers.get(position).setWaiting(false);
                    if (checkBox.isChecked()) {
                        outTimeUser2.add(outTimeUsers.get(position));
                    } else {
                        outTimeUser2.remove(outTimeUsers.get(position));
                    }
                }
            });
            outTimeDialog.setPositiveBtnTxt("微会议电话");
            outTimeDialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    changeToIms(outTimeUser2);
                    outTimeDialog.dismiss();

                }
            });
            outTimeDialog.setNegativeBtnTxt("取消");
            outTimeDialog.setNegativeBtnListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // With one opponent left the call ends; otherwise the user is removed at their
                    // opponentIDs index from all three lists, and an unknown id returns early
                    // without dismissing the dialog.
                    if (opponents.size() == 1) {
                        stopTimer();
                        actionButtonsEnabled(false);
                        hangUpCurrentSession();
                    } else {
                        int index = opponentIDs.indexOf(userId);
                        if (index == -1) return;
                        opponents.remove(index);
                        allOpponents.remove(index);
                        opponentIDs.remove(index);
                    }
                    outTimeDialog.dismiss();
                }
            });
            outTimeDialog.setCancelable(false);
            outTimeDialog.setCanceledOnTouchOutside(false);
        }
        if (outTimeDialog.isShowing()) {
            outTimeAdapter.notifyDataSetChanged();
        } else {
            outTimeDialog.show();
        }

    }

    /**
     * Only warns about call quality; the participant stays in the lists and the call continues.
     */
    @Override
    public void onDisconnectedFromUser(String userId) {
        Log.d(TAG, "onDisconnectedFromUser = " + userId);
        Toaster.shortToast("当前通话质量不佳");
    }

    /**
     * Posts a busy notice and drops the user; unlike the other removal handlers it checks the size
     * before removing, so two opponents means only one would be left and the call ends.
     */
    @Override
    public void onUserBusy(QBRTCSession session, String userId) {
        Log.e(TAG, "Audio onUserBusy = " + userId);
        // Events for any other session are ignored, so a busy signal from an earlier call cannot
        // change this meeting.
        if (!session.getSessionID().equals(currentSession.getSessionID())) {
            return;
        }
        QBUser outTimeUser = getUserFromId(userId);
        meetingMessageAdapter.add(QbDialogUtils.getUserName(qbChatDialog, outTimeUser) + "正忙");
        if (opponents.size() == 2) {
            stopTimer();
            actionButtonsEnabled(false);
            Log.e(TAG, "onUserBusy = hangUpCurrentSession");
            hangUpCurrentSession();
        } else {
            int index = opponentIDs.indexOf(userId);
            if (index == -1) {
                Log.e(TAG, "opponentIDs = " + opponentIDs.toString());
                Log.e(TAG, "userId = " + userId);
                return;
            }
            opponents.remove(index);
            allOpponents.remove(index);
            opponentIDs.remove(index);
            // The id is removed from the session's own lists as well, so a later join or inform
            // for this user is treated as new.
            currentSession.getOpponents().remove(userId);
            currentSession.getAllOpponents().remove(userId);
            // The extra payload 1 on the range change lets the adapter do a partial rebind of the
            // shifted cell instead of a full rebind.
            opponentsAdapter.notifyItemRemoved(index);
            opponentsAdapter.notifyItemRangeChanged(index, 1, 1);
        }


    }

    /**
     * Same removal flow as onUserBusy after the session check, but the size is tested after
     * removal: one remaining opponent ends the call.
     */
    @Override
    public void onUserOutTime(QBRTCSession session, String userId) {
        Log.e(TAG, "Audio onUserOutTime = " + userId);
        if (!session.getSessionID().equals(currentSession.getSessionID())) {
            return;
        }
        int index = opponentIDs.indexOf(userId);
        if (index == -1) {
            Log.e(TAG, "opponentIDs = " + opponentIDs.toString());
            Log.e(TAG, "userId = " + userId);
            return;
        }
        QBUser outTimeUser = getUserFromId(userId);
        meetingMessageAdapter.add(QbDialogUtils.getUserName(qbChatDialog, outTimeUser) + "未接听会议");
        opponents.remove(index);
        allOpponents.remove(index);
        opponentIDs.remove(index);
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);
        // Example: with opponents [caller, A, B], a timeout from B leaves [caller, A], two
        // entries, so only the grid is updated; a further timeout from A leaves one and the call
        // ends.
        if (opponents.size() == 1) {
            Log.e(TAG, "onUserOutTime = hangUpCurrentSession----" + opponents.size());
            stopTimer();
            actionButtonsEnabled(false);
            hangUpCurrentSession();
        } else {
            opponentsAdapter.notifyItemRemoved(index);
            opponentsAdapter.notifyItemRangeChanged(index, 1, 1);
        }

    }

    /**
     * Marks a participant as connected once their media starts and updates only that cell.
     */
    @Override
    public void onReceiveStartCount(QBRTCSession session, String userId) {
        Log.e(TAG, "Audio StartCount = " + userId);
        Log.e(TAG, "Audio StartCount session = " + session);
        // The "kurento" id is not in the participant lists, so it is skipped before the index
        // lookup.
        if (userId.equals("kurento")) return;
        int index = opponentIDs.indexOf(userId);
        if (index == -1) {
            Log.e(TAG, "opponentIDs = " + opponentIDs.toString());
            Log.e(TAG, "userId = " + userId);
            return;
        }
        // The caller is in the meeting from the start, so only other users start the timer, enable
        // the controls and get a joined notice.
        if (!userId.equals(session.getCallerID())) {
            startTimer();
            actionButtonsEnabled(true);
            QBUser enterDialogUser = getUserFromId(userId);
            meetingMessageAdapter.add(QbDialogUtils.getUserName(qbChatDialog, enterDialogUser) + "加入了会议");
        }
        // Because allOpponents shares its indexes with opponentIDs, the index found above clears
        // the waiting flag on the right user.
        allOpponents.get(index).setWaiting(false);
        opponentsAdapter.notifyItemChanged(index, 1);

    }

    /**
     * Same flow as onUserOutTime with a no-response notice, but with no session-id check, so it
     * also acts on events from other sessions.
     */
    @Override
    public void onUserNotAnswer(QBRTCSession session, String userId) {
        Log.e(TAG, "Audio NotAnswer = " + userId);
        int index = opponentIDs.indexOf(userId);
        if (index == -1) {
            Log.e(TAG, "opponentIDs = " + opponentIDs.toString());
            Log.e(TAG, "userId = " + userId);
            return;
        }
        QBUser notAnswerUser = getUserFromId(userId);
        meetingMessageAdapter.add(QbDialogUtils.getUserName(qbChatDialog, notAnswerUser) + "没有响应");
        opponents.remove(index);
        allOpponents.remove(index);
        opponentIDs.remove(index);
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);
        if (opponents.size() == 1) {
            stopTimer();
            actionButtonsEnabled(false);
            hangUpCurrentSession();

        } else {
            opponentsAdapter.notifyItemRemoved(index);
            opponentsAdapter.notifyItemRangeChanged(index, 1, 1);
        }
    }

    /**
     * Same removal flow with a rejected notice; like onUserNotAnswer it does not compare session
     * ids.
     */
    @Override
    public void onCallRejectByUser(QBRTCSession session, String userId, Map<String, String> map) {
        Log.e(TAG, "Audio callReject = " + userId);
        int index = opponentIDs.indexOf(userId);
        if (index == -1) {
            Log.e(TAG, "opponentIDs = " + opponentIDs.toString());
            Log.e(TAG, "userId = " + userId);
            return;
        }
        QBUser rejectUser = getUserFromId(userId);
        meetingMessageAdapter.add(QbDialogUtils.getUserName(qbChatDialog, rejectUser) + "拒绝加入会议");
        opponents.remove(index);
        allOpponents.remove(index);
        opponentIDs.remove(index);
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);
        if (opponents.size() == 1) {
            stopTimer();
            actionButtonsEnabled(false);
            hangUpCurrentSession();
        } else {
            opponentsAdapter.notifyItemRemoved(index);
            opponentsAdapter.notifyItemRangeChanged(index, 1, 1);
        }

    }

    /**
     * Only a failure reported with a null id or for "kurento" ends the call; a failure with any
     * single other user just returns.
     */
    @Override
    public void onConnectionFailedWithUser(String userId) {
        Log.d(TAG, "onConnectionFailedWithUser = " + userId);
        if (userId != null && !userId.equals("kurento")) return;
        Toaster.shortToast("网络连接不稳定，通话已关闭");
        stopTimer();
        actionButtonsEnabled(false);
        hangUpCurrentSession();
    }

    /**
     * Intentional no-ops: the participant flow is driven by the session-user callbacks, and
     * onCallAcceptByUser below only logs.
     */
    @Override
    public void onCallStarted() {

    }

    @Override
    public void onOpponentsListUpdated(ArrayList<QBUser> newUsers) {
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, String userId, Map<String, String> map) {
        Log.e(TAG, "Audio callAccept userId = " + userId);
        Log.e(TAG, "Audio callAccept session = " + session);

    }


    /**
     * Drops the user who left, posting a left-the-meeting notice, and ends the call when one
     * opponent remains; unknown ids are ignored.
     */
    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, String userId) {
        Log.e(TAG, "Audio HangUp = " + userId);
        Log.e(TAG, "Audio HangUp session = " + session);
        Log.e(TAG, "Audio HangUp opponentIDs = " + opponentIDs.toString());
        Log.e(TAG, "Audio HangUp opponents = " + opponents.toString());
        int index = opponentIDs.indexOf(userId);
        if (index == -1) {
            Log.e(TAG, "opponentIDs = " + opponentIDs.toString());
            Log.e(TAG, "userId = " + userId);
            return;
        }
        QBUser hangUpUser = getUserFromId(userId);
        meetingMessageAdapter.add(QbDialogUtils.getUserName(qbChatDialog, hangUpUser) + "退出了会议");
        opponents.remove(index);
        allOpponents.remove(index);
        opponentIDs.remove(index);
        Log.e(TAG, "Audio HangUp opponents = " + opponents.toString());
        // The session may have no opponents list here, so the session-side removal is skipped in
        // that case while the local lists are still updated.
        if (currentSession.getOpponents() == null) {
            Log.e(TAG, "onReceiveHangUp currentSession.getOpponents() == null");
        } else {
            currentSession.getOpponents().remove(userId);
            currentSession.getAllOpponents().remove(userId);
        }
        if (opponents.size() == 1) {
            stopTimer();
            actionButtonsEnabled(false);
            hangUpCurrentSession();
        } else {
            opponentsAdapter.notifyItemRemoved(index);
            opponentsAdapter.notifyItemRangeChanged(index, 1, 1);
        }
    }

    /**
     * Adds the session's newly announced opponents to the meeting and inserts their cells at the
     * end of the grid.
     */
    @Override
    public void onReceiveInformFromUser(QBRTCSession session, String userId) {
        Log.e(TAG, "Audio InviteInform userId = " + userId);
        Log.e(TAG, "Audio InviteInform session = " + session);
        // Returns early when the session announces no new opponents, so no empty insert is sent to
        // the adapter.
        if (session.getNewOpponents().size() == 0) return;
        ArrayList<String> addOpponentIDs = new ArrayList<>();
        for (String id : session.getNewOpponents()) {
            if (!opponentIDs.contains(id)) {
                addOpponentIDs.add(id);
            }
        }
        ArrayList<QBUser> newUsers = new ArrayList<>();
        ArrayList<String> newUserIDs = new ArrayList<>();
        for (String id : addOpponentIDs) {
            if (qbUserDbManager.getUserById(id) != null) {
                newUsers.add(qbUserDbManager.getUserById(id));
                newUserIDs.add(id);
            } else if (id.startsWith("phone:")) {
                String phone = id.replace("phone:", "");
                if (qbUserDbManager.getUserByPhone(phone) != null) {
                    QBUser user = qbUserDbManager.getUserByPhone(phone);
                    user.setIms(true);
                    newUsers.add(user);
                } else {
                    QBUser user = new QBUser();
                    user.setIms(true);
                    user.setPhone(phone);
                    user.setId(id);
                    user.setFullName(phone);
                    newUsers.add(user);
                }
                newUserIDs.add(id);
            }
        }
        // The session lists take every id not already present, while the local lists only take the
        // ids that resolved to a user.
        currentSession.getOpponents().addAll(addOpponentIDs);
        currentSession.getAllOpponents().addAll(addOpponentIDs);
        opponents.addAll(newUsers);
        allOpponents.addAll(newUsers);
        opponentIDs.addAll(newUserIDs);
        // Example: with 3 cells and 2 new users, allOpponents grows to 5 and cells 3 and 4 are
        // reported as inserted, then each is refreshed with payload 1.
        opponentsAdapter.notifyItemRangeInserted(allOpponents.size() - newUsers.size(), newUsers.size());
        for (int i = 0; i < newUserIDs.size(); i++) {

            opponentsAdapter.notifyItemChanged(opponentIDs.indexOf(newUserIDs.get(i)), 1);
        }
    }

    /**
     * Adds a single user who joined on their own, using the same lookup as
     * onReceiveInformFromUser, then redraws the whole grid.
     */
    @Override
    public void onReceiveJoin(QBRTCSession session, String userId) {
        Log.e(TAG, "Audio InviteInform userId = " + userId);
        Log.e(TAG, "Audio InviteInform session = " + session);
        ArrayList<String> addOpponentIDs = new ArrayList<>();
        if (!opponentIDs.contains(userId)) {
            addOpponentIDs.add(userId);
        }
        ArrayList<QBUser> newUsers = new ArrayList<>();
        ArrayList<String> newUserIDs = new ArrayList<>();
        for (String id : addOpponentIDs) {
            if (qbUserDbManager.getUserById(id) != null) {
                newUsers.add(qbUserDbManager.getUserById(id));
                newUserIDs.add(id);
            } else if (id.startsWith("phone:")) {
                String phone = id.replace("phone:", "");
                if (qbUserDbManager.getUserByPhone(phone) != null) {
                    QBUser user = qbUserDbManager.getUserByPhone(phone);
                    user.setIms(true);
                    newUsers.add(user);
                } else {
                    QBUser user = new QBUser();
                    user.setIms(true);
                    user.setPhone(phone);
                    user.setId(id);
                    user.setFullName(phone);
                    newUsers.add(user);
                }
                newUserIDs.add(id);
            }
        }
        currentSession.getOpponents().addAll(addOpponentIDs);
        currentSession.getAllOpponents().addAll(addOpponentIDs);
        opponents.addAll(newUsers);
        allOpponents.addAll(newUsers);
        opponentIDs.addAll(newUserIDs);
        opponentsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCallStopped() {
    }

    @Override
    public void onCallConnecting() {
    }

    /**
     * Receives the headset state and whether the earpiece was the last chosen device, so a
     * listener can enable or flip its speaker toggle.
     */
    public interface OnChangeDynamicToggle {
        void enableDynamicToggle(boolean plugged, boolean isCurrentOnEarpiece);
    }

    /**
     * 网格分割符
     */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Pixel size of the dimension resource given to the constructor, used as the inset on
         * every side of each cell.
         */
        private int space;

        public DividerItemDecoration(@NonNull Context context, @DimenRes int divider) {
            space = context.getResources().getDimensionPixelSize(divider);
        }

        /**
         * The same inset on all four sides means neighbouring cells end up two insets apart, e.g.
         * 20 px of gap for a 10 px value, with one inset at the outer edges.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(space, space, space, space);
        }
    }

    /**
     * Returns a stored user by id, else for a "phone:" id the stored user with that phone or a
     * placeholder named after the phone; any other unknown id gives null.
     */
    private QBUser getUserFromId(String userId) {
        QBUser user = null;
        if (qbUserDbManager.getUserById(userId) != null) {
            user = qbUserDbManager.getUserById(userId);
        } else if (userId.startsWith("phone:")) {
            String phone = userId.replace("phone:", "");
            if (qbUserDbManager.getUserByPhone(phone) != null) {
                user = qbUserDbManager.getUserByPhone(phone);
            } else {
                user = new QBUser();
                user.setId(userId);
                user.setPhone(phone);
                user.setFullName(phone);
            }
        }
        return user;
    }

    /**
     * Back and menu are consumed here so the keys cannot close the meeting screen; leaving goes
     * through the hide or hang-up buttons, and every other key falls through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
