/*
 * Shows a settings screen for one chat user and offers three actions: remove the friendship, add
 * the user to the device address book, and forward the user as a business card. The user is looked
 * up in the local users database by the "userId" extra. Once contact permissions allow it, a
 * background thread reads every phone number in the device contacts. It keeps the normalized
 * mainland mobile numbers in localPhone and then posts message 0 to handler, which compares them
 * with the user's phone and sets isYourContact. The insert action reads that flag to refuse
 * duplicates and sets it after a successful batch insert.
 */
package com.jalbenia.im.wemeeting.contact.activity;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.ChatMessageExtra;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.db.QbFriendsRequestDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class DataSettingActivity extends SwipeBackBaseActivity {

    private static final int WRITE_RESULT_CODE = 12;
    private TextView sendCard;
    private TextView insert;
    private TextView unFriend;
    QBUser qbUser;
    static final String TAG = DataSettingActivity.class.getSimpleName();
    String userId;
    private static final String NAME_ITEM_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String ACCOUNT_NAME = ContactsContract.RawContacts.ACCOUNT_NAME;
    private static final String ACCOUNT_TYPE = ContactsContract.RawContacts.ACCOUNT_TYPE;
    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    /** 联系人的uri */
    private static final Uri RAW_CONTACTS_URI = ContactsContract.RawContacts.CONTENT_URI;
    /**
     * The generic DATA1 column; on a row whose MIME type is the structured-name type it holds the
     * contact's display name, which is how insertToLocal uses it.
     */
    private static final String DISPLAY_NAME = ContactsContract.Contacts.Data.DATA1;
    private static final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
    private static final int PHONE_TYPE_HOME = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
    private static final int PHONE_TYPE_MOBILE = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    private static final String PHONE_ITEM_TYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL_DATA = ContactsContract.CommonDataKinds.Email.DATA;
    private static final String EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.TYPE;
    private static final int EMAIL_TYPE_HOME = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
    private static final int EMAIL_TYPE_WORK = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
    private static final String EMAIL_ITEM_TYPE = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    private static final Uri DATA_URI = ContactsContract.Data.CONTENT_URI;
    private static final String RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;
    private static final String MIMETYPE = ContactsContract.Data.MIMETYPE;

    QbUsersDbManager dbManager;
    LocalContactsDbManager localContactsDbManager;
    /**
     * Filled only by MyThread before it posts message 0, and read by handler after that message
     * arrives, so the comparison sees the complete list.
     */
    ArrayList<String> localPhone = new ArrayList<>();
    /**
     * Stays false until the scan finds a match or insertToLocal succeeds; if the scan has not
     * finished or never started, the insert action goes ahead.
     */
    boolean isYourContact = false;

    /**
     * Null until a scan is started; onCreate and onRequestPermissionsResult both check it, so each
     * activity instance starts the scan at most once.
     */
    private MyThread myThread = null;
    /**
     * Runs the address-book scan off the UI thread, then reports completion to handler with
     * message 0.
     */
    public class MyThread extends Thread {
        @Override
        public void run() {
            ContentResolver resolver = getContentResolver();
            // Queries every contact with no projection; only the _id column of each row is used,
            // to look up that contact's phone rows.
            Cursor phoneCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
            if(phoneCursor != null && !phoneCursor.equals("")){
                while (phoneCursor.moveToNext()) {
                    String _id = phoneCursor
                            .getString(phoneCursor.getColumnIndex("_id"));
                    // One extra query per contact, filtered on contact_id, returns all phone rows
                    // of that contact.
                    Cursor phoneCusor = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            "contact_id=" + _id,
                            null, null);

                    while (phoneCusor.moveToNext()) {
                        String phoneNum = phoneCusor
                                .getString(phoneCusor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Only numbers passing isPhoneNumber are kept, stored in normalized form:
                        // "139-1234-5678" becomes "13912345678".
                        if (isPhoneNumber(phoneNum)) {
                            String phone = getPhoneNumber(phoneNum);
                            localPhone.add(phone);
                        }
                    }
                    if (phoneCusor != null && !phoneCusor.isClosed()) {
                        phoneCusor.close();
                    }
                }
                if (phoneCursor != null && !phoneCursor.isClosed()) {
                    phoneCursor.close();
                }
            }else{
                // The empty-contacts toast is posted to the UI thread because this code runs on
                // the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.shortToast("手机联系人为空！");
                    }
                });
            }

            // Sent whether or not any contacts were read, so handler always runs; with an empty
            // list its loop does nothing and isYourContact keeps its current value.
            handler.sendEmptyMessage(0);
        }
    }

    // 判断该用户的手机号是否已在本地联系人中
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stops at the first equal number with the flag true; each mismatch sets it false, so
            // with local numbers A, B and the user's phone B the loop ends true, and with A, C it
            // ends false.
            if(msg.what == 0){
                for(String phone : localPhone){
                    // Compares the stored normalized string with the user's phone as saved, so a
                    // match needs the exact same characters.
                    if(phone.equals(qbUser.getPhone())){
                        isYourContact = true;
                        break;
                    } else{
                        isYourContact = false;
                    }
                }
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_setting);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        dbManager = QbUsersDbManager.getInstance(getApplicationContext());
        localContactsDbManager = LocalContactsDbManager.getInstance(getApplicationContext());
        userId = getIntent().getStringExtra("userId");
        // The user loaded here is read directly by initViews and every click handler.
        qbUser = dbManager.getUserById(userId);
        initViews();
        // The scan starts here only when both contact permissions are already granted. Otherwise
        // they are requested with code 1033 and the scan starts from onRequestPermissionsResult
        // once read access is granted.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS
                    , Manifest.permission.WRITE_CONTACTS},1033);
        }else{
            if (myThread == null) {
                myThread = new MyThread();
                myThread.start();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the scan as soon as read access is granted, even when write access was refused;
        // the insert action then catches the resulting SecurityException.
        if (requestCode == 1033 && myThread == null
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            myThread = new MyThread();
            myThread.start();
        }
    }

    private void initViews() {
        initTitle("资料设置", true);

        sendCard = ((TextView) _findViewById(R.id.sendCard));
        insert = ((TextView) _findViewById(R.id.insert));
        unFriend = ((TextView) _findViewById(R.id.tv_unFriend));

        // The remove-friend action is shown only for users whose stored type is FRIEND.
        if (qbUser.getType().equals(QBUserType.FRIEND)) {
            unFriend.setVisibility(View.VISIBLE);
        } else {
            unFriend.setVisibility(View.GONE);
        }
        unFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On server success, local state is updated first, then the main screen is
                // refreshed, then this screen closes.
                WeMeetingContactsManager.getInstance().unFriend(userId, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        // Demotes the user to STRANGER in both user stores, then removes any
                        // pending friend request and the chat dialog with this user.
                        dbManager.updateUserStatus(userId, QBUserType.STRANGER);
                        localContactsDbManager.updateUserStatus(userId, QBUserType.STRANGER.getCode());
                        QbFriendsRequestDbManager.getInstance(DataSettingActivity.this).deleteRequestRecord(userId);
                        QbDialogDbManager.getInstance(DataSettingActivity.this).deleteDialogByUserId(userId);

                        // Any exception from refreshing the main activity is printed and ignored,
                        // so the success toast still shows.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    App.getInstance().getMainActivity().refreshDialog();
                                    App.getInstance().getMainActivity().refreshFriends();
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                                Toaster.shortToast("解除成功!");
                            }
                        });

                        // Closes this screen 300 ms after the success path has run.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 300);
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        // Only error code 10004 is handled, by logging the user out; other errors
                        // leave the screen and local data unchanged.
                        if (e.getErrorCode() == 10004) {
                            UserManager.logout(App.context, TAG);
                        }
                    }
                });

            }
        });

        insert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the scan found the user's phone among device contacts, nothing is written
                // and only a notice is shown.
                if(isYourContact){
                    Toaster.shortToast("该用户已经是您的手机联系人！");
                }else{
                    try {
                        insertToLocal(qbUser);
                    } catch (RemoteException e) {
                        ThrowableExtension.printStackTrace(e);
                        Toaster.shortToast("导入失败！");
                    } catch (OperationApplicationException e) {
                        ThrowableExtension.printStackTrace(e);
                        Toaster.shortToast("导入失败！");
                    } catch (SecurityException e) {
                        ThrowableExtension.printStackTrace(e);
                        Toaster.shortToast("导入失败！");
                    }
                }
            }
        });

        sendCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DataSettingActivity.this, ForwardMessageActivity.class);
                // The forwarding screen receives the card message built by getBusinessCard under
                // the "message" extra.
                intent.putExtra("message", getBusinessCard(qbUser));
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a card message whose body is the user's full name, stamped with the current time. Its
     * sender is the signed-in account, its dialog id is empty, and its extra carries the carded
     * user's id and avatar.
     */
    final QBChatMessage getBusinessCard(QBUser user) {
        QBChatMessage qbChatMessage = new QBChatMessage();
        //设置昵称
        qbChatMessage.setBody(user.getFullName());
        //设置为名片消息
        qbChatMessage.setType(7);

        //设置发送时间
        qbChatMessage.setDateSent(System.currentTimeMillis());

        // Takes the sender id from the live IM session first, then falls back to the user saved in
        // shared preferences; if both ids are empty the sender is left unset.
        if (!TextUtils.isEmpty(IMManager.getCurrentUser().getId())) {
            qbChatMessage.setSenderId(IMManager.getCurrentUser().getId());
        } else if (!TextUtils.isEmpty(SharedPreferencesUtil.getQbUser().getId())) {
            qbChatMessage.setSenderId(SharedPreferencesUtil.getQbUser().getId());
        }

        //设置群组id
        qbChatMessage.setDialogId("");
        //设置推荐人id
        //设置名片扩展类中的属性
        if ((user != null)) {
            ChatMessageExtra chatMessageExtra = new ChatMessageExtra();
            chatMessageExtra.setRecommend_user_id(user.getId());
            chatMessageExtra.setRecommend_user_avatar(user.getAvatar());
            qbChatMessage.setExtra(chatMessageExtra);
        }
        return qbChatMessage;
    }

    /**
     * Writes the user's full name and phone into the device address book as one new contact, with
     * the phone stored as a mobile number. On success isYourContact becomes true; if applyBatch
     * throws, the flag is untouched and the exception goes to the click handler.
     */
    final void insertToLocal(QBUser user) throws OperationApplicationException, RemoteException {
        String name = user.getFullName();
        String phone = user.getPhone();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Null account type and name create a raw contact that belongs to no account, kept only on
        // the device.
        operations.add(ContentProviderOperation.newInsert(RAW_CONTACTS_URI)
                .withValue(ACCOUNT_TYPE, null)
                .withValue(ACCOUNT_NAME, null)
                .build());

        //--------------------------------导入姓名-------------------------------

        operations.add(ContentProviderOperation
                .newInsert(DATA_URI)
                .withValueBackReference(RAW_CONTACT_ID, 0)
                .withValue(MIMETYPE, NAME_ITEM_TYPE)
                .withValue(DISPLAY_NAME, name)
                .build());

        //--------------------------------导入手机号-----------------------------
        operations.add(ContentProviderOperation.newInsert(DATA_URI)
                .withValueBackReference(RAW_CONTACT_ID, 0)
                .withValue(MIMETYPE, PHONE_ITEM_TYPE)
                .withValue(PHONE_TYPE, PHONE_TYPE_MOBILE)
                .withValue(PHONE_NUMBER, phone)
                .build());

        // The three operations are applied as one batch in list order, so back reference 0
        // resolves to the id of the raw contact inserted first, and the name and phone rows attach
        // to it.
        getContentResolver().applyBatch(AUTHORITY, operations);
        isYourContact = true;
        Toaster.shortToast("导入成功！");
    }

    /**
     * onCreate loads the user with this id from the local users database and uses it at once, so
     * the user must already be stored there.
     */
    public static void start(Context from, String userId) {
        Intent intent = new Intent(from, DataSettingActivity.class);
        intent.putExtra("userId", userId);
        from.startActivity(intent);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }


    @Override
    public void onSessionCreated(boolean success) {

    }

    /**
     * Removes spaces, underscores and hyphens, drops a leading "86" or "+86", then requires the
     * whole remainder to be 1 followed by ten digits. For "+86 139-1234-5678" the stripped form
     * "+8613912345678" loses "+86" and "13912345678" passes. A landline such as "010-12345678"
     * fails because it starts with 0.
     */
    public boolean isPhoneNumber(String phone){
        if(TextUtils.isEmpty(phone)){
            return false;
        }
        try{
            phone = phone.replaceAll(" ", "").replaceAll("_", "").replaceAll("-", "");
            if (phone.startsWith("86")) {
                phone = phone.substring(2);
            } else if (phone.startsWith("+86")) {
                phone = phone.substring(3);
            }
            // Used with matches(), so the entire string must be exactly eleven digits starting
            // with 1.
            String regular = "^1\\d{10}";
            Pattern p = Pattern.compile(regular);
            if (p.matcher(phone).matches()) {
                return true;
            } else {
                return false;
            }
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    /**
     * Applies the same stripping and prefix removal as isPhoneNumber but no pattern check;
     * MyThread calls it only for numbers that passed that check.
     */
    public  String getPhoneNumber(String phone){
        phone = phone.replaceAll(" ", "").replaceAll("_", "").replaceAll("-", "");
        if (phone.startsWith("86")) {
            phone = phone.substring(2);
        } else if (phone.startsWith("+86")) {
            phone = phone.substring(3);
        }
        return phone;
    }


    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        // Only forwards swipe position changes to the base class.
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

}
