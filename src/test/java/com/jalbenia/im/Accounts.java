package com.jalbenia.im;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.RegisterResponseModel;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;

import standin.StandInServer;

/**
 * Starts the stand-in for the app and makes accounts on it through the app's own registration calls
 * (SMS code, then register).
 */
public final class Accounts {

    private Accounts() {
    }

    public static final String PASSWORD = "secret1";

    /** Starts the stand-in on a free port and points the app's three server addresses at it. */
    public static StandInServer startServer(int latestVersionCode) {
        StandInServer server = new StandInServer(0, latestVersionCode);
        server.start();
        WMClient.getInstance().setServiceInfo(server.baseUrl(), server.baseUrl(), server.chatUrl());
        return server;
    }

    public static RegisterResponseModel.Data register(final StandInServer server, final String phone, String name)
            throws InterruptedException {
        TestCallback.<SimpleResponseModel>ok(cb -> WMAuth.sendSms(phone, cb));
        TestCallback.<SimpleResponseModel>ok(cb -> WMAuth.verifySms(phone, server.smsCode(phone), cb));
        final QBUser user = new QBUser();
        user.setLogin(phone);
        user.setPassword(PASSWORD);
        user.setFullName(name);
        return TestCallback.<RegisterResponseModel>ok(cb -> WMAuth.regist(user, cb)).getData();
    }
}
