/*
 * Shows the cities of one province and returns the chosen one to the caller. startForResult passes
 * the city list and province as extras, and onCreate reads them back before the list is built. A
 * tap sends "province city" under "location" with RESULT_OK and finishes. Toolbar back sets no
 * result, so the caller keeps its current selection.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui.adapter.LocationAdapter;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

public class SetAdressFinalActivity extends SwipeBackBaseActivity {
    private SimpleToolBar toolbar;
    private LocationAdapter locationAdapter;
    private ListView cityListView;
    String province;
    List<String> cityList = new ArrayList<>();
    QBUser user;

    /**
     * The city list must be an ArrayList to travel as a string-list extra, and code comes back to
     * the caller's onActivityResult as the request code.
     */
    public static void startForResult(Activity activity, int code, ArrayList<String> list , String country) {
        Intent intent = new Intent(activity, SetAdressFinalActivity.class);
        intent.putStringArrayListExtra("cityList", list);
        intent.putExtra("province", country);
        activity.startActivityForResult(intent, code);
    }


    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_adress_final);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        user = SharedPreferencesUtil.getQbUser();
        // The extras are read before initView, which builds the adapter over cityList.
        cityList = getIntent().getStringArrayListExtra("cityList");
        province = getIntent().getStringExtra("province");
        initView();
        initData();
    }

    private void initView() {
        toolbar = (SimpleToolBar) findViewById(R.id.toolbar);
        toolbar.setLeftTitleClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller receives RESULT_CANCELED and ignores
                // it.
                finish();
            }
        } );
        toolbar.setMainTitle( "设置地区" );
        cityListView = (ListView) findViewById(R.id.list_city);
        locationAdapter = new LocationAdapter(this, cityList, null, 2);
        cityListView.setAdapter(locationAdapter);
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Sets the region on the user loaded in onCreate. The caller rebuilds its own
                // user's region from the "location" extra.
                user.setRegion(province + " " + cityList.get(i));
                Intent intent = new Intent();
                // Uses the space-joined format that the caller splits at its first space; province
                // "A" and city "B" give "A B".
                intent.putExtra("location",province + " " + cityList.get(i));
                setResult(RESULT_OK,intent);
                SetAdressFinalActivity.this.finish();
            }
        });
    }

    private void initData() {

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean success) {

    }
}
