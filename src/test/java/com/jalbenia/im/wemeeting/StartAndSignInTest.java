package com.jalbenia.im.wemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.PaaSTokenUtils;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.wemeeting.auth.activity.LoginByphoneActivity;
import com.jalbenia.im.wemeeting.auth.activity.LoginToSendArticle;
import com.jalbenia.im.wemeeting.auth.activity.RegisterAcitivity;
import com.jalbenia.im.wemeeting.auth.activity.RegisterFinalActivity;
import com.jalbenia.im.wemeeting.auth.activity.ResetPassWordActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.FindPassWordActivity;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.auth.activity.SplashActivity;
import com.jalbenia.im.wemeeting.auth.activity.StartActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

/**
 * A1 to A5 and A11: the start from the launcher, signing in with a password or an SMS code, registering,
 * a forgotten password, and signing in to forward what another app shared. AccountSafetyTest has the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    private StandInServer server;

    @Before
    public void startServer() {
        // A fresh install: the app's singletons (stored user, chat socket) outlive Robolectric's application.
        SharedPreferencesUtil.clearQbUser();
        QBChatService.getInstance().disconnect();
        server = Accounts.startServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void withNobodySignedInTheStartShowsTheGuide() throws Exception {
        // With no stored user, starting from the launcher must end on StartActivity.
        assertEquals(StartActivity.class, Screens.startApp().getClass());

        // Left with back before it moves on, the splash opens nothing.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Back is pressed, then the splash is paused, stopped and destroyed before its delay runs
        // out. After three seconds the test checks it started nothing.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        Screens.pass(3000);
        assertNull(Screens.follow(splash.get()));
    }

    @Test
    public void aPasswordSignInGoesHomeAndTheNextStartRestoresTheSession() throws Exception {
        Accounts.register(server, "13700000001", "Ann");
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("13700000001");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        assertEquals(MainActivity.class, Screens.follow(login).getClass());

        // Disconnecting first means the socket check below can only pass if the new start
        // reconnects from the stored session.
        QBChatService.getInstance().disconnect();
        assertEquals(MainActivity.class, Screens.startApp().getClass());
        assertTrue(QBChatService.getInstance().isSocketReady());

        // A session that answers after the splash's delay (the server held till then) still goes home.
        QBChatService.getInstance().disconnect();
        // Clearing the token makes the splash request a new one, which is the reply the block
        // below holds back.
        PaaSTokenUtils.clearTokenData();
        Activity splash;
        synchronized (ReflectionHelpers.getField(server, "accounts")) {
            splash = Screens.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        Screens.pass(3000);
        // Even though the session arrived late, the splash must still open the home screen.
        assertEquals(MainActivity.class, Screens.follow(splash).getClass());
    }

    /** Registers the phone and signs in through the password screen; returns the home screen. */
    static MainActivity signIn(StandInServer server, String phone) throws Exception {
        // Registers with the fixed name "Ann", so any phone signs in as Ann.
        Accounts.register(server, phone, "Ann");
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        type(login, R.id.edit_phone_number, phone);
        type(login, R.id.edit_user_password, Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        // The cast fails if sign-in does not end on the home screen.
        return (MainActivity) Screens.follow(login);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types the phone, asks for the code and types the code the stand-in sent (or the given one). */
    private void smsCode(Activity screen, String phone, String code) throws Exception {
        type(screen, R.id.edit_phone_number, phone);
        screen.findViewById(R.id.button_identify).performClick();
        Screens.pass(1000);
        type(screen, R.id.edit_identify_code, code != null ? code : server.smsCode(phone));
    }

    @Test
    public void anSmsSignInShowsAWrongCodeThenGoesHome() throws Exception {
        Accounts.register(server, "13700000002", "Bob");
        LoginByphoneActivity screen = Screens.launch(LoginByphoneActivity.class, new Intent());
        // "999999x" is a wrong code. The first login click must show the toast below and stay on
        // this screen.
        smsCode(screen, "13700000002", "999999x");
        screen.findViewById(R.id.button_login).performClick();
        Screens.pass(1000);
        assertEquals("wrong or expired SMS code", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edit_identify_code, server.smsCode("13700000002"));
        screen.findViewById(R.id.button_login).performClick();
        Screens.pass(2000);
        assertEquals(MainActivity.class, Screens.follow(screen).getClass());
        // The full name comes from the account registered as "Bob", stored locally after an SMS
        // sign-in.
        assertEquals("Bob", SharedPreferencesUtil.getQbUser().getFullName());
    }

    @Test
    public void registeringAsksForTheCodeThenNameAndPasswordAndGoesHome() throws Exception {
        RegisterAcitivity screen = Screens.launch(RegisterAcitivity.class, new Intent());
        smsCode(screen, "13700000003", null);
        screen.findViewById(R.id.button_next).performClick();
        Screens.pass(1000);
        Activity last = Screens.follow(screen);
        assertEquals(RegisterFinalActivity.class, last.getClass());
        type(last, R.id.edit_user_name, "Cleo");
        type(last, R.id.edit_user_password, "secret9");
        last.findViewById(R.id.button_register).performClick();
        Screens.pass(2000);
        assertEquals(MainActivity.class, Screens.follow(last).getClass());
        assertEquals("Cleo", SharedPreferencesUtil.getQbUser().getFullName());
        // A separate sign-in with the new password must return the registered phone as the login.
        // This confirms the account was stored with the password typed on the final screen.
        assertEquals("13700000003", TestCallback.<SignInResponseModel>ok(cb -> WMAuth.singIn(user("13700000003", "secret9"), cb))
                .getData().getUserInfo().getLogin());
    }

    @Test
    public void aForgottenPasswordIsResetBySmsAndSignsIn() throws Exception {
        Accounts.register(server, "13700000004", "Dan");
        FindPassWordActivity screen = Screens.launch(FindPassWordActivity.class, new Intent());
        smsCode(screen, "13700000004", null);
        screen.findViewById(R.id.button_next).performClick();
        Screens.pass(1000);
        // A correct code leads to ResetPassWordActivity, where the new password is typed twice.
        Activity reset = Screens.follow(screen);
        assertEquals(ResetPassWordActivity.class, reset.getClass());
        type(reset, R.id.edit_new_pw, "newpass1");
        type(reset, R.id.edit_sure_pw, "newpass1");
        reset.findViewById(R.id.button_finish).performClick();
        Screens.pass(3000);
        assertEquals(MainActivity.class, Screens.follow(reset).getClass());
        // After the reset, a sign-in with the old Accounts.PASSWORD is run through
        // TestCallback.run, and its code must be 1001.
        assertEquals(1001, TestCallback.<SignInResponseModel>run(cb -> WMAuth.singIn(user("13700000004", Accounts.PASSWORD), cb)).code);
    }

    @Test
    public void sharedTextAsksForASignInThenOpensTheForwardScreen() throws Exception {
        Accounts.register(server, "13700000005", "Eve");
        // A plain-text ACTION_SEND intent, as another app's share would send, is started at the
        // splash.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://a.example/x");
        Activity splash = Screens.launch(SplashActivity.class, share);
        Screens.pass(3000);
        Activity login = Screens.follow(splash);
        // With nobody signed in, a share goes to LoginToSendArticle instead of the normal login
        // screen.
        assertEquals(LoginToSendArticle.class, login.getClass());
        type(login, R.id.edit_phone_number, "13700000005");
        type(login, R.id.edit_user_password, Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        Activity forward = Screens.follow(login);
        assertEquals(ForwardMessageActivity.class, forward.getClass());
        // The shared text reaches the forward screen unchanged, as its "shareUrl" extra.
        assertEquals("http://a.example/x", forward.getIntent().getStringExtra("shareUrl"));
    }

    /**
     * Builds only the login and password needed for WMAuth.singIn calls.
     */
    private static QBUser user(String login, String password) {
        QBUser user = new QBUser();
        user.setLogin(login);
        user.setPassword(password);
        return user;
    }
}
