/*
 * Static entry points for account and session requests: password or SMS sign-in, sending and
 * checking SMS codes, password reset, registration, session renewal, fetching a PaaS token,
 * QR-code login and the version check. Each method builds the matching query object from its
 * arguments and starts it with performAsync, so the result reaches the given callback. Each method
 * then returns a QBRequestCanceler wrapping that same query so the caller can cancel it. The first
 * eight methods call createBaseService before building the query; scanQRCode, loginByQRCode and
 * checkNewVersion do not.
 */
package com.jalbenia.im.server.auth;

import com.jalbenia.im.appInternet.QBRequestCanceler;
import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;
import com.jalbenia.im.server.auth.query.QueryCheckNewVersion;
import com.jalbenia.im.server.auth.query.QueryGetPaaSToken;
import com.jalbenia.im.server.auth.query.QueryLoginByQRCode;
import com.jalbenia.im.server.auth.query.QueryRegister;
import com.jalbenia.im.server.auth.query.QueryRenewSession;
import com.jalbenia.im.server.auth.query.QueryScanQRCode;
import com.jalbenia.im.server.auth.query.QuerySendSms;
import com.jalbenia.im.server.auth.query.QuerySignIn;
import com.jalbenia.im.server.auth.query.QuerySignInBySms;
import com.jalbenia.im.server.auth.query.QuerySmsPassword;
import com.jalbenia.im.server.auth.query.QueryVerifySms;

/**
 * 授权管理服务
 */
public class WMAuth extends BaseService {
    /**
     * 登入
     *
     * @param user
     * @param callback 回调
     */
    public static QBRequestCanceler singIn(QBUser user, final WMEntityCallback callback) {
        // The order is the same in every method that calls this: service setup, query
        // construction, the async start, then the canceler.
        createBaseService();
        // user is handed to the query as-is; no field is checked here.
        QuerySignIn query = new QuerySignIn(user);
        query.performAsync(callback);
        // The canceler wraps this same query object, so cancelling it targets this request.
        return new QBRequestCanceler(query);

    }

    /**
     * 短信登陆
     *
     * @param mobile
     * @param code
     * @param callback
     * @return
     */
    public static QBRequestCanceler singInBySms(String mobile, String code, final WMEntityCallback<SignInResponseModel> callback) {
        createBaseService();
        // mobile and code reach the query unvalidated; the callback here is typed to
        // SignInResponseModel, unlike the raw callback taken by singIn.
        QuerySignInBySms query = new QuerySignInBySms(mobile, code);
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }

    /**
     * 发送短信到手机
     *
     * @param mobile
     * @param callback
     * @return
     */
    public static QBRequestCanceler sendSms(String mobile, final WMEntityCallback<SimpleResponseModel> callback) {
        createBaseService();
        // Only the number is sent; the methods that take a code are verifySms, singInBySms and
        // forgetPassword.
        QuerySendSms query = new QuerySendSms(mobile);
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }

    /**
     * 检测手机验证码
     *
     * @param mobile
     * @param code
     * @param callback
     * @return
     */
    public static QBRequestCanceler verifySms(String mobile, String code,
                                              final WMEntityCallback<SimpleResponseModel> callback) {
        createBaseService();
        // The response comes back as a SimpleResponseModel, the same type used by sendSms and
        // forgetPassword.
        QueryVerifySms query = new QueryVerifySms(mobile, code);
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }

    /**
     * 通过手机验证码,修改密码
     *
     * @param mobile
     * @param code
     * @param callback
     * @return
     */
    public static QBRequestCanceler forgetPassword(String mobile, String code,
                                                   final WMEntityCallback<SimpleResponseModel> callback) {
        createBaseService();
        // The query built is QuerySmsPassword, which takes the same mobile-and-code pair as
        // verifySms.
        QuerySmsPassword query = new QuerySmsPassword(mobile, code);
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }

    /**
     * 注册账户
     *
     * @param user
     * @param callback
     * @return
     */
    public static QBRequestCanceler regist(QBUser user, final WMEntityCallback callback) {
        createBaseService();
        // The callback is raw, so the response type is not fixed at this call.
        QueryRegister query = new QueryRegister(user);
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }

    /**
     * 延长状态
     *
     * @param ttl
     * @param callback
     * @return
     */
    public static QBRequestCanceler renewSession(int ttl, final WMEntityCallback callback) {
        createBaseService();
        // ttl is forwarded unchecked, so zero or negative values reach the query unchanged.
        QueryRenewSession query = new QueryRenewSession(ttl);
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }

    /**
     * 获取PaaS token
     *
     * @param callback
     * @return
     */
    public static QBRequestCanceler getPaaSToken(final WMEntityCallback callback) {
        createBaseService();
        // Nothing is passed to the query; only the callback receives the token.
        QueryGetPaaSToken query = new QueryGetPaaSToken();
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }

    /**
     * 手机端扫描二维码登陆
     *
     * @param token
     * @param callback
     * @return
     */
    public static QBRequestCanceler scanQRCode(String token, final WMEntityCallback callback) {
        // The scanned token goes unchanged into QueryScanQRCode.
        QueryScanQRCode query = new QueryScanQRCode(token);
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }

    /**
     * 通过扫描二维码登陆
     *
     * @param token
     * @param callback
     * @return
     */
    public static QBRequestCanceler loginByQRCode(String token, final WMEntityCallback callback) {
        // This takes a token string like scanQRCode but builds QueryLoginByQRCode instead.
        QueryLoginByQRCode query = new QueryLoginByQRCode(token);
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }

    /**
     * 检查新版本
     *
     * @param callback
     * @return
     */
    public static QBRequestCanceler checkNewVersion(final WMEntityCallback callback) {
        // There are no arguments; the callback alone receives the version result.
        QueryCheckNewVersion query = new QueryCheckNewVersion();
        query.performAsync(callback);
        return new QBRequestCanceler(query);

    }
}
