package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * Called once per dialog creation. createdNum counts both outcomes, so the confirm dialog opens
 * once, when createdNum reaches allNum.
 */
class ForwardCreateDialogCreateCallback implements QBEntityCallback<QBChatDialog> {
    final ForwardMessageCreateDialogActivity activity;

    ForwardCreateDialogCreateCallback(ForwardMessageCreateDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(QBChatDialog dialog, Bundle args) {
        this.activity.createdNum = this.activity.createdNum + 1;
        this.activity.selectDialog.add(dialog);
        // Only successful dialogs are added to selectDialog. For example, with allNum 3 and one
        // failure, the confirm dialog lists two.
        if (this.activity.createdNum == this.activity.allNum) {
            ProgressDialogFragment.hide(this.activity.getSupportFragmentManager());
            if (this.activity.failedNum > 0) {
                Toaster.shortToast("你有" + this.activity.failedNum + "个会话创建失败");
            }
            this.activity.showConfirmDialogs(this.activity.selectDialog);
        }
    }

    @Override
    public void onError(QBResponseException e, Bundle args) {
        this.activity.createdNum = this.activity.createdNum + 1;
        this.activity.failedNum = this.activity.failedNum + 1;
        if (this.activity.createdNum == this.activity.allNum) {
            ProgressDialogFragment.hide(this.activity.getSupportFragmentManager());
            if (this.activity.failedNum > 0) {
                Toaster.shortToast("你有" + this.activity.failedNum + "个会话创建失败");
            }
            this.activity.showConfirmDialogs(this.activity.selectDialog);
        }
        Toaster.shortToast(e.getMessage());
        // Error code 10004 logs the user out. This runs after the batch-completion check and the
        // error toast.
        if (e.getErrorCode() == 10004) {
            UserManager.logout(App.context, ForwardMessageCreateDialogActivity.TAG + "--1");
        }
    }
}
