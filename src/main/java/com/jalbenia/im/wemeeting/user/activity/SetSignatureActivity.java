/*
 * Edits the stored user's "about" text, with a counter showing 30 minus the current length. The
 * text watcher updates the counter on every edit, and onCreate sets it once more after prefilling.
 * Saving sends the whole stored user through WMUser.changeUserInfo. On success the returned user
 * replaces the copy in preferences and the local user table, and the page closes.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
 * 个性签名. The signature is saved as the user's "about" field when 保存 is tapped.
 */
public class SetSignatureActivity extends SwipeBackBaseActivity {
    /**
     * Drives the counter: 12 typed characters show 18.
     */
    private static final int MAX_LENGTH = 30;
    private QBUser user;
    private EditText edSignature;
    private TextView tvCount;

    public static void start(Context context) {
        Intent intent = new Intent(context, SetSignatureActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_signature);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        user = SharedPreferencesUtil.getQbUser();
        SimpleToolBar toolbar = _findViewById(R.id.toolbar);
        toolbar.setMainTitle("个性签名");
        // Closes without saving; edits made so far are dropped.
        toolbar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 保存 (save) on the right title is the only way to send the text.
        toolbar.setRightTitleText("保存");
        toolbar.setRightTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
        edSignature = _findViewById(R.id.edit_signature);
        tvCount = _findViewById(R.id.tv_count);
        // Registered before the prefill below, so the setText there also updates the counter.
        edSignature.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tvCount.setText(String.valueOf(MAX_LENGTH - s.length()));
            }
        });
        // A null "about" leaves the box empty; the counter line below still runs and shows 30.
        if (user.getAbout() != null) {
            edSignature.setText(user.getAbout());
            // Puts the cursor after the prefilled text so typing continues at its end.
            edSignature.setSelection(edSignature.getText().length());
        }
        tvCount.setText(String.valueOf(MAX_LENGTH - edSignature.getText().length()));
    }

    private void saveSignature() {
        // The text is sent exactly as typed, untrimmed; an empty box saves an empty "about".
        user.setAbout(edSignature.getText().toString());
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
                // The page stays open with the typed text, so 保存 can be tapped again.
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
