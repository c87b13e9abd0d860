/*
 * Lets the user switch the app between four server environments, numbered 0 to 3 and stored as the
 * int preference "pref_api_type". onCreate reads that value to label the current environment. Each
 * button logs out a signed-in user, saves its own number, calls the matching App setter,
 * disconnects the socket and closes the screen. Logout runs before the preference and the API
 * change, so it happens while the old environment is still active.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalbenia.im.auth.WeMeetingAuthManager;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.utils.PreferenceUtil;
import com.liuguangqiang.swipeback.SwipeBackLayout.DragEdge;

public class SwitchApiActivity extends SwipeBackBaseActivity{
    private TextView textType;
    /**
     * Each button adds "--1" to "--4" to this tag, so every logout records which button caused it.
     */
    static final String TAG = "SwitchApiActivity";
    public static void start(Context context) {
        Intent intent = new Intent(context, SwitchApiActivity.class);
        context.startActivity(intent);
    }
    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor,fractionScreen);
    }
    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_api);
        setDragEdge(DragEdge.LEFT);
        // Sets the screen title.
        setTitle("切换环境");

        Button button1 = (Button)_findViewById(R.id.button1);
        Button button2 = (Button)_findViewById(R.id.button2);
        Button button3 = (Button)_findViewById(R.id.button3);
        Button button4 = (Button)_findViewById(R.id.button4);
        textType = (TextView)_findViewById(R.id.text_type);

        // When nothing is stored the default is 0. A value outside 0 to 3 matches no case, and the
        // label keeps its layout text.
        int type = PreferenceUtil.getInt("pref_api_type",0);
        switch (type) {
            case 0:
                textType.setText("正式环境");
                break;
            case 1:
                textType.setText("预发布环境");
                break;
            case 2:
                textType.setText("测试环境");
                break;
            case 3:
                textType.setText("原始环境");
                break;
        }

        // Buttons 1 to 4 store types 0 to 3 and call setApi, setPreApi, setTestApi and setOldApi
        // in that order. Only the number and the setter differ between them.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is skipped when nobody is signed in, so only a live session is ended.
                if(WMClient.getInstance().isLoggedIn()) {
                    UserManager.logout(getApplicationContext(), TAG+"--1");
                }
                PreferenceUtil.putInt("pref_api_type", 0);
                App.setApi();
                // The socket is dropped after the switch.
                WeMeetingAuthManager.getInstance().disConnectSocket();
                finish();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(WMClient.getInstance().isLoggedIn()) {
                    UserManager.logout(getApplicationContext(),TAG+"--2");
                }
                PreferenceUtil.putInt("pref_api_type", 1);
                App.setPreApi();
                WeMeetingAuthManager.getInstance().disConnectSocket();
                finish();
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(WMClient.getInstance().isLoggedIn()) {
                    UserManager.logout(getApplicationContext(),TAG+"--3");
                }
                PreferenceUtil.putInt("pref_api_type", 2);
                App.setTestApi();
                WeMeetingAuthManager.getInstance().disConnectSocket();
                finish();
            }
        });
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(WMClient.getInstance().isLoggedIn()) {
                    UserManager.logout(getApplicationContext(),TAG+"--4");
                }
                PreferenceUtil.putInt("pref_api_type", 3);
                App.setOldApi();
                WeMeetingAuthManager.getInstance().disConnectSocket();
                finish();
            }
        });


    }

    @Override
    protected View getSnackbarAnchorView() {
        // This screen gives no anchor view for snackbars.
        return null;
    }

}
