/*
 * Invisible step between a caller and the device camera. onCreate launches the system capture
 * intent, and onActivityResult writes the returned bitmap as a JPEG to a temporary path and hands
 * that path back. No EXTRA_OUTPUT is given, so the camera returns only a small bitmap in the
 * "data" extra. The activity finishes on every path, and unless the save succeeds the caller gets
 * RESULT_CANCELED.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.utils.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the device's camera app and returns the path of the saved JPEG as
 * "photo_path". Shows nothing itself.
 */
public class TakePhotoActivity extends Activity {

    private static final int REQUEST_CAMERA = 1;

    public static void startForPhoto(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, TakePhotoActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the camera request is already pending, and
        // launching again would open a second camera.
        if (savedInstanceState == null) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // No app handles the capture intent, so the activity finishes without setting a result
            // and the caller receives RESULT_CANCELED.
            if (camera.resolveActivity(getPackageManager()) == null) {
                Toaster.shortToast("没有可用的相机");
                finish();
                return;
            }
            startActivityForResult(camera, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as a cancelled capture or a missing bitmap, falls through to
        // finish with no result set.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null
                && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            String path = FileUtils.createTempResPath("jpg");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                // JPEG quality 90 on a 0 to 100 scale.
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                Intent result = new Intent();
                result.putExtra("photo_path", path);
                // The result is set only after the stream opened and compress ran; if opening
                // throws, no result is set.
                setResult(RESULT_OK, result);
            } catch (IOException e) {
                Toaster.shortToast("保存照片失败");
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        finish();
    }
}
