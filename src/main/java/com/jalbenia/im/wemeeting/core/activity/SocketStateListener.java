/*
 * Turns socket connection events into shared state on the main activity: socketState, which
 * PageChangeListener reads, and connectCount. Title and spinner changes are posted to the UI
 * thread only when the messages page, position 0, is showing. Other pages take the state up when
 * they are selected.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.util.Log;

import com.jalbenia.im.dialog.listeners.SocketConnectionListener;
import com.jalbenia.im.core.utils.UserManager;

class SocketStateListener implements SocketConnectionListener {

    final MainActivity activity;

    SocketStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthSuccess() {
        activity.socketState = "connect";
        if (0 == activity.pagePosition) {
            activity.runOnUiThread(new UiAuthSuccessRunnable(this));
        }
    }

    @Override
    public void onConnectSuccess() {
        // A successful connection resets the failure counter, so the disconnect threshold starts
        // over.
        activity.connectCount = 0;
        activity.socketState = "connect";
        if (0 == activity.pagePosition) {
            activity.runOnUiThread(new UiConnectSuccessRunnable(this));
        }
    }

    @Override
    public void onConnecting() {
        // With no network, the state is left unchanged, so the not-connected title is kept instead
        // of showing connecting.
        if (!activity.hasNet) {
            return;
        }
        activity.socketState = "connecting";
        if (0 == activity.pagePosition) {
            activity.runOnUiThread(new UiConnectingRunnable(this));
        }
    }

    @Override
    public void onConnectFailure() {
        activity.connectCount = activity.connectCount + 1;
        // A failure only switches the state to disconnect once the count passes 15, for example on
        // the 16th failure after a reset to zero; earlier failures leave the state as it is.
        if (activity.connectCount > 15) {
            activity.socketState = "disconnect";
            if (0 == activity.pagePosition) {
                activity.runOnUiThread(new UiDisconnectRunnable(this));
            }
        }
    }

    @Override
    public void singleSignOn() {
        Log.d("SOCKET ", "auth ack = SSO");
        activity.runOnUiThread(new SsoLogoutRunnable(this));
        UserManager.logout(activity, MainActivity.TAG + "--2");
    }
}
