/*
 * Shows the device's phone contacts and lets the user open a profile screen for any of them. On
 * create it fills a sorted list from the local contacts database. Once contacts permission is
 * held, a background thread reads the device address book and normalizes mobile numbers. It
 * compares them with the database, saves the additions and removals, then posts to a main-thread
 * handler. The handler passes those changes to WeMeetingContactsManager, fetches each contact's
 * server status, writes friend, applying or stranger types back to the database and rebuilds the
 * list. Typing in the search box swaps in a second, keyword-filtered list.
 */
package com.jalbenia.im.wemeeting.contact.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import com.jalbenia.im.wemeeting.ui.adapter.LocalContactsAdapter;
import com.jalbenia.im.wemeeting.ui.adapter.LocalContactsAdapter2;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoNotRegisteActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;
import com.jalbenia.im.core.utils.PermissionHelper;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.jalbenia.im.wemeeting.utils.qb.PinyinComparator1;
import com.jalbenia.im.wemeeting.utils.qb.StatusComparator1;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddLocalFriendActivity extends SwipeBackBaseActivity {
	static final String TAG = "AddLocalFriendActivity";
	/**
	 * Intent extra key written by start and read in onCreate; the value is passed to the save and
	 * delete calls in initContacts.
	 */
	private static final String USER_ID = "userId";
	/**
	 * Request code for the contacts permission request, matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int WRITE_RESULT_CODE = 12;

	ListView lvContact;
	/**
	 * Backing list of the main adapter, refilled in place from the database and sorted by pinyin
	 * and then by status.
	 */
	ArrayList<QBContact> localContacts = new ArrayList<>();
	/**
	 * One entry per accepted device phone number, built by MyThread; the new contacts in
	 * addCotacts are picked from here.
	 */
	private ArrayList<QBContact> localContacts1 = new ArrayList<>();
	/**
	 * Normalized device numbers already accepted in the current scan, used to drop duplicates and
	 * as the device side of the comparison.
	 */
	private ArrayList<String> localPhone = new ArrayList<>();
	private ArrayList<String> dbPhone = new ArrayList<>();
	/**
	 * Filled by MyThread with database records whose phone is no longer on the device, and read
	 * later by initContacts on the main thread.
	 */
	private ArrayList<QBContact> deleteCotacts = new ArrayList<>();
	/**
	 * Filled by MyThread with device contacts whose phone is not yet in the database, and read
	 * later by initContacts.
	 */
	private ArrayList<QBContact> addCotacts = new ArrayList<>();
	LocalContactsAdapter2 adapter;
	Context context;
	/**
	 * 判断是否第一次进入
	 */
	private boolean isFirstComeIn = true;
	/**
	 * Null whenever no sync is pending; it is only started when null, so each screen entry runs at
	 * most one scan.
	 */
	private MyThread myThread = null;
	LocalContactsDbManager contactsDbManager;
	QbUsersDbManager usersDbManager;
	private String userId;

	/**
	 * Backing list of searchLocalContactAdapter, changed in place so the adapter sees every
	 * update.
	 */
	ArrayList<QBContact> searchResult = new ArrayList<>();
	private ArrayList<String> indexString = new ArrayList<>();
	ListView lvSearchContact;
	LocalContactsAdapter searchLocalContactAdapter;
	private EditText editSearch;
	// 右侧边栏首字母提示框
	SideBar sideBar;
	private TextView dialog;
	private PermissionHelper mPermissionHelper;


	/**
	 * Reloads searchResult from the database by keyword and sorts it by pinyin. With more than 16
	 * hits it builds the side bar index from the distinct first letters A to Z, sorted. A '#' goes
	 * last if any name starts with a non-letter: pinyins "zhang", "li", "8bit" give [L, Z, #].
	 * With 16 or fewer hits the side bar is hidden.
	 */
	final void showSearch(String key) {
		searchResult.clear();
		List<QBContact> found = contactsDbManager.getContactsByKeyword(key);
		if(found == null || found.isEmpty()){
			// The list was already cleared, so notifying here removes the previous hits before the
			// no-result view appears.
			searchLocalContactAdapter.notifyDataSetChanged();
			showNoResultView();
		}else{
			searchResult.addAll(found);
			hideLoadingView();
			// Sorting before the index is built keeps adapter positions in the same letter order
			// the side bar shows.
			Collections.sort(searchResult, new PinyinComparator1());
			if (searchResult.size() > 16){
				indexString.clear();
				boolean hasSpecial = false;
				for (QBContact friend : searchResult){
					if (friend.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) < 'A' || friend.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) > 'Z'){
						hasSpecial = true;
					}else{
						String data  = friend.getFullNamePinyin().substring(0, 1).toUpperCase();
						if (data.matches("[A-Z]") && !indexString.contains(data)){
							indexString.add(data);
						}
					}
				}
				Collections.sort(indexString);
				if (hasSpecial){
					indexString.add("#");
				}
				sideBar.setIndexText(indexString);
				sideBar.setVisibility(View.VISIBLE);
				initEvent();
			}else{
				sideBar.setVisibility(View.GONE);
			}
			searchLocalContactAdapter.notifyDataSetChanged();
		}
	}

	private void initEvent() {
		// 设置右侧[A-Z]快速导航栏触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// getPositionForSection returns -1 when no visible item starts with that letter,
				// and the list is then left where it is.
				int position = searchLocalContactAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					lvSearchContact.setSelection(position);
				}
			}
		});
	}

	@Override
	public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
		super.onViewPositionChanged(fractionAnchor, fractionScreen);
		if (fractionAnchor == 1.0f){
			//completely swiped
			if (myThread != null && myThread.isAlive()){
				myThread.interrupt();
			}
			myThread = null;
			isFirstComeIn = true;
		}


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_local);
		// init SwipeBack
		setDragEdge(SwipeBackLayout.DragEdge.LEFT);

		context = this;

		userId = getIntent().getStringExtra(USER_ID);
		// The database managers must be set before initViews, which reads contactsDbManager at
		// once.
		contactsDbManager = LocalContactsDbManager.getInstance(getApplicationContext());
		usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());

		// The progress dialog is hidden by initData when the list has entries, or by getContacts
		// when the list is empty or the fetch fails.
		ProgressDialogFragment.show(getSupportFragmentManager());
		lvContact = (ListView)_findViewById(R.id.lv_contact);
		initViews();
		mPermissionHelper = new PermissionHelper(this);


		/**
		 * 判断是否有读取联系人权限
		 */
		if (!mPermissionHelper.checkPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			// Runs when READ_CONTACTS or WRITE_CONTACTS is missing; only READ_CONTACTS is
			// requested, and the scan starts from onRequestPermissionsResult.
			mPermissionHelper.permissionsCheck(Manifest.permission.READ_CONTACTS, WRITE_RESULT_CODE);
		}else{
			if (myThread == null){
				myThread = new MyThread();
				myThread.start();
			}
		}


		lvSearchContact = (ListView)_findViewById(R.id.lv_search_contact);
		editSearch = (EditText)_findViewById(R.id.edit_search);
		editSearch.clearFocus();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Non-empty text shows the search list in place of the main list; clearing the
				// text also hides the side bar.
				if (!TextUtils.isEmpty(s.toString())) {
					lvSearchContact.setVisibility(View.VISIBLE);
					lvContact.setVisibility(View.GONE);
					showSearch(s.toString());
				} else {
					lvSearchContact.setVisibility(View.GONE);
					lvContact.setVisibility(View.VISIBLE);
					sideBar.setVisibility(View.GONE);
					hideLoadingView();
				}
			}
		});
		searchLocalContactAdapter = new LocalContactsAdapter(this, searchResult);
        lvSearchContact.setAdapter(searchLocalContactAdapter);
		lvSearchContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Asks the server about this single phone. A registered user is one whose first
				// returned type code is not -1. Otherwise the contact is marked -1 and
				// doAfterChangePhone is called before the unregistered-contact screen opens.
				List<String> strings = new ArrayList<String>();
				strings.add(searchResult.get(position).getPhone());
				WeMeetingContactsManager.getInstance().getContacts(strings, new QBEntityCallback<ArrayList<QBUser>>() {
					@Override
					public void onSuccess(ArrayList<QBUser> friends, Bundle bundles) {
						//已注册用户
						if(friends.size() > 0 && friends != null && friends.get(0).getType().getCode() != -1){
							UserInfoActivity.start(AddLocalFriendActivity.this, friends.get(0).getId());
						}else{
							//未注册用户
							searchResult.get(position).setType(-1);
							contactsDbManager.doAfterChangePhone(searchResult.get(position).getPhone());
							UserInfoNotRegisteActivity.start(AddLocalFriendActivity.this, searchResult.get(position).getPhone());
						}
					}

					@Override
					public void onError(QBResponseException e, Bundle bundle) {
						// Error code 10004 logs the user out; the tag suffix names the call site
						// in the logout log.
						if (e.getErrorCode() == 10004){
							UserManager.logout(App.context,TAG + "--1" );
						}
						Toaster.shortToast(e.getMessage());

					}
				});
			}
		});


	}

	/**
	 * Linear equals scan, so removing duplicates in MyThread costs time proportional to the square
	 * of the number of phones.
	 */
	private boolean isContains(List<String> arrays, String data) {
		for (String string : arrays) {
			if (string.equals(data)) {
				return true;
			}
		}

		return false;
	}



	/**
	 * 同步联系人
	 */
	final void initContacts(){
		if (addCotacts != null && addCotacts.size() > 0){
			WeMeetingContactsManager.getInstance().saveContacts(addCotacts, userId, new QBEntityCallback() {
				@Override
				public void onSuccess(Object o, Bundle bundle) {
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onError(QBResponseException e, Bundle bundle) {
					if (e.getErrorCode() == 10004){
						UserManager.logout(App.context,TAG + "--2" );
					}
				}
			});
		}

		if (deleteCotacts != null && deleteCotacts.size() > 0){
			WeMeetingContactsManager.getInstance().deleteContacts(deleteCotacts, userId, new QBEntityCallback() {
				@Override
				public void onSuccess(Object o, Bundle bundle) {
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onError(QBResponseException e, Bundle bundle) {
					if (e.getErrorCode() == 10004){
						UserManager.logout(App.context,TAG + "--3" );
					}
				}
			});
		}
		getContacts();
	}

	public void getContacts() {
		// Shows the empty view from the database state at once, before the server reply arrives.
		if (contactsDbManager.getAllContacts().size()==0){
			showNoDataView();
		}
		// A null phone list asks for every contact's server record. Each user becomes FRIEND if
		// already a friend, APPLYING if the request status is "1", or STRANGER otherwise, and the
		// type is stored in both databases.
		WeMeetingContactsManager.getInstance().getContacts(null, new QBEntityCallback<ArrayList<QBUser>>() {
			@Override
			public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
				for (QBUser friend : users) {
					if (friend.isFriend()){
						friend.setType(QBUserType.FRIEND);
					}else if ("1".equals(friend.getFriendRequestStatus())){
						friend.setType(QBUserType.APPLYING);
					}else{
						friend.setType(QBUserType.STRANGER);
					}
					usersDbManager.updateUser(friend);
					contactsDbManager.updateHRContact(friend);
				}



				localContacts.clear();
				localContacts.addAll(contactsDbManager.getAllContacts());
				Collections.sort(localContacts, new PinyinComparator1());
				// Collections.sort is stable, so this second sort orders by status while keeping
				// pinyin order within each status group.
				Collections.sort(localContacts, new StatusComparator1());
				if (localContacts.size() == 0) {
					ProgressDialogFragment.hide(getSupportFragmentManager());
					showNoDataView();
				}
				// initData builds a fresh adapter over localContacts each time it runs.
				initData();


			}


			@Override
			public void onError(QBResponseException e, Bundle bundle) {
				if (e.getErrorCode() == 10004){
					UserManager.logout(App.context,TAG + "--4" );
				}
				ProgressDialogFragment.hide(getSupportFragmentManager());
				Log.w("localContacts.size()", "var1.getMessage()===" + e.getMessage());
			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFirstComeIn){
			if (contactsDbManager.getAllContacts() != null){
				localContacts.clear();
				localContacts.addAll(contactsDbManager.getAllContacts());
				Collections.sort(localContacts, new PinyinComparator1());
				Collections.sort(localContacts, new StatusComparator1());
				adapter.notifyDataSetChanged();
			}
		}else {
			isFirstComeIn = false;

		}
	}

	/**
	 * Binds a new adapter and click handler to the main list. The progress dialog is hidden only
	 * for a non-empty list; the empty case is left to getContacts.
	 */
	final void initData() {
		adapter = new LocalContactsAdapter2(this, localContacts);
		lvContact.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				List<String> strings = new ArrayList<String>();
				// Same registered or unregistered check as the search list, but on the main list's
				// entry.
				strings.add(localContacts.get(position).getPhone());
				WeMeetingContactsManager.getInstance().getContacts(strings, new QBEntityCallback<ArrayList<QBUser>>() {
					@Override
					public void onSuccess(ArrayList<QBUser> friends, Bundle bundles) {
						//已注册用户
						if(friends.size() > 0 && friends != null && friends.get(0).getType().getCode() != -1){
							UserInfoActivity.start(context, friends.get(0).getId());
						}else{
							//未注册用户
							localContacts.get(position).setType(-1);
							contactsDbManager.doAfterChangePhone(localContacts.get(position).getPhone());
							UserInfoNotRegisteActivity.start(context, localContacts.get(position).getPhone());
						}
					}

					@Override
					public void onError(QBResponseException e, Bundle bundle) {
						if (e.getErrorCode() == 10004){
							UserManager.logout(App.context,TAG + "--5" );
						}
						Toaster.shortToast(e.getMessage());

					}
				});
			}
		});
		if (localContacts.size() > 0){
			ProgressDialogFragment.hide(getSupportFragmentManager());
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (myThread != null && myThread.isAlive()){
			myThread.interrupt();
		}
		myThread = null;
		isFirstComeIn = true;
		finish();
	}

	/**
	 * Shows the stored contacts straight away so the list is filled before the slower device scan
	 * finishes.
	 */
	private void initViews(){
		initTitle("通讯录好友", true);
		lvContact.setVisibility(View.VISIBLE);
		localContacts.clear();
		localContacts.addAll(contactsDbManager.getAllContacts());
		Collections.sort(localContacts, new PinyinComparator1());
		Collections.sort(localContacts, new StatusComparator1());




		initData();
	}

	public static void start(Context context, String userId) {
		Intent intent = new Intent(context, AddLocalFriendActivity.class);
		intent.putExtra(USER_ID, userId);
		context.startActivity(intent);
	}


	/**
	 * Reads the device address book. For each contact it keeps each mobile number that differs
	 * from the logged-in user's phone and has not been seen yet. Each kept number becomes its own
	 * contact entry with type -1. It then saves new numbers to the database and removes stored
	 * ones that left the device.
	 */
	public class MyThread extends Thread{
		@Override
		public void run() {
			// The shared lists are cleared first so a second run does not add to results from an
			// earlier one.
			localContacts1.clear();
			localPhone.clear();
			dbPhone.clear();
			if (deleteCotacts != null || addCotacts != null){
				deleteCotacts.clear();
				addCotacts.clear();
			}
			Cursor cursor = getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			String phoneNumber = "";
			String pingYin = "";
			String addNumber4 = "";
			String number = "";
			String nickName = "";
			if (cursor != null && !cursor.equals("")) {
				while (cursor.moveToNext()) {
					// 获取联系人ID
					QBContact contacts = new QBContact();
					String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					nickName = cursor.getString(cursor.getColumnIndex
							(ContactsContract.Contacts.DISPLAY_NAME));
					contacts.setFullName(nickName);

					pingYin = PinyinUtils.getPingYin(nickName);
					contacts.setFullNamePinyin(pingYin);

					Cursor addressCursor = context.getContentResolver().query( ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = "+ contactId, null, null);
					// Postal addresses are joined with a trailing '#', e.g. two addresses give
					// "addr1#addr2#".
					StringBuffer buffer= new StringBuffer();
					int addCount = addressCursor.getCount();
					for (int j = 0; j < addCount; j++) {
						addressCursor.moveToNext();
						number = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1));
						Log.d("ContactManager", number);
						buffer.append(number+"#");
					}
					contacts.setAddress(buffer.toString());

					addressCursor.close();


					// 根据联系人ID获取电话
					Cursor phones = getContentResolver().query
							(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
									null,
									null);
					if (phones != null && !phones.equals("")) {
						while (phones.moveToNext()) {
							phoneNumber   = phones.getString(phones.getColumnIndex
									(ContactsContract.Data.DATA1));
							// 提示： 这里有坑，需要用正则过滤掉手机号中的空格，以及‪‬‪等标点符号
							if (isPhoneNumber(phoneNumber)) {
								phoneNumber = getPhoneNumber(phoneNumber);
								if (!phoneNumber.equals(SharedPreferencesUtil.getQbUser().getPhone())
										&& !isContains(localPhone, phoneNumber)) {
									localPhone.add(phoneNumber);
									QBContact contacts1 = new QBContact();
									// A contact with two mobile numbers yields two entries that
									// share name, pinyin and address and differ only in phone.
									contacts.copyFieldsTo(contacts1);
									contacts1.setPhone(phoneNumber);
									contacts1.setType(-1);
									addNumber4 = phoneNumber;
									Log.w("add==", "addNumber4========" + addNumber4);
									localContacts1.add(contacts1);

								}
							}
						}
					}

					if (phones != null && !phones.isClosed()) {
						phones.close();
					}
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				for (QBContact userLocalData : contactsDbManager.getAllContacts()){
					dbPhone.add(userLocalData.getPhone());
				}
				// Value 1 marks a number found only on the device and value 2 one found in both.
				// With device {A,B} and database {B,C}: B becomes 2, C's records are queued for
				// deletion, and A, still 1, is queued for addition.
				Map<String, Integer> map = new HashMap<>(localPhone.size());
				for (String data : localPhone) {
					map.put(data, 1);
				}
				for (String data : dbPhone) {
					//存在不变
					if (map.get(data) != null) {
						map.put(data, 2);
						continue;
					}
					//不存在则删除
					for (QBContact userLocalData : contactsDbManager.getAllContacts()){
						if (userLocalData.getPhone().equals(data)){
							deleteCotacts.add(userLocalData);
						}
					}
				}
				//新联系人 加入
				for (Map.Entry<String, Integer> entry : map.entrySet()) {
					if (entry.getValue() == 1) {
						for (QBContact userLocalData : localContacts1){
							if (userLocalData.getPhone().equals(entry.getKey())){
								addCotacts.add(userLocalData);
							}
						}
					}
				}
				contactsDbManager.saveAllContacts(addCotacts, false);
				if (deleteCotacts != null && deleteCotacts.size() > 0){
					for (int i = 0; i < deleteCotacts.size(); i++){
						contactsDbManager.removeFromAllContacts(deleteCotacts.get(i));
					}
				}

			}else{
				// The toast has to be shown from the main thread, because this code runs on the
				// worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toaster.shortToast("手机联系人为空！");
					}
				});
			}

			// The message is sent even when the cursor was null, so the server sync still runs.
			handler.sendEmptyMessage(0);
		}
	}


	/**
	 * Built during field setup on the main thread, so handleMessage runs there and initContacts
	 * can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				initContacts();
			}
		}
	};



	/**
	 * Drops a leading "+86" and then a leading "86", then every space, underscore and hyphen. It
	 * then requires '1' followed by exactly ten digits. "+86 139 1234 5678" becomes "13912345678"
	 * and returns true; an empty string returns false.
	 */
	public boolean isPhoneNumber(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}

		try {
			str = str.replaceAll("^(\\+86)", "");
			str = str.replaceAll("^(86)", "");
			str = str.replaceAll(" ", "");
			str = str.replaceAll("_", "");
			str = str.replaceAll("-", "");

			Pattern p = Pattern.compile("^1\\d{10}");
			Matcher m = p.matcher(str);
			return m.matches();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return false;
	}


	/**
	 * Applies the same normalization without validating, so after isPhoneNumber succeeds it yields
	 * the 11-digit number.
	 */
	public String getPhoneNumber(String phoneNumber) {
			phoneNumber = phoneNumber.replaceAll("^(\\+86)", "");
			phoneNumber = phoneNumber.replaceAll("^(86)", "");
			phoneNumber = phoneNumber.replaceAll(" ", "");
			phoneNumber = phoneNumber.replaceAll("_", "");
			phoneNumber = phoneNumber.replaceAll("-", "");
			return phoneNumber;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WRITE_RESULT_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (myThread == null){
					myThread = new MyThread();
					myThread.start();
				}
			} else {
				// go to application settings
				mPermissionHelper.startAppSettings();
			}
		}
	}

	@Override
	public void onSessionCreated(boolean success) {

	}

	@Override
	protected View getSnackbarAnchorView() {
		return null;
	}

}
