/*
 * Lets the signed-in user find people to add: the screen reads the user's id from the launching
 * intent and builds its views with an adapter over an empty recommendation list, then asks the
 * contacts manager for recommended users. Each returned user other than the current one is
 * recorded in the local user store as a stranger, wrapped in a friend-request bean with status
 * "4", and shown through a fresh adapter over the same recommendList. Later resumes refetch after
 * a short delay. Taps route to search, QR scanning, local-contact import, or the user's own QR
 * code, each passing the user id where the target takes one.
 */
package com.jalbenia.im.wemeeting.contact.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.adapter.NewFriendAdapter;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.CaptureActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.ShowMyQRCodeActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddFriendActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    static final String TAG = "AddFriendActivity";
    private int flag = 0;
    /**
     * Intent extra key shared by start(), which writes it, and onCreate(), which reads it; if the
     * extra is absent, userId stays null.
     */
    private static final String USER_ID = "userId";
    String userId;
    private List<QBFriendsRequest.FriendRequestDatasBean> allList = new ArrayList<>();
    /**
     * Shared by the adapter and the item-click handler, so a list position maps straight to an
     * entry here.
     */
    List<QBFriendsRequest.FriendRequestDatasBean> recommendList = new ArrayList<>();
    ListView recommendFriendsList;
    TextView tvRecommend;
    // 本地联系人
    private LocalContactsDbManager contactsDbManager;
    QbUsersDbManager usersDbManager;
    private List<QBContact> qbContacts;
    private List<QBUser> qbUsers;
    NewFriendAdapter recommendFriendsAdapter;
    private Context context;
    private List<QBUser> needAddFriends;
    private LinearLayout vScan;
    private RelativeLayout vSearch;
    private LinearLayout vLocalContact;
    private LinearLayout vMyQRcode;
    /**
     * Stays true until the first recommendation callback arrives; while true, onResume skips
     * refetching so the fetch started in onCreate is not repeated.
     */
    boolean isFirstComeIn = true;

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    public void onSessionCreated(boolean b) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        // Users drag from the left edge to swipe the screen away.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        context = this;
        userId = getIntent().getStringExtra(USER_ID);
        contactsDbManager = LocalContactsDbManager.getInstance(getApplicationContext());
        usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        // Views must exist before initData, because its callbacks write to tvRecommend and
        // recommendFriendsList.
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 非首次进入时刷新推荐列表
        if (!isFirstComeIn) {
            // The Handler is created on the UI thread, so initData runs on that thread's looper
            // 500 ms after the resume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initData();
                }
            }, 500);
        }
    }

    /**
     * Builds candidates from local contacts whose type is 0, each paired with its stored user
     * record. With more than five, the candidates are shuffled and the first five are kept; for
     * example, eight candidates yield five random ones, while three are all kept in stored order.
     * It only fills the lists and sets the label's visibility.
     */
    private void getLocalRecommend() {
        // 本地推荐
        allList.clear();
        recommendList.clear();
        qbContacts = contactsDbManager.getAllContacts();
        qbUsers = usersDbManager.getAllUsers();
        for (QBContact qbUser : qbContacts) {
            if (qbUser.getType() == 0) {
                QBFriendsRequest.FriendRequestDatasBean friendRequestDatasBean = new QBFriendsRequest.FriendRequestDatasBean();
                friendRequestDatasBean.setUserX(usersDbManager.getUserById(qbUser.getId()));
                friendRequestDatasBean.setApplicantUserId(userId);
                friendRequestDatasBean.setUserId(qbUser.getId());
                friendRequestDatasBean.setStatusX("4");
                allList.add(friendRequestDatasBean);
            }
        }

        if (allList.size() == 0 || allList.equals("")) {
            tvRecommend.setVisibility(View.GONE);
        } else if (allList.size() > 5) {
            //取前5位
            Collections.shuffle(allList);
            tvRecommend.setVisibility(View.VISIBLE);
            for (int i = 0; i < 5; i++) {
                recommendList.add(allList.get(i));
            }
        } else {
            tvRecommend.setVisibility(View.VISIBLE);
            for (int i = 0; i < allList.size(); i++) {
                recommendList.add(allList.get(i));
            }
        }
    }

    final void initData() {
        // The "5" argument is passed to the contacts manager as a string.
        WeMeetingContactsManager.getInstance().getRecommendFriends("5", new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
                // The flag clears on success and on error, so later resumes refetch either way.
                isFirstComeIn = false;
                recommendList.clear();
                // A null or empty result still rebinds an adapter over the just-cleared list, so
                // earlier recommendations disappear and the label is hidden.
                if (qbUsers == null || qbUsers.size() <= 0) {
                    tvRecommend.setVisibility(View.GONE);
                    recommendFriendsAdapter = new NewFriendAdapter(AddFriendActivity.this, recommendList, userId);
                    recommendFriendsList.setAdapter(recommendFriendsAdapter);
                    return;
                }
                for (QBUser qbUser : qbUsers) {
                    // TextUtils.equals is null-safe and treats two nulls as equal, so with a null
                    // userId, returned users whose id is null are skipped too.
                    if (!TextUtils.equals(qbUser.getId(), userId)) {
                        QBFriendsRequest.FriendRequestDatasBean friendRequestDatasBean = new QBFriendsRequest.FriendRequestDatasBean();
                        // A user already stored locally gets its type set to STRANGER and is then
                        // read back, so the bean holds the stored record; an unknown user is typed
                        // STRANGER and saved before being used.
                        if (usersDbManager.getUserById(qbUser.getId()) != null) {
                            usersDbManager.updateUserStatus(qbUser.getId(), QBUserType.STRANGER);
                            friendRequestDatasBean.setUserX(usersDbManager.getUserById(qbUser.getId()));
                        } else {
                            qbUser.setType(QBUserType.STRANGER);
                            usersDbManager.saveUser(qbUser);
                            friendRequestDatasBean.setUserX(qbUser);
                        }

                        friendRequestDatasBean.setApplicantUserId(userId);
                        friendRequestDatasBean.setUserId(qbUser.getId());
                        friendRequestDatasBean.setStatusX("4");
                        recommendList.add(friendRequestDatasBean);
                    }
                }

                tvRecommend.setVisibility(View.VISIBLE);
                // A new adapter is built over the same recommendList on each success, so positions
                // seen by the click handler match what is shown.
                recommendFriendsAdapter = new NewFriendAdapter(AddFriendActivity.this, recommendList, userId);
                recommendFriendsList.setAdapter(recommendFriendsAdapter);
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {
                // Only error code 10004 logs the user out. Any error leaves the list as it was and
                // clears isFirstComeIn, so a later resume fetches again.
                isFirstComeIn = false;
                if (e.getErrorCode() == 10004) {
                    UserManager.logout(App.context, TAG);
                }
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    private void initViews() {
        initTitle("添加好友", true);
        vSearch = _findViewById(R.id.view_search);
        vScan = _findViewById(R.id.view_scan);
        vLocalContact = _findViewById(R.id.v_local_contact);
        vMyQRcode = _findViewById(R.id.v_qrcode);
        recommendFriendsList = _findViewById(R.id.recommend_friends);
        tvRecommend = _findViewById(R.id.tv_recommend);

        vSearch.setOnClickListener(this);
        vScan.setOnClickListener(this);
        vLocalContact.setOnClickListener(this);
        vMyQRcode.setOnClickListener(this);

        // Binding an adapter over the still-empty list here gives the list view a valid adapter
        // before the network result returns.
        recommendFriendsAdapter = new NewFriendAdapter(AddFriendActivity.this, recommendList, userId);
        recommendFriendsList.setAdapter(recommendFriendsAdapter);

        recommendFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Indexes recommendList directly, which holds only while the list is changed
                // solely together with an adapter rebind, as initData does.
                UserInfoActivity.start(AddFriendActivity.this, recommendList.get(position).getUserId());
            }
        });
    }

    /**
     * Callers pass the id that onCreate later reads under USER_ID; the given context launches the
     * activity without extra intent flags.
     */
    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, AddFriendActivity.class);
        intent.putExtra(USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; search and local-contact import receive userId,
        // while scanning and the QR screen start without it, and any other id does nothing.
        switch (v.getId()) {
            case R.id.view_search:
                SearchFriendActivity.start(AddFriendActivity.this, userId);
                break;
            case R.id.view_scan:
                CaptureActivity.start(AddFriendActivity.this);
                break;
            case R.id.v_local_contact:
                AddLocalFriendActivity.start(AddFriendActivity.this, userId);
                break;
            case R.id.v_qrcode:
                ShowMyQRCodeActivity.start(AddFriendActivity.this);
                break;
            default:
                break;
        }

    }
}
