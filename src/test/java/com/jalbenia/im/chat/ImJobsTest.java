package com.jalbenia.im.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

/**
 * What no screen test reaches of the IM jobs between the signed-in app user and a second user (Peer), through the
 * app's own classes: phone contacts removed from the server, as the contacts sync does for those gone from the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ImJobsTest {

    private StandInServer server;
    private Peer bob;
    private String me;

    @Before
    public void signIn() throws Exception {
        server = Accounts.startServer(0);
        // Ann's id is kept because the save and delete calls take it as their second argument.
        me = Accounts.register(server, "13800000001", "Ann").getUserInfo().getId();
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("13800000001");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        // Three seconds of looper time let the login requests finish before the next screen is
        // opened.
        Screens.pass(3000);
        Screens.follow(login);
        bob = Peer.signIn(server, "13800000002", "Bob");
    }

    @After
    public void stop() {
        if (bob != null) {
            bob.close();
        }
        // The chat service is reached as a singleton, so it is disconnected here rather than left
        // connected for the next test.
        QBChatService.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void phoneContactsAreSavedAndRemoved() throws Exception {
        QBContact contact = new QBContact();
        contact.setPhone(bob.phone);
        contact.setFullName("Bob B");
        // TestCallback.ok waits for each call and fails the test on an error, so the steps run
        // strictly one after another.
        TestCallback.ok(cb -> WeMeetingContactsManager.getInstance().saveContacts(Arrays.asList(contact), me, cb));
        // One saved contact, matched by Bob's phone, gives a list of one user; once it is deleted
        // the same query gives none.
        assertEquals(1, TestCallback.<ArrayList<QBUser>>ok(cb -> WeMeetingContactsManager.getInstance().getContacts(null, cb)).size());
        TestCallback.ok(cb -> WeMeetingContactsManager.getInstance().deleteContacts(Arrays.asList(contact), me, cb));
        assertEquals(0, TestCallback.<ArrayList<QBUser>>ok(cb -> WeMeetingContactsManager.getInstance().getContacts(null, cb)).size());
    }
}
