package com.jalbenia.im.wemeeting.utils;

import android.Manifest;
import android.os.Environment;

import java.io.File;

/**
 * Constants of the screens: the permission sets the call and meeting screens ask for, and the
 * folder downloaded app updates are saved to.
 */
public class Consts {

    /**
     * Everything a call or meeting may need. The order matches PermissionsActivity's feature list
     * (camera, microphone, storage, fine and coarse location, phone state).
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    /** What the call screens themselves need: camera and microphone. */
    public static final String[] CALLPERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /** Folder of downloaded app updates, ending with a separator. */
    public static final String NEW_APK_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "wemeeting" + File.separator + "apk" + File.separator;
}
