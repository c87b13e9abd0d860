/*
 * Shows a multi-party video meeting as a three-column grid of user tiles for the WebRTC session
 * that WebRtcSessionManager already holds. onCreate binds to CallingService, and that connection
 * arrives asynchronously. The grid is first built from the local user database. Once the service
 * connects, the activity registers itself for its session, call-state and video-track callbacks,
 * and a handler message refills the grid from the service's opponent list. The parallel lists
 * opponents and opponentIDs are the shared state that every callback edits. Leaving the screen
 * either hands the call to a floating window in the service or hangs up by unbinding and stopping
 * the service.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.dialog.activity.SelectDialogMemberActivity;
import com.jalbenia.im.wemeeting.dialog.activity.SelectInviteToMeetingActivity;
import com.jalbenia.im.wemeeting.services.CallingService;
import com.jalbenia.im.wemeeting.ui.activity.PermissionsActivity;
import com.jalbenia.im.wemeeting.ui.adapter.VideoOpponentsAdapter;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.utils.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

/**
 * The three callback interfaces are registered on CallingService in onServiceConnected and removed
 * again in onDestroy, so the callbacks below only arrive while the service is bound.
 */
public class VideoMeetingActivity extends CoreBaseActivity
        implements CurrentCallStateCallback, QBRTCSessionUserCallback, ServiceVideoTracksCallback {
    /**
     * Also passed as the reason tag to UserManager.logout when a dialog update fails with code
     * 10004.
     */
    static final String TAG = VideoMeetingActivity.class.getSimpleName();
    /**
     * Request code for the people picker; onActivityResult only processes it when the result is
     * RESULT_OK.
     */
    private static final int REQUEST_CODE_SELECT_PEOPLE = 1101;
    /**
     * Request code for the system overlay-permission screen. Its result is re-checked with
     * Settings.canDrawOverlays, and resultCode is ignored.
     */
    private static final int REQUEST_CODE_CHECK_PERMISSION = 1001;
    RecyclerView listOpponents;
    QBRTCSurfaceView fullScreenView;
    private boolean isLocalVideoFullScreen;
    /**
     * Maps a user ID to that user's video track. The local track is stored under the current
     * user's ID and remote tracks under the sender's ID. onReceiveStartCount reads it to give a
     * tile its track, and fillVideoView compares against it to decide mirroring.
     */
    private Map<String, QBRTCVideoTrack> videoTrackMap = new HashMap<>();
    private boolean connectionEstablished;
    private boolean isMessageProcessed;
    private boolean headsetPlugged;
    private boolean previousDeviceEarPiece;
    private Chronometer timerChronometer;
    private ImageView buttonHide;

    VideoOpponentsAdapter opponentsAdapter;
    /**
     * Holds the tile data, and the adapter is built with this very list object. Later updates
     * therefore clear and refill it in place. Index i here and in opponentIDs refer to the same
     * user, so every removal takes the same position out of both lists.
     */
    ArrayList<QBUser> opponents = new ArrayList<>();
    ArrayList<String> opponentIDs = new ArrayList<>();
    /**
     * Set only by the camera toggle. switchCamera refuses to switch while it is
     * DISABLED_FROM_USER.
     */
    CameraState cameraState = CameraState.NONE;
    QBChatDialog currentDialog;

    private View layoutCamera;
    private View layoutCameraSwitch;
    View layoutHangup;
    private View layoutMic;
    private View layoutSpeaker;
    private View layoutInvite;
    /**
     * The track currently drawing into fullScreenView, or null while the grid is showing. Its
     * renderer must be removed before another track takes the view.
     */
    private QBRTCVideoTrack fullScreenVideoTrack;
    /**
     * Overwritten in initFields; true only for the MCU video conference type.
     */
    private boolean isVideoCall = true;
    boolean isCurrentCameraFront = true;
    private boolean allCallbacksInit;
    private boolean isIncomingCall;

    private ToggleButton speakerToggle;
    private ToggleButton micToggle;
    ToggleButton cameraToggle;
    private ToggleButton cameraSwitch;
    private QBRTCTypes.QBConferenceType qbConferenceType;
    private QBUser currentUser;

    private WebRtcSessionManager sessionManager;
    QBRTCSession currentSession;
    private PermissionsChecker checker;
    private boolean isPeerToPeerCall;
    private ImageView addOpponent;
    private QbUsersDbManager dbManager;
    boolean isInGroup;
    private boolean isInvite;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as a service start this screen.
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking another. isInGroup
     * decides which picker the invite button opens.
     */
    public static void start(Context context, boolean isInGroup) {
        Intent intent = new Intent(context, VideoMeetingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("isInGroup", isInGroup);
        context.startActivity(intent);
    }


    Activity mActivity;
    CallingService mService;
    private boolean isBind = false;
    /**
     * onServiceConnected runs after bindService returns, so mService is null during onCreate. The
     * empty onServiceDisconnected leaves mService pointing at the last service object.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 服务与活动成功绑定
            CallingService.MyBinder binder = (CallingService.MyBinder) service;
            mService = binder.getService();
            Log.e("ServiceConnection==", "addServiceVideoTracksCallback");
            // All three registrations must happen before the refresh message, so no track or user
            // event raised while the grid rebuilds is missed.
            mService.addRTCSessionUserCallback(VideoMeetingActivity.this);
            mService.addCurrentCallStateCallback(VideoMeetingActivity.this);
            mService.addServiceVideoTracksCallback(VideoMeetingActivity.this);
            mService.removeWindow();
            // What code 1 is the only message serviceHandler acts on; it triggers a refill of the
            // grid from the service.
            Message msg = serviceHandler.obtainMessage();
            msg.what = 1;
            serviceHandler.sendMessage(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 服务与活动断开
        }
    };

    /**
     * The Handler is created without a Looper, so it uses the thread that constructs the activity,
     * the main thread. Its work therefore runs on the UI thread.
     */
    Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.e(TAG, "serviceHandler===");
                VideoMeetingActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Acts only when the service has a non-empty opponent list; otherwise the
                        // grid built by initOpponentsList stays as it is.
                        if (mService != null && mService.getVideoOpponents() != null && mService.getVideoOpponents().size() > 0) {
                            Log.e(TAG, String.valueOf(mService.getVideoOpponents().size()));
                            if (listOpponents.getVisibility() == View.GONE) {
                                listOpponents.setVisibility(View.VISIBLE);
                            }
                            startTimer();
                            // Clearing and refilling keeps the list object the adapter already
                            // holds, so notifyDataSetChanged shows the new contents.
                            if (opponents != null) {
                                opponents.clear();
                                opponentIDs.clear();
                            } else {
                                opponents = new ArrayList<QBUser>();
                            }
                            opponents.addAll(mService.getVideoOpponents());
                            // opponentIDs is rebuilt in the same order as opponents, so indexOf on
                            // an ID gives that user's tile position.
                            opponentIDs = new ArrayList<String>();
                            for (QBUser opponent : opponents) {
                                opponentIDs.add(opponent.getId());
                            }
                            if (opponentsAdapter != null) {
                                opponentsAdapter.notifyDataSetChanged();
                            } else {
                                Log.e(TAG, String.valueOf(opponents.size()));
                            }

                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        Intent intent = new Intent(VideoMeetingActivity.this, CallingService.class);
        // Binding starts before the layout is set. Because the connection result comes later
        // through mConnection, the rest of onCreate cannot rely on mService.
        isBind = bindService(intent, mConnection, BIND_AUTO_CREATE);

        setContentView(R.layout.activity_video_meeting);

        isInGroup = getIntent().getBooleanExtra("isInGroup", false);
        sessionManager = WebRtcSessionManager.getInstance(this);
        currentSession = sessionManager.getCurrentSession();
        // The signal send-failure callback may arrive off the UI thread, so the warning dialog is
        // posted with runOnUiThread. It is skipped once the activity is finishing, and the
        // listener is cleared in onDestroy.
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
        // Without a session there is nothing to show, and initFields would dereference the null
        // session. The activity unbinds and finishes before any view setup.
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

        // Order matters. initFields creates opponentsAdapter, which initViews attaches to the
        // RecyclerView, and initButtonsListener needs the views that initViews looks up.
        initFields();
        initViews();

        initButtonsListener();
        checker = new PermissionsChecker(getApplicationContext());
        checkPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Callbacks are removed before unbinding, so the service stops calling into this destroyed
        // activity.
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
     * If any permission in Consts.CALLPERMISSIONS is missing, PermissionsActivity is opened for
     * all of them (checkOnlyAudio false). Its result is not handled here.
     */
    private void checkPermission() {
        if (checker.lacksPermissions(Consts.CALLPERMISSIONS)) {
            startPermissionsActivity(false);
        }
    }

    private void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(this, checkOnlyAudio, Consts.CALLPERMISSIONS);
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch, so its single positive button
     * is the only way out, and it hangs up.
     */
    final void showWarningDialog() {
        CommonDialog commonDialog = new CommonDialog(this, R.layout.change_userinfo_dialog);
        commonDialog.setTitle("您已被移出群聊，不能发起视频会议");
        commonDialog.hideNegativeBtn();
        commonDialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                hangUpCurrentSession();
            }
        });
        commonDialog.setCancelable(false);
        commonDialog.setCanceledOnTouchOutside(false);
        commonDialog.show();
    }

    /**
     * Re-reads the session and loads the session's dialog from the local database. It then builds
     * the opponent list, creates the adapter and derives the call flags.
     */
    private void initFields() {
        currentUser = IMManager.getCurrentUser();
        dbManager = QbUsersDbManager.getInstance(getApplicationContext());
        sessionManager = WebRtcSessionManager.getInstance(this);
        currentSession = sessionManager.getCurrentSession();
        currentDialog = QbDialogDbManager.getInstance(getApplicationContext())
                .getDialogById(currentSession.getDialogID());

        initOpponentsList();
        // Tile width is a third of the display width minus 48 px, and tile height is 1.25 times
        // that. Example: 1080 px wide gives 360 − 48 = 312 px wide and (int)(1.25 × 312) = 390 px
        // tall.
        int cellSize = (getWindowManager().getDefaultDisplay().getWidth() / 3) - (4 * 12);
        opponentsAdapter = new VideoOpponentsAdapter(this, currentDialog, opponents, cellSize, (int) (1.25 * cellSize));
        qbConferenceType = currentSession.getConferenceType();
        // True only when exactly one entry is in the grid list.
        isPeerToPeerCall = (opponents.size() == 1) ? true : false;
        isVideoCall = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_MCU_VIDEO.equals(currentSession.getConferenceType());
    }

    /**
     * Two sources feed the list. When the service already has opponents, they are copied only if
     * their count matches the session's ID list; otherwise opponents keeps its current contents.
     * Without service data, each session ID is looked up in the user database, and IDs with no
     * stored user are skipped.
     */
    private void initOpponentsList() {
        //init opponents
        Log.e(TAG, "initOpponentsList===");
        List<String> idList = currentSession.getAllOpponents();
        if (mService != null && mService.getVideoOpponents() != null && mService.getVideoOpponents().size() > 0) {
            if (mService.getVideoOpponents().size() == idList.size()) {
                Log.e("initOpponentsList===1", mService.getVideoOpponents().toString());
                opponents = new ArrayList<QBUser>();
                opponents.addAll(mService.getVideoOpponents());
            }
        } else {
            List<QBUser> opponentsSet = new ArrayList<QBUser>();
            opponents.clear();
            for (int i = 0; i < idList.size(); i++) {
                String userId = idList.get(i);
                QBUser us = dbManager.getUserById(userId);
                if (us != null) {
                    opponentsSet.add(us);
                }
            }
            Log.e("initOpponentsList===2", currentSession.getAllOpponents().toString());
            // The HashSet drops users that QBUser's equals treats as the same. Its iteration order
            // is unspecified, which is why the current user is moved to the front afterwards.
            HashSet<QBUser> h = new HashSet<QBUser>(opponentsSet);
            opponents = new ArrayList<QBUser>(h);
            // the current user is moved to the first position
            for (QBUser user : opponents) {
                if (user.getId().equals(currentUser.getId())) {
                    opponents.remove(user);
                    opponents.add(0, user);
                    // Leaving the loop right after the remove/add keeps the for-each iterator from
                    // touching the modified list.
                    break;
                }
            }
        }

        // Rebuilt from the final opponents order so that both lists line up by index.
        opponentIDs = new ArrayList<String>();
        for (QBUser opponent : opponents) {
            opponentIDs.add(opponent.getId());
        }
    }

    private void initViews() {
        layoutHangup = _findViewById(R.id.layout_hangup_call);
        layoutSpeaker = _findViewById(R.id.layout_speaker);
        layoutMic = _findViewById(R.id.layout_mic);
        layoutCamera = _findViewById(R.id.layout_camera_close);
        layoutCameraSwitch = _findViewById(R.id.layout_camera_switch);

        cameraToggle = (ToggleButton) _findViewById(R.id.toggle_camera_close);
        cameraSwitch = (ToggleButton) _findViewById(R.id.toggle_camera_switch);
        speakerToggle = (ToggleButton) _findViewById(R.id.toggle_speaker);
        micToggle = (ToggleButton) _findViewById(R.id.toggle_mic);
        addOpponent = (ImageView) _findViewById(R.id.image_invite_user);
        // Only the user who started the session sees the invite icon.
        if (currentSession.getCallerID().equals(IMManager.getCurrentUser().getId())) {
            addOpponent.setVisibility(View.VISIBLE);
        } else {
            addOpponent.setVisibility(View.GONE);
        }
        buttonHide = (ImageView) _findViewById(R.id.image_hide);
        timerChronometer = (Chronometer) _findViewById(R.id.chronometer_timer_video_call);
        // Shows the timer only if the service is already bound and has a start time; later calls
        // from the service refresh and onReceiveStartCount cover the rest.
        startTimer();

        listOpponents = (RecyclerView) _findViewById(R.id.grid_opponents);
        GridLayoutManager layoutManager;
        layoutManager = new GridLayoutManager(this, 3);
        listOpponents.setHasFixedSize(true);
        // Every tile gets the dimen_6dp pixel size as padding on all four sides.
        listOpponents.addItemDecoration(new DividerItemDecoration(this, R.dimen.dimen_6dp));
        listOpponents.setLayoutManager(layoutManager);
        listOpponents.setAdapter(opponentsAdapter);
        Log.e(TAG, "listOpponents.setAdapter(opponentsAdapter)");
        opponentsAdapter.setItemClickListener(new VideoOpponentsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switchVideoView(position);
            }
        });

        fullScreenView = (QBRTCSurfaceView) _findViewById(R.id.full_screen_view);
        // Tapping the full-screen view returns to the grid. The track's renderer is detached
        // before the reference is dropped, so the track stops drawing into the hidden view, and
        // the grid is rebound.
        fullScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullScreenView.setVisibility(View.GONE);
                listOpponents.setVisibility(View.VISIBLE);
                if (fullScreenVideoTrack != null) {
                    fullScreenVideoTrack.removeRenderer(fullScreenVideoTrack.getRenderer());
                    fullScreenVideoTrack = null;
                }
                opponentsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Chronometer counts from a base on the SystemClock.elapsedRealtime clock, so
     * mService.videoStartTime has to be on that clock. A value of 0 means no start time yet, and
     * the timer stays as it is.
     */
    final void startTimer() {
        if (mService != null && mService.videoStartTime != 0) {
            timerChronometer.setVisibility(View.VISIBLE);
            timerChronometer.setBase(mService.videoStartTime);
            timerChronometer.start();
        }
    }

    private void stopTimer() {
        if (timerChronometer != null) {
            timerChronometer.stop();
        }
    }

    private void initButtonsListener() {
        // A checked mic toggle means muted, so the audio track is enabled with the inverse value.
        micToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAudioEnabled(!isChecked);
            }
        });
        layoutHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first so a second tap cannot start a second hang-up.
                layoutHangup.setEnabled(false);
                layoutHangup.setActivated(false);

                if (getCurrentSession() != null && getCurrentSession().getOnlineOpponents() != null) {
                    // The current user's ID is taken out of the session's online list before
                    // WeMeetingRTCManager hangs up. The local hangUpCurrentSession then unbinds,
                    // stops the service and finishes.
                    getCurrentSession().getOnlineOpponents().remove(IMManager.getCurrentUserSp().getId());
                }
                WeMeetingRTCManager.getInstance().hangUpCurrentSession();
                hangUpCurrentSession();
                Log.d(TAG, "Call is stopped");
            }
        });

        addOpponent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside a group the invite picker gets the current user objects. Inside a group
                // the member picker gets the IDs and the dialog reloaded from the database. Both
                // report back under REQUEST_CODE_SELECT_PEOPLE.
                if (!isInGroup) {
                    SelectInviteToMeetingActivity.startForResult(VideoMeetingActivity.this,
                            REQUEST_CODE_SELECT_PEOPLE, true, opponents, currentSession.getDialog());
                } else {
                    SelectDialogMemberActivity.startForResult(VideoMeetingActivity.this,
                            REQUEST_CODE_SELECT_PEOPLE, true, opponentIDs,
                            QbDialogDbManager.getInstance(getApplicationContext()).getDialogById(currentSession.getDialogID()));
                }
            }
        });

        cameraToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked camera toggle means the camera is off; the state is recorded before
                // the video track changes so switchCamera sees it.
                cameraState = isChecked ? CameraState.DISABLED_FROM_USER : CameraState.ENABLED_FROM_USER;
                toggleCamera(!isChecked);
            }
        });

        speakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSpeakerEnabled(isChecked);
            }
        });

        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any change of the switch toggle triggers a switch; its checked value is not
                // used, and the icon follows the facing that the switch reports.
                switchCamera(buttonView);
            }
        });
        buttonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCalling();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, home and menu presses are consumed, so the screen is left only through the hide or
        // hang-up buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On Android M and later without overlay permission, this opens the system settings screen and
     * continues in onActivityResult. Otherwise it passes the first tile's video track and the
     * whole list to the service, unbinds without stopping the service, and finishes while the call
     * goes on. It needs mService bound and opponents non-empty.
     */
    public void checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                /** if not construct intent to request permission */
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                /** request permission via start activity for result */
                startActivityForResult(intent, REQUEST_CODE_CHECK_PERMISSION);
            } else {
                mService.showVideoWindow(opponents.get(0).getVideoTrack());
                mService.setVideoOpponents(opponents);
                if (isBind) {
                    unbindService(mConnection);
                    isBind = false;
                }
                finish();
            }
        } else {
            mService.showVideoWindow(opponents.get(0).getVideoTrack());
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
        // If permission is still missing after the settings screen, nothing happens and the
        // meeting screen stays open.
        if (requestCode == REQUEST_CODE_CHECK_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                mService.showVideoWindow(opponents.get(0).getVideoTrack());
                mService.setVideoOpponents(opponents);
                if (isBind) {
                    unbindService(mConnection);
                    isBind = false;
                }
                finish();
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELECT_PEOPLE) {
            Log.e("TAG", "====onActivityResult");
            ArrayList<QBUser> selectedUsers = (ArrayList<QBUser>) data.getSerializableExtra("qb_users");
            // The dialog update is sent only when the selection contains users not yet in the
            // dialog, and it is sent with the whole selection.
            List<QBUser> addedUsers = QbDialogUtils.getAddedUsers(currentDialog, selectedUsers);
            if (!addedUsers.isEmpty()) {
                updateDialog(selectedUsers);
            }

            // Picks selected users who have no tile yet. Example: tiles A and B, selection B and
            // C: B is found in existingOpponents, so newOpponents becomes [C].
            List<String> newOpponents = new ArrayList<>();
            Map<String, QBUser> existedOpponents = new HashMap<>();
            for (QBUser user : opponents) {
                existedOpponents.put(user.getId(), user);
            }
            for (QBUser selectedUser : selectedUsers) {
                if (existedOpponents.get(selectedUser.getId()) == null) {
                    newOpponents.add(selectedUser.getId());
                }
            }
            // Only IDs found in the user database get tiles and entries in opponentIDs, while
            // inviteUser is sent every new ID.
            List<QBUser> newOpponentsUsers = dbManager.getUsersByIds(newOpponents);
            Log.e(TAG, newOpponentsUsers.toString());
            isInvite = true;
            opponents.addAll(newOpponentsUsers);
            for (QBUser user : newOpponentsUsers) {
                opponentIDs.add(user.getId());
            }
            opponentsAdapter.notifyDataSetChanged();
            Log.d("----99addOpponentIDs", newOpponents.toString());
            Log.d("----99opponentIDs", opponentIDs.toString());
            WeMeetingRTCManager.getInstance().inviteUser(newOpponents);
        }
    }

    private void updateDialog(ArrayList<QBUser> selectedUsers) {
        final QBChatDialog dialog = currentDialog;
        // The name is cleared before the member update is sent, and put back if it fails.
        final String oldName = dialog.getName();
        dialog.setName(null);
        /*Updating dialog*/
        WeMeetingDialogManager.getInstance().updateDialogUsers(dialog, selectedUsers, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog result, Bundle params) {
                Log.d("inviteToMeeting", "update Dialog success");
                // On success, the server's returned dialog replaces the local one, so later
                // added-user checks compare against the updated membership.
                currentDialog = result;
            }

            @Override
            public void onError(QBResponseException responseException, Bundle params) {
                // Error code 10004 logs the user out. In every error case the cleared name is
                // restored and the server message is shown.
                if (responseException.getErrorCode() == 10004) {
                    UserManager.logout(App.context, VideoMeetingActivity.TAG);
                }
                dialog.setName(oldName);
                Toaster.shortToast(responseException.getMessage());
            }
        });
    }

    final void hideCalling() {
        checkDrawOverlayPermission();
    }


    final QBRTCSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Does nothing without a session. It unbinds before stopping the service and does not itself
     * send a hang-up signal; the hang-up button calls WeMeetingRTCManager first for that.
     */
    public void hangUpCurrentSession() {
        if (getCurrentSession() != null) {
            Log.e(TAG, "Video HangUp =333 " + opponents.size());
            if (isBind) {
                unbindService(mConnection);
                isBind = false;
            }
            mService.stopSelf();
            finish();
        }
    }

    /**
     * The call-state callbacks are accepted but ignored; the grid is driven entirely by the user
     * callbacks further down.
     */
    @Override
    public void onCallStarted() {
    }

    @Override
    public void onCallConnecting() {
    }

    private void hideOutgoingScreen() {
    }

    @Override
    public void onCallStopped() {
    }

    final void setAudioEnabled(boolean enable) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            currentSession.getMediaStreamManager().setAudioEnabled(enable);
        }
    }

    /**
     * Speaker on uses MODE_NORMAL with speakerphone; speaker off switches to MODE_IN_CALL with
     * speakerphone off, routing sound to the earpiece.
     */
    final void setSpeakerEnabled(boolean enable) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setMode(enable ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
            am.setSpeakerphoneOn(enable);
        }
    }

    private void setVideoEnabled(boolean enable) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            currentSession.getMediaStreamManager().setVideoEnabled(enable);
        }
    }

    /**
     * A track has at most one renderer here. The previous one is removed so the track stops
     * drawing into the view it left. Only the local track is mirrored.
     */
    private void fillVideoView(QBRTCSurfaceView videoView, QBRTCVideoTrack videoTrack) {
        if (videoView == null || videoTrack == null) {
            return;
        }
        if (videoTrack.getRenderer() != null) {
            videoTrack.removeRenderer(videoTrack.getRenderer());
        }
        final VideoRenderer renderer = new VideoRenderer(videoView);
        videoTrack.addRenderer(renderer);
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // The comparison is by object identity with the track stored under the current user's ID.
        videoView.setMirror(videoTrack == videoTrackMap.get(currentUser.getId()));
        videoView.requestLayout();
    }

    /**
     * Shows the tapped tile's track full screen after detaching the previous full-screen track's
     * renderer. If that user has no track yet, fillVideoView returns early and the view stays
     * empty.
     */
    final void switchVideoView(int position) {
        fullScreenView.setVisibility(View.VISIBLE);
        listOpponents.setVisibility(View.GONE);
        if (fullScreenVideoTrack != null) {
            fullScreenVideoTrack.removeRenderer(fullScreenVideoTrack.getRenderer());
        }
        // Reads index 0, so this assumes the list is not empty.
        Log.e("fullScreenUser", opponents.size() + "---------" + opponents.get(0).getFullName());
        fullScreenVideoTrack = opponents.get(position).getVideoTrack();
        fillVideoView(fullScreenView, fullScreenVideoTrack);
    }

    /**
     * Does nothing while the user has turned the camera off or when the session has no media
     * stream. cameraToggle is disabled until the switch finishes, so the camera cannot be turned
     * off mid-switch.
     */
    final void switchCamera(final CompoundButton buttonView) {
        if (currentSession == null || cameraState == CameraState.DISABLED_FROM_USER) {
            return;
        }
        QBMediaStreamManager mediaStreamManager = currentSession.getMediaStreamManager();
        if (mediaStreamManager == null) {
            return;
        }
        cameraToggle.setEnabled(false);
        mediaStreamManager.switchCameraInput(new QBMediaStreamManager.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean cameraFacingFront) {
                Log.d(TAG, "camera switched, bool = " + cameraFacingFront);
                isCurrentCameraFront = cameraFacingFront;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSwitchCameraIcon(buttonView);
                        cameraToggle.setEnabled(true);
                    }
                });
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                Log.d(TAG, "camera switch error " + errorDescription);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraToggle.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * The icon follows the facing last reported by the camera switch, not the toggle's checked
     * state.
     */
    final void updateSwitchCameraIcon(CompoundButton buttonView) {
        if (isCurrentCameraFront) {
            Log.d(TAG, "CameraFront now!");
            buttonView.setButtonDrawable(R.drawable.video_camera_front);
        } else {
            Log.d(TAG, "CameraRear now!");
            buttonView.setButtonDrawable(R.drawable.video_camera_main);
        }
    }

    /**
     * The media-stream check is repeated inside setVideoEnabled, so a missing session or stream
     * makes this a no-op for the track.
     */
    final void toggleCamera(boolean isNeedEnableCam) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            setVideoEnabled(isNeedEnableCam);
        }
        if (connectionEstablished && !cameraToggle.isEnabled()) {
            cameraToggle.setEnabled(true);
        }
    }



    @Override
    public void onLocalVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack videoTrack) {
        Log.e(TAG, "onLocalVideoTrackReceive() run");
        // The local track is stored even when the current user has no tile, so fillVideoView can
        // still recognise it for mirroring.
        isLocalVideoFullScreen = true;
        videoTrackMap.put(currentUser.getId(), videoTrack);
        int position = opponentIDs.indexOf(currentUser.getId());
        if (position == -1) {
            return;
        }
        Log.e(TAG, "onLocalVideoTrackReceive()-- " + position);
        QBUser qbUser = opponents.get(position);
        // A tile that already has a track keeps it; only an empty own tile receives the local
        // track and leaves the waiting state.
        if (qbUser.getVideoTrack() != null) {
            Log.e(TAG, "onLocalVideoTrackReceive()-- opponent.getVideoTrack() != null");
            return;
        }
        qbUser.setVideoTrack(videoTrack);
        qbUser.setWaiting(false);
        // Payload 1 asks the adapter to rebind only that tile, instead of redrawing the whole
        // grid.
        opponentsAdapter.notifyItemChanged(position, 1);
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack videoTrack, String userId) {
        Log.d(TAG, "onRemoteVideoTrackReceive for opponent= " + userId);
        // A remote track is only stored here; it reaches a tile when that user's start-count event
        // arrives.
        videoTrackMap.put(userId, videoTrack);
    }

    @Override
    public void onDisconnectedFromUser(String userId) {
        Log.d(TAG, "onDisconnectedFromUser = " + userId);
        Toaster.shortToast("当前通话质量不佳");
    }

    @Override
    public void onConnectionFailedWithUser(String userId) {
        Log.d(TAG, "onConnectionFailedWithUser = " + userId);
        if (currentSession == null) {
            Log.d(TAG, "currentSession = null onCallStopped");
            return;
        }
        // Losing the current user's own connection (or the media server's, or the socket: null)
        // ends the call. For anyone else, only their tile is removed.
        if (userId == null || userId.equals(currentUser.getId()) || userId.equals("kurento")) {
            Toaster.shortToast("网络连接不稳定，通话已关闭");
            hangUpCurrentSession();
        } else {
            // The user is looked up before removal so the toast can still show the name.
            QBUser connectFailedUser = dbManager.getUserById(userId);
            int position = opponentIDs.indexOf(userId);
            if (position == -1) {
                return;
            }
            opponents.remove(position);
            opponentIDs.remove(position);
            opponentsAdapter.notifyItemRemoved(position);
            // After the removal, the tile that slid into the freed position is rebound with
            // payload 1.
            opponentsAdapter.notifyItemRangeChanged(position, 1, 1);
            if (connectFailedUser != null) {
                Toaster.shortToast(connectFailedUser.getFullName()+"网络连接不稳定，已退出会议");
            }
            // One remaining entry, or two with the media server's, means only the current user is left.
            if (opponents.size() == (opponentIDs.contains("kurento") ? 2 : 1)) {
                hangUpCurrentSession();
            }
        }
    }

    @Override
    public void onOpponentsListUpdated(ArrayList<QBUser> newUsers) {
        Log.d("UPDATE_USERS", "updateOpponentsList(), newUsers = " + newUsers);
    }

    @Override
    public void onUserBusy(QBRTCSession session, String userId) {
        // A busy user is removed from both local lists and from both session lists, so the session
        // stops counting them.
        Log.e(TAG, "Video onUserBusy = " + userId);
        QBUser busyPlayer = dbManager.getUserById(userId);
        if (busyPlayer != null) {
            Toaster.shortToast(getString(R.string.text_status_busy, busyPlayer.getFullName()));
        }
        int position = opponentIDs.indexOf(userId);
        if (position == -1) {
            return;
        }
        opponents.remove(position);
        opponentIDs.remove(position);
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);

        opponentsAdapter.notifyItemRemoved(position);
        opponentsAdapter.notifyItemRangeChanged(position, 1, 1);
        // Example without the kurento entry: tiles [me, A, B]. Busy A leaves 2 and the call
        // continues; busy B afterwards leaves 1 and the call is hung up.
        if (opponentIDs.contains("kurento")) {
            if (opponents.size() == 2) {
                hangUpCurrentSession();
            }
        } else {
            if (opponents.size() == 1) {
                hangUpCurrentSession();
            }
        }
    }

    @Override
    public void onUserOutTime(QBRTCSession session, String userId) {
        // Handled like a busy user, except for the no-answer toast.
        Log.e(TAG, "Video onUserOutTime = " + userId);
        QBUser busyPlayer = dbManager.getUserById(userId);
        if (busyPlayer != null) {
            Toaster.shortToast(getString(R.string.text_status_no_answer, busyPlayer.getFullName()));
        }
        int position = opponentIDs.indexOf(userId);
        if (position == -1) {
            return;
        }
        opponents.remove(position);
        opponentIDs.remove(position);
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);

        opponentsAdapter.notifyItemRemoved(position);
        opponentsAdapter.notifyItemRangeChanged(position, 1, 1);
        if (opponentIDs.contains("kurento")) {
            if (opponents.size() == 2) {
                hangUpCurrentSession();
            }
        } else {
            if (opponents.size() == 1) {
                hangUpCurrentSession();
            }
        }
    }

    @Override
    public void onReceiveStartCount(QBRTCSession qbrtcSession, String userId) {
        Log.e(TAG, "Video onReceiveStartCount = " + userId);
        // Brings the grid back if the full-screen view had hidden it, then restarts the timer from
        // the service start time.
        if (listOpponents.getVisibility() == View.GONE) {
            listOpponents.setVisibility(View.VISIBLE);
        }
        startTimer();

        int position = opponentIDs.indexOf(userId);
        if (position == -1) {
            return;
        }

        QBUser qbUser = opponents.get(position);
        // The track comes from videoTrackMap and is null if that user's remote track has not
        // arrived yet. The tile still leaves the waiting state.
        qbUser.setVideoTrack(videoTrackMap.get(userId));
        qbUser.setWaiting(false);
        opponentsAdapter.notifyItemChanged(position, 1);
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, String userId) {
        // Same removal and hang-up rule as a busy or timed-out user.
        Log.e(TAG, "Video NotAnswer = " + userId);
        QBUser notAnswerPlayer = dbManager.getUserById(userId);
        if (notAnswerPlayer != null) {
            Toaster.shortToast(getString(R.string.text_status_no_answer, notAnswerPlayer.getFullName()));
        }
        int position = opponentIDs.indexOf(userId);
        if (position == -1) {
            return;
        }
        opponents.remove(position);
        opponentIDs.remove(position);
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);

        opponentsAdapter.notifyItemRemoved(position);
        opponentsAdapter.notifyItemRangeChanged(position, 1, 1);
        if (opponentIDs.contains("kurento")) {
            if (opponents.size() == 2) {
                hangUpCurrentSession();
            }
        } else {
            if (opponents.size() == 1) {
                hangUpCurrentSession();
            }
        }
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
        // A rejection uses the same removal and last-participant hang-up rule, with the
        // rejected-call toast.
        Log.e(TAG, "Video Reject = " + userId);
        QBUser rejectPlayer = dbManager.getUserById(userId);
        if (rejectPlayer != null) {
            Toaster.shortToast(getString(R.string.text_status_rejected, rejectPlayer.getFullName()));
        }
        int position = opponentIDs.indexOf(userId);
        if (position == -1) {
            return;
        }
        opponents.remove(position);
        opponentIDs.remove(position);
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);

        opponentsAdapter.notifyItemRemoved(position);
        opponentsAdapter.notifyItemRangeChanged(position, 1, 1);
        if (opponentIDs.contains("kurento")) {
            if (opponents.size() == 2) {
                hangUpCurrentSession();
            }
        } else {
            if (opponents.size() == 1) {
                hangUpCurrentSession();
            }
        }
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, String userId, Map<String, String> userInfo) {
        Log.e(TAG, "Video call Accept = " + session);

        // Only records that the session has invited users; the tiles are untouched here.
        if (currentSession.getNewOpponents() != null && currentSession.getNewOpponents().size() > 0) {
            isInvite = true;
        }
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, String userId) {
        // A remote hang-up removes that user's tile. When only the current user, plus the kurento
        // entry if present, remains, this side hangs up too.
        Log.e(TAG, "Video HangUp = " + userId);
        QBUser hangUpPlayer = dbManager.getUserById(userId);
        if (hangUpPlayer != null) {
            Toaster.shortToast(getString(R.string.text_status_hang_up, hangUpPlayer.getFullName()));
        }
        Log.e(TAG, "Video HangUp =111 " + opponents.size());
        int position = opponentIDs.indexOf(userId);
        if (position == -1) {
            return;
        }
        opponents.remove(position);
        opponentIDs.remove(position);
        currentSession.getOpponents().remove(userId);
        currentSession.getAllOpponents().remove(userId);
        opponentsAdapter.notifyItemRemoved(position);
        opponentsAdapter.notifyItemRangeChanged(position, 1, 1);

        if (opponentIDs.contains("kurento")) {
            if (opponents.size() == 2) {
                hangUpCurrentSession();
            }
        } else {
            if (opponents.size() == 1) {
                hangUpCurrentSession();
            }
        }
    }

    @Override
    public void onReceiveInformFromUser(QBRTCSession session, String userId) {
        Log.e(TAG, "Video InviteInform = " + userId);
        // New users found locally are appended to both lists, with their IDs. Both are then
        // deduplicated separately with LinkedHashSet, which keeps the first occurrence and its
        // position, so existing tiles do not move.
        if (session.getNewOpponents().size() != 0) {
            // Users missing from the local database get no tile, even though their IDs are in the
            // session's new-opponent list.
            ArrayList<String> newOpponentIDs = (ArrayList<String>) session.getNewOpponents();
            List<QBUser> newOpponents = dbManager.getUsersByIds(newOpponentIDs);

            Log.e(TAG, "Video InviteInform newOpponentIDs= " + newOpponentIDs);
            int oldSize = opponents.size();
            opponents.addAll(newOpponents);
            for (QBUser user : newOpponents) {
                opponentIDs.add(user.getId());
            }

            // drop duplicates while keeping the order
            LinkedHashSet<QBUser> opponentsSet = new LinkedHashSet<QBUser>(opponents.size());
            opponentsSet.addAll(opponents);
            opponents.clear();
            opponents.addAll(opponentsSet);

            LinkedHashSet<String> opponentIDSet = new LinkedHashSet<String>(opponentIDs.size());
            opponentIDSet.addAll(opponentIDs);
            opponentIDs.clear();
            opponentIDs.addAll(opponentIDSet);
            // Example: 3 tiles, two invited users of whom one is already shown, leaves 4 after
            // deduplication, giving notifyItemRangeInserted(3, 1).
            if (opponents.size() > oldSize) {
                opponentsAdapter.notifyItemRangeInserted(oldSize, opponents.size() - oldSize);
            }

            // Each invited user's tile is rebound at the index its ID finally holds, which for a
            // duplicate is its original position.
            for (int i = 0; i < newOpponents.size(); i++) {
                opponentsAdapter.notifyItemChanged(opponentIDs.indexOf(newOpponents.get(i).getId()), 1);
            }
        }
    }

    /**
     * A user who joins on their own is added to the session's lists and, when known locally and not
     * yet listed, to both local lists. The whole grid is then redrawn.
     */
    @Override
    public void onReceiveJoin(QBRTCSession session, String userId) {
        Log.e(TAG, "Video onReceiveJoin = " + userId);
        // The session lists get the ID before any local check. The tile is added only when the ID
        // is not yet listed and the database returns exactly one user.
        currentSession.getOpponents().add(userId);
        currentSession.getAllOpponents().add(userId);
        List<String> newOpponentId = new ArrayList<>();
        newOpponentId.add(userId);
        List<QBUser> newOpponent = dbManager.getUsersByIds(newOpponentId);
        if (!opponentIDs.contains(userId) && newOpponent.size() == 1) {
            opponents.addAll(newOpponent);
            opponentIDs.addAll(newOpponentId);
        }
        opponentsAdapter.notifyDataSetChanged();
    }

    /**
     * The same pixel inset is applied to every side of every item, so adjacent tiles end up twice
     * that distance apart.
     */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public DividerItemDecoration(@NonNull Context context, @DimenRes int dimentionId) {
            space = context.getResources().getDimensionPixelSize(dimentionId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The four values are left, top, right and bottom in that order, all equal here.
            outRect.set(space, space, space, space);
        }
    }

    /**
     * NONE holds until the user first touches the camera toggle; only DISABLED_FROM_USER blocks
     * camera switching.
     */
    enum CameraState {NONE, DISABLED_FROM_USER, ENABLED_FROM_USER}
}
