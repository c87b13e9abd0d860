/*
 * Lets the user pick a place on a map and can return its name, detail address and coordinates to
 * the caller. The map SDK location service sends fixes to mListener. The first fix centres the
 * map, drops a marker and starts a reverse geocode. That fills the "current location" header row,
 * the nearby POI list and mLocationBean, whose city then scopes the text search. The search
 * results replace the map until the text is cleared or Back is pressed. Dragging the map reverse
 * geocodes the new centre. Lifecycle callbacks start and stop the location service, the
 * orientation sensor and the MapView.
 */
package com.jalbenia.im.wemeeting.location.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.BaseActivity;
import com.jalbenia.im.wemeeting.location.Adapter.AroundPoiAdapter;
import com.jalbenia.im.wemeeting.location.Adapter.SearchPoiAdapter;
import com.jalbenia.im.wemeeting.location.model.LocationBean;
import com.jalbenia.im.wemeeting.location.service.BaiduMapUtils;
import com.jalbenia.im.wemeeting.location.service.LocationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself for orientation sensor events while resumed, so the heading on the location
 * layer follows the device.
 */
public class LocationActivity extends BaseActivity implements SensorEventListener {
    public static final int SHOW_MAP = 0;   // 显示地图
    private static final int SHOW_SEARCH_RESULT = 1;   // 显示搜索结果


    private TextView LocationResult;
    private TextView tvShowLocation;   // 文字提示
    TextView myNowLocation;   // 当前位置
    private ListView lvAroundPoi;   // 周边信息
    private ListView lvSearchPoi;   // 搜索结果



    //Android 6.0及以上动态申请权限
    private final int SDK_PERMISSION_REQUEST = 127;
    /**
     * Gets text appended for each extra permission that is denied and needs a rationale shown;
     * nothing else in the class reads it.
     */
    private String permissionInfo;



    //定位相关数据
    LocationService locationService;
    private SensorManager mSensorManager;
    MyLocationData locData;
    private MarkerOptions markerOptions;
    private Marker marker;
    int mCurrentDirection;
    /**
     * Heading last drawn on the location layer; starts at 0.0, so the first reading more than one
     * degree away from north is drawn.
     */
    private Double lastX = 0.0;
    float mCurrentAccracy;
    double mCurrentLat = 0.0;
    double mCurrentLon = 0.0;
    /**
     * mSendLat/mSendLon are the coordinates returned by the confirm button; (0, 0) together with a
     * null myAddrStr counts as "no location yet".
     */
    double mSendLat = 0.0;
    double mSendLon = 0.0;
    String myAddrStr;
    String myAddrDetailStr;
    String nowAddrDetailStr;   // 当前位置行对应的详细地址
    /**
     * Centre of the map after the last finished drag; header row clicks prefer it over the device
     * fix, and the my-location button resets it to null.
     */
    LatLng ptCenter;
    private MyLocationConfiguration.LocationMode mCurrentMode;

    /**
     * While true, the next fix re-centres the map, adds a marker and reverse geocodes; later fixes
     * only move the existing marker.
     */
    boolean isFirstLoc = true;//是否首次定位

    BaiduMap mBaiduMap;
    MapView mMapView = null;

    /**
     * Static, so every instance of the activity shares it; SearchPoiAdapter is built on this same
     * list, so clearing or filling it changes what the adapter shows.
     */
    static List<LocationBean> searchPoiList = new ArrayList<LocationBean>();
    /**
     * Kept as the same list object after the adapter is created; reverseGeoCode clears and refills
     * it instead of replacing it, so the adapter keeps seeing current data.
     */
    List<PoiInfo> aroundPoiList = new ArrayList<PoiInfo>();
    /**
     * Copy of the last reverse geocode result; its city must be non-empty before any text search
     * runs.
     */
    LocationBean mLocationBean;
    static Context mContext;
    private View headerView;
    private View vMaplaout;
    View footer;                // 搜索框列表底部Foot
    TextView mapInfoWindowText;
    View mapInfowindow;
    BitmapDescriptor bdView;
    /**
     * lastItem and mtotalItemCount are both zero-based positions, and the footer is counted, so
     * they are equal when the last row (the footer) is visible.
     */
    int lastItem;            // 搜索框列表最后一条
    int mtotalItemCount;     // 搜索框结果总条数
    /**
     * Set for the whole of a search request so the scroll listener does not start a second page
     * while one is in flight.
     */
    boolean isLoading;         // 是否正在加载
    /**
     * Index of the last search page asked for; reset to 0 by each text change and increased by one
     * on each scroll to the bottom.
     */
    int page = 0;              //城市 Poi搜索起始页数
    AroundPoiAdapter mAroundPoiAdapter;
    private ImageView myLocation;
    EditText editSearch;
    private SearchPoiAdapter mSearchPoiAdapter;
    ImageView selected;



    /**
     * On confirm the result Intent carries "address", "addressDetail", "lat" and "lng".
     */
    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LocationActivity.class), requestCode);
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, LocationActivity.class));
    }

    /**
     * Takes longitude before latitude. Both go in as extras, and the map is then centred between
     * them and the device fix.
     */
    public static void start(Activity activity, double lon, double lat) {

        Intent intent = new Intent(activity, LocationActivity.class);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lon);
        activity.startActivity(intent);
    }


    /**
     * Coordinates from the start extras; both stay 0.0 when no extras were given, and
     * getCenterPoint treats that as "none".
     */
    private double otherLat = 0.0;
    private double otherLon = 0.0;

    /**
     * @description: Android 6.0及以上动态申请定位等权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        // Runtime permissions only exist from API 23, so older devices skip the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            /***
             * 编译工具版本Android 6.0需要动态权限申请
             */
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            //进行权限请求
            if (addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }
            if (addPermission(permissions, Manifest.permission.READ_PHONE_STATE)) {
                permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }
            // The system dialog is shown only when something is still missing; an empty list means
            // no request at all.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }
        }
    }

    /**
     * @description: 权限检查方法，未获得权限且无需说明理由时加入申请列表并返回false，其余情况返回true
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        // A missing permission is added to the list only when no rationale is due. When a
        // rationale is due, it is left out and true is returned so the caller records it in
        // permissionInfo.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }

        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The grant results are not checked here; location keeps working only if the user granted
        // it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        // Static reference used by the map click listener to reach the input method service;
        // onDestroy clears it.
        mContext = this;

        getPersimmions();

        // Defaults to 0.0 when the activity was started without coordinates, for example by
        // start(activity) or startForResult.
        otherLat = getIntent().getDoubleExtra("latitude", 0.0);
        otherLon = getIntent().getDoubleExtra("longitude", 0.0);

        //获取传感器管理服务
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // 初始化控件
        initView();
        //自定义覆盖物
        mapInfowindow = LayoutInflater.from(getApplicationContext()).inflate(R.layout.map_infowindow, null);
        mapInfoWindowText = (TextView) mapInfowindow.findViewById(R.id.tvAddress);

    }

    /**
     * @description: 页面初始化控件
     */
    private void initView() {
        setTitle("位置");
        setLeftCancel();
        setRightTitle("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blocked only when both coordinates are zero and no address is set; any one of
                // them being set lets the result through.
                if (mSendLat == 0 && mSendLon == 0 && myAddrStr == null) {
                    Toaster.shortToast("没有获取有效的地理位置！");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("address", myAddrStr);
                    intent.putExtra("addressDetail", myAddrDetailStr);
                    intent.putExtra("lat", mSendLat);
                    intent.putExtra("lng", mSendLon);
                    setResult(RESULT_OK, intent);
                    //定位结束
                    locationService.unregisterListener(mListener); //注销掉监听
                    locationService.stop(); //停止定位服务
                    mBaiduMap.setMyLocationEnabled(false);
                    if (mMapView != null) {
                        mMapView.destroyDrawingCache();
                        mMapView.onDestroy();
                        mMapView = null;
                    }
                    finish();
                }

            }
        });
        // A TextWatcher and an editor action listener are both attached, so typing searches on
        // each change and the IME search key searches again.
        editSearch = (EditText) _findViewById(R.id.edit_search);
        editSearch.clearFocus();
        editSearch.addTextChangedListener(textWatcher);
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 点击软键盘的搜索键时触发
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                    //地址搜索
                    if (editSearch.getText().toString().trim().length() > 0) {
                        // The search key always asks for page 0 but does not reset page, so a
                        // later scroll load continues from the old page count.
                        getPoiByPoiSearch(0);
                    } else {
                        // An empty query on the search key clears the shared results and goes back
                        // to the map.
                        if (searchPoiList != null) {
                            searchPoiList.clear();
                        }
                        showMapOrSearch(SHOW_MAP);
                    }
                    return true;
                }
                return false;
            }
        });

        myLocation = (ImageView) _findViewById(R.id.my_location);
        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forces the next fix down the first-fix path: the map re-centres, a marker is
                // added and the place is reverse geocoded again.
                isFirstLoc = true;
                // Clearing the drag centre makes a header click fall back to the device fix until
                // the map is dragged again.
                ptCenter = null;

                locationService.start();// 定位 SDK
                selected.setVisibility(View.VISIBLE);
                // Zero in either coordinate means no fix has arrived yet, so the user is told that
                // locating is in progress.
                if(mCurrentLat == 0 || mCurrentLon == 0) {
                    Toaster.shortToast("正在定位中...");
                }
            }
        });

        mMapView = (MapView) findViewById(R.id.mapView);

        // 隐藏百度地图上的图标
        BaiduMapUtils.goneMapViewChild(mMapView, true, false);
        mMapView.showScaleControl(false);

        mBaiduMap = mMapView.getMap();

        // 设置地图状态发生改变时的监听
        mBaiduMap.setOnMapStatusChangeListener(mapStatusChangeListener);
        //地图点击事件
        mBaiduMap.setOnMapClickListener(mapOnClickListener);

        // 文字提示
        tvShowLocation = (TextView) findViewById(R.id.tvShowLocation);

        // The header is row 0 of lvAroundPoi and shows the reverse geocoded or searched "current
        // location"; ivSelected marks it as the chosen row.
        headerView = getLayoutInflater().inflate(R.layout.mapview_location_poi_lv_header, null);
        selected = (ImageView) headerView.findViewById(R.id.ivSelected);
        myNowLocation = (TextView) headerView.findViewById(R.id.tvNowLocation);
        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selected.setVisibility(View.VISIBLE);
                // The header text and its detail address become the result, because they are set
                // together by reverseGeoCode or by a search result click.
                myAddrStr = myNowLocation.getText().toString();
                myAddrDetailStr = nowAddrDetailStr;
                // 在地图中显示地址详情
                // 如果地图中心不为空，则使用该位置
                if (ptCenter != null && (ptCenter.latitude!=0 || ptCenter.longitude != 0)) {
                    mSendLat = ptCenter.latitude;
                    mSendLon = ptCenter.longitude;
                } else {
                    mSendLat = mCurrentLat;
                    mSendLon = mCurrentLon;
                }
                if (!TextUtils.isEmpty(myAddrStr)) {
                    mapInfoWindowText.setText(myAddrStr);
                    bdView = BitmapDescriptorFactory.fromView(mapInfowindow);
                    // 显示弹出窗口
                    BaiduMapUtils.showInfoWindowByView(mSendLat, mSendLon, bdView, mBaiduMap, -100, true, null);
                }
            }
        });


        // 周边数据列表
        lvAroundPoi = (ListView) _findViewById(R.id.around_location);
        //周边详情列表监听
        lvAroundPoi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
                // Subtracts 1 because the header view takes list position 0. For example, tapping
                // the first POI gives index 1, which reads aroundPoiList.get(0).
                mSendLat = aroundPoiList.get(index - 1).location.latitude;
                mSendLon = aroundPoiList.get(index - 1).location.longitude;
                myAddrStr = aroundPoiList.get(index - 1).name;
                myAddrDetailStr = aroundPoiList.get(index - 1).address;
                updatePoiListAdapter(aroundPoiList, index - 1);
            }
        });
        // The header has to be added before setAdapter for this ListView, and the first setAdapter
        // call happens later, in updatePoiListAdapter.
        lvAroundPoi.addHeaderView(headerView);


        lvSearchPoi = (ListView) findViewById(R.id.lvMLCityPoi);
        //创建底部布局
        footer = LayoutInflater.from(this).inflate(R.layout.load_more_foot, null);
        footer.setVisibility(View.GONE);//先隐藏起来
        // The footer takes the position after the last result, so its row index equals
        // searchPoiList.size().
        lvSearchPoi.addFooterView(footer);
        //添加监听
        lvSearchPoi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
                // This check ignores taps on the footer row, whose index is one past the last
                // result.
                if (index < searchPoiList.size()) {
                    LatLng ptCenter = new LatLng((searchPoiList.get(index).getLatitude()), (searchPoiList.get(index).getLongitude()));
                    // Takes the first-fix path again only if no marker exists yet; otherwise the
                    // next fix just moves the marker.
                    isFirstLoc = marker == null;
                    locationService.start();
                    // Stops the drag listener from reverse geocoding the searched place when the
                    // map animation ends. onMapStatusChangeFinish skips once and then sets the
                    // flag back to true.
                    isCanUpdateMap = false;
                    vMaplaout.setVisibility(View.VISIBLE);
                    lvSearchPoi.setVisibility(View.GONE);
                    // 移动地图中心点
                    BaiduMapUtils.animateMap(mBaiduMap, (float) searchPoiList.get(index).getLatitude(), (float) searchPoiList.get(index).getLongitude(), 18f);
                    myNowLocation.setText(searchPoiList.get(index).getAddStr());
                    nowAddrDetailStr = searchPoiList.get(index).getDetailAddInput();
                    selected.setVisibility(View.GONE);
                }
            }
        });
        lvSearchPoi.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //滑到底部后自动加载，判断listview已经停止滚动并且最后可视的条目等于adapter的条目
                if (lastItem == mtotalItemCount && scrollState == SCROLL_STATE_IDLE) {
                    // Example: 20 results plus the footer give totalItemCount 21, so
                    // mtotalItemCount is 20. When positions 11 to 20 are visible, lastItem is 20,
                    // and the next page loads once scrolling stops.
                    if (!isLoading) {//防止重复加载
                        footer.setVisibility(View.VISIBLE);
                        //加载下一页搜索结果
                        getPoiByPoiSearch(++page);
                    }
                } else {//其他状态
                    footer.setVisibility(View.GONE);

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // 滚动到adapter可视底部最后一条项目的索引
                lastItem = firstVisibleItem + visibleItemCount - 1;
                // Subtracts 1 so this is the last position, matching lastItem, which is also a
                // position.
                mtotalItemCount = totalItemCount - 1;
            }
        });

        // Has to be assigned before initData starts locating, because the search row click and
        // showMapOrSearch change its visibility.
        vMaplaout = _findViewById(R.id.v_map);
        initData();
    }

    /**
     * 隐藏软键盘
     */
    final void hideSoftinput(final Context context) {
        InputMethodManager manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the input method manager reports it is active, using the
        // search box window token.
        if (manager.isActive()) {
            View view;
            view = editSearch;
            // 隐藏软键盘
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 根据type显示地图或者搜索结果
     */
    @SuppressLint("NewApi")
    final void showMapOrSearch(int type) {
        if (type == SHOW_SEARCH_RESULT) {
            vMaplaout.setVisibility(View.GONE);
            lvSearchPoi.setVisibility(View.VISIBLE);
        } else {
            lvSearchPoi.setVisibility(View.GONE);
            vMaplaout.setVisibility(View.VISIBLE);
            // Going back to the map clears the shared results, so the search adapter shows nothing
            // the next time it is displayed.
            if (searchPoiList != null) {
                searchPoiList.clear();
            }
        }
    }

    private void initData() {

        // Uses the location service held by App, so listener registration and start/stop here act
        // on that shared instance.
        locationService = App.getInstance().locationService;
        //获取locationservice实例，建议应用中只初始化1个location实例，然后使用

        locationService.registerListener(mListener);
        //注册监听
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        locationService.start();// 定位 SDK

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // DATA_X of the orientation sensor is the azimuth in degrees, which the location layer
        // takes as its direction.
        double x = sensorEvent.values[SensorManager.DATA_X];
        // The compass only refreshes the location layer on changes above one degree. lastX holds
        // the last heading drawn, so slow turns are redrawn once they add up to more than one degree.
        if (Math.abs(x - lastX) > 1.0) {
            mCurrentDirection = (int) x;
            locData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccracy)
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection).latitude(mCurrentLat)
                    .longitude(mCurrentLon).build();
            mBaiduMap.setMyLocationData(locData);
            lastX = x;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * 搜索框输入监听
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int start, int before,
                                  int count) {
            // Each edit restarts at page 0 and switches to the results view at once, before the
            // request returns.
            if (arg0.length() > 0) {
                page = 0;
                //地址搜索
                getPoiByPoiSearch(0);
                showMapOrSearch(SHOW_SEARCH_RESULT);
            } else {
                if (searchPoiList != null) {
                    searchPoiList.clear();
                }
                showMapOrSearch(SHOW_MAP);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {

        }
    };
    /**
     * Cleared by a search result click so that the next finished map animation does not trigger a
     * reverse geocode.
     */
    boolean isCanUpdateMap = true;

    /**
     * 搜索城市 Poi
     */
    public void getPoiByPoiSearch(final int pageIndex) {
        // The flag is set before the city check so the early return below clears it along with the
        // footer.
        isLoading = true;
        // No search runs until a reverse geocode has stored a city; before the first fix, typing
        // shows an empty result list.
        if (mLocationBean == null || TextUtils.isEmpty(mLocationBean.getCity())) {
            isLoading = false;
            footer.setVisibility(View.GONE);
            return;
        }
        BaiduMapUtils.getPoiByPoiSearch(mLocationBean.getCity(), editSearch.getText().toString().trim(),
            pageIndex, new BaiduMapUtils.PoiSearchListener() {
                @Override
                public void onGetSucceed(List<LocationBean> poiList, PoiResult poiResult) {
                    // A result that arrives after the query was cleared is dropped, so a late
                    // response cannot refill the list.
                    if (editSearch.getText().toString().trim().length() > 0) {
                        // Page 0 replaces the results and later pages append, which gives the
                        // infinite scroll its growing list.
                        if (pageIndex == 0) {
                            searchPoiList.clear();
                        }
                        if (poiList != null) {
                            searchPoiList.addAll(poiList);
                        }
                        isLoading = false;
                        footer.setVisibility(View.GONE);
                        updateCityPoiListAdapter();
                    }
                }

                @Override
                public void onGetFailed() {
                    Toast.makeText(LocationActivity.this, "抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
                    isLoading = false;
                    footer.setVisibility(View.GONE);
                }
            });
    }

    /**
     * 定位结果回调
     */
    BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes and fixes of the server error type are ignored, and the last good
            // coordinates stay in place.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {

                // 定位精度半径
                mCurrentAccracy = (int) location.getRadius();
                // 定位的纬度
                mCurrentLat = location.getLatitude();
                // 定位的经度
                mCurrentLon = location.getLongitude();

                // Rebuilds the location layer data with the heading last set by the sensor, so the
                // arrow keeps its direction when the position changes.
                locData = new MyLocationData.Builder().accuracy(mCurrentAccracy).direction(mCurrentDirection).latitude(mCurrentLat).longitude(mCurrentLon).build();
                mBaiduMap.setMyLocationData(locData);
                // The send coordinates get the raw fix here. The reverse geocode below replaces
                // them with the centre point once it succeeds.
                if (isFirstLoc) {
                    mSendLat = mCurrentLat;
                    mSendLon = mCurrentLon;

                    // The camera and marker sit at the midpoint between the device fix and the
                    // coordinates given to start(activity, lon, lat). For example, a fix of (30.0,
                    // 120.0) and extras of (31.0, 121.0) give (30.5, 120.5). This point, not the
                    // raw fix, is what gets reverse geocoded. Without given coordinates (picking a
                    // place to send) the fix itself is the other point.
                    LatLng ptCenter = getCenterPoint();
                    // 移动地图中心点
                    BaiduMapUtils.animateMap(mBaiduMap, (float) ptCenter.latitude, (float) ptCenter.longitude, 18f);

                    float maxZoomLevel = mBaiduMap.getMaxZoomLevel();

                    // Zooms to the same 18 level that animateMap was given.
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(18.0f));
                    MarkerOptions ooA = new MarkerOptions().position(ptCenter).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_my_location));
                    marker = (Marker) mBaiduMap.addOverlay(ooA);

                    // Cleared before the reverse geocode is started, so a fix that arrives before
                    // the geocode answers takes the else branch and only moves the marker.
                    isFirstLoc = false;
                    // 反Geo搜索
                    reverseGeoCode(ptCenter, true);

                } else {

                    // The else branch needs the marker from the first-fix path; each later fix
                    // moves it to the recomputed centre.
                    LatLng ptCenter = getCenterPoint();
                    marker.setPosition(ptCenter);
                }
            }
        }

    };

    /**
     * 设备位置与传入坐标的中点，未传入坐标时即为设备位置
     */
    private LatLng getCenterPoint() {
        // Both extras at 0.0 mean none were passed, so the device fix is the centre.
        if (otherLat == 0 && otherLon == 0) {
            return new LatLng(mCurrentLat, mCurrentLon);
        }
        // A plain average of degrees, for example (30.0 + 31.0) / 2 = 30.5.
        return new LatLng((mCurrentLat + otherLat) / 2.0, (mCurrentLon + otherLon) / 2.0);
    }

    /**
     * 地图点击事件
     */
    BaiduMap.OnMapClickListener mapOnClickListener = new BaiduMap.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng arg0) {
            // 隐藏键盘
            hideSoftinput(mContext);
        }

        @Override
        public boolean onMapPoiClick(MapPoi arg0) {
            return false;
        }
    };

    /**
     * 地图状态改变时的监听
     */
    BaiduMap.OnMapStatusChangeListener mapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {

        @Override
        public void onMapStatusChangeStart(MapStatus arg0) {
        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus arg0) {
            //地图更新状态
            if (isCanUpdateMap) {
                // Built from the final map target after a drag or animation, so the header, send
                // coordinates and nearby list follow the visible centre.
                ptCenter = new LatLng(
                        arg0.target.latitude,
                        arg0.target.longitude);
                // 反Geo搜索
                reverseGeoCode(ptCenter, true);
            } else {
                // Consumes the one-time skip set by a search result click.
                isCanUpdateMap = true;
            }
        }
    };

    /**
     * 逆Geo搜索
     */
    public void reverseGeoCode(final LatLng pCenter, final boolean isShowTextView) {
        BaiduMapUtils.getPoisByGeoCode(pCenter.latitude, pCenter.longitude, new BaiduMapUtils.GeoCodePoiListener() {
            @Override
            public void onGetSucceed(LocationBean mLocationBean, List<PoiInfo> poiInfos) {

                // The callback parameter shadows the field; the clone is stored, so later searches
                // read a city from this activity's own copy.
                LocationActivity.this.mLocationBean = (LocationBean) mLocationBean.clone();
                // Both callers pass true, so each successful geocode makes the queried point and
                // its address the current result.
                if (isShowTextView) {
                    mSendLat = pCenter.latitude;
                    mSendLon = pCenter.longitude;
                    myAddrStr = mLocationBean.getAddStr();
                    myAddrDetailStr = mLocationBean.getDetailAddInput();

                    selected.setVisibility(View.VISIBLE);
                    myNowLocation.setText(mLocationBean.getAddStr());
                    nowAddrDetailStr = mLocationBean.getDetailAddInput();
                    // 在地图中显示地址详情
                    if (!TextUtils.isEmpty(mLocationBean.getAddStr())) {
                        mapInfoWindowText.setText(mLocationBean.getAddStr());
                        bdView = BitmapDescriptorFactory.fromView(mapInfowindow);
                        // 显示弹出窗口
                        BaiduMapUtils.showInfoWindowByView(pCenter.latitude, pCenter.longitude, bdView, mBaiduMap, -120, true, null);
                    }
                }

                // A null POI list keeps the previous entries and shows a toast; the adapter is
                // still refreshed with the list as it stands.
                if (poiInfos != null) {
                    if (aroundPoiList != null) {
                        aroundPoiList.clear();
                    }
                    if (aroundPoiList == null) {
                        aroundPoiList = new ArrayList<PoiInfo>();
                    }
                    aroundPoiList.addAll(poiInfos);
                } else {
                    Toaster.shortToast("该周边没有热点");
                }
                // -1 clears any row selection, because a new centre brings a new nearby list.
                updatePoiListAdapter(aroundPoiList, -1);
            }

            @Override
            public void onGetFailed() {
                Toaster.shortToast("获取周边热点失败");
            }
        });
    }

    /**
     * 更新城市搜索结果列表
     */
    final void updateCityPoiListAdapter() {
        // Created once on the shared static list; later refreshes only notify, because the list
        // object itself never changes.
        if (mSearchPoiAdapter == null) {
            mSearchPoiAdapter = new SearchPoiAdapter(this, searchPoiList);
            lvSearchPoi.setAdapter(mSearchPoiAdapter);
        } else {
            mSearchPoiAdapter.notifyDataSetChanged();
        }
        showMapOrSearch(SHOW_SEARCH_RESULT);
    }

    /**
     * 更新周边列表
     */
    final void updatePoiListAdapter(List<PoiInfo> poiInfoList, int noSelectPosition) {
        // The first call binds the adapter to the list passed in. In this class that is always
        // aroundPoiList, so later in-place changes stay visible.
        if (mAroundPoiAdapter == null) {
            mAroundPoiAdapter = new AroundPoiAdapter(this, poiInfoList);
            lvAroundPoi.setAdapter(mAroundPoiAdapter);
        } else {
            // Once the adapter exists, new data reaches it only through the shared list. The
            // argument here marks which row is shown as selected, with -1 meaning none.
            mAroundPoiAdapter.setNewList(noSelectPosition);
        }
    }

    @Override
    public void onBackPressed() {
        // The map container is hidden only while search results are shown, so Back first returns
        // to the map and only then closes the activity.
        if (vMaplaout.getVisibility() == View.GONE) {
            showMapOrSearch(SHOW_MAP);
        } else {
            finish();
        }
    }


    /**
     * 不要忘记 Activity的生命周期
     */
    @Override
    protected void onPause() {
        // The MapView lifecycle calls are null-checked because the confirm button destroys the map
        // and sets the field to null before finish().
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();
        // Registered on each resume and removed in onStop, so the heading updates only while the
        // activity is visible.
        mSensorManager.registerListener(LocationActivity.this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unregistered and stopped the shared service, so returning from the background
        // registers and starts it again.
        locationService.registerListener(mListener); //注册监听
        locationService.start();// 定位 SDK
    }

    @Override
    protected void onStop() {
        // The sensor and location listeners are dropped in onStop, so no fixes or headings arrive
        // while the activity is not visible.
        mSensorManager.unregisterListener(this);
        locationService.unregisterListener(mListener); //注销掉监听
        locationService.stop(); //停止定位服务
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        locationService.unregisterListener(mListener); //注销掉监听
        locationService.stop(); //停止定位服务
        // Runs even after the confirm button's teardown, which also made this call; only the
        // MapView calls below are skipped then.
        mBaiduMap.setMyLocationEnabled(false);
        if (mMapView != null) {
            mMapView.destroyDrawingCache();
            mMapView.onDestroy();
            mMapView = null;
        }
        // The static field is cleared only if it still points to this instance, so a newer
        // instance keeps its own reference.
        if (mContext == this) {
            mContext = null;
        }
        super.onDestroy();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onSessionCreated(boolean isNewSession) {

    }

}
