package com.jalbenia.im.wemeeting.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;


import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.ImageView;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.server.auth.utils.TokenUtils;
import com.jalbenia.im.wemeeting.contact.activity.AddFriendActivity;
import com.jalbenia.im.wemeeting.contact.activity.DataSettingActivity;
import com.jalbenia.im.wemeeting.contact.activity.LocalContactActivity;
import com.jalbenia.im.wemeeting.contact.activity.SayHelloActivity;
import com.jalbenia.im.wemeeting.contact.activity.SearchFriendActivity;
import com.jalbenia.im.wemeeting.core.activity.SettingActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.CompanyContactWebActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoNotRegisteActivity;
import org.robolectric.Robolectric;
import com.jalbenia.im.core.utils.PaaSTokenUtils;
import com.jalbenia.im.wemeeting.ui_demo.activity.EditNickNameActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Peer;
import com.jalbenia.im.QueryOnlyProvider;
import com.jalbenia.im.Screens;
import com.jalbenia.im.chat.QBChatService;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.db.DbHelper;
import com.jalbenia.im.db.QbFriendsRequestDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.utils.NewRequestNumUtil;
import com.jalbenia.im.server.auth.model.RegisterResponseModel;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.utils.Consts;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.contact.activity.NewFriendsActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * E1-E8: the contacts tab, friend requests, adding friends, phone contacts, profiles, inviters, the company
 * directory and the black list, driven through their screens against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /** Ann is in the stand-in's company directory (companies.json). */
    private static final String ANN = "13800000001";

    /**
     * Replaced for each test by startServer and stopped in stopServer.
     */
    private StandInServer server;
    /**
     * Set by account when ANN is registered there, so signIn does not register her a second time.
     * JUnit creates a new test instance per test method, so this starts false every time.
     */
    private boolean registered;
    /**
     * Every Peer from peer is kept here so stopServer can close it, even when a test fails
     * partway.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void startServer() {
        server = Accounts.startServer(0);
        // the local store and the request badge are singletons that outlive a test: start empty
        SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDb();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        while (tables.moveToNext()) {
            db.delete(tables.getString(0), null, null);
        }
        tables.close();
        // The pending-request count is cleared as well, so e1's badge starts at zero.
        NewRequestNumUtil.clearAll(RuntimeEnvironment.getApplication());
        AddressBook.people.clear();
        // Registers AddressBook as the provider for ContactsContract.AUTHORITY. The contacts
        // screens' queries then reach the people list.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** The phone's address book: contacts with one number each, {id, name, number}. */
    public static class AddressBook extends QueryOnlyProvider {
        /**
         * Each entry is {id, name, number}. It is static so tests can fill it before the provider
         * instance exists, and startServer clears it.
         */
        static final List<String[]> people = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The greedy pattern removes everything up to the last '=' and the spaces after it,
            // leaving the value. For example, "contact_id = 3" becomes "3". A null selection gives
            // null, which matches no row.
            String contact = selection == null ? null : selection.replaceAll(".*=\\s*", "");
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "contact_id", "data1"});
            for (String[] person : people) {
                // A Contacts query returns every person. A Phone query returns only the person
                // whose id equals the selection value, and any other URI returns an empty cursor.
                // The id fills both _id and contact_id, and the number goes in data1.
                if (uri.equals(ContactsContract.Contacts.CONTENT_URI) || phones && person[0].equals(contact)) {
                    cursor.addRow(new Object[]{person[0], person[1], person[0], person[2]});
                }
            }
            return cursor;
        }
    }

    @After
    public void stopServer() {
        // Peers are closed before the app's chat disconnects and before the server stops.
        for (Peer peer : peers) {
            peer.close();
        }
        QBChatService.getInstance().disconnect();
        server.stop();
    }

    private Peer peer(String phone, String name) throws Exception {
        Peer peer = Peer.signIn(server, phone, name);
        peers.add(peer);
        return peer;
    }

    /** Signs Ann in through the sign-in screen and returns the home screen. */
    private MainActivity signIn() throws Exception {
        // Grants the app's declared permissions and contact access up front, so no screen stops at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Consts.PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        if (!registered) {
            Accounts.register(server, ANN, "Ann");
        }
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText(ANN);
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        Screens.pass(3000);
        // The extra two seconds after following let the home screen's contact loading finish
        // before tests read its lists.
        MainActivity main = (MainActivity) Screens.follow(login);
        Screens.pass(2000);
        return main;
    }

    private static String me() {
        // The id comes from the app's signed-in user, and peers address their requests to it.
        return com.jalbenia.im.chat.IMManager.getCurrentUser().getId();
    }

    /** Makes an account before the app signs in (the app's registration calls would replace its session). */
    private RegisterResponseModel.Data account(String phone, String name) throws Exception {
        // Marks ANN as registered so signIn skips its own registration. This call must come before
        // signIn.
        if (phone.equals(ANN)) {
            registered = true;
        }
        return Accounts.register(server, phone, name);
    }

    /** Makes the two friends on the stand-in: other asks, me (an IM token) agrees. */
    private void befriend(RegisterResponseModel.Data me, RegisterResponseModel.Data other) throws Exception {
        imCall(other.getPaaStoken(), "POST", "friend/addFriendRequest", "userId", me.getUserInfo().getId());
        imCall(me.getPaaStoken(), "POST", "friend/updateFriendRequest", "userId", other.getUserInfo().getId(), "status", "1");
    }

    /** An IM API call with the given token, as an account that is not on a phone here. */
    private String imCall(String token, String method, String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Joins the key/value pairs as a URL-encoded form. For example, ("userId", "42",
            // "status", "1") becomes "userId=42&status=1". An odd number of arguments throws when
            // it reaches the missing value.
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/" + path
                + (method.equals("GET") && form.length() > 0 ? "?" + form : "")).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("WM-Token", token);
        if (!method.equals("GET")) {
            http.setDoOutput(true);
            http.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test, with the path as the message. The body is
        // returned as a UTF-8 string.
        assertEquals(path, 200, http.getResponseCode());
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The rows of a list as its adapter draws them. */
    private static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Header and footer views are skipped. For example, with 1 header, no footer and 18 items,
        // positions 1 to 17 are built. getView with a null convertView builds a new row each time,
        // so clicks on it run the adapter's listeners.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The screen the app started last. */
    private static Intent started() {
        // Takes the next queued started intent from the application. Each call removes one, so
        // consecutive calls return successive screens.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Returns null for a hidden TextView. This lets callers tell rows that show a section
        // letter from rows that do not.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void e1TheContactsTabListsFriendsAToZWithTheSideBarAndTheHeaderEntries() throws Exception {
        // ANN is registered before signIn, so the seventeen friendships already exist when the
        // contacts tab first loads.
        RegisterResponseModel.Data ann = account(ANN, "Ann");
        String[] names = {"Zoe", "Amy", "陈明", "Bob", "李雷", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jon", "Kim",
                "Max", "Ned", "Oda", "7Up"};
        for (int i = 0; i < names.length; i++) {
            // Phones run from 13900000010 to 13900000026, one for each name in order.
            befriend(ann, account(String.valueOf(13900000010L + i), names[i]));
        }
        MainActivity main = signIn();

        ListView list = (ListView) main.findViewById(R.id.list_users);
        List<String> shown = new ArrayList<>();
        List<String> letters = new ArrayList<>();
        for (View row : rows(list)) {
            shown.add(text(row, R.id.text_user_login));
            if (text(row, R.id.first_letter) != null) {
                letters.add(text(row, R.id.first_letter));
            }
        }
        // The expected order places 陈明 under C and 李雷 under L with the Latin names, while "7Up"
        // comes last. Each name starts a different letter, so every row shows a section letter.
        assertEquals(Arrays.asList("Amy", "Bob", "陈明", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jon", "Kim", "李雷",
                "Max", "Ned", "Oda", "Zoe", "7Up"), shown);
        // 17 letters for 17 rows. "7Up" falls under "#", after Z.
        assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "Z", "#"),
                letters);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sidebar).getVisibility());
        assertEquals("Example Trading Co.", ((TextView) main.findViewById(R.id.tv_company_name)).getText().toString());
        assertEquals("Sales", ((TextView) main.findViewById(R.id.tv_department_name)).getText().toString());

        // a request arriving live shows its count on the new-friends entry
        peer("13900000001", "Pat").post("friend/addFriendRequest", "userId", me(), "description", "hello");
        Screens.pass(2000);
        assertEquals("1", text(main.findViewById(R.id.v_new_contact), R.id.text_request_todo_count));
    }

    @Test
    public void e2RequestsAreListedArriveLiveAndAreAccepted() throws Exception {
        MainActivity main = signIn();
        Peer bob = peer("13900000001", "Bob");
        bob.post("friend/addFriendRequest", "userId", me(), "description", "I am Bob");
        Screens.pass(2000);
        main.findViewById(R.id.v_new_contact).performClick();
        // Screens.follow(main) picks up the request list started by the click above.
        NewFriendsActivity requests = (NewFriendsActivity) Screens.follow(main);
        Screens.pass(1000);
        ListView list = (ListView) requests.findViewById(R.id.lv_friend);
        // Only Bob's request exists at this point, so row 0 is his and tv2 shows his description.
        assertEquals("I am Bob", text(rows(list).get(0), R.id.tv2));

        Peer carl = peer("13900000002", "Carl");
        carl.post("friend/addFriendRequest", "userId", me(), "description", "I am Carl");
        Screens.pass(2000);
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, R.id.tv1));
        }
        // Carl's request arrives while the list is open and must appear alongside Bob's, with
        // exactly two rows.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Bob", "Carl")) && names.size() == 2);

        // Carl's row is located by its name, because the order of the two rows is not asserted.
        rows(list).get(names.indexOf("Carl")).findViewById(R.id.tv_status0).performClick();
        Screens.pass(2000);
        carl.awaitItem("Ntf:friend", 5000);
        assertEquals(1, ((JSONArray) ((JSONObject) carl.get("friend/findFriendShipByUserID"))
                .getJSONArray("friendSchemas")).length());
        assertEquals(QBUserType.FRIEND, QbUsersDbManager.getInstance(main).getUserById(carl.id).getType());
        assertTrue(requests.isFinishing());
        Intent home = started(); // the chat with Carl
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The intent the accept started is delivered to the existing home screen by reflection,
        // since Activity.onNewIntent is protected.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, home));
        Screens.pass(2000);
        // Carl becomes the first row of the contact list.
        assertEquals("Carl", text(rows((ListView) main.findViewById(R.id.list_users)).get(0), R.id.text_user_login));
        // Handling that intent goes on to open a chat.
        assertEquals(ChatActivity.class.getName(), started().getComponent().getClassName());

        // back from the list, the home screen learns of the one request still open
        main.findViewById(R.id.v_new_contact).performClick();
        requests = (NewFriendsActivity) Screens.follow(main);
        Screens.pass(1000);
        requests.onBackPressed();
        Intent result = shadowOf(requests).getResultIntent();
        assertEquals(1, result.getIntExtra("new_request_num", 0));
        // Bob's request is still open after Carl's was accepted, so it is the one returned.
        assertEquals(bob.id, ((QBFriendsRequest.FriendRequestDatasBean) result.getSerializableExtra("new_request"))
                .getApplicantUserId());
    }

    @Test
    public void e3AFriendIsFoundRecommendedAndAskedWithAGreetingAndMyQrCodeIsShown() throws Exception {
        MainActivity main = signIn();
        Peer dora = peer("13900000004", "Dora");
        dora.post("contacts/saveContactsSchema", "contactsJson",
                "{\"contactsSchemas\":[{\"phone\":\"" + ANN + "\",\"fullName\":\"Ann\"}]}");
        Peer eve = peer("13900000005", "Eve");
        AddFriendActivity.start(main, me());
        AddFriendActivity add = (AddFriendActivity) Screens.follow(main);
        Screens.pass(1500);
        // This row view stays in use after the search and QR steps below, and its add button is
        // clicked at the end.
        View recommended = rows((ListView) add.findViewById(R.id.recommend_friends)).get(0);
        assertEquals("Dora", text(recommended, R.id.tv1));

        add.findViewById(R.id.view_search).performClick();
        SearchFriendActivity search = (SearchFriendActivity) Screens.follow(add);
        ((EditText) search.findViewById(R.id.edit_search)).setText(eve.phone);
        search.findViewById(R.id.text_search).performClick();
        Screens.pass(1500);
        Intent profile = started();
        // Searching by Eve's phone opens a profile, identified by the "userId" extra.
        assertEquals(eve.id, profile.getStringExtra("userId"));

        add.findViewById(R.id.v_qrcode).performClick();
        Activity qr = Screens.follow(add);
        assertTrue(((ImageView) qr.findViewById(R.id.img_qr_code)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Ann", text(qr.findViewById(android.R.id.content), R.id.tv_user_name));
        // an avatar that fails to load still leaves the code shown, without it in the centre
        QBUser stored = SharedPreferencesUtil.getQbUser();
        stored.setAvatar(server.baseUrl() + "/no-such-avatar.png");
        SharedPreferencesUtil.saveQbUser(stored);
        add.findViewById(R.id.v_qrcode).performClick();
        Activity qrWithAvatar = Screens.follow(add);
        // Polls up to 50 times, sleeping 100 ms and passing 100 each time, so the QR drawing has
        // up to about five seconds to finish.
        for (int i = 0; i < 50 && ((ImageView) qrWithAvatar.findViewById(R.id.img_qr_code)).getDrawable() == null; i++) {
            Thread.sleep(100);
            Screens.pass(100);
        }
        assertTrue(((ImageView) qrWithAvatar.findViewById(R.id.img_qr_code)).getDrawable() instanceof BitmapDrawable);

        // The add button on the recommended row leads to the greeting screen.
        recommended.findViewById(R.id.tv_status1).performClick();
        SayHelloActivity hello = (SayHelloActivity) Screens.follow(add);
        ((EditText) hello.findViewById(R.id.ed_word)).setText("Hi Dora, it is Ann");
        hello.findViewById(R.id.btn_send).performClick();
        Screens.pass(1500);
        // Dora must receive the greeting text exactly as typed.
        JSONObject request = dora.awaitItem("Ntf:friend", 5000).getJSONObject("msgData");
        assertEquals("Hi Dora, it is Ann", request.getString("description"));
        assertTrue(hello.isFinishing());
    }

    @Test
    public void e4PhoneContactsAreSyncedShowWhoIsRegisteredAndAreAddedOrInvited() throws Exception {
        MainActivity main = signIn();
        Peer bob = peer("13900000001", "Bob");
        // Bob's number is stored in a formatted form, with country code, spaces and dashes. It
        // must still match his account 13900000001.
        AddressBook.people.add(new String[]{"1", "Bob", "+86 139-0000-0001"});
        AddressBook.people.add(new String[]{"2", "Fred", "13900000006"});
        AddressBook.people.add(new String[]{"3", "Gina", "13900000007"});
        // Ann's own number is in the address book but must not appear among the shown rows.
        AddressBook.people.add(new String[]{"4", "Me", ANN});
        main.findViewById(R.id.v_local_contact).performClick();
        LocalContactActivity contacts = (LocalContactActivity) Screens.follow(main);
        // The connectivity broadcast goes out on the application. The loop below waits up to 30
        // times 500 for the upload and the match to finish.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ListView list = (ListView) contacts.findViewById(R.id.list_users);
        List<String> shown = new ArrayList<>();
        for (int wait = 0; wait < 30 && !shown.contains("Bob(Bob) 添加"); wait++) {
            Screens.pass(500);
            shown.clear();
            for (View row : rows(list)) {
                // Each row is read as its name plus its action label. A registered contact shows
                // "Name(account name) 添加" and the others show "邀请".
                shown.add(text(row, R.id.tv_name) + " " + text(row, R.id.tv_isEucUser));
            }
        }
        assertEquals(Arrays.asList("Bob(Bob) 添加", "Fred 邀请", "Gina 邀请"), shown);
        // After the sync, Bob's recommendations list Ann first.
        JSONArray recommended = (JSONArray) bob.get("friend/getRecommendationUser");
        assertEquals(me(), recommended.getJSONObject(0).getString("_id"));

        // Row 2 is Gina, who is not registered. Her action starts an SMS compose intent to her
        // number.
        rows(list).get(2).findViewById(R.id.tv_isEucUser).performClick();
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000007", sms.getDataString());

        // Clicking Fred's row opens the profile screen for people who are not registered.
        list.performItemClick(rows(list).get(1), 1, 1);
        Screens.pass(1500);
        Activity fred = Screens.follow(contacts);
        assertEquals(UserInfoNotRegisteActivity.class, fred.getClass());
        fred.findViewById(R.id.tv_invite_friend).performClick();
        Screens.pass(1000);
        assertTrue(new JSONObject(imCall(Peer.signIn(server, "13900000006", "Fred").imToken, "POST",
                "friend/register/recommendationUser", "size", "10")).getJSONArray("inviter").toString().contains(me()));

        // Bob's row action opens the greeting screen. Sending without typing must deliver the
        // default greeting shown below.
        rows(list).get(0).findViewById(R.id.tv_isEucUser).performClick();
        SayHelloActivity hello = (SayHelloActivity) Screens.follow(contacts);
        hello.findViewById(R.id.btn_send).performClick();
        Screens.pass(1500);
        assertEquals("我是Ann,请求添加你为好友。", bob.awaitItem("Ntf:friend", 5000).getJSONObject("msgData")
                .getString("description"));
    }

    @Test
    public void e5AProfileAcceptsSetsAMemoChatsAndTheFriendSettingsSendTheCardAndUnfriend() throws Exception {
        MainActivity main = signIn();
        Peer bob = peer("13900000001", "Bob");
        bob.post("friend/addFriendRequest", "userId", me(), "description", "I am Bob");
        Screens.pass(2000);
        // Bob's request is open when his profile opens, so the profile shows the request and can
        // accept it.
        UserInfoActivity.start(main, bob.id);
        UserInfoActivity profile = (UserInfoActivity) Screens.follow(main);
        Screens.pass(2000);
        assertTrue(Screens.texts(profile).contains("Bob:I am Bob"));
        profile.findViewById(R.id.layout_accept).performClick();
        Screens.pass(2000);
        // Bob's notification must carry "consent", and the local request record must have status
        // "1".
        assertEquals("consent", bob.awaitItem("Ntf:friend", 5000).getJSONObject("msgData").getString("opration"));
        assertEquals("1", QbFriendsRequestDbManager.getInstance(main).queryRequestRecord(bob.id).getStatusX());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        UserInfoActivity.start(main, bob.id);
        profile = (UserInfoActivity) Screens.follow(main);
        Screens.pass(2000);
        assertEquals("Bob", text(profile.findViewById(R.id.parent_user_info), R.id.text_memo));
        assertEquals(View.GONE, profile.findViewById(R.id.v_when_have_memo).getVisibility());
        profile.findViewById(R.id.layout_memo).performClick();
        // The memo editor's intent is taken from the queue and launched by hand. Its result is
        // then passed back to the profile, since Robolectric does not route results.
        Intent editing = started();
        Activity memo = Screens.launch(EditNickNameActivity.class, editing);
        ((EditText) memo.findViewById(R.id.edit_name)).setText("Bobby");
        memo.findViewById(R.id.publico_include_tv_right).performClick();
        shadowOf(profile).receiveResult(editing, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
        Screens.pass(1500);
        assertTrue(imCall(PaaSTokenUtils.getCurrentToken(), "GET", "friend/findFriendShipByUserID").contains("Bobby"));
        assertEquals("Bobby", QbUsersDbManager.getInstance(main).getUserMemo(bob.id));
        UserInfoActivity.start(main, bob.id);
        profile = (UserInfoActivity) Screens.follow(main);
        Screens.pass(2000);
        assertEquals("Bobby", text(profile.findViewById(R.id.parent_user_info), R.id.text_memo));
        // With a memo set, the profile shows the memo and keeps the original name in
        // v_when_have_memo.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.v_when_have_memo).getVisibility());
        assertEquals("Bob", text(profile.findViewById(R.id.v_when_have_memo), R.id.text_name));
        profile.findViewById(R.id.layout_new_chat).performClick();
        Screens.pass(2000);
        Intent chat = started();
        // The new chat carries Bob as the first of its "new_chat_users".
        assertEquals(bob.id, ((List<QBUser>) chat.getSerializableExtra("new_chat_users")).get(0).getId());

        DataSettingActivity.start(profile, bob.id);
        DataSettingActivity settings = (DataSettingActivity) Screens.follow(profile);
        settings.findViewById(R.id.sendCard).performClick();
        // Sending the card starts a screen whose "message" extra recommends Bob.
        QBChatMessage card = (QBChatMessage) started().getSerializableExtra("message");
        assertEquals(bob.id, card.getExtra().getRecommend_user_id());
        settings.findViewById(R.id.tv_unFriend).performClick();
        Screens.pass(2000);
        assertEquals(0, ((JSONObject) bob.get("friend/findFriendShipByUserID")).getJSONArray("friendSchemas").length());
        assertEquals(QBUserType.STRANGER, QbUsersDbManager.getInstance(main).getUserById(bob.id).getType());

        // a stranger's profile offers to add him
        UserInfoActivity.start(settings, bob.id);
        profile = (UserInfoActivity) Screens.follow(settings);
        Screens.pass(2000);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_add_friend).getVisibility());
        profile.findViewById(R.id.layout_add_friend).performClick();
        ((SayHelloActivity) Screens.follow(profile)).findViewById(R.id.btn_send).performClick();
        Screens.pass(1500);
        // Waits until Bob receives a notification whose text includes a "validate" operation.
        bob.awaitItem(item -> item.toString().contains("\"opration\":\"validate\""), 5000);

        // each has asked the other: the profile still loads
        bob.post("friend/addFriendRequest", "userId", me(), "description", "I am Bob");
        Screens.pass(2000);
        UserInfoActivity.start(profile, bob.id);
        profile = (UserInfoActivity) Screens.follow(profile);
        Screens.pass(2000);
        assertEquals(View.GONE, profile.findViewById(R.id.view_loading_parent).getVisibility());
        assertEquals("Bobby", text(profile.findViewById(R.id.parent_user_info), R.id.text_memo));
    }

    @Test
    public void e6AnInvitedNewUserSeesWhoInvitedThemAndRecommendedUsers() throws Exception {
        Peer bob = peer("13900000001", "Bob");
        // Bob invites ANN's phone and Carl saves it in his contacts before ANN has an account, so
        // both links exist when she registers.
        bob.post("friend/sendInvite", "phone", ANN);
        Peer carl = peer("13900000002", "Carl");
        carl.post("contacts/saveContactsSchema", "contactsJson",
                "{\"contactsSchemas\":[{\"phone\":\"" + ANN + "\",\"fullName\":\"Ann\"}]}");
        RegisterResponseModel.Data ann = account(ANN, "Ann");
        MainActivity main = signIn();
        // The inviter flag from Ann's registration reply is passed to MainActivity.start. The
        // started intent is then launched so the home screen follows on to the inviters screen.
        MainActivity.start(main, ann.isHasInviter());
        MainActivity home = Screens.launch(MainActivity.class, started());
        Activity invites = Screens.follow(home);
        Screens.pass(1500);
        assertEquals("Bob", text(rows((ListView) invites.findViewById(R.id.who_invite_you)).get(0), R.id.tv1));
        assertEquals("Carl", text(rows((ListView) invites.findViewById(R.id.invite_recommend)).get(0), R.id.tv1));
    }

    @Test
    public void e7TheCompanyPageGetsTheTokenAndCompanyAndItsBridgeOpensAChat() throws Exception {
        MainActivity main = signIn();
        Peer bob = peer("13800000002", "Bob");
        main.findViewById(R.id.v_organizational_structure).performClick();
        CompanyContactWebActivity page = (CompanyContactWebActivity) Screens.follow(main);
        WebView web = (WebView) page.findViewById(R.id.web_view);
        // onPageFinished is called by hand because the shadow WebView loads nothing. The script
        // the page then gets must include the current token and the company name.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains(TokenUtils.getCurrentToken()) && script.contains("Example Trading Co."));

        // the page calls the bridge on the WebView's own thread
        final Object bridge = shadowOf(web).getJavascriptInterface("weMeeting");
        final Method sendMessage = bridge.getClass().getMethod("sendMessage", String.class);
        sendMessage.setAccessible(true);
        final List<Throwable> failures = new ArrayList<>();
        // The bridge is invoked from a separate thread, as a page's calls would arrive. Anything
        // it throws is collected and asserted empty after join, so errors on that thread fail the
        // test.
        Thread javaBridge = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendMessage.invoke(bridge, bob.id);
                } catch (Throwable e) {
                    failures.add(e);
                }
            }
        });
        javaBridge.start();
        javaBridge.join();
        assertEquals(new ArrayList<Throwable>(), failures);
        Screens.pass(2000);
        Intent chat = started();
        // The bridge's sendMessage opens a chat with Bob, and the company page finishes.
        assertEquals(bob.id, ((List<QBUser>) chat.getSerializableExtra("new_chat_users")).get(0).getId());
        assertTrue(page.isFinishing());
    }

    @Test
    public void e8TheBlackListOpensFromTheSettings() throws Exception {
        MainActivity main = signIn();
        SettingActivity.start(main);
        Activity settings = Screens.follow(main);
        settings.findViewById(R.id.layout_black_list).performClick();
        Activity blackList = Screens.follow(settings);
        // The black list screen is checked only for its title text. On failure, Screens.describe
        // prints the screen.
        assertTrue(Screens.describe(blackList), Screens.texts(blackList).contains("黑名单"));
    }
}
