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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.EditText;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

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
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * C1-C5, C9, C10: the chat screen between two users on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private StandInServer server;
    private Peer bob;
    private String me;

    @Before
    public void signIn() throws Exception {
        server = new StandInServer(0, 0);
        server.start();
        WMClient.getInstance().setServiceInfo(server.baseUrl(), server.baseUrl(), server.chatUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Consts.PERMISSIONS);
        me = Accounts.register(server, "13700000001", "Ann").getUserInfo().getId();
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("13700000001");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        Screens.follow(login);
        bob = Peer.signIn(server, "13700000002", "Bob");
    }

    @After
    public void stopServer() {
        if (bob != null) {
            bob.close();
        }
        QBChatService.getInstance().disconnect();
        server.stop();
    }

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
        return TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance()
                .createDialogWithSelectedUsers(users, cb));
    }

    private static ActivityController<ChatActivity> open(QBChatDialog dialog) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("dialog", dialog);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        Screens.pass(1000);
        return chat;
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_chat_message)).setText(text);
    }

    @Test
    public void textIsSentShownStoredAndTheDraftIsKept() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        ActivityController<ChatActivity> chat = open(dialog);
        type(chat.get(), "hello bob");
        chat.get().findViewById(R.id.text_send).performClick();
        Screens.pass(2000);

        assertTrue(Screens.describe(chat.get()), Screens.texts(chat.get()).contains("hello bob"));
        assertEquals("hello bob", server.messages(dialog.getDialogId()).get(0).get("message").getAsString());
        List<QBChatMessage> stored = MessageDbManager.getInstance(chat.get()).getAllMessagesByDialog(dialog.getDialogId());
        assertEquals("hello bob", stored.get(0).getBody());

        type(chat.get(), "half a thought");
        chat.pause().stop().destroy();
        ActivityController<ChatActivity> again = open(dialog);
        assertEquals("half a thought", ((EditText) again.get().findViewById(R.id.edit_chat_message)).getText().toString());
    }

    @Test
    public void aChatShowsLocalHistoryOlderServerPagesLiveMessagesAndIsMarkedRead() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        bob.send(dialog.getDialogId(), "from the server", null);
        Screens.pass(1500);
        MessageDbManager.getInstance(RuntimeEnvironment.getApplication()).deleteMessagesByDialogId(dialog.getDialogId());
        bob.send(dialog.getDialogId(), "stored here", null);
        Screens.pass(1500);

        ChatActivity chat = open(dialog).get();
        List<String> shown = Screens.texts(chat);
        assertTrue(shown.toString(), shown.contains("stored here") && !shown.contains("from the server"));
        scrollToTop(chat);
        assertTrue(Screens.describe(chat), Screens.texts(chat).contains("from the server"));

        bob.send(dialog.getDialogId(), "live one", null);
        Screens.pass(1500);
        assertTrue(Screens.describe(chat), Screens.texts(chat).contains("live one"));
        assertTrue(server.messages(dialog.getDialogId()).get(1).getAsJsonArray("read_ids").toString().contains(me));
    }

    @Test
    public void anArticleOpensInTheWebScreenWhichCopiesAndForwardsIt() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        bob.send(dialog.getDialogId(), "http://127.0.0.1:1/news",
                new JSONObject().put("title", "Big news").put("article_desc", "read me"));
        Screens.pass(1500);
        ChatActivity chat = open(dialog).get();
        View row = byText(chat.getWindow().getDecorView(), "Big news");
        while (row.getId() != R.id.layout_message_content_container) {
            row = (View) row.getParent();
        }
        row.performClick();
        CommonWebActivity web = (CommonWebActivity) Screens.follow(chat);

        web.findViewById(R.id.publico_include_img_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:1/news", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        web.findViewById(R.id.publico_include_img_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu_to_friends).performClick();
        assertEquals(ForwardMessageActivity.class, Screens.follow(web).getClass());
    }

    @Test
    public void messagesAreCopiedRecalledReEditedAndDeleted() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        bob.send(dialog.getDialogId(), "from bob", null);
        Screens.pass(1500);
        ChatActivity chat = open(dialog).get();
        type(chat, "oops");
        chat.findViewById(R.id.text_send).performClick();
        Screens.pass(2000);

        action(chat, "from bob", R.id.tv_copy);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("from bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        action(chat, "oops", R.id.tv_revoke);
        Screens.pass(2000);
        assertFalse(Screens.texts(chat).contains("oops"));
        assertTrue(server.messages(dialog.getDialogId()).get(1).get("recalled").getAsBoolean());
        TextView notice = (TextView) byText(chat.getWindow().getDecorView(), "重新编辑", false);
        ClickableSpan[] spans = ((Spanned) notice.getText()).getSpans(0, notice.length(), ClickableSpan.class);
        spans[spans.length - 1].onClick(notice);
        assertEquals("oops", ((EditText) chat.findViewById(R.id.edit_chat_message)).getText().toString());

        action(chat, "from bob", R.id.tv_delete);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_delete_file).performClick();
        Screens.pass(1500);
        assertFalse(Screens.texts(chat).contains("from bob"));
        assertEquals(1, MessageDbManager.getInstance(chat).getAllMessagesByDialog(dialog.getDialogId()).size());
    }

    @Test
    public void aCameraPhotoIsSentAndOpensFullScreen() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        ChatActivity chat = open(dialog).get();
        chat.findViewById(R.id.send_photo_tv).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), camera.getComponent().getClassName());
        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("photo_path", photo.getPath()));
        Screens.pass(4000);

        assertEquals(server.messages(dialog.getDialogId()).toString(), 3, server.messages(dialog.getDialogId()).get(0).get("type").getAsInt());
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.layout_message_content_container).performClick();
        assertEquals(ShowImagePagerActivity.class, Screens.follow(chat).getClass());
    }

    @Test
    public void aMessageThatFailedWhileOutOfTheGroupIsResent() throws Exception {
        Peer carol = Peer.signIn(server, "13700000003", "Carol");
        try {
            QBChatDialog group = dialogWith(bob, carol);
            ChatActivity chat = open(group).get();
            bob.call("PUT", "chat/dialog/updateDialog", "dialogId", group.getDialogId(), "pull_all[occupants_ids][]", me);
            Screens.pass(1500);
            type(chat, "anyone there");
            chat.findViewById(R.id.text_send).performClick();
            Screens.pass(2000);
            assertEquals(View.VISIBLE, row(chat, "anyone there").findViewById(R.id.image_message_failure).getVisibility());

            bob.call("PUT", "chat/dialog/updateDialog", "dialogId", group.getDialogId(), "push_all[occupants_ids][]", me);
            Screens.pass(1500);
            row(chat, "anyone there").findViewById(R.id.image_message_failure).performClick();
            Screens.pass(2000);
            assertEquals("anyone there", server.messages(group.getDialogId()).get(0).get("message").getAsString());
            assertEquals(View.GONE, row(chat, "anyone there").findViewById(R.id.image_message_failure).getVisibility());
        } finally {
            carol.close();
        }
    }

    @Test
    public void aGroupMessageListsWhoHasReadIt() throws Exception {
        Peer carol = Peer.signIn(server, "13700000003", "Carol");
        try {
            QBChatDialog group = dialogWith(bob, carol);
            ChatActivity chat = open(group).get();
            type(chat, "please read");
            chat.findViewById(R.id.text_send).performClick();
            Screens.pass(2000);
            bob.post("chat/dialog/markDialogRead", "dialogId", group.getDialogId());
            Screens.pass(1500);
            TextView unread = row(chat, "please read").findViewById(R.id.text_unread);
            assertEquals("1人未读", unread.getText().toString());
            unread.performClick();
            Activity recipients = Screens.follow(chat);
            Screens.pass(1000);
            List<String> shown = Screens.texts(recipients);
            assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("未读（1）", "已读（1）", "Bob", "Carol")));
        } finally {
            carol.close();
        }
    }

    @Test
    public void aMentionPickedInAGroupReachesTheMember() throws Exception {
        Peer carol = Peer.signIn(server, "13700000003", "Carol");
        try {
            QBChatDialog group = dialogWith(bob, carol);
            ChatActivity chat = open(group).get();
            type(chat, "look @");
            Activity picker = Screens.follow(chat);
            ListView members = picker.findViewById(R.id.list_users);
            Screens.pass(500);
            int at = indexOf(members, bob.id);
            members.performItemClick(members.getAdapter().getView(at, null, members), at, at);
            assertTrue(picker.isFinishing());
            shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            chat.findViewById(R.id.text_send).performClick();

            JSONObject got = carol.awaitItem(item -> item.optJSONObject("msgData") != null
                    && item.optJSONObject("msgData").optString("message").startsWith("look"), 5000);
            assertEquals("[\"" + bob.id + "\"]", got.getJSONObject("msgData").getJSONObject("extra")
                    .getJSONArray("at_list").toString());
        } finally {
            carol.close();
        }
    }

    @Test
    @Config(shadows = ChatTest.Microphone.class)
    public void aHeldVoiceClipIsSent() throws Exception {
        QBChatDialog dialog = dialogWith(bob);
        ChatActivity chat = open(dialog).get();
        chat.findViewById(R.id.button_voice_click).performClick();
        View hold = chat.findViewById(R.id.button_chat_voice);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        hold.performLongClick();
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            Screens.pass(50);
        }
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 5, 5, 0));
        Screens.pass(3000);

        JSONObject got = bob.awaitItem(item -> item.optJSONObject("msgData") != null
                && item.optJSONObject("msgData").optInt("type") == 2, 5000);
        assertTrue(got.toString(), got.getJSONObject("msgData").getJSONObject("extra").getInt("seconds") >= 2);

        View bubble = voiceBubble(chat);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                got.getJSONObject("msgData").getString("message")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        bubble.performClick();
        Screens.pass(500);
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "chatAdapter"), "player");
        assertTrue(player.isPlaying());
    }

    private static View voiceBubble(ChatActivity chat) {
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            if (item instanceof QBChatMessage && ((QBChatMessage) item).getType() == 2) {
                return list.getChildAt(i).findViewById(R.id.layout_message_content_container);
            }
        }
        throw new AssertionError("no voice clip shown");
    }

    /** The device's microphone: the recorder writes a few bytes of sound to its file once it starts. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                FileOutputStream out = new FileOutputStream(getOutputPath());
                out.write(new byte[512]);
                out.close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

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
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View shown = byText(list.getChildAt(i), text);
            if (shown != null && shown.isShown()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Long-presses the message with the text and taps the action of its popup. */
    private static void action(ChatActivity chat, String text, int actionId) throws Exception {
        byText(chat.getWindow().getDecorView(), text).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(actionId).performClick();
        Screens.pass(500);
    }

    /** Scrolls the message list to its top as a finger does, and lets the older page come in. */
    private static void scrollToTop(ChatActivity chat) throws Exception {
        ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.list_chat_messages)).getWrappedList();
        list.setSelection(0);
        Screens.pass(200);
        for (int state : new int[]{AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE}) {
            ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                    ClassParameter.from(int.class, state));
        }
        Screens.pass(3000);
    }

    private static View byText(View root, String text) {
        return byText(root, text, true);
    }

    private static View byText(View root, String text, boolean whole) {
        if (root instanceof TextView) {
            String shown = ((TextView) root).getText().toString();
            if (whole ? shown.equals(text) : shown.contains(text)) {
                return root;
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = byText(((ViewGroup) root).getChildAt(i), text, whole);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
