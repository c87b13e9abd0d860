/*
 * Builds the contacts screen: a header of shortcut rows (new friend requests, groups, local
 * contacts, company and department) sits above a friend list sorted by pinyin, with a letter side
 * bar. buildUsersList loads friends through the contacts manager, writes them to the local
 * database, reads every stored friend back, drops the signed-in user, sorts the list, then posts
 * message 2 to mainHandler. That handler builds the side bar letters and refreshes the adapter.
 * Badge updates go through newRequest, which posts message 1 so newRequest2 changes the count view
 * on the handler's thread. opponents and indexString are shared by the load callback, the handler
 * and addOpponent.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.wemeeting.utils.StringUtils;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.SharedPrefsHelper;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.user.model.CompanyInfo;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.activity.LocalContactActivity;
import com.jalbenia.im.wemeeting.contact.activity.MyGroupActivity;
import com.jalbenia.im.wemeeting.contact.activity.NewFriendsActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.search.activity.GlobalSearchActivity;
import com.jalbenia.im.wemeeting.ui.adapter.UsersAdapter;
import com.jalbenia.im.wemeeting.ui_demo.activity.CompanyContactWebActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;
import com.jalbenia.im.wemeeting.utils.FastTwiceItemClickListener;
import com.jalbenia.im.wemeeting.utils.NewRequestNumUtil;
import com.jalbenia.im.core.utils.PinyinComparator;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OpponentsFragment extends Fragment
{

	static final String TAG = "OpponentsFragment";

	ListView userListView;
	private TextView dialog;
	private ImageView imgAvatar;
	SideBar sideBar;
	UsersAdapter adapter;
	private long date = 1;
	Context context;
	QbUsersDbManager dbManager;
	private ActionBar actionBar;
	private View vNewContact;
	private View vGroup;
	private View vLocalContact;
	private View vCompanyContact;
	private View vOrganization;
	private boolean isFirst = true;
	/**
	 * The same list object is handed to UsersAdapter, so the code edits it in place and then calls
	 * notifyDataSetChanged rather than swapping in a new list.
	 */
	List<QBUser> opponents = new ArrayList<>();
	/**
	 * Side bar letters, kept sorted; "#" may be appended last by the handler.
	 */
	ArrayList<String> indexString = new ArrayList<>();
	private View vSearch;


	private TextView tvRequestCount;
	/**
	 * Request code passed when NewFriendsActivity is started for a result.
	 */
	private static final int NEW_REQUEST = 199;
	private int newRequestNum = 0;
	private QBFriendsRequest.FriendRequestDatasBean newRequest = new QBFriendsRequest.FriendRequestDatasBean();

	private View vCompanyName;
	private TextView tvCompanyName;
	/**
	 * Parsed from the "companyInfo" preference by buildCompanyInfo; only the first entry is used,
	 * both for the labels and for the department link.
	 */
	List<CompanyInfo> companyInfo = new ArrayList<>();
	private View vDepartment;
	private TextView tvDepartmentName;

	public static OpponentsFragment newInstance()
	{
		OpponentsFragment fragment = new OpponentsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Removes the support library's saved fragment state from the bundle so it is not restored
		// here.
		if (savedInstanceState != null)
		{
			savedInstanceState.remove("android:support:fragments");
		}
		// context is set before super.onCreate because later setup (the adapter, the click
		// handlers, the action bar cast) reads it.
		context = getActivity();
		dbManager = QbUsersDbManager.getInstance(context.getApplicationContext());
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_opponents, container, false);
		if (savedInstanceState != null)
		{
			savedInstanceState.remove("android:support:fragments");
		}
		initViews(view);
		initActionBar();
		return view;
	}

	private void initViews(View view)
	{
		vSearch = view.findViewById(R.id.view_search);
		vSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				GlobalSearchActivity.start(context);
			}
		});
		userListView = (ListView) view.findViewById(R.id.list_users);
		// The header is inflated without a parent and added with addHeaderView, so it takes list
		// position 0 and every friend row is shifted down by one.
		View contactHeadView = LayoutInflater.from(getContext()).inflate(R.layout.layout_contact_head, null);
		vNewContact = contactHeadView.findViewById(R.id.v_new_contact);
		tvRequestCount = (TextView) contactHeadView.findViewById(R.id.text_request_todo_count);
		vGroup = contactHeadView.findViewById(R.id.v_group);
		vLocalContact = contactHeadView.findViewById(R.id.v_local_contact);
		vCompanyContact = contactHeadView.findViewById(R.id.v_company_contact);

		vCompanyName = contactHeadView.findViewById(R.id.v_company_name);
		tvCompanyName = (TextView) contactHeadView.findViewById(R.id.tv_company_name);

		vOrganization = contactHeadView.findViewById(R.id.v_organizational_structure);
		vDepartment = contactHeadView.findViewById(R.id.v_department);
		tvDepartmentName = (TextView) contactHeadView.findViewById(R.id.tv_department_name);

		vDepartment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the department page only when the first company entry has a department
				// with an id; in every other case, including an empty list, an error toast is
				// shown.
				if (companyInfo != null && companyInfo.size() > 0 && companyInfo.get(0).getDept() != null && companyInfo.get(0).getDept().getDid() != null) {
					CompanyContactWebActivity.start(context, "https://contacts.example/companyList?deptId=" + companyInfo.get(0).getDept().getDid());
				}else {
					Toaster.shortToast("部门信息有误");
				}
			}
		});
		vOrganization.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CompanyContactWebActivity.start(context, "https://contacts.example/companyList");
			}
		});
		vNewContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the indicator on the main activity and the stored count, then posts a
				// count of 0 so the header badge hides before NewFriendsActivity opens.
				App.getInstance().getMainActivity().hideNewFriend();
				NewRequestNumUtil.clearAll(context);
				newRequest(0, null);
				NewFriendsActivity.startForResult(getActivity(), NEW_REQUEST, IMManager.getCurrentUser().getId());
			}
		});

		vGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyGroupActivity.start(context);
			}
		});
		vLocalContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalContactActivity.start(context, IMManager.getCurrentUser().getId());
			}
		});
		userListView.addHeaderView(contactHeadView);
		adapter = new UsersAdapter(context, opponents);
		userListView.setAdapter(adapter);

		userListView.setOnItemClickListener(new FastTwiceItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position 0 is the contact header view
				if (isTimeEnabled())
				{
					// Position 0 is the header, so row n maps to opponents.get(n - 1); with 3
					// friends, positions 1 to 3 are valid and anything else is ignored.
					if (opponents.size() > 0 && position > 0 && position<= opponents.size())
					{
						UserInfoActivity.start(context, opponents.get(position -1).getId());
					}
				}
			}
		});

		sideBar = (SideBar) view.findViewById(R.id.sidebar);
		dialog = (TextView) view.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		// buildUsersList needs adapter and sideBar to exist already, because its callback ends in
		// the handler, which uses both.
		buildUsersList();
		buildCompanyInfo();
		Log.w("朋友小红点1", NewRequestNumUtil.getNewRequestNum(context) + "");
		Log.w("朋友小红点2", NewRequestNumUtil.getNewRequestBean() + "");
		// Restores the badge from the stored request count when the view is created.
		newRequest(NewRequestNumUtil.getNewRequestNum(context), NewRequestNumUtil.getNewRequestBean());

	}

	private void buildCompanyInfo() {
		// Without a non-empty stored string the company section stays hidden; a parse that yields
		// null or an empty list hides it too.
		if (!StringUtils.isEmpty((String) SharedPrefsHelper.getInstance().get("companyInfo"))){
			companyInfo = new Gson().fromJson((String) SharedPrefsHelper.getInstance().get("companyInfo"), new TypeToken<List<CompanyInfo>>() {}.getType());
			if (companyInfo == null || companyInfo.size() <= 0){
				vCompanyContact.setVisibility(View.GONE);
			}else {
				vCompanyContact.setVisibility(View.VISIBLE);
				// The company and department labels are only set when the first entry has a
				// non-empty name; otherwise the layout's text stays.
				if (companyInfo.get(0).getCompany() != null && !StringUtils.isEmpty(companyInfo.get(0).getCompany().getCompany_name())){
					tvCompanyName.setText(companyInfo.get(0).getCompany().getCompany_name());
				}
				if (companyInfo.get(0).getDept() != null && !StringUtils.isEmpty(companyInfo.get(0).getDept().getName())){
					tvDepartmentName.setText(companyInfo.get(0).getDept().getName());
				}
			}
		}else {
			vCompanyContact.setVisibility(View.GONE);

		}
	}

	private void initActionBar()
	{
		// Casts the host to AppCompatActivity, so this fragment must be attached to one.
		actionBar = ((AppCompatActivity) context).getDelegate().getSupportActionBar();
	}

	/**
	 * Hooked up only by the handler, and only when the side bar is shown.
	 */
	final void initEvent()
	{
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// A position of -1 means no friend is under that letter. Otherwise the header
				// count is added because setSelection counts the header rows too.
				int position = adapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					userListView.setSelection(position + userListView.getHeaderViewsCount());
				}
			}
		});
	}

	public void buildUsersList()
	{
		// Clears both lists before loading so the handler rebuilds the index from scratch instead
		// of adding to old letters.
		opponents.clear();
		indexString.clear();
		MainActivity.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The date field is passed as is; results arrive in the callback below.
				WeMeetingContactsManager.getInstance().loadUsers(date, new QBEntityCallback<ArrayList<QBUser>>() {
					@Override
					public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
						opponents.clear();
						if (users != null) {
							for (QBUser user : users) {
								user.setType(QBUserType.FRIEND);
								// Each returned user is marked FRIEND and written to the database.
								// The list is then refilled from getAllFriends, so it shows every
								// stored friend, not just this response.
								dbManager.coverUser(user);
							}
						}
						if (dbManager.getAllFriends() != null){
							opponents.addAll(dbManager.getAllFriends());
						}

						// drop the current user from the friend list
						for (QBUser user : opponents) {
							// The loop only runs when the stored signed-in user has an id; break
							// stops the for-each right after remove, so its iterator never steps
							// over the changed list.
							if (SharedPreferencesUtil.getQbUser().getId() != null) {
								if (user.getId().equals(SharedPreferencesUtil.getQbUser().getId())) {
									opponents.remove(user);
									break;
								}
							}
						}

						Collections.sort(opponents, new PinyinComparator());
						mainHandler.sendEmptyMessage(2);
					}

					@Override
					public void onError(QBResponseException e, Bundle bundle) {
						// One specific error code also logs the user out; every error shows the
						// toast.
						if (e.getErrorCode() == 10004){
							UserManager.logout(App.context, TAG);
						}
						Toaster.shortToast("请求出错");
					}
				});
			}
		});

	}

	public void addOpponent(QBUser user)
	{
		opponents.add(user);
		// The user's pinyin full name must be non-empty, because substring(0, 1) throws on an
		// empty string. Only a first letter from A to Z becomes a new index entry.
		String index = user.getFullNamePinyin().substring(0, 1).toUpperCase();
		if (index.matches("[A-Z]"))
		{
			if (!indexString.contains(index)) {
				indexString.add(index);
			}
		}
		Collections.sort(indexString);
		// Both sorts run on the calling thread. Only the side bar and adapter refresh are moved to
		// the UI thread.
		Collections.sort(opponents, new PinyinComparator());
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				sideBar.setIndexText(indexString);
				adapter.notifyDataSetChanged();
			}
		});
	}
	// 1: update the new friend request badge, 2: rebuild the side bar index after loading friends
	Handler mainHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					// Only the count is read here; the request bean put in the same bundle by
					// newRequest is not used.
					int newRequestNum = msg.getData().getInt("newRequestNum", 0);
					newRequest2(newRequestNum);
					break;
				case 2:
					boolean hasWell = false;
					// The side bar appears only for more than 16 friends; with 16 or fewer it is
					// hidden and initEvent is not called.
					if (opponents.size() > 16){
						String pinyin = "";
						Iterator<QBUser> iterator = opponents.iterator();
						while (iterator.hasNext()) {
							QBUser currentOpponent = iterator.next();
							if (!TextUtils.isEmpty(currentOpponent.getMemo())) {
								// The index letter comes from the memo if there is one, else the
								// nickname, else the pinyin full name; the first two are converted
								// with getPingYin. If that first letter is not A to Z, hasWell is
								// set instead.
								if (PinyinUtils.getPingYin(currentOpponent.getMemo()).substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils.getPingYin(currentOpponent.getMemo()).substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
									pinyin = PinyinUtils.getPingYin(currentOpponent.getMemo()).substring(0, 1).toUpperCase();
								}else {
									hasWell = true;
								}
							}else if (!TextUtils.isEmpty(currentOpponent.getNickName())){
								if (PinyinUtils.getPingYin(currentOpponent.getNickName()).substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils.getPingYin(currentOpponent.getNickName()).substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
									pinyin = PinyinUtils.getPingYin(currentOpponent.getNickName()).substring(0, 1).toUpperCase();
								}else {
									hasWell = true;
								}
							}else {
								if (!TextUtils.isEmpty(currentOpponent.getFullNamePinyin()) && currentOpponent.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 'A' && currentOpponent.getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
									pinyin = currentOpponent.getFullNamePinyin().substring(0, 1).toUpperCase();
								}else {
									hasWell = true;
								}
							}

							// pinyin is declared outside the loop, so a friend whose letter is not
							// A to Z leaves the previous friend's letter in place, and that letter
							// is simply checked again.
							if (pinyin.matches("[A-Z]")) {
								if (!indexString.contains(pinyin)) {
									indexString.add(pinyin);
								}
							}

						}
						// Sorting runs before "#" is added so that it always comes last; for
						// example, memos starting with B, A and 9 give A, B, #.
						Collections.sort(indexString);
						if (hasWell) {
							indexString.add("#");
						}
						sideBar.setIndexText(indexString);
						sideBar.setVisibility(View.VISIBLE);
						initEvent();
					}else {
						sideBar.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};
	public void newRequest2(int newRequestNum) {
		Log.w("newRequest", "newRequest====newRequestNum:" + newRequestNum);
		// A count of 0 hides the badge; any other value is shown as plain text, with no upper
		// limit.
		if (newRequestNum == 0) {
			tvRequestCount.setVisibility(View.GONE);
		} else {
			tvRequestCount.setVisibility(View.VISIBLE);
			Log.w("setText", "setText========" + newRequestNum);
			tvRequestCount.setText(newRequestNum + "");
		}
	}

	public void newRequest(int newRequestNum, QBFriendsRequest.FriendRequestDatasBean newRequest) {

		Log.w("newRequest", "newRequest====newRequestNum:" + newRequestNum + "===newRequest:" + newRequest);
		// The count is sent through mainHandler instead of being set directly, so callers on any
		// thread can use this method.
		Message message = mainHandler.obtainMessage();
		message.what = 1;
		Bundle bundle = new Bundle();
		bundle.putSerializable("newRequest", newRequest);
		bundle.putInt("newRequestNum", newRequestNum);
		message.setData(bundle);
		mainHandler.sendMessage(message);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the stored request count when the fragment is destroyed.
		NewRequestNumUtil.clearAll(context);
	}
}
