package com.jalbenia.im.server;

import static com.jalbenia.im.TestCallback.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.PaaSTokenResponseModel;
import com.jalbenia.im.server.auth.model.RegisterResponseModel;
import com.jalbenia.im.server.auth.model.RenewSessionResponseModel;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The app-server session through WMAuth (renewal, IM token, an unknown token), against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerApiTest {

    private StandInServer server;

    @Before
    public void startServer() {
        server = Accounts.startServer(0);
        // Clears the app token so that a test sends only the one it registered itself.
        BaseService.getBaseService().setToken(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static QBUser user(String login, String password) {
        QBUser user = new QBUser();
        user.setLogin(login);
        user.setPassword(password);
        return user;
    }

    /** Registers an account after an SMS code and keeps its app token, as RegisterFinalActivity does. */
    private RegisterResponseModel.Data register(final String phone, String name) throws InterruptedException {
        TestCallback.<SimpleResponseModel>ok(cb -> WMAuth.sendSms(phone, cb));
        TestCallback.<SimpleResponseModel>ok(cb -> WMAuth.verifySms(phone, server.smsCode(phone), cb));
        final QBUser user = user(phone, "secret1");
        user.setFullName(name);
        RegisterResponseModel.Data data = TestCallback.<RegisterResponseModel>ok(cb -> WMAuth.regist(user, cb)).getData();
        // Later WMAuth calls use the token stored here.
        BaseService.getBaseService().setToken(data.getToken());
        return data;
    }
    @Test
    public void theSessionRenewsAndHandsOutImTokensOnlyForAKnownToken() throws Exception {
        String token = register("13900000005", "Di").getToken();
        // Renewing with a known token gives back that same token.
        assertEquals(token, TestCallback.<RenewSessionResponseModel>ok(cb -> WMAuth.renewSession(1, cb)).getData().getToken());
        assertFalse(TestCallback.<PaaSTokenResponseModel>ok(cb -> WMAuth.getPaaSToken(cb)).getData().getPaasToken().isEmpty());

        BaseService.getBaseService().setToken("unknown");
        // run rather than ok because an error is expected; the code is read from the failing
        // callback.
        assertEquals(10004, run(cb -> WMAuth.getPaaSToken(cb)).code);
    }
}
