/*
 * Sends progress and stop events to registered listeners in registration order and remembers the
 * last progress reported for each key. Callers register with add; notifyObserver then stores the
 * progress under its key before calling each listener, so a listener that queries
 * getCurrentProgress during the callback already sees the new value. Stop notifications are only
 * passed on and leave stored progress untouched.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget.Observer;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObserverManager implements SubjectListener {
    /**
     * Lazily created shared instance, volatile so the double-checked lock in getInstance publishes
     * a fully constructed object.
     */
    private static volatile ObserverManager observerManager;
    private List<ObserverListener> list;
    /**
     * Last progress for each key; entries are overwritten by later reports and never removed here.
     */
    private Map<String, Integer> currentProgress;

    public ObserverManager() {
        currentProgress = new HashMap<>();
        list = new ArrayList<>();
    }

    public static ObserverManager getInstance() {
        if (observerManager == null) {
            synchronized (ObserverManager.class) {
                if (observerManager == null) {
                    observerManager = new ObserverManager();
                }
            }
        }
        return observerManager;
    }

    @Override
    public void add(ObserverListener listener) {
        // Repeat registrations are ignored, so each listener gets one call per notification.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    @Override
    public void notifyObserver(String data, int progress, boolean isShowFinish) {
        currentProgress.put(data, progress);
        for (ObserverListener listener : list) {
            Log.e("notifyStopUpload", "通知刷新数据" + progress);
            listener.observerUpData(data, progress, isShowFinish);
        }
    }

    public int getCurrentTask(String taskId) {
        if (currentProgress.get(taskId) != null) {
            return currentProgress.get(taskId);
        } else {
            // -1 marks a key that has never reported, whereas getCurrentProgress reports 0 for the
            // same case.
            return -1;
        }
    }

    public int getCurrentProgress(String taskId) {
        if (currentProgress.get(taskId) != null) {
            return currentProgress.get(taskId);
        } else {
            return 0;
        }
    }

    @Override
    public void notifyStopUploadObserver(String data) {
        for (ObserverListener listener : list) {
            Log.e("notifyStopUpload", "通知了一次" + listener.toString());
            listener.notifyStopUpload(data);
        }
    }

    @Override
    public void notifyStopDownloadObserver(String data) {
        for (ObserverListener listener : list) {
            listener.notifyStopDownload(data);
        }
    }

    @Override
    public void remove(ObserverListener listener) {
        if (list.contains(listener)) {
            list.remove(listener);
        }
    }
}
