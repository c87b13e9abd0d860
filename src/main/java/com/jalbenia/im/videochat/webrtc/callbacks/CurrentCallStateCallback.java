package com.jalbenia.im.videochat.webrtc.callbacks;

import com.jalbenia.im.contacts.model.QBUser;

import java.util.ArrayList;

/**
 * Connection state of the current call, for the call screens.
 */
public interface CurrentCallStateCallback {

    void onCallConnecting();

    void onCallStarted();

    void onCallStopped();

    void onOpponentsListUpdated(ArrayList<QBUser> newUsers);

    void onDisconnectedFromUser(String userId);

    void onConnectionFailedWithUser(String userId);
}
