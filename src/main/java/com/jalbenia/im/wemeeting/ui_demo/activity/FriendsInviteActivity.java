/*
 * Shows two lists of users for the current account: people who invited them and recommended
 * people, both fetched once in onCreate through WeMeetingContactsManager.getInviters. Before a
 * user is listed, it is written to the local user database as STRANGER, either by updating an
 * existing row or by saving a new one. Tapping a row opens UserInfoActivity for that user's id.
 * The contacts entry opens LocalContactActivity, and the cancel action goes to MainActivity and
 * closes this screen.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBRegistInvite;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.activity.LocalContactActivity;
import com.jalbenia.im.wemeeting.contact.adapter.InvitersAdapter;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.ListViewForScrollView;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.List;

public class FriendsInviteActivity extends BaseActivity {
    private ListViewForScrollView lvWhoInviteYou;
    private ListViewForScrollView lvInviteRecommend;
    private View vLocalContact;// 通讯录

    /**
     * Rows for the two adapters. Items are only appended, from the fetch callback, and item clicks
     * index into these same lists by position.
     */
    List<QBUser> recommendList = new ArrayList<>();
    List<QBUser> inviterList = new ArrayList<>();
    InvitersAdapter inviterAdapter;
    InvitersAdapter recommendFriendsAdapter;
    QbUsersDbManager usersDbManager;
    /**
     * Id of the signed-in user, read once in onCreate and compared against each fetched user's id.
     */
    String UserId;

    /**
     * Takes an Activity rather than a Context because it applies an enter animation with
     * overridePendingTransition after starting.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, FriendsInviteActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.up_in, R.anim.stay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        // UserId and usersDbManager must be set before initData runs, since its callback uses
        // both.
        UserId = SharedPreferencesUtil.getQbUser().getId();
        usersDbManager = QbUsersDbManager.getInstance(getApplicationContext());
        initView();
        initData();
    }

    private void initView() {
        initTitle("好友邀请", false);
        setLeftCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel explicitly starts MainActivity before finishing, rather than only
                // returning to the screen underneath.
                MainActivity.start(FriendsInviteActivity.this);
                finish();
            }
        });

        lvWhoInviteYou = (ListViewForScrollView) _findViewById(R.id.who_invite_you);
        lvInviteRecommend = (ListViewForScrollView) _findViewById(R.id.invite_recommend);
        vLocalContact = _findViewById(R.id.v_local_contact);

        inviterAdapter = new InvitersAdapter(this, inviterList);
        lvWhoInviteYou.setAdapter(inviterAdapter);
        lvWhoInviteYou.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is used directly as an index into inviterList, so the list order must
                // match the adapter's rows.
                UserInfoActivity.start(FriendsInviteActivity.this, inviterList.get(i).getId());
            }
        });

        recommendFriendsAdapter = new InvitersAdapter(FriendsInviteActivity.this, recommendList);
        lvInviteRecommend.setAdapter(recommendFriendsAdapter);
        lvInviteRecommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                UserInfoActivity.start(FriendsInviteActivity.this, recommendList.get(i).getId());
            }
        });

        vLocalContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalContactActivity.start(FriendsInviteActivity.this, SharedPreferencesUtil.getQbUser().getId());
            }
        });
    }

    private void initData() {
        // The string argument is passed to getInviters unchanged. A null result raises no error
        // and leaves both lists empty.
        WeMeetingContactsManager.getInstance().getInviters("10", new QBEntityCallback<QBRegistInvite>() {
            @Override
            public void onSuccess(QBRegistInvite qbRegistInvite, Bundle bundle) {
                if (qbRegistInvite != null) {
                    // Both lists from the response are iterated without null checks, so the
                    // response must carry non-null lists.
                    List<QBUser> inviter = qbRegistInvite.getInviter();
                    List<QBUser> recommedation = qbRegistInvite.getRecommendation();
                    for (int i = 0; i < inviter.size(); i++) {
                        // Example: with UserId 7, an inviter with id 7 is skipped entirely, while
                        // one with id 9 is updated or saved as STRANGER and then appended.
                        if (!TextUtils.equals(inviter.get(i).getId(), UserId)) {
                            if (usersDbManager.getUserById(inviter.get(i).getId()) != null) {
                                usersDbManager.updateUserStatus(inviter.get(i).getId(), QBUserType.STRANGER);
                            } else {
                                inviter.get(i).setType(QBUserType.STRANGER);
                                usersDbManager.saveUser(inviter.get(i));
                            }
                            inviterList.add(inviter.get(i));
                        }
                        // The adapter is notified on every pass of the loop, including passes that
                        // skipped the current user.
                        inviterAdapter.notifyDataSetChanged();
                    }
                    for (int i = 0; i < recommedation.size(); i++) {
                        // Here the self check guards only the database step, not the list.
                        if (!TextUtils.equals(recommedation.get(i).getId(), UserId)) {
                            if (usersDbManager.getUserById(recommedation.get(i).getId()) != null) {
                                usersDbManager.updateUserStatus(recommedation.get(i).getId(), QBUserType.STRANGER);
                            } else {
                                recommedation.get(i).setType(QBUserType.STRANGER);
                                usersDbManager.saveUser(recommedation.get(i));
                            }
                        }
                    }
                    // Every recommendation is appended, including one whose id equals UserId,
                    // because the check above affects only the database writes.
                    recommendList.addAll(recommedation);
                    recommendFriendsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(QBResponseException e, Bundle bundle) {
                // On failure only the message is shown, and both lists stay as they were.
                Toaster.shortToast(e.getMessage());
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

}
