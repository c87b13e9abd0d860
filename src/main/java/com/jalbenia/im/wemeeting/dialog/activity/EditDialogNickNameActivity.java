/*
 * Lets the current user edit their nickname in one group chat and reports a changed value back to
 * the caller. The caller opens this screen through startForResult with the current nickname and
 * the serialized dialog. The save button compares the edited text with the nickname stored locally
 * for this dialog and user, and either closes at once or sends the change through
 * WeMeetingDialogManager. A successful update writes the new nickname to the local nickname table
 * and returns it under the "nickName" extra with RESULT_OK. The listener field is shared so that
 * both server callbacks can reattach it to the save button.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

public class EditDialogNickNameActivity extends SwipeBackBaseActivity {
    private static String EXTRA_NICKNAME = "nick_name";
    private static String EXTRA_DIALOG = "dialog";
    static final String TAG = EditDialogNickNameActivity.class.getSimpleName();
    EditText editName;
    QBChatDialog qbDialog;
    View.OnClickListener listener;

    private ImageView imageClear;

    /**
     * reqCode comes back in the caller's onActivityResult. The dialog is read back with
     * getSerializableExtra, so it travels as a Serializable extra.
     */
    public static void startForResult(Activity activity, int reqCode, String nickName, QBChatDialog dialog) {
        Intent intent = new Intent(activity, EditDialogNickNameActivity.class);
        intent.putExtra(EXTRA_NICKNAME, nickName);
        intent.putExtra(EXTRA_DIALOG, dialog);
        activity.startActivityForResult(intent, reqCode);
    }


    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dialog_nickname);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);

        setTitle("我在本群的昵称");
        setLeftCancel();
        listener= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-registers the save title with a null listener before any work is done;
                // onSuccess and onError each pass listener back to it.
                setRightTitle("保存", null);
                // Compares against the nickname stored locally for this dialog and user, not the
                // value passed in the intent. Unchanged text closes without setResult, so the
                // caller receives RESULT_CANCELED.
                String nickname = NickNameDbHelper.getInstance(EditDialogNickNameActivity.this).queryNickName(qbDialog.getDialogId(), SharedPreferencesUtil.getQbUser().getId());
                if (editName.getText().toString().equals(nickname)) {
                    finish();
                } else {
                    updateDialogNickName(editName.getText().toString());
                }

            }
        };
        setRightTitle("保存", listener);
        editName = _findViewById(R.id.edit_name);
        imageClear = _findViewById(R.id.image_clear_edit);
        editName.setText(getIntent().getStringExtra(EXTRA_NICKNAME));
        // Places the cursor after the preset text; for example, a five-character nickname gets
        // selection 5. This is skipped when the extra is null or empty.
        if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_NICKNAME)))
            editName.setSelection(getIntent().getStringExtra(EXTRA_NICKNAME).length());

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

    final void updateDialogNickName(String newNickname) {
        // The request carries a new dialog object holding only the dialog id, not the full dialog
        // received from the intent.
        QBChatDialog quickblDialog = new QBChatDialog();
        quickblDialog.setDialogId(qbDialog.getDialogId());
        WeMeetingDialogManager.getInstance().updateDialogNickName(quickblDialog, newNickname, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog dialog, Bundle bundle) {
                Intent intent=new Intent();
                // The local table is updated only after the server accepts the change, so the next
                // save compares against the new value.
                NickNameDbHelper.getInstance(EditDialogNickNameActivity.this).insertNickName(qbDialog.getDialogId(), SharedPreferencesUtil.getQbUser().getId(), newNickname);
                intent.putExtra("nickName", newNickname);
                setResult(RESULT_OK,intent);

                setRightTitle("保存", listener);
                finish();
            }

            @Override
            public void onError(QBResponseException error, Bundle bundle) {
                // Error code 1004 logs the user out. In every error case the failure toast is
                // shown and the save listener is restored.
                if(error.getErrorCode()==1004){
                    UserManager.logout(App.context, TAG);
                }
                Toaster.shortToast("修改失败");
                setRightTitle("保存", listener);
            }
        });
    }

}
