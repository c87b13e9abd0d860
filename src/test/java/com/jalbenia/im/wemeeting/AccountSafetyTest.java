package com.jalbenia.im.wemeeting;

import static com.jalbenia.im.wemeeting.StartAndSignInTest.signIn;
import static com.jalbenia.im.wemeeting.StartAndSignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.QBSettings;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbFriendsRequestDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.wemeeting.appUpdate.UpdateNotificationDialog;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.auth.activity.LoginAgainActivity;
import com.jalbenia.im.wemeeting.auth.activity.QRLoginConfirmActivity;
import com.jalbenia.im.wemeeting.contact.activity.AddFriendActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SettingActivity;
import com.jalbenia.im.wemeeting.core.activity.SwitchApiActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.CaptureActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.WrongQrCodeActivity;
import com.jalbenia.im.wemeeting.unlock.gesturePassword.ChangeGesturePasswordActivity;
import com.jalbenia.im.wemeeting.unlock.gesturePassword.CreateGesturePasswordActivity;
import com.jalbenia.im.wemeeting.unlock.gesturePassword.ForgetGestureActivity;
import com.jalbenia.im.wemeeting.unlock.gesturePassword.UnlockGesturePasswordActivity;
import com.jalbenia.im.wemeeting.user.activity.MyCollectionsActivity;
import com.jalbenia.im.wemeeting.utils.PreferenceUtil;
import com.jalbenia.im.wemeeting.utils.lockPattern.LockPatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import standin.StandInServer;

/**
 * A6 to A10: signing out, the environment switch, the QR sign-in of another device, the gesture lock and
 * the update offer.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSafetyTest {

    /**
     * The account most tests sign in with; the re-login screen shows it masked as 1380****0001.
     */
    private static final String PHONE = "13800000001";
    private StandInServer server;

    @Before
    public void startServer() {
        // A fresh install: the app's singletons (stored user, chat socket) outlive Robolectric's application.
        SharedPreferencesUtil.clearQbUser();
        QBChatService.getInstance().disconnect();
        startServer(0);
    }

    private void startServer(int latestVersion) {
        server = Accounts.startServer(latestVersion);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signingOutInSettingsOpensTheReLoginWhichRefusesAWrongPassword() throws Exception {
        MainActivity main = signIn(server, PHONE);
        // Settings is launched directly; its sign-out confirmation is the latest dialog shown.
        SettingActivity settings = Screens.launch(SettingActivity.class, new Intent());
        settings.findViewById(R.id.tv_log_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Screens.pass(500);
        // The confirmed sign-out removes the stored user within half a second.
        assertFalse(SharedPreferencesUtil.hasQbUser());
        Activity again = Screens.follow(settings);
        assertEquals(LoginAgainActivity.class, again.getClass());
        assertEquals("1380****0001", ((TextView) again.findViewById(R.id.phone_number)).getText().toString());
        type(again, R.id.edit_user_password, "wrong11");
        again.findViewById(R.id.button_login).performClick();
        Screens.pass(1000);
        // A wrong password starts no screen, so follow returns null and the user stays signed out.
        assertNull(Screens.follow(again));
        assertFalse(SharedPreferencesUtil.hasQbUser());
        type(again, R.id.edit_user_password, Accounts.PASSWORD);
        again.findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        // Only the right password leads on to the main screen and stores the user again.
        assertEquals(MainActivity.class, Screens.follow(again).getClass());
        assertTrue(SharedPreferencesUtil.hasQbUser());
    }

    @Test
    public void anotherAccountSigningInAfterASignOutKeepsNoneOfTheLastOnesChats() throws Exception {
        String ann = Accounts.register(server, PHONE, "Ann").getUserInfo().getId();
        Peer bob = Peer.signIn(server, "13800000002", "Bob");
        Accounts.register(server, "13800000003", "Carol");
        // A chat Bob opens with Ann as its member, made before Ann's app signs in.
        String chat = server.createDialog(bob.id, 3, "", Collections.singletonList(ann));
        logIn(Screens.launch(LoginActivityDemo.class, new Intent()), PHONE);
        QbDialogDbManager dialogs = QbDialogDbManager.getInstance(RuntimeEnvironment.getApplication());
        // Logging in brought Bob's chat into the local dialog table.
        assertNotNull(dialogs.getDialogById(chat));
        // Ann's friend Bob (his request is kept), and a favourite of hers loaded on her favourites screen
        bob.post("friend/addFriendRequest", "userId", ann, "description", "I am Bob");
        // Two seconds let Bob's friend request reach Ann before she accepts it.
        Screens.pass(2000);
        TestCallback.ok(cb -> WeMeetingContactsManager.getInstance().updateFriendStatus(bob.id, "1", "", cb));
        TestCallback.<ArrayList<QBUser>>ok(cb -> WeMeetingContactsManager.getInstance().loadUsers(1L, cb));
        collect(ann, chat);
        // One favourite row is shown for Ann before the sign-out.
        assertEquals(1, shownItems(Screens.launch(MyCollectionsActivity.class, new Intent()), R.id.list_collections));
        // Bob's connection is closed before the sign-out so only Ann's session remains.
        bob.close();

        SettingActivity settings = Screens.launch(SettingActivity.class, new Intent());
        settings.findViewById(R.id.tv_log_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Screens.pass(500);
        Activity again = Screens.follow(settings);
        // tv_left leaves the re-login screen for another login screen, on which Carol then signs
        // in.
        again.findViewById(R.id.tv_left).performClick();
        Activity main = logIn(Screens.follow(again), "13800000003");
        assertEquals(MainActivity.class, main.getClass());
        // The new account's local dialog table no longer holds Ann's chat.
        assertNull(dialogs.getDialogById(chat));
        // nor her friends, favourites and friend requests: Carol has one favourite of her own
        collect(SharedPreferencesUtil.getQbUser().getId(), chat);
        // Expected: no users in Carol's list, only her own one favourite, and no friend requests
        // left from Ann.
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(shownItems(main, R.id.list_users),
                shownItems(Screens.launch(MyCollectionsActivity.class, new Intent()), R.id.list_collections),
                // what the new-friends screen lists (opening it would tie Consts' update folder to this test)
                QbFriendsRequestDbManager.getInstance(main).getAllFriendsRequest().size()));
    }

    /** Saves a message of the chat as a favourite of the user. */
    private static void collect(String user, String chat) throws Exception {
        // Builds a text message in the given chat to store as the favourite.
        QBChatMessage note = IMManager.getInstance().buildTextMessage(chat, "note");
        // The favourite's key is the message id prefixed with "message".
        TestCallback.ok(cb -> WMUser.saveUserFavorites(user, note, note.getType(),
                Collections.singletonList(note.getBody()), "message" + note.getId(), cb));
    }

    /** The rows a list of the screen shows once it has loaded, headers and footers left out. */
    private static int shownItems(Activity screen, int listId) throws Exception {
        // One second lets the screen's list load before it is counted.
        Screens.pass(1000);
        ListView list = (ListView) screen.findViewById(listId);
        // Example: an adapter count of 3 with one header and one footer gives 1 shown row.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Returns the screen the login starts after three seconds, or null when it starts none.
     */
    private static Activity logIn(Activity login, String phone) throws Exception {
        type(login, R.id.edit_phone_number, phone);
        type(login, R.id.edit_user_password, Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        return Screens.follow(login);
    }

    @Test
    public void aSignInOnAnotherPhoneSignsThisOneOut() throws Exception {
        MainActivity main = signIn(server, PHONE);
        Screens.pass(2000);
        // A second session on the same phone number, as a sign-in on another device.
        Peer other = Peer.signIn(server, PHONE, "Ann");
        Screens.pass(3000);
        // The other device disconnects before the checks; the app has by then signed itself out.
        other.close();
        assertFalse(SharedPreferencesUtil.hasQbUser());
        assertEquals(LoginAgainActivity.class, Screens.follow(main).getClass());
    }

    @Test
    public void aRefusedSessionSignsOut() throws Exception {
        MainActivity main = signIn(server, PHONE);
        WMAuth.getBaseService().setToken("forgotten");
        WMAuth.getBaseService().setPaaSToken("forgotten");
        Activity add = Screens.launch(AddFriendActivity.class,
                new Intent().putExtra("userId", SharedPreferencesUtil.getQbUser().getId()));
        // The friend screen's requests are refused during these two seconds, which signs the app
        // out.
        Screens.pass(2000);
        assertFalse(SharedPreferencesUtil.hasQbUser());
        assertEquals(LoginAgainActivity.class, Screens.follow(add).getClass());
    }

    @Test
    public void switchingTheEnvironmentStoresItSignsOutAndUsesItsServers() throws Exception {
        signIn(server, PHONE);
        Screens.pass(2000);
        SwitchApiActivity screen = Screens.launch(SwitchApiActivity.class, new Intent());
        // button3 stores 2 under pref_api_type, moves the server domain to test_api_domain and
        // signs out, as the three asserts check.
        screen.findViewById(R.id.button3).performClick();
        Screens.pass(500);
        assertEquals(2, PreferenceUtil.getInt("pref_api_type", 0));
        assertEquals(screen.getString(R.string.test_api_domain), QBSettings.getInstance().getServerApiDomain());
        assertFalse(SharedPreferencesUtil.hasQbUser());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScannerRoutesSignInCodesAndCards() throws Exception {
        MainActivity main = signIn(server, PHONE);
        String me = SharedPreferencesUtil.getQbUser().getId();
        String key = server.qrLoginKey();
        CaptureActivity capture = Screens.launch(CaptureActivity.class, new Intent());
        // The login key is typed into the text field, not scanned with the camera.
        type(capture, R.id.edit_qr_text, key);
        capture.findViewById(R.id.button_qr_confirm).performClick();
        Screens.pass(1000);
        Activity confirm = Screens.follow(capture);
        assertEquals(QRLoginConfirmActivity.class, confirm.getClass());
        ((QRLoginConfirmActivity) confirm).confirmQRLogin(null);
        Screens.pass(1000);
        assertEquals(me, server.qrConfirmedBy(key));

        // A code no device asked for.
        capture = Screens.launch(CaptureActivity.class, new Intent());
        type(capture, R.id.edit_qr_text, "web-login-42");
        capture.findViewById(R.id.button_qr_confirm).performClick();
        Screens.pass(1000);
        assertEquals(WrongQrCodeActivity.class, Screens.follow(capture).getClass());

        // A card picked as a picture from the gallery.
        capture = Screens.launch(CaptureActivity.class, new Intent());
        // A card code carrying the signed-in user's id after wid=.
        File picture = qrPicture("https://im.example/introduction.html?wid=" + me);
        capture.findViewById(R.id.publico_include_tv_right).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivity();
        // The pick screen is not run; its result hands back the file URI as a chosen picture.
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Screens.pass(500);
        Activity profile = Screens.follow(capture);
        // On failure the message shows the latest toast.
        assertEquals(ShadowToast.getTextOfLatestToast(), UserInfoActivity.class, profile.getClass());
    }

    private static File qrPicture(String text) throws Exception {
        // A 300 by 300 module matrix, copied pixel by pixel, black for set modules and white
        // elsewhere.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        // Written to the cache directory as qr.png, replacing any earlier picture of that name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Draws the cells (row * 3 + column) on the screen's pattern view with one finger. */
    private static void draw(Activity screen, int viewId, int... cells) {
        LockPatternView view = (LockPatternView) screen.findViewById(viewId);
        // Width and height of one of the three by three cells.
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Touches each cell's centre; cell 5 gives x = (5 % 3 + 0.5) * w = 2.5w and y = (5 / 3
            // + 0.5) * h = 1.5h.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    (cells[i] % 3 + 0.5f) * w, (cells[i] / 3 + 0.5f) * h, 0));
        }
        // Lifting the finger on the last cell ends the pattern; every event shares one timestamp.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                (cells[cells.length - 1] % 3 + 0.5f) * w, (cells[cells.length - 1] / 3 + 0.5f) * h, 0));
    }

    /**
     * The top row left to right, then down the right column: five cells.
     */
    private static final int[] GESTURE = {0, 1, 2, 5, 8};

    /**
     * The create screen takes the pattern twice, once to set it and once to confirm, then must be
     * finishing.
     */
    private static void createGesture(Activity from) throws Exception {
        CreateGesturePasswordActivity.start(from);
        Activity create = Screens.follow(from);
        draw(create, R.id.gesturepwd_create_lockview, GESTURE);
        draw(create, R.id.gesturepwd_create_lockview, GESTURE);
        assertTrue(create.isFinishing());
    }

    /**
     * Reads the gesture flag kept for the stored user in the local users table: 1 after one is
     * created, 0 after it is deleted.
     */
    private static int gestureFlag() {
        QBUser me = SharedPreferencesUtil.getQbUser();
        return QbUsersDbManager.getInstance(RuntimeEnvironment.getApplication()).getIsHasGestureById(me.getId());
    }

    @Test
    public void aGestureIsAskedAtStartAndCanBeChangedAndDeleted() throws Exception {
        MainActivity main = signIn(server, PHONE);
        createGesture(main);
        assertEquals(1, gestureFlag());

        // With a gesture set, starting the app leads to the unlock screen instead of the main
        // screen.
        Activity lock = Screens.startApp();
        assertEquals(UnlockGesturePasswordActivity.class, lock.getClass());
        draw(lock, R.id.gesturepwd_unlock_lockview, 0, 1, 2, 4);
        // After one wrong pattern of four cells, the unlock text must contain "4".
        assertTrue(((TextView) lock.findViewById(R.id.gesturepwd_unlock_text)).getText().toString().contains("4"));
        draw(lock, R.id.gesturepwd_unlock_lockview, GESTURE);
        assertEquals(MainActivity.class, Screens.follow(lock).getClass());

        // true opens the change flow, which after the right pattern goes on to create a new
        // gesture.
        ChangeGesturePasswordActivity.start(main, true);
        Activity change = Screens.follow(main);
        draw(change, R.id.gesturepwd_unlock_lockview, GESTURE);
        assertEquals(CreateGesturePasswordActivity.class, Screens.follow(change).getClass());

        // false deletes the gesture after the right pattern, so the next start goes straight to
        // the main screen.
        ChangeGesturePasswordActivity.start(main, false);
        Activity delete = Screens.follow(main);
        draw(delete, R.id.gesturepwd_unlock_lockview, GESTURE);
        assertEquals(0, gestureFlag());
        assertEquals(MainActivity.class, Screens.startApp().getClass());
    }

    @Test
    public void aForgottenGestureTakesThePasswordAndFiveWrongOnesSignOut() throws Exception {
        MainActivity main = signIn(server, PHONE);
        createGesture(main);
        Activity lock = Screens.startApp();
        lock.findViewById(R.id.gesturepwd_unlock_forget).performClick();
        Activity forget = Screens.follow(lock);
        assertEquals(ForgetGestureActivity.class, forget.getClass());
        type(forget, R.id.edit_user_password, Accounts.PASSWORD);
        forget.findViewById(R.id.button_validate).performClick();
        // Robolectric does not pass results between screens by itself, so result code 1 is handed
        // to the lock screen for the request it started.
        shadowOf(lock).receiveResult(shadowOf(lock).peekNextStartedActivityForResult().intent, 1, new Intent());
        assertEquals(0, gestureFlag());
        assertEquals(MainActivity.class, Screens.follow(lock).getClass());

        createGesture(main);
        lock = Screens.startApp();
        // Five wrong patterns in a row sign the app out.
        for (int i = 0; i < 5; i++) {
            draw(lock, R.id.gesturepwd_unlock_lockview, 3, 4, 5, 8);
        }
        Screens.pass(500);
        assertFalse(SharedPreferencesUtil.hasQbUser());
        assertEquals(LoginAgainActivity.class, Screens.follow(lock).getClass());
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalledOrIgnored() throws Exception {
        server.stop();
        startServer(10203);
        // Lets the app request package installs, so the install step can proceed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = signIn(server, PHONE);
        Screens.pass(1000);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof UpdateNotificationDialog);
        // On failure the message lists the main screen's visible texts.
        assertTrue(Screens.texts(main).toString(), ((TextView) offer.findViewById(R.id.tv_title)).getText().toString().contains("1.2.3"));
        offer.findViewById(R.id.btn_update).performClick();
        Dialog mobileData = ShadowDialog.getLatestDialog();
        // A second dialog, if one appears after pressing update, is confirmed so the download goes
        // on.
        if (mobileData != offer) {
            mobileData.findViewById(R.id.positiveButton).performClick();
        }
        Screens.pass(3000);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Three seconds later the app starts an install intent with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());

        Screens.launch(MainActivity.class, new Intent());
        Screens.pass(1000);
        offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btn_ignore).performClick();
        Screens.launch(MainActivity.class, new Intent());
        Screens.pass(1000);
        // After ignoring, a new main screen shows no new dialog: the latest is still the ignored
        // offer.
        assertTrue(ShadowDialog.getLatestDialog() == offer);
    }
}
