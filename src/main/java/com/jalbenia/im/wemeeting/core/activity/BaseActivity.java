/*
 * Abstract activity base that restores a chat session and gives subclasses shared helpers for the
 * title bar, a blocking progress dialog and a loading overlay. onCreate posts a task to the main
 * thread one second later. On a fresh launch that task reports success through onSessionCreated at
 * once. When saved state exists it goes through recreateChatSession, which either reuses the
 * stored session or fetches a PaaS token and then connects the socket, reporting true or false.
 * isAppSessionActive is the state these paths share, and the title and overlay helpers look up
 * fixed view ids from shared include layouts, so they only take effect once the subclass's content
 * view contains those views.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.QbSessionStateCallback;
import com.jalbenia.im.core.ui.activity.CoreBaseActivity;
import com.jalbenia.im.core.utils.PaaSTokenUtils;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.SharedPrefsHelper;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.PaaSTokenResponseModel;
import com.jalbenia.im.wemeeting.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.bugtags.library.Bugtags;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * Abstract because each subclass must supply getSnackbarAnchorView; the session callback it
 * implements is invoked from onCreate's delayed task and from recreateChatSession.
 */
public abstract class BaseActivity extends CoreBaseActivity implements QbSessionStateCallback {

    private static final String TAG = "BaseActivity";

    /**
     * Static and bound to the main looper, so all instances share one handler and the delayed
     * session task always runs on the UI thread.
     */
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    protected ActionBar actionBar;
    protected SharedPrefsHelper sharedPrefsHelper;
    private ProgressDialog progressDialog;
    /**
     * Becomes true only once a session is known to be usable; the restore path clears it first and
     * leaves it false on any failure.
     */
    protected boolean isAppSessionActive;
    /**
     * Display width in pixels, cached once in onCreate; the title helpers cap title widths as
     * fractions of it.
     */
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        // A non-null bundle means the system is recreating this activity from saved state, which
        // is the only case that takes the full restore path.
        final boolean needToRestoreSession = (savedInstanceState != null);
        // The Runnable cannot run while the main thread is still inside onCreate, including the
        // subclass's own onCreate that called super, so subclass setup is finished before any
        // session callback fires.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (needToRestoreSession) {
                    // On the restore path the flag stays false until recreateChatSession finds
                    // the session alive or its socket-connect success callback sets it true.
                    isAppSessionActive = false;
                    recreateChatSession();

                } else {
                    // onSessionCreated runs before the flag is set here, so on a fresh launch the
                    // callback still sees isAppSessionActive as false; the restore success paths
                    // set the flag first.
                    onSessionCreated(true);
                    isAppSessionActive = true;
                }
            }
        }, 1000);

        sharedPrefsHelper = SharedPrefsHelper.getInstance();

        // Example: on a 1080-pixel-wide screen this is 1080, giving title caps of 432, 648 or 486
        // pixels in the methods below.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        //设置状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams
                    .FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams
                    .FLAG_TRANSLUCENT_NAVIGATION);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.main_color);//通知栏所需颜色
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // just a dummy keeper of the activity state
        outState.putInt("dummy_value", 0);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Each concrete subclass must supply the view that snackbars attach to.
     */
    protected abstract View getSnackbarAnchorView();

    /**
     * Final and package-private. It reads the stored user, then either reuses the existing session
     * or rebuilds it in two asynchronous steps: a PaaS token request, then a socket connect with
     * that token and user. Each outcome that does not throw ends in one onSessionCreated call
     * carrying true or false.
     */
    final void recreateChatSession() {
        Log.d(TAG, "Need to recreate chat session");
        final QBUser qbUser = SharedPreferencesUtil.getQbUser();

        // The socket connect below needs a stored user, so the method throws without one; it runs
        // inside the posted Runnable on the main thread and nothing in this class catches it.
        if (qbUser == null) {
            throw new RuntimeException("User is null, can't restore session");
        }

        // restoreExistentQbSessionWithResult is called twice. The branch is taken when the first
        // call returns true and then either the second call returns false or the auth manager
        // reports a connection. When both calls return true, this reduces to requiring a connected
        // socket.
        if (PaaSTokenUtils.restoreExistentQbSessionWithResult() && (!PaaSTokenUtils.restoreExistentQbSessionWithResult() || WeMeetingAuthManager.getInstance().isConnected())) {
            // The stored session is still usable and the socket connected: nothing to rebuild.
            isAppSessionActive = true;
            onSessionCreated(true);
        } else {
            // Slow path: a new PaaS token must be obtained before the socket can be reconnected,
            // so the connect is nested inside the token callback.
            WMAuth.getPaaSToken(new WMEntityCallback<PaaSTokenResponseModel>() {
                @Override
                public void onSuccess(PaaSTokenResponseModel paaSTokenResponseModel, Bundle bundle) {

                    // The token is read from the response's data object and passed together with
                    // the stored user; the session only counts as active once this connect
                    // succeeds.
                    WeMeetingAuthManager.getInstance().connectToSocket(paaSTokenResponseModel.getData().getPaasToken(), qbUser, new QBEntityCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid, Bundle bundle) {
                            Log.e("WeMeetingAuthManager", "socket connect success");
                            // Set before the callback so that onSessionCreated sees the session as
                            // active on this path.
                            isAppSessionActive = true;
                            onSessionCreated(true);
                        }

                        @Override
                        public void onError(QBResponseException e, Bundle bundle) {
                            Log.e(TAG, "socket connect failed while restoring session", e);
                            // A socket failure leaves isAppSessionActive false, as it was set
                            // before the restore began, and reports false.
                            onSessionCreated(false);
                        }
                    });
                }

                @Override
                public void onError(WMResponseException e, Bundle bundle) {
                    Log.e(TAG, "PaaS token fetch failed while restoring session", e);
                    // A token failure ends the restore here with false; no socket connect is
                    // attempted.
                    onSessionCreated(false);
                }
            });
        }

    }

    /**
     * Sets the action bar title to the stored room name and the subtitle to the logged-in user's
     * full name. A missing room name or user falls back to an empty string, so neither call
     * receives null.
     */
    public void initDefaultActionBar() {
        String currentRoomName = sharedPrefsHelper.get("current_room_name", "");
        String userName = sharedPrefsHelper.getQbUser() != null ? sharedPrefsHelper.getQbUser().getFullName() : "";
        setActionBarTitle(currentRoomName);
        setActionbarSubTitle(String.format(getString(R.string.subtitle_text_logged_in_as), userName));
    }

    public void setActionbarSubTitle(String title) {
        // getSupportActionBar can return null when the theme has no action bar, so both subtitle
        // setters do nothing in that case.
        if (actionBar != null) {
            actionBar.setSubtitle(title);
        }
    }

    public void removeActionbarSubTitle() {
        if (actionBar != null) {
            actionBar.setSubtitle(null);
        }
    }

    /**
     * The dialog is built lazily on the first call and then reused; later calls only change its
     * message and show it again.
     */
    void showProgressDialog(@StringRes int messageId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() { //Disable BACK button
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Returning true consumes the BACK key, and setCancelable(false) also blocks
                    // cancelling, so only hideProgressDialog closes the dialog; other keys return
                    // false and pass through.
                    return (keyCode == KeyEvent.KEYCODE_BACK);
                }
            });
        }
        // The message is reset on every call, so a reused dialog always shows the latest text.
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    void hideProgressDialog() {
        // Does nothing if the dialog was never created; the instance is kept so the next
        // showProgressDialog reuses it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bugtags receives matching resume and pause calls from these two lifecycle methods.
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    //自定义
    public void initTitleBack(View.OnClickListener onClickListener) {
        // The click listener goes on the left_back container, not on the arrow image that
        // hideTitleBack and showTitleBack toggle. When the include is missing, the call is
        // silently ignored.
        View include_left_back = this.findViewById(R.id.publico_include_left_back);
        if (include_left_back != null) {
            include_left_back.setOnClickListener(onClickListener);
        }
    }

    public void chatInitTitleBack(String message, View.OnClickListener onClickListener) {
        View include_left_back = this.findViewById(R.id.publico_include_left_back);
        // Unlike the back view, the message view is used without a null check, so the layout must
        // contain it.
        TextView tv_left_message = (TextView) this.findViewById(R.id.publico_include_left_message);
        tv_left_message.setVisibility(View.VISIBLE);
        tv_left_message.setText(message);
        if (include_left_back != null) {
            include_left_back.setOnClickListener(onClickListener);
        }
    }


    public void initTitleBackText(String message, View.OnClickListener onClickListener) {
        // Fills the left text slot, a different view from the left message slot used by
        // chatInitTitleBack and setTitleBackText; it must exist in the layout.
        TextView tv_left_message = (TextView) this.findViewById(R.id.publico_include_left_text);
        tv_left_message.setText(message);
        tv_left_message.setVisibility(View.VISIBLE);
        this.initTitleBack(onClickListener);
    }

    public void setTitleBackText(String message) {
        TextView tv_left_message = (TextView) this.findViewById(R.id.publico_include_left_message);
        tv_left_message.setText(message);
        tv_left_message.setVisibility(View.VISIBLE);
    }

    public void initTitleBackTextPadding(String message, View.OnClickListener onClickListener) {
        TextView tv_left_message = (TextView) this.findViewById(R.id.publico_include_left_text);
        tv_left_message.setText(message);
        tv_left_message.setVisibility(View.VISIBLE);
        // setPadding takes pixels, so the 30 left inset looks different across screen densities;
        // the background is also cleared to transparent.
        tv_left_message.setPadding(30, 0, 0, 0);
        tv_left_message.setBackgroundColor(getResources().getColor(R.color.transparent));
        this.initTitleBack(onClickListener);
    }

    /**
     * Hides the arrow, the left message and the unread count, but leaves the left text slot as it
     * is; both text views must exist in the layout.
     */
    public void hideTitleLeft() {
        this.hideTitleBack();
        TextView tv_left_message = (TextView) this.findViewById(R.id.publico_include_left_message);
        TextView tv_message_num = (TextView) this.findViewById(R.id.publico_include_tv_message_num);
        tv_left_message.setVisibility(View.GONE);
        tv_message_num.setVisibility(View.GONE);
    }

    /**
     * Restores the arrow and left message and hides the left text slot; the unread count is not
     * brought back here and comes back only through setMessageNum.
     */
    public void showTitleLeft() {
        this.showTitleBack();
        TextView tv_left_message = (TextView) this.findViewById(R.id.publico_include_left_message);
        TextView tv_left_text = (TextView) this.findViewById(R.id.publico_include_left_text);
        tv_left_message.setVisibility(View.VISIBLE);
        tv_left_text.setVisibility(View.GONE);
    }

    public void hideTitleBack() {
        ImageView imageView = (ImageView) this.findViewById(R.id.publico_include_tv_left);
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
            // Disabling as well as hiding means showTitleBack has to re-enable the arrow, which it
            // does.
            imageView.setEnabled(false);
        }
    }

    public void showTitleBack() {
        ImageView imageView = (ImageView) this.findViewById(R.id.publico_include_tv_left);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setEnabled(true);
        }
    }

    public void setChatTitle(String title) {
        TextView textView = (TextView) this.findViewById(R.id.publico_include_tv_title);
        if (textView != null) {
            textView.setText(title);
            // Chat titles get the tightest cap, two fifths of the width, e.g. 1080 * 2 / 5 = 432
            // pixels; multiplying before dividing keeps integer precision.
            textView.setMaxWidth(screenWidth * 2 / 5);
        }
    }
    
    public void setChatSize(int size) {
        TextView textView = (TextView) this.findViewById(R.id.tv_chat_dialog_size);
        if (textView != null) {
            // The count is wrapped in parentheses with no upper cap, e.g. 5 becomes "(5)"; unlike
            // setMessageNum it never hides the view.
            textView.setText("(" + size + ")");
        }
    }

    /**
     * A String argument binds to this overload rather than Activity's setTitle(CharSequence),
     * because String is the more specific type, so it changes the custom title view and not the
     * window title.
     */
    public void setTitle(String title) {
        TextView textView = (TextView) this.findViewById(R.id.publico_include_tv_title);
        if (textView != null) {
            textView.setText(title);
            // Plain titles get three fifths of the width, e.g. 648 pixels on a 1080-pixel screen.
            textView.setMaxWidth(screenWidth * 3 / 5);
        }
    }

    public void setLeftCancel() {
        // The arrow is hidden and the left text slot shows the cancel label; the new listener
        // replaces whatever was on the left container, and here it finishes the activity.
        hideTitleBack();
        this.initTitleBackText("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setLeftCancel(View.OnClickListener onClickListener) {
        hideTitleBack();
        // Same layout as the no-argument version, but the caller decides what a tap on cancel
        // does.
        this.initTitleBackText("取消", onClickListener);
    }

    public void setLeftCancelPadding(View.OnClickListener onClickListener) {
        hideTitleBack();
        // Uses the padded, transparent-background variant of the left text for the cancel label.
        this.initTitleBackTextPadding("取消", onClickListener);
    }

    public void initRightAction(int resId, View.OnClickListener onClickListener) {
        ImageView imageView = (ImageView) this.findViewById(R.id.publico_include_img_right);
        if (imageView != null) {
            // Each call replaces the right image, shows it and overwrites its previous click
            // listener.
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(onClickListener);
        }
    }

    public void setRightTitle(String text, View.OnClickListener onClickListener) {
        TextView textView = (TextView) this.findViewById(R.id.publico_include_tv_right);
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(onClickListener);
        }
    }

    public void setRightTitle(String text, int color, View.OnClickListener onClickListener) {
        TextView textView = (TextView) this.findViewById(R.id.publico_include_tv_right);
        if (textView != null) {
            textView.setText(text);
            // color is a resolved color value passed straight to setTextColor, not a resource id.
            textView.setTextColor(color);
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Sets the title without a width cap, makes the left slot a cancel label that finishes the
     * activity, and removes the right text; the right image is left unchanged.
     */
    public void initCancelTitle(String title) {
        TextView tv_title = (TextView) this.findViewById(R.id.publico_include_tv_title);
        if (tv_title != null) {
            tv_title.setText(title);
        }

        this.initTitleBackText("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv_title_right = (TextView) this.findViewById(R.id.publico_include_tv_right);
        if (tv_title_right != null) {
            tv_title_right.setVisibility(View.GONE);
        }
    }

    public void initTitle(String title, String text, View.OnClickListener onClickListener) {
        TextView tv_title = (TextView) this.findViewById(R.id.publico_include_tv_title);
        if (tv_title != null) {
            tv_title.setMaxWidth(screenWidth * 3 / 5);
            tv_title.setText(title);
        }
        TextView tv_title_right = (TextView) this.findViewById(R.id.publico_include_tv_right);
        if (tv_title_right != null) {
            tv_title_right.setText(text);
            tv_title_right.setVisibility(View.VISIBLE);
            tv_title_right.setOnClickListener(onClickListener);
        }
    }

    public void hideRightImage() {
        ImageView img_title_right = (ImageView) this.findViewById(R.id.publico_include_img_right);
        if (img_title_right != null) {
            img_title_right.setVisibility(View.GONE);
        }
    }

    public void showRightImage() {
        ImageView img_title_right = (ImageView) this.findViewById(R.id.publico_include_img_right);
        if (img_title_right != null) {
            img_title_right.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When hasBack is false no listener is attached, so any earlier back listener stays in place.
     */
    public void initTitle(String title, boolean hasBack) {
        TextView tv_title = (TextView) this.findViewById(R.id.publico_include_tv_title);
        if (tv_title != null) {
            tv_title.setMaxWidth(screenWidth * 3 / 5);
            tv_title.setText(title);
        }

        if (hasBack) {
            this.initTitleBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        TextView tv_title_right = (TextView) this.findViewById(R.id.publico_include_tv_right);
        ImageView img_right = (ImageView) this.findViewById(R.id.publico_include_img_right);
        // INVISIBLE keeps both right views' layout space so the title keeps its position. The
        // right image is only null-checked through the right text, so layouts with that text must
        // also contain the image.
        if (tv_title_right != null) {
            tv_title_right.setVisibility(View.INVISIBLE);
            img_right.setVisibility(View.INVISIBLE);
        }
    }

    public void initTitle(String title, boolean hasBack, int resId, View.OnClickListener onClickListener) {
        TextView tv_title = (TextView) this.findViewById(R.id.publico_include_tv_title);
        if (tv_title != null) {
            // The cap is narrower than plain titles because a right image is shown: 1080 * 9 / 20
            // = 486 pixels.
            tv_title.setMaxWidth(screenWidth * 9 / 20);
            tv_title.setText(title);
        }

        if (hasBack) {
            this.initTitleBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        ImageView img_title_right = (ImageView) this.findViewById(R.id.publico_include_img_right);
        if (img_title_right != null) {
            img_title_right.setVisibility(View.VISIBLE);
            img_title_right.setImageResource(resId);
            img_title_right.setOnClickListener(onClickListener);
        }
    }

    // =====================================loading界面===========================================
    public void setMessageNum(int num) {
        // The count view is used without a null check, so the layout must contain it.
        TextView tv_message_num = (TextView) this._findViewById(R.id.publico_include_tv_message_num);

        // Zero or negative hides the badge, values above 99 are clamped, e.g. 150 shows "(99+)",
        // and anything else shows the number itself, e.g. 7 shows "(7)".
        if (num <= 0) {
            tv_message_num.setVisibility(View.GONE);
        } else if (num > 99) {
            tv_message_num.setVisibility(View.VISIBLE);
            tv_message_num.setText("(99+)");
        } else {
            tv_message_num.setVisibility(View.VISIBLE);
            tv_message_num.setText("(" + num + ")");
        }
    }

    /**
     * The overlay parent and the loading child are made visible and the other child states are
     * set to GONE.
     */
    public void showLoadingView() {
        View view_loading_parent = this._findViewById(R.id.view_loading_parent);
        View view_include_loading = _findViewById(R.id.view_include_loading);
        View view_include_noData = _findViewById(R.id.view_include_noData);
        View view_include_noNetWork = _findViewById(R.id.view_include_noNetWork);
        View view_include_system_error = _findViewById(R.id.view_include_system_error);
        View view_include_no_search_result = _findViewById(R.id.view_include_noResult);
        View view_include_no_collections = _findViewById(R.id.view_include_noCollections);

        if (view_loading_parent != null) {
            view_loading_parent.setVisibility(View.VISIBLE);
        }
        if (view_include_loading != null) {
            view_include_loading.setVisibility(View.VISIBLE);
        }
        if (view_include_no_search_result != null) {
            view_include_no_search_result.setVisibility(View.GONE);
        }
        if (view_include_no_collections != null) {
            view_include_no_collections.setVisibility(View.GONE);
        }
        if (view_include_noData != null) {
            view_include_noData.setVisibility(View.GONE);
        }
        if (view_include_noNetWork != null) {
            view_include_noNetWork.setVisibility(View.GONE);
        }
        if (view_include_system_error != null) {
            view_include_system_error.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the overlay parent with the no-data child and sets the other state children to GONE;
     * any child missing from the layout is skipped.
     */
    public void showNoDataView() {
        View view_loading_parent = this._findViewById(R.id.view_loading_parent);
        View view_include_loading = _findViewById(R.id.view_include_loading);
        View view_include_noData = _findViewById(R.id.view_include_noData);
        View view_include_no_search_result = _findViewById(R.id.view_include_noResult);
        View view_include_noNetWork = _findViewById(R.id.view_include_noNetWork);
        View view_include_system_error = _findViewById(R.id.view_include_system_error);
        View view_include_no_collections = _findViewById(R.id.view_include_noCollections);

        if (view_include_no_collections != null) {
            view_include_no_collections.setVisibility(View.GONE);
        }
        if (view_loading_parent != null) {
            view_loading_parent.setVisibility(View.VISIBLE);
        }
        if (view_include_loading != null) {
            view_include_loading.setVisibility(View.GONE);
        }
        if (view_include_noData != null) {
            view_include_noData.setVisibility(View.VISIBLE);
        }
        if (view_include_no_search_result != null) {
            view_include_no_search_result.setVisibility(View.GONE);
        }
        if (view_include_noNetWork != null) {
            view_include_noNetWork.setVisibility(View.GONE);
        }
        if (view_include_system_error != null) {
            view_include_system_error.setVisibility(View.GONE);
        }
    }

    /**
     * Same overlay pattern as showNoDataView, with the no-collections child as the visible state.
     */
    public void showNoCollectionView() {
        View view_loading_parent = this._findViewById(R.id.view_loading_parent);
        View view_include_loading = _findViewById(R.id.view_include_loading);
        View view_include_noData = _findViewById(R.id.view_include_noData);
        View view_include_no_search_result = _findViewById(R.id.view_include_noResult);
        View view_include_noNetWork = _findViewById(R.id.view_include_noNetWork);
        View view_include_system_error = _findViewById(R.id.view_include_system_error);
        View view_include_no_collections = _findViewById(R.id.view_include_noCollections);

        if (view_include_no_collections != null) {
            view_include_no_collections.setVisibility(View.VISIBLE);
        }
        if (view_loading_parent != null) {
            view_loading_parent.setVisibility(View.VISIBLE);
        }
        if (view_include_loading != null) {
            view_include_loading.setVisibility(View.GONE);
        }
        if (view_include_noData != null) {
            view_include_noData.setVisibility(View.GONE);
        }
        if (view_include_no_search_result != null) {
            view_include_no_search_result.setVisibility(View.GONE);
        }
        if (view_include_noNetWork != null) {
            view_include_noNetWork.setVisibility(View.GONE);
        }
        if (view_include_system_error != null) {
            view_include_system_error.setVisibility(View.GONE);
        }
    }

    /**
     * Same overlay pattern, with the empty search result child as the visible state.
     */
    public void showNoResultView() {
        View view_loading_parent = this._findViewById(R.id.view_loading_parent);
        View view_include_loading = _findViewById(R.id.view_include_loading);
        View view_include_noData = _findViewById(R.id.view_include_noData);
        View view_include_no_search_result = _findViewById(R.id.view_include_noResult);
        View view_include_noNetWork = _findViewById(R.id.view_include_noNetWork);
        View view_include_system_error = _findViewById(R.id.view_include_system_error);
        View view_include_no_collections = _findViewById(R.id.view_include_noCollections);

        if (view_include_no_collections != null) {
            view_include_no_collections.setVisibility(View.GONE);
        }

        if (view_loading_parent != null) {
            view_loading_parent.setVisibility(View.VISIBLE);
        }
        if (view_include_loading != null) {
            view_include_loading.setVisibility(View.GONE);
        }
        if (view_include_noData != null) {
            view_include_noData.setVisibility(View.GONE);
        }
        if (view_include_no_search_result != null) {
            view_include_no_search_result.setVisibility(View.VISIBLE);
        }
        if (view_include_noNetWork != null) {
            view_include_noNetWork.setVisibility(View.GONE);
        }
        if (view_include_system_error != null) {
            view_include_system_error.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the overlay parent with the system error child, hides the loading, no-data, no-network
     * and no-collections children, and wires the retry button.
     */
    public void showSystemErrorView(View.OnClickListener onClickListener) {
        View view_loading_parent = this._findViewById(R.id.view_loading_parent);
        View view_include_loading = _findViewById(R.id.view_include_loading);
        View view_include_noData = _findViewById(R.id.view_include_noData);
        View view_include_noNetWork = _findViewById(R.id.view_include_noNetWork);
        View view_include_system_error = _findViewById(R.id.view_include_system_error);
        View view_include_no_collections = _findViewById(R.id.view_include_noCollections);

        if (view_include_no_collections != null) {
            view_include_no_collections.setVisibility(View.GONE);
        }
        if (view_loading_parent != null) {
            view_loading_parent.setVisibility(View.VISIBLE);
        }
        if (view_include_loading != null) {
            view_include_loading.setVisibility(View.GONE);
        }
        if (view_include_noData != null) {
            view_include_noData.setVisibility(View.GONE);
        }
        if (view_include_noNetWork != null) {
            view_include_noNetWork.setVisibility(View.GONE);
        }
        if (view_include_system_error != null) {
            view_include_system_error.setVisibility(View.VISIBLE);
            // The retry button is looked up without a null check and gets a new listener on every
            // call, replacing the previous one.
            findViewById(R.id.bt_retry).setOnClickListener(onClickListener);
        }
    }

    /**
     * Same overlay pattern, with the no-network child as the visible state.
     */
    public void showNoNetWorkView() {
        View view_loading_parent = this._findViewById(R.id.view_loading_parent);
        View view_include_loading = _findViewById(R.id.view_include_loading);
        View view_include_noData = _findViewById(R.id.view_include_noData);
        View view_include_no_search_result = _findViewById(R.id.view_include_noResult);
        View view_include_noNetWork = _findViewById(R.id.view_include_noNetWork);
        View view_include_system_error = _findViewById(R.id.view_include_system_error);
        View view_include_no_collections = _findViewById(R.id.view_include_noCollections);

        if (view_include_no_collections != null) {
            view_include_no_collections.setVisibility(View.GONE);
        }
        if (view_loading_parent != null) {
            view_loading_parent.setVisibility(View.VISIBLE);
        }
        if (view_include_loading != null) {
            view_include_loading.setVisibility(View.GONE);
        }
        if (view_include_noData != null) {
            view_include_noData.setVisibility(View.GONE);
        }
        if (view_include_no_search_result != null) {
            view_include_no_search_result.setVisibility(View.GONE);
        }
        if (view_include_noNetWork != null) {
            view_include_noNetWork.setVisibility(View.VISIBLE);
        }
        if (view_include_system_error != null) {
            view_include_system_error.setVisibility(View.GONE);
        }
    }

    /**
     * Hides only the parent; the children keep their visibility, and each show method sets them
     * again the next time the overlay appears.
     */
    public void hideLoadingView() {
        View view_loading_parent = this._findViewById(R.id.view_loading_parent);
        if (view_loading_parent != null) {
            view_loading_parent.setVisibility(View.GONE);
        }
    }


}
