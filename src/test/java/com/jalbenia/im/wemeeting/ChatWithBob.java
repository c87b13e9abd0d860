package com.jalbenia.im.wemeeting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.baidu.mapapi.search.geocode.GeoCoder;
import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.utils.Consts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.StandInServer;

/**
 * Ann signed in through LoginActivityDemo (home screen open, the app's permissions granted), Bob on the other phone,
 * and their chat. The app's local store outlives a test (its helpers are singletons) while the stand-in starts
 * afresh, so tests pick their own rows and check the server where ids could meet old ones.
 */
public abstract class ChatWithBob {

    protected StandInServer server;
    protected Peer bob;
    protected String me;
    protected QBChatDialog dialog;
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<ActivityController<ChatActivity>>();

    @Before
    public void signIn() throws Exception {
        server = Accounts.startServer(0);
        me = Accounts.register(server, "13900000001", "Ann").getUserInfo().getId();
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("13900000001");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Consts.PERMISSIONS);
        Screens.follow(login);
        Screens.pass(1000);
        drain();
        bob = Peer.signIn(server, "13900000002", "Bob");
        final QBUser other = new QBUser();
        other.setId(bob.id);
        dialog = TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance()
                .createDialogWithSelectedUsers(Collections.singletonList(other), cb));
    }

    @After
    public void stop() {
        for (ActivityController<ChatActivity> chat : chats) {
            chat.pause().stop().destroy();
        }
        System.clearProperty(GeoCoder.ADDRESS_PROPERTY);
        if (bob != null) {
            bob.close();
        }
        QBChatService.getInstance().disconnect();
        server.stop();
    }

    /** Bob asks Ann to be friends, she accepts and her friend list is loaded. */
    protected void befriendBob() throws Exception {
        bob.post("friend/addFriendRequest", "userId", me, "memo", "Ann", "description", "hi");
        TestCallback.ok(cb -> WeMeetingContactsManager.getInstance().updateFriendStatus(bob.id, "1", "Bob", cb));
        TestCallback.<ArrayList<QBUser>>ok(cb -> WeMeetingContactsManager.getInstance().loadUsers(1, cb));
    }

    /** Opens the chat; the chats opened are closed at the end of the test, as the user leaves them. */
    protected ChatActivity openChat() throws Exception {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("dialog", dialog)).setup();
        chats.add(controller);
        ChatActivity chat = controller.get();
        Screens.pass(1000);
        drain();
        return chat;
    }

    /** Forgets the screens started so far. */
    protected static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Taps the bubble of the chat's message that matches, as the user does. */
    protected static QBChatMessage tapMessage(ChatActivity chat, Predicate<QBChatMessage> match) {
        ListAdapter adapter = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof QBChatMessage && match.test((QBChatMessage) item)) {
                adapter.getView(i, null, new FrameLayout(chat)).findViewById(R.id.layout_message_content_container)
                        .performClick();
                return (QBChatMessage) item;
            }
        }
        throw new AssertionError("no such message in the chat");
    }

    /** Hands the finished child's result back to the screen that started it. */
    protected static void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** The message data of an item Bob received, or an empty object. */
    protected static JSONObject data(JSONObject item) {
        return item.optJSONObject("msgData") != null ? item.optJSONObject("msgData") : new JSONObject();
    }

    /** The extra of an item Bob received, or an empty object. */
    protected static JSONObject extra(JSONObject item) {
        return data(item).optJSONObject("extra") != null ? data(item).optJSONObject("extra") : new JSONObject();
    }

    protected static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
