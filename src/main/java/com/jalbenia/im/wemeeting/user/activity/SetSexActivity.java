/*
 * Shows a check next to the stored user's gender and saves a new choice as soon as a row is
 * tapped. saveGender first marks the choice on screen, then sends the whole stored user with the
 * new gender through WMUser.changeUserInfo. On success the returned user replaces the copy in
 * preferences and the local user table, and the page closes. On error only the message is toasted.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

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
 * 设置性别. A tap on 男 or 女 saves the choice on the server at once and closes the page.
 */
public class SetSexActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    /**
     * Read once in onCreate; saveGender sets the gender on this same object before sending it.
     */
    private QBUser user;
    private ImageView imgMale;
    private ImageView imgFemale;

    public static void start(Context context) {
        Intent intent = new Intent(context, SetSexActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_sex);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        user = SharedPreferencesUtil.getQbUser();
        SimpleToolBar toolbar = _findViewById(R.id.toolbar);
        toolbar.setMainTitle("设置性别");
        // The left title only closes the page; nothing is saved from here.
        toolbar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imgMale = _findViewById(R.id.img_male_checked);
        imgFemale = _findViewById(R.id.img_female_checked);
        _findViewById(R.id.layout_male).setOnClickListener(this);
        _findViewById(R.id.layout_female).setOnClickListener(this);
        showGender(user.getGender());
    }

    private void showGender(String gender) {
        // Comparing from the literal side makes a null or other gender hide both checks instead of
        // throwing.
        imgMale.setVisibility("男".equals(gender) ? View.VISIBLE : View.GONE);
        imgFemale.setVisibility("女".equals(gender) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_male:
                saveGender("男");
                break;
            case R.id.layout_female:
                saveGender("女");
                break;
        }
    }

    private void saveGender(String gender) {
        // The check moves at once, before the server replies.
        showGender(gender);
        user.setGender(gender);
        WMUser.changeUserInfo(user, new WMEntityCallback<UserInfoResponseModel>() {
            @Override
            public void onSuccess(UserInfoResponseModel responseWm, Bundle params) {
                QBUser serverUser = responseWm.getUser();
                // The server's returned user, not the edited local one, becomes the stored copy.
                SharedPreferencesUtil.saveQbUser(serverUser);
                QbUsersDbManager.getInstance(getApplicationContext()).coverUser(serverUser);
                Toaster.shortToast("修改成功！");
                finish();
            }

            @Override
            public void onError(WMResponseException e, Bundle params) {
                // The page stays open after an error, so another tap retries the save.
                Toaster.shortToast(e.getMessage());
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
