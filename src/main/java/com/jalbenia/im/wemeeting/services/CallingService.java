package com.jalbenia.im.wemeeting.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.dialog.listeners.SocketConnectionListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.BroadcastManager;
import com.jalbenia.im.core.utils.SettingsUtil;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.videochat.webrtc.QBRTCConfig;
import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.QBRTCTypes;
import com.jalbenia.im.videochat.webrtc.QBSignalingSpec;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.videochat.webrtc.WebRtcSessionManager;
import com.jalbenia.im.videochat.webrtc.callbacks.CurrentCallStateCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCSessionUserCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCSignalingCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.ServiceVideoTracksCallback;
import com.jalbenia.im.videochat.webrtc.exception.QBRTCException;
import com.jalbenia.im.videochat.webrtc.exception.QBRTCSignalException;
import com.jalbenia.im.videochat.webrtc.view.QBRTCSurfaceView;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.activity.AudioCallingActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.AudioMeetingActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.VideoCallingActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.VideoMeetingActivity;
import com.jalbenia.im.wemeeting.ui_demo.adapter.OuttimeOpponentsAdapter;
import com.jalbenia.im.videochat.webrtc.RingtonePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

/**
 * The service is its own listener for four callback interfaces of the call layer and for socket
 * events. The same this is passed four times to both initCurrentSession and releaseCurrentSession,
 * so registration and removal match.
 */
public class CallingService extends Service implements SocketConnectionListener, QBRTCClientSessionCallbacks,
        QBRTCClientVideoTracksCallbacks , QBRTCSessionConnectionCallbacks, QBRTCSignalingCallback {

    /**
     * Channel id used on Android 8.0 and later. The channel is created again before each
     * notification, and creating an existing channel with unchanged values has no effect.
     */
    private static final String channelId = "weMeeting_call";
    /**
     * Display name of the notification channel that the system shows for it.
     */
    private static final String channelName = "微会议";

    /**
     * The audio and video notifications share this one id, so they replace each other instead of
     * stacking, and startForeground with the same id ties whichever one is shown to the service.
     */
    private static final int ONGOING_NOTIFICATION_ID = 2017;
    /**
     * Set from the conversation_type extra on each start. It picks the video or audio screens and
     * decides the local body that the phone listener writes.
     */
    boolean isVideoCall = false;

    /**
     * Display width in pixels, read each time an overlay is shown. It is both the overlay's
     * starting x and the right-hand snap position in updateEndViewPosition.
     */
    private int width;

    /**
     * Display height in pixels. Half of it is the overlay's starting y.
     */
    private int height;

    /**
     * Taken from the conversation_reason extra. When true, no ringtone plays and a P2P session is
     * accepted rather than started.
     */
    private boolean isIncomingCall = false;

    /**
     * Opponent list shared with the video screens through the getter and setter. It stays null
     * until a screen sets it, so every handler checks for null first, and onDestroy clears it.
     */
    private ArrayList<QBUser> videoOpponents;
    private WebRtcSessionManager sessionManager;

    static final String TAG = "CallingService";

    /**
     * Non-null exactly while the screen lock is held. keepScreenOn sets it on acquire and clears
     * it on release.
     */
    private PowerManager.WakeLock wakeLock;

    private QbUsersDbManager dbManager;
    RingtonePlayer ringtonePlayer;

    /**
     * Refreshed by currentSessionExist. Event handlers compare incoming sessions against this
     * field to ignore events from other sessions.
     */
    QBRTCSession currentSession;
    QBChatDialog currentDialog;
    /**
     * Taken from the session's full opponent list when the service is created, and handed to
     * SettingsUtil together with the preferences.
     */
    private List<String> opponentsIdsList;
    private QBUser currentUser;
    private SharedPreferences sharedPref;


    /**
     * Builds the start intent; its extra keys must match the ones read in onStartCommand. isJoin
     * is not set here, so getBoolean reads it as false and the call is accepted or started, never
     * joined.
     */
    public static void start(Context context, boolean isInComingCall, boolean IsVideocall, PendingIntent intent, boolean isInGroup) {
        Intent intentService = new Intent(context, CallingService.class);
        intentService.putExtra("pending_Intent", intent);
        intentService.putExtra("conversation_type", IsVideocall);
        intentService.putExtra("conversation_reason", isInComingCall);
        intentService.putExtra("isInGroup", isInGroup);
        context.startService(intentService);
    }

    /**
     * Same as the five-argument overload but also sets isJoin. With isJoin true, onStartCommand
     * joins the session unless it is an incoming P2P call.
     */
    public static void start(Context context, boolean isInComingCall, boolean IsVideocall, PendingIntent intent, boolean isInGroup,  boolean isJoin) {
        Intent intentService = new Intent(context, CallingService.class);
        intentService.putExtra("pending_Intent", intent);
        intentService.putExtra("conversation_type", IsVideocall);
        intentService.putExtra("conversation_reason", isInComingCall);
        intentService.putExtra("isInGroup", isInGroup);
        intentService.putExtra("isJoin", isJoin);
        context.startService(intentService);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sessionManager =  WebRtcSessionManager.getInstance(this);
        // With no current session there is nothing to serve. The timers are cleared and the
        // service stops before initFields, callback registration or the phone listener run.
        if (!currentSessionExist()) {
            startTime = 0;
            videoStartTime = 0;
            stopSelf();
            Log.d(TAG, "finish CallingService");
            return;
        }
        initFields();

        // Registers this service as the session, video-track, connection and signalling callback
        // in one call. onDestroy passes the same four to releaseCurrentSession.
        WeMeetingRTCManager.getInstance().initCurrentSession(currentUser, this, this, this, this);

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Sets the call layer's maximum opponent count to 6 before the settings strategy is
        // applied to the opponent ids.
        QBRTCConfig.setMaxOpponentsCount(6);
        SettingsUtil.setSettingsStrategy(opponentsIdsList, sharedPref, this);
        // Listens to the phone's own call state so that answering a regular phone call ends this
        // call. onDestroy undoes the registration with LISTEN_NONE.
        TelephonyManager tm = (TelephonyManager) App.getInstance().getSystemService(Service.TELEPHONY_SERVICE);
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Created when the service object is constructed, before onCreate, so the same instance is
     * registered in onCreate and unregistered in onDestroy.
     */
    PhoneStateListener listener = new PhoneStateListener() {
        /**
         * Callback invoked when device call state changes.
         * <p/>
         *
         * @param state          call state
         * @param incomingNumber incoming call phone number. If application does not have
         *                       {@link android.Manifest.permission#READ_PHONE_STATE READ_PHONE_STATE} permission, an empty
         *                       string will be passed as an argument.
         * @see TelephonyManager#CALL_STATE_IDLE
         * @see TelephonyManager#CALL_STATE_RINGING
         * @see TelephonyManager#CALL_STATE_OFFHOOK
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:   //挂断
                    System.out.println("挂断");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK://接听
                    Log.e("PhoneStateListener===", "来电接听");
                    // The chat note is written only when there is a session, its dialog is in the
                    // local database (otherwise currentDialog is null), and that dialog is
                    // private.
                    if (currentSession != null && currentDialog != null && currentDialog.getType().equals(QBDialogType.PRIVATE)) {
                        Log.e("PhoneStateListener===1", "来电接听");
                        QBChatMessage message = new QBChatMessage();
                        message.setSenderId("system");
                        message.setDialogId(currentSession.getDialogID());
                        message.setDateSent(System.currentTimeMillis());
                        message.setBody("通话被其他应用中断  重新拨打");
                        // The local body records the kind of call that was cut off: "1" for video
                        // and "0" for audio.
                        if (CallingService.this.isVideoCall){
                            message.setLocalBody("1");
                        }else{
                            message.setLocalBody("0");
                        }
                        MessageDbManager.getInstance(App.context).saveMessage(message, MainActivity.chattingDialog);
                        BroadcastManager.getInstance(App.context).sendBroadcast("com.jalbenia.action.telephoneOffHook");
                    }

                    // Screens are told the connection failed, using the same fixed user id that
                    // onCallAcceptByUser ignores. The session is then hung up whether or not the
                    // dialog was private.
                    if(WeMeetingRTCManager.getInstance().getCurrentCallStateCallback() != null){
                        Log.e("PhoneStateListener===2", "来电接听");
                        WeMeetingRTCManager.getInstance().getCurrentCallStateCallback().onConnectionFailedWithUser("kurento");
                    }
                    WeMeetingRTCManager.getInstance().hangUpCurrentSession();
                    Log.e("PhoneStateListener===3", "来电接听");
                    break;
                case TelephonyManager.CALL_STATE_RINGING://响铃:来电号码incomingNumber
                    // Ringing is only logged; the call is ended only once the phone call is
                    // answered.
                    System.out.println("响铃:来电号码" + incomingNumber);
                    break;
            }
        }
    };

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int i, int i1) {
        // With a null intent these reads are skipped and the flags keep their values from the
        // previous start. The first start overload never puts isJoin, so it reads as false.
        if (intent != null) {
            isVideoCall = intent.getExtras().getBoolean("conversation_type");
            isIncomingCall = intent.getExtras().getBoolean("conversation_reason");
            isInGroup = intent.getExtras().getBoolean("isInGroup");
            isJoin =  intent.getExtras().getBoolean("isJoin");
        }

        // Everything below needs a session. Without one, the command only updates the flags.
        if (currentSessionExist()) {

            String dialogID = currentSession.getSessionDescription().getDialogID();
            QBChatDialog chatDialog = QbDialogDbManager.getInstance(this).getDialogById(dialogID);

            boolean isPrivate;
            // A dialog that is missing from the local database is treated as private, so it gets
            // the one-to-one screens.
            if (chatDialog==null){
                isPrivate = true;
            }else{
                isPrivate = chatDialog.isPrivate();
            }

            // Only the first start takes the wake lock; later starts see it held and skip. This
            // leaves at most one lock for onDestroy to release.
            if (wakeLock == null)
                keepScreenOn(this, true);

            // The previous player is stopped before it is replaced, so a second start does not
            // leave a ringtone running with no reference to it.
            if (ringtonePlayer != null)
                ringtonePlayer.stop();
            ringtonePlayer = new RingtonePlayer(this, R.raw.music);
            // Only the calling side hears this tone. It stops when the other side accepts, starts
            // counting, informs, joins or sends a remote video track, or when the service is
            // destroyed.
            if(!isIncomingCall){
                ringtonePlayer.play(true);
            }
            Log.e(TAG, "isVideoCall = " + isVideoCall);
            Log.e(TAG, "isIncomingCall = " + isIncomingCall);
            // Screen choice by two flags: video and private opens VideoCallingActivity; video and
            // group opens VideoMeetingActivity with isInGroup; audio and private opens
            // AudioCallingActivity, told whether the call is incoming; audio and group opens
            // AudioMeetingActivity.
            if (isVideoCall && isPrivate){
                VideoCallingActivity.start(this);
            }else if (isVideoCall){
                VideoMeetingActivity.start(this, isInGroup);
            }else if (!isVideoCall && isPrivate){
                AudioCallingActivity.start(this, isIncomingCall);
            }else{
                AudioMeetingActivity.start(this);
            }

            // Only an incoming P2P audio or video session is accepted. An incoming conference
            // session, like any outgoing one, joins when isJoin is set and otherwise calls
            // startCall. Example: an incoming group video call with isJoin false goes to
            // startCall.
            if (isIncomingCall && (currentSession.getConferenceType().equals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_P2P_VIDEO) ||
                    currentSession.getConferenceType().equals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_P2P_AUDIO)) ){
                WeMeetingRTCManager.getInstance().acceptCall();
            }else if (isJoin) {
                WeMeetingRTCManager.getInstance().join();
            }else{
                WeMeetingRTCManager.getInstance().startCall();
            }
        }

        return super.onStartCommand(intent, Service.START_REDELIVER_INTENT, i1);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // A new binder is created on each bind, but every one returns this same service instance,
        // so bound screens call its public methods directly.
        return new MyBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup runs in this order: screen lock, session callbacks, ringtone, overlay, then the
        // phone state listener. Each step is guarded for fields that were never set.
        keepScreenOn(this, false);
        WeMeetingRTCManager.getInstance().releaseCurrentSession(this, this, this, this);
        if (ringtonePlayer != null)
            ringtonePlayer.stop();
        videoOpponents = null;
        removeWindow();
        TelephonyManager tm = (TelephonyManager) App.getInstance().getSystemService(Service.TELEPHONY_SERVICE);
        tm.listen(listener, PhoneStateListener.LISTEN_NONE);
    }


    private boolean currentSessionExist() {
        // Sets the currentSession field as a side effect, so callers read the field afterwards.
        // onCreate and onStartCommand both rely on this.
        currentSession = sessionManager.getCurrentSession();
        return currentSession != null;
    }


    private void initFields() {
        // Needs currentSession to be set, which is why onCreate calls it only after
        // currentSessionExist returned true.
        dbManager = QbUsersDbManager.getInstance(getApplicationContext());
        opponentsIdsList = currentSession.getAllOpponents();
        currentUser = IMManager.getCurrentUser();
        // Stays null when the session's dialog id is not stored locally. The notification and
        // overlay code then fall back to the one-to-one screens.
        currentDialog = QbDialogDbManager.getInstance(getApplicationContext()).getDialogById(currentSession.getDialogID());
    }

    final QBRTCSession getCurrentSession() {
        // Returns the cached field without asking the session manager again. The busy, hang-up,
        // inform, join, close and remote-track handlers compare against it.
        return currentSession;
    }

    private void showAudioNotification(){

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // On Android 8.0 and later a notification needs a channel, so the channel is created first
        // and the builder is given its id. Older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0
            notificationManager.createNotificationChannel(getNotificationChannel());
            builder = new Notification.Builder(CallingService.this, channelId);
        } else {
            builder = new Notification.Builder(CallingService.this);
        }

        builder.setSmallIcon(R.drawable.logo).setContentTitle("语音通话").setContentText(getText(R.string.notification_message));
        // Tapping the notification opens the audio meeting screen for a group dialog, and the
        // one-to-one audio screen otherwise, including when the dialog is unknown.
        Intent notificationIntent = new Intent(this, currentDialog != null && currentDialog.getType().equals(QBDialogType.GROUP)
                ? AudioMeetingActivity.class : AudioCallingActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The extras carry the per-user connection map and the seconds on the overlay timer at the
        // moment the notification is built. They are not updated afterwards.
        notificationIntent.putExtra("connect_state", connectState);
        notificationIntent.putExtra("seconds", TimeUtils.getChronometerSeconds(windowChronometer));
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification rewrite the extras
        // of one shared PendingIntent instead of creating another.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // notify shows the notification at once. startForeground with the same id then keeps the
        // service in the foreground until removeWindow or a tap on the overlay calls
        // stopForeground(true).
        notificationManager.notify(ONGOING_NOTIFICATION_ID, builder.build());
        startForeground(ONGOING_NOTIFICATION_ID, builder.build());
    }

    private void showVideoNotification(){

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0
            notificationManager.createNotificationChannel(getNotificationChannel());
            builder = new Notification.Builder(CallingService.this, channelId);
        } else {
            builder = new Notification.Builder(CallingService.this);
        }

        builder.setSmallIcon(R.drawable.logo).setContentTitle("视频通话").setContentText(getText(R.string.notification_message));
        Intent notificationIntent = new Intent(this, currentDialog != null && currentDialog.getType().equals(QBDialogType.GROUP)
                ? VideoMeetingActivity.class : VideoCallingActivity.class);
        // Unlike the audio notification, this one passes isInGroup to the target screen, matching
        // what VideoMeetingActivity.start receives elsewhere.
        notificationIntent.putExtra("isInGroup", isInGroup);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationIntent.putExtra("connect_state", connectState);
        notificationIntent.putExtra("seconds", TimeUtils.getChronometerSeconds(windowChronometer));
        builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        notificationManager.notify(ONGOING_NOTIFICATION_ID, builder.build());
        startForeground(ONGOING_NOTIFICATION_ID, builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationChannel getNotificationChannel() {
        // Default importance. Only called on Android 8.0 and later, as the annotation requires,
        // because channels do not exist before that.
        return new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Local binder: callers in the same process get the service object itself instead of a remote
     * interface.
     */
    public class MyBinder extends Binder {

        public CallingService getService(){

            return CallingService.this;
        }

    }

    /**
     * Latest raw touch position. y is shifted by the status-bar allowance, and both position
     * updaters read these values.
     */
    float x;
    float y;
    /**
     * Timer of the overlay shown most recently; it is replaced each time an overlay is inflated.
     * onStartCountFromUser starts it when a window is up.
     */
    private Chronometer windowChronometer;
    /**
     * True while the current touch still counts as a tap. Both click listeners return early when
     * it is false.
     */
    boolean isClick;
    /**
     * Where the finger touched inside the view at press time. Subtracting it from the raw position
     * keeps the window from jumping under the finger while it is dragged.
     */
    float mTouchStartX;
    float mTouchStartY;
    /**
     * Raw position at press time, recorded on ACTION_DOWN.
     */
    float StartX;
    float StartY;
    /**
     * Touch phase: 0 after press, 2 while moving, 1 after release.
     */
    int state;
    /**
     * Set from the isInGroup extra and passed on to VideoMeetingActivity and to the video
     * notification intent.
     */
    public boolean isInGroup = false;

    public void showCallWindow(){
        Log.d("CallActivity","show call window");
        // 创建浮动窗口
        view = LayoutInflater.from(this).inflate(
                R.layout.view_call_window, null);
        windowChronometer = (Chronometer) view.findViewById(R.id.window_chronometer);
        // startTime is an elapsedRealtime value, the same timebase Chronometer uses, so the timer
        // shows the time since the first connection. Example: connected at 100000 ms and window
        // shown at 160000 ms, the timer starts at 01:00. Zero means not connected yet, and
        // placeholder text is shown instead.
        if (startTime != 0) {
            windowChronometer.setBase(startTime);//计时器清零
            windowChronometer.start();//开始计时
        } else {
            windowChronometer.setText("连接中");
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps only. isClick is cleared by any move and set again on release only for
                // presses shorter than 100 ms, so a press held for 100 ms or longer does not open
                // the screen.
                if (!isClick) {
                    return;
                }
                // A group dialog reopens the meeting screen with both the connection map and the
                // saved messages. Any other dialog reopens the one-to-one screen with the map
                // alone.
                if (currentDialog != null && currentDialog.getType().equals(QBDialogType.GROUP)){
                    AudioMeetingActivity.start(CallingService.this, connectState, messages);
                }else {
                    AudioCallingActivity.start(CallingService.this, connectState);
                }
                // The call screen is in front again, so the service leaves the foreground and
                // drops the notification. The overlay itself stays until removeWindow runs.
                stopForeground(true);
            }
        });
        // The notification is built after the timer is set up, so its seconds extra reflects the
        // timer's current value.
        showAudioNotification();
        wm = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // This params object belongs to the application and is changed in place. Both overlay
        // methods and both position updaters write to this same instance.
        wmParams = ((App) getApplication()).getMywmParams();
        // Since Android 8.0, app overlays must use TYPE_APPLICATION_OVERLAY. Earlier versions get
        // a toast window type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;// 设置window type
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;// 设置window type
        }
        // The overlay never takes key focus, so key input keeps going to the app underneath, while
        // touches on the overlay itself still arrive.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        width = wm.getDefaultDisplay().getWidth();

        height = wm.getDefaultDisplay().getHeight();
        // The window starts at the right edge, halfway down. With LEFT|TOP gravity, x and y are
        // offsets of the window's top-left corner.
        wmParams.x = width;
        wmParams.y = height / 2;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.format = PixelFormat.RGBA_8888;
        wm.addView(view, wmParams);
        // Set only after addView succeeds. Every removal path checks it so the same view is not
        // removed twice.
        hasWindow = true;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns false for every event, so the view's own click handling
                // still runs afterwards and its click listener then reads isClick.
                DisplayMetrics dm = new DisplayMetrics();
                x = event.getRawX();
                y = event.getRawY() - 25;  //25是系统状态栏的高度
                Log.i("lk", "currP" + "currX" + x + "====currY" + y);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewStartTime = System.currentTimeMillis();
                        isClick = true;
                        state = 0;
                        StartX = x;
                        StartY = y;
                        mTouchStartX = event.getX();
                        mTouchStartY = event.getY();
                        Log.i("lK", "startP" + "startX" + mTouchStartX
                                + "====startY" + mTouchStartY);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        state = 2;
                        isClick = false;
                        updateViewPosition();
                        break;

                    case MotionEvent.ACTION_UP:
                        state = 1;
                        viewEndTime = System.currentTimeMillis();
                        // Snaps to an edge before the offsets are cleared on the next line,
                        // because updateEndViewPosition still needs them.
                        updateEndViewPosition();
                        mTouchStartX = mTouchStartY = 0;
                        // Decided on release alone: a press shorter than 100 ms counts as a tap.
                        // Example: down at 1000 ms and up at 1080 ms gives true; up at 1150 ms
                        // gives false.
                        isClick = (viewEndTime - viewStartTime < 100);
                        break;
                }
                return false;
            }
        });

    }
    /**
     * Press and release times in wall-clock milliseconds; only their difference matters.
     */
    long viewStartTime = 0;
    long viewEndTime = 0;

    public void showVideoWindow(QBRTCVideoTrack videoTrack){

        Log.e(TAG, "show call window");
        // 创建浮动窗口
        view = LayoutInflater.from(this).inflate(
                R.layout.view_call_window, null);
        QBRTCSurfaceView fullscreenVideoView = (QBRTCSurfaceView) view.findViewById(R.id.remote_video_view);
        View layoutCall = view.findViewById(R.id.layout_call);
        windowChronometer = (Chronometer) view.findViewById(R.id.window_chronometer);
        // With no connection time or no track, the timer shows placeholder text and the call
        // layout takes the place of the video view. Otherwise only the video is shown, and unlike
        // the audio window the timer is not started here.
        if (videoStartTime == 0 || videoTrack == null){
            windowChronometer.setText("连接中");
            fullscreenVideoView.setVisibility(View.GONE);
            layoutCall.setVisibility(View.VISIBLE);
        }else {
            fullscreenVideoView.setVisibility(View.VISIBLE);
            layoutCall.setVisibility(View.GONE);
        }
        showVideoNotification();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClick) {
                    return;
                }
                if (currentDialog != null && currentDialog.getType().equals(QBDialogType.GROUP)){
                    VideoMeetingActivity.start(CallingService.this, isInGroup);
                }else {
                    VideoCallingActivity.start(CallingService.this);
                }
                stopForeground(true);
            }
        });
        // With a null track this call returns at once, and the video view stays hidden.
        fillVideoView(fullscreenVideoView, videoTrack);
        wm = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        wmParams = ((App) getApplication()).getMywmParams();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;// 设置window type
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;// 设置window type
        }
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        width = wm.getDefaultDisplay().getWidth();

        height = wm.getDefaultDisplay().getHeight();
        wmParams.x = width;
        wmParams.y = height / 2;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.format = PixelFormat.RGBA_8888;
        wm.addView(view, wmParams);
        hasWindow = true;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DisplayMetrics dm = new DisplayMetrics();
                x = event.getRawX();
                y = event.getRawY() - 25;  //25是系统状态栏的高度
                Log.i("lk", "currP" + "currX" + x + "====currY" + y);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewStartTime = System.currentTimeMillis();
                        isClick = true;
                        state = 0;
                        StartX = x;
                        StartY = y;
                        mTouchStartX = event.getX();
                        mTouchStartY = event.getY();
                        Log.i("lK", "startP" + "startX" + mTouchStartX
                                + "====startY" + mTouchStartY);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        state = 2;
                        isClick = false;
                        updateViewPosition();
                        break;

                    case MotionEvent.ACTION_UP:
                        state = 1;
                        viewEndTime = System.currentTimeMillis();
                        // Same tap rule as the audio window. Here it is computed before the
                        // position update, which does not read it.
                        isClick = (viewEndTime - viewStartTime < 100);
                        updateEndViewPosition();
                        mTouchStartX = mTouchStartY = 0;
                        break;
                }
                return false;
            }
        });

    }


    boolean hasWindow = false;
    /**
     * Assigned when a window is shown. Removal is always guarded by hasWindow, which is only true
     * after this has been set.
     */
    WindowManager wm = null;
    private WindowManager.LayoutParams wmParams = null;
    /**
     * Overlay view inflated most recently. A second show call replaces this reference.
     */
    View view;

    /**
     * 移除窗口
     */
    public void removeWindow() {
        Log.e(TAG, "removeWindow");
        // Does nothing when no window was added. Otherwise the service also leaves the foreground
        // and drops its notification together with the overlay.
        if (view != null && hasWindow) {
            stopForeground(true);
            wm.removeView(view);
            hasWindow = false;
        }
    }

    private void fillVideoView(QBRTCSurfaceView videoView, QBRTCVideoTrack videoTrack) {
        if (videoTrack == null) {
            return;
        }
        // Detaches the renderer the track had, for example a call screen's view, before attaching
        // the overlay's view, so the track stops drawing into that one.
        videoTrack.removeRenderer(videoTrack.getRenderer());
        videoTrack.addRenderer(new VideoRenderer(videoView));
        // Aspect-fit scaling keeps the whole frame visible, letterboxed inside the small overlay.
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // videoTrackMap holds the remote tracks; only the local track is mirrored.
        videoView.setMirror(!videoTrackMap.containsValue(videoTrack));
        videoView.requestLayout();
    }

    /**
     * 随着手指移动更新悬浮window的位置
     */
    final void updateViewPosition() {
        // Window origin equals the raw finger position minus where the finger sits inside the
        // view. Example: raw x 500 with the finger 40 px from the view's left edge puts the window
        // at x 460.
        wmParams.x = (int) (x - mTouchStartX);
        wmParams.y = (int) (y - mTouchStartY);
        wm.updateViewLayout(view, wmParams);
    }

    /**
     * 当滑动按钮停止的时候，需要调整到最左边或者最右边
     */
    final void updateEndViewPosition() {
        wmParams.x = (int) (x - mTouchStartX);
        wmParams.y = (int) (y - mTouchStartY);
        // Snaps to the nearer side by comparing against half the width. Example: width 1080 and
        // release at x 400 gives 400 < 540, so x becomes 0; a release at x 700 gives x 1080.
        if (wmParams.x < width / 2) {
            wmParams.x = 0;
        } else {
            wmParams.x = width;
        }
        wm.updateViewLayout(view, wmParams);
    }


    /**
     * Per-user connection flags. They are passed to screens and notification intents, replaced by
     * saveConnectState, and given a false entry in onStartCountFromUser.
     */
    HashMap<String, Boolean> connectState = new HashMap<>();
    /**
     * Message list handed to AudioMeetingActivity when the group audio overlay is tapped.
     */
    ArrayList<String> messages = new ArrayList<>();

    public void saveConnectState(HashMap<String, Boolean> map) {
        // Stores the caller's map reference instead of a copy, so the caller and this service
        // share one map, including the entries put by onStartCountFromUser.
        this.connectState = map;

    }

    public void saveMessages(ArrayList<String> messages) {
        this.messages = messages;
    }

    public ArrayList<QBUser> getVideoOpponents() {
        return videoOpponents;
    }

    public void setVideoOpponents(ArrayList<QBUser> videoOpponents) {
        this.videoOpponents = videoOpponents;
    }

    /**
     * users must not be empty when there is no session, because only the first user is then read.
     * In that case a new call to "phone:" plus that user's phone number starts, and the service is
     * started again for it as an outgoing call. With a session, each user's phone id is broadcast
     * as a JSON array under the InviteUser action and invited into the current call.
     */
    final void changeToIms(List<QBUser> users, QBChatDialog dialog) {
        Log.d(TAG, "changeToIms()");
        if (currentSession == null) {
            QBUser user = users.get(0);
            ArrayList<String> rtcUsers = new ArrayList<>();
            rtcUsers.add("phone:" + user.getPhone());
            WeMeetingRTCManager.getInstance().startCall( rtcUsers, isVideoCall, dialog);
            // No pending intent is passed, and this overload leaves isJoin false, so
            // onStartCommand starts the new call instead of joining one.
            start(this, false, isVideoCall, null,isInGroup);
            Toaster.shortToast("您正在使用微会议电话联系对方");
        } else {
            List<String> rtcUsers = new ArrayList<>();
            for (QBUser user : users) {
                rtcUsers.add("phone:" + user.getPhone());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jalbenia.action.InviteUser").putExtra("result", new Gson().toJson(rtcUsers)));
            WeMeetingRTCManager.getInstance().inviteUser(rtcUsers);
            Toaster.shortToast("您正在使用微会议电话联系他人");
        }
    }

    CommonDialog outTimeDialog;
    private OuttimeOpponentsAdapter outTimeAdapter;


    /**
     * Offers to call a user who did not answer by phone instead. Confirm looks the user up by id
     * and passes a one-element list to changeToIms. Cancel removes the overlay and ringtone,
     * clears the timers and stops the service.
     */
    private void showImsDialog(final String userId, final QBChatDialog dialog) {
        CommonDialog dialog1 = new CommonDialog(this, R.layout.public_common_dialog);
        TextView textView = (TextView) dialog1.findViewById(R.id.txt_message);
        textView.setText("对方未接听语音聊天，您可以使用微会议电话，方便您及时联系对方");
        dialog1.setPositiveBtnTxt("微会议电话");
        dialog1.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                QBUser user = QbUsersDbManager.getInstance(CallingService.this).getUserById(userId);
                List<QBUser> users = new ArrayList<>();
                users.add(user);
                changeToIms(users, dialog);
                dialogInterface.dismiss();
            }
        });
        dialog1.setNegativeBtnTxt("取消");
        dialog1.setNegativeBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (view != null && hasWindow) {
                    wm.removeView(view);
                    hasWindow = false;
                    if (ringtonePlayer != null)
                        ringtonePlayer.stop();
                }
                startTime = 0;
                videoStartTime = 0;
                stopSelf();
                dialogInterface.dismiss();
            }
        });
        dialog1.setCancelable(false);
        dialog1.setCanceledOnTouchOutside(false);
        // A service has no activity window to attach a dialog to, so the dialog gets a toast
        // window type.
        dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        dialog1.show();
    }

    /**
     * Backs the timeout grid. Each call to showMeetingImsDialog appends the user who timed out,
     * and nothing here removes entries.
     */
    List<QBUser> outTimeUsers = new ArrayList<>();

    private void showMeetingImsDialog(final String userId, final QBChatDialog dialog) {

        // The dialog and its listeners are built only on the first call. They keep the selection
        // list made in that call, while later calls only append to outTimeUsers and refresh the
        // grid.
        QBUser user = QbUsersDbManager.getInstance(CallingService.this).getUserById(userId);
        outTimeUsers.add(user);
        final List<QBUser> users = new ArrayList<>();

        if (outTimeDialog == null) {
            outTimeDialog = new CommonDialog(getApplicationContext(), R.layout.layout_outtime_dialog);
            GridView usersGridView = (GridView) outTimeDialog.findViewById(R.id.grid_opponents);
            outTimeAdapter = new OuttimeOpponentsAdapter(getApplicationContext(), outTimeUsers);

            usersGridView.setAdapter(outTimeAdapter);

            usersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckBox image = (CheckBox) view.findViewById(R.id.checkbox);
                    // Each tap flips the checkbox and adds the user to the selection or removes
                    // it. Either way the user is marked as no longer waiting.
                    image.setChecked(!image.isChecked());
                    outTimeUsers.get(position).setWaiting(false);
                    if (image.isChecked()) {
                        users.add(outTimeUsers.get(position));

                    } else {
                        users.remove(outTimeUsers.get(position));
                    }
                }
            });
            outTimeDialog.setPositiveBtnTxt("微会议电话");
            outTimeDialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    changeToIms(users, dialog);
                    outTimeDialog.dismiss();
                }
            });
            outTimeDialog.setNegativeBtnTxt("取消");
            outTimeDialog.setNegativeBtnListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    outTimeDialog.dismiss();
                }
            });
            outTimeDialog.setCancelable(false);
            outTimeDialog.setCanceledOnTouchOutside(false);
            outTimeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        // A further timeout while the dialog is open only refreshes the grid with the longer list.
        if (outTimeDialog.isShowing()) {
            outTimeAdapter.notifyDataSetChanged();
            return;
        }
        outTimeDialog.show();
    }

    /**
     * elapsedRealtime of the first connection, or 0 while not connected. Every path that stops the
     * service resets both values to 0, which is what the overlays check to show placeholder text.
     */
    public long startTime = 0;
    public long videoStartTime = 0;

    @Override
    public void onStartConnectToUser(QBRTCSession qbrtcSession, String userId) {
        Log.e(TAG, "onStartConnectToUser = " + userId);
        // Only passes the connecting state on to the registered call-state callback, if there is
        // one.
        if(WeMeetingRTCManager.getInstance().getCurrentCallStateCallback() != null){
            WeMeetingRTCManager.getInstance().getCurrentCallStateCallback().onCallConnecting();
        }
    }

    @Override
    public void onConnectedToUser(QBRTCSession qbrtcSession, String userId) {
        Log.e(TAG, "onConnectedToUser = " + userId);

        // Only the first connected user sets these times, so users connecting later do not restart
        // the overlay timer.
        if (videoStartTime == 0){
            videoStartTime = SystemClock.elapsedRealtime();
        }
        if (startTime == 0){
            startTime = SystemClock.elapsedRealtime();
        }
        if(WeMeetingRTCManager.getInstance().getCurrentCallStateCallback() != null){
            WeMeetingRTCManager.getInstance().getCurrentCallStateCallback().onCallStarted();
        }
    }

    @Override
    public void onConnectionClosedForUser(QBRTCSession qbrtcSession, String userId) {
        // Only logged; closing a single user's connection changes no state here.
        Log.e(TAG, "onConnectionClosedForUser = " + userId);
    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession qbrtcSession, String userId) {
        Log.e(TAG, "onDisconnectedFromUser = " + userId);
        if(WeMeetingRTCManager.getInstance().getCurrentCallStateCallback() != null){
            WeMeetingRTCManager.getInstance().getCurrentCallStateCallback().onDisconnectedFromUser(userId);
        }
    }

    @Override
    public void onConnectionFailedWithUser(QBRTCSession qbrtcSession, String userId) {
        Log.d(TAG, "onConnectionFailedWithUser = " + userId);
    }

    /**
     * The user who did not answer is taken out of both opponent lists of the current session, and
     * the call screen is told.
     */
    @Override
    public void onUserNotAnswer(QBRTCSession qbrtcSession, String userId) {
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);
        if(WeMeetingRTCManager.getInstance().getRTCSessionUserCallback() != null) {
            WeMeetingRTCManager.getInstance().getRTCSessionUserCallback().onUserNotAnswer(qbrtcSession, userId);
        }
    }

    @Override
    public void onCallRejectByUser(QBRTCSession qbrtcSession, String userId, Map<String, String> map) {
        // Breaking right after the removal is needed, because continuing a for-each over the list
        // after removing from it can throw ConcurrentModificationException.
        if (videoOpponents != null) {
            for (QBUser user : videoOpponents) {
                if (user.getId().equals(userId)) {
                    videoOpponents.remove(user);
                    break;
                }
            }
        }


        if(WeMeetingRTCManager.getInstance().getRTCSessionUserCallback() != null) {
            WeMeetingRTCManager.getInstance().getRTCSessionUserCallback().onCallRejectByUser(qbrtcSession, userId, map);
        }


        Log.e(TAG, "onCallRejectByUser---" + qbrtcSession.getOpponents().toString());
        // The service ends only when the session has at most two opponents and the refusing user
        // is one of them. Example: with opponents [A, B], a refusal from A stops the service; with
        // [A, B, C], the call goes on.
        if (qbrtcSession.getOpponents().size() <= 2 && qbrtcSession.getOpponents().contains(userId)){
            if (view != null && hasWindow) {
                wm.removeView(view);
                hasWindow = false;
                if (ringtonePlayer != null)
                    ringtonePlayer.stop();
            }
            startTime = 0;
            videoStartTime = 0;
            stopSelf();
        }



    }

    /**
     * Remote tracks keyed by user id. They are added by onRemoteVideoTrackReceive and removed per
     * user on hang-up. fillVideoView uses the map to tell remote tracks from the local one, and
     * onStartCountFromUser uses it to attach a track to its opponent.
     */
    private Map<String, QBRTCVideoTrack> videoTrackMap = new HashMap<>();

    @Override
    public void onStartCountFromUser(final QBRTCSession session, final String userId, Map<String, String> userInfo) {
        Log.e(TAG, "receive StartCount = " + userId);
        // Records this user with false in the shared connection map before any other step.
        connectState.put(userId, false);
        if (startTime == 0){
            startTime = SystemClock.elapsedRealtime();
        }
        if (videoStartTime == 0){
            videoStartTime = SystemClock.elapsedRealtime();
        }

          // The timer is restarted only when an overlay is currently on screen; a window shown
          // later reads startTime itself.
          if (view != null && hasWindow){
              windowChronometer.setBase(startTime);//计时器清零
              windowChronometer.start();//开始计时
          }


        if (ringtonePlayer != null)
            ringtonePlayer.stop();
        if (videoOpponents != null && videoOpponents.size() > 0){
            for (QBUser user : videoOpponents){
                if (user.getId().equals(userId)){
                    // get returns null when no remote track has arrived yet for this user, and the
                    // opponent then holds no track.
                    user.setVideoTrack(videoTrackMap.get(userId));
                    user.setWaiting(false);
                    break;
                }
            }
        }

        // The screen callback is looked up when the runnable runs, 500 ms later, so a callback
        // registered within that time still gets the event. The Handler posts to the looper of the
        // thread that delivered this event.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WeMeetingRTCManager.getInstance().getRTCSessionUserCallback() != null) {
                    Log.e(TAG, "sessionUserCallback onReceiveStartCount = " + userId);
                    WeMeetingRTCManager.getInstance().getRTCSessionUserCallback().onReceiveStartCount(session, userId);
                }
            }
        }, 500);
    }

    @Override
    public void onReceiveBusyFromUser(final QBRTCSession qbrtcSession, final String userId, Map<String, String> map) {
        Log.e(TAG, "Audio onReceiveBusyFromUser = " + userId);
        // Busy replies from any other session are ignored.
        if (!qbrtcSession.equals(getCurrentSession())) {
            return;
        }
        if (videoOpponents != null) {
            for (QBUser user : videoOpponents) {
                if (user.getId().equals(userId)) {
                    videoOpponents.remove(user);
                    break;
                }
            }
        }
        // Same deferred lookup as in onStartCountFromUser, with a 100 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WeMeetingRTCManager.getInstance().getRTCSessionUserCallback() != null) {
                    WeMeetingRTCManager.getInstance().getRTCSessionUserCallback().onUserBusy(qbrtcSession, userId);
                }
            }
        }, 100);
        Log.e(TAG, "onReceiveBusyFromUser---" + qbrtcSession.getOpponents().toString());
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);
        if (qbrtcSession.getOpponents().size() <= 2 && qbrtcSession.getOpponents().contains(userId)){
            if (view != null && hasWindow) {
                wm.removeView(view);
                hasWindow = false;
                if (ringtonePlayer != null)
                    ringtonePlayer.stop();
            }
            startTime = 0;
            videoStartTime = 0;
            stopSelf();
        }

    }

    @Override
    public void onReceiveOutTimeFromUser(QBRTCSession session, String userId, Map<String, String> userInfo) {

        // Here the screen callback is told before the user is removed from the opponent lists.
        if(WeMeetingRTCManager.getInstance().getRTCSessionUserCallback() != null) {
            WeMeetingRTCManager.getInstance().getRTCSessionUserCallback().onUserOutTime(session, userId);
        }
        if (videoOpponents != null){
            for (QBUser user: videoOpponents){
                if (user.getId().equals(userId)){
                    videoOpponents.remove(user);
                    break;
                }
            }
        }
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);
        if (session.getOpponents().size() <= 2 && session.getOpponents().contains(userId)){
            if (view != null && hasWindow) {
                wm.removeView(view);
                hasWindow = false;
                if (ringtonePlayer != null)
                    ringtonePlayer.stop();
            }
            startTime = 0;
            videoStartTime = 0;
            stopSelf();
        }
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, String s, Map<String, String> map) {
        Log.d(TAG, "Accept = " + s);
        // The fixed id handled here is not a real opponent, so its acceptance neither stops the
        // ringtone nor reaches the screens.
        if(s.equals("kurento")) return;
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
        if(WeMeetingRTCManager.getInstance().getRTCSessionUserCallback() != null) {
            WeMeetingRTCManager.getInstance().getRTCSessionUserCallback().onCallAcceptByUser(session, s, map);
        }
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession qbrtcSession, String opponentId, Map<String, String> map) {
        Log.d(TAG, "HangUp = " + qbrtcSession);
        Log.e(TAG, "onReceiveHangUpFromUser---" + qbrtcSession.getOpponents().toString());
        // This check runs before the opponent is removed from the session's lists. Example: with
        // opponents [A, B], a hang-up from B stops the service; with [A, B, C], only B's entries
        // are removed.
        if (qbrtcSession.getOpponents().size() <= 2 && qbrtcSession.getOpponents().contains(opponentId)){
            if (view != null && hasWindow) {
                wm.removeView(view);
                hasWindow = false;
                if (ringtonePlayer != null)
                    ringtonePlayer.stop();
            }
            startTime = 0;
            videoStartTime = 0;
            stopSelf();
        }
        if (videoOpponents != null){
            for (QBUser user : videoOpponents){
                if (user.getId().equals(opponentId)){
                    videoOpponents.remove(user);
                    break;
                }
            }
        }
        currentSession.getOpponents().remove(opponentId);
        currentSession.getAllOpponents().remove(opponentId);
        // Drops the departed user's remote track so that fillVideoView and onStartCountFromUser no
        // longer find it.
        if (videoTrackMap != null  && videoTrackMap.containsKey(opponentId)){
            videoTrackMap.remove(opponentId);
        }
        Log.e(TAG, "initiator hung up_in the call");

        if (qbrtcSession.equals(getCurrentSession())) {
            // When the caller hangs up, the ringtone is stopped before the screens are told.
            if (opponentId.equals(qbrtcSession.getCallerID())) {
                if (ringtonePlayer != null) {
                    ringtonePlayer.stop();
                }

                Log.d(TAG, "initiator hung up_in the call");
            }

            if(WeMeetingRTCManager.getInstance().getRTCSessionUserCallback() != null) {
                WeMeetingRTCManager.getInstance().getRTCSessionUserCallback().onReceiveHangUpFromUser(qbrtcSession, opponentId);
            }
        }
    }

    public boolean isJoin = false;

    @Override
    public void onReceiveInformFromUser(QBRTCSession qbrtcSession, String s, Map<String, String> map) {
        if (qbrtcSession.equals(getCurrentSession())) {
            Log.d(TAG, "Receive Inform From User");
            if (qbrtcSession.getNewOpponents().size() != 0) {
                ArrayList<String> newOpponentIDs = (ArrayList<String>) qbrtcSession.getNewOpponents();

                // The new opponents are looked up in the local user database before being merged
                // into the shared list.
                ArrayList<QBUser> opponentUsers = dbManager.getUsersByIds(newOpponentIDs);
                Log.e(TAG, "Video InviteInform newOpponentIDs= " + newOpponentIDs);
                if (videoOpponents == null) {
                    videoOpponents = new ArrayList<>();
                }
                videoOpponents.addAll(opponentUsers);
                // Removes duplicates while keeping first-seen order, using QBUser's equals and
                // hashCode. Example: [A, B] plus new [B, C] gives [A, B, B, C], then [A, B, C].
                LinkedHashSet<QBUser> set = new LinkedHashSet<>(videoOpponents.size());
                set.addAll(videoOpponents);
                videoOpponents.clear();
                videoOpponents.addAll(set);

            }


            if(WeMeetingRTCManager.getInstance().getRTCSessionUserCallback() != null) {
            WeMeetingRTCManager.getInstance().getRTCSessionUserCallback().onReceiveInformFromUser(qbrtcSession, s);
        }
            if (ringtonePlayer != null) {
                ringtonePlayer.stop();
            }
        }
    }

    @Override
    public void onReceiveJoin(QBRTCSession qbrtcSession, String userId, Map<String, String> map) {
        if (qbrtcSession.equals(getCurrentSession())) {
            Log.d(TAG, "Receive Join From User");

            ArrayList<String> opponentIDs = new ArrayList<>();
            opponentIDs.add(userId);
            ArrayList<QBUser> opponentUsers = dbManager.getUsersByIds(opponentIDs);
            // Adds the joined user only if it is not in the list yet. When the list is still null,
            // the user is not recorded here, but the screens are still told.
            if (videoOpponents != null) {
                opponentUsers.removeAll(videoOpponents);
                videoOpponents.addAll(opponentUsers);
            }
            if(WeMeetingRTCManager.getInstance().getRTCSessionUserCallback() != null) {
                WeMeetingRTCManager.getInstance().getRTCSessionUserCallback().onReceiveJoin(qbrtcSession, userId);
            }
            if (ringtonePlayer != null) {
                ringtonePlayer.stop();
            }
        }
    }

    @Override
    public void onUserNoActions(QBRTCSession qbrtcSession, String opponentId) {

    }

    @Override
    public void onSessionStartClose(QBRTCSession qbrtcSession) {

    }

    @Override
    public void onSessionClosed(QBRTCSession qbrtcSession) {
        Log.e(TAG, "Session " + qbrtcSession.getSessionID() + " start stop session");

        // Only the current session's close releases the callbacks, clears the timers and stops the
        // service.
        if (qbrtcSession.equals(getCurrentSession())) {
            Log.e(TAG, "Stop session");
            WeMeetingRTCManager.getInstance().releaseCurrentSession(this, this, this, this);
            startTime = 0;
            videoStartTime = 0;
            stopSelf();
        }
    }

    @Override
    public void onLocalVideoTrackReceive(final QBRTCSession qbrtcSession, final QBRTCVideoTrack videoTrack) {

        // The local track is passed on 600 ms later, and the video-track callback is looked up
        // only when the runnable runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WeMeetingRTCManager.getInstance().getServiceVideoTracksCallback() != null) {
                    Log.e(TAG, "onLocalVideoTrackReceive");
                    WeMeetingRTCManager.getInstance().getServiceVideoTracksCallback().onLocalVideoTrackReceive(qbrtcSession, videoTrack);
                }else{
                    Log.e(TAG, "onLocalVideoTrackReceive====null");
                }
            }
        }, 600);

    }

    @Override
    public void onRemoteVideoTrackReceive(final QBRTCSession qbrtcSession, final QBRTCVideoTrack videoTrack, final String userId) {
        Log.d(TAG, "onRemoteVideoTrackReceive");
        // Stored before anything else, replacing any earlier track from the same user, so that
        // later count and rendering steps find it.
        videoTrackMap.put(userId, videoTrack);
        
        if (videoOpponents != null && videoOpponents.size() > 0) {
            // No break here: every list entry with this id gets the track and is marked as no
            // longer waiting.
            for (int i = 0; i < videoOpponents.size(); i++) {
                if (videoOpponents.get(i).getId().equals(userId)){
                    videoOpponents.get(i).setVideoTrack(videoTrack);
                    videoOpponents.get(i).setWaiting(false);
                }
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WeMeetingRTCManager.getInstance().getServiceVideoTracksCallback() != null)
                    WeMeetingRTCManager.getInstance().getServiceVideoTracksCallback().onRemoteVideoTrackReceive(qbrtcSession, videoTrack, userId);
                // Only a track from the current session stops the ringtone.
                if (qbrtcSession.equals(getCurrentSession())){
                    if (ringtonePlayer != null){
                        ringtonePlayer.stop();
                    }
                }
            }
        }, 600);
    }

    private void keepScreenOn(Context context, boolean on) {
        if (on) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A bright screen lock that also wakes the screen when acquired and keeps it lit
            // briefly after release.
            wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "==KeepScreenOn==");
            // Acquired without a timeout, so it is held until keepScreenOn(false) runs in
            // onDestroy.
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Sign-on, connect and auth events from the socket need no action here; only onConnectFailure
     * ends the call.
     */
    @Override
    public void singleSignOn() {

    }

    @Override
    public void onConnectSuccess() {

    }

    @Override
    public void onAuthSuccess() {

    }

    @Override
    public void onConnectFailure() {
        // Order: screens are told with a null user id, then the session is hung up and released,
        // the timers are cleared, and the service stops.
        if (WeMeetingRTCManager.getInstance().getCurrentCallStateCallback() != null) {
            WeMeetingRTCManager.getInstance().getCurrentCallStateCallback().onConnectionFailedWithUser(null);
        }
        WeMeetingRTCManager.getInstance().hangUpCurrentSession();
        WeMeetingRTCManager.getInstance().releaseCurrentSession(this, this, this, this);
        startTime = 0;
        videoStartTime = 0;
        stopSelf();
    }

    @Override
    public void onError(QBRTCSession qbrtcSession, QBRTCException e) {
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onSuccessSendingPacket(QBSignalingSpec.QBSignalCMD qbSignalCMD, String s) {

    }

    @Override
    public void onErrorSendingPacket(QBSignalingSpec.QBSignalCMD qbSignalCMD, String s, QBRTCSignalException e) {

    }

    @Override
    public void onDisconnectedTimeoutFromUser(QBRTCSession qbrtcSession, String s) {

    }

    @Override
    public void onReceiveNewSession(QBRTCSession qbrtcSession) {

    }

    @Override
    public void onReceiveNewSessionInfo(QBRTCSession qbrtcSession, String s) {

    }


    /**
     * These six methods hold no state. Each one forwards to the manager singleton, where the event
     * handlers above look the callbacks up.
     */
    public void addRTCSessionUserCallback(QBRTCSessionUserCallback sessionUserCallback) {
      WeMeetingRTCManager.getInstance().addRTCSessionUserCallback(sessionUserCallback);
    }

    public void removeRTCSessionUserCallback(QBRTCSessionUserCallback sessionUserCallback) {
      WeMeetingRTCManager.getInstance().removeRTCSessionUserCallback(sessionUserCallback);
    }

    public void addCurrentCallStateCallback(CurrentCallStateCallback callStateCallback) {
        WeMeetingRTCManager.getInstance().addCurrentCallStateCallback(callStateCallback);
    }

    public void removeCurrentCallStateCallback(CurrentCallStateCallback callStateCallback) {

        WeMeetingRTCManager.getInstance().removeCurrentCallStateCallback(callStateCallback);
    }

    public void addServiceVideoTracksCallback(ServiceVideoTracksCallback videoTracksCallback) {

        WeMeetingRTCManager.getInstance().addServiceVideoTracksCallback(videoTracksCallback);
    }

    public void removeServiceVideoTracksCallback(ServiceVideoTracksCallback videoTracksCallback) {

        WeMeetingRTCManager.getInstance().removeServiceVideoTracksCallback(videoTracksCallback);
    }
}
