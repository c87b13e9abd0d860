/*
 * Tests the home screen, the conversation list, and notification and push handling, with Ann
 * signed in through the login screen and Bob as a peer on the same server. Setup empties the local
 * stores and the chat service singleton, logs in, and builds the home screen from the intent the
 * login started; only then does Bob sign in. bobSays sends as Bob and waits until Ann's local
 * store shows the text as the chat's last message. rows() renders every list row as a
 * "name|last|unread|at" string with hidden views left empty, and the tests compare against those
 * strings.
 */
package com.jalbenia.im.wemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.Screens;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.auth.activity.SplashActivity;
import com.jalbenia.im.wemeeting.contact.activity.AddFriendActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.dialog.activity.CreateMeetingActivity;
import com.jalbenia.im.wemeeting.dialog.activity.SelectUsersActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.CaptureActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * B1 to B3: the home screen, the conversation list, and notifications and pushes, with messages from a second
 * phone.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAndDialogsTest {

    private StandInServer server;
    private Peer bob;
    /**
     * Ann's user id, used as the member of Bob's chats and in at lists.
     */
    private String me;
    /**
     * Kept so teardown can destroy the home screen that the tests may have paused and stopped.
     */
    private ActivityController<MainActivity> home;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        server = Accounts.startServer(0);
        me = Accounts.register(server, "13700000001", "Ann").getUserInfo().getId();
        // The local store outlives a test (its managers are singletons): start from an empty one.
        Context context = RuntimeEnvironment.getApplication();
        for (QBChatDialog dialog : QbDialogDbManager.getInstance(context).getAllDialogs()) {
            QbDialogDbManager.getInstance(context).deleteDialogById(dialog.getDialogId());
        }
        MessageDbManager.getInstance(context).clearDB();
        // So does the chat service, with the socket and home screens of earlier tests.
        QBChatService.getInstance().clearMessageListeners();
        QBChatService.getInstance().disconnect();
        // The login controller is kept so the login screen can be paused and stopped once the home
        // screen is up.
        ActivityController<LoginActivityDemo> login = Robolectric.buildActivity(LoginActivityDemo.class, new Intent()).setup();
        ((EditText) login.get().findViewById(R.id.edit_phone_number)).setText("13700000001");
        ((EditText) login.get().findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        login.get().findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        home = Robolectric.buildActivity(MainActivity.class, shadowOf(login.get()).getNextStartedActivity()).setup();
        login.pause().stop();
        main = home.get();
        // Bob signs in only after Ann's phone is connected, so every message he sends reaches her
        // live.
        bob = Peer.signIn(server, "13700000002", "Bob");
    }

    @After
    public void stop() {
        home.destroy();
        bob.close();
        QBChatService.getInstance().disconnect();
        server.stop();
    }

    /** Bob's private chat with me (not yet on my phone). */
    private String privateChat() {
        // Bob creates the chat with Ann as the only other member; the list shows it under Bob's
        // name.
        return server.createDialog(bob.id, 3, "", Collections.singletonList(me));
    }

    /** Bob sends; returns once my phone shows it as the chat's last message. */
    private void bobSays(String dialogId, String text, JSONObject extra) throws Exception {
        bob.send(dialogId, text, extra);
        QbDialogDbManager dialogs = QbDialogDbManager.getInstance(main);
        // Polls for up to 10 s; on timeout it falls through without failing and the later
        // assertions catch it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            QBChatDialog dialog = dialogs.getDialogById(dialogId);
            if (dialog != null && text.equals(dialog.getLastMessage())) {
                break;
            }
            Screens.pass(50);
        }
        // A further 500 ms lets the list and the unread badge redraw after the store changed.
        Screens.pass(500);
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // A hidden view counts as "", so a cleared badge gives rows like "Bob|third||".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.list_dialogs);
    }

    /** The rows shown: name | last message | unread | @ mark. */
    private List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.text_dialog_name) + "|" + text(row, R.id.text_dialog_last_message) + "|"
                    + text(row, R.id.text_dialog_unread_count) + "|" + text(row, R.id.text_dialog_at));
        }
        return rows;
    }

    private String unreadTab() {
        // The unread badge sits in the first tab's custom view.
        return text(((TabLayout) main.findViewById(R.id.tab_layout_main)).getTabAt(0).getCustomView(), R.id.tab_unread);
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.publico_include_tv_title)).getText().toString();
    }

    @Test
    public void homeShowsThreeTabsTheUnreadTotalTheSocketStateAndThePlusMenu() throws Exception {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout_main);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(text(tabs.getTabAt(i).getCustomView(), R.id.tab_title));
        }
        assertEquals(Arrays.asList("消息", "通讯录", "我"), titles);
        assertEquals("消息", title());
        // No unread messages yet, so the badge is hidden.
        assertEquals("", unreadTab());

        String chat = privateChat();
        bobSays(chat, "one", null);
        bobSays(chat, "two", null);
        // Two messages from Bob, both unread, give "2".
        assertEquals("2", unreadTab());

        List<Class<?>> opened = new ArrayList<Class<?>>();
        // Menu items are taken by position 0 to 3 here; each item's screen is followed in turn and
        // checked against the expected order.
        for (int item = 0; item < 4; item++) {
            main.findViewById(R.id.publico_include_img_right).performClick();
            ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
            menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(item));
            Screens.pass(300);
            opened.add(Screens.follow(main).getClass());
        }
        assertEquals(Arrays.asList(SelectUsersActivity.class, CreateMeetingActivity.class, CaptureActivity.class,
                AddFriendActivity.class), opened);

        // With the server gone, the title switches to the connecting text after 1500 ms.
        server.stop();
        Screens.pass(1500);
        assertEquals("连接中...", title());
    }

    @Test
    public void theListShowsLastMessagesUnreadAndAtMarksLiveAndPinsDeletesAndOpens() throws Exception {
        String chat = privateChat();
        String team = server.createDialog(bob.id, 2, "Team", Collections.singletonList(me));
        bobSays(chat, "hello", null);
        bobSays(team, "@Ann look", new JSONObject().put("at_list", new JSONArray().put(me)));
        // Team's message is newer, so it is listed first; a group's last message carries the
        // sender's name, and Team has the @ mark because Ann is in its at list.
        assertEquals(Arrays.asList("Team|Bob: @Ann look|1|[有人@我]", "Bob|hello|1|"), rows());
        bobSays(chat, "again", null);
        // A newer message moves Bob's chat back on top with 2 unread.
        assertEquals(Arrays.asList("Bob|again|2|", "Team|Bob: @Ann look|1|[有人@我]"), rows());

        // Pin the team chat: it stays on top though Bob's chat has the newer message.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.goto_first).performClick();
        bobSays(chat, "third", null);
        assertEquals("Team", rows().get(0).split("\\|")[0]);

        // Opening Bob's chat clears its count.
        list().performItemClick(null, 1, 0);
        Activity opened = Screens.follow(main);
        assertEquals(ChatActivity.class, opened.getClass());
        Screens.pass(1000);
        opened.finish();
        // The chat's result is handed back by hand, as Robolectric does not deliver it when the
        // chat finishes.
        shadowOf(main).receiveResult(new Intent(main, ChatActivity.class), Activity.RESULT_CANCELED, null);
        Screens.pass(500);
        // Opening the chat cleared its unread count, so that column is empty.
        assertEquals("Bob|third||", rows().get(1));

        // Delete the team chat.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_chat).performClick();
        Screens.pass(500);
        assertEquals(1, rows().size());
        assertEquals(1, list().getCount());
        // The list, its count and the store's valid dialogs must all drop to one.
        assertEquals(1, QbDialogDbManager.getInstance(main).getValidDialogs().size());
    }

    @Test
    public void aMessageInTheBackgroundNotifiesAndItsTapOpensTheChatAsPushesOpenTheirUrl() throws Exception {
        String chat = privateChat();
        bobSays(chat, "hello", null);
        // Pausing and stopping the home screen puts the app in the background before the second
        // message.
        home.pause().stop();
        bobSays(chat, "are you there", null);

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Polls up to 5 s until the first notification shows the new text.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !"are you there".equals(
                shown.isEmpty() ? null : shadowOf(shown.get(0)).getContentText().toString()); ) {
            Screens.pass(50);
            shown = shadowOf(manager).getAllNotifications();
        }
        // Only one notification: "hello" arrived while the home screen was in front.
        assertEquals(1, shown.size());
        assertEquals("are you there", shadowOf(shown.get(0)).getContentText().toString());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // Tapping the notification goes through the splash screen.
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        Activity splash = Screens.launch(SplashActivity.class, tap);
        // Waits out the splash screen's delay before reading the screens it started.
        Screens.pass(3000);
        // Robolectric records startActivities(home, chat) with the chat first.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        Activity chatScreen = Screens.launch(ChatActivity.class, next);
        assertEquals(chat, ((QBChatDialog) chatScreen.getIntent().getSerializableExtra("dialog")).getDialogId());

        // Pushes: each opens the address its message names.
        Application app = RuntimeEnvironment.getApplication();
        // A Xiaomi click broadcast whose message carries the address in its extras.
        MiPushMessage mi = new MiPushMessage();
        mi.setDescription("Bob: hello");
        mi.getExtra().put("url", "https://push.example/mi");
        app.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_CLICKED").setPackage(app.getPackageName())
                .putExtra("message", mi));
        // A Huawei click broadcast whose "pushMsg" is a JSON array holding the address.
        Bundle huawei = new Bundle();
        huawei.putString("pushMsg", "[{\"url\":\"https://push.example/hw\"}]");
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.CLICK").setPackage(app.getPackageName())
                .putExtras(huawei));
        // The Umeng click handler is private to PushAgent, so reflection fetches it and its custom
        // action is called directly.
        Field handler = PushAgent.class.getDeclaredField("notificationClickHandler");
        handler.setAccessible(true);
        UMessage umeng = new UMessage();
        umeng.custom = "https://push.example/um";
        ((UmengNotificationClickHandler) handler.get(PushAgent.getInstance(app))).dealWithCustomAction(app, umeng);
        Screens.pass(300);
        List<String> urls = new ArrayList<String>();
        // Only ACTION_VIEW starts are kept, one per push.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                urls.add(i.getDataString());
            }
        }
        // Sorted because the three pushes may be handled in any order.
        Collections.sort(urls);
        assertEquals(Arrays.asList("https://push.example/hw", "https://push.example/mi", "https://push.example/um"), urls);
    }
}
