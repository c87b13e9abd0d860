/*
 * Runs end-to-end call and meeting scenarios on Robolectric. The app user registers and logs in
 * through the real login screen, and one or more `Peer` clients exchange signaling JSON with the
 * app through the server started for each test. Each test clicks through the chat, profile, ring
 * and call screens. It then checks view state, the signals the peer receives and the call records
 * saved in the message database. Robolectric neither runs started services nor opens started
 * screens, so every action that starts one is followed by `runServices()` or `next()`. Teardown
 * destroys the services and clears the shared session and chat connection, so the next test starts
 * clean.
 */
package com.jalbenia.im.wemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.MessageDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.WeMeetingDialogManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.videochat.webrtc.QBMediaStreamManager;
import com.jalbenia.im.videochat.webrtc.WeMeetingRTCManager;
import com.jalbenia.im.videochat.webrtc.WebRtcSessionManager;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.dialog.activity.SelectDialogMemberActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.AudioCallingActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.AudioMeetingActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.IncomeCallActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.VideoCallingActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.VideoMeetingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.webrtc.AudioTrack;
import org.webrtc.VideoTrack;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

/**
 * G1 to G4: calls and meetings between the signed-in app user (Ann) and a second phone (Peer Bob), through the
 * chat's buttons, the call screens and the call service, with signals relayed by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * Sent as the `sdp` of every offer that `peerCalls` builds and every answer that `bobAnswers`
     * builds. It holds a version line, one audio media line and its rtpmap; the app's own SDP is
     * checked separately in g2.
     */
    private static final String SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";

    /**
     * Started fresh in `signIn` and stopped last in `stop`, after the services and peers that talk
     * to it are gone.
     */
    private StandInServer server;
    private Peer bob;
    /**
     * The app user's id from registration, used as an opponent id in peer calls and compared with
     * `senderEasyrtcid` on signals the app sends.
     */
    private String me;
    /**
     * The screen the login led to; `next(main)` follows calls that ring while no chat screen is
     * open.
     */
    private Activity main;
    /**
     * Controllers that `runServices` built, at most one per service class, because a later start
     * of the same class reuses the existing controller. All are destroyed in `stop`.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = Accounts.startServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before login so the permission checks on the call paths pass; the g1 video test
        // revokes `CAMERA` once to take the denied branch.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Overlays must be allowed for hiding a call to add the floating window that
        // `floatingWindow()` looks for.
        ShadowSettings.setCanDrawOverlays(true);
        // The account must exist before the login screen submits its credentials; only the
        // returned id is kept.
        me = Accounts.register(server, "13900000001", "Ann").getUserInfo().getId();
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("13900000001");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        // Gives the sign-in round trip 3000 ms of simulated time before the started screen is
        // followed.
        Screens.pass(3000);
        main = Screens.follow(login);
        assertNotNull(main);
        // Services started during sign-in are created here, before the peer signs in and can send
        // signals.
        runServices();
        bob = Peer.signIn(server, "13900000002", "Bob");
    }

    @After
    public void stop() {
        // Services are destroyed before the peer and server go away, so their teardown still has a
        // connection to close.
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        if (bob != null) {
            bob.close();
        }
        // The session manager is a process-wide instance from `getInstance`, so a call left open
        // by a failing test is cleared before the next test.
        WebRtcSessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentSession(null);
        QBChatService.getInstance().disconnect();
        server.stop();
    }

    /**
     * Robolectric only records startService and stopSelf: this creates and starts the services the app started,
     * destroys those that stopped themselves, and lets screens bind to the call service.
     */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Iterates over a copy because stopped controllers are removed from `services` inside the
        // loop.
        for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
            // A service that called `stopSelf` is destroyed and forgotten, so its next start
            // builds a new instance and registers a new binder.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                services.remove(service);
            }
        }
        // Drains the queue of recorded `startService` intents until it returns `null`; intents
        // added while a service starts are picked up in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getExtras() == null) {
                continue; // a screen binding to the call service, which Robolectric records too
            }
            // The intent must be explicit: the service class is loaded from its component name.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = null;
            // Keeps the last controller whose class matches exactly, so a repeated start reaches
            // the running instance instead of creating a second one.
            for (ServiceController<? extends Service> service : services) {
                controller = service.get().getClass() == type ? service : controller;
            }
            if (controller == null) {
                // A new service is built with `create()`. Its `onBind` result is registered for
                // the component, so screens calling `bindService` receive that binder.
                controller = Robolectric.buildService(type, intent).create();
                services.add(controller);
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                        controller.get().onBind(intent));
            }
            // Each intent is delivered through `onStartCommand` with flags 0 and startId 1, the
            // same startId for every start.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    private QBChatDialog privateDialogWithBob() throws Exception {
        QBUser other = new QBUser();
        other.setId(bob.id);
        // The created dialog is delivered through the callback that `TestCallback.ok` supplies;
        // only `bob`'s id is passed, the app user is not added here.
        QBChatDialog dialog = TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance()
                .createDialogWithSelectedUsers(Collections.singletonList(other), cb));
        knowMembers(dialog);
        return dialog;
    }

    /** The members are Ann's contacts: the app keeps them locally (as its contact sync does). */
    private static void knowMembers(QBChatDialog dialog) {
        // More than one occupant means the dialog holds the app user as well as the chosen users;
        // any other result fails here, before a screen opens.
        assertTrue(dialog.getOccupantUsers().size() > 1);
        for (QBUser user : dialog.getOccupantUsers()) {
            // Every occupant is saved, the app user included, so screens that look members up
            // locally find their names.
            QbUsersDbManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        }
    }

    private QBChatDialog groupWith(Peer... peers) throws Exception {
        List<QBUser> users = new ArrayList<>();
        for (Peer peer : peers) {
            QBUser user = new QBUser();
            // Only the id is set; names and other fields come back in the created dialog's
            // occupants.
            user.setId(peer.id);
            users.add(user);
        }
        QBChatDialog dialog = TestCallback.<QBChatDialog>ok(cb -> WeMeetingDialogManager.getInstance()
                .createDialogWithSelectedUsers(users, cb));
        knowMembers(dialog);
        return dialog;
    }

    /** Picks the member in the picker the screen opened and hands the choice back to the screen. */
    private void pick(Activity screen, String name) throws Exception {
        // The picker was started for result; its request supplies both the picker's intent and the
        // request to answer later.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The same start also sits in the plain started-activity queue, so it is popped here and
        // does not remain queued as the screen's next started activity.
        shadowOf(screen).getNextStartedActivity();
        Activity picker = Screens.launch(SelectDialogMemberActivity.class, request.intent);
        Screens.pass(1500);
        ListView list = picker.findViewById(R.id.list_select_users);
        // Every row whose full name equals `name` is clicked, through a view built fresh by the
        // adapter; with two equal names both rows are clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((QBUser) list.getAdapter().getItem(i)).getFullName())) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        picker.findViewById(R.id.text_confirm).performClick();
        // Hands the picker's result code and intent back to the screen as the answer to the
        // original request, as `onActivityResult` would receive it.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** A call signal from the peer (sdp: an offer). */
    private String peerCalls(Peer peer, QBChatDialog dialog, int callType, String... opponents) throws Exception {
        // A new session id per call, returned so the test can later hang up exactly that session.
        String sessionId = UUID.randomUUID().toString();
        JSONArray ids = new JSONArray();
        for (String id : opponents) {
            ids.put(id);
        }
        // `dialogType` is sent as the string form of the dialog type's code, while `callType`
        // stays numeric.
        JSONObject call = new JSONObject().put("signalType", "call").put("sessionID", sessionId)
                .put("dialogID", dialog.getDialogId()).put("dialogType", String.valueOf(dialog.getType().getCode()))
                .put("callType", callType).put("callerID", peer.id).put("opponentsIDs", ids).put("sdp", SDP);
        // Only call types 3 and 4, the ones the private-dialog tests use, carry a recipient, which
        // is the first opponent. For example, `peerCalls(bob, dialog, 4, me)` sets `recipientID`
        // to `me`; meetings of type 5 omit it.
        if (callType == 3 || callType == 4) {
            call.put("recipientID", opponents[0]);
        }
        JSONObject ack = peer.signal(dialog.getDialogId(), call);
        // The server acknowledges each signal; an acknowledgement with `msgType` "error" fails the
        // test with its full JSON.
        assertFalse(ack.toString(), "error".equals(ack.optString("msgType")));
        return sessionId;
    }

    private void peerHangsUp(Peer peer, QBChatDialog dialog, String sessionId) throws Exception {
        // A hangUp needs only the signal type and the session id; its acknowledgement is not
        // checked.
        peer.signal(dialog.getDialogId(), new JSONObject().put("signalType", "hangUp").put("sessionID", sessionId));
    }

    /** Opens the chat and lets it load the dialog and its members. */
    private ChatActivity openChat(QBChatDialog dialog) throws Exception {
        ChatActivity chat = Screens.launch(ChatActivity.class, new Intent().putExtra("dialog", dialog));
        Screens.pass(1500);
        return chat;
    }

    /** Lets time pass, runs what the app started and opens the screen it started last. */
    private Activity next(Activity from) throws Exception {
        // Runs up to 20 rounds of 500 ms and 200 ms, so at most 14 s of simulated time pass.
        // Services run between the waits because a started service may itself start the screen.
        // The result stays `null` if nothing opened.
        Activity next = null;
        for (int i = 0; i < 20 && next == null; i++) {
            Screens.pass(500);
            runServices();
            Screens.pass(200);
            next = Screens.follow(from);
        }
        return next;
    }

    /** Bob's first signal of the type. */
    private JSONObject bobGets(final String signalType) throws Exception {
        // Matches only items with `msgType` "signaling", so `msgData` is read only on those; waits
        // at most 10000 ms for the first match.
        return bob.awaitItem(i -> "signaling".equals(i.optString("msgType"))
                && signalType.equals(i.optJSONObject("msgData").optString("signalType")), 10000);
    }

    /** Bob answers a call signal (an SDP answer to the app's offer). */
    private void bobAnswers(String signalType, JSONObject call) throws Exception {
        JSONObject data = call.getJSONObject("msgData");
        // The answer copies the session, call type, caller and opponents from the received call.
        // It addresses the sender's easyrtc id, which is the app user, and is posted to the call's
        // `targetRoom`.
        JSONObject answer = new JSONObject().put("signalType", signalType).put("sessionID", data.getString("sessionID"))
                .put("callType", data.getInt("callType")).put("callerID", data.getString("callerID"))
                .put("opponentsIDs", data.getJSONArray("opponentsIDs")).put("recipientID", call.getString("senderEasyrtcid"))
                .put("sdp", SDP);
        JSONObject ack = bob.signal(call.getString("targetRoom"), answer);
        assertFalse(ack.toString(), "error".equals(ack.optString("msgType")));
    }

    /** The call records (type 6) the app keeps for the dialog. */
    private List<QBChatMessage> records(String dialogId) {
        List<QBChatMessage> records = new ArrayList<>();
        for (QBChatMessage message : MessageDbManager.getInstance(RuntimeEnvironment.getApplication())
                .getAllMessagesByDialog(dialogId)) {
            // Keeps only messages of type 6, in the order the database returns them, so `get(0)`
            // in the tests is the first record returned.
            if (message.getType() == 6) {
                records.add(message);
            }
        }
        return records;
    }

    /** The call's floating window, if one shows. */
    private static View floatingWindow() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Scans every view added to the window manager and returns the first one containing the
        // window chronometer; other overlays are ignored.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            if (view.findViewById(R.id.window_chronometer) != null) {
                return view;
            }
        }
        return null;
    }

    /** Lets the app's answer time (60 s by default) run out. */
    private void ringOut() throws Exception {
        // Advances the main looper clock by 60 s so timers scheduled up to then fire. The extra
        // pass and `runServices()` then let the resulting hang-up reach the services and destroy
        // any that stopped themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Screens.pass(1500);
        runServices();
    }

    /** A private field: the local tracks of the call (the org.webrtc stand-in keeps their enabled state), the camera. */
    private static Object field(Object owner, String name) throws Exception {
        // `getDeclaredField` looks only at the runtime class itself, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static QBMediaStreamManager media() {
        // Only valid while a call is active: with no current session the chained call has nothing
        // to ask for its stream manager.
        return WeMeetingRTCManager.getInstance().getCurrentSession().getMediaStreamManager();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at (10, 10), 50 ms apart, dispatched straight to the view. This reaches
        // a touch listener on the floating window, which `performClick` would bypass.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void g1AnAudioCallFromTheChatIsAnsweredHiddenAndHungUp() throws Exception {
        QBChatDialog dialog = privateDialogWithBob();
        ChatActivity chat = openChat(dialog);
        // In a private dialog the chat's call button starts an audio call without a picker.
        chat.findViewById(R.id.send_call_tv).performClick();
        Activity calling = next(chat);
        assertEquals(AudioCallingActivity.class, calling.getClass());
        assertTrue(Screens.texts(calling).toString(), Screens.texts(calling).contains("Bob"));

        JSONObject call = bobGets("call");
        // The test expects call type 4 for the chat's audio call.
        assertEquals(4, call.getJSONObject("msgData").getInt("callType"));
        bobAnswers("accept", call);
        Screens.pass(1000);
        // After the accept, the waiting tip hides and the call timer shows.
        assertEquals(View.GONE, calling.findViewById(R.id.text_waiting_tip).getVisibility());
        assertEquals(View.VISIBLE, calling.findViewById(R.id.chronometer_timer_audio_call).getVisibility());

        calling.findViewById(R.id.toggle_mic).performClick();
        // Muting disables the local audio track held by the session's stream manager.
        assertFalse(((AudioTrack) field(media(), "audioTrack")).enabled());
        AudioManager audio = (AudioManager) calling.getSystemService(Context.AUDIO_SERVICE);
        boolean speaker = audio.isSpeakerphoneOn();
        calling.findViewById(R.id.toggle_speaker).performClick();
        // Compared with the value before the click, so the check holds whichever way the speaker
        // started.
        assertEquals(!speaker, audio.isSpeakerphoneOn());

        calling.findViewById(R.id.button_hide).performClick();
        // Hiding finishes the calling screen and leaves the call running in the floating window.
        assertTrue(calling.isFinishing());
        View floating = floatingWindow();
        assertNotNull(floating);
        tap(floating);
        // Tapping the window reopens the audio screen, and the window is removed.
        calling = next(calling);
        assertEquals(AudioCallingActivity.class, calling.getClass());
        assertNull(floatingWindow());

        calling.findViewById(R.id.button_hangup_call).performClick();
        JSONObject record = bob.awaitItem("videochat", 10000);
        // Hanging up sends the peer a videochat record whose message starts with the expected
        // duration prefix.
        assertTrue(record.toString(), record.getJSONObject("msgData").getString("message").startsWith("通话时长"));
        Screens.pass(1000);
        runServices();
        assertNull(WeMeetingRTCManager.getInstance().getCurrentSession());
        assertNull(floatingWindow());
        // The record is the chat's only message: the call's signals are not listed.
        assertEquals(1, MessageDbManager.getInstance(chat).getAllMessagesByDialog(dialog.getDialogId()).size());
        // Exactly one call record for this first call.
        assertEquals(1, records(dialog.getDialogId()).size());
        // The chat screen lists the record's text.
        assertTrue(Screens.describe(chat), Screens.texts(chat).contains(record.getJSONObject("msgData").getString("message")));

        // Bob calls back: the answered call opens the audio screen here, and ends when Bob hangs up.
        String sessionId = peerCalls(bob, dialog, 4, me);
        // The incoming call opens the ring screen from the open chat.
        Activity ring = next(chat);
        ring.findViewById(R.id.layout_accept_call).performClick();
        calling = next(ring);
        assertEquals(AudioCallingActivity.class, calling.getClass());
        // Accepting sends an accept signal back to the caller.
        bobGets("accept");
        peerHangsUp(bob, dialog, sessionId);
        Screens.pass(1500);
        runServices();
        assertTrue(calling.isFinishing());
        // The answered call adds a second record once the peer hangs up.
        assertEquals(2, records(dialog.getDialogId()).size());
    }

    @Test
    public void g1AnUnansweredCallTimesOutOnEitherSide() throws Exception {
        QBChatDialog dialog = privateDialogWithBob();
        ChatActivity chat = openChat(dialog);
        chat.findViewById(R.id.send_call_tv).performClick();
        Activity calling = next(chat);
        bobGets("call");
        // The caller's timer runs out while the peer never answers.
        ringOut();
        assertTrue(calling.isFinishing());
        // The timeout sends the peer a hangUp signal.
        bobGets("hangUp");
        // The caller's own wait (30, 45 or 60 s, a setting) ended the ring: the stand-in records it as cancelled.
        assertEquals("已取消", bob.awaitItem("videochat", 10000).getJSONObject("msgData").getString("message"));
        Screens.pass(1000);
        assertNull(WeMeetingRTCManager.getInstance().getCurrentSession());
        // The app's own record holds the same text the peer received.
        assertEquals("已取消", records(dialog.getDialogId()).get(0).getBody());

        peerCalls(bob, dialog, 4, me);
        Activity ring = next(chat);
        assertEquals(IncomeCallActivity.class, ring.getClass());
        // An unanswered incoming call also ends its ring screen and clears the session.
        ringOut();
        assertTrue(ring.isFinishing());
        assertNull(WeMeetingRTCManager.getInstance().getCurrentSession());
    }

    @Test
    public void g1AVideoCallFromBobsProfileIsRejectedAndBobsAudioCallIsRejectedOnTheRingScreen() throws Exception {
        QBChatDialog dialog = privateDialogWithBob();
        Activity profile = Screens.launch(UserInfoActivity.class, new Intent().putExtra("userId", bob.id));
        Screens.pass(1500);
        // Without the camera the call is dropped.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.layout_new_call).performClick();
        // The new-call button opens a popup whose video item starts the video call.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.video_call).performClick();
        Screens.pass(1500);
        // Delivers the denial through the request code of the last permission request, as the
        // system would after a refused prompt.
        profile.onRequestPermissionsResult(shadowOf(profile).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denied call never creates a session.
        assertNull(WeMeetingRTCManager.getInstance().getCurrentSession());
        shadowOf(profile).clearNextStartedActivities(); // the permissions screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.layout_new_call).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.video_call).performClick();
        // With the camera granted again, the same steps open the video calling screen.
        Activity calling = next(profile);
        assertEquals(VideoCallingActivity.class, calling.getClass());
        assertEquals("Bob", ((TextView) calling.findViewById(R.id.text_opponent_name)).getText().toString());
        JSONObject call = bobGets("call");
        // The test expects call type 3 for a video call.
        assertEquals(3, call.getJSONObject("msgData").getInt("callType"));
        // The peer rejects the offer, which finishes the calling screen and records the rejection.
        bobAnswers("reject", call);
        Screens.pass(1500);
        runServices();
        assertTrue(calling.isFinishing());
        assertEquals("已拒绝", records(dialog.getDialogId()).get(0).getBody());

        peerCalls(bob, dialog, 4, me);
        // With no chat open, the ring screen is followed from `main`.
        Activity ring = next(main);
        assertEquals(IncomeCallActivity.class, ring.getClass());
        ring.findViewById(R.id.layout_reject_call).performClick();
        // Rejecting on the ring screen sends a reject signal to the caller.
        bobGets("reject");
        Screens.pass(1500);
        runServices();
        assertTrue(ring.isFinishing());
        assertNull(WeMeetingRTCManager.getInstance().getCurrentSession());
        assertEquals(2, records(dialog.getDialogId()).size());
    }

    @Test
    public void g2BobsVideoCallRingsIsAcceptedWithCameraControlsAndEndsWhenBobHangsUp() throws Exception {
        // Camera 0 faces front and camera 1 keeps the default facing, which is back. Switching
        // from the front camera therefore leaves `isCurrentCameraFront` false.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        QBChatDialog dialog = privateDialogWithBob();
        String sessionId = peerCalls(bob, dialog, 3, me);
        Activity ring = next(main);
        assertEquals(IncomeCallActivity.class, ring.getClass());
        assertTrue(Screens.describe(ring), Screens.texts(ring).contains("Bob"));

        ring.findViewById(R.id.layout_accept_call).performClick();
        Activity video = next(ring);
        assertEquals(VideoCallingActivity.class, video.getClass());
        // The app's accept carries its own SDP, which starts with a version line.
        assertTrue(bobGets("accept").getJSONObject("msgData").getString("sdp").startsWith("v=0"));
        Screens.pass(1000);
        assertEquals(View.VISIBLE, video.findViewById(R.id.timer_chronometer_action_bar).getVisibility());
        CompoundButton camera = video.findViewById(R.id.toggle_camera_close);
        // Two clicks disable and then re-enable the local video track.
        camera.performClick();
        assertFalse(((VideoTrack) field(media(), "videoTrack")).enabled());
        camera.performClick();
        assertTrue(((VideoTrack) field(media(), "videoTrack")).enabled());
        video.findViewById(R.id.toggle_camera_switch).performClick();
        Screens.pass(500);
        assertEquals(false, field(video, "isCurrentCameraFront"));

        video.findViewById(R.id.button_hide).performClick();
        NotificationManager notifications = (NotificationManager) video.getSystemService(Context.NOTIFICATION_SERVICE);
        // Hiding also posts notification 2017, whose content intent reopens the video calling
        // screen.
        Intent back = shadowOf(shadowOf(notifications).getNotification(2017).contentIntent).getSavedIntent();
        assertEquals(VideoCallingActivity.class.getName(), back.getComponent().getClassName());
        tap(floatingWindow());
        video = next(video);
        assertEquals(VideoCallingActivity.class, video.getClass());
        assertNull(floatingWindow());

        // The peer's hangUp on the accepted session ends the call on this side.
        peerHangsUp(bob, dialog, sessionId);
        Screens.pass(1500);
        runServices();
        assertTrue(video.isFinishing());
        assertNull(WeMeetingRTCManager.getInstance().getCurrentSession());
        assertTrue(records(dialog.getDialogId()).get(0).getBody().startsWith("通话时长"));
    }

    @Test
    public void g3AnAudioMeetingStartsFromTheGroupInvitesAMemberAndEndsWhenAllLeave() throws Exception {
        // `carol` is closed in `finally`, so a failed assertion does not leave her connection
        // open.
        Peer carol = Peer.signIn(server, "13900000003", "Carol");
        try {
            QBChatDialog group = groupWith(bob, carol);
            ChatActivity chat = openChat(group);
            chat.findViewById(R.id.send_call_tv).performClick();
            // In a group the call button opens the member picker, and picking `bob` starts the
            // audio meeting with him.
            pick(chat, "Bob");
            Activity meeting = next(chat);
            assertEquals(AudioMeetingActivity.class, meeting.getClass());
            JSONObject call = bobGets("call");
            // The test expects call type 2 for a group audio meeting.
            assertEquals(2, call.getJSONObject("msgData").getInt("callType"));
            bobAnswers("accept", call);
            Screens.pass(1000);

            RecyclerView members = meeting.findViewById(R.id.list_opponents);
            // The invite control sits in the last row of the opponents list.
            members.getChildAt(members.getChildCount() - 1).findViewById(R.id.image_meeting_invite).performClick();
            pick(meeting, "Carol");
            Screens.pass(1000);
            // `carol` receives her own call signal for the running meeting.
            carol.awaitItem(i -> "call".equals(i.optJSONObject("msgData").optString("signalType")), 10000);

            meeting.findViewById(R.id.layout_hangup_call).performClick();
            // Leaving while others remain sends hangUp with `isEnd` "false", since the meeting
            // does not end for them.
            assertEquals("false", bobGets("hangUp").getJSONObject("msgData").optString("isEnd"));
            // Once `bob` leaves too, the meeting screen finishes and the record is saved.
            peerHangsUp(bob, group, call.getJSONObject("msgData").getString("sessionID"));
            Screens.pass(1500);
            runServices();
            assertTrue(meeting.isFinishing());
            assertEquals("电话会议结束", records(group.getDialogId()).get(0).getBody());
        } finally {
            carol.close();
        }
    }

    @Test
    public void g3ARejectedVideoMeetingIsJoinedFromTheChatsBannerAndEndsThenOneIsStartedHere() throws Exception {
        Peer carol = Peer.signIn(server, "13900000003", "Carol");
        try {
            QBChatDialog group = groupWith(bob, carol);
            ChatActivity chat = openChat(group);
            // A type 5 meeting from `bob` with three opponents, the caller included.
            String sessionId = peerCalls(bob, group, 5, bob.id, me, carol.id);
            Activity ring = next(chat);
            assertEquals(IncomeCallActivity.class, ring.getClass());
            ring.findViewById(R.id.layout_reject_call).performClick();
            Screens.pass(1500);
            View banner = chat.findViewById(R.id.layout_meeting_info);
            assertEquals(View.VISIBLE, banner.getVisibility());
            // After the reject, the banner still offers the running meeting and shows its text for
            // one participant.
            assertEquals("1人正在进行会议", ((TextView) chat.findViewById(R.id.text_meeting)).getText().toString());

            banner.performClick();
            // The banner opens a confirm popup; its positive button joins the meeting.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.positiveButton).performClick();
            Activity meeting = next(chat);
            assertEquals(VideoMeetingActivity.class, meeting.getClass());
            // Joining sends `bob` a join signal whose sender is the app user.
            assertEquals(me, bob.awaitItem(i -> "join".equals(i.optJSONObject("msgData").optString("signalType")), 10000)
                    .getString("senderEasyrtcid"));

            meeting.findViewById(R.id.layout_hangup_call).performClick();
            bobGets("hangUp");
            Screens.pass(1000);
            runServices();
            assertTrue(meeting.isFinishing());
            assertNull(WeMeetingRTCManager.getInstance().getCurrentSession());
            // The meeting ends only when its caller hangs up; the banner then hides.
            peerHangsUp(bob, group, sessionId);
            Screens.pass(1500);
            assertEquals(View.GONE, banner.getVisibility());
            assertEquals("视频会议结束", records(group.getDialogId()).get(0).getBody());

            // A video meeting of my own, ended by me while Bob is still rung.
            chat.findViewById(R.id.send_video_tv).performClick();
            pick(chat, "Bob");
            meeting = next(chat);
            assertEquals(VideoMeetingActivity.class, meeting.getClass());
            bob.awaitItem(i -> me.equals(i.optJSONObject("msgData").optString("callerID"))
                    && "call".equals(i.optJSONObject("msgData").optString("signalType")), 10000);
            // The app leaves its own meeting while `bob` is still being rung, which finishes the
            // screen and adds a second record.
            meeting.findViewById(R.id.layout_hangup_call).performClick();
            Screens.pass(1500);
            runServices();
            assertTrue(meeting.isFinishing());
            assertEquals(2, records(group.getDialogId()).size());
        } finally {
            carol.close();
        }
    }
}
