/*
 * Handles the server's new-version answer. When an update is flagged and its version code is above
 * the installed one, it stores the version info, APK file name and path on the main activity. It
 * then shows the update notice unless that code was saved as ignored.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.os.Bundle;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.SharedPrefsHelper;
import com.jalbenia.im.core.utils.VersionUtils;
import com.jalbenia.im.server.auth.model.NewVersionInfoRespModel;
import com.jalbenia.im.wemeeting.utils.Consts;

class VersionCheckCallback implements WMEntityCallback<NewVersionInfoRespModel> {

    final MainActivity activity;

    VersionCheckCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(NewVersionInfoRespModel integer, Bundle bundle) {
        if (integer != null && integer.getData() != null && integer.getData().isUpdate()) {
            activity.newVersionInfo = integer.getData();
            // Any exception during the check is printed and swallowed, so no notice appears.
            try {
                if (activity.newVersionInfo.getVersionCode() > VersionUtils.getAppVersion()) {
                    // Dots are removed from the version name, so '2.1.3' gives 'weMeeting213.apk',
                    // stored under Consts.NEW_APK_PATH.
                    activity.fileName = "weMeeting" + activity.newVersionInfo.getNewVersion().replace(".", "") + ".apk";
                    activity.filePath = Consts.NEW_APK_PATH + activity.fileName;                        //该版本号已经被忽略
                    // If a code saved by IgnoreVersionListener equals this offer, the check ends
                    // silently, although the file name and path have already been set by then.
                    if (SharedPrefsHelper.getInstance().has("ignoreVersion") && SharedPrefsHelper.getInstance().get("ignoreVersion") != null && SharedPrefsHelper.getInstance().get("ignoreVersion").equals(activity.newVersionInfo.getVersionCode())) {
                        return;
                    }
                    activity.showUpdateNotice();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(WMResponseException e, Bundle bundle) {

    }
}
