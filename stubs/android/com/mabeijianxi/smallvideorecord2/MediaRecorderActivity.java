// Stand-in for small-video-record2 (com.mabeijianxi.smallvideorecord2, not served by any registry): the short-video recorder.
package com.mabeijianxi.smallvideorecord2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The recorder screen, started for a result. The library records with the camera and returns the
 * clip as the result: video_uri, video_screenshot and video_duration (milliseconds). This stand-in
 * has no camera: it records a clip of the shortest length the config allows, whose file carries no
 * pixels and whose screenshot is one solid colour, into its output directory, and returns it.
 */
public class MediaRecorderActivity extends Activity {

    public static final String VIDEO_URI = "video_uri";
    public static final String VIDEO_SCREENSHOT = "video_screenshot";
    public static final String VIDEO_DURATION = "video_duration";
    private static final String MEDIA_RECORDER_CONFIG_KEY = "media_recorder_config_key";

    public static void goSmallVideoRecorder(Activity activity, int requestCode, MediaRecorderConfig config) {
        activity.startActivityForResult(new Intent(activity, MediaRecorderActivity.class)
                .putExtra(MEDIA_RECORDER_CONFIG_KEY, config), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaRecorderConfig config = (MediaRecorderConfig) getIntent().getSerializableExtra(MEDIA_RECORDER_CONFIG_KEY);
        File directory = new File(getCacheDir(), "smallvideo/" + System.currentTimeMillis());
        directory.mkdirs();
        File video = new File(directory, "video.mp4");
        File screenshot = new File(directory, "video.jpg");
        try {
            FileOutputStream out = new FileOutputStream(video);
            out.write(new byte[1024]);
            out.close();
            Bitmap frame = Bitmap.createBitmap(config.getSmallVideoHeight(), config.getSmallVideoHeight() * 4 / 3,
                    Bitmap.Config.RGB_565);
            frame.eraseColor(Color.DKGRAY);
            out = new FileOutputStream(screenshot);
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            Log.e("MediaRecorderActivity", "cannot write the clip: " + e);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(VIDEO_URI, video.getPath())
                .putExtra(VIDEO_SCREENSHOT, screenshot.getPath())
                .putExtra(VIDEO_DURATION, config.getRecordTimeMin()));
        finish();
    }
}
