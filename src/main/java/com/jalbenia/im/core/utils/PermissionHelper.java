package com.jalbenia.im.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Wraps runtime permission checks. The request methods cast context to Activity, so they need an
 * Activity context.
 */
public class PermissionHelper {
    public static final String PACKAGE = "package:";
    private Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Checks if the permissions are granted.<br>
     * 校验权限内的部分权限是否已授予
     *
     * @param permissions the permissions to check<br>
     * @return true if the permissions are already granted, otherwise false<br>
     * true 已授予; false 未授予
     */
    public boolean checkPermissions(String... permissions) {
        // An empty permission list counts as granted.
        for (String permission : permissions) {
            if (!checkPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if a permission is granted.<br>
     * 校验单个权限是否已授予
     *
     * @param permission the permission to check<br>
     * @return true if the permission is already granted, otherwise false<br>
     * true 已授予; false 未授予
     */
    public boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Requests for the permissions to be granted.<br>
     * After that checks are these permissions granted or not.
     * <p>
     * 权限申请与校验
     */
    public void permissionsCheck(String permission, int code) {

        Log.d("showRecordingDialog5", "yes,do this" + System.currentTimeMillis());
        // shouldShowRequestPermissionRationale is true after an earlier denial. In that case the
        // settings dialog is shown instead of a new request.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
            showPermissionDeniedDialog();

        } else {
            Log.d("showRecordingDialog6", "yes,do this" + System.currentTimeMillis());
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, code);
        }
    }

    public void permissionsCheck2(String permission, String permission2, int code) {
        // Requests only when neither permission needs a rationale. Both permissions go in one
        // request, so the result handler receives both in a single callback.
        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission) && !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission2)) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission, permission2}, code);
        } else {
            showPermissionDeniedDialog();
        }
    }


    /**
     * We can show user a dialog why this permission is necessary
     *
     * 权限被拒绝后，提示用户授权
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alert.create();
        alert.setMessage("当前应用缺少必要权限。\n\n请点击\"设置\"-\"权限\"-打开所需权限。\n\n最后点击两次后退按钮，即可返回。");
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // "设置" opens this app's system details page, where permissions can be switched on.
        alert.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings();
            }
        });
        alert.show();
    }

    /**
     * 跳转至应用详情界面
     */
    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // ACTION_APPLICATION_DETAILS_SETTINGS identifies the target app by a "package:" URI.
        intent.setData(Uri.parse(PACKAGE + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * 判断是否在Wi-Fi环境下
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Having no active network counts as not being on Wi-Fi.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
}
