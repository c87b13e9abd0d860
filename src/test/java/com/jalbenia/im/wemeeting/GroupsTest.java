/*
 * Drives the group features end to end under Robolectric, with Ann signed in through the real
 * login screen and Bob and Cid signed in as peers holding their own server sessions. Setup makes
 * both peers Ann's friends and creates one group named "Team" plus "Team 2" to "Team 4", each
 * shared by Ann and Bob. It then empties the shared local stores and opens the home screen that
 * every test starts from. Tests tap through child screens with helpers that find rows by their
 * shown text and hand child results back to parents. Outcomes are checked on screen, in the local
 * database, and in the server's answers to the peers; Screens.pass advances the app's pending work
 * between steps.
 */
package com.jalbenia.im.wemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.Screens;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.contact.activity.MyGroupActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.dialog.activity.DialogInfoActivity;
import com.jalbenia.im.wemeeting.dialog.activity.SelectedUsersActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui_demo.model.MessageSearchResult;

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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.StandInServer;

/**
 * D1-D3, D5, D6: group chats and meetings, chat details, searching messages, my groups and the
 * global search, driven through their screens by Ann (signed in) with her friends Bob and Cid
 * (peers on other phones).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Server the app, the peers and Ann's second session all talk to; stopped after each test.
     */
    private StandInServer server;
    /**
     * Ann's user id only; her app session comes from the login screen in signIn.
     */
    private String ann;
    private Peer bob;
    private Peer cid;
    /**
     * Kept so teardown can drive the home screen through pause, stop and destroy.
     */
    private ActivityController<MainActivity> home;
    private Activity main;
    /**
     * Id of the group named exactly "Team", which most tests work on.
     */
    private String team;
    /**
     * Filled as "Team 2", "Team 3", "Team 4" and then "Team", so teams.get(1) is the id of "Team
     * 3".
     */
    private final List<String> teams = new ArrayList<String>();

    @Before
    public void signIn() throws Exception {
        server = Accounts.startServer(0);
        ann = Accounts.register(server, "13900000001", "Ann").getUserInfo().getId();
        bob = Peer.signIn(server, "13900000002", "Bob");
        cid = Peer.signIn(server, "13900000003", "Cid");
        // Both peers ask Ann for friendship, so they show up in the user pickers the tests tap.
        bob.post("friend/addFriendRequest", "userId", ann);
        cid.post("friend/addFriendRequest", "userId", ann);
        // A second session of Ann accepts the two requests through the API, leaving the UI login
        // untouched; it is closed before the app signs in.
        Peer annElsewhere = Peer.signIn(server, "13900000001", "Ann");
        annElsewhere.post("friend/updateFriendRequest", "userId", bob.id, "status", "1");
        annElsewhere.post("friend/updateFriendRequest", "userId", cid.id, "status", "1");
        annElsewhere.close();
        // Ann owns the group and Bob is its only other member, so the details screen starts from
        // two members.
        team = server.createDialog(ann, 2, "Team", Arrays.asList(bob.id));
        // i runs 2 to 4, adding three more groups before "Team" itself is appended.
        for (int i = 2; i <= 4; i++) {
            teams.add(server.createDialog(ann, 2, "Team " + i, Arrays.asList(bob.id)));
        }
        teams.add(team);
        // The local store outlives a test (its managers are singletons): start from an empty one.
        QbDialogDbManager dialogs = QbDialogDbManager.getInstance(RuntimeEnvironment.getApplication());
        for (QBChatDialog dialog : dialogs.getAllDialogs()) {
            dialogs.deleteDialogById(dialog.getDialogId());
        }
        // Messages and cached users are cleared as well, so counts asserted later hold only what
        // this test sends.
        MessageDbManager.getInstance(RuntimeEnvironment.getApplication()).clearDB();
        QbUsersDbManager.getInstance(RuntimeEnvironment.getApplication()).clearDB();
        // Credentials go into the real login form, so the app builds its own session and chat
        // socket.
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("13900000001");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        // Lets the login request and the socket connection finish before the home screen is built.
        Screens.pass(3000);
        // The home screen is built from the intent the login screen started, and setup runs it up
        // to resumed.
        home = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        main = home.get();
        // Gives the home screen time to load its dialogs from the server into the local store.
        Screens.pass(2000);
    }

    @After
    public void stop() {
        // A home screen left open would go on handling this user's notices in the next test.
        home.pause().stop().destroy();
        bob.close();
        cid.close();
        // The chat service is a singleton, so its socket is dropped here and the next test's login
        // opens a fresh one.
        QBChatService.getInstance().disconnect();
        server.stop();
    }

    /** Taps the row of the list whose item (user, dialog, message or search result) shows the name. */
    private static void tapRow(Activity screen, int listId, String name) {
        // Matching is exact and case-sensitive on the shown text, so "Team" never picks "Team 3";
        // only the first match is tapped.
        AdapterView<?> list = screen.findViewById(listId);
        Adapter adapter = list.getAdapter();
        assertTrue("no list on " + Screens.describe(screen), adapter != null);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Item types other than the four listed give null and never match.
            String shown = item instanceof QBUser ? ((QBUser) item).getFullName()
                    : item instanceof QBChatDialog ? ((QBChatDialog) item).getName()
                    : item instanceof QBChatMessage ? ((QBChatMessage) item).getBody()
                    : item instanceof MessageSearchResult ? ((MessageSearchResult) item).getDialogName() : null;
            if (name.equals(shown)) {
                // A fresh row view is built for the item because the list is never laid out in the
                // test.
                View row = adapter.getView(i, null, list);
                View check = row.findViewById(R.id.v_convertView);
                // The row's own click listener is tried first, then its v_convertView child, then
                // the list's item click, so the helper works however the adapter wires its clicks.
                if (!row.performClick() && !(check != null && check.performClick())) {
                    list.performItemClick(row, i, adapter.getItemId(i));
                }
                return;
            }
        }
        // Fails with a description of the screen when no row shows the name.
        throw new AssertionError("no row " + name + " on " + Screens.describe(screen));
    }

    /** Hands the result the child screen finished with to the screen that opened it. */
    private static void returnTo(Activity parent, Activity child) {
        // Robolectric finds the request code from the child's intent, so the child must have been
        // started by this parent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** Opens the screen the given one started and lets its session start (a second after onCreate). */
    private static Activity open(Activity from) throws Exception {
        Activity next = Screens.follow(from);
        // The new screen's session work runs on a delay after creation, and these 1500 ms let it
        // finish.
        Screens.pass(1500);
        return next;
    }

    /** Forgets the screens started so far (by the screen or the app, e.g. a permission request). */
    private static void forgetStarted(Activity from) {
        // Each call removes one recorded start, so the empty loops drain both queues until they
        // are empty.
        while (shadowOf(from).getNextStartedActivity() != null) {
            continue;
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** Picks the item of the messages page's title menu. */
    private Activity messageMenu(int item) throws Exception {
        // Older starts are dropped first so that open(main) follows the screen the menu item
        // starts.
        forgetStarted(main);
        main.findViewById(R.id.publico_include_img_right).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is looked up by menu id, not position, and its listener is invoked directly, as
        // the popup is never shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return open(main);
    }

    /** The dialog as the peer sees it on the stand-in, or null when the peer is not a member. */
    private static JSONObject dialogOf(Peer peer, String dialogId) throws Exception {
        // The server is asked for this one id in the peer's name; an empty "dialogs" array is read
        // as the peer not being a member.
        JSONArray dialogs = ((JSONObject) peer.get("chat/dialog/findDialogsByIds", "ids", dialogId)).getJSONArray("dialogs");
        return dialogs.length() == 0 ? null : dialogs.getJSONObject(0);
    }

    /** The bodies of the dialog's messages in the local store. */
    private static List<String> bodies(String dialogId) {
        List<String> bodies = new ArrayList<String>();
        for (QBChatMessage message : MessageDbManager.getInstance(RuntimeEnvironment.getApplication())
                .getAllMessagesByDialog(dialogId)) {
            bodies.add(message.getBody());
        }
        return bodies;
    }

    /** The screen the given one started last (without opening it). */
    private static Intent started(Activity from) {
        Intent last = null;
        // The queue is drained, so a later call only sees screens started after this one; the
        // result is null when nothing was started.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /** Waits until the peer got the group notice of the operation (pushUser, pullUser, updateDialogName, ...). */
    private static JSONObject notice(Peer peer, final String operation) throws Exception {
        // Items without msgData are skipped rather than throwing; the wait gives up after 10000
        // ms.
        return peer.awaitItem(i -> i.optJSONObject("msgData") != null
                && operation.equals(i.optJSONObject("msgData").optString("operation")), 10000);
    }

    @Test
    public void d1AGroupChatAndAMeetingStartFromPickedFriends() throws Exception {
        // Menu item id 1 leads to the friend picker for a new group chat.
        Activity pick = messageMenu(1);
        tapRow(pick, R.id.list_select_users, "Bob");
        tapRow(pick, R.id.list_select_users, "Cid");
        pick.findViewById(R.id.text_confirm).performClick();
        // Main receives the picker's result and creates the group; the pass that follows covers
        // the server round trip.
        returnTo(main, pick);
        Screens.pass(2000);
        Activity chat = Screens.follow(main);
        QBChatDialog group = (QBChatDialog) chat.getIntent().getSerializableExtra("dialog");
        // Three occupants: Ann plus the two picked friends.
        assertEquals(3, group.getOccupants().size());
        assertTrue(group.getOccupants().containsAll(Arrays.asList(ann, bob.id, cid.id)));
        assertTrue(QbDialogDbManager.getInstance(RuntimeEnvironment.getApplication())
                .getDialogById(group.getDialogId()) != null);
        // Checked from Bob's side, so the server, not only Ann's phone, holds Cid in the group.
        assertTrue(dialogOf(bob, group.getDialogId()).toString().contains(cid.id));

        // Menu item id 2 leads to the meeting screen with its grid of opponents.
        Activity meeting = messageMenu(2);
        android.widget.GridView grid = meeting.findViewById(R.id.grid_opponents);
        // The grid item at position 1 opens the opponent picker.
        grid.getAdapter().getView(1, null, grid).performClick();
        Activity opponents = open(meeting);
        tapRow(opponents, R.id.list_select_users, "Bob");
        tapRow(opponents, R.id.list_select_users, "Cid");
        // The right-hand title button opens the review of the chosen users before the pick is
        // confirmed.
        opponents.findViewById(R.id.publico_include_tv_right).performClick();
        Activity review = Screens.follow(opponents);
        assertEquals(SelectedUsersActivity.class, review.getClass());
        assertTrue(Screens.describe(review), Screens.texts(review).containsAll(Arrays.asList("Bob", "Cid")));
        review.findViewById(R.id.publico_include_tv_right).performClick();
        opponents.findViewById(R.id.text_confirm).performClick();
        returnTo(meeting, opponents);
        // Adding Bob and Cid grows the grid from 3 items to 5.
        assertEquals(3 + 2, grid.getAdapter().getCount());
        meeting.findViewById(R.id.text_confirm).performClick();
        Screens.pass(2000);
        QBChatDialog meetingDialog = null;
        // Every recorded start is read; the meeting dialog comes from the last one carrying
        // "new_call_dialog".
        for (Intent i; (i = shadowOf(meeting).getNextStartedActivity()) != null; ) {
            meetingDialog = i.hasExtra("new_call_dialog") ? (QBChatDialog) i.getSerializableExtra("new_call_dialog") : meetingDialog;
        }
        assertEquals(3, meetingDialog.getOccupants().size());
    }

    @Test
    public void d2TheChatDetailsChangeTheGroupForEveryone() throws Exception {
        QbDialogDbManager dialogs = QbDialogDbManager.getInstance(RuntimeEnvironment.getApplication());
        DialogInfoActivity.start(main, dialogs.getDialogById(team));
        Activity info = open(main);
        // The group's name and its member count label must both be on the details screen.
        assertTrue(Screens.describe(info), Screens.texts(info).containsAll(Arrays.asList("Team", "2人")));

        info.findViewById(R.id.layout_add_member).performClick();
        Activity add = open(info);
        tapRow(add, R.id.list_select_users, "Cid");
        add.findViewById(R.id.text_confirm).performClick();
        returnTo(info, add);
        // Bob's pushUser notice shows that the server applied the addition.
        notice(bob, "pushUser");
        assertTrue(dialogOf(cid, team) != null);
        // the server tells Bob before it answers Ann's request, so her screen may still be waiting for its reply
        for (int i = 0; i < 50 && !Screens.texts(info).contains("3人"); i++) {
            Thread.sleep(100);
            Screens.pass(100);
        }
        assertTrue(Screens.describe(info), Screens.texts(info).contains("3人"));

        // Cid is removed through the same picker flow as the addition, and pullUser confirms it.
        info.findViewById(R.id.layout_delete).performClick();
        Activity remove = open(info);
        tapRow(remove, R.id.list_select_users, "Cid");
        remove.findViewById(R.id.text_confirm).performClick();
        returnTo(info, remove);
        notice(bob, "pullUser");
        // Null means the server no longer counts Cid as a member.
        assertEquals(null, dialogOf(cid, team));

        info.findViewById(R.id.layout_group_name).performClick();
        Activity rename = open(info);
        ((EditText) rename.findViewById(R.id.edit_name)).setText("Lunch");
        rename.findViewById(R.id.publico_include_tv_right).performClick();
        // Lets the rename request reach the server before the result is handed back.
        Screens.pass(1000);
        returnTo(info, rename);
        // The notice's "data" field carries the new group name.
        assertEquals("Lunch", notice(bob, "updateDialogName").getJSONObject("msgData").getString("data"));
        assertEquals("Lunch", dialogOf(bob, team).getString("name"));

        info.findViewById(R.id.layout_group_my_name).performClick();
        Activity nick = open(info);
        ((EditText) nick.findViewById(R.id.edit_name)).setText("Annie");
        nick.findViewById(R.id.publico_include_tv_right).performClick();
        Screens.pass(1000);
        returnTo(info, nick);
        assertEquals("Annie", notice(bob, "updateNickName").getJSONObject("msgData").getString("data"));
        // Ann's nickname in the group is shown back on the details screen.
        assertTrue(Screens.texts(info).contains("Annie"));

        // The two switches are covered in turn; each must show the success toast and stay checked.
        for (int id : new int[]{R.id.switch_dialog_top, R.id.switch_dialog_no_remind}) {
            ((CheckBox) info.findViewById(id)).performClick();
            Screens.pass(1000);
            assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
            assertTrue(((CheckBox) info.findViewById(id)).isChecked());
        }

        bob.send(team, "history", null);
        Screens.pass(1000);
        // The local copy of the message is deleted, so only the sync can bring "history" back.
        MessageDbManager.getInstance(info).deleteMessagesByDialogId(team);
        info.findViewById(R.id.layout_sync_messages).performClick();
        // The dialog that the sync row opens offers choices, and tv_all is picked.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_all).performClick();
        Screens.pass(1500);
        // The details screen sets this result code once the sync is done.
        assertEquals(756, shadowOf(info).getResultCode());
        assertTrue(bodies(team).toString(), bodies(team).contains("history"));

        // Deleting the group finishes the details screen with its own result code.
        info.findViewById(R.id.text_delete_group).performClick();
        Screens.pass(1500);
        notice(bob, "pullUser");
        assertTrue(info.isFinishing());
        assertEquals(753, shadowOf(info).getResultCode());
        // Bob remains a member, so his view of the group is still returned, now without Ann.
        assertTrue(!dialogOf(bob, team).getString("occupants_ids").contains(ann));
        // The group is also gone from Ann's local store.
        assertEquals(null, dialogs.getDialogById(team));
    }

    @Test
    public void d3AChatsMessagesAreFoundByWordByDateAndByMember() throws Exception {
        bob.send(team, "lunch at noon", null);
        bob.send(team, "see you", null);
        Screens.pass(1500);
        DialogInfoActivity.start(main, QbDialogDbManager.getInstance(main).getDialogById(team));
        Activity info = open(main);
        info.findViewById(R.id.layout_view_search).performClick();
        Activity search = open(info);
        ((EditText) search.findViewById(R.id.edit_search)).setText("LUNCH");
        Screens.pass(1000);
        assertEquals(1, ((ListView) search.findViewById(R.id.list_message_result)).getAdapter().getCount());
        tapRow(search, R.id.list_message_result, "lunch at noon");
        // Tapping a result starts a screen carrying the matched message.
        assertEquals("lunch at noon", ((QBChatMessage) started(search).getSerializableExtra("message")).getBody());

        search.findViewById(R.id.layout_search_by_date).performClick();
        Activity byDate = open(search);
        ListView calendar = byDate.findViewById(R.id.calendar_view);
        // The last item of the calendar adapter is the month the test looks in.
        ViewGroup month = (ViewGroup) calendar.getAdapter().getView(calendar.getAdapter().getCount() - 1, null, calendar);
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // Rows from child 2 on hold day numbers; every cell showing today's number is clicked, and
        // started() keeps the last start.
        for (int week = 2; week < month.getChildCount(); week++) {
            ViewGroup row = (ViewGroup) month.getChildAt(week);
            for (int day = 0; day < row.getChildCount(); day++) {
                if (today.equals(((TextView) row.getChildAt(day)).getText().toString())) {
                    row.getChildAt(day).performClick();
                }
            }
        }
        assertTrue(started(byDate).getLongExtra("date_time", 0) > 0);

        search.findViewById(R.id.layout_search_by_user).performClick();
        Activity byMember = open(search);
        // Picking Bob opens the list of his messages in the chat, which holds both that he sent.
        tapRow(byMember, R.id.list_select_users, "Bob");
        Activity records = open(byMember);
        assertEquals(2, ((ListView) records.findViewById(R.id.list_message)).getAdapter().getCount());
        tapRow(records, R.id.list_message, "see you");
        // A record opens its chat at the record's time, carried as "date_time".
        assertTrue(started(records).getLongExtra("date_time", 0) > 0);
    }

    @Test
    public void d5MyGroupsListOpenAndPickAGroup() throws Exception {
        Screens.pass(1000);
        main.findViewById(R.id.v_group).performClick();
        Activity groups = open(main);
        // The label counts the groups on Ann's list.
        assertTrue(Screens.describe(groups), Screens.texts(groups).contains("共4个群组"));
        ((EditText) groups.findViewById(R.id.edit_search_group)).setText("team 3");
        Screens.pass(1000);
        assertEquals(1, ((ListView) groups.findViewById(R.id.my_group_list)).getAdapter().getCount());
        tapRow(groups, R.id.my_group_list, "Team 3");
        // teams.get(1) is "Team 3", so the tap opened that group's chat.
        assertEquals(teams.get(1), ((QBChatDialog) started(groups).getSerializableExtra("dialog")).getDialogId());

        Thread.sleep(1100); // a second tap within a second is taken for a double tap
        // With "isForward" set, a tap returns the group as a result instead of opening its chat.
        Activity picker = Screens.launch(MyGroupActivity.class, new Intent().putExtra("isForward", true));
        tapRow(picker, R.id.my_group_list, "Team");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // tapRow matches "Team" exactly, so the returned group is the first one created.
        assertEquals(team, ((QBChatDialog) shadowOf(picker).getResultIntent().getSerializableExtra("selectDialog")).getDialogId());
    }

    @Test
    public void d6GlobalSearchFindsContactsGroupsAndMessages() throws Exception {
        // One message per group, four in all, each matching "team".
        for (String group : teams) {
            bob.send(group, "the team plan", null);
        }
        Screens.pass(2000);
        main.findViewById(R.id.view_search).performClick();
        Activity search = open(main);
        EditText edit = search.findViewById(R.id.edit_search);
        edit.setText("Cid");
        Screens.pass(1000);
        tapRow(search, R.id.list_user, "Cid");
        // Tapping a contact opens that user's screen, identified by "userId".
        assertEquals(cid.id, started(search).getStringExtra("userId"));

        edit.setText("team");
        Screens.pass(1000);
        ListView groups = search.findViewById(R.id.list_dialog);
        // Four groups match, but only three are listed, followed by a "more" row at position 3.
        assertEquals(3 + 1, groups.getAdapter().getCount()); // the first three and "more"
        tapRow(search, R.id.list_dialog, "Team");
        assertEquals(team, ((QBChatDialog) started(search).getSerializableExtra("dialog")).getDialogId());
        // The "more" row is clicked by position, as tapRow finds rows only by item text.
        groups.getAdapter().getView(3, null, groups).performClick();
        Activity moreGroups = open(search);
        assertEquals(4, ((ListView) moreGroups.findViewById(R.id.list_dialog)).getAdapter().getCount());

        ListView messages = search.findViewById(R.id.list_message);
        // Messages are capped the same way: three of the four, then "more".
        assertEquals(3 + 1, messages.getAdapter().getCount());
        messages.getAdapter().getView(3, null, messages).performClick();
        Activity moreMessages = open(search);
        assertEquals(4, ((ListView) moreMessages.findViewById(R.id.list_message)).getAdapter().getCount());
        // A sender known only by id (no name, no picture) still lists.
        QBUser sender = QbUsersDbManager.getInstance(main).getUserById(bob.id);
        sender.setFullName(null);
        sender.setAvatar(null);
        QbUsersDbManager.getInstance(main).updateUser(sender);
        // The first message result is tapped by its group name, opening the matches within that
        // group.
        tapRow(search, R.id.list_message, ((MessageSearchResult) messages.getAdapter().getItem(0)).getDialogName());
        Activity inDialog = open(search);
        // That screen lists its messages under the list_select_users id.
        tapRow(inDialog, R.id.list_select_users, "the team plan");
        assertEquals("the team plan", ((QBChatMessage) started(inDialog).getSerializableExtra("message")).getBody());
    }

    /** The open chat follows the members another member adds and removes (ChatMessageTask). */
    @Test
    public void membersChangedByAnotherMemberReachTheOpenChat() throws Exception {
        // The chat is opened with request code 165 for the group "Team".
        ChatActivity.startForResult(main, 165, QbDialogDbManager.getInstance(main).getDialogById(team));
        Activity chat = open(main);
        // The chat's private qbDialog field is read to see the members the open screen holds.
        Field shown = ChatActivity.class.getDeclaredField("qbDialog");
        shown.setAccessible(true);
        // Bob changes the members through the API, so Ann's phone only learns of it from the
        // server's notice.
        bob.call("PUT", "chat/dialog/updateDialog", "dialogId", team, "push_all[occupants_ids][]", cid.id);
        // Polls up to 50 times, 100 ms of app work each, until Cid appears.
        for (int i = 0; i < 50 && !((QBChatDialog) shown.get(chat)).getOccupants().contains(cid.id); i++) {
            Screens.pass(100);
        }
        assertTrue(((QBChatDialog) shown.get(chat)).getOccupants().contains(cid.id));
        bob.call("PUT", "chat/dialog/updateDialog", "dialogId", team, "pull_all[occupants_ids][]", cid.id);
        for (int i = 0; i < 50 && ((QBChatDialog) shown.get(chat)).getOccupants().contains(cid.id); i++) {
            Screens.pass(100);
        }
        // Back to two members, Ann and Bob, once Cid is pulled.
        assertEquals(2, ((QBChatDialog) shown.get(chat)).getOccupants().size());
        // The local store must follow the change too, not only the open screen.
        assertTrue(!QbDialogDbManager.getInstance(main).getDialogById(team).getOccupants().contains(cid.id));
    }
}
