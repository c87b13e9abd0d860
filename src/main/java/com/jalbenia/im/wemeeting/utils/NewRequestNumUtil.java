package com.jalbenia.im.wemeeting.utils;

import android.content.Context;

import com.jalbenia.im.contacts.model.QBFriendsRequest;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The friend requests and recommendations that arrived since the user last opened the new-friends
 * page: their count is the badge on the contacts page, the latest one is shown beside it.
 */
public class NewRequestNumUtil {

    /** Applicant ids of the unseen requests; a second request from the same user counts once. */
    private static final Set<String> requesters = new LinkedHashSet<>();
    private static QBFriendsRequest.FriendRequestDatasBean newRequestBean;

    public static synchronized void setNewRequestBean(QBFriendsRequest.FriendRequestDatasBean bean) {
        if (bean == null) {
            return;
        }
        newRequestBean = bean;
        requesters.add(bean.getApplicantUserId() + "/" + bean.getUserId());
    }

    public static synchronized QBFriendsRequest.FriendRequestDatasBean getNewRequestBean() {
        return newRequestBean;
    }

    public static synchronized int getNewRequestNum(Context context) {
        return requesters.size();
    }

    public static synchronized void clearAll(Context context) {
        requesters.clear();
        newRequestBean = null;
    }
}
