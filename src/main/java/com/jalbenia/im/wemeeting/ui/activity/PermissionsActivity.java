/*
 * Requests Android runtime permissions for the launching activity and closes itself once the
 * outcome is known. A caller passes a permission array plus either an index (permissionId) or an
 * audio-only flag through one of the static starters. onCreate reads the index, and each onResume
 * with requiresCheck set picks which permissions to check, then either finishes at once or asks
 * the system. The system's answer arrives in onRequestPermissionsResult. That method finishes in
 * both cases, first toasting a message for each denied permission when something was refused.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.core.utils.PermissionsChecker;

/**
 * description: 权限检查
 */
public class PermissionsActivity extends AppCompatActivity {

    private static final String EXTRA_PERMISSIONS = "extraPermissions";
    private static final String CHECK_ONLY_AUDIO = "checkAudio";

    /**
     * Passed to ActivityCompat.requestPermissions and compared in onRequestPermissionsResult; a
     * result with any other code is handled as a denial.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    private PermissionsChecker checker;
    /**
     * Starts true; it is set false only after a denial, so the onResume that follows the
     * permission dialog skips one check and re-arms the flag.
     */
    private boolean requiresCheck;
    private static final String PERMISSION_ID = "permissionId";
    /**
     * -1 means no single permission was chosen; any other value indexes both the permission array
     * and permissionFeatures.
     */
    private int permissionId;

    public static void startActivity(Activity activity, int permissionId, String... permission) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permission);
        intent.putExtra(PERMISSION_ID, permissionId);
        ActivityCompat.startActivity(activity, intent, null);
    }

    /**
     * Audio-only mode checks permissions[1], so the array must hold at least two entries with the
     * microphone permission second, which matches MICROPHONE's position in permissionFeatures.
     */
    public static void startActivity(Activity activity, boolean isCheckOnlyAudio, String... permission) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permission);
        intent.putExtra(CHECK_ONLY_AUDIO, isCheckOnlyAudio);
        ActivityCompat.startActivity(activity, intent, null);
    }

    public PermissionsActivity() {
        permissionId = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both starters put EXTRA_PERMISSIONS, so its absence means the activity was opened some
        // other way.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS)) {
            throw new RuntimeException("This Activity needs to be launched using the static startActivityForResult() method.");
        }

        setContentView(R.layout.activity_permissions);
        checker = new PermissionsChecker(this);

        requiresCheck = true;
        // A launch through the audio-only starter carries no id, so this falls back to -1, the
        // same value the constructor sets.
        permissionId = getIntent().getIntExtra(PERMISSION_ID, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the first resume after onCreate and on later ones; the else branch uses up the
        // one-time skip set after a denial.
        if (requiresCheck) {
            checkPermissions();
        } else {
            requiresCheck = true;
        }
    }

    private void checkPermissions() {
        String[] permissions = getPermissions();
        // Audio-only takes precedence over permissionId; with neither, the whole array is checked
        // and requested together. Example: permissionId 0 with {CAMERA, RECORD_AUDIO} checks only
        // the camera entry.
        if (getCheckOnlyAudio()) {
            checkPermissionAudio(permissions[1]);
        } else {
            if (permissionId != -1) {
                checkSinglePermission(permissions[permissionId]);
            } else {
                checkPermissionAudioVideo(permissions);
            }
        }


    }

    private void checkPermissionAudio(String permission) {
        if (checker.lacksPermissions(permission)) {
            requestPermissions(permission);
        } else {
            allPermissionsGranted();
        }
    }

    private void checkPermissionAudioVideo(String[] permissions) {
        if (checker.lacksPermissions(permissions)) {
            requestPermissions(permissions);
        } else {
            allPermissionsGranted();
        }
    }

    private void checkSinglePermission(String permission) {
        if (checker.lacksPermissions(permission)) {
            requestPermissions(permission);
        } else {
            allPermissionsGranted();
        }
    }

    private String[] getPermissions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
    }

    private boolean getCheckOnlyAudio() {
        return getIntent().getBooleanExtra(CHECK_ONLY_AUDIO, false);
    }

    // 请求权限兼容低版本
    private void requestPermissions(String... permissions) {
        // Shows the system dialog; the answer comes back through onRequestPermissionsResult with
        // PERMISSION_REQUEST_CODE, and the activity resumes again when the dialog closes.
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    // 全部权限均已获取
    private void allPermissionsGranted() {
        // No result is set before finishing; control simply returns to the launching activity.
        finish();
    }

    // 用户权限处理,
    // 如果全部获取, 则直接过.
    // 如果权限缺失, 则提示Toast.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE && hasAllPermissionsGranted(grantResults)) {
            requiresCheck = true;
            allPermissionsGranted();
        } else {
            requiresCheck = false;
            showDeniedResponse(grantResults);
            // Finishes on denial too, so the user is not asked again from this screen; the toast
            // only names what to enable.
            finish();
        }
    }

    /**
     * 多个结果时按序号逐项提示未授予的权限，按permissionId请求时提示该权限，否则提示麦克风权限
     */
    private void showDeniedResponse(int[] grantResults) {

        // With several results, result i is labelled by the i-th permissionFeatures constant, so
        // callers must pass permissions in that enum's order. A single result requested through
        // permissionId is labelled by that id; otherwise it shows the microphone message.
        if (grantResults.length > 1 || permissionId != -1) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Example: with permissionId 2 and a denied result, WRITE_EXTERNAL_STORAGE's
                    // file message is shown; with permissionId -1 and three results where the
                    // third is denied, index 2 gives the same message. An index past the enum's
                    // six constants throws ArrayIndexOutOfBoundsException.
                    switch (permissionFeatures.values()[permissionId != -1 ? permissionId : i]) {
                        case CAMERA:
                            Toaster.shortToast("请打开摄像头权限");
                            break;
                        case MICROPHONE:
                            Toaster.shortToast("请打开麦克风权限");
                            break;
                        case WRITE_EXTERNAL_STORAGE:
                            Toaster.shortToast("请打开文件读取权限");
                            break;
                        case ACCESS_FINE_LOCATION:
                            Toaster.shortToast("请打开位置权限");
                            break;
                        case ACCESS_COARSE_LOCATION:
                            Toaster.shortToast("请打开位置权限");
                            break;
                        case READ_PHONE_STATE:
                            Toaster.shortToast("请打开读取手机状态权限");
                            break;
                    }
                }
            }


        } else {
            Toaster.shortToast("请打开麦克风权限");
        }


    }

    // 判断是否全部获取
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            // -1 is the value of PackageManager.PERMISSION_DENIED. An empty grantResults array
            // passes the loop and counts as all granted.
            if (grantResult == -1) {
                return false;
            }
        }
        return true;
    }

    // 按传入权限的顺序编号
    enum permissionFeatures {
        /**
         * Ordinals 0 to 5 are the indexes that permissionId and showDeniedResponse use.
         */
        CAMERA,
        MICROPHONE,
        WRITE_EXTERNAL_STORAGE,
        ACCESS_FINE_LOCATION,
        ACCESS_COARSE_LOCATION,
        READ_PHONE_STATE,
    }

}
