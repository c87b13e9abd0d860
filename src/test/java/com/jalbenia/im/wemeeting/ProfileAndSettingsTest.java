package com.jalbenia.im.wemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.Accounts;
import com.jalbenia.im.Screens;
import com.jalbenia.im.TestCallback;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.server.auth.WMAuth;
import com.jalbenia.im.server.auth.model.SignInResponseModel;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.wemeeting.auth.activity.LoginActivityDemo;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * F1 and F2: my profile and the settings, from the "me" tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndSettingsTest {

    /**
     * Set again for every test by startServer and stopped by stopServer, so no test sees another
     * test's accounts.
     */
    private StandInServer server;

    @Before
    public void startServer() {
        // The argument 0 is passed straight to Accounts.startServer. The helpers below read sms
        // codes and the base URL from this instance.
        server = Accounts.startServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in as a new account and returns the home screen showing the "me" tab. */
    private MainActivity signInToMe() throws Exception {
        Accounts.register(server, "13700000001", "Ann");
        LoginActivityDemo login = Screens.launch(LoginActivityDemo.class, new Intent());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("13700000001");
        ((EditText) login.findViewById(R.id.edit_user_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        // Gives the sign-in reply time to arrive before the next screen is looked up. Without the
        // pause, follow could see no started screen yet.
        Screens.pass(3000);
        // The cast assumes a successful sign-in opens MainActivity. Any other screen makes this
        // throw a ClassCastException.
        MainActivity main = (MainActivity) Screens.follow(login);
        ((TabLayout) main.findViewById(R.id.tab_layout_main)).getTabAt(2).select();
        // Selecting tab index 2 (the third tab) puts the profile and settings entries under this
        // activity, so later findViewById calls on main can find them.
        Screens.pass(300);
        return main;
    }

    /** Clicks the view and opens the screen that the click started. */
    private static Activity open(Activity from, int id) throws Exception {
        // Only a click that starts an activity gives follow something to return. The short pause
        // lets any queued work from the click run first.
        from.findViewById(id).performClick();
        Screens.pass(300);
        return Screens.follow(from);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static QBUser serverUser() throws Exception {
        final String id = SharedPreferencesUtil.getQbUser().getId();
        return TestCallback.<UserInfoResponseModel>ok(cb -> WMUser.getUserInfo(id, cb)).getUser();
    }

    @Test
    public void myProfileChangesReachTheServerAndShow() throws Exception {
        MainActivity main = signInToMe();
        Activity info = open(main, R.id.info_details);

        // Each edit screen is opened from the same info screen. Its save button is
        // publico_include_tv_right, and the pause after each click covers the upload.
        Activity name = open(info, R.id.layout_name);
        type(name, R.id.editText_name, "Bella");
        name.findViewById(R.id.publico_include_tv_right).performClick();
        Screens.pass(1000);
        // The sex screen saves as soon as a choice is clicked, with no separate save button. The
        // value later asserted is "女".
        open(info, R.id.layout_sex).findViewById(R.id.layout_female).performClick();
        Screens.pass(1000);
        Activity signature = open(info, R.id.layout_signature);
        type(signature, R.id.edit_signature, "hello all");
        signature.findViewById(R.id.publico_include_tv_right).performClick();
        Screens.pass(1500);

        // Region: a province, then its city; leaving the screen uploads it.
        Activity region = open(info, R.id.layout_adress);
        Screens.pass(1000);
        ListView provinces = (ListView) region.findViewById(R.id.list_location);
        // The province count is recorded before the connectivity broadcast. The assert after it
        // checks that a network change neither repeats nor drops rows.
        int listed = provinces.getAdapter().getCount();
        region.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.pass(1000);
        assertEquals(listed, provinces.getAdapter().getCount());
        // Clicking item 0 picks the first province. A null view works here because only the
        // position is used to start the city list.
        provinces.performItemClick(null, 0, 0);
        Activity cities = Screens.follow(region);
        ((ListView) cities.findViewById(R.id.list_city)).performItemClick(null, 0, 0);
        // Robolectric does not send a finished activity's result back by itself. The city screen's
        // result code and intent are handed to the region screen by hand, which is what lets it
        // upload on back.
        shadowOf(region).receiveResult(new Intent(region, cities.getClass()),
                shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        // The expected region is read from the result's "location" extra, not hard-coded, so the
        // assert holds whatever the first province and city are.
        String chosen = shadowOf(cities).getResultIntent().getStringExtra("location");
        region.onBackPressed();

        // Avatar: a picture from the gallery is uploaded as the new avatar.
        Activity avatar = open(info, R.id.layout_headphoto);
        avatar.findViewById(R.id.publico_include_tv_right).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_action_one).performClick();
        // The 40x40 JPEG is written before the picker result is delivered, because the screen
        // reads the file at the Uri as soon as it gets the result.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Takes the picker intent the popup's first action started, so receiveResult answers that
        // same request.
        Intent pick = shadowOf(avatar).getNextStartedActivity();
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Screens.pass(3000);

        QBUser onServer = serverUser();
        assertEquals("Bella", onServer.getFullName());
        assertEquals("女", onServer.getGender());
        assertEquals("hello all", onServer.getAbout());
        assertEquals(chosen, onServer.getRegion());
        assertTrue(onServer.getAvatar(), onServer.getAvatar().startsWith(server.baseUrl()));
        // A newly launched info screen must load every saved field, including the chosen region.
        Activity shown = Screens.launch(info.getClass(), new Intent());
        assertTrue(Screens.describe(shown), Screens.texts(shown).containsAll(
                java.util.Arrays.asList("Bella", "女", "hello all", chosen)));
        // An emptied signature shows empty when my profile comes back to the front.
        ActivityController<? extends Activity> mine = Robolectric.buildActivity(info.getClass(), new Intent()).setup();
        Activity emptied = open(mine.get(), R.id.layout_signature);
        type(emptied, R.id.edit_signature, "");
        emptied.findViewById(R.id.publico_include_tv_right).performClick();
        Screens.pass(1500);
        // Only this pause and resume cycle can refresh the shown signature. The assert requires an
        // empty string, not the earlier "hello all".
        mine.pause().resume();
        assertEquals("", ((TextView) mine.get().findViewById(R.id.text_user_signature)).getText().toString());

        // Phone: settings, account safety, then the new number with its SMS code.
        Activity phone = open(open(open(main, R.id.layout_settings), R.id.layout_safe), R.id.layout_change_phone);
        Activity newPhone = open(phone, R.id.button_change_phone);
        type(newPhone, R.id.new_phone_number, "13700000009");
        newPhone.findViewById(R.id.button_identify).performClick();
        Screens.pass(1000);
        type(newPhone, R.id.et_code, server.smsCode("13700000009"));
        newPhone.findViewById(R.id.button_change_phone_finish).performClick();
        Screens.pass(2000);
        // The new number must be both on the server and in the stored user. After finishing, the
        // flow returns to MainActivity.
        assertEquals("13700000009", serverUser().getPhone());
        assertEquals("13700000009", SharedPreferencesUtil.getQbUser().getPhone());
        assertEquals(MainActivity.class, Screens.follow(newPhone).getClass());
    }

    @Test
    public void settingsClearTheCacheChangeThePasswordAndOpenAboutAndShare() throws Exception {
        MainActivity main = signInToMe();
        // 4096 zero bytes are written into the app's image folder so the cache is not empty before
        // it is cleared.
        File cached = new File(FileUtils.getImgPath(), "cached.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        Activity settings = open(main, R.id.layout_settings);
        settings.findViewById(R.id.layout_clearCache).performClick();
        // Clearing asks for confirmation first. The file stays until the dialog's positive button
        // is clicked.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positiveButton).performClick();
        assertTrue(!cached.exists());
        // After clearing, the size label must read exactly "0K".
        assertEquals("0K", ((TextView) settings.findViewById(R.id.text_cache_size)).getText().toString());

        Activity password = open(settings, R.id.layout_change_pw);
        type(password, R.id.edit_old_pw, Accounts.PASSWORD);
        type(password, R.id.edit_new_pw, "newpass7");
        type(password, R.id.edit_sure_pw, "newpass7");
        password.findViewById(R.id.button_finish).performClick();
        Screens.pass(1500);
        final QBUser again = new QBUser();
        again.setLogin("13700000001");
        again.setPassword("newpass7");
        TestCallback.<SignInResponseModel>ok(cb -> WMAuth.singIn(again, cb));

        settings.findViewById(R.id.layout_feed_back).performClick();
        Activity agreement = open(open(settings, R.id.layout_about_us), R.id.service_agreement);
        // The agreement page is checked only for loading an https URL.
        assertTrue(shadowOf((android.webkit.WebView) agreement.findViewById(R.id.web_view)).getLastLoadedUrl()
                .startsWith("https://"));

        Activity share = open(settings, R.id.layout_share);
        share.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        // The share screen's copy action must put an https link on the system clipboard.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://"));
    }
}
