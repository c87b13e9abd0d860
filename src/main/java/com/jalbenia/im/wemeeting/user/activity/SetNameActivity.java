/*
 * Edits the signed-in user's full name: the field is filled from the user stored by
 * SharedPreferencesUtil, the toolbar's right title saves through WMUser.changeUserInfo, and a
 * clear button empties the field. One onClick serves both the save title and the clear button,
 * telling them apart by view id. On success the server's returned user replaces the stored copy in
 * preferences and the local database, and the screen closes.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * 设置名称.
 *
 */

public class SetNameActivity extends SwipeBackBaseActivity implements View.OnClickListener{
    @Override
    public void onSessionCreated(boolean success) {
    }
    private SimpleToolBar toolbar;
    private EditText edMyName;
    private TextView clear;
    private TextView save;
    private QBUser user;
    public static void start(Context context){
        Intent intent = new Intent(context,SetNameActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float relFractionX, float relFractionY) {
        super.onViewPositionChanged(relFractionX, relFractionY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_name);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        user = SharedPreferencesUtil.getQbUser();
        initView();
        initData();
    }

    private void initView() {
        toolbar = _findViewById(R.id.toolbar);
        toolbar.setMainTitle("设置姓名");
        toolbar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setRightTitleText("保存");
        // Registering this activity routes the save tap to onClick, where it is matched by
        // R.id.publico_include_tv_right.
        toolbar.setRightTitleClickListener(this);
        edMyName = _findViewById(R.id.editText_name);
        clear = _findViewById(R.id.ic_clear);
        clear.setOnClickListener(this);

    }

    private void initData() {
        // A name is placed in the field, with the cursor at its end, only when a user is stored
        // and the name has at most 10 characters; otherwise the field stays empty and the length
        // toast shows, also when no user is stored.
        if (user != null && user.getFullName().length() <= 10) {
            edMyName.setText(user.getFullName());
            edMyName.setSelection(user.getFullName().length());
        } else {
            Toaster.shortToast("用户名长度超出限制！");
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.publico_include_tv_right://保存
                // An empty field is rejected before any request; whitespace-only text is not empty
                // and passes this check.
                if (TextUtils.isEmpty(edMyName.getText().toString())) {
                    Toaster.shortToast("昵称不能为空");
                } else {
                    // The name is set on the in-memory user before the request; preferences and
                    // the database change only in onSuccess, so an error leaves them with the old
                    // name.
                    user.setFullName(edMyName.getText().toString());
                    WMUser.changeUserInfo(user, new WMEntityCallback<UserInfoResponseModel>() {

                        @Override
                        public void onSuccess(UserInfoResponseModel responseWm, Bundle params) {
                            // The server's copy is stored rather than the local user, so any field
                            // the server returns differently is kept as well.
                            QBUser serverUser = responseWm.getUser();
                            SharedPreferencesUtil.saveQbUser(serverUser);
                            QbUsersDbManager.getInstance(getApplicationContext()).coverUser(serverUser);
                            Toaster.shortToast("修改成功！");
                            finish();
                        }

                        @Override
                        public void onError(WMResponseException erroWmResponseException, Bundle params) {
                            Toaster.shortToast(erroWmResponseException.getMessage());
                        }
                    });
                }
                break;
            case R.id.ic_clear://清除姓名
                // Clearing only empties the field; nothing is saved until the save title is
                // tapped.
                edMyName.setText("");
                break;
        }
    }
}
