/*
 * Static entry points for the user-related server calls. Each method builds one query object from
 * its arguments and starts it with performAsync, so the result arrives later through the given
 * callback. It then returns a QBRequestCanceler that wraps that same query. The query subclasses
 * supply the URL, the HTTP method and the parameters, and the methods here keep no state between
 * calls. Only getUserInfo and changeUserInfo call createBaseService before building their query.
 */
package com.jalbenia.im.server.user;

import com.jalbenia.im.appInternet.QBRequestCanceler;
import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.server.user.query.QueryBindUserToAddressBook;
import com.jalbenia.im.server.user.query.QueryChangeUserInfo;
import com.jalbenia.im.server.user.query.QueryDeleteUserFavorites;
import com.jalbenia.im.server.user.query.QueryGetLocationInfo;
import com.jalbenia.im.server.user.query.QueryGetUserConpanyInfo;
import com.jalbenia.im.server.user.query.QueryGetUserFavorites;
import com.jalbenia.im.server.user.query.QueryGetUserInfo;
import com.jalbenia.im.server.user.query.QueryIsBindByUserId;
import com.jalbenia.im.server.user.query.QuerySaveUserFavorites;

import java.util.List;

public class WMUser extends BaseService {


    /**
     * Fetches one user by id. createBaseService runs first, then the request is started without
     * blocking the caller, and the returned canceler can stop it.
     */
    public static QBRequestCanceler getUserInfo(String user_id,
                                                WMEntityCallback callBack) {
        createBaseService();
        QueryGetUserInfo query = new QueryGetUserInfo(user_id);
        query.performAsync(callBack);
        return new QBRequestCanceler(query);
    }


    /**
     * Despite the parameter name, this takes the whole QBUser. The query reads the id for the URL
     * from it and the changed fields for the parameters.
     */
    public static QBRequestCanceler changeUserInfo(QBUser user_id,
                                                   WMEntityCallback callBack) {
        createBaseService();
        QueryChangeUserInfo query = new QueryChangeUserInfo(user_id);
        query.performAsync(callBack);
        return new QBRequestCanceler(query);
    }

    /**
     * The query copies keyword when it is built, so later changes to the caller's list do not
     * reach the request. The message is turned into JSON only when the request parameters are set.
     */
    public static QBRequestCanceler saveUserFavorites(String sendUserId,
                                                      QBChatMessage msg,
                                                      int type,
                                                      List<String> keyword,
                                                      String keyId,
                                                      WMEntityCallback callBack) {
        QuerySaveUserFavorites query = new QuerySaveUserFavorites(sendUserId,
                msg, type, keyword, keyId);
        query.performAsync(callBack);
        return new QBRequestCanceler(query);
    }

    /**
     * page and size are passed through unchanged and become request parameters of the same names.
     */
    public static QBRequestCanceler getUserFavorites(int page,
                                                     int size,
                                                     WMEntityCallback callBack) {

        QueryGetUserFavorites query = new QueryGetUserFavorites(page, size);
        query.performAsync(callBack);
        return new QBRequestCanceler(query);
    }

    /**
     * All ids in list are sent together as one comma-joined value, so one request removes several
     * favorites.
     */
    public static QBRequestCanceler deleteUserFavorites(List<String> list ,
                                                     WMEntityCallback callBack) {

        QueryDeleteUserFavorites query = new QueryDeleteUserFavorites(list);
        query.performAsync(callBack);
        return new QBRequestCanceler(query);
    }

    public static QBRequestCanceler getLocation(
            WMEntityCallback callBack) {

        QueryGetLocationInfo query = new QueryGetLocationInfo();
        query.performAsync(callBack);
        return new QBRequestCanceler(query);
    }

    public static QBRequestCanceler bindUserToAddressBook(String mobile, String user_id,
                                                       WMEntityCallback callBack) {

        QueryBindUserToAddressBook query = new QueryBindUserToAddressBook(mobile, user_id);
        query.performAsync(callBack);
        return new QBRequestCanceler(query);
    }


    /**
     * version is the only value handed to the query. The callback receives whatever the query's
     * parser produces.
     */
    public static QBRequestCanceler getUserConpanyInfo(String version,
                                                               WMEntityCallback callBack) {

        QueryGetUserConpanyInfo query = new QueryGetUserConpanyInfo(version);
        query.performAsync(callBack);
        return new QBRequestCanceler(query);
    }

    public static QBRequestCanceler isBindByUserId(String userId,
                                                           WMEntityCallback callBack) {

        QueryIsBindByUserId query = new QueryIsBindByUserId(userId);
        query.performAsync(callBack);
        return new QBRequestCanceler(query);
    }



}
