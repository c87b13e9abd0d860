/*
 * Handles the update dialog's confirm button. If the APK is already downloaded, it installs it
 * directly for a forced update or asks first otherwise. If not, it downloads at once on Wi-Fi,
 * asks first on other connections, and only shows a toast when there is no network.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;

class UpdateClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    UpdateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (activity.checkIsDownLoad()) {
            //已经下载完成，验证是否为强制更新
            if (activity.newVersionInfo.isConstraint()) {
                // A forced update skips the prompt, and if checkAndroidOPermission fails, nothing
                // is installed here.
                if (activity.checkAndroidOPermission()) {
                    activity.installApk();
                }
            } else {
                CommonDialog updateCompleteDialog = new CommonDialog(activity);
                updateCompleteDialog.setMessage("新版本已下载，是否安装？");
                updateCompleteDialog.setNegativeBtnListener(new ConstraintDismissListener(this, updateCompleteDialog));
                updateCompleteDialog.setPositiveBtnListener(new InstallConfirmListener(this, updateCompleteDialog));
                updateCompleteDialog.show();
            }
        } else {
            //下载
            if (activity.getConnectedType() == -1) {
                // A value of -1 from getConnectedType is treated as no network. TYPE_WIFI
                // downloads at once, and any other type, such as mobile data, gets a warning
                // prompt first.
                Toaster.shortToast("当前网络不可用");
            } else if (activity.getConnectedType() == ConnectivityManager.TYPE_WIFI) {
                activity.startDownLoad();
            } else {
                CommonDialog downloadDialog = new CommonDialog(activity);
                downloadDialog.setMessage("当前非WIFI环境，下载会产生流量消耗，是否下载？");
                downloadDialog.setNegativeBtnListener(new DownloadCancelListener(this, downloadDialog));
                downloadDialog.setPositiveBtnListener(new DownloadConfirmListener(this, downloadDialog));
                downloadDialog.show();
            }
        }
    }
}
