/*
 * Robolectric tests of the chat screen (ChatActivity), run against a local StandInServer with one
 * app user and one or more Peer clients. signIn starts the server, registers the app user and logs
 * in through the real login screen, then signs in a second peer; stopServer undoes all of it after
 * each test. Each test builds a dialog with dialogWith, opens it with open, acts on views, and
 * checks the result in up to three places: the server's message records, the app's local
 * databases, and the items a peer receives. The private helpers at the end locate rows, popups and
 * views by their shown text.
 */
package com.jalbenia.im.wemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.EditText;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.QueryOnlyProvider;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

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
import org.robolectric.shadows.ShadowToast;


import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import com.jalbenia.im.db.QbDialogDbManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.media.MediaPlayer;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowImagePagerActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.TakePhotoActivity;
import com.jalbenia.im.wemeeting.utils.Consts;
import android.app.Activity;
import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import com.jalbenia.im.wemeeting.ui_demo.activity.CommonWebActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowVideoActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/**
 * C1-C5, C9, C10: the chat screen between two users on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Started fresh for every test in signIn; tests read a dialog's records through
     * messages(dialogId), index 0 being the first record checked.
     */
    private StandInServer server;
    /**
     * Set last in signIn, so stopServer checks it for null before closing it, in case setup failed
     * earlier.
     */
    private Peer bob;
    /**
     * Id of the app's own user; tests look for it in a record's read_ids and pass it to
     * updateDialog to take the app user out of a group and add it back.
     */
    private String me;

    /**
     * Runs before each test; the app user must be logged in through the UI before the peer signs
     * in.
     */
    @Before
    public void signIn() throws Exception {
        // The server must exist before any account is registered against it.
        server = Accounts.startServer(0);
        // Permissions are granted to the application before any activity is launched.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Consts.PERMISSIONS);
        // The registered user's id is kept so later assertions can find the app user in server
        // data.
        me = Accounts.register(server, "13700000001", "Ann").getUserInfo().getId();
        // Login goes through the real screen: both fields are filled, the button is clicked, time
        // is advanced, and then Screens.follow is given the login screen.
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("13700000001");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        // The click starts the login request; the assertions in the tests rely on its outcome, so
        // Screens.pass(3000) follows.
        login.findViewById(R.id.button_login).performClick();
        // Gives the login request and whatever it schedules time to finish before the next screen
        // is followed.
        Screens.pass(3000);
        Screens.follow(login);
        // The peer is signed in only after the app session exists; its id and name feed
        // dialogWith.
        bob = Peer.signIn(server, "13700000002", "Bob");
    }

    /**
     * Runs after each test, even a failing one.
     */
    @After
    public void stopServer() {
        // bob stays null if signIn threw before its last line.
        if (bob != null) {
            bob.close();
        }
        // The app's chat connection is closed before server.stop, so it ends while the server is
        // still running.
        QBChatService.getInstance().disconnect();
        server.stop();
    }

    /**
     * For each peer this builds a QBUser from the peer's id and name, saves it as a local contact,
     * and collects it. The list then goes to WeMeetingDialogManager.createDialogWithSelectedUsers.
     * TestCallback.ok takes the callback and returns the created QBChatDialog. Tests pass one peer
     * for a two-person chat and two peers for the chats they treat as a group.
     */
    private static QBChatDialog dialogWith(Peer... peers) throws Exception {
        final List<QBUser> users = new ArrayList<QBUser>();
        for (Peer peer : peers) {
            QBUser user = new QBUser();
            user.setId(peer.id);
            user.setFullName(peer.name);
            users.add(user);
            // a contact of Ann's, as when the chat is started from the contact list
            QbUsersDbManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        }
        // The lambda hands TestCallback's callback to the manager, so the created dialog comes
        // back as a plain return value.
        return TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance()
                .createDialogWithSelectedUsers(users, cb));
    }

    /**
     * Builds a ChatActivity for the dialog and takes it through Robolectric's setup (create,
     * start, resume, visible). It then advances time by 1000 ms so the first load can settle. The
     * controller is returned, not the activity, so a caller can drive the later lifecycle steps,
     * as the draft check does.
     */
    private static ActivityController<ChatActivity> open(QBChatDialog dialog) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // The screen reads its dialog from the "dialog" extra.
        intent.putExtra("dialog", dialog);
        // setup() leaves the activity resumed and visible, so its views can be clicked at once.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        Screens.pass(1000);
        return chat;
    }

    /**
     * Only fills the message field and does not send; the mention test shows that setting text
     * alone triggers the field's listeners.
     */
    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_chat_message)).setText(text);
    }

    /**
     * Sends one plain message and checks it in three places: the list on screen, the server's
     * first record and the first local message. Then it checks emoji rendering and that an unsent
     * draft survives the activity being destroyed.
     */
    @Test
    public void textIsSentShownStoredAndTheDraftIsKept() throws Exception {
        // A one-peer dialog, so the only messages are the ones this test sends.
        QBChatDialog dialog = dialogWith(bob);
        ActivityController<ChatActivity> chat = open(dialog);
        type(chat.get(), "hello bob");
        chat.get().findViewById(R.id.text_send).performClick();
        Screens.pass(2000);

        // Screens.describe(chat) serves as the failure message, so a failure shows what the screen
        // held.
        assertTrue(Screens.describe(chat.get()), Screens.texts(chat.get()).contains("hello bob"));
        // The server's first record for the dialog must carry the text in its "message" field.
        assertEquals("hello bob", server.messages(dialog.getDialogId()).get(0).get("message").getAsString());
        // The local store must also hold the message, with the text as its body.
        List<QBChatMessage> stored = MessageDbManager.getInstance(chat.get()).getAllMessagesByDialog(dialog.getDialogId());
        assertEquals("hello bob", stored.get(0).getBody());

        // a bracketed word that is no emoji stays text, and the emoji after it is still drawn
        type(chat.get(), "[ok] [呵呵]");
        chat.get().findViewById(R.id.text_send).performClick();
        Screens.pass(2000);
        // byText with an exact match finds the bubble whose text equals the whole sent string.
        Spanned faces = (Spanned) ((TextView) byText(chat.get().getWindow().getDecorView(), "[ok] [呵呵]")).getText();
        // Exactly one ImageSpan is expected: only the second bracketed word becomes an image.
        assertEquals(1, faces.getSpans(0, faces.length(), ImageSpan.class).length);
        // Typed but never sent; the activity is then paused, stopped and destroyed, and a new one
        // is opened for the same dialog.
        type(chat.get(), "half a thought");
        chat.pause().stop().destroy();
        // A new activity instance, so the field can only show the draft if it was saved somewhere
        // outside the destroyed activity.
        ActivityController<ChatActivity> again = open(dialog);
        assertEquals("half a thought", ((EditText) again.get().findViewById(R.id.edit_chat_message)).getText().toString());
    }

    /**
     * Checks that opening a chat shows only locally stored messages, that scrolling to the top
     * loads an older page from the server, and that a message arriving while the chat is open is
     * shown and marked read.
     */
    @Test
    public void aChatShowsLocalHistoryOlderServerPagesLiveMessagesAndIsMarkedRead() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        // The first message reaches the app and is stored locally.
        bob.send(dialog.getDialogId(), "from the server", null);
        Screens.pass(1500);
        // Clearing the local store means "from the server" now exists only on the server.
        MessageDbManager.getInstance(RuntimeEnvironment.getApplication()).deleteMessagesByDialogId(dialog.getDialogId());
        // This second message arrives after the clear, so it is the only message in the local
        // store.
        bob.send(dialog.getDialogId(), "stored here", null);
        Screens.pass(1500);

        ChatActivity chat = open(dialog).get();
        List<String> shown = Screens.texts(chat);
        // On opening, the list must show the local message and not the server-only one.
        assertTrue(shown.toString(), shown.contains("stored here") && !shown.contains("from the server"));
        // Reaching the top is what triggers the older page here; see scrollToTop.
        scrollToTop(chat);
        assertTrue(Screens.describe(chat), Screens.texts(chat).contains("from the server"));

        bob.send(dialog.getDialogId(), "live one", null);
        Screens.pass(1500);
        assertTrue(Screens.describe(chat), Screens.texts(chat).contains("live one"));
        // The second server record must list the app user in read_ids, which shows that the open
        // chat reported it as read.
        assertTrue(server.messages(dialog.getDialogId()).get(1).getAsJsonArray("read_ids").toString().contains(me));
    }

    /**
     * A message with a title and description in its extra is shown by its title; tapping it opens
     * CommonWebActivity, whose right-hand menu copies the link and forwards it.
     */
    @Test
    public void anArticleOpensInTheWebScreenWhichCopiesAndForwardsIt() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        // The body is the link and the JSON object is the message's extra.
        bob.send(dialog.getDialogId(), "http://127.0.0.1:1/news",
                new JSONObject().put("title", "Big news").put("article_desc", "read me"));
        Screens.pass(1500);
        ChatActivity chat = open(dialog).get();
        // The title text is inside the row; the click handler sits on an ancestor.
        View row = byText(chat.getWindow().getDecorView(), "Big news");
        // Climbs the parent chain from the title's TextView until it reaches the content container
        // that takes the click.
        while (row.getId() != R.id.layout_message_content_container) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Screens.follow returns the activity started by the chat; the cast requires it to be the
        // web screen.
        CommonWebActivity web = (CommonWebActivity) Screens.follow(chat);

        // The right header icon opens a menu dialog; ShadowDialog.getLatestDialog returns that
        // dialog.
        web.findViewById(R.id.publico_include_img_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be exactly the message body, the link.
        assertEquals("http://127.0.0.1:1/news", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The menu is opened a second time because the copy action ends with it closed, and
        // forwarding needs it open.
        web.findViewById(R.id.publico_include_img_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu_to_friends).performClick();
        // Forwarding must start ForwardMessageActivity from the web screen.
        assertEquals(ForwardMessageActivity.class, Screens.follow(web).getClass());
    }

    /**
     * Works through the long-press popup: copy a received message, recall the app user's own
     * message and restore its text from the recall notice, then delete the received message.
     */
    @Test
    public void messagesAreCopiedRecalledReEditedAndDeleted() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        bob.send(dialog.getDialogId(), "from bob", null);
        Screens.pass(1500);
        ChatActivity chat = open(dialog).get();
        type(chat, "oops");
        chat.findViewById(R.id.text_send).performClick();
        Screens.pass(2000);

        // action long-presses the bubble showing exactly "from bob" and taps the copy entry in its
        // popup.
        action(chat, "from bob", R.id.tv_copy);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("from bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Recall applies only to the user's own message, "oops".
        action(chat, "oops", R.id.tv_revoke);
        Screens.pass(2000);
        assertFalse(Screens.texts(chat).contains("oops"));
        // No progress dialog fragment may remain once the recall has finished.
        assertEquals(null, chat.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment"));
        // The second server record, the one "oops" was sent as, must be flagged recalled.
        assertTrue(server.messages(dialog.getDialogId()).get(1).get("recalled").getAsBoolean());
        // The notice comes over the socket, after the recall's own reply: wait for it a while.
        TextView notice = null;
        // Polls up to 50 times, each a 100 ms real sleep plus 100 ms of scheduler time, so the
        // wait is about 5 s at most; it matches the notice by a substring, because the notice
        // holds more text than the searched words.
        for (int i = 0; notice == null && i < 50; i++) {
            Thread.sleep(100);
            Screens.pass(100);
            notice = (TextView) byText(chat.getWindow().getDecorView(), "重新编辑", false);
        }
        // The notice's text is Spanned, and its last ClickableSpan is the one that puts the
        // recalled text back in the field.
        ClickableSpan[] spans = ((Spanned) notice.getText()).getSpans(0, notice.length(), ClickableSpan.class);
        // Calls onClick directly, because Robolectric does not turn a view click into a click on a
        // span.
        spans[spans.length - 1].onClick(notice);
        assertEquals("oops", ((EditText) chat.findViewById(R.id.edit_chat_message)).getText().toString());

        action(chat, "from bob", R.id.tv_delete);
        // Deleting asks for confirmation in a second popup, whose tv_delete_file entry confirms.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_delete_file).performClick();
        Screens.pass(1500);
        assertFalse(Screens.texts(chat).contains("from bob"));
        // After the recall and the delete, exactly one message is stored locally for the dialog.
        assertEquals(1, MessageDbManager.getInstance(chat).getAllMessagesByDialog(dialog.getDialogId()).size());
    }

    /**
     * Takes a photo through TakePhotoActivity, checks that it reaches the server as an image
     * message, that its sending thread ends, and that tapping it opens the full-screen pager.
     */
    @Test
    public void aCameraPhotoIsSentAndOpensFullScreen() throws Exception {
        // Threads alive before the test, so that later only new sender threads are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        QBChatDialog dialog = dialogWith(bob);
        ChatActivity chat = open(dialog).get();
        chat.findViewById(R.id.send_photo_tv).performClick();
        // Robolectric records the started intent without launching it; the test hands the result
        // back itself.
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), camera.getComponent().getClassName());
        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A real 40×30 JPEG is written, so the code that decodes or uploads it has valid image
        // data.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Delivers RESULT_OK with the file path under "photo_path", as the camera screen would.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("photo_path", photo.getPath()));
        Screens.pass(4000);

        // The first record must have type 3, the value both photo tests expect; the whole record
        // list is the failure message.
        assertEquals(server.messages(dialog.getDialogId()).toString(), 3, server.messages(dialog.getDialogId()).get(0).get("type").getAsInt());
        // The thread that sent the photo has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches by simple class name, so the test needs no access to the thread's class;
            // each new sender thread gets up to 5 s to finish.
            if (!before.contains(thread) && thread.getClass().getSimpleName().equals("ChatActivityImageSendThread")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        // The photo is the newest message, so it is in the last visible child of the wrapped list.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.layout_message_content_container).performClick();
        assertEquals(ShowImagePagerActivity.class, Screens.follow(chat).getClass());
    }

    /**
     * A send made while the app user is outside the group fails visibly; after the user is added
     * back, tapping the failure icon resends it.
     */
    @Test
    public void aMessageThatFailedWhileOutOfTheGroupIsResent() throws Exception {
        // A third member keeps the dialog a group after the app user is removed.
        Peer carol = Peer.signIn(server, "13700000003", "Carol");
        try {
            QBChatDialog group = dialogWith(bob, carol);
            ChatActivity chat = open(group).get();
            // bob removes the app user from the group's occupants through the dialog API.
            bob.call("PUT", "chat/dialog/updateDialog", "dialogId", group.getDialogId(), "pull_all[occupants_ids][]", me);
            Screens.pass(1500);
            type(chat, "anyone there");
            chat.findViewById(R.id.text_send).performClick();
            Screens.pass(2000);
            // The failed send must leave the bubble's failure icon visible.
            assertEquals(View.VISIBLE, row(chat, "anyone there").findViewById(R.id.image_message_failure).getVisibility());

            bob.call("PUT", "chat/dialog/updateDialog", "dialogId", group.getDialogId(), "push_all[occupants_ids][]", me);
            Screens.pass(1500);
            // The failure icon doubles as the resend button.
            row(chat, "anyone there").findViewById(R.id.image_message_failure).performClick();
            Screens.pass(2000);
            // The server's first record for the group must now be the resent text.
            assertEquals("anyone there", server.messages(group.getDialogId()).get(0).get("message").getAsString());
            assertEquals(View.GONE, row(chat, "anyone there").findViewById(R.id.image_message_failure).getVisibility());
        } finally {
            // Closed in finally so the extra peer is released even when an assertion fails.
            carol.close();
        }
    }

    /**
     * With two other members and only bob marking the dialog read, the unread label on the app
     * user's message must show a count of 1, and tapping it must list both members under read and
     * unread headings.
     */
    @Test
    public void aGroupMessageListsWhoHasReadIt() throws Exception {
        Peer carol = Peer.signIn(server, "13700000003", "Carol");
        try {
            QBChatDialog group = dialogWith(bob, carol);
            ChatActivity chat = open(group).get();
            type(chat, "please read");
            chat.findViewById(R.id.text_send).performClick();
            Screens.pass(2000);
            // Only bob marks the group read; carol does not.
            bob.post("chat/dialog/markDialogRead", "dialogId", group.getDialogId());
            Screens.pass(1500);
            TextView unread = row(chat, "please read").findViewById(R.id.text_unread);
            // One of the two recipients is still unread, so the expected label carries the count
            // 1.
            assertEquals("1人未读", unread.getText().toString());
            unread.performClick();
            // Tapping the label opens the recipients screen, returned by Screens.follow.
            Activity recipients = Screens.follow(chat);
            Screens.pass(1000);
            List<String> shown = Screens.texts(recipients);
            // Both headings carry count 1, and both member names must appear.
            assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("未读（1）", "已读（1）", "Bob", "Carol")));
        } finally {
            carol.close();
        }
    }

    /**
     * Typing "@" in a group opens a member picker; the pick must end up as the message's at_list,
     * seen by another member.
     */
    @Test
    public void aMentionPickedInAGroupReachesTheMember() throws Exception {
        Peer carol = Peer.signIn(server, "13700000003", "Carol");
        try {
            QBChatDialog group = dialogWith(bob, carol);
            ChatActivity chat = open(group).get();
            type(chat, "look @");
            // Setting the text is enough to start the picker, which Screens.follow returns.
            Activity picker = Screens.follow(chat);
            ListView members = picker.findViewById(R.id.list_users);
            Screens.pass(500);
            // Finds bob's position by user id, because list order is not fixed.
            int at = indexOf(members, bob.id);
            // Builds the row view for that position so the click passes a real view, as a tap
            // does.
            members.performItemClick(members.getAdapter().getView(at, null, members), at, at);
            assertTrue(picker.isFinishing());
            // Robolectric does not deliver results between activities, so the picker's result code
            // and intent are passed to the chat by hand.
            shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            chat.findViewById(R.id.text_send).performClick();

            // Waits up to 5 s for carol to receive a message whose body starts with "look",
            // however the mention was inserted into the text.
            JSONObject got = carol.awaitItem(item -> item.optJSONObject("msgData") != null
                    && item.optJSONObject("msgData").optString("message").startsWith("look"), 5000);
            // at_list must be a JSON array holding only bob's id.
            assertEquals("[\"" + bob.id + "\"]", got.getJSONObject("msgData").getJSONObject("extra")
                    .getJSONArray("at_list").toString());
        } finally {
            carol.close();
        }
    }

    /**
     * Records a held voice clip with the Microphone shadow, checks that bob receives it with its
     * length, then plays bob's clip and checks its icon animation.
     */
    @Test
    @Config(shadows = ChatTest.Microphone.class)
    public void aHeldVoiceClipIsSentAndBobsClipPlays() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        ChatActivity chat = open(dialog).get();
        // Switches the input bar to voice mode so the hold button is visible.
        chat.findViewById(R.id.button_voice_click).performClick();
        View hold = chat.findViewById(R.id.button_chat_voice);
        // ACTION_DOWN starts recording; the coordinates only need to fall inside the button.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Screens.pass(1000);
        // 30 rounds of 100 ms real sleep plus 50 ms scheduler time, about 3 s of wall time,
        // because the recording's tick timer runs in real time.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            Screens.pass(50);
        }
        // ACTION_UP with an event time of 2500 ends the hold.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 5, 5, 0));
        Screens.pass(3000);

        JSONObject got = bob.awaitItem(item -> item.optJSONObject("msgData") != null
                && item.optJSONObject("msgData").optInt("type") == 2, 5000);
        // Roughly 3 s of real time passed, so the reported "seconds" must be at least 2.
        assertTrue(got.toString(), got.getJSONObject("msgData").getJSONObject("extra").getInt("seconds") >= 2);

        // Bob answers with a clip (the same uploaded sound); Ann plays it and its icon animates until it ends
        String clip = got.getJSONObject("msgData").getString("message");
        // bob sends back the clip's uploaded URL with a stated length of 2 s.
        bob.send(dialog.getDialogId(), clip, new JSONObject().put("seconds", 2));
        Screens.pass(1500);
        View bubble = voiceBubble(chat, bob.id);
        // ShadowMediaPlayer needs media info registered for a data source before it can play it;
        // this gives the clip a 2000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(2000, 0));
        bubble.performClick();
        Screens.pass(500);
        // Reads the adapter's player through reflection: chatAdapter on the activity, then player
        // on the adapter.
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "chatAdapter"), "player");
        assertTrue(player.isPlaying());
        View icon = bubble.findViewById(R.id.iamge_message_voice);
        // While the clip plays, the icon's background is a running AnimationDrawable.
        assertTrue(((android.graphics.drawable.AnimationDrawable) icon.getBackground()).isRunning());
        // Advancing 2500 ms passes the 2000 ms duration, so playback has ended and the animated
        // background must be gone.
        Screens.pass(2500);
        assertFalse(icon.getBackground() instanceof android.graphics.drawable.AnimationDrawable);
    }

    /**
     * Returns the content container of the first visible voice message (type 2) from the given
     * sender.
     */
    private static View voiceBubble(ChatActivity chat, String senderId) {
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children cover only the visible rows, so child i matches adapter position
            // firstVisible + i.
            Object item = list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            if (item instanceof QBChatMessage && ((QBChatMessage) item).getType() == 2
                    && senderId.equals(((QBChatMessage) item).getSenderId())) {
                return list.getChildAt(i).findViewById(R.id.layout_message_content_container);
            }
        }
        // Throws an AssertionError when no visible row matches, so the calling test fails at this
        // point.
        throw new AssertionError("no voice clip shown");
    }

    /**
     * Checks the warning shown when 50 s have been recorded, and that the recording sends itself
     * at 60 s while the finger is still down.
     */
    @Test
    @Config(shadows = ChatTest.Microphone.class)
    public void aVoiceClipCountsDownFromFiftySecondsAndIsCutOffAtSixty() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        ChatActivity chat = open(dialog).get();
        chat.findViewById(R.id.button_voice_click).performClick();
        View hold = chat.findViewById(R.id.button_chat_voice);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Screens.pass(1000);
        // Sets the counter to 50 s rather than waiting in real time.
        heldFor(chat, 50);
        // The latest toast must be the countdown warning; its text is also the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("录音结束还有"));

        // At 60 s the recording stops and sends without an ACTION_UP.
        heldFor(chat, 60);
        JSONObject got = bob.awaitItem(item -> item.optJSONObject("msgData") != null
                && item.optJSONObject("msgData").optInt("type") == 2, 5000);
        // The clip is reported as exactly 60 s.
        assertEquals(60, got.getJSONObject("msgData").getJSONObject("extra").getInt("seconds"));
        // The late release must not send a second clip, so the server holds only one record.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 61000, MotionEvent.ACTION_UP, 5, 5, 0));
        Screens.pass(1500);
        assertEquals(1, server.messages(dialog.getDialogId()).size());
    }

    /** Lets the held recording reach the second (its tick timer counts 100 ms ticks in real time). */
    private static void heldFor(ChatActivity chat, int seconds) throws Exception {
        // Writes 10 ticks per second (50 s gives 500), waits 250 ms real and 100 ms scheduled so
        // the timer reacts, and repeats until a read after the wait is at least the target.
        do {
            ReflectionHelpers.setField(chat, "timeCount", seconds * 10);
            Thread.sleep(250);
            Screens.pass(100);
        } while ((Integer) ReflectionHelpers.getField(chat, "timeCount") < seconds * 10);
    }

    /**
     * Picks a photo from the device gallery, backed by the Gallery provider, and checks that bob
     * receives an uploaded image and that the newest row shows it without a failure icon.
     */
    @Test
    public void aPhotoPickedFromTheGalleryReachesBobAndIsShown() throws Exception {
        File photo = File.createTempFile("gallery", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // buildContentProvider(...).create(authority) registers the provider under MediaStore's
        // authority, so the picker's media queries reach it; its one row is this photo's path.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY).get().photo = photo.getPath();
        QBChatDialog dialog = dialogWith(bob);
        ChatActivity chat = open(dialog).get();
        chat.findViewById(R.id.send_img_tv).performClick();
        Activity picker = Screens.follow(chat);
        // The picker's root layout holds a clickable view at child 0 and the grid at child 1; the
        // test depends on that order.
        ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) content.getChildAt(1);
        // Selects the only photo, then clicks child 0 to confirm.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        content.getChildAt(0).performClick();
        shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JSONObject got = bob.awaitItem(item -> item.optJSONObject("msgData") != null
                && item.optJSONObject("msgData").optInt("type") == 3, 8000);
        // The body must be a URL, which shows the photo was uploaded and not sent as a local path.
        assertTrue(got.toString(), got.getJSONObject("msgData").getString("message").startsWith("http"));
        Screens.pass(1000);
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        View last = list.getChildAt(list.getChildCount() - 1);
        // Reads the item at the last visible position to check that the newest row is an image
        // message.
        assertEquals(3, ((QBChatMessage) list.getAdapter().getItem(list.getLastVisiblePosition())).getType());
        assertEquals(View.VISIBLE, last.findViewById(R.id.image_message_attachment).getVisibility());
        // Failure icon hidden, so the send succeeded.
        assertEquals(View.GONE, last.findViewById(R.id.image_message_failure).getVisibility());
    }

    /** The device's media store, holding one photo. */
    public static class Gallery extends QueryOnlyProvider {
        /**
         * Set by the test after the provider is created.
         */
        String photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The only column is MediaStore's DATA, which holds the file path.
            MatrixCursor media = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            media.addRow(new Object[]{photo});
            return media;
        }
    }

    /**
     * Checks the rename, invite, removal and recall notices that bob's actions cause: they are
     * shown, stored locally, and the recalled text disappears from both the screen and the store.
     */
    @Test
    public void groupNoticesOfAnotherMemberAreShownAndStored() throws Exception {
        Peer carol = Peer.signIn(server, "13700000003", "Carol");
        Peer dan = Peer.signIn(server, "13700000004", "Dan");
        try {
            QBChatDialog group = dialogWith(bob, carol);
            ChatActivity chat = open(group).get();
            // The send result gives the server _id that the recall call needs.
            String secret = bob.send(group.getDialogId(), "secret", null).getJSONObject("msgData").getString("_id");
            Screens.pass(1500);
            assertTrue(Screens.texts(chat).contains("secret"));
            // bob makes four calls in order: rename, add dan, remove carol, then recall "secret".
            bob.call("PUT", "chat/dialog/updateDialog", "dialogId", group.getDialogId(), "name", "Renamed");
            bob.call("PUT", "chat/dialog/updateDialog", "dialogId", group.getDialogId(), "push_all[occupants_ids][]", dan.id);
            bob.call("PUT", "chat/dialog/updateDialog", "dialogId", group.getDialogId(), "pull_all[occupants_ids][]", carol.id);
            bob.post("chat/message/revokeMessage", "messageId", secret);
            Screens.pass(2000);

            // The four expected notices, in the same order as the calls above, each naming bob and
            // the subject of the call.
            List<String> notices = java.util.Arrays.asList("Bob修改群名为“Renamed”", "Bob邀请Dan加入了群聊",
                    "Bob将Carol移出了群聊", "Bob撤回了一条消息");
            List<String> shown = Screens.texts(chat);
            // "Renamed" must also show on its own, and the recalled text must not remain.
            assertTrue(shown.toString(), shown.containsAll(notices) && shown.contains("Renamed") && !shown.contains("secret"));
            List<String> stored = new ArrayList<String>();
            for (QBChatMessage message : MessageDbManager.getInstance(chat).getAllMessagesByDialog(group.getDialogId())) {
                stored.add(message.getBody());
            }
            assertTrue(stored.toString(), stored.containsAll(notices) && !stored.contains("secret"));
            // The local dialog record must carry the new name as well.
            assertEquals("Renamed", QbDialogDbManager.getInstance(chat).getDialogById(group.getDialogId()).getName());

            // a notice that starts with 24 letters, as a long name does, though no user has that id
            Peer eve = Peer.signIn(server, "13700000005", "Evangelinemaximilianajohnson");
            // eve is added by bob and then renames the group herself, so the notice is built from
            // the name of the member who acted.
            bob.call("PUT", "chat/dialog/updateDialog", "dialogId", group.getDialogId(), "push_all[occupants_ids][]", eve.id);
            eve.call("PUT", "chat/dialog/updateDialog", "dialogId", group.getDialogId(), "name", "Long");
            // eve is closed before the wait, and the notice must still appear.
            eve.close();
            Screens.pass(2000);
            // The notice must keep the full long name.
            assertTrue(Screens.texts(chat).contains("Evangelinemaximilianajohnson修改群名为“Long”"));
        } finally {
            // Both extra peers are closed even if an assertion fails.
            carol.close();
            dan.close();
        }
    }

    /** The device's microphone: the recorder writes a few bytes of sound to its file once it starts. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Recording starts as normal in the base shadow, then 512 zero bytes are written to the
         * output file, so the file holds data once recording has started.
         */
        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                FileOutputStream out = new FileOutputStream(getOutputPath());
                out.write(new byte[512]);
                out.close();
            } catch (java.io.IOException e) {
                // Rethrown unchecked because start() declares no checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Records a short video, checks that bob gets its 1 s length and a thumbnail, and that tapping
     * the row starts ShowVideoActivity with the video's URL.
     */
    @Test
    public void aRecordedVideoIsSentWithItsThumbnailAndDurationAndOpensInThePlayer() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        ChatActivity chat = open(dialog).get();
        chat.findViewById(R.id.send_short_video_tv).performClick();
        // The recorder screen is not interacted with; whatever result code and intent it has
        // already set are handed to the chat.
        Activity recorder = Screens.follow(chat);
        shadowOf(chat).receiveResult(recorder.getIntent(), shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        Screens.pass(3000);

        JSONObject got = bob.awaitItem(item -> item.optJSONObject("msgData") != null
                && item.optJSONObject("msgData").optInt("type") == 5, 5000);
        JSONObject extra = got.getJSONObject("msgData").getJSONObject("extra");
        assertEquals(1, extra.getInt("seconds"));
        // The thumbnail is sent inline in the extra; more than 100 characters shows it is not
        // empty.
        assertTrue(extra.toString(), extra.getString("thumb").length() > 100);
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        View row = list.getChildAt(list.getChildCount() - 1);
        // The short-video layout is visible in the newest row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_short_video).getVisibility());
        row.findViewById(R.id.layout_message_content_container).performClick();
        Intent player = shadowOf(chat).getNextStartedActivity();
        assertEquals(ShowVideoActivity.class.getName(), player.getComponent().getClassName());
        // The player must get the same URL that bob received as the message body.
        assertEquals(got.getJSONObject("msgData").getString("message"), player.getStringExtra(ShowVideoActivity.EXTRA_VIDEO_URL));
        // Launches the player with that intent to check that it starts.
        Screens.launch(ShowVideoActivity.class, player);
    }

    /**
     * Sends the first sticker from the emoji panel and checks its extra format, then has bob send
     * the same sticker back and checks that the app renders it.
     */
    @Test
    public void aStickerFromTheKeyboardReachesBobAndHisIsShown() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        ChatActivity chat = open(dialog).get();
        // Opens the emoji panel; child 0 of the input box is the first sticker, and clicking it
        // sends at once.
        chat.findViewById(R.id.button_chat_emoji).performClick();
        ((ViewGroup) chat.findViewById(R.id.chat_msg_input_box)).getChildAt(0).performClick();

        JSONObject got = bob.awaitItem(item -> item.optJSONObject("msgData") != null
                && item.optJSONObject("msgData").optJSONObject("extra") != null, 5000).getJSONObject("msgData");
        assertEquals("facetype", got.getJSONObject("extra").getString("txt_msgType"));
        // msg_data is a JSON string holding an array; its first entry is an array whose index 0 is
        // the sticker name and index 1 is "1".
        JSONArray sticker = new JSONArray(got.getJSONObject("extra").getString("msg_data")).getJSONArray(0);
        assertEquals("1", sticker.getString(1));
        // The body is that name in square brackets.
        assertEquals("[" + sticker.getString(0) + "]", got.getString("message"));

        // bob echoes the same body and extra, so the app receives a sticker in the format it sent.
        bob.send(dialog.getDialogId(), got.getString("message"), got.getJSONObject("extra"));
        Screens.pass(1500);
        android.widget.ListAdapter messages = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getAdapter();
        // The newest item must be bob's.
        int last = messages.getCount() - 1;
        assertEquals(bob.id, ((QBChatMessage) messages.getItem(last)).getSenderId());
        // Builds the row view with a fresh parent instead of reading visible children, so the
        // check does not depend on scrolling.
        TextView shown = messages.getView(last, null, new android.widget.FrameLayout(chat)).findViewById(R.id.text_image_message2);
        assertEquals(got.getString("message"), shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());
    }

    /**
     * Linear scan of the adapter for the QBUser with this id; returns -1 when none matches.
     */
    private static int indexOf(ListView members, String userId) {
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if (userId.equals(((QBUser) members.getAdapter().getItem(i)).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the message list that shows the text (rows keep hidden views of other kinds). */
    private static View row(ChatActivity chat, String text) {
        // Only visible children are searched.
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // byText matches the whole text here.
            View shown = byText(list.getChildAt(i), text);
            // isShown requires the view and every ancestor to be visible, so hidden views of other
            // row kinds are skipped.
            if (shown != null && shown.isShown()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Long-presses the message with the text and taps the action of its popup. */
    private static void action(ChatActivity chat, String text, int actionId) throws Exception {
        // Long-presses the view with exactly this text.
        byText(chat.getWindow().getDecorView(), text).performLongClick();
        // The popup is taken from the application shadow's most recent window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(actionId).performClick();
        // Gives the action 500 ms to run.
        Screens.pass(500);
    }

    /** Scrolls the message list to its top as a finger does, and lets the older page come in. */
    private static void scrollToTop(ChatActivity chat) throws Exception {
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        // setSelection(0) jumps to the first row.
        list.setSelection(0);
        Screens.pass(200);
        // Reports FLING and then IDLE through AbsListView's reportScrollStateChange, called by
        // reflection, because listeners that act on a scroll-state change need one and
        // setSelection alone does not cause it.
        for (int state : new int[]{AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE}) {
            ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                    ClassParameter.from(int.class, state));
        }
        // 3000 ms for the older page to load and render.
        Screens.pass(3000);
    }

    /**
     * Exact-text match; see the three-argument form.
     */
    private static View byText(View root, String text) {
        return byText(root, text, true);
    }

    /**
     * Depth-first search: the root is tested first, then each child in index order, and the first
     * match is returned; null if nothing matches. With whole set to false, "oops" would also match
     * a TextView reading "oops again".
     */
    private static View byText(View root, String text, boolean whole) {
        if (root instanceof TextView) {
            String shown = ((TextView) root).getText().toString();
            if (whole ? shown.equals(text) : shown.contains(text)) {
                return root;
            }
        }
        // Non-ViewGroup views have no children, so the loop does not run and a leaf that does not
        // match gives null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = byText(((ViewGroup) root).getChildAt(i), text, whole);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
