/*
 * Shows the users currently held in SelectedUsersHolder and lets the user confirm to close the
 * screen. The title counts the holder's entries, and the list adapter is given the holder's
 * selected users. The back arrow is hidden, and the right-hand confirm title finishes the screen.
 */
package com.jalbenia.im.wemeeting.dialog.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.dialog.adapter.SelectedUsersAdapter;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class SelectedUsersActivity extends SwipeBackBaseActivity {


    private ListView listUsers;
    private SelectedUsersAdapter mAdapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectedUsersActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_users);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        initView();

    }

    private void initView() {
        // For example, with three users held the title reads "已选择: 3人".
        setTitle("已选择: " + SelectedUsersHolder.getInstance().size() + "人");
        hideTitleBack();
        setRightTitle("确认", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listUsers = _findViewById(R.id.list_users);
        mAdapter = new SelectedUsersAdapter(this, SelectedUsersHolder.getInstance().getSelectedUsers());
        listUsers.setAdapter(mAdapter);
    }

    /**
     * Recomputes the title from the holder's current size. initView sets the title only once, so
     * the count shown stays as it was at creation unless this method is called.
     */
    public void setTitle() {
        setTitle("已选择: " + SelectedUsersHolder.getInstance().size() + "人");
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }


}
