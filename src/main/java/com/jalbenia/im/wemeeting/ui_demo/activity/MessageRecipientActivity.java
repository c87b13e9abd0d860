/*
 * Shows which recipients have and have not read a message in a dialog, as two tabs backed by
 * RecipientFragment instances. The caller passes the read ids, all recipient ids and the dialog id
 * in the intent. onCreate derives the unread ids as recipients minus read, and initUi puts each
 * count in its tab title before wiring the pager to the tab layout.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.adapter.MainPagerAdapter;
import com.jalbenia.im.wemeeting.core.fragment.RecipientFragment;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageRecipientActivity extends SwipeBackBaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String READ_IDS = "read_ids";
    private static final String RECIPIENT_IDS = "recipient_ids";
    private ArrayList<String> readIds;
    private ArrayList<String> unReadIds;
    private ArrayList<String> recipientIds;
    private String dialogId;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<Fragment> fragmentList = new ArrayList<>();
    private String[] titles = {"未读", "已读"};
    private RecipientFragment unReadFragment;
    private RecipientFragment readFragment;

    /**
     * Both collections are cast to ArrayList for the intent extras, so callers must pass ArrayList
     * instances or the cast throws ClassCastException.
     */
    public static void start(Context context, Collection<String> readIds, Collection<String> recipientIds, String dialogId) {
        Intent intent = new Intent(context, MessageRecipientActivity.class);
        intent.putStringArrayListExtra(READ_IDS, (ArrayList<String>) readIds);
        intent.putStringArrayListExtra(RECIPIENT_IDS, (ArrayList<String>) recipientIds);
        intent.putExtra("DialogId", dialogId);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_recipient);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // Both lists must be present in the intent, since the lines below use them without a null
        // check.
        readIds = getIntent().getStringArrayListExtra(READ_IDS);
        recipientIds = getIntent().getStringArrayListExtra(RECIPIENT_IDS);
        dialogId = getIntent().getStringExtra("DialogId");
        // Example: recipients a, b, c with read b gives unread a, c; removeAll drops every
        // occurrence of each read id.
        unReadIds = new ArrayList<>();
        unReadIds.addAll(recipientIds);
        unReadIds.removeAll(readIds);
        initUi();
    }

    private void initUi() {
        initTitle(getResources().getString(R.string.message_recipient), true);
        // Counts are written into titles before the adapter is built, which receives the array at
        // construction; in the example above the tabs read 未读（2） and 已读（1）.
        titles[0] = "未读（" + unReadIds.size() + "）";
        titles[1] = "已读（" + readIds.size() + "）";
        tabLayout = (TabLayout) _findViewById(R.id.tab_main);
        viewPager = (ViewPager) _findViewById(R.id.view_pager_main);
        unReadFragment = RecipientFragment.newInstance(unReadIds, dialogId);
        readFragment = RecipientFragment.newInstance(readIds, dialogId);
        // Fragments are added in the same order as titles, unread at index 0 and read at index 1,
        // so each tab gets its matching title.
        fragmentList.add(unReadFragment);
        fragmentList.add(readFragment);
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(MessageRecipientActivity
                .this, getSupportFragmentManager(), fragmentList, titles);
        viewPager.setAdapter(mainPagerAdapter);
        // Fixed mode gives the two tabs equal width, and setupWithViewPager takes the tab labels
        // from the adapter.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
    }

}
