/*
 * Shows the first-run guide pages and the entry points to login and registration. initView binds
 * the views, builds the pager adapter over the views list, and chooses which of two layouts is
 * visible. initData then fills that list with one full-size ImageView per guide drawable and
 * attaches the adapter and the circle indicator to the pager. Either login button opens
 * LoginActivityDemo and either register button opens RegisterAcitivity, and both finish this
 * screen.
 */
package com.jalbenia.im.wemeeting.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.adapter.StartViewPagerAdapter;
import com.jalbenia.im.wemeeting.ui_demo.widget.CircleIndicator;
import com.jalbenia.im.wemeeting.utils.PreferenceUtil;

import java.util.ArrayList;

/**
 * 启动页的Activity
 */
public class StartActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private ViewPager startVp;
    private TextView tvLogin, tvRegister;


    private CircleIndicator circleIndicator;
    private ArrayList<View> views = new ArrayList<View>();
    private StartViewPagerAdapter mVewpagerAdapter;
    private int currentIndex;
    /**
     * The pager shows one page per drawable, in this order, so adding an entry adds a page.
     */
    private static final int[] pics = {R.drawable.guid_1,R.drawable.guid_2,R.drawable.guid_3,R.drawable.guid_4,R.drawable.guid_5};
    private TextView tvLogin1,tvRegister1;
    private View view1,view2;

    /**
     * SplashActivity calls this when no signed-in session is found. The intent carries no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // initView has to run first, because initData uses startVp, circleIndicator and
        // mVewpagerAdapter, which initView assigns.
        initView();
        initData();
    }

    private void initData() {
        //初始化引导页视图，用来播放
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        for (int i = 0; i < pics.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(mLayoutParams);
            iv.setImageResource(pics[i]);
            // FIT_XY stretches each guide image to fill the whole page without keeping its aspect
            // ratio.
            iv.setScaleType(ScaleType.FIT_XY);
            views.add(iv);
        }

        startVp.setAdapter(mVewpagerAdapter);
        startVp.setOnPageChangeListener(this);
        circleIndicator.setViewPager(startVp);

    }

    private void initView() {
        tvLogin = (TextView) findViewById(R.id.login);
        tvRegister = (TextView) findViewById(R.id.register);
        tvLogin1 = (TextView) findViewById(R.id.login1);
        tvRegister1 = (TextView) findViewById(R.id.register1);

        startVp = (ViewPager) findViewById(R.id.start_vp);
        circleIndicator = (CircleIndicator) findViewById(R.id.indicator);
        mVewpagerAdapter = new StartViewPagerAdapter(views);

        tvLogin.setOnClickListener(this);
        tvLogin1.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvRegister1.setOnClickListener(this);
        view1 = findViewById(R.id.view_1);
        view2 = findViewById(R.id.view_2);


        // The guide layout view1 shows only while the stored value is below GUIDE_VERSION. The new
        // value is written at once, so every later launch shows view2. Raising GUIDE_VERSION to 2
        // would show view1 once more to users who had stored 1.
        if (PreferenceUtil.getInt(GUIDE_NAME) < GUIDE_VERSION) {
            PreferenceUtil.putInt(GUIDE_NAME, GUIDE_VERSION);
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.GONE);
        } else {
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.VISIBLE);
        }

    }
    private static final String GUIDE_NAME = "guidname";
    private int GUIDE_VERSION = 1;//引导页版本号

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onSessionCreated(boolean success) {
    }

    @Override
    public void onClick(View v) {
        // Each of the two layouts has its own login and register buttons, so each pair shares one
        // case, and the same screen opens whichever layout is visible.
        switch (v.getId()) {
            case R.id.login:
            case R.id.login1:
                LoginActivityDemo.start(this, true);
                finish();
                break;
            case R.id.register:
            case R.id.register1:
                RegisterAcitivity.start(StartActivity.this, true);
                finish();
                break;
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
