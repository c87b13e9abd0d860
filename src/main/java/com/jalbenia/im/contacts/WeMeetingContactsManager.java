package com.jalbenia.im.contacts;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.jalbenia.im.auth.queries.RecommendationUserQuery;
import com.jalbenia.im.auth.queries.UpdateFriendSchemasQuery;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.callbacks.FriendsStatusCallBack;
import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.contacts.model.QBRegistInvite;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.contacts.query.AddFriendQuery;
import com.jalbenia.im.contacts.query.FriendShipQuery;
import com.jalbenia.im.contacts.query.FriendStatusQuery;
import com.jalbenia.im.contacts.query.GetContactsQuery;
import com.jalbenia.im.contacts.query.RecommendationQuery;
import com.jalbenia.im.contacts.query.RemoveContactsQuery;
import com.jalbenia.im.contacts.query.RemoveFriendQuery;
import com.jalbenia.im.contacts.query.SaveContactsQuery;
import com.jalbenia.im.contacts.query.SendInviteQuery;
import com.jalbenia.im.contacts.query.UpdateFriendStatusQuery;
import com.jalbenia.im.db.QbUsersDbManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;
import internet.request.QBPagedRequestBuilder;

/**
 * The friends and phone-contacts side of the IM API: friend lists, requests and answers, memos,
 * recommendations, invitations and the uploaded phone book. Single shared instance; call
 * init(Context) before a method that writes the local user store.
 */
public class WeMeetingContactsManager {

    private static WeMeetingContactsManager instance;

    private Context context;

    private WeMeetingContactsManager() {
    }

    public static synchronized WeMeetingContactsManager getInstance() {
        if (instance == null) {
            instance = new WeMeetingContactsManager();
        }
        return instance;
    }

    /**
     * Keeps the application context, so an Activity passed in is not retained.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 获取好友列表: the friends changed since startTime (1 = all of them), stored in the local
     * user store as FRIEND before the callback gets them.
     */
    public void getFriendsFromServer(long startTime, QBPagedRequestBuilder builder,
                                     final QBEntityCallback<ArrayList<QBUser>> callback) {
        FriendShipQuery query = new FriendShipQuery(startTime, builder);
        query.performAsync(new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
                QbUsersDbManager dbManager = QbUsersDbManager.getInstance(context);
                for (QBUser user : users) {
                    user.setType(QBUserType.FRIEND);
                    dbManager.coverUser(user);
                }
                if (callback != null) {
                    callback.onSuccess(users, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {
                if (callback != null) {
                    callback.onError(e, bundle);
                }
            }
        });
    }

    /**
     * 加载好友: the same as getFriendsFromServer with the server's default paging.
     */
    public void loadUsers(long date, QBEntityCallback<ArrayList<QBUser>> callback) {
        getFriendsFromServer(date, null, callback);
    }

    /**
     * 添加好友: asks userId to be friends; memo is the name the current user gives them,
     * description the greeting they see.
     */
    public void addFriend(String userId, String memo, String description, QBEntityCallback callback) {
        new AddFriendQuery(userId, memo, description).performAsync(callback);
    }

    /**
     * 验证好友请求: answers userId's request, status "1" agrees and "2" rejects.
     */
    public void updateFriendStatus(String userId, String status, String memo, QBEntityCallback callback) {
        new UpdateFriendStatusQuery(userId, status, memo).performAsync(callback);
    }

    /**
     * 修改好友备注
     */
    public void updateFriendMemo(String friendId, String memo, String description, QBEntityCallback callback) {
        new UpdateFriendSchemasQuery(friendId, memo, description).performAsync(callback);
    }

    /**
     * 删除好友
     */
    public void unFriend(String userId, QBEntityCallback callback) {
        new RemoveFriendQuery(userId).performAsync(callback);
    }

    /**
     * 邀请未注册的手机联系人
     */
    public void sendInvite(String phone, QBEntityCallback callback) {
        new SendInviteQuery(phone).performAsync(callback);
    }

    /**
     * 邀请人和推荐好友: at most size users of each kind.
     */
    public void getInviters(String size, QBEntityCallback<QBRegistInvite> callback) {
        new RecommendationUserQuery(size).performAsync(callback);
    }

    /**
     * 推荐好友: at most size users.
     */
    public void getRecommendFriends(String size, QBEntityCallback<ArrayList<QBUser>> callback) {
        new RecommendationQuery(size).performAsync(callback);
    }

    /**
     * 上传手机联系人
     */
    public void saveContacts(List<QBContact> contacts, String userId, QBEntityCallback callback) {
        new SaveContactsQuery(contacts, userId).performAsync(callback);
    }

    /**
     * 删除已上传的手机联系人
     */
    public void deleteContacts(List<QBContact> contacts, String userId, QBEntityCallback callback) {
        new RemoveContactsQuery(contacts, userId).performAsync(callback);
    }

    /**
     * 查询手机联系人中的注册用户: all of the uploaded ones when phones is null, else only those
     * phone numbers.
     */
    public void getContacts(List<String> phones, QBEntityCallback<ArrayList<QBUser>> callback) {
        new GetContactsQuery(phones).performAsync(callback);
    }

    /**
     * 查询好友关系: asks the server how the current user and user stand, writes the relation to
     * the local user store, and reports it.
     */
    public void getFriendInfo(final QBUser user, final FriendsStatusCallBack callback) {
        new FriendStatusQuery(user.getId()).performAsync(new QBEntityCallback<String>() {
            @Override
            public void onSuccess(String reply, Bundle bundle) {
                String status;
                try {
                    status = new JSONObject(reply).optString("status");
                } catch (JSONException e) {
                    callback.onError(new QBResponseException(0, e.getMessage()), bundle);
                    return;
                }
                callback.getUserSuccess(reply, bundle);
                QbUsersDbManager dbManager = QbUsersDbManager.getInstance(context);
                if ("friend".equals(status)) {
                    dbManager.updateUserStatus(user.getId(), QBUserType.FRIEND);
                    callback.isFriend(reply, bundle);
                } else if ("applying".equals(status)) {
                    dbManager.updateUserStatus(user.getId(), QBUserType.APPLYING);
                    callback.youAddSomeOne(reply, bundle);
                } else if ("waiting".equals(status)) {
                    dbManager.updateUserStatus(user.getId(), QBUserType.WAITING);
                    callback.someOneAddYou(reply, bundle);
                } else if ("eachOther".equals(status)) {
                    callback.addEachOther(reply, bundle);
                } else {
                    dbManager.updateUserStatus(user.getId(), QBUserType.STRANGER);
                    callback.notFriend(reply, bundle);
                }
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {
                callback.onError(e, bundle);
            }
        });
    }

    /**
     * Reads the friend request carried by an "Ntf:friend" notice, i.e. the notice's msgData.
     */
    public QBFriendsRequest.FriendRequestDatasBean buildRequestDataFromJSONObject(JSONObject notice) {
        JSONObject msgData = notice.optJSONObject("msgData");
        return new Gson().fromJson(msgData.toString(), QBFriendsRequest.FriendRequestDatasBean.class);
    }
}
