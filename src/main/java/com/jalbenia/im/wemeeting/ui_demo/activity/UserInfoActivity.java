/*
 * Shows one user's profile, chosen by the userId extra, and changes the actions on offer by how
 * that user relates to the signed-in one: the user's own profile, a friend, a pending friend
 * request, or a stranger. onCreate binds the views and shows a loading state. onSessionCreated
 * then registers a friend-notification listener and calls getUserInfo, which fetches the server
 * profile, keeps the local memo and writes the result to QbUsersDbManager. Every path then ends in
 * buildUserInfo, which re-reads the user from that database and fills the screen. Call and chat
 * actions go through createDialog, whose success callback uses the shared createType field to pick
 * between opening a chat, a video call, an audio call or a phone call.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.listeners.MessageListener;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.callbacks.FriendsStatusCallBack;
import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbFriendsRequestDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.IsBindRespModel;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.activity.DataSettingActivity;
import com.jalbenia.im.wemeeting.contact.activity.SayHelloActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.services.CallingService;
import com.jalbenia.im.wemeeting.ui.activity.PermissionsActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.jalbenia.im.wemeeting.utils.Consts;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.NewRequestNumUtil;
import com.jalbenia.im.core.utils.PermissionHelper;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * onSessionCreated, isAppSessionActive and sharedPrefsHelper are used here but not declared in
 * this class, so they come from SwipeBackBaseActivity or one of its ancestors.
 */
public class UserInfoActivity extends SwipeBackBaseActivity {
    private SimpleToolBar toolBar;

    private View vWhenHaveMemo;
    private LinearLayout vMemoInfo;
    private LinearLayout parentUserInfo;
    private TextView vNewCall;
    private TextView vNewChat;
    private TextView textUserName;
    private TextView tvLocation;
    private TextView tvSignature;
    private TextView tvSex;
    private TextView tvPhone;
    private TextView tvMemo1;
    private TextView tvAddFriend;
    TextView tvAccept;
    TextView tvRefuse;
    private ImageView imageAvatar;
    private TextView textAvatar;
    /**
     * Passed to permissionsCheck for CAMERA in startCall and matched in
     * onRequestPermissionsResult, which handles no other request code; CALL_PHONE_CODE results
     * reach only the super implementation.
     */
    private static final int VIDEO_CALL_CODE = 1412;
    /**
     * This request code is used when asking for CALL_PHONE before dialing.
     */
    private static final int CALL_PHONE_CODE = 1413;
    TextView tvMemo;
    private View layoutMemo;
    private TextView tv1;
    private ImageView vSex;
    private View layoutVerify;
    private LinearLayout isMyFriend;
    private RelativeLayout tvIsContact;
    private View rootView;
    /**
     * mPopupWindow holds the phone-number sheet and mPopupWindow1 holds the call-type sheet. Each
     * is created on first use and reused after that, and its content view is replaced with a
     * freshly inflated one every time it is shown.
     */
    PopupWindow mPopupWindow;
    PopupWindow mPopupWindow1;
    QbUsersDbManager qbUsersDbManager;
    QbDialogDbManager qbDialogDbManager;
    private LocalContactsDbManager contactsDbManager;
    QbFriendsRequestDbManager friendsRequestDbManager;
    /**
     * Reassigned from the local database by getUserInfo and buildUserInfo, and from the server
     * model in getUserInfo. Click handlers read this field when tapped, so they act on whichever
     * copy was loaded last.
     */
    QBUser user;
    private Context context;
    private static final String USER_ID = "userId";
    static final String TAG = "UserInfoActivity";
    String userId;
    PermissionsChecker checker;// 权限检测器
    /**
     * Cleared by the first buildUserInfo. Until then onResume does nothing, so the first resume
     * leaves loading to the onSessionCreated path instead of building from possibly stale local
     * data.
     */
    private boolean isFirstComeIn = true;
    /**
     * Selects what createDialog does after success: 1 opens the chat, 2 starts a video call, 3 an
     * audio call, 4 a phone call through startIms. The default 0 matches none of these, so a
     * dialog created with it is only saved.
     */
    int createType = 0;
    /**
     * Holds what ShowImagePagerActivity receives when either avatar view is tapped. Depending on
     * the branch in buildUserInfo, this is the generated PNG path, the avatar URL, or, for a
     * stranger without an avatar, the one- or two-character text itself.
     */
    String avatarPath = "";
    boolean isVideoCall = false;
    /**
     * Set to true only in the notFriend callback when isBindByUserId returns data, and never set
     * back to false in this class. When true, buildUserInfo shows the friend action row for a
     * stranger.
     */
    boolean isCompanyContact = false;

    /**
     * Fallback for the WAITING line in buildUserInfo, used when the stored request record has no
     * description yet.
     */
    private String requestDescription;//如果是陌生人
    private PermissionHelper mPermissionHelper;
    /**
     * Request code for EditNickNameActivity, started from the memo row and handled in
     * onActivityResult.
     */
    private static final int REQUEST_EDIT_MEMO = 111;

    /**
     * The only way shown to pass the profile id. It is stored under USER_ID and read back in
     * onCreate, and every lookup, server call and toolbar action on this screen keys on it.
     */
    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra(USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        context = this;
        // Both the loading view and the progress dialog stay up until one of the getUserInfo
        // callbacks hides them.
        showLoadingView();
        ProgressDialogFragment.show(getSupportFragmentManager());
        qbUsersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        qbDialogDbManager = QbDialogDbManager.getInstance(getApplicationContext());
        contactsDbManager = LocalContactsDbManager.getInstance(getApplicationContext());
        friendsRequestDbManager = QbFriendsRequestDbManager.getInstance(getApplicationContext());
        userId = getIntent().getStringExtra(USER_ID);
        checker = new PermissionsChecker(getApplicationContext());
        mPermissionHelper = new PermissionHelper(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFirstComeIn) {
            Log.d("UserInfoOnResume==", "do this");
            buildUserInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isAppSessionActive) {
            unregisterQbChatListeners();
        }
    }

    @Override
    public void onSessionCreated(boolean success) {
        Log.e(TAG, "onSessionCreated=" + success);
        if (success) {
            registerQbChatListeners();
            getUserInfo();
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.layout_root);
    }

    private void registerQbChatListeners() {
        IMManager.getInstance().addMessageListener(messageListener);
    }

    private void unregisterQbChatListeners() {
        IMManager.getInstance().removeMessageListener(messageListener);
    }

    /**
     * Handles only messages whose avatar argument equals "Ntf:friend". Among these, it acts only
     * on the "validate" and "consent" operations and ignores every other operation. Each handled
     * case updates the request and user tables first, then posts initViews and buildUserInfo
     * through runOnUiThread, so the views are touched on the main thread whatever thread delivers
     * the message.
     */
    MessageListener messageListener = new MessageListener() {//处理好友通知
        @Override
        public void onMessage(String opration, String avatar, QBChatMessage body, String applicantId, JSONObject extension) {

            if (avatar.equals("Ntf:friend")) {
                QBFriendsRequest.FriendRequestDatasBean requestBean = WeMeetingContactsManager
                        .getInstance().buildRequestDataFromJSONObject(extension);
                //被请求方
                if (requestBean.getOpration().equals("validate")) {
                    // In the validate case the signed-in user is the one being asked. The
                    // applicant id is copied from the embedded applicant object when one is
                    // present, so the saved record can be found by applicant.
                    if (requestBean.getApplicantUserX() != null) {
                        requestBean.setApplicantUserId(requestBean.getApplicantUserX().getId());
                    }
                    requestBean.setUserId(IMManager.getCurrentUser().getId());
                    requestBean.setUserX(IMManager.getCurrentUser());
                    // needToShowRedPoint is given the interval 1296000000L. When it returns true
                    // the bean is also passed to NewRequestNumUtil for the red-dot badge; in both
                    // outcomes the request itself is saved.
                    if (friendsRequestDbManager.needToShowRedPoint(requestBean, 1296000000L)) {
                        //如果小于时间间隔,置为true显示红点
                        NewRequestNumUtil.setNewRequestBean(requestBean);
                        friendsRequestDbManager.saveRequsest(requestBean);
                    } else {
                        //如果大于时间间隔,置为false不显示红点
                        friendsRequestDbManager.saveRequsest(requestBean);
                    }
                    // Storing the applicant with status WAITING is what makes buildUserInfo take
                    // the pending-request branch and show the accept and refuse buttons.
                    qbUsersDbManager.saveUser(requestBean.getApplicantUserX());
                    qbUsersDbManager.updateUserStatus(requestBean.getApplicantUserId(), QBUserType.WAITING);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            //添加好友请求,UI需要更新
                            initViews();
                            // initViews runs again before the rebuild, so view references and
                            // listeners are rebound first and buildUserInfo then reads the new
                            // status from the database.
                            buildUserInfo();
                        }
                    });
                } else if (requestBean.getOpration().equals("consent")) {
                    //请求方
                    requestBean.setApplicantUserX(IMManager.getCurrentUser());
                    // In the consent case the signed-in user was the applicant and userX is the
                    // user who agreed, so the ids are filled in from that side before
                    // receiveAccept stores the record.
                    requestBean.setApplicantUserId(IMManager.getCurrentUser().getId());
                    requestBean.setUserId(requestBean.getUserX().getId());
                    friendsRequestDbManager.receiveAccept(requestBean);

                    // Marking the user FRIEND switches the next buildUserInfo to the friend
                    // layout.
                    qbUsersDbManager.updateUserStatus(requestBean.getUserX().getId(), QBUserType.FRIEND);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            initViews();
                            buildUserInfo();
                        }
                    });
                }
            }
        }
    };

    /**
     * Binds every view reference and attaches the click listeners, but fills in no user data. It
     * runs from onCreate and again from the friend-notification listener, and each run replaces
     * the earlier listeners.
     */
    final void initViews() {
        toolBar = (SimpleToolBar) _findViewById(R.id.toolbar);
        toolBar.setMainTitle("个人信息");
        toolBar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Opens the settings screen for this userId. buildUserInfo gives the toolbar button its
        // icon only in the friend branch and hides it in the pending-request and stranger
        // branches.
        toolBar.setRightTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataSettingActivity.start(UserInfoActivity.this, userId);
            }
        });
        //当有备注显示的view
        vWhenHaveMemo = _findViewById(R.id.v_when_have_memo);
        tvMemo1 = (TextView) _findViewById(R.id.text_memo);
        vSex = (ImageView) _findViewById(R.id.sex);
        tv1 = (TextView) _findViewById(R.id.tv1);
        //备注信息
        vMemoInfo = (LinearLayout) _findViewById(R.id.layout_memo_info);
        tvMemo = (TextView) _findViewById(R.id.memo);
        layoutMemo = _findViewById(R.id.layout_memo);
        tvMemo.clearFocus();
        //头像信息
        imageAvatar = (ImageView) _findViewById(R.id.image_avatar);
        textAvatar = (TextView) _findViewById(R.id.default_avatar);
        textUserName = (TextView) _findViewById(R.id.text_name);
        tvLocation = (TextView) _findViewById(R.id.text_location);
        tvSignature = (TextView) _findViewById(R.id.text_signature);
        tvSex = (TextView) _findViewById(R.id.text_sex);
        tvPhone = (TextView) _findViewById(R.id.tv_phone);
        tvAddFriend = (TextView) _findViewById(R.id.layout_add_friend);
        tvAccept = (TextView) _findViewById(R.id.layout_accept);
        tvRefuse = (TextView) _findViewById(R.id.layout_refuse);
        isMyFriend = (LinearLayout) _findViewById(R.id.layout_is_my_friend);
        layoutVerify = _findViewById(R.id.layout_verify);
        tvIsContact = (RelativeLayout) _findViewById(R.id.layout_user_phone);
        vNewCall = (TextView) _findViewById(R.id.layout_new_call);
        vNewChat = (TextView) _findViewById(R.id.layout_new_chat);
        vNewCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallPopupWindow();
            }
        });
        // Opens the nickname editor prefilled with the memo, or with the full name when the memo
        // is empty; the edited value comes back through onActivityResult under REQUEST_EDIT_MEMO.
        layoutMemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickName;
                // For example, an empty memo and the full name "abc" open the editor with "abc".
                if (TextUtils.isEmpty(user.getMemo())) {
                    nickName = user.getFullName();
                } else {
                    nickName = user.getMemo();
                }
                EditNickNameActivity.startForResult(UserInfoActivity.this, REQUEST_EDIT_MEMO, nickName);
            }
        });
        tvAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The memo text shown on screen is saved on the local user before SayHelloActivity
                // starts, so it stays stored whether or not the request is sent.
                user.setMemo(tvMemo.getText().toString());
                qbUsersDbManager.saveUser(user);
                SayHelloActivity.start(UserInfoActivity.this, userId, tvMemo.getText().toString());
            }
        });
        // Sends status "1" for this userId. On success the user becomes FRIEND locally, the stored
        // request is marked "1", both buttons are disabled, and the chat is opened through
        // jumpChat before the screen closes.
        tvAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //验证回复{1: 'agree', 2: 'reject'}
                WeMeetingContactsManager.getInstance().updateFriendStatus(userId, "1",
                        tvMemo.getText().toString(), new QBEntityCallback() {
                            @Override
                            public void onSuccess(Object o, Bundle bundle) {
                                //将该好友加入到联系人列表
                                qbUsersDbManager.updateUserStatus(userId, QBUserType.FRIEND);
                                // the stored request is marked agreed, as the new-friends list does
                                QBFriendsRequest.FriendRequestDatasBean request = friendsRequestDbManager.queryRequestRecord(userId);
                                // Status "1" here matches the agree code sent to the server above.
                                request.setStatusX("1");
                                friendsRequestDbManager.saveRequsest(request);
                                // Disabling both buttons stops a second status update from being
                                // sent before the activity finishes.
                                tvAccept.setEnabled(false);
                                tvRefuse.setEnabled(false);
                                Toaster.shortToast("修改成功！");
                                // createType 1 makes createDialog open the chat if jumpChat finds
                                // no existing private dialog and has to create one.
                                createType = 1;
                                ArrayList<QBUser> selected = new ArrayList<>();
                                selected.add(user);
                                jumpChat(selected);
                                finish();
                            }

                            @Override
                            public void onError(QBResponseException e, Bundle bundle) {
                                // Only error code 10004 is handled; it logs out, and the tag
                                // suffix identifies which call failed. Any other error gives the
                                // user no feedback and leaves the buttons enabled.
                                if (e.getErrorCode() == 10004) {
                                    UserManager.logout(App.context, TAG+"--1");
                                }
                            }
                        });
            }
        });
        // Sends status "2" for this userId. On success it only disables the buttons and finishes;
        // the local user status and the stored request record are left as they are in this class.
        tvRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //验证回复{1: 'agree', 2: 'reject'}
                WeMeetingContactsManager.getInstance().updateFriendStatus(userId, "2",
                        tvMemo.getText().toString(), new QBEntityCallback() {
                            @Override
                            public void onSuccess(Object o, Bundle bundle) {
                                tvAccept.setEnabled(false);
                                tvRefuse.setEnabled(false);
                                Toaster.shortToast("修改成功！");
                                finish();
                            }

                            @Override
                            public void onError(QBResponseException e, Bundle bundle) {
                                if (e.getErrorCode() == 10004) {
                                    UserManager.logout(App.context, TAG+"--2");
                                }
                            }
                        });
            }
        });

        // The phone row opens the sheet for calling or copying the number.
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow();
            }
        });
        parentUserInfo = (LinearLayout) _findViewById(R.id.parent_user_info);
    }

    /**
     * Loads the local copy first, so user holds something while the request runs, then replaces it
     * with the server profile. For anyone other than the signed-in user, the friendship state is
     * then fetched and each callback ends the loading state and rebuilds. If the response or its
     * user is null, no branch runs and the loading indicators stay up.
     */
    private void getUserInfo() {
        user = qbUsersDbManager.getUserById(userId);
        WMUser.getUserInfo(userId, new WMEntityCallback<UserInfoResponseModel>() {
            @Override
            public void onSuccess(UserInfoResponseModel model, Bundle params) {
                if (model != null && model.getUser() != null) {
                    // The memo is read before user is replaced because the memo set on the server
                    // model is the one from the local database.
                    String userMemo = qbUsersDbManager.getUserMemo(userId);
                    user = model.getUser();
                    user.setMemo(userMemo);
                    Log.d("userInfo", user.toString());
                    qbUsersDbManager.updateUser(user);
                    // The signed-in user's own profile needs no friendship lookup, so the else
                    // branch below finishes loading at once.
                    if (!userId.equals(IMManager.getCurrentUser().getId())) {
                        WeMeetingContactsManager.getInstance().getFriendInfo(user, new FriendsStatusCallBack() {
                            @Override
                            public void getUserSuccess(Object o, Bundle bundle) {

                            }

                            @Override
                            public void getUserFailure(QBResponseException e, Bundle bundle) {
                                hideLoadingView();
                                ProgressDialogFragment.hide(getSupportFragmentManager());
                                //刷新此界面
                                buildUserInfo();
                            }

                            @Override
                            public void isFriend(Object o, Bundle bundle) {
                                // Every callback except getUserSuccess hides the loading views and
                                // rebuilds; notFriend does so after its bind check.
                                hideLoadingView();
                                ProgressDialogFragment.hide(getSupportFragmentManager());
                                //刷新此界面
                                buildUserInfo();
                            }

                            @Override
                            public void youAddSomeOne(Object o, Bundle bundle) {
                                hideLoadingView();
                                ProgressDialogFragment.hide(getSupportFragmentManager());
                                //刷新此界面
                                buildUserInfo();
                            }

                            @Override
                            public void someOneAddYou(Object o, Bundle bundle) {
                                hideLoadingView();
                                ProgressDialogFragment.hide(getSupportFragmentManager());
                                //刷新此界面
                                buildUserInfo();
                            }

                            @Override
                            public void addEachOther(Object o, Bundle bundle) {
                                hideLoadingView();
                                ProgressDialogFragment.hide(getSupportFragmentManager());
                                //刷新此界面
                                buildUserInfo();
                            }

                            @Override
                            public void notFriend(Object o, Bundle bundle) {
                                // A non-friend gets one more lookup. Non-null data marks the user
                                // as a company contact, and both outcomes then end loading and
                                // rebuild.
                                WMUser.isBindByUserId(userId, new WMEntityCallback<IsBindRespModel>() {
                                    @Override
                                    public void onSuccess(IsBindRespModel model, Bundle params) {
                                        if (model.getData() != null) {
                                            //如果是公司同事，也显示为好友--显示为公司同事
                                            isCompanyContact = true;
                                        }
                                        hideLoadingView();
                                        ProgressDialogFragment.hide(getSupportFragmentManager());
                                        //刷新此界面
                                        buildUserInfo();
                                    }

                                    @Override
                                    public void onError(WMResponseException e, Bundle params) {
                                        hideLoadingView();
                                        ProgressDialogFragment.hide(getSupportFragmentManager());
                                        //刷新此界面
                                        buildUserInfo();
                                    }
                                });
                            }

                            @Override
                            public void onError(QBResponseException e, Bundle bundle) {
                                hideLoadingView();
                                ProgressDialogFragment.hide(getSupportFragmentManager());
                                //刷新此界面
                                buildUserInfo();
                            }
                        });
                    } else {
                        hideLoadingView();
                        ProgressDialogFragment.hide(getSupportFragmentManager());
                        //刷新此界面
                        buildUserInfo();
                    }
                }
            }

            @Override
            public void onError(WMResponseException e, Bundle params) {
                // When the server request fails, the screen is still built, using whatever copy is
                // already in the local database.
                hideLoadingView();
                ProgressDialogFragment.hide(getSupportFragmentManager());
                //刷新此界面
                buildUserInfo();
            }
        });
    }

    /**
     * 展示底部选项框(视频通话和音频通话)
     */
    final void showCallPopupWindow() {
        // Builds a new sheet view on every call. The phone option is hidden, so only the video,
        // audio and cancel options can be tapped. Each call option sets createType, starts dialog
        // creation only when signed in to chat, and opens PermissionsActivity when any of
        // Consts.PERMISSIONS is missing. Both can happen on the same tap, since the permission
        // check does not wait for the dialog.
        View view = View.inflate(this, R.layout.popup_start_new_call, null);
        TextView videoCall = (TextView) view.findViewById(R.id.video_call);
        TextView audioCall = (TextView) view.findViewById(R.id.audio_call);
        TextView imsCall = (TextView) view.findViewById(R.id.ims_call);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        LinearLayout popup = (LinearLayout) view.findViewById(R.id.popup);
        // The phone option keeps its listener but is hidden here, so startIms cannot be reached
        // from this sheet.
        imsCall.setVisibility(View.GONE);

        imsCall.setOnClickListener(new View.OnClickListener() {//打电话
            @Override
            public void onClick(View view) {
                createType = 4;
                if (isLoggedInChat()) {
                    ArrayList<QBUser> selected = new ArrayList<>();
                    selected.add(user);
                    createDialog(selected);
                }
                // The permission check runs whatever isLoggedInChat returned, after createDialog
                // has been started asynchronously.
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity(false);
                }
                mPopupWindow1.dismiss();
            }
        });

        videoCall.setOnClickListener(new View.OnClickListener() {//视频
            @Override
            public void onClick(View view) {
                createType = 2;
                if (isLoggedInChat()) {
                    ArrayList<QBUser> selected = new ArrayList<>();
                    selected.add(user);
                    createDialog(selected);
                }
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity(false);
                }
                mPopupWindow1.dismiss();
            }
        });
        audioCall.setOnClickListener(new View.OnClickListener() {//音频
            @Override
            public void onClick(View view) {
                createType = 3;
                if (isLoggedInChat()) {
                    ArrayList<QBUser> selected = new ArrayList<>();
                    selected.add(user);
                    createDialog(selected);
                }
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity(false);
                }
                mPopupWindow1.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow1.dismiss();
            }
        });
        // The inflated root fills the screen, so a tap on it outside the inner popup dismisses the
        // sheet.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow1.dismiss();
            }
        });
        Animation animGradualChange = AnimationUtils.loadAnimation(this, R.anim.gradual_change);
        view.startAnimation(animGradualChange);
        Animation animPopupFromBottom = AnimationUtils.loadAnimation(this, R.anim.popup_from_bottom);
        popup.startAnimation(animPopupFromBottom);
        if (null == mPopupWindow1) {
            mPopupWindow1 = new PopupWindow(this);
            mPopupWindow1.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow1.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow1.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow1.setFocusable(true);
            mPopupWindow1.setOutsideTouchable(true);
        }
        mPopupWindow1.setContentView(view);
        // The sheet is full screen, anchored through vNewCall to the bottom of its window.
        mPopupWindow1.showAtLocation(vNewCall, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows a sheet offering to call or copy the displayed user's phone number. The listeners are
     * attached after the window is shown, and they read user.getPhone() when tapped.
     */
    final void showPopupWindow() {
        //  设置Popupwindow显示位置（从底部弹出）
        final View view = View.inflate(this, R.layout.popup_user_phone, null);
        LinearLayout layoutCall = (LinearLayout) view.findViewById(R.id.layout_call);
        LinearLayout layoutCopy = (LinearLayout) view.findViewById(R.id.layout_copy);
        LinearLayout popup = (LinearLayout) view.findViewById(R.id.popup);
        if (null == mPopupWindow) {
            mPopupWindow = new PopupWindow(this);
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
        }
        //加载动画
        Animation animPopupFromBottom = AnimationUtils.loadAnimation(this, R.anim.popup_from_bottom);
        popup.startAnimation(animPopupFromBottom);

        mPopupWindow.setContentView(view);
        // The window's own decor view anchors the popup (a detached view has no window token).
        rootView = getWindow().getDecorView();
        mPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

        layoutCall.setOnClickListener(new View.OnClickListener() {//打电话
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(user.getPhone())) {
                    // Runtime permission checks apply from Android 6.0. Without CALL_PHONE, a
                    // permission request is made and the tap ends. Since
                    // onRequestPermissionsResult does not handle CALL_PHONE_CODE, the user must
                    // tap again after granting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !mPermissionHelper.checkPermissions(Manifest.permission.CALL_PHONE)) {
                        mPermissionHelper.permissionsCheck(Manifest.permission.CALL_PHONE, CALL_PHONE_CODE);
                        return;
                    }
                    // ACTION_CALL places the call directly instead of opening the dialer, which is
                    // why CALL_PHONE is needed. The sheet is not dismissed here.
                    Intent intent = new Intent("android.intent.action.CALL",
                            Uri.parse("tel:" + user.getPhone()));
                    startActivity(intent);
                } else {
                    Toaster.shortToast("ERROR！");
                }
            }
        });
        // Puts the phone number on the system clipboard as plain text labelled "phone", then
        // dismisses the sheet.
        layoutCopy.setOnClickListener(new View.OnClickListener() {//复制
            @Override
            public void onClick(View v) {
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 创建普通字符型ClipData
                ClipData mClipData = ClipData.newPlainText("phone", user.getPhone());
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
                Toaster.shortToast("复制成功");
                mPopupWindow.dismiss();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * Rebuilds every view from the local database copy. The contact row is set first, then one of
     * four branches runs: the signed-in user, FRIEND, WAITING, or any other type, which is treated
     * as a stranger. Each branch repeats the same memo, gender, text and avatar filling and
     * differs in which action rows are visible. If no user is stored, only the avatar listeners
     * are set.
     */
    final void buildUserInfo() {
        // Cleared here rather than in onCreate, so onResume starts refreshing only after the first
        // successful build.
        isFirstComeIn = false;
        user = qbUsersDbManager.getUserById(userId);
        Log.d("userInfo1", String.valueOf(user));
        if (user != null) {
            // The row is hidden first and shown on the first local contact with the same phone.
            // For example, with phone "123" and contacts "456" and "123", it becomes visible on
            // the second entry and the loop stops.
            if (contactsDbManager.getAllContacts() != null) {
                tvIsContact.setVisibility(View.GONE);
                for (QBContact data : contactsDbManager.getAllContacts()) {
                    if (user.getPhone() != null && user.getPhone().equals(data.getPhone())) {
                        tvIsContact.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } else {
                tvIsContact.setVisibility(View.GONE);
            }
            // The signed-in user's own profile hides the call and chat buttons, the memo section
            // and the request line.
            if (userId.equals(IMManager.getCurrentUser().getId())) {//自己
                vNewCall.setVisibility(View.GONE);
                vNewChat.setVisibility(View.GONE);
                vMemoInfo.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
                // With a memo, the header shows the memo and a second view shows the real name;
                // without one, the header shows the full name and that second view is hidden. The
                // same rule appears in every branch.
                if (!TextUtils.isEmpty(user.getMemo())) {
                    tvMemo.setText(user.getMemo());//备注信息赋值
                    tvMemo1.setText(user.getMemo());//备注信息赋值
                    vWhenHaveMemo.setVisibility(View.VISIBLE);
                    textUserName.setText(user.getFullName());
                } else {
                    vWhenHaveMemo.setVisibility(View.GONE);
                    tvMemo1.setText(user.getFullName());
                }
                // Only the two values "男" and "女" change the icon; any other value leaves the icon
                // from the layout or from an earlier build.
                if (!TextUtils.isEmpty(user.getGender())) {
                    if (user.getGender().equals("男")) {
                        vSex.setImageResource(R.drawable.ic_male);
                    } else if (user.getGender().equals("女")) {
                        vSex.setImageResource(R.drawable.ic_female);
                    }
                }
                tvSignature.setText(user.getAbout());//签名信息赋值
                tvLocation.setText(user.getRegion());//地区信息赋值
                tvPhone.setText(user.getPhone());//手机信息赋值
                // With no avatar, a text avatar is drawn from at most the last two characters of
                // the full name. Its circle colour comes from the text's hashCode, so the same
                // name always gets the same colour, and a full-screen PNG of it is generated for
                // the image viewer.
                if (TextUtils.isEmpty(user.getAvatar())) {
                    String avatar = user.getFullName();
                    // Names of two characters or fewer are kept whole; "abcd" becomes "cd".
                    if (avatar.length() > 2) {//截取姓名后两位
                        avatar = avatar.substring(avatar.length() - 2, avatar.length());
                    }
                    int color = UiUtils.getCircleColor(avatar.hashCode());
                    // The cast requires the default_avatar view's background to be a
                    // GradientDrawable, for example a shape drawable, or a ClassCastException is
                    // thrown.
                    GradientDrawable bgShape = (GradientDrawable) textAvatar.getBackground();
                    bgShape.setColor(color);
                    textAvatar.setText(avatar);
                    imageAvatar.setVisibility(View.GONE);
                    textAvatar.setVisibility(View.VISIBLE);
                    avatarPath = getLocalFilePath(avatar);
                } else {
                    // The same placeholder and error image is used while loading and when the URL
                    // cannot be loaded.
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.error(R.drawable.icon_dialog_1v1);
                    requestOptions.placeholder(R.drawable.icon_dialog_1v1);
                    Glide.with(getApplicationContext())
                            .load(user.getAvatar())
                            .apply(requestOptions)
                            .into(imageAvatar);
                    avatarPath = user.getAvatar();
                    imageAvatar.setVisibility(View.VISIBLE);
                    textAvatar.setVisibility(View.GONE);
                }
            } else {//非自己,则查看UserInfoType
                // For anyone other than the signed-in user, the call button and memo section are
                // shown. vNewChat visibility is not changed in these branches.
                vNewCall.setVisibility(View.VISIBLE);
                vMemoInfo.setVisibility(View.VISIBLE);
                if (user.getType().equals(QBUserType.FRIEND)) {
                    // Friends get the more-actions icon for DataSettingActivity, the friend action
                    // row, and no add or verify controls.
                    toolBar.setRightTitleDrawable(R.drawable.ic_more_action_white);//个人信息
                    tv1.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(user.getMemo())) {
                        tvMemo.setText(user.getMemo());//备注信息赋值
                        tvMemo1.setText(user.getMemo());//备注信息赋值
                        vWhenHaveMemo.setVisibility(View.VISIBLE);
                        textUserName.setText(user.getFullName());
                    } else {
                        vWhenHaveMemo.setVisibility(View.GONE);
                        tvMemo1.setText(user.getFullName());
                    }
                    if (!TextUtils.isEmpty(user.getGender())) {
                        if (user.getGender().equals("男")) {
                            vSex.setImageResource(R.drawable.ic_male);
                        } else if (user.getGender().equals("女")) {
                            vSex.setImageResource(R.drawable.ic_female);
                        }
                    }
                    tvSignature.setText(user.getAbout());//签名信息赋值
                    tvLocation.setText(user.getRegion());//地区信息赋值
                    tvPhone.setText(user.getPhone());//手机信息赋值
                    isMyFriend.setVisibility(View.VISIBLE);
                    layoutVerify.setVisibility(View.GONE);
                    tvAddFriend.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(user.getAvatar())) {
                        String avatar = user.getFullName();
                        if (avatar.length() > 2) {//截取姓名后两位
                            avatar = avatar.substring(avatar.length() - 2, avatar.length());
                        }
                        int color = UiUtils.getCircleColor(avatar.hashCode());
                        GradientDrawable bgShape = (GradientDrawable) textAvatar.getBackground();
                        bgShape.setColor(color);
                        textAvatar.setText(avatar);
                        imageAvatar.setVisibility(View.GONE);
                        textAvatar.setVisibility(View.VISIBLE);
                        avatarPath = getLocalFilePath(avatar);
                    } else {
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions.error(R.drawable.icon_dialog_1v1);
                        requestOptions.placeholder(R.drawable.icon_dialog_1v1);
                        Glide.with(getApplicationContext())
                                .load(user.getAvatar())
                                .apply(requestOptions)
                                .into(imageAvatar);
                        avatarPath = user.getAvatar();
                        imageAvatar.setVisibility(View.VISIBLE);
                        textAvatar.setVisibility(View.GONE);
                    }
                } else if (user.getType().equals(QBUserType.WAITING)) {//好友等待验证（根据userId匹配）
                    toolBar.hideRightBtn();
                    QBFriendsRequest.FriendRequestDatasBean data = friendsRequestDbManager.queryRequestRecord(userId);
                    if (data.getDescriptionX() != null) {
                        tv1.setVisibility(View.VISIBLE);
                        // For example, the full name "abc" and description "hi" give "abc:hi".
                        tv1.setText(qbUsersDbManager.getUserById(userId).getFullName() + ":" + data.getDescriptionX());//对应user_id的描述,如果通过,则不显示
                    } else if (data.getDescriptionX() == null && requestDescription != null) {//保存描述的实体由于还没返回数据,需要提示用户
                        tv1.setVisibility(View.VISIBLE);
                        tv1.setText(qbUsersDbManager.getUserById(userId).getFullName() + ":" + requestDescription);//对应user_id的描述,如果通过,则不显示
                    }
                    if (!TextUtils.isEmpty(user.getMemo())) {
                        tvMemo.setText(user.getMemo());//备注信息赋值
                        tvMemo1.setText(user.getMemo());//备注信息赋值
                        vWhenHaveMemo.setVisibility(View.VISIBLE);
                        textUserName.setText(user.getFullName());
                    } else {
                        vWhenHaveMemo.setVisibility(View.GONE);
                        tvMemo1.setText(user.getFullName());
                    }
                    if (!TextUtils.isEmpty(user.getGender())) {
                        if (user.getGender().equals("男")) {
                            vSex.setImageResource(R.drawable.ic_male);
                        } else if (user.getGender().equals("女")) {
                            vSex.setImageResource(R.drawable.ic_female);
                        }
                    }
                    tvSignature.setText(user.getAbout());//签名信息赋值
                    tvLocation.setText(user.getRegion());//地区信息赋值
                    tvPhone.setText(user.getPhone());//手机信息赋值
                    tvAddFriend.setVisibility(View.GONE);
                    isMyFriend.setVisibility(View.GONE);
                    // The verify row holds the accept and refuse buttons wired in initViews.
                    layoutVerify.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(user.getAvatar())) {
                        String avatar = user.getFullName();
                        if (avatar.length() > 2) {//截取姓名后两位
                            avatar = avatar.substring(avatar.length() - 2, avatar.length());
                        }
                        int color = UiUtils.getCircleColor(avatar.hashCode());
                        GradientDrawable bgShape = (GradientDrawable) textAvatar.getBackground();
                        bgShape.setColor(color);
                        textAvatar.setText(avatar);
                        imageAvatar.setVisibility(View.GONE);
                        textAvatar.setVisibility(View.VISIBLE);
                        avatarPath = getLocalFilePath(avatar);
                    } else {
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions.error(R.drawable.icon_dialog_1v1);
                        requestOptions.placeholder(R.drawable.icon_dialog_1v1);
                        Glide.with(getApplicationContext())
                                .load(user.getAvatar())
                                .apply(requestOptions)
                                .into(imageAvatar);
                        avatarPath = user.getAvatar();
                        imageAvatar.setVisibility(View.VISIBLE);
                        textAvatar.setVisibility(View.GONE);
                    }
                } else {
                    // Stranger branch: the add-friend button is shown, and the friend action row
                    // appears only when isCompanyContact was set by the bind lookup.
                    toolBar.hideRightBtn();
                    tv1.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(user.getMemo())) {
                        tvMemo.setText(user.getMemo());//备注信息赋值
                        tvMemo1.setText(user.getMemo());//备注信息赋值
                        vWhenHaveMemo.setVisibility(View.VISIBLE);
                        textUserName.setText(user.getFullName());
                    } else {
                        vWhenHaveMemo.setVisibility(View.GONE);
                        tvMemo1.setText(user.getFullName());
                    }
                    if (!TextUtils.isEmpty(user.getGender())) {
                        if (user.getGender().equals("男")) {
                            vSex.setImageResource(R.drawable.ic_male);
                        } else if (user.getGender().equals("女")) {
                            vSex.setImageResource(R.drawable.ic_female);
                        }
                    }
                    tvSignature.setText(user.getAbout());//签名信息赋值
                    tvLocation.setText(user.getRegion());//地区信息赋值
                    tvPhone.setText(user.getPhone());//手机信息赋值
                    tvAddFriend.setVisibility(View.VISIBLE);
                    if (isCompanyContact) {
                        isMyFriend.setVisibility(View.VISIBLE);
                    } else {
                        isMyFriend.setVisibility(View.GONE);
                    }
                    layoutVerify.setVisibility(View.GONE);
                    // Unlike the other branches, the text avatar is drawn only when the full name
                    // is also non-empty, and avatarPath holds the text itself instead of a
                    // generated file. Otherwise Glide loads the small avatar URL while avatarPath
                    // keeps the full-size one for the image viewer.
                    if (TextUtils.isEmpty(user.getAvatar()) && !TextUtils.isEmpty(user.getFullName())) {
                        String avatar = user.getFullName();
                        if (avatar.length() > 2) {//截取姓名后两位
                            avatar = avatar.substring(avatar.length() - 2, avatar.length());
                        }
                        int color = UiUtils.getCircleColor(avatar.hashCode());
                        GradientDrawable bgShape = (GradientDrawable) textAvatar.getBackground();
                        bgShape.setColor(color);
                        textAvatar.setText(avatar);
                        imageAvatar.setVisibility(View.GONE);
                        textAvatar.setVisibility(View.VISIBLE);
                        avatarPath = avatar;
                    } else {
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions.error(R.drawable.icon_dialog_1v1);
                        requestOptions.placeholder(R.drawable.icon_dialog_1v1);
                        Glide.with(getApplicationContext())
                                .load(user.getSmallAvatar())
                                .apply(requestOptions)
                                .into(imageAvatar);
                        avatarPath = user.getAvatar();
                        imageAvatar.setVisibility(View.VISIBLE);
                        textAvatar.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Rebound on each build; both handlers read avatarPath when tapped, so they open whatever
        // the latest build stored.
        textAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowImagePagerActivity.start(UserInfoActivity.this, 0, avatarPath);
            }
        });
        imageAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowImagePagerActivity.start(UserInfoActivity.this, 0, avatarPath);
            }
        });
    }

    /**
     * Compares against the user kept in SharedPreferences, not the IMManager current user; it
     * returns false when none is stored.
     */
    protected boolean isUserMe(String userId) {
        QBUser qbUser = SharedPreferencesUtil.getQbUser();
        return (qbUser != null && qbUser.getId().equals(userId));
    }

    /**
     * Takes a View so it can serve as a click handler. Setting createType to 1 means a newly
     * created dialog opens as a chat.
     */
    public void startNewChatClick(View view) {
        createType = 1;
        ArrayList<QBUser> selected = new ArrayList<>();
        selected.add(user);
        jumpChat(selected);
    }

    /**
     * An empty list does nothing. With one user who already has a private dialog, the chat opens
     * at once; otherwise a progress dialog is shown and createDialog opens the chat on success,
     * provided createType is 1.
     */
    final void jumpChat(ArrayList<QBUser> selected) {//选择会话
        if (selected.size() > 0) {
            QBChatDialog dialogCurrent = QbDialogDbManager.getInstance(context).getPrivateDialogByUserId(selected.get(0).getId());
            if (selected.size() == 1 && dialogCurrent != null) {
                MainActivity.startNewChat(this, selected);
            } else {
                ProgressDialogFragment.show(getSupportFragmentManager(), R.string.create_chat);
                createDialog(selected);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == VIDEO_CALL_CODE) {//回调执行
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //该权限匹配的相应操作
                CallingService.start(this, false, isVideoCall, null, false);
            } else {
                WeMeetingRTCManager.getInstance().hangUpCurrentSession();
                Toaster.shortToast("缺少相机权限！");
            }
        }
    }

    /**
     * On success the dialog is saved, removed from the signed-in user's hidden-dialog list so it
     * shows again, and the progress dialog is hidden; createType then picks the next step. On
     * error, the progress dialog is hidden and only code 10004 logs out.
     */
    final void createDialog(final ArrayList<QBUser> selectedUsers) {
        WeMeetingDialogManager.getInstance().createDialogWithSelectedUsers(selectedUsers, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog dialog, Bundle args) {
                Log.d(TAG, "创建会话成功！");
                //将新会话保存到数据库
                qbDialogDbManager.saveDialog(dialog);
                Log.d("dialog---2", dialog.toString());
                IMManager.getCurrentUser().removeHideDialog(dialog.getDialogId());
                ProgressDialogFragment.hide(getSupportFragmentManager());
                if (createType == 1) {
                    MainActivity.startNewChat(UserInfoActivity.this, selectedUsers);
                } else if (createType == 2) {
                    isVideoCall = true;
                    startCall(dialog);
                } else if (createType == 3) {
                    isVideoCall = false;
                    startCall(dialog);
                } else if (createType == 4) {
                    isVideoCall = false;
                    startIms(dialog);
                }
            }

            @Override
            public void onError(QBResponseException e, Bundle args) {
                ProgressDialogFragment.hide(getSupportFragmentManager());
                if (e.getErrorCode() == 10004) {
                    UserManager.logout(App.context, TAG+"--3");
                }
            }
        });
    }

    /**
     * The flag is passed on unchanged with the full Consts.PERMISSIONS set; every caller in this
     * class passes false.
     */
    final void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(this, checkOnlyAudio, Consts.PERMISSIONS);
    }

    /**
     * When not signed in to chat, it shows an error and starts a re-login attempt, then returns
     * false at once. The caller skips dialog creation for this tap, and the user has to try again.
     */
    final boolean isLoggedInChat() {
        if (!WMClient.getInstance().isLoggedIn()) {
            Toaster.shortToast(R.string.dlg_signal_error);
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    /**
     * Only acts when a user is stored in shared preferences. That stored user is handed to
     * startCallService.
     */
    private void tryReLoginToChat() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            WeMeetingRTCManager.getInstance().startCallService(qbUser);
        }
    }

    //用户选择用整合电话功能打电话
    final void startIms(final QBChatDialog dialog) {
        // The only opponent id is "phone:" followed by the user's number, so "123" becomes
        // "phone:123". CallingService starts right away, with no runtime permission check.
        Log.d(TAG, "startIms()");
        ArrayList<String> opponentsIds = new ArrayList<String>();
        opponentsIds.add("phone:" + user.getPhone());
        WeMeetingRTCManager.getInstance().startCall(opponentsIds, isVideoCall, dialog);
        CallingService.start(this, false, isVideoCall, null, false);
        Toaster.shortToast("您正在使用微会议电话联系对方");
    }

    /**
     * The only opponent is the displayed user's id. Audio calls and video calls with CAMERA
     * already granted, or on versions before Android 6.0, start CallingService directly.
     */
    final void startCall(final QBChatDialog dialog) {
        Log.d(TAG, "startCall()");
        ArrayList<String> opponentsIds = new ArrayList<String>();
        opponentsIds.add(user.getId());
        // The call is started before the permission check. When CAMERA is missing, CallingService
        // starts from onRequestPermissionsResult if the user grants it; else the call is ended.
        WeMeetingRTCManager.getInstance().startCall(opponentsIds, isVideoCall, dialog);
        if (isVideoCall) {
            // Marshmallow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //权限检测
                if (!mPermissionHelper.checkPermissions(Manifest.permission.CAMERA)) {//判断是否有指定的权限(此处为向用户申请一般权限请求)
                    Log.e("lacksPermissions1","lacksPermissions");
                    mPermissionHelper.permissionsCheck(Manifest.permission.CAMERA,VIDEO_CALL_CODE);//判断是否有该权限(没权限->询问)
                } else {
                    CallingService.start(this, false, isVideoCall, null, false);
                }
            } else {//Pre-Marshmallow
                CallingService.start(this, false, isVideoCall, null, false);
            }
        } else {
            CallingService.start(this, false, isVideoCall, null, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT_MEMO) {
            final String nickName = data.getStringExtra("nickName");
            qbUsersDbManager.updateUserMemo(userId, nickName);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvMemo.setText(nickName);
                }
            });

            // Non-friends keep the memo only in the local database.
            if (user.getType().equals(QBUserType.FRIEND)) {
                WeMeetingContactsManager.getInstance().updateFriendMemo(user.getId(), tvMemo.getText().toString(), "", new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        if (e.getErrorCode() == 10004) {
                            UserManager.logout(App.context, TAG+"--4");
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取生成的头像，返回保存的图片路径
     */
    public String getLocalFilePath(String text){
        // Draws a square bitmap as wide as the screen, filled with the same hash-based colour as
        // the circle, with the text in white at a quarter of that size, centred. It then writes
        // the bitmap as PNG and returns the absolute path. The empty string is returned when
        // external storage is not mounted or the file cannot be opened.
        int color = UiUtils.getCircleColor(text.hashCode());
        int size = DensityUtils.getScreenWidth(this);                          // 获取屏幕宽度
        Bitmap mTextBitmap = Bitmap.createBitmap(size,size, Bitmap.Config.ARGB_8888);// 创建一个空Bitmap
        Canvas mCanvas = new Canvas(mTextBitmap);                             // 创建画布
        mCanvas.drawColor(color);                                             // 画布颜色
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);  // 创建画笔
        p.setTextSize((float) (size/4));
        p.setColor(Color.parseColor("#ffffff"));                                                   // 文本颜色
        Paint.FontMetricsInt fm = p.getFontMetricsInt();                      // 获取字体测量指标
        // Centres the text vertically, since top is negative and bottom positive. For example,
        // with size 1080 and metrics top -285 and bottom 75, the baseline is (1080 - 75 + 285) / 2
        // = 645.
        int baseline = (size - fm.bottom - fm.top)/2;                         // 文本baseline
        p.setTextAlign(Paint.Align.CENTER);                                 // 设置对齐方式
        mCanvas.drawText(text, size/2, baseline, p);                  // 绘制文字
        mCanvas.save(Canvas.ALL_SAVE_FLAG);                                   // 保存canvas
        mCanvas.restore();
        String fileAbsolutePath = "";
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) throw new Exception("创建文件失败!");
            // Every call writes the same file name, so each generated avatar overwrites the
            // previous one, and paths saved earlier now point to the latest image.
            File file = new File(FileUtils.getImgPath(), "temp2.png");
            FileOutputStream outStream = null;
            outStream = new FileOutputStream(file);
            try {
                // The path is assigned before compress, so an exception from compress or flush
                // still returns this path after the stream is closed in the finally block.
                fileAbsolutePath = file.getAbsolutePath();
                // PNG is lossless, and Bitmap.compress ignores the quality value for it.
                mTextBitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return fileAbsolutePath;
    }

    /**
     * Renders the view at its current size after laying it out at the origin. A view with zero
     * width or height makes Bitmap.createBitmap throw, so the view must already have been
     * measured.
     */
    private Bitmap loadBitmapFromView(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        v.layout(0, 0, w, h);
        v.draw(c);
        return bmp;
    }
}
