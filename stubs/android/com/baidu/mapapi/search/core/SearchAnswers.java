// Stand-in for the Baidu search SDK (not served by any registry): delivers search answers on the main thread, later, as the SDK does.
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;

public final class SearchAnswers {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private SearchAnswers() {
    }

    public static void post(Runnable answer) {
        HANDLER.post(answer);
    }
}
