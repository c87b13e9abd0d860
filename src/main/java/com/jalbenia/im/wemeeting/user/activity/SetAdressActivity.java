/*
 * Lets the user pick a province and city for their profile region, either from a server-supplied
 * list or from the device's location. The stored region is split into originals and shown on
 * screen. WMUser.getLocation fills a province list, and tapping a province opens
 * SetAdressFinalActivity, whose "province city" result is written back onto user. Location updates
 * go from LocationManager to a background Geocoder lookup and then to the UI thread. Nothing is
 * sent while the screen is open; when it is left by back press, toolbar back or a full swipe, a
 * changed text triggers WMUser.changeUserInfo and a local save before finishing.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.services.NetWorkReceiver;
import com.jalbenia.im.wemeeting.ui.adapter.LocationAdapter;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements NetWorkReceiver.NetWorkListener so that a regained connection reloads the region text
 * and the province list.
 */
public class SetAdressActivity extends SwipeBackBaseActivity implements NetWorkReceiver.NetWorkListener {


    private final String TAG = "SetAdressActivity";
    private SimpleToolBar toolbar;
    TextView tvProvince;
    TextView tvCity;
    ListView countryListView;
    LocationAdapter locationAdapter;

    private ImageView icLocation;
    private PermissionsChecker checker; // 权限检测器


    /**
     * Parallel lists: countryList holds province names and cityList holds the cities of the
     * province at the same index. Both are refilled by initData and read by position in the
     * province item click.
     */
    List<String> countryList = new ArrayList();
    List<ArrayList<String>> cityList = new ArrayList<>();
    /**
     * The current selection. Each stays null until the stored region is parsed, a city is picked
     * or a location is geocoded, and province is handed to LocationAdapter when the list is built.
     */
    String province = null;
    String city = null;

    /**
     * Profile loaded from shared preferences in onCreate. Each selection overwrites its region,
     * and the whole object is sent by changeUserInfo when the screen is left with changed text.
     */
    QBUser user;
    NetWorkReceiver netReceiver;


    /**
     * Assigned in checkPermission and set back to null after the listener is removed in
     * onProviderEnabled or onDestroy.
     */
    LocationManager myLocationManager;
    /**
     * Receives the updates registered in checkPermission. Every callback that has a location hands
     * it to updateView, which geocodes it off the main thread.
     */
    LocationListener locationListener = new LocationListener(){

        @Override
        public void onLocationChanged(Location arg0) {
            //位置发生改变的时候会回到这里
            updateView(arg0);
            Log.i(TAG,"时间："+arg0.getTime());
            Log.i(TAG,"经度："+arg0.getLongitude());
            Log.i(TAG,"纬度："+arg0.getLatitude());
            Log.i(TAG,"海拔："+arg0.getAltitude());
        }
        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
            // Status codes only produce log warnings; they never change the selection or the
            // registration.
            switch(arg1){
                case LocationProvider.OUT_OF_SERVICE:
                    Log.w(TAG, "当前GPS状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.w(TAG, "当前GPS状态为暂停服务状态");
                    break;
                case LocationProvider.AVAILABLE:
                    Log.w(TAG, "当前GPS状态为可见状态");
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String arg0) {
            //方法用于返回用户提供的最后知道的地理位置，Provider可能为空。
            if ( ActivityCompat.checkSelfPermission( SetAdressActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( SetAdressActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                // getLastKnownLocation needs a location permission, so the callback stops here
                // when neither one is granted.
                return;
            }
            // May be null when the provider has no cached fix; updateView then does nothing,
            // because getAddress ignores null.
            Location location =  myLocationManager.getLastKnownLocation(arg0);
            //方法来刷新位置:从新的提供者回调中接受位置并更新到视图中
            updateView(location);
            // After this single last-known fix, updates stop: the listener is unregistered and
            // both references are cleared, which the null checks in onDestroy allow for.
            if(myLocationManager != null){
                myLocationManager.removeUpdates(locationListener);
                myLocationManager = null;
            }
            if(locationListener != null ){
                locationListener = null;
            }
        }
        @Override
        public void onProviderDisabled(String arg0) {
            // Passes null, which getAddress ignores, so the shown province and city stay as they
            // were.
            updateView(null);
        }
    };

    /**
     * Every listener callback goes through here; the work is done in getAddress.
     */
    final void updateView(Location arg0){
        Log.w("updateView====", "dev=====updateView===");
        getAddress(arg0);
    }

    private List<Address> addresses;
    @Override
    public void onNetConnected() {
        // Each reconnect while the receiver is registered re-runs initData, reloading the stored
        // region text and the province list from the server.
        initData();
    }

    @Override
    public void onNetDisConnected() {

    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    /**
     * Called from onResume. A new receiver is created each time, listens for connectivity and
     * Wi-Fi changes, and reports back through onNetConnected.
     */
    private void regNetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        netReceiver = new NetWorkReceiver();
        netReceiver.addListener(this);
        registerReceiver(netReceiver, filter);
    }

    private void unRegNetReceiver() {
        // Called from onPause, so the receiver is active only while the screen is resumed. It
        // relies on regNetReceiver having run first, since unregisterReceiver throws for a
        // receiver that was never registered.
        unregisterReceiver(netReceiver);
        netReceiver.removeListener();
    }

    /**
     * Plain start with no extras or result, because this screen saves the region itself on exit.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SetAdressActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);

        // A fraction of exactly 1f is treated as a completed swipe-back. The same
        // compare-then-save rule as onBackPressed and the toolbar back then decides whether to
        // finish at once.
        if(fractionAnchor == 1f){
            // Unchanged text means there is nothing to save; for example, a stored region "A B"
            // that still shows "A" and "B" just finishes.
            if(originalCity.equals(tvCity.getText().toString()) && originalProvince.equals(tvProvince.getText().toString())){
                finish();
            }else{
                // Sends the whole user with its updated region. Only on success is the returned
                // user stored in preferences and the local database and the screen finished; an
                // error shows its message and leaves the screen open.
                WMUser.changeUserInfo(user, new WMEntityCallback<UserInfoResponseModel>() {
                    @Override
                    public void onSuccess(UserInfoResponseModel userInfoResponseModel, Bundle bundle) {
                        SharedPreferencesUtil.saveQbUser(userInfoResponseModel.getUser());
                        QbUsersDbManager.getInstance(getApplicationContext()).coverUser(userInfoResponseModel.getUser());
                        Toaster.shortToast("修改成功！");
                        finish();
                    }

                    @Override
                    public void onError(WMResponseException e, Bundle bundle) {
                        Toaster.shortToast(e.getMessage());
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_adress);
        // Dragging from the left edge is what drives onViewPositionChanged.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        checker = new PermissionsChecker(getApplicationContext());
        // Must be loaded before initData, which reads its region straight away.
        user = SharedPreferencesUtil.getQbUser();
        // The region is split at its first space, so "A B" gives province "A" and city "B". With
        // no region (or one without a space), both originals stay "" and any shown text counts as
        // a change.
        if(user.getRegion() != null && user.getRegion().contains(" ")) {
            originalProvince = user.getRegion().substring(0, user.getRegion().indexOf(" "));
            originalCity = user.getRegion().substring(user.getRegion().indexOf(" ") + 1);
        }
        Log.w("onCreate", originalCity);
        // initView must run before initData, which writes into tvProvince, tvCity and the list
        // view.
        initView();
        initData();
        // The two permissions are requested together, with request code 1010.
        if (ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions( this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},1010); }

        // Updates come with no minimum time and a minimum distance of 500 metres, once a location
        // permission is granted and a provider is enabled.
        checkPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegNetReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        regNetReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the user answered, checkPermission runs again. It registers the listener only
        // if a permission was granted and an enabled provider exists, which retries the call from
        // onCreate that failed before the grant.
        if (requestCode == 1010) {
            checkPermission();
        }
    }

    private void initView() {
        toolbar = (SimpleToolBar) findViewById(R.id.toolbar);
        // Toolbar back follows the same rule as onBackPressed: finish if the shown text still
        // equals the originals, otherwise save first and finish only on success.
        toolbar.setLeftTitleClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w("originalCity", originalCity);
                Log.w("tvCity", tvCity.getText().toString());
                Log.w("originalProvince", originalProvince);
                Log.w("tvProvince", tvProvince.getText().toString());
                if(originalCity.equals(tvCity.getText().toString()) && originalProvince.equals(tvProvince.getText().toString())){
                    finish();
                }else{
                    WMUser.changeUserInfo(user, new WMEntityCallback<UserInfoResponseModel>() {
                        @Override
                        public void onSuccess(UserInfoResponseModel userInfoResponseModel, Bundle bundle) {
                            SharedPreferencesUtil.saveQbUser(userInfoResponseModel.getUser());
                            QbUsersDbManager.getInstance(getApplicationContext()).coverUser(userInfoResponseModel.getUser());
                            Toaster.shortToast("修改成功！");
                            finish();
                        }

                        @Override
                        public void onError(WMResponseException e, Bundle bundle) {
                            Toaster.shortToast(e.getMessage());
                        }
                    });
                }
            }
        } );
        toolbar.setMainTitle( "设置地区" );
        tvProvince = (TextView) _findViewById(R.id.tv_country);
        tvCity = (TextView) _findViewById(R.id.tv_city);
        countryListView = (ListView) findViewById(R.id.list_location);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i picks the province and its own city list from the parallel lists;
                // request code 100 is the one onActivityResult matches.
                SetAdressFinalActivity.startForResult(SetAdressActivity.this, 100, cityList.get(i) ,countryList.get(i));
            }
        });
        icLocation = (ImageView) _findViewById(R.id.ic_location);
    }

    /**
     * Set from the stored region in onCreate and never changed afterwards. They are the baseline
     * that every exit path compares the shown text against.
     */
    String originalProvince = "";
    String originalCity = "";
    @Override
    public void onBackPressed() {
        // super is not called, so a back press only closes the screen through finish here or after
        // a successful save.
        if(originalCity.equals(tvCity.getText().toString()) && originalProvince.equals(tvProvince.getText().toString())){
            finish();
        }else{
            WMUser.changeUserInfo(user, new WMEntityCallback<UserInfoResponseModel>() {
                @Override
                public void onSuccess(UserInfoResponseModel userInfoResponseModel, Bundle bundle) {
                    SharedPreferencesUtil.saveQbUser(userInfoResponseModel.getUser());
                    QbUsersDbManager.getInstance(getApplicationContext()).coverUser(userInfoResponseModel.getUser());
                    Toaster.shortToast("修改成功！");
                    finish();
                }

                @Override
                public void onError(WMResponseException e, Bundle bundle) {
                    Toaster.shortToast(e.getMessage());
                }
            });
        }
    }

    /**
     * Runs from onCreate and again on every network reconnect. Both lists are cleared and then
     * refilled.
     */
    private void initData() {
        // Shows the user's region, which by now may already hold a new selection, split at its
        // first space as in onCreate. Without a space, the text views keep their current content.
        if(user.getRegion() !=null && user.getRegion().contains(" ")){
            province = user.getRegion().substring(0,user.getRegion().indexOf(" "));
            city = user.getRegion().substring(user.getRegion().indexOf(" ") + 1);
            tvProvince.setText(province);
            tvCity.setText(city);
        }
        WMUser.getLocation(new WMEntityCallback<Map<String, ArrayList<String>>>() {
            @Override
            public void onSuccess(Map<String, ArrayList<String>> stringArrayListMap, Bundle bundle) {

                countryList.clear();
                cityList.clear();
                // Keys and values are read from the same map, so each list index pairs a province
                // with its cities, as the item click expects.
                for (String key: stringArrayListMap.keySet()) {
                    countryList.add(key);
                }
                for (ArrayList value: stringArrayListMap.values()) {
                    cityList.add(value);
                }
                // A new adapter is built on every successful load and given the current province.
                locationAdapter = new LocationAdapter(SetAdressActivity.this, countryList, province,1 );
                countryListView.setAdapter(locationAdapter);
            }

            @Override
            public void onError(WMResponseException e, Bundle bundle) {
                // On failure, the lists are not cleared, so any earlier lists and adapter stay in
                // place.
                Toaster.shortToast(e.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled city screen, such as one left through its toolbar back, returns no OK result
        // and changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    if (data != null){
                        final String location = data.getStringExtra("location");
                        // "location" is built by the city screen as province + " " + city.
                        // Everything before the first space is the province, and the rest after
                        // that space is the city.
                        SetAdressActivity.this.province = location.substring(0,location.indexOf(" "));
                        SetAdressActivity.this.city = location.substring(location.indexOf(" ") + 1);
                        // Only the in-memory user changes here; the server update happens when the
                        // screen is left.
                        user.setRegion(SetAdressActivity.this.province + " " + SetAdressActivity.this.city );
                        // onActivityResult already runs on the main thread, so runOnUiThread
                        // executes the runnable at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SetAdressActivity.this.tvProvince.setText(SetAdressActivity.this.province);
                                SetAdressActivity.this.tvCity.setText(SetAdressActivity.this.city);
                            }
                        });
                    }
                    break;
            }
        }
        }


    /**
     * Returns false when no provider is enabled or neither location permission is granted.
     * Otherwise it registers the listener on the best enabled provider and returns true.
     */
    private boolean checkPermission() {
        // Fetched again on every call, which replaces a manager that onProviderEnabled has
        // cleared.
        myLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        // 查找到服务信息
        Criteria criteria = new Criteria();
        criteria.setAccuracy( Criteria.ACCURACY_FINE); // 高精度
        criteria.setCostAllowed(true); // 允许产生开销
        criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗
        // With true, only enabled providers are considered, so null means no enabled provider is
        // available.
        String provider = myLocationManager.getBestProvider(criteria, true); // 获取最佳定位提供者
        // Because && binds tighter than ||, this fails when the provider is null or when both
        // permissions are missing; one granted permission is enough.
        if (provider == null || ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            return false;
        }
        myLocationManager.requestLocationUpdates(provider, 0, 500, locationListener);
        return true;
    }

    /**
     * Applies the first address directly on the calling thread and trims the last character of the
     * admin area and locality, as getAddress does. A null list only shows the failure toast.
     */
    private void updateToNewLocation(List<Address> location) {
        if (location != null ){
            Log.d("location", "location：" + location);
            province = location.get(0).getAdminArea();
            province = province.substring(0,province.length()-1);
            city = location.get(0).getLocality();
            city = city.substring(0,city.length()-1);
            tvProvince.setText(province);
            tvCity.setText(city);
            user.setRegion(province + " " + city );
            Toaster.shortToast("定位成功！");
        }else{
            Toaster.shortToast("无法获取地理信息");
        }
    }


    /**
     * A Geocoder lookup can block on the network, so it runs on a new thread and hands its result
     * back through runOnUiThread. A null location starts nothing.
     */
    private void getAddress(final Location location){
        if (location != null ) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Geocoder geocoder = new Geocoder(SetAdressActivity.this, Locale.getDefault());
                        // Requests at most one address for the fix's latitude and longitude.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),location.getLongitude(),1);
                        if(addresses != null && !addresses.isEmpty()){
                            Log.d("location", "location：" + addresses);
                            String adminArea = addresses.get(0).getAdminArea();
                            String locality = addresses.get(0).getLocality();
                            // The last character of each name is dropped; for example, an admin
                            // area "ABCD" becomes "ABC".
                            final String newProvince = adminArea.substring(0,adminArea.length()-1);
                            final String newCity = locality.substring(0,locality.length()-1);
                            // Fields, views and the user's region change only on the main thread.
                            // Like a picked city, the region is saved later, when the screen is
                            // left.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    province = newProvince;
                                    city = newCity;
                                    tvProvince.setText(province);
                                    tvCity.setText(city);
                                    user.setRegion(province + " " + city );
                                    Toaster.shortToast("定位成功！");
                                }
                            });
                        }
                        else
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toaster.shortToast("无法获取地理信息");
                                }
                            });
                    } catch (Exception e) {
                        // Any failure, such as an I/O error from the geocoder, is only printed; no
                        // toast is shown and the selection is kept.
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates if they are still registered. onProviderEnabled may already have done this
        // and cleared both fields.
        if(myLocationManager != null){
            myLocationManager.removeUpdates(locationListener);
            myLocationManager = null;
        }
        if(locationListener != null ){
            locationListener = null;
        }
    }
}
