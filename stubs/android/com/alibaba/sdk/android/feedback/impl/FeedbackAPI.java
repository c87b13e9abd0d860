// Stand-in for the Alibaba feedback SDK (not served by any registry): the call that opens the feedback page. The
// stand-in has no feedback service behind it, so it only records that the page was asked for.
package com.alibaba.sdk.android.feedback.impl;

import android.util.Log;

/**
 * Entry point of the feedback SDK.
 */
public class FeedbackAPI {

    private static final String TAG = "FeedbackAPI";

    /** Opens the SDK's feedback page (here: logs the request, there is no page to open). */
    public static void openFeedbackActivity() {
        Log.i(TAG, "feedback page requested; no feedback service in this build");
    }
}
