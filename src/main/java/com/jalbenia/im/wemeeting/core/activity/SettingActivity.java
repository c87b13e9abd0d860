/*
 * Shows the settings screen, where each row either opens another screen or shows a confirmation
 * dialog. onCreate publishes the instance in a static field, reads the stored user and then calls
 * initViews to wire up the rows. The cache row shows the size of the image directory and
 * recomputes it after clearing. Logging out follows a fixed order: auth logout, clearing the
 * stored loading flag, hiding any progress dialog, opening the login screen, then finishing the
 * main screen and this one.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.auth.activity.LoginAgainActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.activity.AboutUsActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.AccountSafeActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.BlackListActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShareActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.jalbenia.im.wemeeting.user.activity.SetNewPassWordActivity;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.wemeeting.utils.qb.DataCleanManager;
import com.jalbenia.im.core.utils.VersionUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout.DragEdge;

import android.content.DialogInterface;

import java.io.File;

public class SettingActivity extends SwipeBackBaseActivity{

    private SimpleToolBar toolbar;
    /**
     * Clickable rows of the settings layout, looked up in initViews.
     */
    private View vFeedBack,vAboutUs,vClearCache,vChangePw,vSafe,vBlackList;
    private TextView tvCacheSize,tvLogOut,tvAboutUs;
    /**
     * Filled from shared preferences in onCreate.
     */
    private QBUser user;
    private boolean logoff = false;

    /**
     * Points to the most recently created instance. It is set in onCreate and cleared in onDestroy
     * while it still points to that instance.
     */
    public static SettingActivity settingActivity;

    /**
     * Opens this screen with a plain explicit intent and no extras or flags.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }
    /**
     * Passes swipe-back drag progress to the base class without doing anything else.
     */
    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor,fractionScreen);
    }


    @Override
    protected View getSnackbarAnchorView() {
        // Snackbars shown by the base class anchor to the root layout of this screen.
        return findViewById(R.id.layout_root);
    }

    /**
     * A newly created session needs no work on this screen.
     */
    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The screen can be dismissed by dragging from the left edge.
        setDragEdge(DragEdge.LEFT);

        settingActivity = this;
        // Loaded before initViews so the stored user is already in place when the views are wired.
        user = SharedPreferencesUtil.getQbUser();
        initViews();

    }

    @Override
    protected void onDestroy() {
        // If a newer instance ran onCreate before this one is destroyed, the check leaves the
        // newer reference in place.
        if (settingActivity == this) {
            settingActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Must run after setContentView, because every findViewById here looks in the inflated layout
     * and would return null before it.
     */
    private void initViews(){
        toolbar = _findViewById(R.id.toolbar);
        toolbar.setMainTitle("设置");
        toolbar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's left title acts as a back button.
                finish();
            }
        });
        vFeedBack = findViewById(R.id.layout_feed_back);
        vAboutUs = findViewById(R.id.layout_about_us);
        vClearCache = findViewById(R.id.layout_clearCache);
        vChangePw = findViewById(R.id.layout_change_pw);
        vSafe = findViewById(R.id.layout_safe);
        vBlackList = findViewById(R.id.layout_black_list);
        tvCacheSize = (TextView)findViewById(R.id.text_cache_size);
        tvLogOut = (TextView)findViewById(R.id.tv_log_out);
        tvAboutUs = (TextView)findViewById(R.id.text_about_us);
        //反馈
        vFeedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feedback opens the feedback SDK's own activity; no data from this screen is
                // passed to it.
                com.alibaba.sdk.android.feedback.impl.FeedbackAPI.openFeedbackActivity();
            }
        });

        //关于我们
        String version = "当前版本"+ VersionUtils.getVersion(App.context);
        tvAboutUs.setText(version);
        vAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutUsActivity.start(SettingActivity.this);
            }
        });

        //退出当前用户
        tvLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmLogout();
            }
        });


        // If reading the size throws, the error is printed and the label keeps whatever text the
        // layout gave it.
        try {
            File file = new File(FileUtils.getImgPath());
            tvCacheSize.setText(DataCleanManager.getCacheSize(file));
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        vClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        //修改密码
        vChangePw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetNewPassWordActivity.start(SettingActivity.this);
            }
        });

        //账号与安全
        vSafe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountSafeActivity.start(SettingActivity.this);
            }
        });

        //黑名单
        vBlackList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlackListActivity.start(SettingActivity.this);
            }
        });

        //分享
        findViewById(R.id.layout_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareActivity.start(SettingActivity.this);
            }
        });
    }

    /**
     * The dialog only sets a positive action: clear the image directory, show its new size, then
     * close.
     */
    final void showDialog() {

            final CommonDialog dialog = new CommonDialog(this, R.layout.change_userinfo_dialog);
            dialog.setTitle("是否清除缓存？");
            dialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // The size is read again after deleting, so the label shows what is left in
                    // the directory rather than the old total.
                    DataCleanManager.deleteFolderFile(FileUtils.getImgPath(), false);
                    try {
                        File file = new File(FileUtils.getImgPath());
                        tvCacheSize.setText(DataCleanManager.getCacheSize(file));
                    }catch (Exception e){
                        ThrowableExtension.printStackTrace(e);
                    }

                    dialog.dismiss();
                }
        });
        dialog.show();
    }

    /**
     * Asks before logging out; nothing changes unless the positive button is pressed.
     */
    final void ConfirmLogout(){
        final CommonDialog dialog = new CommonDialog(this,R.layout.public_common_dialog);
        // The message view comes from the dialog's own layout, so that layout must contain
        // txt_message.
        TextView messageTxt = (TextView)dialog.findViewById(R.id.txt_message);
        messageTxt.setText("是否退出？");
        dialog.setPositiveBtnListener(new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface d, int i) {
                // The dialog is closed before the activity finishes, so its window is not left
                // attached to a finishing activity.
                d.dismiss();
                //logout
                WeMeetingAuthManager.getInstance().logout();
                SharedPreferencesUtil.deleteNeedLoading();
                // Hides a progress dialog that may still be showing from earlier work.
                ProgressDialogFragment.hide(getSupportFragmentManager());
                // The login screen starts before both activities finish, so the app still has a
                // screen to show.
                LoginAgainActivity.start(SettingActivity.this);
                // The static main-screen reference can be null when the main screen is gone, so it
                // is checked before use.
                if(MainActivity.mainActivity !=null)
                MainActivity.mainActivity.finish();
                finish();

            }
        });
        dialog.show();
    }
}
