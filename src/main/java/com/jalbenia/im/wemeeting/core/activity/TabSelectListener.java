/*
 * Restyles tabs as they change and keeps the ViewPager in step. Selecting a tab swaps in its
 * selected icon and blue text and shows the matching page. Unselecting a tab restores its normal
 * icon and text colour.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;

class TabSelectListener implements TabLayout.OnTabSelectedListener {

    final MainActivity activity;

    TabSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        View customView = tab.getCustomView();
        // A tab without a custom view is ignored, including the page switch below, because the
        // icon and title live in that view.
        if (customView == null) {
            return;
        }
        ImageView imageView = (ImageView) customView.findViewById(R.id.tab_image);
        // The tab position indexes iconsSelected here and iconsNormal below, so both arrays need
        // an entry for each tab.
        imageView.setImageResource(activity.iconsSelected[tab.getPosition()]);
        TextView textView = (TextView) customView.findViewById(R.id.tab_title);
        textView.setTextColor(activity.getResources().getColor(R.color.text_blue));

        activity.viewPagerMain.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }
        ImageView imageView = (ImageView) customView.findViewById(R.id.tab_image);
        imageView.setImageResource(activity.iconsNormal[tab.getPosition()]);
        TextView textView = (TextView) customView.findViewById(R.id.tab_title);
        textView.setTextColor(activity.getResources().getColor(R.color.text_home_tab_normal));
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
