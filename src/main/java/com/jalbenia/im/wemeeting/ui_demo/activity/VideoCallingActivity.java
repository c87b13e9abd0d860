/*
 * Runs the full-screen video call screen for the call session held by WebRtcSessionManager and
 * works with the bound CallingService, which keeps call state while this screen is closed.
 * onCreate binds the service and builds the views from the session. Once the service connects, the
 * activity registers as its call, user and video-track listener, then reruns the timer, opponent
 * list and video layout from the service's saved state. Incoming local and remote tracks are
 * routed into a small local view and a full-screen remote view. Hiding hands the remote track and
 * opponent list back to the service's window; hanging up or any terminal call event stops the
 * service and finishes.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalbenia.im.core.utils.QbDialogHolder;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.videochat.webrtc.QBMediaStreamManager;
import com.jalbenia.im.videochat.webrtc.QBRTCSession;
import com.jalbenia.im.videochat.webrtc.QBRTCTypes;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.videochat.webrtc.WebRtcSessionManager;
import com.jalbenia.im.videochat.webrtc.callbacks.CurrentCallStateCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.QBRTCSessionUserCallback;
import com.jalbenia.im.videochat.webrtc.callbacks.ServiceVideoTracksCallback;
import com.jalbenia.im.videochat.webrtc.view.QBRTCSurfaceView;
import com.jalbenia.im.videochat.webrtc.view.QBRTCVideoTrack;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.services.CallingService;
import com.jalbenia.im.wemeeting.ui.activity.PermissionsActivity;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.utils.Consts;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

public class VideoCallingActivity extends CoreBaseActivity implements
        CurrentCallStateCallback, QBRTCSessionUserCallback,
        ServiceVideoTracksCallback {

    static final String TAG = VideoCallingActivity.class.getSimpleName();
    Activity mActivity;
    CallingService mService;
    ToggleButton cameraToggle;
    ImageView handUpVideoCall;
    private ToggleButton micToggle, speakerToggle, cameraSwitch;
    private ImageView buttonHide;
    private View outgoingOpponentsRelativeLayout, layoutActionButton;
    private QBRTCSurfaceView remoteFullScreenVideoView;
    private QBRTCSurfaceView localSmallVideoView;
    private boolean connectionEstablished, isLocalVideoFullScreen;
    private TextView tvWait;
    /**
     * Builds the launch intent for this screen. NEW_TASK lets a non-activity context such as a
     * service start it, and REORDER_TO_FRONT brings an existing instance forward rather than
     * stacking a second one.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, VideoCallingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    private Chronometer timerChronometer;
    private QBRTCVideoTrack localVideoTrack, remoteVideoTrack;
    /**
     * Call members with the current user at index 0 and the user shown full screen at index 1;
     * initOpponentsList keeps this order and the rest of the class reads those two positions.
     */
    private ArrayList<QBUser> opponents;
    private ArrayList<String> opponentIDs;
    private QBChatDialog currentDialog = null;
    /**
     * Video tracks keyed by user id, filled as the local and remote track callbacks arrive.
     */
    private Map<String, QBRTCVideoTrack> videoTrackMap = new HashMap<>();
    private QBUser fullScreenUser, currentUser;
    /**
     * Set by the camera-off toggle; DISABLED_FROM_USER makes switchCamera do nothing while the
     * user has the camera off.
     */
    CameraState cameraState = CameraState.NONE;
    private boolean isVideoCall = true;
    private String fullScreenUserId;
    private QBRTCTypes.QBConferenceType qbConferenceType;
    private QbUsersDbManager dbManager;
    boolean isCurrentCameraFront = true;
    private QBRTCSession currentSession;
    private WebRtcSessionManager sessionManager;
    /**
     * True only while a bindService call has succeeded and has not been undone; every unbind path
     * checks it and resets it, so unbindService runs at most once per bind.
     */
    private boolean isBind = false;

    /**
     * Sends the user to PermissionsActivity when any permission in Consts.CALLPERMISSIONS is still
     * missing; nothing happens when all are granted.
     */
    private void checkPermission() {
        boolean iflack = checker.lacksPermissions(Consts.CALLPERMISSIONS);
        if (iflack) {
            startPermissionsActivity(false);
        }
    }

    enum CameraState {
        NONE,
        DISABLED_FROM_USER,
        ENABLED_FROM_USER
    }

    private void startPermissionsActivity(boolean checkOnly) {
        PermissionsActivity.startActivity(this, checkOnly,
                Consts.CALLPERMISSIONS);
    }

    private PermissionsChecker checker;
    private static final int REQUEST_CODE_CHECK_PERMISSION = 1001;
    private static final int REQUEST_CODE_SELECT_PEOPLE = 1101;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        // Called on the main thread once the bind completes. Until then mService is null, so the
        // setup that needs the service is repeated here by way of serviceHandler.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            CallingService.MyBinder binder = (CallingService.MyBinder) service;
            mService = binder.getService();
            // Registers this activity for session user events, call state changes and video track
            // delivery; onDestroy removes the same three before unbinding.
            mService.addRTCSessionUserCallback(VideoCallingActivity.this);
            mService.addCurrentCallStateCallback(VideoCallingActivity.this);
            mService.addServiceVideoTracksCallback(VideoCallingActivity.this);
            mService.removeWindow();

            // Posts message 1 rather than calling the setup directly, so timer, opponent list and
            // video layout are redone on the next main-loop pass now that the service is known.
            Message message = serviceHandler.obtainMessage();
            message.what = 1;
            serviceHandler.sendMessage(message);

        }
    };

    Handler serviceHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Reruns the service-dependent setup: the timer resumes from the service start time,
            // the opponent list may now come from the service, and the views are refilled with the
            // tracks that list carries.
            if (msg.what == 1) {
                startTimer();
                initOpponentsList();
                initVideoScreen();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Binding is asynchronous, so mService stays null for the rest of onCreate; isBind only
        // records whether the bind request was accepted.
        isBind = bindService(new Intent(this, CallingService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        setContentView(R.layout.activity_video_calling);
        sessionManager = WebRtcSessionManager.getInstance(this);
        currentSession = sessionManager.getCurrentSession();
        // The RTC manager is a singleton, so this listener is cleared in onDestroy. A failed
        // signal send opens the warning dialog on the UI thread unless the activity is already
        // finishing.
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
        // With no active session there is nothing to show: undo the bind, stop the service if it
        // is already known, and finish before any views or fields are set up.
        if (currentSession == null) {
            Log.d(TAG, "currentSession = null onStart");
            if (isBind) {
                unbindService(mConnection);
                isBind = false;
            }
            if (mService != null) {
                mService.stopSelf();
            }
            finish();
            return;
        }
        initFields();
        initViews();
        initButtonsListener();
        checker = new PermissionsChecker(getApplicationContext());
        checkPermission();
    }

    /**
     * Blocking dialog with one button: negative button hidden, back and outside touches ignored,
     * so its positive button, which ends the call, is the only way out.
     */
    final void showWarningDialog() {
        CommonDialog dialog = new CommonDialog(this,R.layout.change_userinfo_dialog);

        dialog.setTitle("您不是对方的好友，不能进行视频通话");
        dialog.hideNegativeBtn();
        dialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                hangUpCurrentSession();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // Listeners are removed while mService is still valid and before unbinding, so the service
        // stops calling back into a destroyed activity.
        if (mService != null) {
            mService.removeRTCSessionUserCallback(this);
            mService.removeCurrentCallStateCallback(this);
            mService.removeServiceVideoTracksCallback(this);
        }
        if (isBind) {
            unbindService(mConnection);
            isBind = false;
        }
        WeMeetingRTCManager.getInstance().setSignalSendListener(null);
        super.onDestroy();

    }
    /**
     * Needs a non-null current session; onCreate returns early before this runs if there is none.
     * The call counts as video for either the MCU or the P2P video conference type.
     */
    private void initFields() {
        currentUser = IMManager.getCurrentUser();
        dbManager = QbUsersDbManager.getInstance(getApplicationContext());
        sessionManager = WebRtcSessionManager.getInstance(this);
        currentSession = sessionManager.getCurrentSession();
        initOpponentsList();
        qbConferenceType = currentSession.getConferenceType();
        timerChronometer = (Chronometer) _findViewById(R.id.timer_chronometer_action_bar);
        isVideoCall = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_MCU_VIDEO.equals(currentSession.getConferenceType())
                || QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_P2P_VIDEO.equals(currentSession.getConferenceType());
    }

    /**
     * Builds the member list from one of two sources. Until the service has a saved list, it is
     * taken from the database by the session's opponent ids, with the caller added. After a hide,
     * the list the service saved is reused as it is. Either way the list must hold at least two
     * users, because index 1 is read as the full-screen user.
     */
    final void initOpponentsList() {
        if (mService == null || mService.getVideoOpponents() == null) {
            opponents = dbManager.getUsersByIds(currentSession.getOpponents());
            // Passing the users through a set drops duplicates, such as the caller when it is also
            // among the opponents, but loses order; the loop below restores the current user to
            // the front.
            Set<QBUser> opponentsHashSet = new HashSet<>(opponents);
            QBUser callerUser = dbManager.getUserById(currentSession.getCallerID());
            if (callerUser != null) {
                opponentsHashSet.add(callerUser);
            }
            opponents = new ArrayList<>(opponentsHashSet);
            // Move the current user to the front of the list
            for (QBUser user : opponents) {
                if (user.getId().equals(currentUser.getId())) {
                    opponents.remove(user);
                    opponents.add(0, user);
                    // Leaving the loop straight after changing the list keeps the for-each
                    // iterator from stepping over the modified list.
                    break;
                }
            }
        } else {
            // The list object is kept and refilled when it already exists, so code holding the
            // same reference sees the new contents.
            if (opponents != null) {
                opponents.clear();
            } else {
                opponents = new ArrayList<QBUser>();
            }
            opponents.addAll(mService.getVideoOpponents());
        }

        Log.d(TAG, "opponents: " + opponents.toString());
        opponentIDs = new ArrayList<>();
        for (QBUser user : opponents) {
            opponentIDs.add(user.getId());
        }
        // Index 0 is the current user and index 1 the single user shown full screen; currentUser
        // is reset to the list entry so it carries that entry's video track and waiting flag.
        fullScreenUserId = opponentIDs.get(1);
        fullScreenUser = opponents.get(1);
        currentUser = opponents.get(0);
    }

    private void initViews() {
        remoteFullScreenVideoView = (QBRTCSurfaceView) _findViewById(R.id.remote_video_view);
        localSmallVideoView = (QBRTCSurfaceView) _findViewById(R.id.local_video_view);
        localSmallVideoView.setVisibility(View.VISIBLE);
        // Sizing must happen before the surface is laid out; the overlay flag keeps the small view
        // drawn above the full-screen surface view.
        initCorrectSizeForLocalView();
        localSmallVideoView.setZOrderMediaOverlay(true);


        cameraToggle = (ToggleButton) _findViewById(R.id.toggle_camera_close);
        cameraSwitch = (ToggleButton) _findViewById(R.id.toggle_camera_switch);
        speakerToggle = (ToggleButton) _findViewById(R.id.toggle_speaker);
        micToggle = (ToggleButton) _findViewById(R.id.toggle_mic);
        handUpVideoCall = (ImageView) _findViewById(R.id.button_hangup_call);
        buttonHide = (ImageView) _findViewById(R.id.button_hide);
        outgoingOpponentsRelativeLayout = _findViewById(R.id.layout_background_outgoing_screen);
        tvWait = (TextView) _findViewById( R.id.tv_wait);
        layoutActionButton = _findViewById(R.id.layout_action_buttons);
        // Needs the views above because it toggles the outgoing layout and the action buttons.
        initVideoScreen();
        ImageView avatarView = (ImageView) _findViewById(R.id.image_caller_avatar);
        TextView defaultAvatar = (TextView) _findViewById(R.id.default_avatar);
        TextView textOpponentName = (TextView) _findViewById(R.id.text_opponent_name);
        QBUser user = fullScreenUser;
        // Name shown for the full-screen user; the avatar falls back to text when the user has no
        // avatar image but does have a name.
        String name = QbDialogUtils.getUserName(null,user);
        textOpponentName.setText(name);
        if (TextUtils.isEmpty(user.getAvatar()) && ! TextUtils.isEmpty(name)) {
            // Keeps only the last two characters, e.g. "abcd" shows as "cd"; names of one or two
            // characters stay whole.
            if(name.length()>2){
                name = name.substring(name.length()-2,name.length());
            }
            // The circle color comes from the hash of the shown text, so the same text always gets
            // the same color.
            int color = UiUtils.getCircleColor(name.hashCode());
            GradientDrawable drawable = (GradientDrawable) defaultAvatar.getBackground();
            drawable.setColor(color);
            defaultAvatar.setText(name);
            avatarView.setVisibility(View.GONE);
            defaultAvatar.setVisibility(View.VISIBLE);
        }else {
            // Otherwise Glide loads the avatar source into the image view; this branch is also
            // taken when the name is empty.
            Glide.with(this).load(user.getAvatar()).into(avatarView);
            avatarView.setVisibility(View.VISIBLE);
            defaultAvatar.setVisibility(View.GONE);
        }
    }

    private void initCorrectSizeForLocalView() {

        ViewGroup.LayoutParams params = localSmallVideoView.getLayoutParams();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenWidthPx = displaymetrics.widthPixels;
        Log.d(TAG, "screenWidthPx " + screenWidthPx);

        // Local preview box from screen width: for 1080 px, 1080 * 0.3 = 324, 324 / 2 = 162, 162 *
        // 3 = 486, so params get width 324 and height 486, a portrait box 1.5 times as tall as
        // wide. Integer division drops fractions before the multiply.
        int previewVideoHeight = (int) (screenWidthPx * 0.3);
        int previewVideoWidth = previewVideoHeight / 2;
        previewVideoWidth = previewVideoWidth * 3;

        params.width = previewVideoHeight;
        params.height = previewVideoWidth;

        localSmallVideoView.setLayoutParams(params);

    }

    final void startTimer() {
        // A zero start time means the service has not recorded a call start, so the timer stays
        // hidden. Because the base comes from the service, the shown time carries on across hiding
        // and reopening this screen.
        if (mService == null || mService.videoStartTime == 0)
            return;
        timerChronometer.setVisibility(View.VISIBLE);
        timerChronometer.setBase(mService.videoStartTime);
        timerChronometer.start();
    }

    private void stopTimer() {
        if (timerChronometer != null) {
            timerChronometer.stop();
        }
    }

    private void initButtonsListener() {

        // A checked mic toggle means muted, hence the negation.
        micToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setAudioEnabled(!b);
            }
        });
        handUpVideoCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap cannot start another hang-up. The
                // RTC manager hangs up the session first, then the local hang-up stops the service
                // and finishes.
                handUpVideoCall.setEnabled(false);
                handUpVideoCall.setActivated(false);
                WeMeetingRTCManager.getInstance()
                        .hangUpCurrentSession();
                hangUpCurrentSession();
                Log.d(TAG, "Call is stopped");
            }

        });
        cameraToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A checked camera toggle means camera off; the state is recorded first so
                // switchCamera refuses to act while the camera is off.
                cameraState = b ? CameraState.DISABLED_FROM_USER : CameraState.ENABLED_FROM_USER;
                toggleCamera(!b);
            }
        });
        speakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setSpeakerEnabled(b);
            }
        });
        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                switchCamera(compoundButton);
            }
        });
        // Hiding goes through the overlay permission check, which decides whether the call moves
        // to the service window now or after the settings screen returns.
        buttonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "hide click");
                hideCalling();
            }
        });
    }

    /**
     * This method is responsible for determining condition which video we should set as full screen.
     */
    final void initVideoScreen() {

        // The normal call layout is used when the full-screen user is the caller (this side was
        // called) or that user is no longer waiting: action buttons shown, local track in the
        // small view, remote track full screen. Otherwise the outgoing screen stays up with the
        // local preview full screen.
        if (currentSession.getCallerID().equals(fullScreenUserId) || !fullScreenUser.isWaiting()) {
            outgoingOpponentsRelativeLayout.setVisibility(View.GONE);
            layoutActionButton.setVisibility(View.VISIBLE);
            Log.e(TAG, "currentUser.getVideoTrack() == null" + (currentUser.getVideoTrack() == null));

            // fillVideoView skips null tracks, so a track that has not arrived yet leaves the view
            // empty until a track callback fills it.
            fillVideoView(localSmallVideoView, currentUser.getVideoTrack());
            fillVideoView(remoteFullScreenVideoView, fullScreenUser.getVideoTrack());
        } else {
            outgoingOpponentsRelativeLayout.setVisibility(View.VISIBLE);
            fillVideoView(remoteFullScreenVideoView, currentUser.getVideoTrack());
        }
    }

    /**
     * Also hides the waiting text, which initVideoScreen does not touch.
     */
    private void hideOutgoingScreen() {
        outgoingOpponentsRelativeLayout.setVisibility(View.GONE);
        tvWait.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.conversation_fragment, menu);
        MenuItem addPeopleItem = menu.findItem(R.id.button_add_opponent);
        // The last cached dialog whose id matches the session's dialog id wins. The add-people
        // item is hidden when no dialog matches or the dialog is private.
        List<QBChatDialog> dialogList = QbDialogHolder.getInstance().getDialogList();
        for (QBChatDialog dialog : dialogList) {
            if (dialog.getDialogId().equals(currentSession.getDialogID())) {
                currentDialog = dialog;
            }
        }
        if (currentDialog == null || currentDialog.getType().equals(QBDialogType.PRIVATE)) {
            addPeopleItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    // Swallow back, home and menu keys while the call screen is shown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, e);
    }
    @SuppressLint("NewApi")
    public void checkDrawOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_CHECK_PERMISSION);
            } else {

                mService.showVideoWindow(fullScreenUser.getVideoTrack());
                mService.setVideoOpponents(opponents);
                if (isBind) {
                    unbindService(mConnection);
                    isBind = false;
                }
                finish();
            }
        } else {
            mService.showVideoWindow(fullScreenUser.getVideoTrack());
            mService.setVideoOpponents(opponents);
            if (isBind) {
                unbindService(mConnection);
                isBind = false;
            }
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the overlay request is handled. If the user came back without granting, nothing
        // happens and the call stays on this screen.
        if (requestCode == REQUEST_CODE_CHECK_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {

                    mService.showVideoWindow(fullScreenUser.getVideoTrack());
                    mService.setVideoOpponents(opponents);
                    if (isBind) {
                        unbindService(mConnection);
                        isBind = false;
                    }
                    finish();
                }
            }
        }
    }

    final void hideCalling() {
        checkDrawOverlayPermission();
        Log.d(TAG, "hide click");
    }

    private QBRTCSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Ends the screen and the service only when a session exists. Call events, the hang-up button
     * and the warning dialog all lead here.
     */
    public void hangUpCurrentSession() {

        if (getCurrentSession() != null) {
            if (isBind) {
                unbindService(mConnection);
                isBind = false;
            }
            mService.stopSelf();
            finish();
        }
    }

    final void setAudioEnabled(boolean isAudioEnabled) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            currentSession
                    .getMediaStreamManager()
                    .setAudioEnabled(isAudioEnabled);
        }
    }

    /**
     * Speaker on uses normal mode with speakerphone; speaker off uses in-call mode, which sends
     * audio to the earpiece.
     */
    final void setSpeakerEnabled(boolean isSpeakerEnabled) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(isSpeakerEnabled ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(isSpeakerEnabled);
        }
    }

    /**
     * The local preview view is hidden or shown to match the camera state before the stream
     * manager starts or stops local video.
     */
    private void setVideoEnabled(boolean isNeedEnableCam) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            if (!isNeedEnableCam) {
                localSmallVideoView.setVisibility(View.GONE);
            } else {
                localSmallVideoView.setVisibility(View.VISIBLE);
            }
            currentSession
                    .getMediaStreamManager()
                    .setVideoEnabled(isNeedEnableCam);
        }
    }

    /**
     * A null track leaves the view unchanged. Any existing renderer is detached first, so the
     * track draws into only the new view; this is how a track moves from the full-screen view to
     * the small one.
     */
    private void fillVideoView(QBRTCSurfaceView videoView, QBRTCVideoTrack videoTrack) {
        if (videoTrack == null) {
            return;
        }
        if (videoTrack.getRenderer() != null) {
            videoTrack.removeRenderer(videoTrack.getRenderer());
        }
        videoTrack.addRenderer(new VideoRenderer(videoView));
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Mirroring is set only for the local track, never for remote tracks.
        videoView.setMirror(videoTrack == currentUser.getVideoTrack());
        videoView.requestLayout();
    }

    private void switchVideoView(int view) {
        String userId = fullScreenUserId;

        QBRTCVideoTrack videoTrack = videoTrackMap.get(userId);
        QBUser user = dbManager.getUserById(userId);
        user.setWaiting(false);
        user.setVideoTrack(videoTrackMap.get(userId));
        videoTrack.removeRenderer(videoTrack.getRenderer());
        fillVideoView(remoteFullScreenVideoView, videoTrackMap.get(fullScreenUserId));
    }

    /**
     * Ignored while the user has the camera off or there is no stream manager. The camera-off
     * toggle is disabled during the switch so the camera cannot be turned off halfway.
     */
    final void switchCamera(final CompoundButton button) {
        if (currentSession == null || cameraState == CameraState.DISABLED_FROM_USER) {
            return;
        }
        QBMediaStreamManager localMediaStream = currentSession.getMediaStreamManager();
        if (localMediaStream == null) {
            return;
        }
        cameraToggle.setEnabled(false);
        localMediaStream.switchCameraInput(new QBMediaStreamManager.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {
                Log.d(TAG, "camera switched, bool = " + b);
                isCurrentCameraFront = b;
                // The switch result may arrive off the main thread, so the icon and the toggle are
                // updated on the UI thread.
                VideoCallingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSwitchCameraIcon(button);
                        cameraToggle.setEnabled(true);
                    }
                });
            }

            @Override
            public void onCameraSwitchError(String s) {
                Log.d(TAG, "camera switch error " + s);
                // On error the toggle is re-enabled and the icon is left unchanged.
                VideoCallingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraToggle.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Shows the front-camera icon or the main-camera icon according to the result of the last
     * successful switch.
     */
    final void updateSwitchCameraIcon(CompoundButton button) {
        if (isCurrentCameraFront) {
            Log.d(TAG, "CameraFront now!");
            button.setButtonDrawable(R.drawable.video_camera_front);
        } else {
            Log.d(TAG, "CameraRear now!");
            button.setButtonDrawable(R.drawable.video_camera_main);
        }
    }

    final void toggleCamera(boolean isNeedEnableCam) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            setVideoEnabled(isNeedEnableCam);
        }
        if (connectionEstablished && !cameraToggle.isEnabled()) {
            cameraToggle.setEnabled(true);
        }
    }

    /**
     * Stores the local track under the current user's id. If no remote track has arrived yet, the
     * local preview fills the full-screen view while waiting; otherwise it goes to the small view.
     */
    @Override
    public void onLocalVideoTrackReceive(QBRTCSession qbRtcSession, QBRTCVideoTrack videoTrack) {
        Log.d(TAG, "onLocalVideoTrackReceive() run");
        localVideoTrack = videoTrack;

        videoTrackMap.put(currentUser.getId(), localVideoTrack);
        currentUser.setVideoTrack(localVideoTrack);
        currentUser.setWaiting(false);
        if (remoteVideoTrack != null) {
            fillVideoView(localSmallVideoView, localVideoTrack);
        } else {
            isLocalVideoFullScreen = true;

            fillVideoView(remoteFullScreenVideoView, localVideoTrack);
        }
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession qbRtcSession, QBRTCVideoTrack videoTrack, String userId) {
        Log.d(TAG, "onRemoteVideoTrackReceive for opponent= " + userId);
        remoteVideoTrack = videoTrack;

        videoTrackMap.put(userId, remoteVideoTrack);
        fullScreenUser.setVideoTrack(remoteVideoTrack);
        fullScreenUser.setWaiting(false);
        fillVideoView(remoteFullScreenVideoView, remoteVideoTrack);
        if (localVideoTrack != null) {
            currentUser.setVideoTrack(localVideoTrack);
            currentUser.setWaiting(false);
            fillVideoView(localSmallVideoView, localVideoTrack);
        }
    }

    @Override
    public void onCallStarted() {
        layoutActionButton.setVisibility(View.VISIBLE);
        timerChronometer.setVisibility(View.VISIBLE);
        hideOutgoingScreen();
        startTimer();
    }

    @Override
    public void onCallStopped() {

    }

    /**
     * Only warns about call quality; the call is kept.
     */
    @Override
    public void onDisconnectedFromUser(String userId) {
        Log.d(TAG, "onDisconnectedFromUser = " + userId);
        Toaster.shortToast("当前通话质量不佳");
    }

    /**
     * Unlike a disconnect, a failed connection ends the call: timer stopped, service stopped,
     * screen finished.
     */
    @Override
    public void onConnectionFailedWithUser(String userId) {

        Log.d(TAG, "onConnectionFailedWithUser = " + userId);
        if (currentSession == null) {
            Log.d(TAG, "currentSession = null onCallStopped");
            return;
        } else {
            Toaster.shortToast("网络连接不稳定，通话已关闭");
            stopTimer();

            hangUpCurrentSession();

        }

    }

    @Override
    public void onOpponentsListUpdated(ArrayList<QBUser> newUsers) {
        Log.d("UPDATE_USERS", "updateOpponentsList(), newUsers = " + newUsers);
    }

    /**
     * Each terminal event below (busy, no answer, rejected, hung up) looks up the user's name in
     * the local database for the toast, then ends the call the same way.
     */
    @Override
    public void onUserBusy(QBRTCSession qbRtcSession, String userId) {
        Log.e(TAG, "Video onUserBusy = " + userId);
        Toaster.shortToast(
                getString(
                        R.string.text_status_busy,
                        dbManager.getUserById(userId).getFullName()
                )
        );
        hangUpCurrentSession();
    }

    /**
     * Timeout uses the same no-answer message as onUserNotAnswer.
     */
    @Override
    public void onUserOutTime(QBRTCSession qbRtcSession, String userId) {
        Log.e(TAG, "Video onUserOutTime = " + userId);
        Toaster.shortToast(
                getString(
                        R.string.text_status_no_answer,
                        dbManager.getUserById(userId).getFullName()
                )
        );
        hangUpCurrentSession();
    }

    @Override
    public void onReceiveStartCount(QBRTCSession qbRtcSession, String userId) {
        Log.e(TAG, "Video onReceiveStartCount = " + userId);

    }

    @Override
    public void onReceiveJoin(QBRTCSession qbRtcSession, String userId) {

    }

    @Override
    public void onUserNotAnswer(QBRTCSession qbRtcSession, String userId) {
        Log.e(TAG, "Video NotAnswer = " + userId);
        Toaster.shortToast(
                getString(
                        R.string.text_status_no_answer,
                        dbManager.getUserById(userId).getFullName()
                )
        );
        hangUpCurrentSession();
    }

    @Override
    public void onCallRejectByUser(QBRTCSession qbRtcSession, String userId,
                                   Map<String, String> userInfo) {
        Log.e(TAG, "Video Reject = " + userId);
        Toaster.shortToast(
                getString(
                        R.string.text_status_rejected,
                        dbManager.getUserById(userId).getFullName()
                )
        );
        hangUpCurrentSession();
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession qbRtcSession, String userId,
                                   Map<String, String> userInfo) {
        Log.e(TAG, "Video call Accept = " + qbRtcSession);

    }

    /**
     * The remote side hung up, so this side stops the service and finishes without sending its own
     * hang-up.
     */
    @Override
    public void onReceiveHangUpFromUser(QBRTCSession qbRtcSession, String userId) {
        Log.e(TAG, "Video HangUp = " + userId);
        Toaster.shortToast(
                getString(
                        R.string.text_status_hang_up,
                        dbManager.getUserById(userId).getFullName()
                )
        );
        hangUpCurrentSession();
    }

    @Override
    public void onReceiveInformFromUser(QBRTCSession qbRtcSession, String userId) {
        Log.e(TAG, "Video InviteInform = " + userId);
    }

    @Override
    public void onCallConnecting() {

    }

}
