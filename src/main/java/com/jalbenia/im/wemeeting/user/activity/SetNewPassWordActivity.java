/*
 * Checks the three fields in order and toasts the first rule that fails. The old password must not
 * be empty, the new one and its confirmation must match, and the new one must be 6 to 20
 * characters long. When all pass, it puts both passwords on the stored user and sends it through
 * WMUser.changeUserInfo. On success the server's user, given the new password, replaces the copy
 * in preferences and the local user table, and the page closes. On error it shows the message, and
 * the fields keep their text.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * 修改密码 from the settings: the old password, then the new one twice. The change is sent with
 * changeUserInfo and the new password is kept for the stored user.
 */
public class SetNewPassWordActivity extends SwipeBackBaseActivity {
    private EditText editOldPw;
    private EditText editNewPw;
    private EditText editSurePw;

    public static void start(Context context) {
        Intent intent = new Intent(context, SetNewPassWordActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initTitle("修改密码", true);
        editOldPw = _findViewById(R.id.edit_old_pw);
        editNewPw = _findViewById(R.id.edit_new_pw);
        editSurePw = _findViewById(R.id.edit_sure_pw);
        Button buttonFinish = _findViewById(R.id.button_finish);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassWord();
            }
        });
    }

    private void changePassWord() {
        // Read once and final so the success callback stores exactly the value that was sent.
        final String newPw = editNewPw.getText().toString();
        // Only presence is checked for the old password; whether it is right is decided by the
        // server.
        if (editOldPw.getText().length() == 0) {
            Toaster.shortToast("请输入原密码！");
        } else if (!newPw.equals(editSurePw.getText().toString())) {
            Toaster.shortToast("两次输入不一致，请重新输入！");
        } else if (newPw.length() < 6 || newPw.length() > 20) {
            Toaster.shortToast("密码为6-20位字母与数字的组合！");
        } else {
            QBUser user = SharedPreferencesUtil.getQbUser();
            user.setOldPassword(editOldPw.getText().toString());
            user.setPassword(newPw);
            WMUser.changeUserInfo(user, new WMEntityCallback<UserInfoResponseModel>() {
                @Override
                public void onSuccess(UserInfoResponseModel responseWm, Bundle params) {
                    QBUser serverUser = responseWm.getUser();
                    // The server does not return the password; the stored user keeps the new one.
                    serverUser.setPassword(newPw);
                    // Both stores are updated so later reads from preferences and from the user
                    // table agree.
                    SharedPreferencesUtil.saveQbUser(serverUser);
                    QbUsersDbManager.getInstance(getApplicationContext()).coverUser(serverUser);
                    Toaster.shortToast("修改成功！");
                    finish();
                }

                @Override
                public void onError(WMResponseException e, Bundle params) {
                    // On failure the page stays open with the server's message, so the user can
                    // correct the fields and try again.
                    Toaster.shortToast(e.getMessage());
                }
            });
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
