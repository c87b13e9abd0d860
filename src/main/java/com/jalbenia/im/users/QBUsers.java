package com.jalbenia.im.users;

import com.jalbenia.im.appInternet.QBRequestCanceler;
import com.jalbenia.im.auth.queries.UpdateUserQuery;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.server.user.query.QueryGetLocationInfo;

import internet.callback.QBEntityCallback;

/**
 * User requests of the IM layer.
 */
public class QBUsers {

    /**
     * The region list: a Map of region name to its list of city names.
     */
    public static QBRequestCanceler getLocation(QBEntityCallback callback) {
        QueryGetLocationInfo query = new QueryGetLocationInfo();
        query.performAsync(callback);
        return new QBRequestCanceler(query);
    }

    /**
     * Sends the user's changed fields; the callback gets the user as the server now has it.
     */
    public static QBRequestCanceler updateUser(QBUser user, QBEntityCallback callback) {
        UpdateUserQuery query = new UpdateUserQuery(user);
        query.performAsync(callback);
        return new QBRequestCanceler(query);
    }
}
