// Stand-in for small-video-record2 (com.mabeijianxi.smallvideorecord2, not served by any registry): its logger.
package com.mabeijianxi.smallvideorecord2;

/**
 * The recorder library's logger; writes to android.util.Log.
 */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
