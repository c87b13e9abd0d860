package com.jalbenia.im.wemeeting;

import android.app.Activity;
import android.content.Intent;

import com.jalbenia.im.Screens;
import com.jalbenia.im.wemeeting.auth.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * For a person (README): starts the stand-in backend on the ports the app's settings name (8080, chat 8081),
 * launches the app from its launcher under Robolectric and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StandInServer server = new StandInServer(8080, 0);
        server.start();
        try {
            Activity screen = Screens.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            while (screen != null) {
                System.out.println("Screen: " + Screens.describe(screen));
                Screens.pass(3000);
                screen = Screens.follow(screen);
            }
        } finally {
            server.stop();
        }
    }
}
