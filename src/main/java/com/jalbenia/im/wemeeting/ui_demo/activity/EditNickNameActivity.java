/*
 * Lets the user edit a remark name and returns it to the calling activity. startForResult passes
 * in the current name, and onCreate fills the field with it, cut to at most 10 characters. The
 * title bar's save action returns the field's text as the "nickName" result extra with RESULT_OK
 * and closes the screen.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class EditNickNameActivity extends SwipeBackBaseActivity {

    /**
     * Key shared by startForResult and onCreate for the incoming name; the returned name uses the
     * separate key "nickName".
     */
    private static String EXTRA_NICKNAME = "nick_name";
    private ImageView imageClear;
    EditText editName;

    public static void startForResult(Activity activity, int requestCode, String nickName) {
        Intent intent = new Intent(activity, EditNickNameActivity.class);
        intent.putExtra(EXTRA_NICKNAME, nickName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nickname);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initTitle("备注信息", true);
        // Saving returns whatever the field holds, including an empty string after the clear
        // button is used; leaving by back or swipe sets no result, so the caller gets the default
        // canceled result.
        setRightTitle("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("nickName", editName.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        editName = (EditText) _findViewById(R.id.edit_name);
        imageClear = (ImageView) _findViewById(R.id.image_clear_edit);
        if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_NICKNAME))) {
            String nickName = getIntent().getStringExtra(EXTRA_NICKNAME);
            // A name over 10 characters keeps its first 10: a 14-character name becomes its first
            // 10 characters with the cursor after the 10th. Shorter names are shown whole with the
            // cursor at the end.
            if (nickName.length() > 10) {
                nickName = nickName.substring(0, 10);
                editName.setText(nickName);
                editName.setSelection(10);
            }
            editName.setText(nickName);
            editName.setSelection(nickName.length());
        }
        // Clear empties the field but does not save or close.
        imageClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editName.setText("");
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
