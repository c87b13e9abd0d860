package com.jalbenia.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;

import com.jalbenia.im.chat.listeners.MessageSendListener;
import com.jalbenia.im.chat.model.QBChatMessage;

import com.jalbenia.im.contacts.model.MessageRecords;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.dialog.listeners.SocketConnectionListener;
import android.content.Context;

import internet.callback.QBEntityCallback;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.jalbenia.im.chat.model.DownLoadFileEntity;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.chat.query.FindFilesByWordQuery;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.users.model.QBUserFile;
import com.jalbenia.im.wemeeting.utils.download.DownloadListner;
import com.jalbenia.im.wemeeting.utils.download.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * The IM jobs between the signed-in app user and a second user (Peer), through the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ImJobsTest {

    private StandInServer server;
    private Peer bob;
    private String me;
    private SocketConnectionListener socketListener;
    private volatile boolean authenticated;
    private volatile boolean signedOutElsewhere;

    @Before
    public void signIn() throws Exception {
        server = Accounts.startServer(0);
        me = Accounts.register(server, "13800000001", "Ann").getUserInfo().getId();
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("13800000001");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        socketListener = new SocketConnectionListener() {
            public void onConnectSuccess() {
            }

            public void onConnectFailure() {
            }

            public void singleSignOn() {
                signedOutElsewhere = true;
            }

            public void onConnecting() {
            }

            public void onAuthSuccess() {
                authenticated = true;
            }
        };
        QBChatService.getInstance().addSocketListener(socketListener);
        login.findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        Screens.follow(login);
        bob = Peer.signIn(server, "13800000002", "Bob");
    }

    @After
    public void stop() {
        if (bob != null) {
            bob.close();
        }
        QBChatService.getInstance().removeSocketListener(socketListener);
        QBChatService.getInstance().disconnect();
        server.stop();
    }

    private QBChatDialog privateDialogWithBob() throws Exception {
        return TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance()
                .createDialogWithSelectedUsers(Collections.singletonList(user(bob)), cb));
    }

    /** Records the outcome of one outgoing message. */
    static final class Sent implements MessageSendListener {
        volatile QBChatMessage message;
        volatile JSONObject error;
        volatile boolean done;

        @Override
        public void onSending(String msgType, QBChatMessage message, String dialogId) {
        }

        @Override
        public void onSendSuccess(String oldId, String msgType, QBChatMessage message, String dialogId) {
            this.message = message;
            done = true;
        }

        @Override
        public void onSendFailure(JSONObject error, QBChatMessage message, String dialogId) {
            this.error = error;
            done = true;
        }

        @Override
        public void onFileFailure(QBChatMessage message, String dialogId) {
            done = true;
        }

        void await() throws InterruptedException {
            for (int i = 0; i < 200 && !done; i++) {
                Screens.pass(50);
            }
            assertTrue("sent: " + error, message != null);
        }
    }

    @Test
    public void textsHistoryReadMarksAndRecallPassBetweenTheTwoPhones() throws Exception {
        assertTrue(authenticated);
        QBChatDialog dialog = privateDialogWithBob();
        String dialogId = dialog.getDialogId();
        Sent sent = new Sent();
        IMManager.getInstance().sendTextMessage(IMManager.getInstance().buildTextMessage(dialogId, "hi Bob"), sent);
        JSONObject got = bob.awaitItem(i -> "hi Bob".equals(i.optJSONObject("msgData").optString("message")), 10000);
        assertEquals(me, got.optString("senderEasyrtcid"));
        sent.await();
        String mine = sent.message.getId();
        assertEquals(got.optJSONObject("msgData").optString("_id"), mine);

        String hers = bob.send(dialogId, "hi Ann", null).getJSONObject("msgData").getString("_id");
        for (int i = 0; i < 100 && MessageDbManager.getInstance(context()).getMessageByMessageId(hers) == null; i++) {
            Screens.pass(50);
        }
        assertEquals("hi Ann", MessageDbManager.getInstance(context()).getMessageByMessageId(hers).getBody());

        bob.send(dialogId, "third", null);
        MessageRecords page = TestCallback.<MessageRecords>ok(cb -> IMManager.getInstance().updateMessages(dialogId, "2", "0", "", cb));
        assertEquals(Arrays.asList("third", "hi Ann"), bodies(page.getMessageList()));
        page = TestCallback.<MessageRecords>ok(cb -> IMManager.getInstance().updateMessages(dialogId, "2", "0", hers, cb));
        assertEquals(Arrays.asList("hi Bob"), bodies(page.getMessageList()));

        TestCallback.run(cb -> WeMeetingDialogManager.getInstance().dialogMessageRead(dialog, cb));
        assertEquals(me, bob.awaitItem("message:read", 10000).getJSONObject("msgData").getString("user_id"));

        TestCallback.ok(cb -> IMManager.getInstance().revokeMessage(mine, cb));
        JSONObject recall = bob.awaitItem(i -> "recallMessage".equals(i.optJSONObject("msgData").optString("operation")), 10000);
        assertEquals(mine, recall.getJSONObject("msgData").getString("data"));
    }

    @Test
    public void anImageAndAFileAreUploadedReceivedDownloadedAndListedInMyFiles() throws Exception {
        String dialogId = privateDialogWithBob().getDialogId();
        File image = write("photo.jpg", "jpeg bytes");
        Sent sent = new Sent();
        IMManager.getInstance().sendImageMessage(IMManager.getInstance().buildImageMessage(image, dialogId), image,
                dialogId, sent);
        JSONObject got = bob.awaitItem("image", 10000).getJSONObject("msgData");
        assertEquals("jpeg bytes", bob.fetch(got.getString("message")));
        sent.await();

        File doc = write("report.txt", "the report");
        QBChatMessage file = IMManager.getInstance().buildNewFileMessage(dialogId, Arrays.asList(me, bob.id),
                "report.txt", doc.length(), "txt", doc.getPath());
        Sent fileSent = new Sent();
        IMManager.getInstance().sendNewFileMessage(file, dialogId, context().getCacheDir().getPath(), null, fileSent);
        String url = bob.awaitItem("file", 10000).getJSONObject("msgData").getString("message");
        assertEquals("the report", bob.fetch(url));
        fileSent.await();

        String fileId = url.substring(url.lastIndexOf("/") + 1);
        assertEquals(200, TestCallback.<DownLoadFileEntity>ok(cb -> IMManager.getInstance().downloadFile(fileId, me, cb))
                .getCode());
        File saved = new File(context().getCacheDir(), "saved.txt");
        DownloadManager.getInstance().add(url, context().getCacheDir().getPath(), "saved.txt", new DownloadListner() {
            public void onDownloadSuccess() {
            }

            public void onDownloading(float progress) {
            }

            public void onDownloadFailed() {
            }

            public void onCancel() {
            }

            public void onPause() {
            }
        });
        for (int i = 0; i < 100 && !saved.isFile(); i++) {
            Screens.pass(50);
        }
        assertEquals("the report", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        List<QBUserFile> mine = TestCallback.<List<QBUserFile>>ok(cb -> IMManager.getInstance().getFileByPage(-1, me, -1, 1, 15, cb));
        assertEquals(Arrays.asList("report.txt"), names(mine));
        assertEquals(Arrays.asList("report.txt"), names(TestCallback.<List<QBUserFile>>ok(cb ->
                new FindFilesByWordQuery("repo", -1, me, -1, 1, 100).performAsync((QBEntityCallback<List<QBUserFile>>) cb))));
        assertEquals(0, names(TestCallback.<List<QBUserFile>>ok(cb ->
                new FindFilesByWordQuery("photo", -1, me, -1, 1, 100).performAsync((QBEntityCallback<List<QBUserFile>>) cb))).size());
        TestCallback.ok(cb -> IMManager.getInstance().deleteFile(Arrays.asList(mine.get(0).getFileId()), cb));
        assertEquals(0, TestCallback.<List<QBUserFile>>ok(cb -> IMManager.getInstance().getFileByPage(-1, me, -1, 1, 15, cb)).size());
    }

    @Test
    public void aGroupIsCreatedRenamedChangedPinnedMutedAndLeft() throws Exception {
        Peer carol = Peer.signIn(server, "13800000003", "Carol");
        try {
            QBChatDialog group = TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance()
                    .createDialogWithSelectedUsers(Arrays.asList(user(bob), user(carol)), cb));
            assertEquals(QBDialogType.GROUP, group.getType());
            assertEquals(new HashSet<String>(Arrays.asList(me, bob.id, carol.id)), new HashSet<String>(group.getOccupants()));
            QbDialogDbManager local = QbDialogDbManager.getInstance(context());

            TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance().updateDialogName(group, "Team", cb));
            assertEquals("Team", notice(bob, "updateDialogName").getString("data"));
            assertEquals("Team", local.getDialogById(group.getDialogId()).getName());

            TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance().updateDialogUserIds(group,
                    Arrays.asList(carol.id), false, cb));
            assertEquals(carol.id, notice(bob, "pullUser").getString("data"));
            assertFalse(local.getDialogById(group.getDialogId()).getOccupants().contains(carol.id));
            TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance().updateDialogUserIds(group,
                    Arrays.asList(carol.id), true, cb));
            assertEquals(carol.id, notice(bob, "pushUser").getString("data"));

            TestCallback.run(cb -> WeMeetingDialogManager.getInstance().putDialogTop(group, cb));
            TestCallback.run(cb -> WeMeetingDialogManager.getInstance().setDialogMute(group, cb));
            assertTrue(local.getDialogById(group.getDialogId()).isTop());
            assertTrue(local.getDialogById(group.getDialogId()).isMute());

            TestCallback.run(cb -> WeMeetingDialogManager.getInstance().leaveGroup(group, cb));
            JSONObject onServer = ((JSONObject) bob.get("chat/dialog/findDialogsByIds", "ids", group.getDialogId()))
                    .getJSONArray("dialogs").getJSONObject(0);
            assertEquals(Arrays.asList(bob.id, carol.id).toString().replace(" ", ""),
                    onServer.getJSONArray("occupants_ids").toString().replace("\"", ""));
        } finally {
            carol.close();
        }
    }

    @Test
    public void friendRequestsAreAnsweredAndListedAndPhoneContactsSavedAndRemoved() throws Exception {
        Peer carol = Peer.signIn(server, "13800000003", "Carol");
        try {
            TestCallback.ok(cb -> WeMeetingContactsManager.getInstance().addFriend(bob.id, "Bobby", "hello", cb));
            assertEquals("validate", bob.awaitItem("Ntf:friend", 10000).getJSONObject("msgData").getString("opration"));
            bob.post("friend/updateFriendRequest", "userId", me, "status", "1", "memo", "");

            carol.post("friend/addFriendRequest", "userId", me, "memo", "", "description", "hi");
            QbUsersDbManager users = QbUsersDbManager.getInstance(context());
            for (int i = 0; i < 100 && (users.getUserById(carol.id) == null
                    || users.getUserById(carol.id).getType() != QBUserType.WAITING); i++) {
                Screens.pass(50);
            }
            assertEquals(QBUserType.WAITING, users.getUserById(carol.id).getType());
            TestCallback.ok(cb -> WeMeetingContactsManager.getInstance().updateFriendStatus(carol.id, "1", "", cb));
            assertEquals("consent", carol.awaitItem(i -> "consent".equals(i.optJSONObject("msgData").optString("opration")),
                    10000).getJSONObject("msgData").getString("opration"));

            List<String> friends = new ArrayList<String>();
            for (QBUser friend : TestCallback.<ArrayList<QBUser>>ok(cb -> WeMeetingContactsManager.getInstance().loadUsers(1, cb))) {
                friends.add(friend.getId());
            }
            assertEquals(new HashSet<String>(Arrays.asList(bob.id, carol.id)), new HashSet<String>(friends));

            QBContact contact = new QBContact();
            contact.setPhone(bob.phone);
            contact.setFullName("Bob B");
            TestCallback.ok(cb -> WeMeetingContactsManager.getInstance().saveContacts(Arrays.asList(contact), me, cb));
            assertEquals(1, TestCallback.<ArrayList<QBUser>>ok(cb -> WeMeetingContactsManager.getInstance().getContacts(null, cb)).size());
            TestCallback.ok(cb -> WeMeetingContactsManager.getInstance().deleteContacts(Arrays.asList(contact), me, cb));
            assertEquals(0, TestCallback.<ArrayList<QBUser>>ok(cb -> WeMeetingContactsManager.getInstance().getContacts(null, cb)).size());
        } finally {
            carol.close();
        }
    }

    @Test
    public void signingInOnAnotherPhoneIsReported() throws Exception {
        Peer.signIn(server, "13800000001", "Ann").close();
        for (int i = 0; i < 200 && !signedOutElsewhere; i++) {
            Screens.pass(50);
        }
        assertTrue(signedOutElsewhere);
    }

    private static QBUser user(Peer peer) {
        QBUser user = new QBUser();
        user.setId(peer.id);
        user.setFullName(peer.name);
        return user;
    }

    /** The msgData of the Ntf:Dialog notice of the operation that the peer received. */
    private static JSONObject notice(Peer peer, String operation) throws Exception {
        return peer.awaitItem(i -> operation.equals(i.optJSONObject("msgData").optString("operation")), 10000)
                .getJSONObject("msgData");
    }

    private static File write(String name, String content) throws IOException {
        File file = new File(context().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<String> names(List<QBUserFile> files) {
        List<String> names = new ArrayList<String>();
        for (QBUserFile file : files) {
            names.add(file.getFileName());
        }
        return names;
    }

    private static List<String> bodies(List<QBChatMessage> messages) {
        List<String> bodies = new ArrayList<String>();
        for (QBChatMessage message : messages) {
            bodies.add(message.getBody());
        }
        return bodies;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
