package com.jalbenia.im.contacts.callbacks;

import android.os.Bundle;

import internet.exception.QBResponseException;

/**
 * The outcome of WeMeetingContactsManager.getFriendInfo: getUserSuccess with the server's answer,
 * then exactly one of the five relation callbacks; a failed request gives onError
 * (getFriendInfo does not call getUserFailure).
 */
public interface FriendsStatusCallBack {

    void getUserSuccess(Object o, Bundle bundle);

    void getUserFailure(QBResponseException e, Bundle bundle);

    /** The two users are friends. */
    void isFriend(Object o, Bundle bundle);

    /** The current user has asked the other to be friends and waits for the answer. */
    void youAddSomeOne(Object o, Bundle bundle);

    /** The other user has asked the current user to be friends. */
    void someOneAddYou(Object o, Bundle bundle);

    /** Each has asked the other. */
    void addEachOther(Object o, Bundle bundle);

    /** No friendship and no pending request. */
    void notFriend(Object o, Bundle bundle);

    void onError(QBResponseException e, Bundle bundle);
}
