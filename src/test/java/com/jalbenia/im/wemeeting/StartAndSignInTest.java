package com.jalbenia.im.wemeeting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Screens;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.auth.activity.SplashActivity;
import com.jalbenia.im.wemeeting.auth.activity.StartActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * A1 and A2: the start from the launcher, and signing in with a password.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    private StandInServer server;

    @Before
    public void startServer() {
        server = new StandInServer(0, 0);
        server.start();
        WMClient.getInstance().setServiceInfo(server.baseUrl(), server.baseUrl(), server.chatUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Activity start() throws Exception {
        Activity splash = Screens.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Screens.pass(3000);
        return Screens.follow(splash);
    }

    @Test
    public void withNobodySignedInTheStartShowsTheGuide() throws Exception {
        assertEquals(StartActivity.class, start().getClass());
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

        assertEquals(MainActivity.class, start().getClass());
    }
}
