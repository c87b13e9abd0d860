/*
 * Lets the current user send a friend request with a greeting to the user named in the launch
 * intent. start puts userId and memo into the intent, and onCreate reads them before initViews
 * wires the toolbar, the clear button and the send button. Sending passes userId, memo and the
 * greeting to WeMeetingContactsManager.addFriend, and the screen closes on success.
 */
package com.jalbenia.im.wemeeting.contact.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

public class SayHelloActivity extends SwipeBackBaseActivity {
    static final String TAG="SayHelloActivity";
    private SimpleToolBar toolBar;
    EditText edDescription;
    private Button sendHello;
    private ImageView delete;
    String userId;
    private QBUser qbUser;
    private QbUsersDbManager dbManager;
    private LocalContactsDbManager localContactsDbManager;
    /**
     * memo comes from the launch intent and is passed unchanged to addFriend; description is
     * filled from the text field at send time.
     */
    String memo,description;

    @Override
    public void onViewPositionChanged(float fractionScreen, float fractionAnchor) {
        super.onViewPositionChanged(fractionScreen, fractionAnchor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_say_hello);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        dbManager=QbUsersDbManager.getInstance(getApplicationContext());
        localContactsDbManager=LocalContactsDbManager.getInstance(getApplicationContext());
        userId=getIntent().getStringExtra("userId");
        memo=getIntent().getStringExtra("memo");
        initViews();
    }

    private void initViews() {
        // Captured once as final so the hint and the default greeting inside the click listener
        // use the same name.
        final String fullName=IMManager.getCurrentUser().getFullName();
        edDescription=_findViewById(R.id.ed_word);
        edDescription.setHint("我是"+fullName+",请求添加你为好友。");
        toolBar=_findViewById(R.id.toolbar);
        toolBar.setMainTitle("打招呼");
        toolBar.setLeftTitleDrawable(R.drawable.ic_arrow_back_w);
        toolBar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Clears only the typed text; the hint stays visible and the default greeting still
        // applies on send.
        delete=_findViewById(R.id.img_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edDescription.setText("");
            }
        });
        ((Button) _findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                description=edDescription.getText().toString();
                // An empty field falls back to the same sentence shown as the hint, built from the
                // current user's full name.
                if (TextUtils.isEmpty(description)){
                    description="我是"+fullName+",请求添加你为好友。";
                }
                WeMeetingContactsManager.getInstance().addFriend(userId, memo, description, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        Toaster.shortToast("发送成功！");
                        finish();
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        // Error code 10004 logs the user out, but the error message is still
                        // toasted in every error case, and the screen stays open.
                        if (e.getErrorCode()==10004) {
                            UserManager.logout(App.context,TAG);
                        }
                        Toaster.shortToast(e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * memo is optional data carried through to addFriend; this screen never displays it.
     */
    public static void start(Context context,String userId,String memo){
        Intent intent=new Intent(context,SayHelloActivity.class);
        intent.putExtra("userId",userId);
        intent.putExtra("memo",memo);
        context.startActivity(intent);
    }

    /**
     * No chat listeners are registered here, so session creation needs no action.
     */
    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
