/*
 * Robolectric tests that drive the chat, forward, contact and group pickers and favourites screens
 * by clicks, then check what the peer sockets and the server recorded. The helpers `say`,
 * `bobCount` and `count` send texts and wait on what `bob` received. `row`, `menu` and `select`
 * find rendered chat rows and open the long-press popup or edit mode. `forwardToBob` picks the
 * chat and confirms. `favourites`, `collect`, `shown` and `openDetail` query the server and drive
 * the favourites list. Each test types its messages first, because rows can be found only once
 * they are rendered, and uses `bob`, `server`, `dialog` and `me` from `ChatWithBob`.
 */
package com.jalbenia.im.wemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.Peer;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.GetUserFavoritesResponseModel;
import com.jalbenia.im.server.user.model.WMUserFavorites;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.auth.activity.SplashActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageCreateDialogActivity;
import com.jalbenia.im.wemeeting.ui.activity.MergeMessageDetailActivity;
import com.jalbenia.im.wemeeting.user.activity.CollectionDetailActivity;
import com.jalbenia.im.wemeeting.user.activity.CollectionSearchActivity;
import com.jalbenia.im.wemeeting.user.activity.MyCollectionsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * C11, C12, F3: forwarding one message or several (merged, one by one), merged records, favourites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ForwardAndFavouritesTest extends ChatWithBob {

    /** The phone starts with no favourites stored nor loaded (the local store outlives a test, the stand-in's do not). */
    @Before
    public void noFavouritesStored() {
        // Without this, rows saved locally by an earlier test would appear in the lists and break
        // the exact counts and id lists asserted below.
        CollectionsDbManager.getInstance(RuntimeEnvironment.getApplication()).clearDB();
        // Also removes the preference flag kept by SharedPreferencesUtil, so no loading state
        // carries from one test into the next.
        SharedPreferencesUtil.deleteNeedLoading();
    }

    /** Types and sends a text in the chat; Bob gets it. */
    private void say(ChatActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.edit_chat_message)).setText(text);
        chat.findViewById(R.id.text_send).performClick();
        // Waits for exactly one copy, so say must only be given a text not sent before in the
        // test, or the count check fails.
        bobCount(text, 1);
        // Gives the chat list time to render the sent row before row() searches for it.
        Screens.pass(500);
    }

    /** Waits until Bob has received the text that many times. */
    private void bobCount(final String text, int times) throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 seconds, and stops as soon as the count
        // reaches the target.
        for (int i = 0; i < 200 && count(text) < times; i++) {
            Screens.pass(50);
        }
        // Checks equality, not at least, so extra copies fail as well; the text doubles as the
        // assertion message.
        assertEquals(text, times, count(text));
    }

    private int count(String text) {
        int n = 0;
        for (JSONObject item : bob.received()) {
            JSONObject data = item.optJSONObject("msgData");
            // Only items with a msgData object whose message equals the text exactly are counted;
            // other items add nothing.
            n += data != null && text.equals(data.optString("message")) ? 1 : 0;
        }
        return n;
    }

    /** The shown row of the chat's text (long presses need a row in the window). */
    private static View row(ChatActivity chat, String body) throws Exception {
        StickyListHeadersListView messages = (StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages);
        // Scrolls to the top so the earliest texts are attached to the window, since only attached
        // children are searched below.
        messages.setSelection(0);
        Screens.pass(200);
        ViewGroup list = messages.getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row may carry its text in either of these two views, so both are tried.
            for (int id : new int[]{R.id.text_image_message, R.id.text_image_message2}) {
                TextView text = (TextView) list.getChildAt(i).findViewById(id);
                // A hidden view with the same text is skipped, so only the displayed one is
                // returned.
                if (text != null && text.getVisibility() == View.VISIBLE && body.equals(text.getText().toString())) {
                    // Returns the text view itself, not the row; select climbs to the container
                    // when it needs the whole row.
                    return text;
                }
            }
        }
        throw new AssertionError("no message " + body + " shown");
    }

    /** Long-presses the text and taps the action of the menu that pops up. */
    private static void menu(ChatActivity chat, String body, int action) throws Exception {
        row(chat, body).performLongClick();
        // The popup opened by the long press holds the action ids passed in, such as transmit,
        // collect or more.
        popup().findViewById(action).performClick();
        Screens.pass(300);
    }

    /** Picks Ann and Bob's chat on the forward screen and sends, with the note. */
    private void forwardToBob(ForwardMessageActivity forward, String note) throws Exception {
        ListView dialogs = (ListView) forward.findViewById(R.id.lv_dialogs);
        // Starts after the header rows, so only dialog items are cast; position 0 is the header
        // that tests use for the choose-friends and choose-group entries.
        for (int i = dialogs.getHeaderViewsCount(); i < dialogs.getAdapter().getCount(); i++) {
            if (dialog.getDialogId().equals(((QBChatDialog) dialogs.getAdapter().getItem(i)).getDialogId())) {
                // Clicks a freshly built view for the row, which works because the adapter puts
                // its click handling on the view it returns.
                dialogs.getAdapter().getView(i, null, dialogs).performClick();
            }
        }
        Screens.pass(500);
        // The click opens a confirm dialog, the latest one shown, where the note is typed and the
        // send is tapped.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.ed_message_leave)).setText(note);
        confirm.findViewById(R.id.tv_send).performClick();
        Screens.pass(500);
    }

    /** Selects the texts in the chat's edit mode (opened by the first one's "more") and taps the action bar button. */
    private static void select(ChatActivity chat, int button, String... bodies) throws Exception {
        // Opening more on the first text enters edit mode; the loop then checks every text, the
        // first one included.
        menu(chat, bodies[0], R.id.tv_more);
        for (int i = 0; i < bodies.length; i++) {
            View row = row(chat, bodies[i]);
            // Climbs from the text view to its container, because in edit mode selection reacts to
            // clicks on the container.
            while (row.getId() != R.id.layout_chat_message_container) {
                row = (View) row.getParent();
            }
            row.performClick();
            Screens.pass(300);
        }
        chat.findViewById(button).performClick();
    }

    private List<WMUserFavorites> favourites() throws InterruptedException {
        // Reads page 1 with up to 100 items, which covers the 51 favourites created below, so
        // sizes reflect every favourite.
        return TestCallback.<GetUserFavoritesResponseModel>ok(cb -> WMUser.getUserFavorites(1, 100, cb)).getData();
    }

    /** The ids of my favourites on the stand-in, in its order. */
    private List<String> favouriteIds() throws InterruptedException {
        // Keeps the server's order, which shown() then follows.
        List<String> ids = new ArrayList<String>();
        for (WMUserFavorites favourite : favourites()) {
            ids.add(favourite.getId());
        }
        return ids;
    }

    /**
     * C11: one message with a note (to Bob before he is a friend, so not stored locally), two merged and two one by
     * one; the merged record opens in its detail.
     */
    @Test
    public void messagesAreForwardedSingleMergedAndOneByOne() throws Exception {
        ChatActivity chat = openChat();
        say(chat, "hello");
        say(chat, "world");

        // A single forward of hello with the note fyi. Bob then has hello twice, the original plus
        // the forward, and fyi once.
        menu(chat, "hello", R.id.tv_transmit);
        forwardToBob((ForwardMessageActivity) Screens.follow(chat), "fyi");
        bobCount("hello", 2);
        bobCount("fyi", 1);

        // From here on Bob is a friend, so the contact picker below lists him.
        befriendBob();
        menu(chat, "world", R.id.tv_transmit);
        ForwardMessageActivity forward = (ForwardMessageActivity) Screens.follow(chat);
        ListView dialogs = (ListView) forward.findViewById(R.id.lv_dialogs);
        // The header row's choose-friends entry opens the contact picker.
        dialogs.getAdapter().getView(0, null, dialogs).findViewById(R.id.v_choose_friends).performClick();
        ForwardMessageCreateDialogActivity contacts = (ForwardMessageCreateDialogActivity) Screens.follow(forward);
        // Waits for the contact list to load before it is read.
        Screens.pass(1000);
        ListView users = (ListView) contacts.findViewById(R.id.lv_users);
        for (int i = users.getHeaderViewsCount(); i < users.getAdapter().getCount(); i++) {
            // Bob is matched by id; the item is a QBUser.
            if (bob.id.equals(((QBUser) users.getAdapter().getItem(i)).getId())) {
                users.getAdapter().getView(i, null, users).performClick();
            }
        }
        // The right-hand title button confirms the picked contacts and opens the send dialog.
        contacts.findViewById(R.id.publico_include_tv_right).performClick();
        Screens.pass(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        // World twice: the original and this forward through the contact picker.
        bobCount("world", 2);

        // A new chat screen starts outside edit mode, so select can open it again.
        chat = openChat();
        select(chat, R.id.v_forward, "hello", "world");
        // Forward together sends both texts as one merged item.
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_together).performClick();
        forwardToBob((ForwardMessageActivity) Screens.follow(chat), "");
        // Waits up to 10 seconds for an item whose extra contains world; hello must be in the same
        // item, which proves the merge.
        JSONObject merged = bob.awaitItem(i -> i.optJSONObject("msgData") != null
                && i.optJSONObject("msgData").optJSONObject("extra") != null
                && i.optJSONObject("msgData").optJSONObject("extra").toString().contains("world"), 10000);
        assertTrue(merged.toString(), merged.toString().contains("hello"));

        chat = openChat();
        select(chat, R.id.v_forward, "hello", "world");
        // One by one sends each text on its own. That gives hello 3 copies (original, single
        // forward, this) and world 3 (original, contact forward, this).
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_oneByOne).performClick();
        forwardToBob((ForwardMessageActivity) Screens.follow(chat), "");
        bobCount("hello", 3);
        bobCount("world", 3);

        ChatActivity again = openChat();
        // The merged record forwarded into this chat has type 8, the same type the merge filter
        // later checks for.
        tapMessage(again, m -> m.getType() == 8);
        Activity record = Screens.follow(again);
        Screens.pass(500);
        assertEquals(MergeMessageDetailActivity.class, record.getClass());
        // The detail screen must list both merged texts.
        assertTrue(Screens.describe(record), Screens.texts(record).containsAll(Arrays.asList("hello", "world")));
    }

    /** C11: a file another app shares reaches the forward screen through the start and is sent to the chat picked. */
    @Test
    public void aFileSharedByAnotherAppIsSentToTheChatPicked() throws Exception {
        befriendBob();
        // Writes the shared file to external storage; its 21 UTF-8 bytes are the size checked
        // below.
        File file = new File(Environment.getExternalStorageDirectory(), "shared.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("shared by another app".getBytes("UTF-8"));
        out.close();
        // Launches the start screen with a send intent carrying the file's URI, as another app
        // sharing a file would.
        Activity splash = Screens.launch(SplashActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        // Gives the start screen time to route to the forward screen.
        Screens.pass(3000);
        forwardToBob((ForwardMessageActivity) Screens.follow(splash), "");
        // Waits up to 20 seconds for an item whose extra name is the file name.
        JSONObject got = bob.awaitItem(i -> "shared.txt".equals(extra(i).optString("name")), 20000);
        // The sent size must equal the bytes written, here 21.
        assertEquals(file.length(), extra(got).optLong("size"));
        assertTrue(got.toString(), !data(got).optString("message").isEmpty());
    }

    /** C11: a message goes to a group picked in "choose a group"; a merged record to the chats checked in multi-select. */
    @Test
    public void forwardedToAGroupPickedAndToSeveralChatsChecked() throws Exception {
        // Carol is a second peer, needed so the group has two other members to check.
        Peer carol = Peer.signIn(server, "13700000003", "Carol");
        try {
            // Only ids are set on these users, which is all the group creation below is given.
            final List<QBUser> users = new ArrayList<QBUser>();
            for (Peer peer : new Peer[]{bob, carol}) {
                users.add(new QBUser());
                users.get(users.size() - 1).setId(peer.id);
            }
            QBChatDialog group = TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance()
                    .createDialogWithSelectedUsers(users, cb));
            ChatActivity chat = openChat();
            say(chat, "hello");
            say(chat, "world");

            menu(chat, "hello", R.id.tv_transmit);
            ForwardMessageActivity forward = (ForwardMessageActivity) Screens.follow(chat);
            ListView dialogs = (ListView) forward.findViewById(R.id.lv_dialogs);
            // The header row's choose-group entry opens the group list.
            dialogs.getAdapter().getView(0, null, dialogs).findViewById(R.id.v_choose_group).performClick();
            Activity groups = Screens.follow(forward);
            ListView list = (ListView) groups.findViewById(R.id.my_group_list);
            int at = indexOf(list, group);
            // The group list reacts to item clicks, so performItemClick is used here rather than a
            // click on the view.
            list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
            // Hands the picked group back to the forward screen as that screen's result.
            returnResult(groups, forward);
            Screens.pass(500);
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
            // Carol getting hello shows the forward went to the group.
            carol.awaitItem(i -> "hello".equals(data(i).optString("message")), 10000);

            chat = openChat();
            select(chat, R.id.v_forward, "hello", "world");
            ShadowDialog.getLatestDialog().findViewById(R.id.forward_together).performClick();
            forward = (ForwardMessageActivity) Screens.follow(chat);
            // The right-hand title button switches the forward screen to multi-select; the second
            // tap at 283 confirms the checked chats.
            forward.findViewById(R.id.publico_include_tv_right).performClick();
            dialogs = (ListView) forward.findViewById(R.id.lv_dialogs);
            dialogs.getAdapter().getView(indexOf(dialogs, group), null, dialogs).performClick();
            dialogs.getAdapter().getView(indexOf(dialogs, dialog), null, dialogs).performClick();
            forward.findViewById(R.id.publico_include_tv_right).performClick();
            Screens.pass(500);
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
            for (Peer peer : new Peer[]{bob, carol}) {
                JSONObject merged = peer.awaitItem(i -> extra(i).toString().contains("world"), 10000);
                assertTrue(merged.toString(), extra(merged).toString().contains("hello"));
            }
            // The group holds exactly 2 messages: the single forward and the merged record.
            assertEquals(2, server.messages(group.getDialogId()).size());
        } finally {
            // Closes Carol's connection even when an assertion fails.
            carol.close();
        }
    }

    /** The row of the list (headers counted) that shows the dialog. */
    private static int indexOf(ListView list, QBChatDialog dialog) {
        // Returns a position that counts headers, so it serves both getView and performItemClick.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (dialog.getDialogId().equals(((QBChatDialog) list.getAdapter().getItem(i)).getDialogId())) {
                return i;
            }
        }
        throw new AssertionError("no dialog " + dialog.getDialogId() + " listed");
    }

    /** C12: one message, two merged and two one by one become favourites on the server. */
    @Test
    public void messagesAreCollectedSingleMergedAndOneByOne() throws Exception {
        ChatActivity chat = openChat();
        say(chat, "hello");
        say(chat, "world");

        // Collecting one text gives 1 favourite.
        menu(chat, "hello", R.id.tv_collect);
        Screens.pass(1000);
        assertEquals(1, favourites().size());

        chat = openChat();
        select(chat, R.id.v_collection, "hello", "world");
        // Merged collecting adds a single favourite, so 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_together).performClick();
        Screens.pass(1000);
        assertEquals(2, favourites().size());

        chat = openChat();
        select(chat, R.id.v_collection, "hello", "world");
        // One by one adds one favourite per text, so 4 in all; the merged one carries type 8.
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_oneByOne).performClick();
        Screens.pass(1000);
        List<String> types = new ArrayList<String>();
        for (WMUserFavorites favourite : favourites()) {
            types.add(String.valueOf(favourite.getType()));
        }
        assertEquals(4, types.size());
        assertTrue(types.toString(), types.contains("8"));

        // Bob's text is kept under his name, the sender's, so a search for him finds it
        befriendBob();
        // Bob sends after the friendship, so the chat shows his text as received.
        bob.send(dialog.getDialogId(), "from bob", null);
        Screens.pass(1500);
        menu(openChat(), "from bob", R.id.tv_collect);
        Screens.pass(1000);
        List<String> words = null;
        for (WMUserFavorites favourite : favourites()) {
            // Keeps the keyword list of the last favourite that contains the text.
            words = favourite.getKeyWord().contains("from bob") ? favourite.getKeyWord() : words;
        }
        // The keywords also hold the sender's name, which the search relies on.
        assertTrue(String.valueOf(words), words.contains("Bob"));
    }

    /** F3: my favourites listed, searched, filtered, opened, forwarded and deleted. */
    @Test
    public void myFavouritesAreListedSearchedOpenedForwardedAndDeleted() throws Exception {
        befriendBob();
        ChatActivity chat = openChat();
        say(chat, "hello");
        say(chat, "world");
        menu(chat, "hello", R.id.tv_collect);
        menu(chat, "world", R.id.tv_collect);
        Screens.pass(1000);

        // The two favourites' ids, in the server's order.
        List<String> ids = favouriteIds();
        MyCollectionsActivity mine = Screens.launch(MyCollectionsActivity.class, new Intent());
        Screens.pass(1000);
        ListView list = (ListView) mine.findViewById(R.id.list_collections);
        // shown() returns ids in the given order, so equality means every id is listed.
        assertEquals(ids, shown(list.getAdapter(), ids));

        mine.findViewById(R.id.layout_view_search).performClick();
        CollectionSearchActivity search = (CollectionSearchActivity) Screens.follow(mine);
        ((EditText) search.findViewById(R.id.edit_search)).setText("wor");
        Screens.pass(300);
        assertTrue(Screens.describe(search), Screens.texts(search).contains("world"));
        // Keeps the result list's adapter, which the filter below works on.
        ListAdapter found = ((StickyListHeadersListView) search.findViewById(R.id.list_collections)).getAdapter();
        ((EditText) search.findViewById(R.id.edit_search)).setText("");
        // With the query cleared, the merge filter must leave only type 8 items.
        search.findViewById(R.id.tv_filter_merge).performClick();
        Screens.pass(300);
        for (int i = 0; i < found.getCount(); i++) {
            assertEquals("8", ((WMUserFavorites) found.getItem(i)).getType());
        }

        CollectionDetailActivity detail = openDetail(mine, list, ids, "hello");
        assertTrue(Screens.describe(detail), Screens.texts(detail).contains("hello"));
        detail.findViewById(R.id.publico_include_img_right).performClick();
        // The detail's right-hand menu offers forwarding to friends.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu_to_friends).performClick();
        forwardToBob((ForwardMessageActivity) Screens.follow(detail), "");
        // Hello sent once and forwarded once, plus world once, gives 3.
        assertEquals(3, count("hello") + count("world"));

        detail.findViewById(R.id.publico_include_img_right).performClick();
        // Deleting one of the two leaves 1 on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu_delete_collection).performClick();
        Screens.pass(1000);
        assertEquals(1, favourites().size());
    }

    /** F3: more favourites than a page are all listed; one and then several are deleted; a voice one plays. */
    @Test
    public void favouritesAreListedInPagesDeletedSeveralAtOnceAndAVoiceOnePlays() throws Exception {
        // The body is a URL on the test server, which the detail screen later plays.
        QBChatMessage voice = IMManager.getInstance().buildTextMessage(dialog.getDialogId(), server.baseUrl() + "/voice.aac");
        voice.setType(2);
        voice.setExtra(new ChatMessageExtra());
        // The 3 seconds set here are the value the detail shows as "3秒".
        voice.getExtra().setSeconds(3);
        collect(voice);
        // 50 notes plus the voice one gives 51, more than a page.
        for (int i = 0; i < 50; i++) {
            collect(IMManager.getInstance().buildTextMessage(dialog.getDialogId(), "note " + i));
        }
        List<String> ids = favouriteIds();
        MyCollectionsActivity mine = Screens.launch(MyCollectionsActivity.class, new Intent());
        Screens.pass(2000);
        ListView list = (ListView) mine.findViewById(R.id.list_collections);
        // All 51 must be listed after the list has loaded further pages.
        assertEquals(51, shown(list.getAdapter(), ids).size());

        // The id of the first visible item, the one long-pressed next through child 0.
        String one = ((WMUserFavorites) list.getItemAtPosition(list.getFirstVisiblePosition())).getId();
        list.getChildAt(0).findViewById(R.id.layout_message_content_container).performLongClick();
        popup().findViewById(R.id.tv_delete).performClick();
        Screens.pass(1000);
        // The delete is expected to show this exact toast.
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), shown(list.getAdapter(), Collections.singletonList(one)));
        // Dropped from ids so the later comparisons match the list.
        ids.remove(one);

        list.getChildAt(0).findViewById(R.id.layout_message_content_container).performLongClick();
        // More in the popup opens multi-select on the list.
        popup().findViewById(R.id.tv_more).performClick();
        Screens.pass(300);
        List<String> picked = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            list.getChildAt(i).findViewById(R.id.layout_chat_message_container).performClick();
            // Records the ids of the two rows clicked, by their visible positions.
            picked.add(((WMUserFavorites) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getId());
        }
        mine.findViewById(R.id.v_delete).performClick();
        Screens.pass(1000);
        ids.removeAll(picked);
        // The list and the server must both end with the same remaining ids.
        assertEquals(ids, shown(list.getAdapter(), ids));
        assertEquals(ids, favouriteIds());

        // Registers a 3000 ms duration for the voice URL; Robolectric's shadow player rejects a
        // data source that has no such info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getBody()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        CollectionDetailActivity detail = openDetail(mine, list, ids, voice.getBody());
        assertTrue(Screens.describe(detail), Screens.texts(detail).contains("3秒"));
        detail.findViewById(R.id.voice_player).performClick();
        Screens.pass(300);
        assertTrue(((CheckBox) detail.findViewById(R.id.voice_player)).isChecked());
        // Reads the detail's private player field to check that playback started.
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(detail, "player").isPlaying());
    }

    /** F3: favourites that fill whole pages are listed; one from a chat not stored here opens. */
    @Test
    public void favouritesFillingWholePagesAreListedAndOneFromAChatNotStoredOpens() throws Exception {
        // Exactly 50, so the favourites fill whole pages with none left over.
        for (int i = 0; i < 50; i++) {
            collect(IMManager.getInstance().buildTextMessage(dialog.getDialogId(), "note " + i));
        }
        List<String> ids = favouriteIds();
        MyCollectionsActivity mine = Screens.launch(MyCollectionsActivity.class, new Intent());
        Screens.pass(2000);
        ListView list = (ListView) mine.findViewById(R.id.list_collections);
        assertEquals(50, shown(list.getAdapter(), ids).size());

        // Removes the chat from the local dialog store, so the detail must open without a local
        // record of it.
        QbDialogDbManager.getInstance(RuntimeEnvironment.getApplication()).deleteDialogById(dialog.getDialogId());
        CollectionDetailActivity detail = openDetail(mine, list, ids, "note 0");
        assertTrue(Screens.describe(detail), Screens.texts(detail).contains("note 0"));
    }

    /** Saves the message as a favourite of mine, as the chat's "collect" does. */
    private void collect(QBChatMessage message) throws InterruptedException {
        // Saves with the message's type, its body as the only keyword, and "message" followed by
        // its id, the same as the chat's collect.
        TestCallback.ok(cb -> WMUser.saveUserFavorites(me, message, message.getType(),
                Collections.singletonList(message.getBody()), "message" + message.getId(), cb));
    }

    /** The ids of this test's favourites that the list shows, in the order given. */
    private static List<String> shown(ListAdapter adapter, List<String> ids) {
        List<String> shown = new ArrayList<String>();
        for (String id : ids) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each id is added at most once, and the result follows the order of ids, not the
                // order of the list.
                if (id.equals(((WMUserFavorites) adapter.getItem(i)).getId()) && !shown.contains(id)) {
                    shown.add(id);
                }
            }
        }
        return shown;
    }

    /** Taps the favourite of the test (one of the ids) with the body and returns its detail screen. */
    private static CollectionDetailActivity openDetail(MyCollectionsActivity mine, ListView list, List<String> ids,
            String body) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            WMUserFavorites favourite = (WMUserFavorites) list.getAdapter().getItem(i);
            // Only this test's favourites with that exact body qualify; the first match is opened.
            if (ids.contains(favourite.getId()) && body.equals(favourite.getDataBean().getBody())) {
                View row = list.getAdapter().getView(i, null, list);
                // Clicks a freshly built view's content container, which opens the detail.
                row.findViewById(R.id.layout_message_content_container).performClick();
                break;
            }
        }
        // Takes the screen started by the click as the detail.
        CollectionDetailActivity detail = (CollectionDetailActivity) Screens.follow(mine);
        Screens.pass(300);
        return detail;
    }
}
