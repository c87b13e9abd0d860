/*
 * Runs the screen for one audio call, the session held by WebRtcSessionManager, and routes its
 * events into UI changes and call teardown. onCreate binds CallingService, then builds the
 * opponent lists before the views, because initViews reads the first opponent. Once the service
 * connects, this activity registers as its session-user and call-state callback, and those
 * callbacks show the timer, drop opponents or end the call. opponents, allOpponents and
 * opponentIDs are built in the same order and trimmed by one shared index. connectState carries
 * each opponent's waiting flag to the service when the call shrinks to a floating window, and back
 * again through start(Context, HashMap).
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.listeners.SignalSendListener;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.ui.activity.CoreBaseActivity;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.videochat.webrtc.AppRTCAudioManager;
import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.videochat.webrtc.WebRtcSessionManager;
import com.jalbenia.im.videochat.webrtc.callbacks.CurrentCallStateCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCSessionUserCallback;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.services.CallingService;
import com.jalbenia.im.wemeeting.ui.activity.PermissionsActivity;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.utils.Consts;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Receives call events from CallingService once bound. Most events either update the waiting tip
 * and chronometer or remove a departed opponent, ending the call when none would remain.
 */
public class AudioCallingActivity extends CoreBaseActivity implements CurrentCallStateCallback, QBRTCSessionUserCallback {
    final static String TAG = AudioCallingActivity.class.getSimpleName();
    /**
     * Intent extra key read in onCreate; a missing extra means an outgoing call.
     */
    private static final String IS_INCOMING = "isIncomingCall";
    private WebRtcSessionManager sessionManager;
    private QBRTCSession currentSession;
    private QbUsersDbManager qbUserDbManager;
    private ToggleButton micToggleVideoCall;
    /**
     * Synchronized copy of opponents, kept index-aligned with it; its waiting flags are what
     * connectState snapshots before the activity hides.
     */
    List<QBUser> allOpponents;
    private TextView textWaitingTip;
    private boolean isIncomingCall;
    Chronometer timerChronometer;
    private View layoutActionButton;
    private ToggleButton audioSwitchToggleButton;
    private ImageView buttonHide;
    private QBUser currentUser;
    private QBUser currentOpponent;
    /**
     * Set during initOpponentsList when a session opponent id carries the "phone:" prefix and no
     * stored user has that exact id.
     */
    private boolean isIms = false;
    /**
     * Null until onServiceConnected, and bindService delivers that later, so any code reading it
     * must allow for null.
     */
    CallingService mService;
    ArrayList<String> opponentIDs;
    ArrayList<QBUser> opponents;
    ImageView handUpVideoCall;
    private static final String CONNECT_STATE = "connect_state";
    /**
     * Maps user id to that user's waiting flag; a FALSE entry for the first opponent means the
     * call was already connected before the activity was recreated.
     */
    private HashMap<String, Boolean> connectState = new HashMap<>();
    private boolean isBind = false;
    /**
     * Written by the wired-headset listener; while true, actionButtonsEnabled leaves the speaker
     * toggle's enabled state alone.
     */
    boolean headsetPlugged;
    /**
     * Remembers whether earpiece or speaker was chosen last, so unplugging a headset can restore
     * that choice; other devices leave it unchanged.
     */
    boolean previousDeviceEarPiece;
    AppRTCAudioManager audioManager;
    private PermissionsChecker checker;
    /**
     * Matched in onActivityResult to recognise the return from the overlay-permission settings
     * screen.
     */
    private static final int REQUEST_CODE_CHECK_PERMISSION = 1001;
    /**
     * When null, headset changes are still recorded but audio is not rerouted on unplug.
     */
    OnChangeDynamicToggle onChangeDynamicCallback;
    Activity mActivity;


    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as the service start this screen;
     * REORDER_TO_FRONT brings a running instance forward instead of stacking a new one.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AudioCallingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void start(Context context, boolean isIncomingCall) {
        Intent intent = new Intent(context, AudioCallingActivity.class);
        intent.putExtra(IS_INCOMING, isIncomingCall);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Restores a call that was shown in the floating window; the map travels as a Serializable
     * extra and initFields applies it to the rebuilt opponents.
     */
    public static void start(Context context, HashMap<String, Boolean> connectState) {
        Intent intent = new Intent(context, AudioCallingActivity.class);
        intent.putExtra(CONNECT_STATE, connectState);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        Intent intent = new Intent(this, CallingService.class);
        // isBind records whether binding succeeded, so every later unbindService call is guarded
        // and runs at most once.
        isBind = bindService(intent, mConnection, BIND_AUTO_CREATE);
        setContentView(R.layout.activity_audio_calling);

        sessionManager = WebRtcSessionManager.getInstance(mActivity);
        currentSession = sessionManager.getCurrentSession();
        isIncomingCall = getIntent().getBooleanExtra(IS_INCOMING, false);
        // Registered before the null-session check and cleared in onDestroy. The isFinishing check
        // keeps the dialog off an activity that is already closing, and runOnUiThread is needed
        // because the failure may be reported off the main thread.
        WeMeetingRTCManager.getInstance().setSignalSendListener(new SignalSendListener() {
            @Override
            public void onSendFailure() {
                if (!mActivity.isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWarningDialog();
                        }
                    });
                }
            }
        });
        //finish Activity in case of session is null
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
        // Order matters: initFields fills opponents, which initViews reads, and
        // initButtonsListener needs the views found by initViews.
        initFields();
        initAudioManager();
        initViews();
        initButtonsListener();
        if (isIncomingCall) {
            textWaitingTip.setText("连接中...");
        }
        checker = new PermissionsChecker(getApplicationContext());
        checkPermission();
    }

    /**
     * Single-button, non-cancelable dialog, so the positive button and its hang-up are the only
     * way to dismiss it.
     */
    final void showWarningDialog() {
        final CommonDialog dialog = new CommonDialog(this, R.layout.change_userinfo_dialog);
        dialog.setTitle("您不是对方的好友，不能进行语音通话");
        dialog.hideNegativeBtn();
        dialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hangUpCurrentSession();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the audio manager and removing both callbacks keeps the service from calling
        // into this destroyed activity.
        if (audioManager != null) {
            audioManager.close();
        }
        if (mService != null) {
            mService.removeRTCSessionUserCallback(this);
            mService.removeCurrentCallStateCallback(this);
        }
        if (isBind) {
            unbindService(mConnection);
            isBind = false;
        }
        WeMeetingRTCManager.getInstance().setSignalSendListener(null);
    }

    /**
     * Precondition: currentSession is non-null, as onCreate returns early otherwise. The session
     * is fetched again here, so it is the one current at this moment.
     */
    private void initFields() {
        currentUser = IMManager.getInstance().getCurrentUser();
        qbUserDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        sessionManager = WebRtcSessionManager.getInstance(AudioCallingActivity.this);
        currentSession = sessionManager.getCurrentSession();
        initOpponentsList();
        allOpponents = Collections.synchronizedList(new ArrayList<>(
                opponents.size()));
        allOpponents.addAll(opponents);
        // Saved flags replace the empty map. A user missing from the map keeps its waiting flag.
        if (getIntent().getSerializableExtra(CONNECT_STATE) != null) {
            connectState.clear();
            connectState = (HashMap<String, Boolean>) getIntent().getSerializableExtra(CONNECT_STATE);
            for (QBUser opponent : allOpponents) {
                // Null users and users with no saved flag are skipped, so they keep whatever
                // waiting state they had.
                if (opponent == null || connectState.get(opponent.getId()) == null) {
                    continue;
                }
                opponent.setWaiting(connectState.get(opponent.getId()));
            }
        }
    }

    /**
     * Resolves each session opponent id to a stored user, first by id, then, for "phone:" ids, by
     * the number after the prefix; ids matching neither are dropped. The caller is added and the
     * current user removed through QBUser equality, so both incoming and outgoing calls end with
     * only the other parties. Example: incoming, opponents ["me"], caller "X" gives {me, X}, then
     * [X].
     */
    private void initOpponentsList() {
        ArrayList<QBUser> tempOpponents = new ArrayList<>();
        for (String userId : currentSession.getOpponents()) {
            if (qbUserDbManager.getUserById(userId) != null) {
                currentOpponent = qbUserDbManager.getUserById(userId);
                tempOpponents.add(currentOpponent);
                continue;
            }
            if (userId.startsWith("phone:")) {
                isIms = true;
                String phone = userId.replace("phone:", "");
                if (qbUserDbManager.getUserByPhone(phone) != null) {
                    currentOpponent = qbUserDbManager.getUserByPhone(phone);
                    tempOpponents.add(currentOpponent);
                }
            }
        }
        opponents = tempOpponents;
        // The raw HashSet drops duplicate users but does not keep list order; opponentIDs is built
        // afterwards, so it still lines up with opponents.
        HashSet uniqueOpponents = new HashSet(opponents);
        QBUser caller = qbUserDbManager.getUserById(currentSession.getCallerID());
        if (caller != null) {
            uniqueOpponents.add(caller);
        }
        opponents = new ArrayList<>(uniqueOpponents);
        opponents.remove(currentUser);
        opponentIDs = new ArrayList<>();
        for (QBUser user : opponents) {
            opponentIDs.add(user.getId());
        }
    }

    /**
     * The delayed earpiece selection is posted before create() assigns audioManager. The Runnable
     * reads the field only when it runs 500 ms later, by which time it is set. That delayed
     * selection then overrides the speaker-phone default set below.
     */
    private void initAudioManager() {
        setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.EARPIECE);
        audioManager = AppRTCAudioManager.create(this, new AppRTCAudioManager.OnAudioManagerStateListener() {
            @Override
            public void onAudioChangedState(AppRTCAudioManager.AudioDevice audioDevice) {
                if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
                    previousDeviceEarPiece = true;
                } else if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                    previousDeviceEarPiece = false;
                }
            }
        });
        audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        audioManager.setOnWiredHeadsetStateListener(new AppRTCAudioManager.OnWiredHeadsetStateListener() {
            @Override
            public void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone) {
                headsetPlugged = plugged;
                if (onChangeDynamicCallback != null) {
                    // On unplug the last earpiece or speaker choice is restored after the usual
                    // delay; on plug, routing is left to the audio manager.
                    if (!plugged) {
                        if (previousDeviceEarPiece) {
                            setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.EARPIECE);
                        } else {
                            setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                        }
                    }
                    onChangeDynamicCallback.enableDynamicToggle(plugged, previousDeviceEarPiece);
                }
            }
        });
        // Called after both listeners are set so the first state changes reach them.
        audioManager.init();
    }

    /**
     * new Handler() binds to the calling thread's looper, here the main thread, and the device is
     * applied 500 ms later.
     */
    final void setAudioDeviceDelayed(final AppRTCAudioManager.AudioDevice device) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                audioManager.setAudioDevice(device);
            }
        }, 500);
    }

    /**
     * Precondition: opponents is non-empty, since get(0) throws otherwise. The chronometer is
     * restored here only if the service is already connected with a start time; serviceHandler
     * covers a later connection.
     */
    private void initViews() {
        textWaitingTip = _findViewById(R.id.text_waiting_tip);
        layoutActionButton = _findViewById(R.id.layout_action_buttons);
        micToggleVideoCall = _findViewById(R.id.toggle_mic);
        handUpVideoCall = _findViewById(R.id.button_hangup_call);
        buttonHide = _findViewById(R.id.button_hide);
        timerChronometer = _findViewById(R.id.chronometer_timer_audio_call);
        if (mService != null && mService.startTime != 0) {
            timerChronometer.setVisibility(View.VISIBLE);
            timerChronometer.setBase(mService.startTime);
            timerChronometer.start();
            hideWaitingTip();
        }
        ImageView avatar = _findViewById(R.id.image_caller_avatar);
        TextView defaultAvatar = _findViewById(R.id.default_avatar);
        avatar.setImageResource(R.drawable.icon_dialog_1v1);
        QBUser user = opponents.get(0);
        TextView callingTxt = _findViewById(R.id.text_caller_name);
        String name = QbDialogUtils.getUserName(null, user);
        callingTxt.setText(name);
        // With no avatar URL but a name, a text avatar shows the last two characters. Example:
        // "ABCDE" gives "DE", and a two-character or shorter name is used whole.
        if (TextUtils.isEmpty(user.getAvatar()) && !TextUtils.isEmpty(name)) {
            if (name.length() > 2) {
                name = name.substring(name.length() - 2, name.length());
            }
            // The colour comes from the shortened name's hash, so the same name always gets the
            // same circle colour.
            int color = UiUtils.getCircleColor(name.hashCode());
            ((GradientDrawable) defaultAvatar.getBackground()).setColor(color);
            defaultAvatar.setText(name);
            avatar.setVisibility(View.GONE);
            defaultAvatar.setVisibility(View.VISIBLE);

        } else {
            avatar.setVisibility(View.VISIBLE);
            defaultAvatar.setVisibility(View.GONE);
            // Glide shows the default icon while loading and if loading fails.
            RequestOptions options = new RequestOptions();
            options.error(R.drawable.icon_dialog_1v1);
            options.placeholder(R.drawable.icon_dialog_1v1);
            Glide.with(this).load(user.getAvatar()).apply(options).into(avatar);
        }

        audioSwitchToggleButton = _findViewById(R.id.toggle_speaker);
        audioSwitchToggleButton.setVisibility(View.VISIBLE);
        //default state audio
        if (connectState != null && connectState.size() > 0
                && Boolean.FALSE.equals(connectState.get(user.getId()))) {
            hideWaitingTip();
            actionButtonsEnabled(true);
        }
    }

    private void initButtonsListener() {
        audioSwitchToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchAudio();
            }
        });

        micToggleVideoCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                // A checked mic toggle means muted, so the audio track is enabled with the
                // inverted value.
                setAudioEnabled(!isOn);
            }
        });

        handUpVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the hang-up button first stops repeat taps while the manager ends the
                // session and the local teardown unbinds, stops the service and finishes.
                actionButtonsEnabled(false);
                handUpVideoCall.setEnabled(false);
                handUpVideoCall.setActivated(false);
                WeMeetingRTCManager.getInstance().hangUpCurrentSession();
                hangUpCurrentSession();
                Log.d(TAG, "Call is stopped");
            }
        });
        buttonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCalling();
            }
        });
    }

    /**
     * If any permission in Consts.CALLPERMISSIONS is missing, PermissionsActivity is opened with
     * incomingCall false; the call screen stays underneath.
     */
    private void checkPermission() {
        if (checker.lacksPermissions(Consts.CALLPERMISSIONS)) {
            startPermissionsActivity(false);
        }
    }

    private void startPermissionsActivity(boolean incomingCall) {
        PermissionsActivity.startActivity(this, incomingCall, Consts.CALLPERMISSIONS);
    }


    /**
     * On API 23 and above without overlay permission, the system settings screen opens and
     * onActivityResult continues. Otherwise the floating window is shown, each opponent's waiting
     * flag is saved to the service, and the activity unbinds and finishes while the service keeps
     * the call.
     */
    public void checkDrawOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_CHECK_PERMISSION);
            } else {
                mService.showCallWindow();
                // Cleared first so entries for opponents removed since the last snapshot are not
                // carried over.
                connectState.clear();
                for (QBUser user : allOpponents) {
                    connectState.put(user.getId(), user.isWaiting());
                }
                mService.saveConnectState(connectState);
                if (isBind) {
                    unbindService(mConnection);
                    isBind = false;
                }
                finish();
            }
        } else {
            mService.showCallWindow();
            connectState.clear();
            for (QBUser user : allOpponents) {
                connectState.put(user.getId(), user.isWaiting());
            }
            mService.saveConnectState(connectState);
            if (isBind) {
                unbindService(mConnection);
                isBind = false;
            }
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHECK_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    mService.showCallWindow();
                    connectState.clear();
                    for (QBUser user : allOpponents) {
                        connectState.put(user.getId(), user.isWaiting());
                    }
                    mService.saveConnectState(connectState);
                    if (isBind) {
                        unbindService(mConnection);
                        isBind = false;
                    }
                    finish();
                    return;
                }
            }
        }
    }

    final void hideCalling() {
        checkDrawOverlayPermission();
    }

    private QBRTCSession getCurrentSession() {
        return currentSession;
    }

    final void hideWaitingTip() {
        layoutActionButton.setVisibility(View.VISIBLE);
        timerChronometer.setVisibility(View.VISIBLE);
        textWaitingTip.setVisibility(View.GONE);
    }


    /**
     * The parameter means enable. While a headset is plugged, the enabled state is left as it is,
     * but the activated look follows the parameter in every case.
     */
    final void actionButtonsEnabled(boolean inability) {
        if (!headsetPlugged) {
            audioSwitchToggleButton.setEnabled(inability);
        }
        audioSwitchToggleButton.setActivated(inability);
    }

    /**
     * A start time of zero means the service has not started the call, so nothing is shown. The
     * chronometer counts from its base on the elapsedRealtime clock, so startTime must be on that
     * clock for the shown duration to be right.
     */
    private void startTimer() {
        if (mService != null && mService.startTime != 0) {
            timerChronometer.setVisibility(View.VISIBLE);
            timerChronometer.setBase(mService.startTime);
            timerChronometer.start();
        }
    }

    final void stopTimer() {
        if (timerChronometer != null) {
            timerChronometer.stop();
        }
    }

    /**
     * Restarts the count from zero, as used when the call is switched to a phone number.
     */
    final void resetTimer() {
        if (timerChronometer != null) {
            timerChronometer.setBase(SystemClock.elapsedRealtime());
            timerChronometer.start();
        }
    }

    /**
     * Requires a bound service, since mService is used without a null check. Does nothing when
     * there is no session.
     */
    public void hangUpCurrentSession() {
        QBRTCSession session = getCurrentSession();
        if (session != null) {
            if (isBind) {
                unbindService(mConnection);
                isBind = false;
            }
            mService.stopSelf();
            finish();
        }
    }

    /**
     * Same teardown as hangUpCurrentSession but without the session check.
     */
    private void endCall() {
        if (isBind) {
            unbindService(mConnection);
            isBind = false;
        }
        mService.stopSelf();
        finish();
    }

    /**
     * Guarded because the media stream manager may not exist yet, for example before the call
     * connects.
     */
    final void setAudioEnabled(boolean enable) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            currentSession.getMediaStreamManager().setAudioEnabled(enable);
        }
    }

    /**
     * Headset or earpiece go to speaker; anything else goes to earpiece. Example: headset, tap,
     * speaker, tap, earpiece, so the headset is never chosen here.
     */
    final void switchAudio() {
        if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.WIRED_HEADSET || audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
            audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        } else {
            audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onCallStarted() {
        hideWaitingTip();
        startTimer();
        actionButtonsEnabled(true);
    }

    @Override
    public void onCallStopped() {
    }

    @Override
    public void onDisconnectedFromUser(String userId) {
        Log.d(TAG, "onDisconnectedFromUser = " + userId);
        Toaster.shortToast("当前通话质量不佳");
    }

    @Override
    public void onConnectionFailedWithUser(String userId) {
        Log.d(TAG, "onConnectionFailedWithUser = " + userId);
        Toaster.shortToast("网络连接不稳定，通话已关闭");
        stopTimer();
        actionButtonsEnabled(false);
        hangUpCurrentSession();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu are consumed so the call screen cannot be dismissed by them; the hide
        // button is the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_HOME) {

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onUserBusy(QBRTCSession session, String s) {
        Log.e(TAG, "Audio onUserBusy = " + s);
        if (!session.getSessionID().equals(currentSession.getSessionID())) {
            return;
        }
        QBUser qbUser = qbUserDbManager.getUserById(s);
        Toaster.shortToast(getString(R.string.text_status_busy, qbUser != null ? QbDialogUtils.getUserName(null, qbUser) : s.replace("phone:", "")));
        if (opponents.size() == 1) {
            stopTimer();
            actionButtonsEnabled(false);
            hangUpCurrentSession();
        } else {
            int qbPosition = opponentIDs.indexOf(s);
            if (qbPosition == -1) {
                return;
            }
            opponents.remove(qbPosition);
            allOpponents.remove(qbPosition);
            opponentIDs.remove(qbPosition);
        }
    }

    @Override
    public void onUserOutTime(QBRTCSession session, String s) {
        Log.e(TAG, "Audio onUserOutTime = " + s);
        if (!session.getSessionID().equals(currentSession.getSessionID())) {
            return;
        }
        QBUser qbUser = qbUserDbManager.getUserById(s);
        Toaster.shortToast(getString(R.string.text_status_no_answer, qbUser != null ? QbDialogUtils.getUserName(null, qbUser) : s.replace("phone:", "")));
        if (opponents.size() == 1) {
            stopTimer();
            actionButtonsEnabled(false);
            hangUpCurrentSession();
        } else {
            int qbPosition = opponentIDs.indexOf(s);
            if (qbPosition == -1) {
                return;
            }
            opponents.remove(qbPosition);
            allOpponents.remove(qbPosition);
            opponentIDs.remove(qbPosition);
        }
    }

    @Override
    public void onReceiveStartCount(QBRTCSession session, String s) {
        Log.e(TAG, "Audio onReceiveStartCount = " + s);
        hideWaitingTip();
        startTimer();
        actionButtonsEnabled(true);
    }

    @Override
    public void onCallConnecting() {

    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, String s) {
        Log.e(TAG, "Audio callNotAnswer = " + s);
        QBUser qbUser = qbUserDbManager.getUserById(s);
        Toaster.shortToast(getString(R.string.text_status_no_answer, qbUser != null ? QbDialogUtils.getUserName(null, qbUser) : s.replace("phone:", "")));
        if (opponents.size() == 1) {
            stopTimer();
            actionButtonsEnabled(false);
            hangUpCurrentSession();
        } else {
            int qbPosition = opponentIDs.indexOf(s);
            if (qbPosition == -1) {
                return;
            }
            opponents.remove(qbPosition);
            allOpponents.remove(qbPosition);
            opponentIDs.remove(qbPosition);
        }
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, String s, Map<String, String> map) {
        Log.e(TAG, "Audio callReject = " + s);
        QBUser qbUser = qbUserDbManager.getUserById(s);
        Toaster.shortToast(getString(R.string.text_status_rejected, qbUser != null ? QbDialogUtils.getUserName(null, qbUser) : s.replace("phone:", "")));
        if (opponents.size() == 1) {
            stopTimer();
            actionButtonsEnabled(false);
            endCall();
        } else {
            int qbPosition = opponentIDs.indexOf(s);
            if (qbPosition == -1) {
                return;
            }
            opponents.remove(qbPosition);
            allOpponents.remove(qbPosition);
            opponentIDs.remove(qbPosition);
        }
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, String userId, Map<String, String> customParam) {
        Log.e(TAG, "Audio callAccept userId = " + userId);
        Log.e(TAG, "Audio callAccept session = " + session);
        // One reserved id is ignored; any other accept switches the tip to connecting while media
        // is set up.
        if (userId.equals("kurento")) {
            return;
        }
        textWaitingTip.setText("连接中...");
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, String s) {
        Log.e(TAG, "Audio HangUp = " + s);
        QBUser qbUser = qbUserDbManager.getUserById(s);
        Toaster.shortToast(getString(R.string.text_status_hang_up, qbUser != null ? QbDialogUtils.getUserName(null, qbUser) : s.replace("phone:", "")));
        if (opponents.size() == 1) {
            stopTimer();
            actionButtonsEnabled(false);
            hangUpCurrentSession();
        } else {
            int qbPosition = opponentIDs.indexOf(s);
            if (qbPosition == -1) {
                return;
            }
            opponents.remove(qbPosition);
            allOpponents.remove(qbPosition);
            opponentIDs.remove(qbPosition);
        }
    }

    @Override
    public void onReceiveJoin(QBRTCSession session, String s) {

    }

    @Override
    public void onReceiveInformFromUser(QBRTCSession session, String s) {
        Log.e(TAG, "Audio InviteInform userId = " + s);
        Log.e(TAG, "Audio InviteInform session = " + session);
        // Only ids not already tracked are added, and only those with a stored user, so that the
        // three lists stay aligned. The local list shadows the field, so the field is reached
        // through this.
        if (session.getNewOpponents().size() == 0) {
            return;
        }
        ArrayList<String> opponents = new ArrayList<>();
        for (String opponetID : session.getNewOpponents()) {
            if (!opponentIDs.contains(opponetID)) {
                opponents.add(opponetID);
            }
        }
        ArrayList<QBUser> qbUsers = qbUserDbManager.getUsersByIds(opponents);
        this.opponents.addAll(qbUsers);
        this.allOpponents.addAll(qbUsers);
        for (QBUser qbUser : qbUsers) {
            this.opponentIDs.add(qbUser.getId());
        }
    }

    @Override
    public void onOpponentsListUpdated(ArrayList<QBUser> newUsers) {

    }

    /**
     * On connect, the activity takes the service from the binder, registers for both callback
     * kinds and removes the floating window, since this screen now shows the call. Message 1 then
     * restores the timer.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            CallingService.MyBinder binder = (CallingService.MyBinder) arg1;
            mService = binder.getService();
            mService.addRTCSessionUserCallback(AudioCallingActivity.this);
            mService.addCurrentCallStateCallback(AudioCallingActivity.this);
            mService.removeWindow();
            Message msg = serviceHandler.obtainMessage();
            msg.what = 1;
            serviceHandler.sendMessage(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Created with no looper argument, so it runs on the thread that built the activity. Message 1
     * shows the running chronometer and hides the tip if the service already has a start time.
     */
    Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (mService != null && mService.startTime != 0) {
                    timerChronometer.setVisibility(View.VISIBLE);
                    timerChronometer.setBase(mService.startTime);
                    timerChronometer.start();
                    hideWaitingTip();
                }
            }
        }
    };


    /**
     * Receives the headset state and whether earpiece was the last chosen device.
     */
    public interface OnChangeDynamicToggle {
        void enableDynamicToggle(boolean plugged, boolean isEarpiece);
    }

    /**
     * Rewrites the session's opponent list in place to a single "phone:" id for the user's number,
     * then starts a new call through the manager.
     */
    final void changeToIms(QBUser user) {
        Log.d(TAG, "changeToIms()");
        currentSession.getOpponents().clear();
        currentSession.getOpponents().add("phone:" + user.getPhone());
        WeMeetingRTCManager.getInstance().startCall();
        Toaster.shortToast("您正在使用微会议电话联系对方");
    }

    /**
     * Positive switches to a phone call and restarts the timer from zero. Negative handles the
     * user as not answering: the call ends if they were the last opponent, otherwise they are
     * dropped from all three lists. The dialog cannot be cancelled by back or outside taps.
     */
    private void showImsDialog(final QBUser user) {
        final CommonDialog dialog = new CommonDialog(this, R.layout.public_common_dialog);
        TextView tips = (TextView) dialog.findViewById(R.id.txt_message);
        tips.setText("对方未接听语音聊天，您可以使用微会议仪电话，方便您及时联系对方");
        dialog.setPositiveBtnTxt("微会议电话");
        dialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeToIms(user);
                resetTimer();
                dialog.dismiss();
            }
        });
        dialog.setNegativeBtnTxt("取消");
        dialog.setNegativeBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (opponents.size() == 1) {
                    stopTimer();
                    actionButtonsEnabled(false);
                    hangUpCurrentSession();
                } else {
                    int qbPosition = opponentIDs.indexOf(user.getId());
                    if (qbPosition == -1) {
                        return;
                    }
                    opponents.remove(qbPosition);
                    allOpponents.remove(qbPosition);
                    opponentIDs.remove(qbPosition);
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
