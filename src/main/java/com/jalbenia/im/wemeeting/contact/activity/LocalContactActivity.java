package com.jalbenia.im.wemeeting.contact.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.services.NetWorkReceiver;
import com.jalbenia.im.wemeeting.ui.adapter.LocalContactsAdapter;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoNotRegisteActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.jalbenia.im.core.utils.PermissionHelper;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.jalbenia.im.wemeeting.utils.qb.PinyinComparator1;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen listing the phone's address book as cached in the local contacts DB. When the network
 * connects, it diffs the address book against that DB, pushes additions and deletions to the
 * server, then refreshes each contact's status from the server.
 */
public class LocalContactActivity extends SwipeBackBaseActivity implements NetWorkReceiver.NetWorkListener {

    static final String TAG = LocalContactActivity.class.getSimpleName();
    private static final String USER_ID = "userId";

    //手机联系人
    private ArrayList<QBContact> localContacts = new ArrayList<QBContact>();
    //数据库中拿出来的手机联系人,排序用
    ArrayList<QBContact> localContacts1 = new ArrayList<QBContact>();
    private ArrayList<QBUser> qbusers = new ArrayList<QBUser>();
    ArrayList<String> indexString = new ArrayList<String>();
    private boolean flag = false;
    boolean isFirstComeIn = true;
    private static final int WRITE_RESULT_CODE = 12;
    private ArrayList<String> localPhone = new ArrayList<String>();
    private ArrayList<String> dbPhone = new ArrayList<String>();
    private ArrayList<QBContact> deleteCotacts = new ArrayList<QBContact>();
    private ArrayList<QBContact> addCotacts = new ArrayList<QBContact>();
    private MyThread myThread = null;
    Context context;
    private SimpleToolBar toolBar;
    LocalContactsDbManager dbManager;
    QbUsersDbManager qbUsersDbManager;
    ListView localContactListView;
    SideBar sideBar;
    private TextView dialog;
    LocalContactsAdapter adapter;
    private View vSearch;
    private String userId;

    NetWorkReceiver netReceiver;
    //权限
    private PermissionHelper mPermissionHelper;
    private boolean hasContactsPermission;

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
        // At fraction 1 the swipe-back has completed. The sync thread is dropped and the
        // first-entry state is reset, as in onBackPressed.
        if (fractionAnchor == 1) {
            if (myThread != null && myThread.isAlive()) {
                myThread.interrupt();
            }
            myThread = null;
            isFirstComeIn = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_contact);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // Hidden again in initViews when cached contacts exist, on disconnect, or when the server
        // fetch succeeds or fails.
        ProgressDialogFragment.show(getSupportFragmentManager());
        context = this;
        // Passed in by start(); used as the owner when saving and deleting contacts on the server.
        userId = getIntent().getStringExtra(USER_ID);
        dbManager = LocalContactsDbManager.getInstance(context.getApplicationContext());
        qbUsersDbManager = QbUsersDbManager.getInstance(context.getApplicationContext());
        // Must follow the DB manager assignments, because initViews reads cached contacts.
        initViews();
        mPermissionHelper = new PermissionHelper(this);
        // Decides in onNetConnected whether to request permission or start the sync thread.
        hasContactsPermission = mPermissionHelper.checkPermissions(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        );

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume, so network callbacks only arrive while the screen
        // is in the foreground.
        unRegNetReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        regNetReceiver();
        // Skipped until a server fetch has succeeded, since initViews and the sync path fill the
        // list on first entry.
        if (!isFirstComeIn && dbManager.getAllContacts() != null) {
            localContacts1.clear();
            localContacts1.addAll(dbManager.getAllContacts());
            Collections.sort(localContacts1, new PinyinComparator1());
            // The side bar only appears from 17 contacts upward.
            if (localContacts1.size() > 16) {
                indexString.clear();
                boolean flag = false;
                for (QBContact qbUser : localContacts1) {
                    // Each A–Z first letter of the pinyin gets one index entry. Any other first
                    // character adds a single "#" after sorting, so it stays last. Example: first
                    // letters z, a, 3 give [A, Z, #]. An empty pinyin string throws here.
                    if (qbUser.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 'A' && qbUser.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
                        String upperCase = qbUser.getFullNamePinyin().substring(0, 1).toUpperCase();
                        if (upperCase.matches("[A-Z]")) {
                            if (!indexString.contains(upperCase)) {
                                indexString.add(upperCase);
                            }
                        }
                    } else {
                        flag = true;
                    }
                }
                Collections.sort(indexString);
                if (flag) {
                    indexString.add("#");
                }
                sideBar.setIndexText(indexString);
                sideBar.setVisibility(View.VISIBLE);
                initEvent();
            } else {
                sideBar.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNetConnected() {
        // The result comes back in onRequestPermissionsResult under WRITE_RESULT_CODE.
        if (!hasContactsPermission) {
            mPermissionHelper.permissionsCheck(Manifest.permission.READ_CONTACTS, WRITE_RESULT_CODE);
        } else {
            // The null check keeps repeated connectivity broadcasts from starting a second sync.
            // The field is reset only on back or a completed swipe.
            if (myThread == null) {
                myThread = new MyThread();
                myThread.start();
            }
        }
    }

    @Override
    public void onNetDisConnected() {
        Toaster.shortToast("当前网络未连接，请连接网络！");
        ProgressDialogFragment.hide(getSupportFragmentManager());
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    private void regNetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // 网络状态改变动作
        // A new receiver is made on every resume; unRegNetReceiver unregisters this same instance.
        netReceiver = new NetWorkReceiver();
        netReceiver.addListener(this);
        registerReceiver(netReceiver, filter);
    }

    private void unRegNetReceiver() {
        unregisterReceiver(netReceiver);
        netReceiver.removeListener();
    }

    /**
     * Exact string match; returns false for a null or empty list.
     */
    private boolean isContains(List<String> list, String phones) {
        if (null != list && list.size() >= 1) {
            for (String phone : list) {
                if (phone.equals(phones)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Created on the main thread with the activity, so initData runs on the main thread even
     * though MyThread posts the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                initData();
            }
        }
    };

    /**
     * Uploads additions and deletions asynchronously. The server fetch follows the upload of the
     * additions, so the contacts just added are matched with their accounts.
     */
    final void initData() {
        if (addCotacts != null && addCotacts.size() > 0) {
            WeMeetingContactsManager.getInstance().saveContacts(addCotacts, userId, new QBEntityCallback() {
                @Override
                public void onSuccess(Object o, Bundle bundle) {
                    Log.d("yes1119", "do this");
                    getContacts();
                }

                @Override
                public void onError(QBResponseException e, Bundle bundle) {
                    // Error code 10004 logs the user out. The TAG suffix identifies which call
                    // site triggered it.
                    if (e.getErrorCode() == 10004) {
                        UserManager.logout(App.context, TAG + "--1");
                    }
                    Toaster.shortToast(e.getMessage());
                    getContacts();
                }
            });
        }
        if (deleteCotacts != null && deleteCotacts.size() > 0) {
            // MyThread already removed these rows from the DB, so the list can drop them before
            // the server call returns.
            localContacts1.clear();
            localContacts1.addAll(dbManager.getAllContacts());
            Collections.sort(localContacts1, new PinyinComparator1());
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            WeMeetingContactsManager.getInstance().deleteContacts(deleteCotacts, userId, new QBEntityCallback() {
                @Override
                public void onSuccess(Object o, Bundle bundle) {
                    Log.d("yes11198", "do this");
                }

                @Override
                public void onError(QBResponseException e, Bundle bundle) {
                    if (e.getErrorCode() == 10004) {
                        UserManager.logout(App.context, TAG + "--2");
                    }
                    Toaster.shortToast(e.getMessage());
                }
            });
        }
        if (addCotacts == null || addCotacts.size() == 0) {
            getContacts();
        }
    }

    public void getContacts() {
        // Shows the empty view while the server fetch still runs.
        if (dbManager.getAllContacts().size() == 0) {
            showNoDataView();
        }
        WeMeetingContactsManager.getInstance().getContacts(null, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
                for (QBUser qbUser : qbUsers) {
                    // Friend flag gives FRIEND, request status "1" or "3" gives APPLYING, anything
                    // else gives STRANGER.
                    if (qbUser.isFriend())
                        qbUser.setType(QBUserType.FRIEND);
                    else if ("1".equals(qbUser.getFriendRequestStatus()) || "3".equals(qbUser.getFriendRequestStatus()))
                        qbUser.setType(QBUserType.APPLYING);
                    else qbUser.setType(QBUserType.STRANGER);
                    // Each returned user is written to both the user table and the contact table
                    // before the list is re-read.
                    qbUsersDbManager.updateUser(qbUser);
                    dbManager.updateHRContact(qbUser);
                }
                Log.d("yes111", "do this");
                // From here on, onResume reloads the list from the DB.
                isFirstComeIn = false;
                localContacts1.clear();
                localContacts1.addAll(dbManager.getAllContacts());
                Collections.sort(localContacts1, new PinyinComparator1());
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (localContacts1.size() > 16) {
                            indexString.clear();
                            boolean flag = false;
                            for (QBContact qbUser : localContacts1) {
                                if (qbUser.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 'A' && qbUser.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
                                    String upperCase = qbUser.getFullNamePinyin().substring(0, 1).toUpperCase();
                                    if (upperCase.matches("[A-Z]")) {
                                        if (!indexString.contains(upperCase)) {
                                            indexString.add(upperCase);
                                        }
                                    }
                                } else {
                                    flag = true;
                                }
                            }
                            Collections.sort(indexString);
                            if (flag) {
                                indexString.add("#");
                            }
                            sideBar.setIndexText(indexString);
                            sideBar.setVisibility(View.VISIBLE);
                            initEvent();
                        } else {
                            sideBar.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                        ProgressDialogFragment.hide(getSupportFragmentManager());
                    }
                });
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {
                if (e.getErrorCode() == 10004) {
                    UserManager.logout(App.context, TAG + "--3");
                }
                Toaster.shortToast(e.getMessage());
                ProgressDialogFragment.hide(getSupportFragmentManager());
            }
        });
    }

    private void initViews() {
        toolBar = _findViewById(R.id.toolbar);
        toolBar.setMainTitle("手机通讯录");
        toolBar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vSearch = findViewById(R.id.view_search);
        vSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchLocalContactActivity.start(context);
            }
        });
        //导航键
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        localContactListView = (ListView) findViewById(R.id.list_users);
        // Cached contacts are shown at once, before any sync; the progress dialog closes if there
        // are any.
        if (dbManager.getAllContacts().size() > 0) {
            if (dbManager.getAllContacts() != null) {
                Log.d("yes111", "do this");
                localContacts1.clear();
                localContacts1.addAll(dbManager.getAllContacts());
                Collections.sort(localContacts1, new PinyinComparator1());
                if (localContacts1.size() > 16) {
                    indexString.clear();
                    boolean flag = false;
                    for (QBContact qbUser : localContacts1) {
                        if (qbUser.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 'A' && qbUser.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
                            String upperCase = qbUser.getFullNamePinyin().substring(0, 1).toUpperCase();
                            if (upperCase.matches("[A-Z]")) {
                                if (!indexString.contains(upperCase)) {
                                    indexString.add(upperCase);
                                }
                            }
                        } else {
                            flag = true;
                        }
                    }
                    Collections.sort(indexString);
                    if (flag) {
                        indexString.add("#");
                    }
                    sideBar.setIndexText(indexString);
                    sideBar.setVisibility(View.VISIBLE);
                    initEvent();
                } else {
                    sideBar.setVisibility(View.GONE);
                }
                if (localContacts1.size() > 0) {
                    hideLoadingView();
                    ProgressDialogFragment.hide(getSupportFragmentManager());
                }
            }
        }
        // The adapter keeps this list instance. Every refresh must clear and refill localContacts1
        // in place rather than assign a new list.
        adapter = new LocalContactsAdapter(context, localContacts1);
        localContactListView.setAdapter(adapter);
        localContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                List<String> strings = new ArrayList<String>();
                // position indexes localContacts1 in its current pinyin order.
                strings.add(localContacts1.get(position).getPhone());
                WeMeetingContactsManager.getInstance().getContacts(strings, new QBEntityCallback<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
                        // A type code other than -1 opens the registered user's profile. Otherwise
                        // the entry is marked unregistered and the not-registered screen opens
                        // with its number.
                        if (qbUsers.size() > 0 && qbUsers != null && qbUsers.get(0).getType().getCode() != -1) {
                            UserInfoActivity.start(context, qbUsers.get(0).getId());
                        } else {
                            localContacts1.get(position).setType(-1);
                            dbManager.doAfterChangePhone(localContacts1.get(position).getPhone());
                            UserInfoNotRegisteActivity.start(context, localContacts1.get(position).getPhone());
                        }
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        if (e.getErrorCode() == 10004) {
                            UserManager.logout(App.context, TAG + "--4");
                        }
                        Toaster.shortToast(e.getMessage());
                    }
                });
            }
        });
    }

    final void initEvent() {
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    localContactListView.setSelection(position);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (myThread != null && myThread.isAlive()) {
            myThread.interrupt();
        }
        myThread = null;
        isFirstComeIn = true;
        finish();
    }

    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, LocalContactActivity.class);
        intent.putExtra(USER_ID, userId);
        context.startActivity(intent);
    }

    /**
     * Strips a leading +86 or 86, then spaces, underscores and dashes, and accepts 11 digits
     * starting with 1. Example: "+86 138-1234-5678" becomes "13812345678" and matches.
     */
    public boolean isPhoneNumber(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        boolean isPhone = false;
        try {
            phone = phone.replaceAll("^(\\+86)", "");
            phone = phone.replaceAll("^(86)", "");
            phone = phone.replaceAll(" ", "");
            phone = phone.replaceAll("_", "");
            phone = phone.replaceAll("-", "");
            phone = phone.trim();

            Pattern pattern = Pattern.compile("^1\\d{10}");
            Matcher mc = pattern.matcher(phone);
            isPhone = mc.matches();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return isPhone;
    }

    /**
     * Same normalisation as isPhoneNumber without the check; the two must stay in step so
     * validated and stored numbers agree.
     */
    public String getPhoneNumber(String phone) {

        phone = phone.replaceAll("^(\\+86)", "");
        phone = phone.replaceAll("^(86)", "");
        phone = phone.replaceAll(" ", "");
        phone = phone.replaceAll("_", "");
        phone = phone.replaceAll("-", "");
        phone = phone.trim();

        return phone;
    }

    /**
     * Reads the address book, diffs its numbers against the DB, applies additions and removals to
     * the DB, then posts message 0 for initData.
     */
    public class MyThread extends Thread {

        @Override
        public void run() {

            Cursor cursor = null;
            localContacts = new ArrayList<QBContact>();
            localPhone.clear();
            dbPhone.clear();
            if (deleteCotacts != null || addCotacts != null) {
                deleteCotacts.clear();
                addCotacts.clear();
            }
            ContentResolver resolver = getContentResolver();
            // 获取手机联系人
            cursor = resolver.query(Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null && !cursor.equals("")) {
                while (cursor.moveToNext()) {
                    QBContact contact = new QBContact();
                    //得到联系人ID
                    String Id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                    //得到联系人名称
                    String Name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    contact.setFullName(Name);
                    contact.setFullNamePinyin(PinyinUtils.getPingYin(Name));
                    // The DATA column of each postal-address row is appended followed by "#".
                    // Example: addresses A and B give "A#B#".
                    Cursor mailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + Id,
                            null,
                            null);
                    StringBuffer email = new StringBuffer();
                    for (int j = 0, mailCount = mailCursor.getCount(); j < mailCount; j++) {
                        mailCursor.moveToNext();
                        String emailAddr = mailCursor.getString(mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                        Log.d("ContactManager", emailAddr);
                        email.append(emailAddr + "#");
                    }
                    contact.setAddress(email.toString());
                    mailCursor.close();
                    //得到联系人号码
                    Cursor phonesCusor = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + Id, null, null);
                    while (phonesCusor.moveToNext()) {
                        // "data1" is the column behind Phone.NUMBER.
                        String number = phonesCusor.getString(phonesCusor.getColumnIndex("data1"));
                        if (isPhoneNumber(number)) {
                            number = getPhoneNumber(number);
                            // Skips the signed-in user's own number and numbers already collected,
                            // so a number shared by two contacts is kept once, under the first
                            // contact read.
                            if (!number.equals(SharedPreferencesUtil.getQbUser().getPhone()) && !isContains(localPhone, number)) {
                                localPhone.add(number);
                                QBContact localUser = new QBContact();
                                // Each valid number becomes its own entry copying the contact's
                                // fields, so a contact with two mobile numbers appears twice under
                                // the same name.
                                contact.copyFieldsTo(localUser);
                                localUser.setPhone(number);
                                // -1 marks a number not yet matched to a registered user; the item
                                // click checks the same code.
                                localUser.setType(-1);
                                localContacts.add(localUser);
                            }
                        }
                    }
                    if (phonesCusor != null && !phonesCusor.isClosed()) {
                        phonesCusor.close();
                    }
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                for (QBContact user : dbManager.getAllContacts()) {
                    dbPhone.add(user.getPhone());
                }
                // 1: only on the phone, 2: on the phone and in the database
                Map<String, Integer> map = new HashMap<String, Integer>(localPhone.size());
                for (String phone : localPhone) {
                    map.put(phone, 1);
                }
                for (String dbP : dbPhone) {
                    if (map.get(dbP) == null) {
                        for (QBContact user : dbManager.getAllContacts()) {
                            if (user.getPhone().equals(dbP)) {
                                deleteCotacts.add(user);
                            }
                        }
                    } else {
                        map.put(dbP, 2);
                    }
                }
                Set<Map.Entry<String, Integer>> entrys = map.entrySet();
                for (Map.Entry<String, Integer> entry : entrys) {
                    if (entry.getValue() == 1) {
                        for (QBContact contact : localContacts) {
                            if (contact != null && contact.getPhone().equals(entry.getKey()) && !contact.getPhone().equals(IMManager.getCurrentUser().getPhone())) {
                                addCotacts.add(contact);
                            }
                        }
                    }
                }
                // The DB is updated before the message is posted, so the re-read in initData
                // already reflects the added and removed rows.
                dbManager.saveAllContacts(addCotacts, false);
                if (deleteCotacts != null && deleteCotacts.size() > 0) {
                    for (int i = 0; i < deleteCotacts.size(); i++) {
                        dbManager.removeFromAllContacts(deleteCotacts.get(i));
                    }
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toaster.shortToast("手机联系人为空！");
                    }
                });
            }
            // Sent on both branches, so the server refresh in initData runs even when the
            // address-book query returned no cursor.
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The thread started here is stored in myThread, as in onNetConnected. On denial the app
        // settings screen opens instead.
        if (requestCode == WRITE_RESULT_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasContactsPermission = true;
                if (myThread == null) {
                    myThread = new MyThread();
                    myThread.start();
                }
            } else {
                mPermissionHelper.startAppSettings();
            }
        }
    }
}
