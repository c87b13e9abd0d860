package com.jalbenia.im.server;

import static com.jalbenia.im.TestCallback.ok;

import static com.jalbenia.im.TestCallback.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.NewVersionInfoRespModel;
import com.jalbenia.im.server.auth.model.PaaSTokenResponseModel;
import com.jalbenia.im.server.auth.model.RegisterResponseModel;
import com.jalbenia.im.server.auth.model.RenewSessionResponseModel;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.model.SimpleResponseModel;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.GetUserFavoritesResponseModel;
import com.jalbenia.im.server.user.model.IsBindRespModel;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.jalbenia.im.server.user.model.UserCompanyInfoResponseModel;
import com.jalbenia.im.server.user.model.WMUserFavorites;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import standin.StandInServer;

/**
 * The app-server jobs through WMAuth and WMUser, as the screens call them, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerApiTest {

    private StandInServer server;

    @Before
    public void startServer() {
        server = Accounts.startServer(0);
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
        BaseService.getBaseService().setToken(data.getToken());
        return data;
    }
    @Test
    public void registerThenSignInWithThePasswordButNotAWrongOne() throws Exception {
        RegisterResponseModel.Data data = register("13900000001", "Ann");
        assertEquals("13900000001", data.getUserInfo().getLogin());
        assertFalse(data.getPaaStoken().isEmpty());

        SignInResponseModel.Data session = TestCallback.<SignInResponseModel>ok(
                cb -> WMAuth.singIn(user("13900000001", "secret1"), cb)).getData();
        assertEquals("Ann", session.getUserInfo().getFullName());
        assertFalse(session.getToken().isEmpty());

        assertNotNull(run(cb -> WMAuth.singIn(user("13900000001", "nope"), cb)).error);
    }

    @Test
    public void smsSignInKnowsARegisteredPhoneAndSendsAnUnknownOneToRegistration() throws Exception {
        register("13900000002", "Bob");
        TestCallback.<SimpleResponseModel>ok(cb -> WMAuth.sendSms("13900000002", cb));
        SignInResponseModel signIn = TestCallback.<SignInResponseModel>ok(
                cb -> WMAuth.singInBySms("13900000002", server.smsCode("13900000002"), cb));
        assertEquals(200, signIn.getCode());
        assertEquals("Bob", signIn.getData().getUserInfo().getFullName());

        TestCallback.<SimpleResponseModel>ok(cb -> WMAuth.sendSms("13900000003", cb));
        assertEquals(2001, TestCallback.<SignInResponseModel>run(cb -> WMAuth.singInBySms("13900000003", server.smsCode("13900000003"), cb)).code);
    }

    @Test
    public void aForgottenPasswordIsResetAfterAnSmsCode() throws Exception {
        register("13900000004", "Cy");
        BaseService.getBaseService().setToken(null);
        TestCallback.<SimpleResponseModel>ok(cb -> WMAuth.sendSms("13900000004", cb));
        TestCallback.<SignInResponseModel>ok(cb -> WMAuth.singInBySms("13900000004", server.smsCode("13900000004"), cb));
        TestCallback.<SimpleResponseModel>ok(cb -> WMAuth.forgetPassword("13900000004", "newpass", cb));

        ok(cb -> WMAuth.singIn(user("13900000004", "newpass"), cb));
    }

    @Test
    public void theSessionRenewsAndHandsOutImTokensOnlyForAKnownToken() throws Exception {
        String token = register("13900000005", "Di").getToken();
        assertEquals(token, TestCallback.<RenewSessionResponseModel>ok(cb -> WMAuth.renewSession(1, cb)).getData().getToken());
        assertFalse(TestCallback.<PaaSTokenResponseModel>ok(cb -> WMAuth.getPaaSToken(cb)).getData().getPaasToken().isEmpty());

        BaseService.getBaseService().setToken("unknown");
        assertEquals(10004, run(cb -> WMAuth.getPaaSToken(cb)).code);
    }

    @Test
    public void theProfileIsReadAndChangedPhoneIncluded() throws Exception {
        final QBUser me = register("13900000006", "Ed").getUserInfo();
        me.setFullName("Eddie");
        me.setPhone("13900000066");
        me.setLogin("13900000066");
        assertEquals("Eddie", TestCallback.<UserInfoResponseModel>ok(cb -> WMUser.changeUserInfo(me, cb)).getUser().getFullName());

        assertEquals("13900000066",
                TestCallback.<UserInfoResponseModel>ok(cb -> WMUser.getUserInfo(me.getId(), cb)).getUser().getPhone());
    }

    @Test
    public void regionsCompanyAndColleaguesComeFromTheDirectory() throws Exception {
        Map<String, ArrayList<String>> regions = TestCallback.<Map<String, ArrayList<String>>>ok(cb -> WMUser.getLocation(cb));
        assertTrue(regions.get("Beijing").contains("Haidian"));

        final String colleague = register("13800000002", "Fay").getUserInfo().getId();
        final String me = register("13800000001", "Gus").getUserInfo().getId();
        ok(cb -> WMUser.bindUserToAddressBook(me, "13800000001", cb));
        assertEquals("Example Trading Co.", TestCallback.<UserCompanyInfoResponseModel>ok(
                cb -> WMUser.getUserConpanyInfo(me, cb)).getData().get(0).getCompany().getCompany_name());
        assertNotNull(TestCallback.<IsBindRespModel>ok(cb -> WMUser.isBindByUserId(colleague, cb)).getData());

        register("13900000007", "Hal");
        assertNull(TestCallback.<IsBindRespModel>ok(cb -> WMUser.isBindByUserId(me, cb)).getData());
    }

    @Test
    public void favouritesAreSavedListedAndDeleted() throws Exception {
        final String me = register("13900000008", "Ivy").getUserInfo().getId();
        final QBChatMessage message = new QBChatMessage();
        message.setBody("hello");
        final WMUserFavorites favourite = TestCallback.<SaveFavoritesResponseModel>ok(
                cb -> WMUser.saveUserFavorites(me, message, 1, Arrays.asList("greeting", "hello"), "k1", cb)).getData();
        assertEquals(Arrays.asList("greeting", "hello"), favourite.getKeyWord());
        assertEquals(1, TestCallback.<GetUserFavoritesResponseModel>ok(cb -> WMUser.getUserFavorites(1, 50, cb)).getData().size());

        ok(cb -> WMUser.deleteUserFavorites(Collections.singletonList(favourite.getId()), cb));
        assertTrue(TestCallback.<GetUserFavoritesResponseModel>ok(cb -> WMUser.getUserFavorites(1, 50, cb)).getData().isEmpty());
    }

    @Test
    public void theVersionCheckAndTheQrSignInConfirm() throws Exception {
        assertFalse(TestCallback.<NewVersionInfoRespModel>ok(cb -> WMAuth.checkNewVersion(cb)).getData().isUpdate());

        String me = register("13900000009", "Jo").getUserInfo().getId();
        ok(cb -> WMAuth.loginByQRCode("qr-key-1", cb));
        assertEquals(me, server.qrConfirmedBy("qr-key-1"));
    }
}
