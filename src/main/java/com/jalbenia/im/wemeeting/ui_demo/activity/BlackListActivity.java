/*
 * Screen listing blacklisted users, with an alphabet side bar for jumping through the list and a
 * swipe from the left edge to close. onCreate gets the user database manager and builds the views.
 * initView binds the toolbar, the list and its UsersAdapter, then initEvent connects the side bar
 * so touching a letter scrolls the list to that letter's first entry.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.UsersAdapter;
import com.jalbenia.im.wemeeting.ui_demo.widget.SideBar;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

public class BlackListActivity extends SwipeBackBaseActivity {
    private SideBar sideBar;
    private TextView dialog;
    private ProgressBar progressBar;
    private SimpleToolBar toolBar;
    private ArrayList<String> indexString = new ArrayList<String>();
    /**
     * The adapter is given this exact list instance.
     */
    private List<QBUser> blackListUsers = new ArrayList<QBUser>();
    ListView blackUsersListView;
    UsersAdapter usersAdapter;
    private QbUsersDbManager dbManager;
    public static void start(Context context) {
        Intent intent = new Intent(context, BlackListActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        dbManager = QbUsersDbManager.getInstance(getApplicationContext());
        initView();
    }

    @Override
    public void onSessionCreated(boolean success) {
    }

    private void initView() {
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        toolBar = (SimpleToolBar) findViewById(R.id.toolbar);
        toolBar.setMainTitle("黑名单");
        // The toolbar's left title acts as a back button and closes the screen.
        toolBar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        blackUsersListView = (ListView) _findViewById(R.id.black_list);
        // Changes to blackListUsers reach the screen only through this adapter.
        usersAdapter = new UsersAdapter(this, blackListUsers);
        blackUsersListView.setAdapter(usersAdapter);
        initEvent();
    }

    private void initEvent() {
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = usersAdapter.getPositionForSection(s.charAt(0));
                // -1 means no user falls under that letter, and the list stays where it is; for
                // example, touching "M" when the first M entry is row 5 scrolls to row 5.
                if (position != -1) {
                    blackUsersListView.setSelection(position);
                }
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
