/*
 * Decides which screen the app opens at launch. onCreate starts an asynchronous check of the
 * stored user's session, then after 1.5 s either shows a welcome picture with a countdown or moves
 * on at once. The session callbacks write CURRENT_STATE, and proceedToTheNextActivity reads it to
 * open the login flow or the signed-in screens, polling while the check is still pending. A share
 * intent (ACTION_SEND) or a deep-link extra is passed on to the share, chat or gesture-unlock
 * screens. Every delayed task is posted on the one main-thread Handler in this class, which
 * onDestroy clears.
 */
package com.jalbenia.im.wemeeting.auth.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.PaaSTokenUtils;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.PaaSTokenResponseModel;
import com.jalbenia.im.server.auth.model.RenewSessionResponseModel;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.jalbenia.im.wemeeting.unlock.gesturePassword.UnlockGesturePasswordActivity;
import com.jalbenia.im.wemeeting.util.BeautyPicManager;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

public class SplashActivity extends AppCompatActivity {
    final static String TAG = "SplashActivity";
    private View layoutWelcomePage;
    private ImageView imageWelcomePage;
    /**
     * The shared Uri or text taken from an ACTION_SEND intent is kept here before it is handed to
     * the next screen.
     */
    private Uri uri;
    private String url;
    private boolean isShowDownloadProgress;

    /**
     * These are the three values of CURRENT_STATE. STATE_START leads to the login flow, STATE_MAIN
     * leads to the signed-in screens, and STATE_CHECKING means a session callback is still due.
     */
    private final int STATE_START = 1001;
    private final int STATE_MAIN = 1002;
    private final int STATE_CHECKING = 1003;

    TextView jumpbtn;
    /**
     * This is set only when a stored user exists. STATE_MAIN is reached only on that branch of
     * checkSessionState, so the STATE_MAIN case can call mUser.getId() without a null check.
     */
    QBUser mUser;
    /**
     * This value is read only when proceedToTheNextActivity runs. While the session callbacks of a
     * stored user are still pending it is STATE_CHECKING, and proceedToTheNextActivity waits.
     */
    int CURRENT_STATE = STATE_START;
    /**
     * The countdown starts at 4 and is decremented before it is shown, so the label reads 3s, then
     * 2s, then 1s. The jump happens on the 1s tick, about two seconds after the welcome page
     * appears.
     */
    int time = 4;
    Handler handler = new Handler();
    /**
     * This is one countdown tick. showWelcomePage posts the first run with no delay, and each run
     * then reposts itself one second later until time reaches 1.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            //倒计时减一
            time--;
            Log.e(TAG, "time-- = " + time);
            jumpbtn.setText("跳过\n  " + time + "s");
            //判断当减到最后一秒时，结束倒计时，并跳转下一个界面
            if (time == 1) {
                proceedToTheNextActivity();
            } else {
                //每一秒钟改变一次按钮的显示内容
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * This is a field, not a new Runnable on each call, because removeCallbacks matches by
     * instance. The STATE_CHECKING polling depends on that to keep a single task queued.
     */
    Runnable proceedRunnable = new Runnable() {
        @Override
        public void run() {
            proceedToTheNextActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView. Together with the
        // FLAG_FULLSCREEN flags, the splash layout has no title bar and covers the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        layoutWelcomePage = findViewById(R.id.layout_welcom_page);
        imageWelcomePage = (ImageView) findViewById(R.id.image_welcome_page);
        jumpbtn = (TextView) findViewById(R.id.jump);
        // Permission requests are asynchronous, and the navigation below does not wait for the
        // user's answer.
        // Both permissions go in one request, as a second request is refused while one is open.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        }

        // This starts before the 1.5 s delay, so the network callbacks have that time, plus the
        // countdown if shown, to set CURRENT_STATE; a later answer is waited for.
        checkSessionState();

        // After 1500 ms the welcome page shows, or the next screen opens at once if there is no
        // picture. removeCallbacks(runnable) does not cancel it; leaving this screen does.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showWelcomePage();
            }
        }, 1500);
    }


    /**
     * This sets CURRENT_STATE from local data and, where needed, from the network. With no stored
     * user the state is STATE_START at once. Otherwise it stays STATE_CHECKING until a callback
     * resolves it. A failed renewSession, getPaaSToken or connectToSocket gives STATE_START. A
     * successful socket connection, or a restored session that is already connected, gives
     * STATE_MAIN. Apart from the no-user case, only the final else branch resolves without waiting
     * for a callback.
     */
    private void checkSessionState() {
        if (!SharedPreferencesUtil.hasQbUser()) {
            Log.e(TAG, "checkSessionState----hasQbUser = false");
            CURRENT_STATE = STATE_START;
        } else {
            mUser = SharedPreferencesUtil.getQbUser();
            CURRENT_STATE = STATE_CHECKING;
            // An invalid token is renewed first. On success the new token is set on the base
            // service and saved, and only then is the PaaS session tested.
            if (!TokenUtils.isTokenValid()) {
                Log.e(TAG, "checkSessionState----isTokenValid = false");
                WMAuth.renewSession(1, new WMEntityCallback<RenewSessionResponseModel>() {
                    @Override
                    public void onSuccess(RenewSessionResponseModel renewSessionResponseModel, Bundle bundle) {
                        WMAuth.getBaseService().setToken(renewSessionResponseModel.getData().getToken());
                        TokenUtils.saveTokenData();
                        // If the restored PaaS session check passes and the auth manager reports a
                        // connection, the state goes straight to STATE_MAIN. Otherwise a new PaaS
                        // token is fetched and the socket is connected.
                        if (PaaSTokenUtils.restoreExistentQbSessionWithResult() && (!PaaSTokenUtils.restoreExistentQbSessionWithResult() || WeMeetingAuthManager.getInstance().isConnected())) {
                            Log.e(TAG, "checkSessionState----restoreExistentQbSessionWithResult = true && isConnected = true");
                            CURRENT_STATE = STATE_MAIN;
                        } else {
                            Log.e(TAG, "checkSessionState----restoreExistentQbSessionWithResult = false || isConnected = false");
                            // Fetching the token, saving it, registering the device and connecting
                            // the socket run in that order. The state stays STATE_CHECKING until
                            // the socket callback answers.
                            WMAuth.getPaaSToken(new WMEntityCallback<PaaSTokenResponseModel>() {
                                @Override
                                public void onSuccess(PaaSTokenResponseModel paaSTokenResponseModel, Bundle bundle) {
                                    WMAuth.getBaseService().setPaaSToken(paaSTokenResponseModel.getData().getPaasToken());
                                    PaaSTokenUtils.saveTokenData();
                                    WeMeetingAuthManager.getInstance().registDeviceToken(mUser);
                                    WeMeetingAuthManager.getInstance().connectToSocket(paaSTokenResponseModel.getData().getPaasToken(), mUser, new QBEntityCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid, Bundle bundle) {
                                            Log.e(TAG, "checkSessionState----connectToSocket = success");
                                            CURRENT_STATE = STATE_MAIN;
                                        }

                                        @Override
                                        public void onError(QBResponseException e, Bundle bundle) {
                                            Log.e(TAG, "checkSessionState----connectToSocket = error");
                                            CURRENT_STATE = STATE_START;
                                        }
                                    });
                                }

                                @Override
                                public void onError(WMResponseException e, Bundle bundle) {
                                    Log.e(TAG, "checkSessionState----getPaaSToken = error");
                                    CURRENT_STATE = STATE_START;
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(WMResponseException e, Bundle bundle) {
                        Log.e(TAG, "checkSessionState----renewSession = error");
                        CURRENT_STATE = STATE_START;
                    }
                });
            } else {
                // With a valid token there are three cases. If no PaaS session can be restored, a
                // new PaaS token is fetched and connected. If a session is restored but not
                // connected, it reconnects with the stored PaaS token. If it is restored and
                // connected, it is ready at once.
                if (!PaaSTokenUtils.restoreExistentQbSessionWithResult()) {
                    // This follows the same chain as the renewed-token path: fetch and save the
                    // PaaS token, register the device, then connect the socket. The socket result
                    // decides the state.
                    WMAuth.getPaaSToken(new WMEntityCallback<PaaSTokenResponseModel>() {
                        @Override
                        public void onSuccess(PaaSTokenResponseModel paaSTokenResponseModel, Bundle bundle) {
                            WMAuth.getBaseService().setPaaSToken(paaSTokenResponseModel.getData().getPaasToken());
                            PaaSTokenUtils.saveTokenData();
                            WeMeetingAuthManager.getInstance().registDeviceToken(mUser);
                            WeMeetingAuthManager.getInstance().connectToSocket(paaSTokenResponseModel.getData().getPaasToken(), mUser, new QBEntityCallback<Void>() {
                                @Override
                                public void onSuccess(Void aVoid, Bundle bundle) {
                                    Log.e(TAG, "checkSessionState----connectToSocket = success 111");
                                    CURRENT_STATE = STATE_MAIN;
                                }

                                @Override
                                public void onError(QBResponseException e, Bundle bundle) {
                                    Log.e(TAG, "checkSessionState----connectToSocket = error 111");
                                    CURRENT_STATE = STATE_START;
                                }
                            });
                        }

                        @Override
                        public void onError(WMResponseException e, Bundle bundle) {
                            Log.e(TAG, "checkSessionState----getPaaSToken = error 111");
                            CURRENT_STATE = STATE_START;
                        }
                    });
                } else if (PaaSTokenUtils.restoreExistentQbSessionWithResult() && !WeMeetingAuthManager.getInstance().isConnected()) {
                    WeMeetingAuthManager.getInstance().registDeviceToken(mUser);
                    // No new PaaS token is requested here. The restored token from PaaSTokenUtils
                    // is reused for the socket connection.
                    WeMeetingAuthManager.getInstance().connectToSocket(PaaSTokenUtils.getCurrentToken(), mUser, new QBEntityCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid, Bundle bundle) {
                            Log.e(TAG, "checkSessionState----connectToSocket = success 222");
                            CURRENT_STATE = STATE_MAIN;
                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {
                            Log.e(TAG, "checkSessionState----connectToSocket = error 222");
                            CURRENT_STATE = STATE_START;
                        }
                    });
                } else {
                    Log.e(TAG, "checkSessionState----success");
                    CURRENT_STATE = STATE_MAIN;
                }
            }
        }

    }


    /**
     * This is called from the countdown, the skip button or showWelcomePage, and every path
     * finishes this activity once the session check has answered.
     */
    final void proceedToTheNextActivity() {
        switch (CURRENT_STATE) {
            case STATE_CHECKING:
                // The session check has not answered yet: look again shortly, in one chain only.
                handler.removeCallbacks(proceedRunnable);
                handler.postDelayed(proceedRunnable, 100);
                break;
            // Not signed in. A share intent, meaning ACTION_SEND with a MIME type, goes to
            // LoginToSendArticle, carrying EXTRA_TEXT for text/plain or else the EXTRA_STREAM Uri.
            // Any other launch opens StartActivity.
            case STATE_START:
                Intent intent = getIntent();
                String action = intent.getAction();
                String type = intent.getType();
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if ("text/plain".equals(type)) {
                        url = intent.getStringExtra(Intent.EXTRA_TEXT);
                        LoginToSendArticle.start(SplashActivity.this, url);
                    } else {
                        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        LoginToSendArticle.start(SplashActivity.this, uri);
                    }
                    finish();
                } else {
                    StartActivity.start(this);
                    finish();
                }
                break;
            // Signed in. startCallService runs for mUser on all three paths below before the next
            // screen starts, and every path finishes this activity.
            case STATE_MAIN:
                // isHasGesture is the flag stored in the user database, and isHasGestureLocal
                // tells whether a pattern file exists on this device. The share and plain-launch
                // paths ask for the gesture only when both are set. The deep-link path checks the
                // database flag alone.
                int isHasGesture = QbUsersDbManager.getInstance(getApplicationContext()).getIsHasGestureById(mUser.getId());
                boolean isHasGestureLocal = App.getInstance().getLockPatternUtils().checkIfHavePatternFile(SplashActivity.this, mUser.getId());
                Intent intent1 = getIntent();
                String action1 = intent1.getAction();
                String type1 = intent1.getType();
                boolean isDeep = intent1.getBooleanExtra("is_deep_link_flag", false);
                // A deep link carries a DialogID extra. That dialog is read from the local
                // database and opened in ChatActivity when the flag is 0, or otherwise through the
                // gesture screen. The unread count and the deep-link flag are passed along in both
                // cases.
                if (isDeep) {
                    WeMeetingRTCManager.getInstance().startCallService(mUser);
                    String dialogId = intent1.getExtras().getString("DialogID");
                    QBChatDialog chatDialog = QbDialogDbManager.getInstance(SplashActivity.this).getDialogById(dialogId);
                    if (isHasGesture == 0) {
                        ChatActivity.startActivities(SplashActivity.this, chatDialog, QbDialogDbManager.getInstance(SplashActivity.this).getUnreadMessageCount(), intent1.getBooleanExtra("is_deep_link_flag", false));
                    } else
                        UnlockGesturePasswordActivity.start(SplashActivity.this, chatDialog, QbDialogDbManager.getInstance(SplashActivity.this).getUnreadMessageCount(), intent1.getBooleanExtra("is_deep_link_flag", false));
                    finish();
                } else if (Intent.ACTION_SEND.equals(action1) && type1 != null) {
                    WeMeetingRTCManager.getInstance().startCallService(mUser);
                    if ("text/plain".equals(type1)) {
                        url = intent1.getStringExtra(Intent.EXTRA_TEXT);
                        Log.e("Shareurl", String.valueOf(url));
                        if (isHasGesture != 0 && isHasGestureLocal)
                            UnlockGesturePasswordActivity.start(SplashActivity.this, url);
                        else ForwardMessageActivity.start(SplashActivity.this, url);
                    } else {
                        uri = intent1.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (isHasGesture != 0 && isHasGestureLocal)
                            UnlockGesturePasswordActivity.start(SplashActivity.this, uri);
                        else ForwardMessageActivity.start(SplashActivity.this, uri);
                    }
                    finish();
                } else {
                    WeMeetingRTCManager.getInstance().startCallService(mUser);
                    if (isHasGesture != 0 && isHasGestureLocal) UnlockGesturePasswordActivity.start(SplashActivity.this);
                    else MainActivity.start(SplashActivity.this);
                    finish();
                }
                break;
        }
    }

    /**
     * When BeautyPicManager has a picture to show, the welcome layout appears, the countdown
     * starts, and the picture is decoded from the path that getBeauty returns.
     */
    final void showWelcomePage() {
        if (BeautyPicManager.getInstance().isShow()) {
            layoutWelcomePage.setVisibility(View.VISIBLE);
            handler.post(runnable);
            imageWelcomePage.setImageBitmap(BitmapFactory.decodeFile(BeautyPicManager.getInstance().getBeauty()));
            imageWelcomePage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            jumpbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The countdown tick is removed before moving on, so a tick still queued
                    // cannot call proceedToTheNextActivity a second time.
                    handler.removeCallbacks(runnable);
                    proceedToTheNextActivity();
                }
            });
        } else {
            proceedToTheNextActivity();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // This drops the 1.5 s post, the countdown and any queued proceedRunnable, so none of them
        // can start an activity or touch views after this activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
