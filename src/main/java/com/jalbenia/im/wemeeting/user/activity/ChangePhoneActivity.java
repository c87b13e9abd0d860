/*
 * Shows the stored user's current phone number and, on the button, opens ChangePhoneActivityFinal.
 * This page changes nothing itself.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * First step of changing the phone number: shows the bound number and leads to
 * ChangePhoneActivityFinal, where the new number is verified.
 */
public class ChangePhoneActivity extends SwipeBackBaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, ChangePhoneActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        // Swiping from the left edge closes the page.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initTitle("更换手机号", true);
        TextView tvPhone = _findViewById(R.id.tv_phone_number);
        // The number is read from the user kept in shared preferences, after a "current phone
        // number" label.
        tvPhone.setText("当前手机号：" + SharedPreferencesUtil.getQbUser().getPhone());
        Button btChange = _findViewById(R.id.button_change_phone);
        btChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This page stays below the final step, so Back from there returns here.
                ChangePhoneActivityFinal.start(ChangePhoneActivity.this);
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
