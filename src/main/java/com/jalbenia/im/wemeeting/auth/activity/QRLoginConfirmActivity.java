/*
 * Asks the signed-in user to approve a QR-code login request identified by a scanned id. start
 * passes the id as the "qrId" extra, and onCreate stores it in loginKey. initView shows the
 * current user's avatar and name. confirmQRLogin sends loginKey to WMAuth.loginByQRCode and closes
 * the screen with a success or failure toast. Cancelling or pressing the close button just
 * finishes the activity without contacting the server.
 */
package com.jalbenia.im.wemeeting.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class QRLoginConfirmActivity extends SwipeBackBaseActivity {
    static final String TAG = QRLoginConfirmActivity.class.getSimpleName();
    /**
     * The same key is used by start to write the extra and by onCreate to read it back.
     */
    private static final String EXTRA_QR_ID = "qrId";
    /**
     * loginKey is null when the activity is started without the extra, and it is passed on
     * unchanged.
     */
    private String loginKey;

    public static void start(Context context, String qrId) {
        Intent intent = new Intent(context,QRLoginConfirmActivity.class);
        intent.putExtra(EXTRA_QR_ID,qrId);
        context.startActivity(intent);
    }
    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_qr_login);
        // The swipe-back gesture is set to start from the left edge.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        loginKey = getIntent().getStringExtra(EXTRA_QR_ID);
        initView();
    }

    private void initView() {
        ImageButton closeBtn = _findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //设置用户头像和用户名
        ImageView avatar = _findViewById(R.id.image_avatar);
        TextView name = _findViewById(R.id.text_name);
        RequestOptions requestOptions = new RequestOptions();
        // The same icon is shown while the avatar loads and when loading fails.
        requestOptions.error(R.drawable.icon_dialog_1v1);
        requestOptions.placeholder(R.drawable.icon_dialog_1v1);
        Glide.with(this)
                .load(IMManager.getCurrentUser().getAvatar())
                .apply(requestOptions)
                .into(avatar);
        name.setText(IMManager.getCurrentUser().getFullName());
    }

    /**
     * The View parameter is never read. It only gives the method the shape of a click handler.
     */
    public void confirmQRLogin(View view){
        WMAuth.loginByQRCode(loginKey, new WMEntityCallback() {
            @Override
            public void onSuccess(Object loginResultModel, Bundle params) {
                finish();
                Toaster.shortToast("登录成功");
            }

            @Override
            public void onError(WMResponseException error, Bundle params) {
                // On failure the full exception is logged, and the screen still closes after the
                // toast.
                Log.e(TAG,error.toString());
                Toaster.shortToast("登录失败");
                finish();
            }
        });
    }

    public void cancleQRLogin(View view){
        finish();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
