/*
 * Static entry points for auth requests: each request method builds one query, starts it with
 * performAsync so the outcome arrives on the given callback, and returns a QBRequestCanceler that
 * wraps that same query so the caller can stop it. createFromExistentToken sends no request and
 * only stores a token on the shared base service.
 */
package com.jalbenia.im.auth;

import com.jalbenia.im.auth.queries.CancelDeviceTokenQuery;
import com.jalbenia.im.auth.queries.CreateSessionQuery;
import com.jalbenia.im.auth.queries.RegisterByCodeQuery;
import com.jalbenia.im.auth.queries.RegisterDeviceTokenQuery;
import com.jalbenia.im.core.BaseService;

import com.jalbenia.im.appInternet.QBRequestCanceler;
import internet.callback.QBEntityCallback;

import java.util.Date;

public class QBAuth extends BaseService {

    /**
     * Asks the server for a new session; the callback carries no value.
     */
    public static QBRequestCanceler createSession(QBEntityCallback<Void> qbEntityCallback) {
        CreateSessionQuery sessionQuery = new CreateSessionQuery();
        sessionQuery.performAsync(qbEntityCallback);
        return new QBRequestCanceler(sessionQuery);
    }

    /**
     * Resumes an IM session from a stored token: later IM queries send it. The caller has already
     * checked it against its expiry date.
     */
    public static void createFromExistentToken(String token, Date tokenExpirationDate) {
        // The expiry date is not passed on; only the token reaches the base service.
        getBaseService().setPaaSToken(token);
    }

    /**
     * 注册友盟push的设备token
     * @param deviceToken  友盟push的token
     * @param userid       当前登录用户的id
     */
    public static QBRequestCanceler registerDeviceToken(String deviceToken,String userid, QBEntityCallback<Void> qbEntityCallback){
        // The query itself adds the application id and the lowercased device manufacturer to these
        // two values.
        RegisterDeviceTokenQuery registerQuery = new RegisterDeviceTokenQuery(deviceToken,userid);
        registerQuery.performAsync(qbEntityCallback);
        return new QBRequestCanceler(registerQuery);
    }

    /**
     * 注销设备token
     */
    public static QBRequestCanceler cancelDeviceToken(QBEntityCallback<Void> qbEntityCallback){
        // Takes no arguments; the query adds only the configured application id to the base
        // parameters.
        CancelDeviceTokenQuery cancelQuery = new CancelDeviceTokenQuery();
        cancelQuery.performAsync(qbEntityCallback);
        return new QBRequestCanceler(cancelQuery);
    }

    /**
     * 扫码确认
     * @param loginKey 扫码得到的登录key
     */
    public static  QBRequestCanceler registerByCode(String loginKey,
            QBEntityCallback<Void> qbEntityCallback){
        // Unlike the other queries here, this one is sent to the URL built by buildDemoQueryUrl.
        RegisterByCodeQuery registerByCodeQuery = new RegisterByCodeQuery(loginKey);
        registerByCodeQuery.performAsync(qbEntityCallback);
        return new QBRequestCanceler(registerByCodeQuery);
    }
}
