/*
 * Lets the user rename a group dialog and returns the updated dialog to the caller. The save
 * action is detached from the title button while a save runs, so repeated taps cannot send a
 * second update. It is put back after an empty name or a failed update. An unchanged name closes
 * the screen without sending anything or setting a result.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

public class EditDialogNameActivity extends SwipeBackBaseActivity {

    /**
     * Its value "dialog" is also the key under which the updated dialog is returned.
     */
    private static String EXTRA_DIALOG = "dialog";
    QBChatDialog qbDialog;
    EditText editName;

    private ImageView imageClear;

    static final String TAG = EditDialogNameActivity.class.getSimpleName();


    public static void startForResult(Activity activity, int code, QBChatDialog qbChatDialog) {
        Intent intent = new Intent(activity, EditDialogNameActivity.class);
        intent.putExtra(EXTRA_DIALOG, qbChatDialog);
        activity.startActivityForResult(intent, code);
    }


    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dialog_name);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        qbDialog = (QBChatDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);
        setTitle("群聊名称");

        setLeftCancel();
        setRightTitle("保存", listener);
        editName = _findViewById(R.id.edit_name);
        imageClear = _findViewById(R.id.image_clear_edit);
        // Starts from the current name, which the save handler later compares against to skip
        // updates that change nothing.
        editName.setText(qbDialog.getName());
        imageClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the field only; saving an empty name is refused by the save handler.
                editName.setText("");
            }
        });


    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Removing the listener first makes any tap during the update do nothing.
            setRightTitle("保存", null);
            String name = editName.getText().toString();
            if (TextUtils.isEmpty(name)) {
                Toaster.shortToast("群名称不能为空");
                setRightTitle("保存", listener);
            } else if (name.equals(qbDialog.getName())) {
                // No setResult call is made here, so the caller gets Android's default
                // RESULT_CANCELED.
                finish();
            } else {
                WeMeetingDialogManager.getInstance().updateDialogName(qbDialog, editName.getText().toString(), new QBEntityCallback<QBChatDialog>() {
                    @Override
                    public void onSuccess(QBChatDialog qbChatDialog, Bundle args) {
                        Intent intent = new Intent();
                        // Returns the dialog passed to onSuccess, not the one this screen started
                        // with.
                        intent.putExtra("dialog", qbChatDialog);
                        setResult(RESULT_OK, intent);
                        setRightTitle("保存", listener);
                        finish();
                    }

                    @Override
                    public void onError(QBResponseException errors, Bundle args) {
                        // Error code 10004 also logs the user out, in addition to the failure
                        // toast.
                        if (errors.getErrorCode() == 10004) {
                            UserManager.logout(App.context, TAG);
                        }
                        Toaster.shortToast("操作失败");
                        // Putting the listener back lets the user try again after an error.
                        setRightTitle("保存", listener);
                    }
                });

            }


        }
    };

    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
