// Stand-in for small-video-record2 (com.mabeijianxi.smallvideorecord2, not served by any registry): the short-video recorder.
package com.mabeijianxi.smallvideorecord2;

import android.app.Activity;
import android.widget.Toast;

import com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig;

/**
 * The recorder screen. The library records with the camera and then starts the "over GO"
 * activity with the extras video_uri and video_screenshot. This stand-in has no camera recorder:
 * it records nothing and says so, so the over-GO activity is never started.
 */
public class MediaRecorderActivity extends Activity {

    public static final String VIDEO_URI = "video_uri";
    public static final String VIDEO_SCREENSHOT = "video_screenshot";

    /**
     * @param overGOActivityName class name of the activity that gets the recorded video
     */
    public static void goSmallVideoRecorder(Activity activity, String overGOActivityName, MediaRecorderConfig config) {
        Toast.makeText(activity, "无法录制视频", Toast.LENGTH_SHORT).show();
    }
}
